// Stand-in for Minecraft's input constants (not the real class): keyboard and mouse inputs.
package com.mojang.blaze3d.platform;

import java.util.Objects;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        /**
         * New Key each call; Minecraft's getOrCreate caches one per code.
         */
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
