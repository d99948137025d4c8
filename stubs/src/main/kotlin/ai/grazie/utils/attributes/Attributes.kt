// Stand-in for the attributes library: typed setting keys, equal when their kind and name are.
package ai.grazie.utils.attributes

object Attributes {
    sealed class Key<T> {
        abstract val name: String

        data class Text(override val name: String) : Key<String>()
        data class Long(override val name: String) : Key<kotlin.Long>()
        data class Bool(override val name: String) : Key<Boolean>()
    }
}
