/*
 * Holds the CyanSpeechMod used to build config screens. It is a fresh instance until
 * onInitializeClient installs the initialized one. create uses that stored mod, while open uses
 * the mod passed to it, sets the screen's parent to client.field_1755 and hands the screen to
 * method_1507.
 */
package dev.brinonix.cyanspeech.platform.quilt;

import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyanspeech.CyanSpeechMod;

import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_437;

final class CyanSpeechQuiltScreens {
    private static CyanSpeechMod mod = new CyanSpeechMod();

    private CyanSpeechQuiltScreens() {
    }

    static CyanSpeechMod mod() {
        return mod;
    }

    static void mod(CyanSpeechMod mod) {
        // Null is rejected, so create never builds a screen without a mod.
        CyanSpeechQuiltScreens.mod = Objects.requireNonNull(mod, "mod");
    }

    static class_437 create(CyanScreen screen, class_437 parent) {
        return new CyanSpeechQuiltConfigScreen(screen, mod, parent);
    }

    static void open(CyanScreen screen, CyanSpeechMod mod) {
        class_310 client = class_310.method_1551();
        client.method_1507(new CyanSpeechQuiltConfigScreen(screen, mod, client.field_1755));
    }
}
