package dev.brinonix.cyanspeech.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.brinonix.cyanspeech.CyanSpeechMod;

import net.minecraft.class_437;

/**
 * Mod Menu entry that opens the config screen for the mod shared through CyanSpeechScreens.
 */
public final class CyanSpeechModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Taken when the factory is requested; if this runs before onInitializeClient it gets the
        // placeholder mod.
        CyanSpeechMod mod = CyanSpeechScreens.mod();
        // The parameter is typed because the Mod Menu stand-in serves two games' screen classes and
        // so cannot bound its type parameter to this game's screen.
        return (class_437 parent) -> CyanSpeechScreens.create(mod.createConfigScreen(null), parent);
    }
}
