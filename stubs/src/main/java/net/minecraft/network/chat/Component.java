// Stand-in for Minecraft's chat component (not the real class): a piece of text shown in chat or on screens.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    /**
     * The plain text, formatting codes included.
     */
    public String getString() {
        return text;
    }
}
