// Stand-in for Minecraft's client player (not the real class): shows messages in chat and on the action bar.
package net.minecraft.client.player;

import java.io.PrintStream;
import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class LocalPlayer {
    private final PrintStream out;

    /**
     * The stand-in game has no chat window: chat lines print as "[chat] ..." and action-bar lines
     * as "[actionbar] ...".
     */
    public LocalPlayer(PrintStream out) {
        this.out = Objects.requireNonNull(out, "out");
    }

    public void sendSystemMessage(Component message) {
        out.println("[chat] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        out.println("[actionbar] " + message.getString());
    }

    /**
     * overlay true shows the message on the action bar, false in chat.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }
}
