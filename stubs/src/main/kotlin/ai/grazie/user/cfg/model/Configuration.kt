// Stand-in for the user-settings model: the base of every definition object and its setting builders.
package ai.grazie.user.cfg.model

import ai.grazie.user.cfg.model.proxy.AttributeCustomProxyWithDefault
import ai.grazie.user.cfg.model.proxy.AttributeProxy
import ai.grazie.user.cfg.model.proxy.AttributeProxyWithDefault
import ai.grazie.user.cfg.model.utils.Shortcut
import ai.grazie.utils.attributes.Attributes

abstract class Configuration {
    protected fun bool(name: String, default: Boolean): AttributeProxyWithDefault<Boolean> =
        AttributeProxyWithDefault(Attributes.Key.Bool(name), default)

    protected fun number(name: String, default: Long = 0): AttributeProxyWithDefault<Long> =
        AttributeProxyWithDefault(Attributes.Key.Long(name), default)

    protected fun text(name: String, maxSize: Int): AttributeProxy<String> =
        AttributeProxy(Attributes.Key.Text(name), maxSize)

    protected fun text(name: String, default: String, maxSize: Int): AttributeProxyWithDefault<String> =
        AttributeProxyWithDefault(Attributes.Key.Text(name), default, maxSize)

    protected fun texts(name: String, default: Array<String>, maxSizePerElement: Int): AttributeCustomProxyWithDefault<Array<String>> =
        AttributeCustomProxyWithDefault(Attributes.Key.Text(name), default, maxSizePerElement)

    protected fun shortcuts(name: String, vararg default: Shortcut): AttributeCustomProxyWithDefault<Array<Shortcut>> =
        shortcuts(name, arrayOf(*default))

    @JvmName("shortcutsArray")
    protected fun shortcuts(name: String, default: Array<Shortcut>): AttributeCustomProxyWithDefault<Array<Shortcut>> =
        AttributeCustomProxyWithDefault(Attributes.Key.Text(name), default)
}
