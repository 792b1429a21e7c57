/*
 * Stores commands by name in insertion order and wraps each one so a failure is logged under
 * "command.<name>" and then rethrown. Each registration is reported to the listeners. A listener
 * added later first receives every command already stored, then future registrations.
 */
package dev.brinonix.cyancore.platform.memory;

import dev.brinonix.cyancore.api.command.CyanCommand;
import dev.brinonix.cyancore.api.command.CyanCommandRegistry;
import dev.brinonix.cyancore.api.error.CyanErrorCode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class MemoryCyanCommands implements CyanCommandRegistry {
    private final Map<String, CyanCommand> commands = new LinkedHashMap<>();
    private final List<BiConsumer<String, CyanCommand>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(String name, CyanCommand command) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(command, "command");
        CyanCommand guardedCommand = guardedCommand(name, command);
        // Registering a name again replaces the earlier command but keeps its original iteration
        // position, and listeners are notified again.
        commands.put(name, guardedCommand);
        for (BiConsumer<String, CyanCommand> listener : listeners) {
            listener.accept(name, guardedCommand);
        }
    }

    public Map<String, CyanCommand> registeredCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public AutoCloseable addListener(BiConsumer<String, CyanCommand> listener) {
        Objects.requireNonNull(listener, "listener");
        // Existing entries are replayed before the listener is subscribed, so it sees each current
        // command exactly once.
        commands.forEach(listener);
        listeners.add(listener);
        // Closing the returned handle unsubscribes the listener. Because the list is
        // copy-on-write, removing a listener during a notification loop does not disturb that
        // loop.
        return () -> listeners.remove(listener);
    }

    /**
     * Catches every Throwable, errors included, logs it with the command's key and throws whatever
     * rethrowUnchecked returns.
     */
    private static CyanCommand guardedCommand(String name, CyanCommand command) {
        return context -> {
            try {
                return command.run(context);
            } catch (Throwable throwable) {
                CyanErrorCode.log("command." + name, throwable);
                throw CyanErrorCode.rethrowUnchecked(throwable);
            }
        };
    }
}
