/*
 * Declares the shared user settings as attribute proxies, grouped into nested Configuration
 * objects, each built by a Configuration helper from a dotted string key, a default where one is
 * given, and an optional size limit. The companion's all set gathers every key by reading each
 * proxy's key, which also initializes the owning object. A new attribute is left out of that set
 * unless it is added there by hand.
 */
package ai.grazie.user.cfg.defs

import ai.grazie.user.cfg.model.Configuration
import ai.grazie.user.cfg.model.proxy.AttributeCustomProxyWithDefault
import ai.grazie.user.cfg.model.proxy.AttributeProxy
import ai.grazie.user.cfg.model.proxy.AttributeProxyWithDefault
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.multiplatform.SafeJsExport

@SafeJsExport
public class CommonConfigurationDefinition {
  public class Dictionaries {
    public object Spelling : Configuration() {
      public val words: AttributeCustomProxyWithDefault<Array<String>> = texts("common.dictionaries.spelling.words", emptyArray(), maxSizePerElement = 20_000)
    }
  }

  public class Customizations {
    public object Completion : Configuration() {
      public val addSpaceAfterText: AttributeProxyWithDefault<Boolean> = bool("common.customizations.completion.add-space-after-text", false)
      public val profile: AttributeProxyWithDefault<String> = text("common.customizations.completion.profile", "Moderate", maxSize = 50)
    }

    public object Corrections : Configuration() {
      public val enabled: AttributeProxyWithDefault<Boolean> = bool("common.customizations.corrections.enabled", true)
    }
  }

  public class GecSettings {
    public object Rules : Configuration() {
      /**
       * Unlike its neighbours, this proxy is built without a default value. The size limit works
       * out to 500 * 1024 = 512000.
       */
      public val settings: AttributeProxy<String> =  text("common.gec.rules.settings", maxSize = 500 * 1024)
    }
  }

  public companion object {
    public val all: Set<Attributes.Key<*>> = setOf(
      Dictionaries.Spelling.words.key,
      Customizations.Completion.addSpaceAfterText.key,
      Customizations.Completion.profile.key,
      Customizations.Corrections.enabled.key,
      GecSettings.Rules.settings.key
    )
  }
}
