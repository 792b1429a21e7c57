/*
 * Holds the CyanSpeechMod that config screens are built for and wraps core CyanScreen objects in
 * CyanSpeechConfigScreen with a parent screen. The held mod starts as a fresh instance until the
 * client initializer replaces it. The one-argument create uses that held mod, while open takes an
 * explicit mod and sets the new screen on the client.
 */
package dev.brinonix.cyanspeech.platform.fabric;

import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyanspeech.CyanSpeechMod;

import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_437;

final class CyanSpeechScreens {
    private static CyanSpeechMod mod = new CyanSpeechMod();

    private CyanSpeechScreens() {
    }

    static CyanSpeechMod mod() {
        return mod;
    }

    static void mod(CyanSpeechMod mod) {
        // A null mod is rejected at once, so mod() never returns null.
        CyanSpeechScreens.mod = Objects.requireNonNull(mod, "mod");
    }

    static class_437 create(CyanScreen screen, class_437 parent) {
        return create(screen, mod, parent);
    }

    static class_437 create(CyanScreen screen, CyanSpeechMod mod, class_437 parent) {
        return new CyanSpeechConfigScreen(screen, mod, parent);
    }

    static void open(CyanScreen screen, CyanSpeechMod mod) {
        class_310 client = class_310.method_1551();
        // The client's field_1755 becomes the parent of the new screen.
        client.method_1507(create(screen, mod, client.field_1755));
    }
}
