package dev.brinonix.cyanspeech.platform.fabric26;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.gui.screens.Screen;

public final class CyanSpeechFabric26ModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Uses whatever mod instance the client published; before client init that is the default
        // instance.
        // The parameter is typed because the Mod Menu stand-in serves two games' screen classes and
        // so cannot bound its type parameter to this game's screen.
        return (Screen parent) -> CyanSpeechFabric26Screens.create(
                CyanSpeechFabric26Client.mod().createConfigScreen(null),
                parent);
    }
}
