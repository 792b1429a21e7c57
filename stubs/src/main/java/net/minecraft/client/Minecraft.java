// Stand-in for Minecraft's client (not the real class): the open screen, the player, the font and the key mappings.
package net.minecraft.client;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/**
 * Unlike Minecraft, the old screen gets no removed() call here.
 */
public final class Minecraft {
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final LocalPlayer player;
    public Screen screen;
    private final int guiWidth;
    private final int guiHeight;

    /**
     * The game creates one client at start; it becomes the instance getInstance returns. Screens
     * are laid out at the given scaled size.
     */
    public Minecraft(LocalPlayer player, int guiWidth, int guiHeight) {
        this.player = Objects.requireNonNull(player, "player");
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * The new screen, unless null (no screen open), is laid out at the window size.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }
}
