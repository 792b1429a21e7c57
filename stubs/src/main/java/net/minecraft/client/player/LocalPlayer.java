// Stand-in for Minecraft's client player (not the real class): shows messages in chat and on the action bar.
package net.minecraft.client.player;

import java.io.PrintStream;
import java.util.Objects;

import net.minecraft.client.main.HostGame;
import net.minecraft.network.chat.Component;

public final class LocalPlayer {
    private final PrintStream out;

    /**
     * The stand-in game has no chat window: chat and action-bar lines print to out.
     */
    public LocalPlayer(PrintStream out) {
        this.out = Objects.requireNonNull(out, "out");
    }

    public void sendSystemMessage(Component message) {
        HostGame.message(out, message.getString(), false);
    }

    public void sendOverlayMessage(Component message) {
        HostGame.message(out, message.getString(), true);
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
