/*
 * Describes one key action the editor offers: its id, label keys, parameter list and three flags
 * that say whether it uses container slots, an item filter or a delay. The shorter constructors
 * fill in the rest, either as an empty parameter list with all flags false or as flags derived
 * from the parameter kinds. Every path ends in the canonical constructor, which validates the
 * fields and stores an immutable copy of the parameters.
 */
package dev.brinonix.cyancore.keybind.editor;

import java.util.List;
import java.util.Objects;

public record CyanKeyActionType(
    String id,
    String translationKey,
    String descriptionKey,
    boolean usesContainerSlots,
    boolean usesItemFilter,
    boolean usesDelayTicks,
    List<CyanKeyActionParameter> parameters
) {
    /**
     * With no parameters, this goes through the list constructor and all three flags come out
     * false.
     */
    public CyanKeyActionType(String id, String translationKey, String descriptionKey) {
        this(id, translationKey, descriptionKey, List.of());
    }

    public CyanKeyActionType(
        String id,
        String translationKey,
        String descriptionKey,
        boolean usesContainerSlots,
        boolean usesItemFilter,
        boolean usesDelayTicks
    ) {
        this(id, translationKey, descriptionKey, usesContainerSlots, usesItemFilter, usesDelayTicks, List.of());
    }

    /**
     * Each flag is true when any parameter has a matching kind; for example, ITEM_FILTER plus
     * SOURCE_SLOT gives slots true, filter true, delay false. A null list throws here on stream()
     * before the canonical null check is reached.
     */
    public CyanKeyActionType(String id, String translationKey, String descriptionKey, List<CyanKeyActionParameter> parameters) {
        this(
            id,
            translationKey,
            descriptionKey,
            parameters.stream().anyMatch(parameter ->
                parameter.kind() == CyanKeyActionParameterKind.CONTAINER_TYPE
                    || parameter.kind() == CyanKeyActionParameterKind.SOURCE_SLOT
                    || parameter.kind() == CyanKeyActionParameterKind.TARGET_SLOT),
            parameters.stream().anyMatch(parameter -> parameter.kind() == CyanKeyActionParameterKind.ITEM_FILTER),
            parameters.stream().anyMatch(parameter -> parameter.kind() == CyanKeyActionParameterKind.DELAY_TICKS),
            parameters
        );
    }

    public CyanKeyActionType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(translationKey, "translationKey");
        Objects.requireNonNull(descriptionKey, "descriptionKey");
        Objects.requireNonNull(parameters, "parameters");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        // List.copyOf gives an unmodifiable list that later changes to the caller's list cannot
        // reach, and it throws on null elements.
        parameters = List.copyOf(parameters);
    }
}
