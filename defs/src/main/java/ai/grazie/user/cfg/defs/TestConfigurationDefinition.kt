/*
 * Defines five test attribute keys as raw Attributes.Key values rather than through Configuration
 * helpers, so they carry no defaults or size limits; all gathers them into one set.
 */
package ai.grazie.user.cfg.defs

import ai.grazie.user.cfg.model.Configuration
import ai.grazie.utils.attributes.Attributes

internal object TestConfigurationDefinition: Configuration() {
  val textAttr = Attributes.Key.Text("test.custom.attribute.text")
  val longAttr = Attributes.Key.Long("test.custom.attribute.long")
  val boolAttr = Attributes.Key.Bool("test.custom.attribute.bool")
  val boolAttr2 = Attributes.Key.Bool("test.custom.attribute.bool2")
  val boolAttr3: Attributes.Key.Bool = Attributes.Key.Bool("test.custom.attribute.bool3")
  val all = setOf(textAttr, longAttr, boolAttr, boolAttr2, boolAttr3)
}
