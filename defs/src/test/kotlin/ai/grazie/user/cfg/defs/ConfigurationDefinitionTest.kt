/*
 * Checks the four configuration definition objects. Each `all` set must have a fixed number of
 * entries with no repeated names. Built entries must keep their key name, default and size limit.
 * Shortcut defaults must keep their keystroke lists, in order.
 */
package ai.grazie.user.cfg.defs

import ai.grazie.user.cfg.model.utils.Keystroke
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConfigurationDefinitionTest {
    @Test
    fun `each all set lists every key once`() {
        val sets = listOf(
            CommonConfigurationDefinition.all,
            EditorConfigurationDefinition.all,
            ExtensionConfigurationDefinition.all,
            TestConfigurationDefinition.all,
        )
        // The number of distinct names in each set. It matches the sizes checked next only when no
        // name repeats, as with the editor set's 42 entries and 42 distinct names.
        assertEquals(listOf(5, 42, 14, 5), sets.map { set -> set.map { it.name }.distinct().size })
        assertEquals(listOf(5, 42, 14, 5), sets.map { it.size })
    }

    @Test
    fun `builders keep name, default and size limit`() {
        val profile = CommonConfigurationDefinition.Customizations.Completion.profile
        assertEquals("common.customizations.completion.profile", profile.key.name)
        assertEquals("Moderate", profile.default)
        assertEquals(50, profile.maxSize)
        // 500 * 1024 is 512000, the size limit of the rules settings entry.
        assertEquals(500 * 1024, CommonConfigurationDefinition.GecSettings.Rules.settings.maxSize)
        assertEquals(20_000, EditorConfigurationDefinition.Dictionaries.Grammar.ignore.maxSize)
        assertEquals(0L, EditorConfigurationDefinition.UserInterface.lastFeedbackSentWithoutConfirmation.default)
        // Shortcut entries can have no maxSize at all; this one is null.
        assertNull(ExtensionConfigurationDefinition.Shortcuts.AI.showChat.maxSize)
    }

    @Test
    fun `shortcuts keep their keystrokes and add a Ctrl twin for Cmd`() {
        val searchEverywhere = EditorConfigurationDefinition.Shortcuts.Navigation.SearchEverywhere.default
        // SearchEverywhere's default holds three bindings in this order: two single K keystrokes
        // with different modifier values, then a double Shift.
        assertEquals(
            listOf(listOf(Keystroke("K", 4)), listOf(Keystroke("K", 1)), listOf(Keystroke("Shift"), Keystroke("Shift"))),
            searchEverywhere.map { it.keystrokes },
        )
        val completeFull = ExtensionConfigurationDefinition.Shortcuts.Completion.completeFull.default
        // assertArrayEquals compares element by element, so the order of completeFull's two
        // single-keystroke bindings matters.
        assertArrayEquals(arrayOf(listOf(Keystroke("Tab", 2)), listOf(Keystroke("ArrowRight", 2))), completeFull.map { it.keystrokes }.toTypedArray())
    }
}
