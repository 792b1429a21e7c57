// Stand-in for Minecraft 1.21's Window, intermediary class_1041 (not the real class): the window handle and the
// keys the host holds down in it.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1041 {
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    /** The native window handle; the stand-in has no native window. */
    public long method_4490() {
        return 1L;
    }

    public void key(int code, boolean down) {
        if (down) {
            keysDown.add(code);
        } else {
            keysDown.remove(code);
        }
    }

    public boolean isKeyDown(int code) {
        return keysDown.contains(code);
    }
}
