package dev.brinonix.cyanspeech.platform.quilt;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.brinonix.cyanspeech.CyanSpeechMod;

import net.minecraft.class_437;

/**
 * Mod Menu entry that opens the config screen for the mod shared through CyanSpeechQuiltScreens.
 */
public final class CyanSpeechQuiltModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Taken when the factory is requested; if this runs before onInitializeClient it gets the
        // placeholder mod.
        CyanSpeechMod mod = CyanSpeechQuiltScreens.mod();
        // Every screen comes from the mod captured above. The parent goes only to create, while
        // createConfigScreen always receives null.
        return (class_437 parent) -> CyanSpeechQuiltScreens.create(mod.createConfigScreen(null), parent);
    }
}
