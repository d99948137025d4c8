/*
 * Declares the editor's user settings as nested singleton groups, each a Configuration subclass
 * that builds typed entries: flags, texts, a number, an ignore list of words, and keyboard
 * shortcuts. The companion gathers every entry's key into one set. Shortcut defaults are Keystroke
 * values that pair a key name with a modifier bit mask. Most are passed through
 * createShortcutsForMacWithCtrlIfNeeded, and the array it returns is spread into the shortcuts
 * call. Building the set reads each nested object, so every group it lists is initialized by then.
 * Adding a setting means declaring it in its group and also listing its key in the set.
 */
package ai.grazie.user.cfg.defs

import ai.grazie.user.cfg.model.Configuration
import ai.grazie.user.cfg.model.utils.Keystroke
import ai.grazie.user.cfg.model.utils.Shortcut
import ai.grazie.user.cfg.model.utils.createShortcutsForMacWithCtrlIfNeeded
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.multiplatform.SafeJsExport

/**
 * The class itself holds no state; all settings live in the companion and in the nested objects.
 */
@SafeJsExport
class EditorConfigurationDefinition {
    companion object {
        /**
         * Every setting declared below appears here exactly once. Because this is a Set, a key
         * listed twice would collapse to a single entry. Nothing links a declaration to this list
         * automatically, so it must be updated by hand.
         */
        val all: Set<Attributes.Key<*>> = setOf(
            Dictionaries.Grammar.ignore.key,

            Completion.enabled.key,
            Completion.devProfile.key,

            Correction.enabled.key,

            UserInterface.lastFeedbackSentWithoutConfirmation.key,
            UserInterface.focusModeEnabled.key,
            UserInterface.statisticType.key,

            Shortcuts.Completion.completeByWord.key,
            Shortcuts.Completion.completeFull.key,

            Shortcuts.Correction.showErrorPopup.key,
            Shortcuts.Correction.jumpToNextError.key,
            Shortcuts.Correction.jumpToPreviousError.key,

            Shortcuts.Definition.showDefinitionPopup.key,

            Shortcuts.Navigation.NewDocument.key,
            Shortcuts.Navigation.SearchEverywhere.key,
            Shortcuts.Navigation.SearchInDocument.key,
            Shortcuts.Navigation.NextSearchResult.key,
            Shortcuts.Navigation.PrevSearchResult.key,
            Shortcuts.Navigation.Statistics.key,
            Shortcuts.Navigation.LeftPanel.key,
            Shortcuts.Navigation.RightPanel.key,
            Shortcuts.Navigation.Correction.key,
            Shortcuts.Navigation.TableOfContents.key,

            Shortcuts.Editing.Save.key,
            Shortcuts.Editing.Undo.key,
            Shortcuts.Editing.Redo.key,
            Shortcuts.Editing.Bold.key,
            Shortcuts.Editing.Italic.key,
            Shortcuts.Editing.Underline.key,
            Shortcuts.Editing.Strikethrough.key,
            Shortcuts.Editing.Link.key,
            Shortcuts.Editing.MoveBlockUp.key,
            Shortcuts.Editing.MoveBlockDown.key,
            Shortcuts.Editing.MakeText.key,
            Shortcuts.Editing.MakeTitle.key,
            Shortcuts.Editing.MakeHeading.key,
            Shortcuts.Editing.MakeSubheading.key,
            Shortcuts.Editing.MakeNumberedList.key,
            Shortcuts.Editing.MakeOrderedList.key,
            Shortcuts.Editing.MakeCheckedList.key,
            Shortcuts.Editing.MakeQuote.key,
            Shortcuts.Editing.AddImage.key,
        )
    }

    /**
     * Dictionaries is only a namespace; the Configuration subclass inside it is Grammar.
     */
    object Dictionaries {
        object Grammar: Configuration() {
            /**
             * The default is an empty array, so the list starts with no entries. 20_000 is the
             * third positional argument to texts and the only limit given for this entry.
             */
            val ignore = texts("editor.dictionaries.grammar.ignore", arrayOf(), 20_000)
        }
    }

