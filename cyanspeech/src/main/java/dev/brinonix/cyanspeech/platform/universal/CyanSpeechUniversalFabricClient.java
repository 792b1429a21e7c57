/*
 * Fabric client entry point that hands initialization to whichever version-specific client
 * initializer the resolver picks at runtime.
 */
package dev.brinonix.cyanspeech.platform.universal;

import net.fabricmc.api.ClientModInitializer;

public final class CyanSpeechUniversalFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        CyanSpeechUniversalFabricEntrypoints.client().onInitializeClient();
    }
}
