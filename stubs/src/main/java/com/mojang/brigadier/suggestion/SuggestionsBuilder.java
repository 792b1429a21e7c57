// Stand-in for Brigadier's SuggestionsBuilder (not the real class): collects completions for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    /** Keeps only text that continues what has been typed so far (case-insensitive), once each. */
    public SuggestionsBuilder suggest(String text) {
        // Brigadier keeps any text except the typed one, without a prefix filter.
        String remaining = getRemaining().toLowerCase(Locale.ROOT);
        boolean known = result.stream().anyMatch(suggestion -> suggestion.text().equals(text));
        if (!known && text.toLowerCase(Locale.ROOT).startsWith(remaining)) {
            result.add(new Suggestion(start, text));
        }
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
