package dev.brinonix.cyanspeech.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.brinonix.cyanspeech.CyanSpeechMod;

/**
 * Mod Menu entry that opens the config screen for the mod shared through CyanSpeechScreens.
 */
public final class CyanSpeechModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Taken when the factory is requested; if this runs before onInitializeClient it gets the
        // placeholder mod.
        CyanSpeechMod mod = CyanSpeechScreens.mod();
        return parent -> CyanSpeechScreens.create(mod.createConfigScreen(null), parent);
    }
}
