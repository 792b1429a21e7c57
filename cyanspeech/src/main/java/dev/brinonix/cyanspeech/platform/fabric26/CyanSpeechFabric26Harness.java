/*
 * Starts the mod outside the game client: it builds a Fabric runtime from generated metadata found
 * through this class and initialises a fresh mod on it. No settings are loaded and no game events
 * are hooked. main reports the runtime's mod id, loader and game version.
 */
package dev.brinonix.cyanspeech.platform.fabric26;

import dev.brinonix.cyancore.platform.fabric.FabricCyanBootstrap;
import dev.brinonix.cyancore.platform.fabric.FabricCyanRuntime;
import dev.brinonix.cyanspeech.CyanSpeechMod;

public final class CyanSpeechFabric26Harness {
    private CyanSpeechFabric26Harness() {
    }

    public static FabricCyanRuntime init() {
        FabricCyanRuntime runtime = (FabricCyanRuntime) FabricCyanBootstrap.fromGeneratedMetadata(CyanSpeechFabric26Harness.class)
                .buildRuntime();
        // The mod instance is not kept; the runtime holds whatever it registered.
        new CyanSpeechMod().init(runtime);
        return runtime;
    }

    public static void main(String[] args) {
        FabricCyanRuntime runtime = init();
        System.out.println("Started " + runtime.modId()
                + " on " + runtime.metadata().loader()
                + " " + runtime.metadata().minecraftVersion());
    }
}