    object Completion: Configuration() {
        /**
         * The string name, not the Kotlin property name, is what the group receives, so renaming
         * the property leaves the passed name unchanged.
         */
        val enabled = bool(name = "user.editor.completion.is-completion-shown", default = true)
        /**
         * The default "Always" is 6 characters, within maxSize 50; a longer default would exceed
         * the limit.
         */
        val devProfile = text(name = "user.editor.completion.dev-profile", default = "Always", maxSize = 50)
    }

    object Correction: Configuration() {
        val enabled = bool(name = "user.editor.grammar.are-grammar-errors-shown", default = true)
    }

    object UserInterface: Configuration() {
        val focusModeEnabled = bool(name = "user.editor.focus-mode.is-enabled", default = false)
        /**
         * The default "word" is well under maxSize 30.
         */
        val statisticType = text(name = "user.editor.statistic.document-statistic-type", default = "word", maxSize = 30)
        /**
         * This is the only entry built with number, and it passes no default, leaving that to
         * Configuration. Its name sits under user.feedback rather than user.editor.
         */
        val lastFeedbackSentWithoutConfirmation = number("user.feedback.last-feedback-send-without-confirmation-allow")
    }

    // The second Keystroke argument is a bit mask of modifier keys.
    object Shortcuts {
        object Completion: Configuration() {
            /**
             * Passing two Shortcut arguments gives one action two defaults, Tab and ArrowRight,
             * neither with a mask.
             */
            val completeByWord = shortcuts("editor.keymap.completion.complete-by-word",
                Shortcut(Keystroke("Tab")),
                Shortcut(Keystroke("ArrowRight")),
            )

            /**
             * These are the same keys as completeByWord with mask 2 added, so the two actions
             * differ only by that bit.
             */
            val completeFull = shortcuts("editor.keymap.completion.complete-full",
                Shortcut(Keystroke("Tab", 2)),
                Shortcut(Keystroke("ArrowRight", 2)),
            )
        }

        object Correction: Configuration() {
            /**
             * Shortcuts in this group, and in the Completion and Definition groups, are passed
             * directly rather than through createShortcutsForMacWithCtrlIfNeeded.
             */
            val showErrorPopup = shortcuts("editor.keymap.correction.show-error-popup",
                Shortcut(Keystroke("Enter", 8)),
            )

            val jumpToNextError = shortcuts("editor.keymap.correction.jump-to-next-error",
                Shortcut(Keystroke("F2")),
            )

            /**
             * F2 with bit 2 mirrors jumpToNextError's bare F2.
             */
            val jumpToPreviousError = shortcuts("editor.keymap.correction.jump-to-previous-error",
                Shortcut(Keystroke("F2", 2)),
            )
        }

        object Definition: Configuration() {
            /**
             * Mask 10 is 8 + 2, so this is showErrorPopup's Enter chord with bit 2 added.
             */
            val showDefinitionPopup = shortcuts("editor.keymap.definition.show-definition-popup",
                Shortcut(Keystroke("Enter", 10)),
            )
        }

        object Navigation: Configuration() {
            /**
             * N with mask 12 is passed directly, unlike the other navigation entries, which go
             * through createShortcutsForMacWithCtrlIfNeeded.
             */
            val NewDocument = shortcuts("editor.keymap.navigation.new-document",
                Shortcut(Keystroke("N", 12)),
            )

            /**
             * The spread array from createShortcutsForMacWithCtrlIfNeeded is combined with one
             * extra Shortcut built from two Shift keystrokes. It is the only default in this file
             * with more than one keystroke.
             */
            val SearchEverywhere = shortcuts("editor.keymap.navigation.search-everywhere",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("K", 4)),
                Shortcut(Keystroke("Shift"), Keystroke("Shift")),
            )

