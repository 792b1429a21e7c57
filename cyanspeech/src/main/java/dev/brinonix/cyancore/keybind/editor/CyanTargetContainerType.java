/*
 * Describes a container that a key action can target: its id, label key, grid size in columns and
 * rows, layout kind, and whether it is configurable. The shorter constructors default the layout
 * to GENERIC_9_WIDE and the configurable flag to false. All of them pass through the explicit
 * canonical constructor and its checks.
 */
package dev.brinonix.cyancore.keybind.editor;

import java.util.Objects;

public record CyanTargetContainerType(
    String id,
    String translationKey,
    int columns,
    int rows,
    CyanContainerLayoutKind layoutKind,
    boolean configurable
) {
    public CyanTargetContainerType(String id, String translationKey, int columns, int rows) {
        this(id, translationKey, columns, rows, CyanContainerLayoutKind.GENERIC_9_WIDE, false);
    }

    public CyanTargetContainerType(String id, String translationKey, int columns, int rows, CyanContainerLayoutKind layoutKind) {
        this(id, translationKey, columns, rows, layoutKind, false);
    }

    /**
     * Declared in full so that every path checks for a non-null id, key and layout, a non-blank
     * id, and at least one column and one row; for example, 9 by 0 throws.
     */
    public CyanTargetContainerType(
        String id,
        String translationKey,
        int columns,
        int rows,
        CyanContainerLayoutKind layoutKind,
        boolean configurable
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(translationKey, "translationKey");
        Objects.requireNonNull(layoutKind, "layoutKind");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("container dimensions must be positive");
        }
        this.id = id;
        this.translationKey = translationKey;
        this.columns = columns;
        this.rows = rows;
        this.layoutKind = layoutKind;
        this.configurable = configurable;
    }
}
