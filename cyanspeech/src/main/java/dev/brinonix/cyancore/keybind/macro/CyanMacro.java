/*
 * A named, ordered list of actions run in turn against one shared context. Construction rejects
 * null or blank id and title and copies the action list. run stops after the first unsuccessful
 * result, so the execution holds results up to and including that failure. Skipped results count
 * as success and do not stop it.
 */
package dev.brinonix.cyancore.keybind.macro;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record CyanMacro(String id, String title, List<CyanMacroAction> actions)
{
    public CyanMacro
    {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(actions, "actions");
        if (id.isBlank())
            throw new IllegalArgumentException("id must not be blank");
        if (title.isBlank())
            throw new IllegalArgumentException("title must not be blank");
        actions = List.copyOf(actions);
    }

    public CyanMacroExecution run(CyanMacroContext context)
    {
        Objects.requireNonNull(context, "context");
        List<CyanMacroResult> results = new ArrayList<>(actions.size());
        for (CyanMacroAction action : actions)
        {
            CyanMacroResult result = action.perform(context);
            results.add(result);
            if (!result.success())
                break;
        }
        return new CyanMacroExecution(id, results);
    }
}
