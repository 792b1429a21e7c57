// Stand-in for the Fabric API's key mapping helper (not the real class): adds a mod's key mapping to the game's list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /**
     * Returns the mapping it was given, now listed among the game's key mappings.
     */
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        Minecraft.getInstance().options.keyMappings.add(Objects.requireNonNull(keyMapping, "keyMapping"));
        return keyMapping;
    }
}
