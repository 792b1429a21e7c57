/*
 * Builds a runtime from generated metadata and initializes a fresh CyanSpeechMod on it. It loads
 * no settings and registers no screens, commands, keybinds or event hooks. main reports the mod
 * id, loader and Minecraft version.
 */
package dev.brinonix.cyanspeech.platform.quilt;

import dev.brinonix.cyancore.platform.fabric.FabricCyanBootstrap;
import dev.brinonix.cyancore.platform.fabric.FabricCyanRuntime;
import dev.brinonix.cyanspeech.CyanSpeechMod;

/**
 * Development harness for Quilt runtime integration.
 */
public final class CyanSpeechQuiltHarness {
    private CyanSpeechQuiltHarness() {
    }

    public static FabricCyanRuntime init() {
        FabricCyanRuntime runtime = (FabricCyanRuntime) FabricCyanBootstrap.fromGeneratedMetadata(CyanSpeechQuiltHarness.class).buildRuntime();
        new CyanSpeechMod().init(runtime);
        return runtime;
    }

    public static void main(String[] args) {
        FabricCyanRuntime runtime = init();
        System.out.println("Started " + runtime.modId() + " on " + runtime.metadata().loader()
                + " " + runtime.metadata().minecraftVersion());
    }
}
