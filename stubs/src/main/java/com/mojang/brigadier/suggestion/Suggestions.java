// Stand-in for Brigadier's Suggestions (not the real class): the completions offered for typed input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<Suggestion> list) {
    public List<Suggestion> getList() {
        return list;
    }
}
