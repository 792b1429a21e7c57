// Stand-in for NeoForge's mod loading context (not the real class): the container of the mod being constructed.
package net.neoforged.fml;

import java.util.Objects;
import java.util.function.Supplier;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /**
     * One instance is shared by all threads here, unlike NeoForge, which keeps one per thread.
     */
    private volatile ModContainer activeContainer;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * Set by the loader before it constructs a mod's entry class.
     */
    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public ModContainer getActiveContainer() {
        return Objects.requireNonNull(activeContainer, "no mod is being loaded");
    }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<? extends T> supplier) {
        getActiveContainer().registerExtensionPoint(type, supplier);
    }
}
