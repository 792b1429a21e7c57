/*
 * Gives one child a runtime view that shares the parent's metadata, events and tasks, but wraps
 * commands, keybinds, screens and feedback in prefixing decorators. The wrappers are built once in
 * the constructor, and the same instances are returned on every call. child nests a further
 * runtime on top of this one, so the prefixes stack from the outermost parent inward.
 */
package dev.brinonix.cyancore.platform.namespace;

import dev.brinonix.cyancore.api.CyanModMetadata;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.api.command.CyanCommandRegistry;
import dev.brinonix.cyancore.api.event.CyanEvents;
import dev.brinonix.cyancore.api.feedback.CyanFeedback;
import dev.brinonix.cyancore.api.keybind.CyanKeybindRegistry;
import dev.brinonix.cyancore.api.screen.CyanScreenRegistry;
import dev.brinonix.cyancore.api.task.CyanTaskScheduler;

import java.util.Objects;

/**
 * Runtime view that prefixes registrations created for one child.
 *
 * <p>Metadata, events and tasks are exposed unchanged from the parent runtime.</p>
 */
public final class NamespacedCyanRuntime implements CyanRuntime {

    private final CyanRuntime parent;
    private final String prefix;
    private final NamespacedCyanCommands commands;
    private final NamespacedCyanKeybinds keybinds;
    private final NamespacedCyanScreens screens;
    private final NamespacedCyanFeedback feedback;

    public NamespacedCyanRuntime(CyanRuntime parent, String prefix) {
        this.parent = Objects.requireNonNull(parent, "parent");
        this.prefix = NamespacePrefix.require(prefix);
        // The parent's registries are fetched once here, so a nested parent hands over its own
        // wrappers. Under a runtime with prefix "a", child("b") registering "x" becomes "b.x" and
        // then "a.b.x", and feedback "hi" arrives as "[a] [b] hi".
        this.commands = new NamespacedCyanCommands(parent.commands(), prefix);
        this.keybinds = new NamespacedCyanKeybinds(parent.keybinds(), prefix);
        this.screens = new NamespacedCyanScreens(parent.screens(), prefix);
        this.feedback = new NamespacedCyanFeedback(parent.feedback(), prefix);
    }

    public CyanRuntime parent() {
        return parent;
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public CyanModMetadata metadata() {
        return parent.metadata();
    }

    @Override
    public CyanCommandRegistry commands() {
        return commands;
    }

    @Override
    public CyanEvents events() {
        return parent.events();
    }

    @Override
    public CyanKeybindRegistry keybinds() {
        return keybinds;
    }

    @Override
    public CyanScreenRegistry screens() {
        return screens;
    }

    @Override
    public CyanTaskScheduler tasks() {
        return parent.tasks();
    }

    @Override
    public CyanFeedback feedback() {
        return feedback;
    }

    /**
     * childModId must match the namespace prefix pattern, otherwise the constructor throws
     * IllegalArgumentException.
     */
    @Override
    public CyanRuntime child(String childModId) {
        return new NamespacedCyanRuntime(this, childModId);
    }
}
