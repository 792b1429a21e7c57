/*
 * Fixed set of named keys, each tied to a CyanKeyInput, with UNKNOWN carrying the unknown input.
 * fromInput maps an input back by equality. A keyboard input with code "key.keyboard.space" gives
 * SPACE, while null, unknown, mouse or unlisted inputs give UNKNOWN.
 */
package dev.brinonix.cyancore.api.keybind;

public enum CyanKey {
    UNKNOWN(CyanKeyInput.unknown()),
    GRAVE(CyanKeyInput.keyboard("key.keyboard.grave.accent")),
    ESCAPE(CyanKeyInput.keyboard("key.keyboard.escape")),
    SPACE(CyanKeyInput.keyboard("key.keyboard.space")),
    LEFT_SHIFT(CyanKeyInput.keyboard("key.keyboard.left.shift")),
    LEFT_CONTROL(CyanKeyInput.keyboard("key.keyboard.left.control")),
    LEFT_ALT(CyanKeyInput.keyboard("key.keyboard.left.alt"));

    private final CyanKeyInput input;

    CyanKey(CyanKeyInput input) {
        this.input = input;
    }

    public CyanKeyInput input() {
        return input;
    }

    public static CyanKey fromInput(CyanKeyInput input) {
        if (input == null || input.isUnknown()) {
            return UNKNOWN;
        }
        for (CyanKey key : values()) {
            if (key.input.equals(input)) {
                return key;
            }
        }
        return UNKNOWN;
    }
}
