/*
 * Bundles a mod's metadata with in-memory command, event, keybind, screen, task and feedback
 * services. Each service is exposed twice: through an accessor typed as its API interface, and
 * through one typed as its concrete class. The public constructor creates a fresh instance of
 * every service. The protected one lets subclasses inject their own instances and rejects any
 * null. Queued tasks advance through tickTasks, the only place this class calls the scheduler's
 * tick. child wraps the runtime under another mod id.
 */
package dev.brinonix.cyancore.platform;

import dev.brinonix.cyancore.api.CyanModMetadata;
import dev.brinonix.cyancore.api.CyanRuntime;
import dev.brinonix.cyancore.api.command.CyanCommandRegistry;
import dev.brinonix.cyancore.api.event.CyanEvents;
import dev.brinonix.cyancore.api.feedback.CyanFeedback;
import dev.brinonix.cyancore.api.keybind.CyanKeybindRegistry;
import dev.brinonix.cyancore.api.screen.CyanScreenRegistry;
import dev.brinonix.cyancore.api.task.CyanTaskScheduler;
import dev.brinonix.cyancore.common.task.QueuedTaskScheduler;
import dev.brinonix.cyancore.platform.memory.MemoryCyanCommands;
import dev.brinonix.cyancore.platform.memory.MemoryCyanEvents;
import dev.brinonix.cyancore.platform.memory.MemoryCyanFeedback;
import dev.brinonix.cyancore.platform.memory.MemoryCyanKeybinds;
import dev.brinonix.cyancore.platform.memory.MemoryCyanScreens;
import dev.brinonix.cyancore.platform.namespace.NamespacedCyanRuntime;

import java.util.Objects;

public class DefaultCyanRuntime implements CyanRuntime {
    private final CyanModMetadata metadata;
    private final MemoryCyanCommands commands;
    private final MemoryCyanEvents events;
    private final MemoryCyanKeybinds keybinds;
    private final MemoryCyanScreens screens;
    private final QueuedTaskScheduler tasks;
    private final MemoryCyanFeedback feedback;

    /**
     * Each runtime built this way gets its own new service objects, so commands, listeners and
     * screens are not shared between two runtimes.
     */
    public DefaultCyanRuntime(CyanModMetadata metadata) {
        this(
                metadata,
                new MemoryCyanCommands(),
                new MemoryCyanEvents(),
                new MemoryCyanKeybinds(),
                new MemoryCyanScreens(),
                new QueuedTaskScheduler(),
                new MemoryCyanFeedback()
        );
    }

    /**
     * Protected so that subclasses, for example those produced by a bootstrap's runtime factory,
     * can pass in customised service instances; all seven arguments must be non-null.
     */
    protected DefaultCyanRuntime(
            CyanModMetadata metadata,
            MemoryCyanCommands commands,
            MemoryCyanEvents events,
            MemoryCyanKeybinds keybinds,
            MemoryCyanScreens screens,
            QueuedTaskScheduler tasks,
            MemoryCyanFeedback feedback
    ) {
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        this.commands = Objects.requireNonNull(commands, "commands");
        this.events = Objects.requireNonNull(events, "events");
        this.keybinds = Objects.requireNonNull(keybinds, "keybinds");
        this.screens = Objects.requireNonNull(screens, "screens");
        this.tasks = Objects.requireNonNull(tasks, "tasks");
        this.feedback = Objects.requireNonNull(feedback, "feedback");
    }

    /**
     * Declared final, so subclasses cannot change which metadata the runtime reports.
     */
    @Override
    public final CyanModMetadata metadata() {
        return metadata;
    }

    @Override
    public CyanCommandRegistry commands() {
        return commands;
    }

    /**
     * The memory* accessors return the same object as the matching API accessor, typed as the
     * concrete class. This lets platform code reach methods such as registeredCommands and
     * addListener defined there.
     */
    public MemoryCyanCommands memoryCommands() {
        return commands;
    }

    @Override
    public CyanEvents events() {
        return events;
    }

    public MemoryCyanEvents memoryEvents() {
        return events;
    }

    @Override
    public CyanKeybindRegistry keybinds() {
        return keybinds;
    }

    public MemoryCyanKeybinds memoryKeybinds() {
        return keybinds;
    }

    @Override
    public CyanScreenRegistry screens() {
        return screens;
    }

    public MemoryCyanScreens memoryScreens() {
        return screens;
    }

    @Override
    public CyanTaskScheduler tasks() {
        return tasks;
    }

    /**
     * The host must call this for queued work to advance; each call forwards once to the
     * scheduler's tick.
     */
    public void tickTasks() {
        tasks.tick();
    }

    @Override
    public CyanFeedback feedback() {
        return feedback;
    }

    public MemoryCyanFeedback memoryFeedback() {
        return feedback;
    }

    /**
     * Each call creates a new NamespacedCyanRuntime around this runtime; children are not cached,
     * so two calls with the same id give two wrappers.
     */
    @Override
    public CyanRuntime child(String childModId) {
        return new NamespacedCyanRuntime(this, childModId);
    }
}
