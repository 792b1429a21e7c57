/*
 * Wraps a core CyanScreen in the game's config screen, using the currently published mod and the
 * given parent screen.
 */
package dev.brinonix.cyanspeech.platform.fabric26;

import dev.brinonix.cyancore.api.screen.CyanScreen;

import net.minecraft.client.gui.screens.Screen;

final class CyanSpeechFabric26Screens {
    private CyanSpeechFabric26Screens() {
    }

    static Screen create(CyanScreen screen, Screen parent) {
        return new CyanSpeechFabric26ConfigScreen(screen, CyanSpeechFabric26Client.mod(), parent);
    }
}
