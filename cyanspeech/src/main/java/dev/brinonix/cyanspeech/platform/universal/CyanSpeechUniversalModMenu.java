/*
 * Mod Menu hook that forwards the config screen request to the version-specific Mod Menu
 * implementation chosen by the entrypoint resolver.
 */
package dev.brinonix.cyanspeech.platform.universal;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class CyanSpeechUniversalModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return CyanSpeechUniversalFabricEntrypoints.modMenu().getModConfigScreenFactory();
    }
}
