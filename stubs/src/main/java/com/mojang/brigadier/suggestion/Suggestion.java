// Stand-in for Brigadier's Suggestion (not the real class): one proposed completion and where it starts.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() {
        return text;
    }
}
