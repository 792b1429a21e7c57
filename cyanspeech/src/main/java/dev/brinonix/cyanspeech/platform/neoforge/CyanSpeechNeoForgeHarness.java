/*
 * Starts the speech mod without the game: it builds a runtime from generated metadata located
 * through this class, initialises a new CyanSpeechMod on it, and main prints the mod id, loader
 * and game version.
 */
package dev.brinonix.cyanspeech.platform.neoforge;

import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import dev.brinonix.cyancore.platform.bootstrap.CyanPlatformBootstrap;
import dev.brinonix.cyanspeech.CyanSpeechMod;

public final class CyanSpeechNeoForgeHarness {
    private CyanSpeechNeoForgeHarness() {
    }

    public static DefaultCyanRuntime init() {
        DefaultCyanRuntime runtime = CyanPlatformBootstrap.fromGeneratedMetadata(CyanSpeechNeoForgeHarness.class).buildRuntime();
        new CyanSpeechMod().init(runtime);
        return runtime;
    }

    public static void main(String[] args) {
        DefaultCyanRuntime runtime = init();
        System.out.println("Started " + runtime.modId() + " on " + runtime.metadata().loader() + " " + runtime.metadata().minecraftVersion());
    }
}
