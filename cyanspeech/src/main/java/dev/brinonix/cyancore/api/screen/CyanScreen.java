/*
 * Defines a screen whose only contract is returning its title.
 */
package dev.brinonix.cyancore.api.screen;

public interface CyanScreen {

    String title();
}
