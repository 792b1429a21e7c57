/*
 * Services a mod receives during init: metadata, registries for commands, events, keybinds and
 * screens, and a task scheduler. Implementations must supply these. feedback defaults to a no-op,
 * and child throws unless overridden, which CyanModBundle needs for each bundled mod.
 */
package dev.brinonix.cyancore.api;

import dev.brinonix.cyancore.api.command.CyanCommandRegistry;
import dev.brinonix.cyancore.api.event.CyanEvents;
import dev.brinonix.cyancore.api.feedback.CyanFeedback;
import dev.brinonix.cyancore.api.keybind.CyanKeybindRegistry;
import dev.brinonix.cyancore.api.screen.CyanScreenRegistry;
import dev.brinonix.cyancore.api.task.CyanTaskScheduler;

public interface CyanRuntime {
    CyanModMetadata metadata();

    default String modId() {
        return metadata().modId();
    }

    CyanCommandRegistry commands();

    CyanEvents events();

    CyanKeybindRegistry keybinds();

    CyanScreenRegistry screens();

    CyanTaskScheduler tasks();

    default CyanFeedback feedback() {
        return CyanFeedback.noop();
    }

    default CyanRuntime child(String childModId) {
        throw new UnsupportedOperationException("CyanRuntime implementation " + getClass().getName() + " does not support child(\"" + childModId + "\")");
    }
}
