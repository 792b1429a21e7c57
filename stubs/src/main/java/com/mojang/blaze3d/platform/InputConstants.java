// Stand-in for Minecraft's input constants (not the real class): keyboard and mouse inputs and their names.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Objects;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    /**
     * Reads a translation-key style name: "key.keyboard.v", "key.keyboard.grave.accent",
     * "key.mouse.1". A name it does not know is the unknown input.
     */
    public static Key getKey(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("key.mouse.")) {
            try {
                return new Key(Type.MOUSE, Integer.parseInt(lower.substring("key.mouse.".length())));
            } catch (NumberFormatException ignored) {
                return UNKNOWN;
            }
        }
        if (!lower.startsWith("key.keyboard.")) {
            return UNKNOWN;
        }
        String key = lower.substring("key.keyboard.".length());
        if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') {
            return new Key(Type.KEYSYM, GLFW.GLFW_KEY_A + key.charAt(0) - 'a');
        }
        if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            return new Key(Type.KEYSYM, GLFW.GLFW_KEY_0 + key.charAt(0) - '0');
        }
        int code = switch (key) {
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "grave.accent" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "left.shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "left.control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "left.alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            default -> GLFW.GLFW_KEY_UNKNOWN;
        };
        return code == GLFW.GLFW_KEY_UNKNOWN ? UNKNOWN : new Key(Type.KEYSYM, code);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        public Key getOrCreate(int keyCode) {
            return new Key(this, keyCode);
        }
    }

    /**
     * One input: a keyboard key by GLFW key code or a mouse button by number.
     */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = Objects.requireNonNull(type, "type");
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
