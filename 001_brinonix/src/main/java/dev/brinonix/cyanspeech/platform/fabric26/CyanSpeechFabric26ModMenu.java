package dev.brinonix.cyanspeech.platform.fabric26;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.gui.screens.Screen;

public final class CyanSpeechFabric26ModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Uses whatever mod instance the client published; before client init that is the default
        // instance.
        return parent -> CyanSpeechFabric26Screens.create(
                CyanSpeechFabric26Client.mod().createConfigScreen(null),
                (Screen) parent);
    }
}
