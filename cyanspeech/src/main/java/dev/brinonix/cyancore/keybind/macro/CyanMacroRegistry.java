/*
 * Holds macros by id in registration order and rejects duplicate ids. fromBindings registers every
 * binding's macro, disabled ones included, so two bindings sharing a macro id make it throw.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class CyanMacroRegistry
{
    private final Map<String, CyanMacro> macros = new LinkedHashMap<>();

    public static CyanMacroRegistry fromBindings(List<CyanMacroBinding> bindings)
    {
        CyanMacroRegistry registry = new CyanMacroRegistry();
        for (CyanMacroBinding binding : Objects.requireNonNull(bindings, "bindings"))
            registry.register(binding.macro());
        return registry;
    }

    public void register(CyanMacro macro)
    {
        Objects.requireNonNull(macro, "macro");
        // putIfAbsent keeps the first macro, so a rejected duplicate leaves the registry
        // unchanged.
        CyanMacro previous = macros.putIfAbsent(macro.id(), macro);
        if (previous != null)
            throw new IllegalArgumentException("Duplicate macro id: " + macro.id());
    }

    public Optional<CyanMacro> find(String id)
    {
        return Optional.ofNullable(macros.get(Objects.requireNonNull(id, "id")));
    }

    public List<CyanMacro> macros()
    {
        // An unmodifiable snapshot in insertion order; later registrations do not appear in it.
        return List.copyOf(new ArrayList<>(macros.values()));
    }
}
