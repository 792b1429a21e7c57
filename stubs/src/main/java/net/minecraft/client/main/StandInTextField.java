// Stand-in helper (not a Minecraft class) beside the host example's main: the editing both games' text fields
// delegate to. Text, cursor, a selection end, a maximum length and focus; typing, backspace and delete, arrows,
// home and end, and select-all with control+A; a listener hears every change of text.
package net.minecraft.client.main;

import java.util.function.Consumer;

public final class StandInTextField {
    public static final int KEY_A = 65;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int MODIFIER_CONTROL = 2;

    private String text = "";
    private int cursor;
    private int selectionEnd;
    private int maxLength = 32;
    private boolean focused;
    private Consumer<String> changedListener = ignored -> { };

    public String text() {
        return text;
    }

    public int cursor() {
        return cursor;
    }

    public boolean focused() {
        return focused;
    }

    public void focused(boolean focused) {
        this.focused = focused;
    }

    public void changedListener(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** Text beyond the new maximum is cut off. */
    public void maxLength(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            change(text.substring(0, maxLength));
        }
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void text(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
        moveCursor(this.text.length());
    }

    /** Types text at the cursor, replacing the selection, as far as the maximum length allows. */
    public void type(String typed) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        int room = maxLength - (text.length() - (end - start));
        String inserted = typed.length() > room ? typed.substring(0, Math.max(0, room)) : typed;
        change(text.substring(0, start) + inserted + text.substring(end));
        moveCursor(start + inserted.length());
    }

    /** Answers whether the key was used. */
    public boolean keyPressed(int keyCode, int modifiers) {
        boolean control = (modifiers & MODIFIER_CONTROL) != 0;
        // Shift does not extend a selection, and control with left, right, C, V or X does nothing
        // here; the game's EditBox selects, jumps words and copies, pastes or cuts.
        switch (keyCode) {
            case KEY_BACKSPACE -> erase(-1);
            case KEY_DELETE -> erase(1);
            case KEY_LEFT -> moveCursor(cursor - 1);
            case KEY_RIGHT -> moveCursor(cursor + 1);
            case KEY_HOME -> moveCursor(0);
            case KEY_END -> moveCursor(text.length());
            case KEY_A -> {
                if (!control) {
                    return false;
                }
                moveCursor(text.length());
                selectionEnd = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Removes the selection, or else one character before (-1) or after (1) the cursor. */
    private void erase(int direction) {
        if (cursor != selectionEnd) {
            type("");
            return;
        }
        int other = Math.max(0, Math.min(text.length(), cursor + direction));
        int start = Math.min(cursor, other);
        int end = Math.max(cursor, other);
        change(text.substring(0, start) + text.substring(end));
        moveCursor(start);
    }

    private void moveCursor(int position) {
        cursor = Math.max(0, Math.min(text.length(), position));
        selectionEnd = cursor;
    }

    private void change(String newText) {
        if (!newText.equals(text)) {
            text = newText;
            changedListener.accept(newText);
        }
    }
}
