/*
 * Groups several named mods into one CyanMod so they start together. The constructor checks for
 * nulls and duplicate ids, then freezes its own copy of the list. init walks that list in order
 * and passes each child the runtime returned by runtime.child for its id.
 */
package dev.brinonix.cyancore.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CyanModBundle implements CyanMod {
    private final List<CyanNamedMod> children;

    public CyanModBundle(List<CyanNamedMod> children) {
        Objects.requireNonNull(children, "children");
        List<CyanNamedMod> copy = new ArrayList<>(children.size());
        Set<String> seen = new HashSet<>();
        for (CyanNamedMod child : children) {
            Objects.requireNonNull(child, "children entry");
            if (!seen.add(child.id())) {
                throw new IllegalArgumentException("Duplicate CyanModBundle child id: " + child.id());
            }
            copy.add(child);
        }
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // reach children.
        this.children = Collections.unmodifiableList(copy);
    }

    public static CyanModBundle of(CyanNamedMod... children) {
        Objects.requireNonNull(children, "children");
        return new CyanModBundle(List.of(children));
    }

    public List<CyanNamedMod> children() {
        return children;
    }

    @Override
    public void init(CyanRuntime runtime) {
        Objects.requireNonNull(runtime, "runtime");
        for (CyanNamedMod child : children) {
            // If the runtime keeps CyanRuntime's default child, this throws
            // UnsupportedOperationException, and init stops at the first child.
            CyanRuntime childRuntime = runtime.child(child.id());
            child.mod().init(childRuntime);
        }
    }
}