            val SearchInDocument = shortcuts("editor.keymap.navigation.search-in-document",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("F", 4)),
            )

            val NextSearchResult = shortcuts("editor.keymap.navigation.next-search-result",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("G", 4)),
            )

            /**
             * G appears with masks 4, 6 and 14, for NextSearchResult, PrevSearchResult and
             * Correction. Only the mask tells them apart, so changing one could make two actions
             * share a chord.
             */
            val PrevSearchResult = shortcuts("editor.keymap.navigation.prev-search-result",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("G", 6)),
            )

            /**
             * Mask 14 is 2 + 4 + 8, used here with single letters. S with 14 differs from Save's S
             * with 4 and Strikethrough's S with 6 only by mask.
             */
            val Statistics = shortcuts("editor.keymap.navigation.statistics",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("S", 14)),
            )

            val LeftPanel = shortcuts("editor.keymap.navigation.left-panel",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("L", 14)),
            )

            val RightPanel = shortcuts("editor.keymap.navigation.right-panel",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("R", 14)),
            )

            val Correction = shortcuts("editor.keymap.navigation.correction",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("G", 14)),
            )

            val TableOfContents = shortcuts("editor.keymap.navigation.table-of-contents",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("T", 14)),
            )
        }

        object Editing: Configuration() {
            val Save = shortcuts("editor.keymap.editing.save",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("S", 4)),
            )

            val Undo = shortcuts("editor.keymap.editing.undo",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("Z", 4)),
            )

            /**
             * Redo is Undo's Z with bit 2 added to mask 4, giving 6. Strikethrough, Link,
             * MakeQuote and AddImage build on mask 6 the same way.
             */
            val Redo = shortcuts("editor.keymap.editing.redo",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("Z", 6)),
            )

            val Bold = shortcuts("editor.keymap.editing.bold",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("B", 4)),
            )

            val Italic = shortcuts("editor.keymap.editing.italic",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("I", 4)),
            )

            val Underline = shortcuts("editor.keymap.editing.underline",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("U", 4)),
            )

            val Strikethrough = shortcuts("editor.keymap.editing.strikethrough",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("S", 6)),
            )

            val Link = shortcuts("editor.keymap.editing.link",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("L", 6)),
            )

            /**
             * Mask 12 is 4 + 8. MoveBlockUp, MoveBlockDown and the digit entries MakeText through
             * MakeCheckedList all use it.
             */
            val MoveBlockUp = shortcuts("editor.keymap.editing.move-block-up",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("ArrowUp", 12)),
            )

            val MoveBlockDown = shortcuts("editor.keymap.editing.move-block-down",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("ArrowDown", 12)),
            )

            /**
             * Digits 0 to 3 select text, title, heading and subheading, and 7 to 9 the three list
             * kinds. Digits 4 to 6 have no entry in this file.
             */
            val MakeText = shortcuts("editor.keymap.editing.make-text",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("0", 12)),
            )

            val MakeTitle = shortcuts("editor.keymap.editing.make-title",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("1", 12)),
            )

            val MakeHeading = shortcuts("editor.keymap.editing.make-heading",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("2", 12)),
            )

            val MakeSubheading = shortcuts("editor.keymap.editing.make-subheading",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("3", 12)),
            )

            val MakeNumberedList = shortcuts("editor.keymap.editing.make-numbered-list",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("7", 12)),
            )

            val MakeOrderedList = shortcuts("editor.keymap.editing.make-ordered-list",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("8", 12)),
            )

            val MakeCheckedList = shortcuts("editor.keymap.editing.make-checked-list",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("9", 12)),
            )

            /**
             * K with mask 6 differs from SearchEverywhere's K with mask 4 only in bit 2.
             */
            val MakeQuote = shortcuts("editor.keymap.editing.make-quote",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("K", 6)),
            )

            val AddImage = shortcuts("editor.keymap.editing.add-image",
                *createShortcutsForMacWithCtrlIfNeeded(Keystroke("I", 6)),
            )
        }
    }
}
