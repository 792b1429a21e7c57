/*
 * Runs as the NeoForge mod entry point: it reads the running game version, picks an adapter class
 * name from it, and constructs that adapter reflectively with the mod event bus. Because both the
 * game classes and the adapter are reached by name, this class holds no direct reference to them.
 */
package dev.brinonix.cyanspeech.platform.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(CyanGeneratedMetadata.MOD_ID)
public final class CyanSpeechNeoForgeEntrypoint {
    public CyanSpeechNeoForgeEntrypoint(IEventBus modBus) {
        String version = minecraftVersion();
        // Any name not starting with 26.2 or 26.1, including "unknown" when the lookup fails,
        // falls back to the 1.21 adapter; all three names lead to the neoforge262 adapter.
        String adapterClass = version.startsWith("26.2")
                ? "dev.brinonix.cyanspeech.platform.neoforge262.CyanSpeechNeoForgeMod"
                : version.startsWith("26.1")
                ? "dev.brinonix.cyanspeech.platform.neoforge262.CyanSpeechNeoForgeMod"
                : "dev.brinonix.cyanspeech.platform.neoforge262.CyanSpeechNeoForgeMod";
        start(adapterClass, modBus);
    }

    private static void start(String className, IEventBus modBus) {
        try {
            // The adapter needs a public constructor that takes an IEventBus; any reflective
            // failure becomes an IllegalStateException that propagates out of the mod constructor.
            Class.forName(className).getConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to start NeoForge adapter " + className, e);
        }
    }

    private static String minecraftVersion() {
        try {
            Class<?> sharedConstants = Class.forName("net.minecraft.SharedConstants");
            // Calls SharedConstants.getCurrentVersion() and then getName() on its result; a null
            // name or any reflective failure yields "unknown".
            Object version = sharedConstants.getMethod("getCurrentVersion").invoke(null);
            Object name = version.getClass().getMethod("getName").invoke(version);
            return name == null ? "unknown" : name.toString();
        } catch (ReflectiveOperationException ignored) {
            return "unknown";
        }
    }

}
