// Stand-in for the user-settings model's attribute proxies: a setting's key with its default and size limit.
package ai.grazie.user.cfg.model.proxy

import ai.grazie.utils.attributes.Attributes

open class AttributeProxy<T>(val key: Attributes.Key<T>, val maxSize: Int? = null)

class AttributeProxyWithDefault<T>(key: Attributes.Key<T>, val default: T, maxSize: Int? = null) : AttributeProxy<T>(key, maxSize)

/**
 * A value kept as text under a text key, such as a list of words or of shortcuts.
 */
class AttributeCustomProxyWithDefault<T>(val key: Attributes.Key.Text, val default: T, val maxSize: Int? = null)
