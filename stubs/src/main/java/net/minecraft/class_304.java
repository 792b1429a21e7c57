// Stand-in for Minecraft 1.21's KeyBinding, intermediary class_304 (not the real class): a named binding of one
// input that counts its presses until the mod takes them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private final class_3675.class_307 type;
    private final int code;
    private int timesPressed;

    /**
     * id and category are dropped here; Minecraft's KeyBinding keeps both and lists itself under
     * its id.
     */
    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.type = type;
        this.code = code;
    }

    /** Takes one buffered press, if there is one. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** Adds a binding to those the game's input reaches. */
    public static void register(class_304 binding) {
        REGISTERED.add(binding);
    }

    /** A press of the input reaches every binding on it. */
    public static void press(class_3675.class_307 type, int code) {
        for (class_304 binding : REGISTERED) {
            if (binding.type == type && binding.code == code) {
                binding.timesPressed++;
            }
        }
    }

    /** Forgets every binding, for a game started again in the same process. */
    public static void forgetAll() {
        REGISTERED.clear();
    }

    /** A key binding category shown in the controls screen. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
