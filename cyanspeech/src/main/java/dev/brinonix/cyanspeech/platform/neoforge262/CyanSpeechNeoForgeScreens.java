/*
 * Wraps a core screen in the game's config screen class, bound to the mod instance from
 * CyanSpeechNeoForgeMod.mod() and to the given parent.
 */
package dev.brinonix.cyanspeech.platform.neoforge262;

import dev.brinonix.cyancore.api.screen.CyanScreen;

import net.minecraft.client.gui.screens.Screen;

final class CyanSpeechNeoForgeScreens {
    private CyanSpeechNeoForgeScreens() {
    }

    static Screen create(CyanScreen screen, Screen parent) {
        return new CyanSpeechNeoForgeConfigScreen(screen, CyanSpeechNeoForgeMod.mod(), parent);
    }
}
