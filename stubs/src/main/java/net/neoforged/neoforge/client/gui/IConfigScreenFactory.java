// Stand-in for NeoForge's config screen extension point (not the real interface): what the mod list opens as "Config".
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    /**
     * modListScreen is the screen to return to when the config screen closes.
     */
    Screen createScreen(ModContainer container, Screen modListScreen);
}
