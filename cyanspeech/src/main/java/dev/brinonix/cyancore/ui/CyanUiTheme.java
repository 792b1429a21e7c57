/*
 * Holds layout sizes and colour integers, validates only the sizes at construction, and exposes
 * one shared built-in instance through cyan().
 */
package dev.brinonix.cyancore.ui;

/**
 * Centralized immutable visual constants.
 */
public record CyanUiTheme(
        int barHeight,
        int sectionHeaderHeight,
        int tileSize,
        int panelColor,
        int panelHoverColor,
        int listColor,
        int rowColor,
        int borderColor,
        int textColor,
        int mutedTextColor,
        int horizontalPadding,
        int verticalGap,
        int minimumControlWidth) {
    /**
     * Built once and returned by every cyan() call. Its sizes are a 32 bar, a 22 header, a 32
     * tile, 8 padding, an 8 gap and a 120 minimum control width.
     */
    private static final CyanUiTheme CYAN = new CyanUiTheme(
            32,
            22,
            32,
            0x66000000,
            0x88304F55,
            0xAA141414,
            0xAA242424,
            0xAA6DD6D8,
            0xFFFFFFFF,
            0xFFA0A0A0,
            8,
            8,
            120);

    public CyanUiTheme {
        // Colour fields are not checked, so any int is accepted.
        requirePositive("barHeight", barHeight);
        requirePositive("sectionHeaderHeight", sectionHeaderHeight);
        requirePositive("tileSize", tileSize);
        // Padding and gap may be zero, and with zero padding the layout's content width equals the
        // viewport width.
        requireNonNegative("horizontalPadding", horizontalPadding);
        requireNonNegative("verticalGap", verticalGap);
        requirePositive("minimumControlWidth", minimumControlWidth);
    }

    public static CyanUiTheme cyan() {
        return CYAN;
    }

    private static void requirePositive(String name, int value) {
        if (value <= 0) throw new IllegalArgumentException(name + " must be positive");
    }

    private static void requireNonNegative(String name, int value) {
        if (value < 0) throw new IllegalArgumentException(name + " must not be negative");
    }
}
