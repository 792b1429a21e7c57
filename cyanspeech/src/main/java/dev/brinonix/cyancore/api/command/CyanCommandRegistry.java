/*
 * Registry where a mod binds a command name to its CyanCommand callback.
 */
package dev.brinonix.cyancore.api.command;

public interface CyanCommandRegistry {
    void register(String name, CyanCommand command);
}
