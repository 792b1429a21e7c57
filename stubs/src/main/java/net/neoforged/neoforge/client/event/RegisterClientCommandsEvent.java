// Stand-in for NeoForge's client command registration event (not the real class): hands out the client dispatcher.
package net.neoforged.neoforge.client.event;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

public final class RegisterClientCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
