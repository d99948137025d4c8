/*
 * Declares the extension's settings, each a proxy made by a Configuration helper from a dotted
 * string key and a default: keyboard shortcut lists, feature toggles and a site block list.
 * Shortcut defaults are arrays of Shortcut, each wrapping a Keystroke built from a key name and,
 * in some cases, a second number. The companion's all set repeats every key by hand, so a new
 * proxy is included only once it is listed there. Because all is a set, setOf would collapse any
 * two proxies that share a key.
 */
package ai.grazie.user.cfg.defs

import ai.grazie.user.cfg.model.Configuration
import ai.grazie.user.cfg.model.proxy.AttributeCustomProxyWithDefault
import ai.grazie.user.cfg.model.proxy.AttributeProxyWithDefault
import ai.grazie.user.cfg.model.utils.Keystroke
import ai.grazie.user.cfg.model.utils.Shortcut
import ai.grazie.user.cfg.model.utils.createShortcutsForMacWithCtrlIfNeeded
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.multiplatform.SafeJsExport

@SafeJsExport
public class ExtensionConfigurationDefinition {
  public class Shortcuts {
    public object Completion : Configuration() {
      public val completeByWord: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.completion.complete-by-word", arrayOf(Shortcut(Keystroke("Tab")), Shortcut(Keystroke("ArrowRight"))))
      /**
       * Uses the same two key names as completeByWord; the defaults differ only in the second
       * Keystroke argument, 2.
       */
      public val completeFull: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.completion.complete-full", arrayOf(Shortcut(Keystroke("Tab", 2)), Shortcut(Keystroke("ArrowRight", 2))))
    }
    public object Correction : Configuration() {
      public val showErrorPopup: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.correction.show-error-popup", arrayOf(Shortcut(Keystroke("Enter", 8))))

      public val jumpToNextError: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.correction.jump-to-next-error", arrayOf(Shortcut(Keystroke("F2"))))
      public val jumpToPreviousError: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.correction.jump-to-previous-error", arrayOf(Shortcut(Keystroke("F2", 2))))
    }
    public object AI : Configuration() {
      public val showChat: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.ai.show-chat", arrayOf(Shortcut(Keystroke("Enter", 10))))
      /**
       * Has the same default as showChat: one Enter keystroke with 10 as its second argument.
       */
      public val showActions: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.ai.show-actions", arrayOf(Shortcut(Keystroke("Enter", 10))))
      /**
       * The default list comes from createShortcutsForMacWithCtrlIfNeeded rather than from a
       * literal array, so its contents depend on that helper.
       */
      public val translate: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.ai.translate", createShortcutsForMacWithCtrlIfNeeded(Keystroke("T", 12)))
    }

    @Deprecated("JBAI-4587 to be removed")
    public object Definition : Configuration() {
      public val showDefinitionPopup: AttributeCustomProxyWithDefault<Array<Shortcut>> = shortcuts("extension.keymap.definition.show-definition-popup", arrayOf(Shortcut(Keystroke("Enter", 10))))
    }
  }

  public object Advanced : Configuration() {
    /**
     * The key contains a correction segment that the Advanced object's nesting does not. Keys are
     * plain string literals, so the object structure does not shape them.
     */
    public val useBuiltInSpellchecker: AttributeProxyWithDefault<Boolean> = bool("extension.advanced.correction.use-built-in-spellchecker", false)
    public val hasContextMenuItem: AttributeProxyWithDefault<Boolean> = bool("extension.advanced.has-context-menu-item", true)
  }

  public object AI : Configuration() {
    public val selectionActionsEnabled: AttributeProxyWithDefault<Boolean> = bool("extension.ai.selection-actions-enabled", true)
    public val chatEnabled: AttributeProxyWithDefault<Boolean> = bool("extension.ai.chat-enabled", true)
  }

  public object Sites : Configuration() {
    public val blockList: AttributeCustomProxyWithDefault<Array<String>> = texts("extension.sites.block-list", emptyArray(), maxSizePerElement = 50_000)
  }

  public companion object {
    /**
     * Definition's key stays in this set even though its object is deprecated. The unqualified AI
     * entries resolve to the top-level AI object, not to Shortcuts.AI, which the set names in
     * full.
     */
    public val all: Set<Attributes.Key<*>> = setOf(
      Shortcuts.Completion.completeByWord.key,
      Shortcuts.Completion.completeFull.key,
      Shortcuts.Correction.showErrorPopup.key,
      Shortcuts.Correction.jumpToNextError.key,
      Shortcuts.Correction.jumpToPreviousError.key,
      Shortcuts.AI.showChat.key,
      Shortcuts.AI.showActions.key,
      Shortcuts.AI.translate.key,
      Shortcuts.Definition.showDefinitionPopup.key,
      Advanced.useBuiltInSpellchecker.key,
      Advanced.hasContextMenuItem.key,
      AI.selectionActionsEnabled.key,
      AI.chatEnabled.key,
      Sites.blockList.key
    )
  }
}
