// Stand-in for the user-settings model's keyboard shortcuts.
package ai.grazie.user.cfg.model.utils

/**
 * [modifiers] is a bit mask of modifier keys: 1 Ctrl, 2 Shift, 4 Cmd (meta), 8 Alt.
 */
data class Keystroke(val key: String, val modifiers: Int = 0)

class Shortcut(vararg keystrokes: Keystroke) {
    val keystrokes: List<Keystroke> = keystrokes.toList()
}

private const val CTRL = 1
private const val META = 4

/**
 * The keystroke as it is, and where it uses Cmd, the same keystroke with Ctrl in its place for
 * keyboards without Cmd.
 */
fun createShortcutsForMacWithCtrlIfNeeded(keystroke: Keystroke): Array<Shortcut> =
    if (keystroke.modifiers and META != 0) {
        arrayOf(Shortcut(keystroke), Shortcut(keystroke.copy(modifiers = keystroke.modifiers - META + CTRL)))
    } else {
        arrayOf(Shortcut(keystroke))
    }
