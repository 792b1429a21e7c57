// Stand-in for Minecraft's key mapping (not the real class): a named binding that counts the clicks of its input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final InputConstants.Key key;
    private int clickCount;

    /**
     * name and category are checked but not kept here; Minecraft's KeyMapping keeps both and lists
     * itself by name.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        Objects.requireNonNull(name, "name");
        this.key = type.getOrCreate(keyCode);
        Objects.requireNonNull(category, "category");
    }

    /**
     * Called by the game when the bound input goes down; each call queues one click.
     */
    public synchronized void click(InputConstants.Key input) {
        if (key.equals(input)) {
            clickCount++;
        }
    }

    /**
     * Takes one queued click, so a loop over it sees every press since it last ran.
     */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /**
     * A group of key mappings in the controls list.
     */
    public static final class Category {
        private static final Map<Identifier, Category> CATEGORIES = new ConcurrentHashMap<>();

        private Category() {
        }

        /**
         * Registering an id again gives the category already registered under it.
         */
        public static Category register(Identifier id) {
            return CATEGORIES.computeIfAbsent(Objects.requireNonNull(id, "id"), registered -> new Category());
        }
    }
}
