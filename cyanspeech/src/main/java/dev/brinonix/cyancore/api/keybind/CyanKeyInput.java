/*
 * Value describing one input by its type and string code, with a factory per type and conversion
 * to and from CyanKey. Record equality compares type and code, which is exactly what
 * CyanKey.fromInput matches on.
 */
package dev.brinonix.cyancore.api.keybind;

import java.util.Objects;

public record CyanKeyInput(Type type, String code) {
    public CyanKeyInput {
        Objects.requireNonNull(type, "type");
        if (type == Type.UNKNOWN) {
            // Any code passed with UNKNOWN is replaced, so every unknown input equals unknown()
            // whatever code was given.
            code = "unknown";
        } else {
            Objects.requireNonNull(code, "code");
            if (code.isBlank()) {
                throw new IllegalArgumentException("code must not be blank");
            }
        }
    }

    public static CyanKeyInput unknown() {
        return new CyanKeyInput(Type.UNKNOWN, "unknown");
    }

    public static CyanKeyInput keyboard(String keyId) {
        return new CyanKeyInput(Type.KEYBOARD, keyId);
    }

    public static CyanKeyInput mouse(String buttonId) {
        return new CyanKeyInput(Type.MOUSE, buttonId);
    }

    public static CyanKeyInput nativeInput(String inputId) {
        return new CyanKeyInput(Type.NATIVE, inputId);
    }

    public static CyanKeyInput legacy(CyanKey key) {
        return Objects.requireNonNull(key, "key").input();
    }

    public boolean isUnknown() {
        return type == Type.UNKNOWN;
    }

    /**
     * Every constant is keyboard or unknown, so any mouse or native input, and any unlisted
     * keyboard code, returns UNKNOWN.
     */
    public CyanKey asLegacyKey() {
        return CyanKey.fromInput(this);
    }

    public enum Type {
        UNKNOWN,
        KEYBOARD,
        MOUSE,
        NATIVE
    }
}
