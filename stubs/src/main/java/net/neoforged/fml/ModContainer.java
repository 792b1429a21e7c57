// Stand-in for NeoForge's mod container (not the real class): one loaded mod, its id and its extension points.
package net.neoforged.fml;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    public ModContainer(String modId) {
        this.modId = Objects.requireNonNull(modId, "modId");
    }

    public String getModId() {
        return modId;
    }

    /**
     * A later registration for the same type replaces the earlier one.
     */
    public <T> void registerExtensionPoint(Class<T> type, Supplier<? extends T> supplier) {
        extensionPoints.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(supplier, "supplier"));
    }

    /**
     * Asks the registered supplier each time, so the caller gets what it supplies now.
     */
    public <T> Optional<T> getCustomExtension(Class<T> type) {
        Supplier<?> supplier = extensionPoints.get(type);
        return supplier == null ? Optional.empty() : Optional.of(type.cast(supplier.get()));
    }
}
