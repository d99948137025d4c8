// Stand-in for the code-files model's Language.
package ai.grazie.code.files.model

data class Language(val name: String) {
    companion object {
        val kotlin = Language("Kotlin")
        val java = Language("Java")
        val python = Language("Python")
        val unknown = Language("Unknown")

        fun findByNameOrUnknown(name: String): Language =
            listOf(kotlin, java, python).firstOrNull { it.name.equals(name, ignoreCase = true) } ?: unknown
    }
}
