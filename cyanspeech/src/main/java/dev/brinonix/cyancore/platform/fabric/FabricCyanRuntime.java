/*
 * Exposes the in-memory commands, events, keybinds, screens and feedback services inherited from
 * DefaultCyanRuntime under public fabric-prefixed accessors. Platform glue uses them to install
 * output sinks and to read what the mod registered. Each accessor simply returns the matching
 * inherited memory service.
 */
package dev.brinonix.cyancore.platform.fabric;

import dev.brinonix.cyancore.api.CyanModMetadata;
import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import dev.brinonix.cyancore.platform.memory.MemoryCyanCommands;
import dev.brinonix.cyancore.platform.memory.MemoryCyanEvents;
import dev.brinonix.cyancore.platform.memory.MemoryCyanFeedback;
import dev.brinonix.cyancore.platform.memory.MemoryCyanKeybinds;
import dev.brinonix.cyancore.platform.memory.MemoryCyanScreens;

public class FabricCyanRuntime extends DefaultCyanRuntime {
    public FabricCyanRuntime(CyanModMetadata metadata) {
        super(metadata);
    }

    public MemoryCyanCommands fabricCommands() {
        return memoryCommands();
    }

    public MemoryCyanEvents fabricEvents() {
        return memoryEvents();
    }

    public MemoryCyanKeybinds fabricKeybinds() {
        return memoryKeybinds();
    }

    public MemoryCyanScreens fabricScreens() {
        return memoryScreens();
    }

    public MemoryCyanFeedback fabricFeedback() {
        return memoryFeedback();
    }
}
