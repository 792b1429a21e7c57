// Stand-in for NeoForge's key mapping registration event (not the real class): collects the mod's key mappings.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings;

    /**
     * Registered mappings are added to the given list, the game's list of key mappings.
     */
    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) {
        this.keyMappings = Objects.requireNonNull(keyMappings, "keyMappings");
    }

    public void register(KeyMapping keyMapping) {
        keyMappings.add(Objects.requireNonNull(keyMapping, "keyMapping"));
    }
}
