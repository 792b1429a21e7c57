/*
 * Draws a settings screen for the speech mod: two tiled bars, a scrollable grid of collapsible
 * sections (voice, playback, downloads, preview, shorthands, license, effects), and a
 * voice-selector popup with its own star-colour picker. Each frame clears and refills lists of
 * clickable rectangles while drawing, and the mouse handlers hit-test those lists, so clicks act
 * on what was last drawn. Every change goes through setSettings, which hands a new settings value
 * built by a with... call to mod.updateSettings. Text fields are made in method_25426 and placed
 * each frame; adding or deleting a shorthand reruns method_25426 to rebuild them. Deleting a
 * shorthand needs its X held for DELETE_HOLD_MS, tracked across frames.
 */
package dev.brinonix.cyanspeech.platform.fabric;

import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyancore.common.config.CyanConfigScreen;
import dev.brinonix.cyancore.ui.CyanUiTheme;
import dev.brinonix.cyanspeech.CyanSpeechMod;
import dev.brinonix.cyanspeech.CyanSpeechModelLicenses;
import dev.brinonix.cyanspeech.CyanSpeechSettings;
import dev.brinonix.cyanspeech.CyanSpeechShorthand;
import dev.brinonix.cyanspeech.CyanSpeechVoiceCatalog;
import dev.brinonix.cyanspeech.CyanSpeechVoiceEffects;
import dev.brinonix.cyanspeech.CyanSpeechVoicePreferences;
import dev.brinonix.cyanspeech.audio.CyanSpeechDownloads;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Holds layout state between frames (scroll offsets, popup state, sort order, hold-to-delete
 * timer) while the hit-test lists are rebuilt from scratch on every draw.
 */
final class CyanSpeechConfigScreen extends class_437 {
    private static final CyanUiTheme THEME = CyanUiTheme.cyan();
    private static final class_2960 CYAN_CONCRETE_POWDER =
            class_2960.method_60656("textures/block/cyan_concrete_powder.png");
    private static final class_2960 ICON_DELETE =
            class_2960.method_60655("cyanspeech", "textures/gui/icons/cross.png");
    /**
     * Ten overlay textures picked by hold-to-delete progress; drawBreakingOverlay maps progress
     * 0..1 onto indexes 0..9.
     */
    private static final class_2960[] BREAKING_STAGES = new class_2960[] {
            class_2960.method_60656("textures/block/destroy_stage_0.png"),
            class_2960.method_60656("textures/block/destroy_stage_1.png"),
            class_2960.method_60656("textures/block/destroy_stage_2.png"),
            class_2960.method_60656("textures/block/destroy_stage_3.png"),
            class_2960.method_60656("textures/block/destroy_stage_4.png"),
            class_2960.method_60656("textures/block/destroy_stage_5.png"),
            class_2960.method_60656("textures/block/destroy_stage_6.png"),
            class_2960.method_60656("textures/block/destroy_stage_7.png"),
            class_2960.method_60656("textures/block/destroy_stage_8.png"),
            class_2960.method_60656("textures/block/destroy_stage_9.png")
    };
    private static final int BAR_HEIGHT = THEME.barHeight();
    private static final int SECTION_HEADER_HEIGHT = THEME.sectionHeaderHeight();
    private static final int TEXTURE_SIZE = 16;
    private static final int TILE_SIZE = THEME.tileSize();
    private static final int PANEL_COLOR = THEME.panelColor();
    private static final int PANEL_HOVER_COLOR = THEME.panelHoverColor();
    private static final int LIST_COLOR = THEME.listColor();
    private static final int ROW_COLOR = THEME.rowColor();
    private static final int BORDER_COLOR = THEME.borderColor();
    private static final int ROW_CONTROL_SIZE = 12;
    /**
     * How long, in milliseconds, the X of a shorthand row must stay pressed before the row is
     * removed.
     */
    private static final int DELETE_HOLD_MS = 1000;
    private static final int TEXT_COLOR = THEME.textColor();
    private static final int MUTED_TEXT_COLOR = THEME.mutedTextColor();
    /**
     * Labels of the Preview section buttons, and also the pool previewPhraseFor picks from by
     * speaker seed in the popup's Play column.
     */
    private static final List<String> PREVIEW_PHRASES = List.of(
            "cyan path",
            "mine craft",
            "herobrine",
            "heron bine",
            "mince raft"
    );
    /**
     * Twenty-five swatches, drawn by drawStarColorPopup as a 5 by 5 grid; starColorPopupRect sizes
     * the picker for exactly that grid.
     */
    private static final int[] STAR_COLORS = {
            0xFFFFF1A8, 0xFFFFC8A8, 0xFFFFB8C7, 0xFFD9C2FF, 0xFFAEE8FF, 0xFFFFD166,
            0xFFFF9F6E, 0xFFFF6F91, 0xFFB794F4, 0xFF48CAE4, 0xFFE9B44C, 0xFFE76F51,
            0xFFD64072, 0xFF7B61FF, 0xFF00A6A6, 0xFFA7C957, 0xFF2A9D8F, 0xFF4D96FF,
            0xFF845EC2, 0xFFB56576, 0xFF6A994E, 0xFF007F5F, 0xFF00509D, 0xFF5A189A,
            0xFF9D0208
    };

    private final CyanSpeechMod mod;
    private final class_437 parent;
    /**
     * Rebuilt during every draw in drawing order; the click handler scans it from an index, and
     * the first rectangle containing the click wins.
     */
    private final List<UiButton> uiButtons = new ArrayList<>();
    private final List<UiSlider> uiSliders = new ArrayList<>();
    /**
     * Star cells of the visible popup rows, kept apart from uiButtons so a right click can find
     * them and open the colour picker.
     */
    private final List<UiStarButton> uiStarButtons = new ArrayList<>();
    /**
     * Parallel to the settings' shorthand list: entry i of each list edits shorthand i, and both
     * lists are rebuilt whenever the shorthand count changes.
     */
    private final List<class_342> shorthandPhraseFields = new ArrayList<>();
    private final List<class_342> shorthandTranslationFields = new ArrayList<>();
    /**
     * Ids of sections drawn as a bare header; a section not in the set is expanded.
     */
    private final Set<String> collapsedSections = new HashSet<>();

    /**
     * The slider grabbed by the last left click; drags keep updating it until the button is
     * released, even if the pointer leaves its track.
     */
    private UiSlider activeSlider;
    /**
     * Read once when the screen is made; when false the Keybinds tab is neither drawn nor
     * clickable.
     */
    private final boolean keybindsAvailable = FabricLoader.getInstance().isModLoaded("cyankeys");
    private class_342 voiceSearchField;
    private class_342 shorthandDraftPhraseField;
    private class_342 shorthandDraftTranslationField;
    private boolean voicePopupOpen;
    /**
     * Pixels the section grid is shifted up; the scroll handler only bounds it below by 0, and
     * drawMainOptions clamps it to the content height after each layout.
     */
    private int mainScroll;
    private int mainContentHeight;
    private int voicePopupScroll;
    /**
     * Index in uiButtons where the popup's own buttons begin; while the popup is open, clicks skip
     * every button registered before it.
     */
    private int popupButtonStart;
    /**
     * Index in uiButtons where the colour swatches begin, so a click inside the picker is tested
     * against swatches before the voice rows beneath.
     */
    private int starColorButtonStart;
    /**
     * Voice whose star colour the picker edits; null means the picker is closed.
     */
    private String starColorPopupVoiceId;
    /**
     * Point of the right click that opened the picker; starColorPopupRect clamps it so the picker
     * stays on screen.
     */
    private int starColorPopupX;
    private int starColorPopupY;
    private VoiceSort voiceSort = VoiceSort.SPEAKER;
    private boolean sortAscending = true;
    /**
     * Hold-to-delete state: target NONE or index -1 means no hold; beginDelete fills all three
     * fields and a mouse release resets the first two.
     */
    private DeleteTarget deleteHoldTarget = DeleteTarget.NONE;
    private int deleteHoldIndex = -1;
    private long deleteHoldStartedMs;

    /**
     * Takes its title from the given CyanScreen; the parent is kept for method_25419 to hand back.
     */
    CyanSpeechConfigScreen(CyanScreen screen, CyanSpeechMod mod, class_437 parent) {
        super(class_2561.method_43470(screen.title()));
        this.mod = mod;
        this.parent = parent;
    }

    /**
     * Builds the text fields: method_37067 runs first, then a fresh search field and a fresh set
     * of shorthand fields are made and each passed to method_37063. Reruns after adding or
     * deleting a shorthand, so any field reference held from before is stale afterwards.
     */
    @Override
    protected void method_25426() {
        this.method_37067();

        this.voiceSearchField = new class_342(this.field_22793, 0, 0, 120, 18, class_2561.method_43470("Search voices"));
        this.voiceSearchField.method_1880(80);
        // Typing a new search resets the popup list to its top, since the filtered list may now be
        // shorter than the old offset.
        this.voiceSearchField.method_1863(value -> this.voicePopupScroll = 0);
        // Fields start with method_1862 false; drawing passes set it again each frame for the
        // fields actually laid out.
        this.voiceSearchField.method_1862(false);
        this.method_37063(this.voiceSearchField);
        this.initShorthandFields();
    }

    /**
     * Makes one phrase field and one translation field per stored shorthand, filled with its text,
     * plus an empty draft pair for the add row.
     */
    private void initShorthandFields() {
        this.shorthandPhraseFields.clear();
        this.shorthandTranslationFields.clear();
        List<CyanSpeechShorthand> shorthands = this.mod.settings().shorthands();
        for (int index = 0; index < shorthands.size(); index++) {
            // Copied into an effectively final local so each listener keeps its own row number.
            int rowIndex = index;
            CyanSpeechShorthand shorthand = shorthands.get(index);
            class_342 phrase = this.createShorthandField("Phrase");
            class_342 translation = this.createShorthandField("Translation");
            phrase.method_1852(shorthand.phrase());
            translation.method_1852(shorthand.translation());
            this.shorthandPhraseFields.add(phrase);
            this.shorthandTranslationFields.add(translation);
            // Each keystroke rewrites the whole shorthand at this row, reading the partner field
            // for the other half, so settings follow the fields without a save step.
            phrase.method_1863(value -> this.updateShorthand(rowIndex, value, this.shorthandTranslationFields.get(rowIndex).method_1882()));
            translation.method_1863(value -> this.updateShorthand(
                    rowIndex,
                    this.shorthandPhraseFields.get(rowIndex).method_1882(),
                    value
            ));
            this.method_37063(phrase);
            this.method_37063(translation);
        }

        this.shorthandDraftPhraseField = this.createShorthandField("Phrase");
        this.shorthandDraftTranslationField = this.createShorthandField("Translation");
        this.method_37063(this.shorthandDraftPhraseField);
        this.method_37063(this.shorthandDraftTranslationField);
    }

    private class_342 createShorthandField(String label) {
        class_342 field = new class_342(this.field_22793, 0, 0, 80, 16, class_2561.method_43470(label));
        field.method_1880(160);
        field.method_1862(false);
        return field;
    }

    /**
     * Clears method_1862 on every shorthand field, including the draft pair when it exists; the
     * drawing passes set it again only for rows they place.
     */
    private void hideShorthandFields() {
        for (class_342 field : this.shorthandPhraseFields) {
            field.method_1862(false);
        }
        for (class_342 field : this.shorthandTranslationFields) {
            field.method_1862(false);
        }
        if (this.shorthandDraftPhraseField != null) {
            this.shorthandDraftPhraseField.method_1862(false);
        }
        if (this.shorthandDraftTranslationField != null) {
            this.shorthandDraftTranslationField.method_1862(false);
        }
    }

    /**
     * The Done button runs this; it passes the stored parent to field_22787.method_1507.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    /**
     * Draws one frame and, as a side effect, rebuilds every hit-test list. Order matters: the hold
     * check runs first because a finished delete rebuilds the fields; fields are reset before the
     * panels set them again; the popup comes after the main grid so its buttons sit at the end of
     * uiButtons; and the super call runs last, after every field is placed.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Runs before any drawing so a shorthand removed by a finished hold is gone before its row
        // would be laid out.
        this.updateDeleteHold();
        this.uiButtons.clear();
        this.uiSliders.clear();
        this.uiStarButtons.clear();
        if (this.voiceSearchField != null) {
            this.voiceSearchField.method_1862(false);
        }
        this.hideShorthandFields();

        // A translucent fill over the whole screen, then the bars, their outlines, and a
        // PANEL_COLOR fill over each bar on top of its tiles.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0101010);
        this.renderTiledBar(context, 0);
        this.renderTiledBar(context, this.field_22790 - BAR_HEIGHT);
        this.drawBarOutline(context, 0, true);
        this.drawBarOutline(context, this.field_22790 - BAR_HEIGHT, false);
        context.method_25294(0, 0, this.field_22789, BAR_HEIGHT, PANEL_COLOR);
        context.method_25294(0, this.field_22790 - BAR_HEIGHT, this.field_22789, this.field_22790, PANEL_COLOR);
        this.drawTabs(context, mouseX, mouseY);
        this.drawBottomButtons(context, mouseX, mouseY);
        context.method_27534(this.field_22793, class_2561.method_43470("cyanspeech"), this.field_22789 / 2, 13, TEXT_COLOR);

        Rect panel = this.contentPanel();
        this.drawPanel(context, panel.x, panel.y, panel.w, panel.h);
        this.drawMainOptions(context, panel, mouseX, mouseY);

        if (this.voicePopupOpen) {
            // Recorded just before the popup adds its buttons, so method_25402 can ignore
            // everything the main grid registered underneath.
            this.popupButtonStart = this.uiButtons.size();
            this.drawVoicePopup(context, mouseX, mouseY);
            // The main grid set method_1862 on the fields it placed; this clears it again so no
            // shorthand field shows through the popup.
            this.hideShorthandFields();
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Lays tabs out left to right from x = 10; each is at least 92 px wide or its label width plus
     * 22, whichever is larger.
     */
    private void drawTabs(class_332 context, int mouseX, int mouseY) {
        int x = 10;
        if (this.keybindsAvailable) {
            int keybindsWidth = Math.max(92, this.field_22793.method_1727("Keybinds") + 22);
            Rect keybinds = new Rect(x, 8, keybindsWidth, 20);
            this.drawButton(context, keybinds, class_2561.method_43470("Keybinds"), false, false, mouseX, mouseY);
            // Only this tab gets a click action; the Voice tab is drawn with the active border and
            // registers none.
            this.uiButtons.add(new UiButton(keybinds, this::openKeybinds));
            x += keybindsWidth + 8;
        }
        Rect voice = new Rect(x, 8, Math.max(92, this.field_22793.method_1727("Voice") + 22), 20);
        this.drawButton(context, voice, class_2561.method_43470("Voice"), true, false, mouseX, mouseY);
    }

    /**
     * Done is anchored to the bottom-left and the Enabled toggle to the bottom-right, both 27 px
     * above the bottom edge.
     */
    private void drawBottomButtons(class_332 context, int mouseX, int mouseY) {
        Rect done = new Rect(10, this.field_22790 - 27, 92, 20);
        Rect enabled = new Rect(this.field_22789 - 118, this.field_22790 - 27, 108, 20);

        this.drawButton(context, done, class_2561.method_43470("Done"), false, false, mouseX, mouseY);
        this.drawButton(context, enabled, class_2561.method_43470(this.mod.settings().enabled() ? "Enabled" : "Disabled"), this.mod.settings().enabled(), false, mouseX, mouseY);
        this.uiButtons.add(new UiButton(done, this::method_25419));
        // Flips the same setting as the Playback section's "Mod enabled" toggle; the label and the
        // active border both follow the current value.
        this.uiButtons.add(new UiButton(enabled, () -> this.setSettings(this.mod.settings().withEnabled(!this.mod.settings().enabled()))));
    }

    /**
     * Flows the sections into as many 190 px columns as fit (1 to 4), wrapping to a new row when
     * the current row is full. A multi-column section starts a new row when fewer than its span of
     * columns remain, then takes up to its maxColumns. Row height is the tallest section in the
     * row. For example, a 600 px viewport gives (600 + 10) / 190 = 3 columns, each (600 - 20) / 3
     * = 193 px wide: Voice and Playback fill columns 0 and 1, and Downloads (span 2) wraps to a
     * fresh row.
     */
    private void drawMainOptions(class_332 context, Rect panel, int mouseX, int mouseY) {
        Rect viewport = new Rect(panel.x + 10, panel.y + 10, panel.w - 20, panel.h - 20);
        int gap = 10;
        int columns = this.clamp((viewport.w + gap) / 190, 1, 4);
        int sectionW = Math.max(150, (viewport.w - gap * (columns - 1)) / columns);
        List<Section> sections = this.sections();
        // Starts above the viewport by the scroll offset, so scrolling moves the layout, not the
        // clip.
        int cursorY = viewport.y - this.mainScroll;
        int column = 0;
        int rowHeight = 0;
        int contentBottom = cursorY;

        // method_44379 is given the viewport bounds here and method_44380 is called after the
        // loop, with every section drawn in between.
        context.method_44379(viewport.x, viewport.y, viewport.x + viewport.w, viewport.y + viewport.h);
        for (Section section : sections) {
            if (column >= columns) {
                column = 0;
                cursorY += rowHeight + gap;
                rowHeight = 0;
            }
            int maxSpan = Math.min(section.maxColumns, columns);
            // Only sections wider than one column wrap early; a one-column section always fills
            // the next free column.
            if (section.maxColumns > 1 && column > 0 && columns - column < maxSpan) {
                column = 0;
                cursorY += rowHeight + gap;
                rowHeight = 0;
            }
            int span = Math.min(maxSpan, columns - column);
            int sectionX = viewport.x + column * (sectionW + gap);
            int sectionWidth = sectionW * span + gap * (span - 1);
            boolean collapsed = this.collapsedSections.contains(section.id);
            // A collapsed section keeps just its header strip; otherwise the section's height
            // function is asked for the exact width it will get.
            int sectionHeight = collapsed ? SECTION_HEADER_HEIGHT : section.height.height(sectionWidth);
            Rect rect = new Rect(sectionX, cursorY, sectionWidth, sectionHeight);
            this.drawPanel(context, rect.x, rect.y, rect.w, rect.h);
            this.drawSectionHeader(context, section, rect, collapsed, mouseX, mouseY, viewport);
            if (!collapsed) {
                section.drawer.draw(context, rect, mouseX, mouseY, viewport);
            }
            rowHeight = Math.max(rowHeight, sectionHeight);
            contentBottom = Math.max(contentBottom, rect.y + rect.h);
            column += span;
        }

        // Total content height, measured back from the scrolled layout plus 12 px of bottom
        // padding. With content ending 900 px below the viewport top and a 300 px viewport, scroll
        // is capped at 900 + 12 - 300 = 612.
        this.mainContentHeight = Math.max(0, contentBottom + this.mainScroll - viewport.y + 12);
        this.mainScroll = this.clamp(this.mainScroll, 0, Math.max(0, this.mainContentHeight - viewport.h));
        context.method_44380();
    }

    /**
     * Built fresh per call; each section pairs a height function with a drawer, and the two must
     * agree on the pixel layout or content spills past the panel. The third value is the most
     * columns the section may span.
     */
    private List<Section> sections() {
        return List.of(
                new Section("voice", "Voice", 1, width -> 108, this::drawVoiceSection),
                new Section("playback", "Playback", 1, width -> 132, this::drawPlaybackSection),
                new Section("downloads", "Downloads", 2, this::downloadsHeight, this::drawDownloadsSection),
                new Section("preview", "Preview", 1, this::previewHeight, this::drawPreviewSection),
                new Section("shorthands", "Shorthands", 2, this::shorthandsHeight, this::drawShorthandsSection),
                new Section("license", "License", 2, this::licenseHeight, this::drawLicenseSection),
                new Section("effects", "Effects", 3, this::effectsHeight, this::drawEffectsSection)
        );
    }

    /**
     * The 16 px strip at the top of a section is one click target that toggles collapse; the title
     * is prefixed "> " when collapsed and "v " when expanded.
     */
    private void drawSectionHeader(class_332 context, Section section, Rect rect, boolean collapsed, int mouseX, int mouseY, Rect viewport) {
        Rect header = new Rect(rect.x + 4, rect.y + 3, rect.w - 8, 16);
        if (header.contains(mouseX, mouseY)) {
            context.method_25294(header.x, header.y, header.x + header.w, header.y + header.h, 0x55373737);
        }
        context.method_27535(this.field_22793, class_2561.method_43470((collapsed ? "> " : "v ") + section.title), rect.x + 8, rect.y + 7, TEXT_COLOR);
        this.addVisibleButton(header, viewport, () -> this.toggleSection(section.id));
    }

    /**
     * Mirrors the flow in drawPreviewSection: 24 px to the first row, 26 px per row, plus padding.
     * A 193 px section gives 78 px buttons, 2 per row, 3 rows for 5 phrases, so 30 + 3 * 26 = 108.
     */
    private int previewHeight(int sectionW) {
        int previewRows = (PREVIEW_PHRASES.size() + this.previewButtonsPerRow(sectionW) - 1) / this.previewButtonsPerRow(sectionW);
        return 30 + Math.max(1, previewRows) * 26;
    }

    /**
     * 24 px to the header, 18 px of header, and 8 px of padding make the 50, then each row adds
     * its wrapped height; a 32 px minimum row with one line of text in every column.
     */
    private int licenseHeight(int sectionW) {
        int gridW = Math.max(1, sectionW - 16);
        LicenseColumns columns = this.licenseColumns(gridW);
        int height = 50;
        for (CyanSpeechModelLicenses.Entry entry : CyanSpeechModelLicenses.entries()) {
            height += this.licenseRowHeight(entry, columns);
        }
        return height;
    }

    /**
     * 24 px top plus 8 px padding, then 28 px per row of sliders; with 7 controls in 3 columns
     * that is 3 rows and 32 + 84 = 116.
     */
    private int effectsHeight(int sectionW) {
        int columns = this.effectColumns(sectionW);
        int rows = (CyanSpeechVoiceEffects.controls().size() + columns - 1) / columns;
        return 32 + Math.max(1, rows) * 28;
    }

    /**
     * Header block, one 24 px row per stored shorthand plus one for the draft row, and 8 px
     * padding; 2 shorthands give 42 + 72 + 8 = 122.
     */
    private int shorthandsHeight(int sectionW) {
        return 42 + (this.mod.settings().shorthands().size() + 1) * 24 + 8;
    }

    /**
     * 48 px of top block, 62 px per download row (at least one row even when empty), and 6 px
     * padding; 3 downloads give 48 + 186 + 6 = 240.
     */
    private int downloadsHeight(int sectionW) {
        return 48 + Math.max(1, CyanSpeechDownloads.snapshots().size()) * 62 + 6;
    }

    /**
     * Shows the configured voice, or the catalog default when the stored model is not found; the
     * selector button opens the popup.
     */
    private void drawVoiceSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        CyanSpeechVoiceCatalog.Voice voice = this.currentVoice();
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;

        Rect selector = new Rect(x, cursorY, columnW, 24);
        this.drawButtonLeft(context, selector, class_2561.method_43470(this.truncate(voice.label() + "  [" + voice.id() + "]", selector.w - 12)), false, false, mouseX, mouseY);
        // Opening the popup starts the list at the top, closes any leftover colour picker, and
        // passes the search field to method_25395.
        this.addVisibleButton(selector, viewport, () -> {
            this.voicePopupOpen = true;
            this.voicePopupScroll = 0;
            this.starColorPopupVoiceId = null;
            if (this.voiceSearchField != null) {
                this.method_25395(this.voiceSearchField);
            }
        });
        cursorY += 31;
        cursorY = this.drawMetaLine(context, "Model", "en_US-libritts_r-medium", x, cursorY, columnW) + 2;
        cursorY = this.drawMetaLine(context, "Speaker", Integer.toString(voice.speakerSeed()), x, cursorY, columnW) + 2;
        this.drawMetaLine(context, "ID", voice.id(), x, cursorY, columnW);
    }

    /**
     * Four stacked toggles, each 20 px tall with 5 px gaps: 24 + 3 * 25 + 20 = 119 px, inside the
     * fixed 132 px this section is given.
     */
    private void drawPlaybackSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;
        int toggleW = Math.min(240, columnW);
        cursorY = this.drawToggle(context, x, cursorY, toggleW, "Mod enabled", this.mod.settings().enabled(), mouseX, mouseY, () -> this.setSettings(this.mod.settings().withEnabled(!this.mod.settings().enabled())), viewport) + 5;
        cursorY = this.drawToggle(context, x, cursorY, toggleW, "Simple Voice Chat", this.mod.settings().simpleVoiceChatEnabled(), mouseX, mouseY, () -> this.setSettings(this.mod.settings().withSimpleVoiceChatEnabled(!this.mod.settings().simpleVoiceChatEnabled())), viewport) + 5;
        // The toggle reads localPlaybackEnabled but writes through withLocalFallbackEnabled; both
        // names stand for the same switch on the settings value.
        cursorY = this.drawToggle(context, x, cursorY, toggleW, "Local playback", this.mod.settings().localPlaybackEnabled(), mouseX, mouseY, () -> this.setSettings(this.mod.settings().withLocalFallbackEnabled(!this.mod.settings().localPlaybackEnabled())), viewport) + 5;
        this.drawToggle(context, x, cursorY, toggleW, "Speak chat messages", this.mod.settings().speakChatMessages(), mouseX, mouseY, () -> this.setSettings(this.mod.settings().withSpeakChatMessages(!this.mod.settings().speakChatMessages())), viewport);
    }

    /**
     * Buttons are 78 to 112 px wide and flow left to right, wrapping when the next one would pass
     * the right edge; previewButtonsPerRow computes the same row count for the height.
     */
    private void drawPreviewSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;
        int buttonW = Math.max(78, Math.min(112, (columnW - 16) / 3));
        int buttonX = x;
        for (String phrase : PREVIEW_PHRASES) {
            Rect preview = new Rect(buttonX, cursorY, buttonW, 20);
            this.drawButton(context, preview, class_2561.method_43470(phrase), false, false, mouseX, mouseY);
            // Always previews with the currently selected voice, not the one under the mouse in
            // the popup.
            this.addVisibleButton(preview, viewport, () -> this.preview(this.currentVoice().speakerVoiceId(), phrase));
            buttonX += buttonW + 8;
            if (buttonX + buttonW > x + columnW) {
                buttonX = x;
                cursorY += 26;
            }
        }
        // A partly filled last row still needs its height counted; the final cursorY is not
        // returned, so this only mirrors the height calculation.
        if (buttonX != x) {
            cursorY += 26;
        }
    }

    /**
     * Places sliders in a row-major grid; with 3 columns control 4 lands in column 1, row 1.
     * Slider width is split from the column width and never drops below 100 px.
     */
    private void drawEffectsSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int columnW = rect.w - 16;
        int gap = 10;
        // Passes the full section width, the same value effectsHeight receives, so both see the
        // same column count.
        int columns = this.effectColumns(rect.w);
        int sliderW = Math.max(100, (columnW - gap * (columns - 1)) / columns);
        List<CyanSpeechVoiceEffects.Control> controls = CyanSpeechVoiceEffects.controls();
        for (int index = 0; index < controls.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            int sliderX = x + column * (sliderW + gap);
            int sliderY = y + row * 28;
            this.drawSlider(context, sliderX, sliderY, sliderW, controls.get(index), mouseX, mouseY, viewport);
        }
    }

    /**
     * Header row, then one row per license entry with each row as tall as its most-wrapped cell,
     * using the same licenseRowHeight the height function uses.
     */
    private void drawLicenseSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int gridW = rect.w - 16;
        LicenseColumns columns = this.licenseColumns(gridW);
        this.drawLicenseHeader(context, x, y, columns);
        y += 18;

        for (CyanSpeechModelLicenses.Entry entry : CyanSpeechModelLicenses.entries()) {
            int rowHeight = this.licenseRowHeight(entry, columns);
            this.drawLicenseRow(context, x, y, columns, rowHeight, entry);
            y += rowHeight;
        }
    }

    /**
     * An "Install / Repair All" button, then one 56 px card per download spaced 62 px apart: label
     * left, status right-aligned, progress bar, and action buttons along the bottom right.
     */
    private void drawDownloadsSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int rowW = rect.w - 16;
        Rect installAll = new Rect(x, y, Math.min(128, rowW), 18);
        this.drawButton(context, installAll, class_2561.method_43470("Install / Repair All"), false, false, mouseX, mouseY);
        this.addVisibleButton(installAll, viewport, this::installAllDownloads);
        y += 24;

        for (CyanSpeechDownloads.Snapshot download : CyanSpeechDownloads.snapshots()) {
            Rect row = new Rect(x, y, rowW, 56);
            boolean hovered = row.contains(mouseX, mouseY);
            context.method_25294(row.x, row.y, row.x + row.w, row.y + row.h, hovered ? 0x99525252 : ROW_COLOR);
            this.drawBorder(context, row.x, row.y, row.w, row.h, 0x55333333);
            context.method_27535(this.field_22793, class_2561.method_43470(this.truncate(download.label(), Math.max(20, row.w / 2 - 10))), row.x + 6, row.y + 5, TEXT_COLOR);
            String status = this.downloadStatus(download);
            // Status is truncated to about half the row width and then right-aligned by measuring
            // the truncated text, so it cannot run into the label.
            context.method_27535(this.field_22793, class_2561.method_43470(this.truncate(status, Math.max(20, row.w / 2 - 10))), row.x + row.w - 6 - this.field_22793.method_1727(this.truncate(status, Math.max(20, row.w / 2 - 10))), row.y + 5, MUTED_TEXT_COLOR);
            Rect progress = new Rect(row.x + 6, row.y + 22, row.w - 12, 10);
            this.drawDownloadProgress(context, progress, download);
            this.drawDownloadActions(context, row, download, mouseX, mouseY, viewport);
            y += 62;
        }

    }

    /**
     * Draws one row per stored shorthand, using the same index as the parallel field lists, then
     * the draft row for adding a new one.
     */
    private void drawShorthandsSection(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int gridW = rect.w - 16;
        ShorthandColumns columns = this.shorthandColumns(gridW);
        this.drawShorthandHeader(context, x, y, columns);
        y += 18;

        List<CyanSpeechShorthand> shorthands = this.mod.settings().shorthands();
        for (int index = 0; index < shorthands.size(); index++) {
            this.drawShorthandRow(context, x, y, columns, index, mouseX, mouseY, viewport);
            y += 24;
        }

        this.drawShorthandDraftRow(context, x, y, columns, mouseX, mouseY, viewport);
    }

    private void drawShorthandHeader(class_332 context, int x, int y, ShorthandColumns columns) {
        context.method_25294(x, y, x + columns.total(), y + 17, 0xAA303030);
        this.drawBorder(context, x, y, columns.total(), 17, 0x66333333);
        this.drawGridText(context, "Phrase", x, y, columns.phraseW, TEXT_COLOR);
        this.drawGridText(context, "Translation", x + columns.phraseW, y, columns.translationW, TEXT_COLOR);
        this.drawGridText(context, "Delete", x + columns.phraseW + columns.translationW, y, columns.deleteW, TEXT_COLOR);
    }

    /**
     * Highlights the row when either of its fields reports method_25370, otherwise on hover.
     * Delete needs a held press: the click only starts a hold, and updateDeleteHold removes the
     * row after DELETE_HOLD_MS.
     */
    private void drawShorthandRow(class_332 context, int x, int y, ShorthandColumns columns, int index, int mouseX, int mouseY, Rect viewport) {
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean focused = this.shorthandRowFocused(index);
        boolean hovered = row.contains(mouseX, mouseY);
        context.method_25294(row.x, row.y, row.x + row.w, row.y + row.h, focused ? PANEL_HOVER_COLOR : (hovered ? 0x99525252 : ROW_COLOR));
        this.drawBorder(context, row.x, row.y, row.w, row.h, focused ? BORDER_COLOR : 0x55333333);

        Rect phraseCell = new Rect(x, y, columns.phraseW, 22);
        Rect translationCell = new Rect(phraseCell.x + phraseCell.w, y, columns.translationW, 22);
        Rect deleteCell = new Rect(translationCell.x + translationCell.w, y, columns.deleteW, 22);

        // Relies on the field lists being as long as the settings list; both are rebuilt together
        // by method_25426 after every add or delete.
        class_342 phraseField = this.shorthandPhraseFields.get(index);
        class_342 translationField = this.shorthandTranslationFields.get(index);
        this.positionShorthandField(phraseField, phraseCell, row, viewport);
        this.positionShorthandField(translationField, translationCell, row, viewport);

        Rect delete = new Rect(deleteCell.x + (deleteCell.w - 20) / 2, y + 2, 20, 18);
        this.drawButton(context, delete, class_2561.method_43470("X"), false, true, mouseX, mouseY);
        // Only the row being held gets the overlay, chosen by target and index.
        if (this.deleteHoldTarget == DeleteTarget.SHORTHAND && this.deleteHoldIndex == index) {
            this.drawBreakingOverlay(context, delete, this.deleteProgress());
        }
        this.addVisibleButton(delete, viewport, () -> this.beginDelete(DeleteTarget.SHORTHAND, index));
    }

    /**
     * Same grid as a stored row, but the last cell holds "+" and the fields start empty; the press
     * adds at once, with no hold.
     */
    private void drawShorthandDraftRow(class_332 context, int x, int y, ShorthandColumns columns, int mouseX, int mouseY, Rect viewport) {
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean focused = this.shorthandDraftFocused();
        boolean hovered = row.contains(mouseX, mouseY);
        context.method_25294(row.x, row.y, row.x + row.w, row.y + row.h, focused ? PANEL_HOVER_COLOR : (hovered ? 0x99525252 : ROW_COLOR));
        this.drawBorder(context, row.x, row.y, row.w, row.h, focused ? BORDER_COLOR : 0x55333333);

        Rect phraseCell = new Rect(x, y, columns.phraseW, 22);
        Rect translationCell = new Rect(phraseCell.x + phraseCell.w, y, columns.translationW, 22);
        Rect addCell = new Rect(translationCell.x + translationCell.w, y, columns.deleteW, 22);
        this.positionShorthandField(this.shorthandDraftPhraseField, phraseCell, row, viewport);
        this.positionShorthandField(this.shorthandDraftTranslationField, translationCell, row, viewport);

        Rect add = new Rect(addCell.x + (addCell.w - 20) / 2, y + 2, 20, 18);
        this.drawButton(context, add, class_2561.method_43470("+"), false, false, mouseX, mouseY);
        this.addVisibleButton(add, viewport, this::addShorthandDraft);
    }

    /**
     * Resizes and moves the field into the cell, inset 4 px across and 3 px down, at least 20 px
     * wide. Its method_1862 flag is set only when the whole row lies inside the viewport
     * vertically, so a half-scrolled row shows no field.
     */
    private void positionShorthandField(class_342 field, Rect cell, Rect row, Rect viewport) {
        if (field == null) {
            return;
        }

        field.method_55444(Math.max(20, cell.w - 8), 16, cell.x + 4, cell.y + 3);
        field.method_1862(this.containsVertically(row, viewport));
    }

    private void drawLicenseHeader(class_332 context, int x, int y, LicenseColumns columns) {
        context.method_25294(x, y, x + columns.total(), y + 17, 0xAA303030);
        this.drawBorder(context, x, y, columns.total(), 17, 0x66333333);
        this.drawGridText(context, "Asset", x, y, columns.assetW, TEXT_COLOR);
        this.drawGridText(context, "Source", x + columns.assetW, y, columns.sourceW, TEXT_COLOR);
        this.drawGridText(context, "License", x + columns.assetW + columns.sourceW, y, columns.licenseW, TEXT_COLOR);
        this.drawGridText(context, "Credit", x + columns.assetW + columns.sourceW + columns.licenseW, y, columns.creditW, TEXT_COLOR);
    }

    /**
     * Row bands are drawn 2 px shorter than rowHeight, leaving a gap between stacked rows.
     */
    private void drawLicenseRow(class_332 context, int x, int y, LicenseColumns columns, int rowHeight, CyanSpeechModelLicenses.Entry entry) {
        context.method_25294(x, y, x + columns.total(), y + rowHeight - 2, ROW_COLOR);
        this.drawBorder(context, x, y, columns.total(), rowHeight - 2, 0x55333333);
        this.drawGridTextWrapped(context, entry.asset(), x, y + 3, columns.assetW, TEXT_COLOR);
        this.drawGridTextWrapped(context, entry.source(), x + columns.assetW, y + 3, columns.sourceW, MUTED_TEXT_COLOR);
        this.drawGridTextWrapped(context, entry.license(), x + columns.assetW + columns.sourceW, y + 3, columns.licenseW, TEXT_COLOR);
        this.drawGridTextWrapped(context, entry.credit(), x + columns.assetW + columns.sourceW + columns.licenseW, y + 3, columns.creditW, MUTED_TEXT_COLOR);
    }

    private void drawGridText(class_332 context, String value, int x, int y, int width, int color) {
        context.method_27535(this.field_22793, class_2561.method_43470(this.truncate(value, width - 8)), x + 4, y + 5, color);
    }

    private void drawGridTextWrapped(class_332 context, String value, int x, int y, int width, int color) {
        List<String> lines = this.wrapText(value, width - 8);
        for (int index = 0; index < lines.size(); index++) {
            context.method_27535(this.field_22793, class_2561.method_43470(lines.get(index)), x + 4, y + 5 + index * 10, color);
        }
    }

    private ShorthandColumns shorthandColumns(int gridW) {
        // The delete column is 12% of the grid, clamped to 42–56 px. The phrase column takes 42%
        // of the rest, and the translation column takes whatever is left. For example, a 300 px
        // grid gives 42 / 108 / 150.
        int deleteW = this.clamp(gridW * 12 / 100, 42, 56);
        int phraseW = Math.max(1, (gridW - deleteW) * 42 / 100);
        int translationW = Math.max(1, gridW - phraseW - deleteW);
        return new ShorthandColumns(phraseW, translationW, deleteW);
    }

    /**
     * Splits the grid 23% / 25% / 16% for asset, source and license, giving credit the rest; a 400
     * px grid gives 92 / 100 / 64 / 144. Each column is at least 1 px.
     */
    private LicenseColumns licenseColumns(int gridW) {
        int assetW = Math.max(1, gridW * 23 / 100);
        int sourceW = Math.max(1, gridW * 25 / 100);
        int licenseW = Math.max(1, gridW * 16 / 100);
        int creditW = Math.max(1, gridW - assetW - sourceW - licenseW);
        return new LicenseColumns(assetW, sourceW, licenseW, creditW);
    }

    /**
     * Wraps every cell at its column width less 8 px padding and takes the tallest; 12 px padding
     * plus 10 px per line, at least 32. Three lines give 42; one line gives 32.
     */
    private int licenseRowHeight(CyanSpeechModelLicenses.Entry entry, LicenseColumns columns) {
        int lines = Math.max(
                Math.max(this.wrapText(entry.asset(), columns.assetW - 8).size(), this.wrapText(entry.source(), columns.sourceW - 8).size()),
                Math.max(this.wrapText(entry.license(), columns.licenseW - 8).size(), this.wrapText(entry.credit(), columns.creditW - 8).size())
        );
        return Math.max(32, 12 + lines * 10);
    }

    /**
     * Greedy word wrap by measured pixel width. Blank input gives one empty line, a non-positive
     * width gives the whole value unwrapped. Each pass takes the longest prefix that fits, breaks
     * at the last space at or before it if any, and trims. E.g. "hello world" where only "hello
     * wor" fits: end = 9, last space at 5, line "hello", remaining "world". A word with no space
     * is cut mid-word; if not even one character fits, one character is taken so the loop still
     * makes progress.
     */
    private List<String> wrapText(String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return List.of("");
        }
        if (maxWidth <= 0) {
            return List.of(value);
        }

        List<String> lines = new ArrayList<>();
        String remaining = value.trim();
        while (!remaining.isEmpty()) {
            // Longest prefix that fits, then back off to the last space if one exists.
            int end = remaining.length();
            while (end > 0 && this.field_22793.method_1727(remaining.substring(0, end)) > maxWidth) {
                end--;
            }
            if (end <= 0) {
                end = 1;
            }

            int breakAt = end;
            if (end < remaining.length()) {
                int space = remaining.lastIndexOf(' ', end);
                if (space > 0) {
                    breakAt = space;
                }
            }

            String line = remaining.substring(0, breakAt).trim();
            // Happens when the prefix before the space is only spaces; falling back to the raw cut
            // keeps the loop from making no progress.
            if (line.isEmpty()) {
                line = remaining.substring(0, end);
                breakAt = end;
            }
            lines.add(line);
            remaining = remaining.substring(Math.min(remaining.length(), breakAt)).trim();
        }
        return lines;
    }

    /**
     * One column per 180 px of inner width, 1 to 3; a 600 px section gives (584 + 10) / 180 = 3.
     */
    private int effectColumns(int sectionW) {
        return this.clamp((Math.max(1, sectionW - 16) + 10) / 180, 1, 3);
    }

    /**
     * Same button-width rule as drawPreviewSection; count is how many button-plus-8 px slots fit.
     * A 193 px section gives 78 px buttons and (177 + 8) / 86 = 2 per row.
     */
    private int previewButtonsPerRow(int sectionW) {
        int columnW = Math.max(1, sectionW - 16);
        int buttonW = Math.max(78, Math.min(112, (columnW - 16) / 3));
        return Math.max(1, (columnW + 8) / (buttonW + 8));
    }

    /**
     * Label left, value right with sign and two decimals (e.g. "+0.50"), then an 8 px track. When
     * the range dips below zero the fill runs from the zero mark to the value and a tick marks
     * zero; otherwise it fills from the left end. The knob is 6 px wide and clamped inside the
     * track.
     */
    private int drawSlider(class_332 context, int x, int y, int width, CyanSpeechVoiceEffects.Control control, int mouseX, int mouseY, Rect viewport) {
        double value = this.mod.settings().effects().value(control.id());
        String valueText = String.format(Locale.ROOT, "%+.2f", value);
        context.method_27535(this.field_22793, class_2561.method_43470(control.label()), x, y, TEXT_COLOR);
        context.method_27535(this.field_22793, class_2561.method_43470(valueText), x + width - this.field_22793.method_1727(valueText), y, MUTED_TEXT_COLOR);

        Rect track = new Rect(x, y + 13, width, 8);
        boolean hovered = track.contains(mouseX, mouseY);
        context.method_25294(track.x, track.y + 2, track.x + track.w, track.y + 6, hovered ? 0xAA4A4A4A : 0xAA2A2A2A);
        int minX = track.x;
        int maxX = track.x + track.w;
        int zeroX = this.valueToSliderX(track, control, 0.0);
        int valueX = this.valueToSliderX(track, control, value);
        int fillStart = control.min() < 0.0 ? Math.min(zeroX, valueX) : minX;
        int fillEnd = control.min() < 0.0 ? Math.max(zeroX, valueX) : valueX;
        context.method_25294(fillStart, track.y + 2, fillEnd, track.y + 6, 0xDD6DD6D8);
        if (control.min() < 0.0) {
            context.method_25294(zeroX, track.y, zeroX + 1, track.y + track.h, 0xAA9AE9EA);
        }
        Rect knob = new Rect(this.clamp(valueX - 3, minX, maxX - 6), track.y, 6, track.h);
        context.method_25294(knob.x, knob.y, knob.x + knob.w, knob.y + knob.h, 0xFFE0FFFF);
        this.drawBorder(context, knob.x, knob.y, knob.w, knob.h, BORDER_COLOR);
        this.addVisibleSlider(track, viewport, control);
        return y + 20;
    }

    /**
     * Leaves 50 px of the width for the key text before truncating the value; returns the next y,
     * 12 px lower.
     */
    private int drawMetaLine(class_332 context, String key, String value, int x, int y, int width) {
        context.method_27535(this.field_22793, class_2561.method_43470(key + ": " + this.truncate(value, width - 50)), x, y, MUTED_TEXT_COLOR);
        return y + 12;
    }

    private int drawToggle(class_332 context, int x, int y, int width, String label, boolean enabled, int mouseX, int mouseY, Runnable action, Rect viewport) {
        Rect rect = new Rect(x, y, width, 20);
        this.drawButton(context, rect, class_2561.method_43470((enabled ? "ON  " : "OFF ") + label), enabled, false, mouseX, mouseY);
        this.addVisibleButton(rect, viewport, action);
        return y + 20;
    }

    /**
     * Dims the whole screen, then draws the popup: close button, search field, sortable column
     * headers, a clipped scrolling list of voices, and finally the colour picker on top. Buttons
     * registered here all land after popupButtonStart.
     */
    private void drawVoicePopup(class_332 context, int mouseX, int mouseY) {
        Rect popup = this.popupRect();
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x99000000);
        this.drawPanel(context, popup.x, popup.y, popup.w, popup.h);
        context.method_27535(this.field_22793, class_2561.method_43470("Voice Selector"), popup.x + 10, popup.y + 9, TEXT_COLOR);
        Rect close = new Rect(popup.x + popup.w - 58, popup.y + 6, 48, 18);
        this.drawButton(context, close, class_2561.method_43470("Close"), false, false, mouseX, mouseY);
        this.uiButtons.add(new UiButton(close, () -> {
            this.voicePopupOpen = false;
            this.starColorPopupVoiceId = null;
        }));

        if (this.voiceSearchField != null) {
            this.voiceSearchField.method_55444(Math.max(80, popup.w - 20), 18, popup.x + 10, popup.y + 31);
            this.voiceSearchField.method_1862(true);
        }

        List<CyanSpeechVoiceCatalog.Voice> voices = this.filteredVoices();
        int headerY = popup.y + 56;
        int listTop = headerY + 20;
        int listBottom = popup.y + popup.h - 10;
        int rowH = 24;
        int x = popup.x + 10;
        VoiceColumns columns = this.voiceColumns(popup.w - 20);
        this.drawHeaderButton(context, new Rect(x, headerY, columns.starW, 18), "Star", VoiceSort.STARRED, mouseX, mouseY);
        this.drawHeaderButton(context, new Rect(x + columns.starW, headerY, columns.labelW, 18), "Label", VoiceSort.LABEL, mouseX, mouseY);
        this.drawHeaderButton(context, new Rect(x + columns.starW + columns.labelW, headerY, columns.idW, 18), "ID", VoiceSort.ID, mouseX, mouseY);
        this.drawHeaderButton(context, new Rect(x + columns.starW + columns.labelW + columns.idW, headerY, columns.speakerW, 18), "Speaker", VoiceSort.SPEAKER, mouseX, mouseY);
        context.method_27534(this.field_22793, class_2561.method_43470("Preview"), x + columns.starW + columns.labelW + columns.idW + columns.speakerW + columns.previewW / 2, headerY + 5, MUTED_TEXT_COLOR);

        // Scroll is capped so the last row can reach the list bottom; 40 voices at 24 px in a 150
        // px list allow 960 - 150 = 810 px. The scroll handler bounds it only at 0, so this is
        // where the upper bound is applied.
        int maxScroll = Math.max(0, voices.size() * rowH - (listBottom - listTop));
        this.voicePopupScroll = this.clamp(this.voicePopupScroll, 0, maxScroll);
        this.drawListFrame(context, popup.x + 8, listTop - 2, popup.w - 16, listBottom - listTop + 4);
        Rect viewport = new Rect(popup.x + 10, listTop, popup.w - 20, listBottom - listTop);
        context.method_44379(viewport.x, viewport.y, viewport.x + viewport.w, viewport.y + viewport.h);
        for (int i = 0; i < voices.size(); i++) {
            CyanSpeechVoiceCatalog.Voice voice = voices.get(i);
            int rowY = listTop + i * rowH - this.voicePopupScroll;
            // Rows wholly outside the list are skipped, so they register no buttons; partly
            // visible rows are drawn under the clip.
            if (rowY + rowH < listTop || rowY > listBottom) {
                continue;
            }
            this.drawVoicePopupRow(context, voice, x, rowY, columns, mouseX, mouseY, viewport);
        }
        context.method_44380();

        // Drawn after the list so its swatches are painted over the rows and registered after
        // their buttons.
        this.drawStarColorPopup(context, mouseX, mouseY);
    }

    /**
     * Shows " ^" or " v" on the active sort column; clicking it flips direction, clicking another
     * column switches to it ascending.
     */
    private void drawHeaderButton(class_332 context, Rect rect, String label, VoiceSort sort, int mouseX, int mouseY) {
        String suffix = this.voiceSort == sort ? (this.sortAscending ? " ^" : " v") : "";
        this.drawButton(context, rect, class_2561.method_43470(label + suffix), this.voiceSort == sort, false, mouseX, mouseY);
        this.uiButtons.add(new UiButton(rect, () -> this.toggleSort(sort)));
    }

    /**
     * The row is selected when its speaker seed matches the current voice's seed. The star cell
     * toggles starred on left click and, through uiStarButtons, opens the colour picker on right
     * click. Label, ID and Speaker together form one wide target that picks the voice and closes
     * the popup; Play previews without selecting.
     */
    private void drawVoicePopupRow(class_332 context, CyanSpeechVoiceCatalog.Voice voice, int x, int y, VoiceColumns columns, int mouseX, int mouseY, Rect viewport) {
        boolean selected = this.currentVoice().speakerSeed() == voice.speakerSeed();
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean hovered = row.contains(mouseX, mouseY);
        context.method_25294(row.x, row.y, row.x + row.w, row.y + row.h, selected ? PANEL_HOVER_COLOR : (hovered ? 0x99525252 : ROW_COLOR));
        this.drawBorder(context, row.x, row.y, row.w, row.h, selected ? BORDER_COLOR : 0x55333333);

        Rect starCell = new Rect(x, y, columns.starW, 22);
        Rect labelCell = new Rect(starCell.x + starCell.w, y, columns.labelW, 22);
        Rect idCell = new Rect(labelCell.x + labelCell.w, y, columns.idW, 22);
        Rect speakerCell = new Rect(idCell.x + idCell.w, y, columns.speakerW, 22);
        Rect previewCell = new Rect(speakerCell.x + speakerCell.w, y, columns.previewW, 22);

        int starButtonW = Math.max(18, Math.min(30, starCell.w - 8));
        Rect star = new Rect(starCell.x + (starCell.w - starButtonW) / 2, y + 2, starButtonW, 18);
        this.drawStarButton(context, star, voice, mouseX, mouseY);
        this.addVisibleButton(star, viewport, () -> this.toggleStarred(voice.id()));
        this.addVisibleStarButton(star, viewport, voice.id());
        this.drawCellText(context, voice.label(), labelCell, TEXT_COLOR);
        this.drawCenteredCellText(context, voice.id(), idCell, MUTED_TEXT_COLOR);
        this.drawCenteredCellText(context, Integer.toString(voice.speakerSeed()), speakerCell, MUTED_TEXT_COLOR);
        int previewButtonW = Math.max(42, Math.min(58, previewCell.w - 8));
        Rect preview = new Rect(previewCell.x + (previewCell.w - previewButtonW) / 2, y + 2, previewButtonW, 18);
        this.drawButton(context, preview, class_2561.method_43470("Play"), false, false, mouseX, mouseY);
        this.addVisibleButton(new Rect(labelCell.x, y, labelCell.w + idCell.w + speakerCell.w, 22), viewport, () -> {
            this.setSettings(this.mod.settings().withVoiceModel(voice.speakerVoiceId()));
            this.voicePopupOpen = false;
            this.starColorPopupVoiceId = null;
        });
        // Each voice previews with a phrase fixed by its seed, so the same voice always says the
        // same thing here.
        this.addVisibleButton(preview, viewport, () -> this.preview(voice.speakerVoiceId(), this.previewPhraseFor(voice)));
    }

    /**
     * Fixed-ratio columns with pixel clamps, label taking the rest. A 600 px row gives star 54
     * clamped to 48, id 120, speaker 84, preview 72 clamped to 66, label 282.
     */
    private VoiceColumns voiceColumns(int rowW) {
        int starW = this.clamp(rowW * 9 / 100, 32, 48);
        int idW = this.clamp(rowW * 20 / 100, 62, 124);
        int speakerW = this.clamp(rowW * 14 / 100, 48, 84);
        int previewW = this.clamp(rowW * 12 / 100, 50, 66);
        int labelW = Math.max(1, rowW - starW - idW - speakerW - previewW);
        return new VoiceColumns(starW, labelW, idW, speakerW, previewW);
    }

    private void drawCellText(class_332 context, String value, Rect cell, int color) {
        context.method_27535(this.field_22793, class_2561.method_43470(this.truncate(value, cell.w - 8)), cell.x + 4, cell.y + 7, color);
    }

    private void drawCenteredCellText(class_332 context, String value, Rect cell, int color) {
        context.method_27534(this.field_22793, class_2561.method_43470(this.truncate(value, cell.w - 8)), cell.x + cell.w / 2, cell.y + 7, color);
    }

    /**
     * A starred voice shows a filled star and border in its chosen colour; otherwise a hollow star
     * in the muted colour.
     */
    private void drawStarButton(class_332 context, Rect rect, CyanSpeechVoiceCatalog.Voice voice, int mouseX, int mouseY) {
        CyanSpeechVoicePreferences preferences = this.mod.settings().voicePreferences();
        boolean starred = preferences.isStarred(voice.id());
        boolean hovered = rect.contains(mouseX, mouseY);
        context.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, hovered ? 0x99525252 : 0xAA373737);
        this.drawBorder(context, rect.x, rect.y, rect.w, rect.h, starred ? preferences.starColor(voice.id()) : 0xAA111111);

        String star = starred ? "\u2605" : "\u2606";
        int color = starred ? preferences.starColor(voice.id()) : MUTED_TEXT_COLOR;
        context.method_27534(this.field_22793, class_2561.method_43470(star), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2 + 1, color);
    }

    /**
     * Draws nothing and registers nothing while closed. Each swatch sets the voice's star colour
     * and closes the picker.
     */
    private void drawStarColorPopup(class_332 context, int mouseX, int mouseY) {
        if (this.starColorPopupVoiceId == null) {
            return;
        }
        this.starColorButtonStart = this.uiButtons.size();

        Rect picker = this.starColorPopupRect();
        this.drawPanel(context, picker.x, picker.y, picker.w, picker.h);

        int cell = 18;
        int gap = 3;
        int startX = picker.x + 6;
        int startY = picker.y + 6;
        int activeColor = this.mod.settings().voicePreferences().starColor(this.starColorPopupVoiceId);
        for (int index = 0; index < STAR_COLORS.length; index++) {
            int color = STAR_COLORS[index];
            int column = index % 5;
            int row = index / 5;
            Rect swatch = new Rect(startX + column * (cell + gap), startY + row * (cell + gap), cell, cell);
            // Compares only the red, green and blue bytes, so a stored colour with a different
            // alpha still marks its swatch.
            boolean active = (activeColor & 0x00FFFFFF) == (color & 0x00FFFFFF);
            boolean hovered = swatch.contains(mouseX, mouseY);
            context.method_25294(swatch.x, swatch.y, swatch.x + swatch.w, swatch.y + swatch.h, hovered ? 0x99525252 : 0xAA202020);
            this.drawBorder(context, swatch.x, swatch.y, swatch.w, swatch.h, active ? BORDER_COLOR : 0xAA111111);
            context.method_27534(this.field_22793, class_2561.method_43470("\u2605"), swatch.x + swatch.w / 2, swatch.y + 5, color);
            this.uiButtons.add(new UiButton(swatch, () -> {
                this.setSettings(this.mod.settings().withVoiceStarColor(this.starColorPopupVoiceId, color));
                this.starColorPopupVoiceId = null;
            }));
        }
    }

    /**
     * Filters by the search text, lowercased and trimmed, then sorts by the chosen column. Starred
     * sort puts starred voices first, then by seed; descending reverses the whole comparator, so
     * starred voices then come last.
     */
    private List<CyanSpeechVoiceCatalog.Voice> filteredVoices() {
        String query = this.voiceSearchField == null ? "" : this.voiceSearchField.method_1882().trim().toLowerCase(Locale.ROOT);
        Comparator<CyanSpeechVoiceCatalog.Voice> comparator = switch (this.voiceSort) {
            case STARRED -> Comparator.<CyanSpeechVoiceCatalog.Voice>comparingInt(voice -> this.mod.settings().voicePreferences().isStarred(voice.id()) ? 0 : 1)
                    .thenComparingInt(CyanSpeechVoiceCatalog.Voice::speakerSeed);
            case LABEL -> Comparator.comparing(voice -> voice.label().toLowerCase(Locale.ROOT));
            case ID -> Comparator.comparing(CyanSpeechVoiceCatalog.Voice::id);
            case SPEAKER -> Comparator.comparingInt(CyanSpeechVoiceCatalog.Voice::speakerSeed);
        };
        if (!this.sortAscending) {
            comparator = comparator.reversed();
        }

        return CyanSpeechVoiceCatalog.voices().stream()
                .filter(voice -> this.matches(voice, query))
                .sorted(comparator)
                .toList();
    }

    /**
     * An empty query matches all voices; otherwise the query is split on whitespace and every term
     * must match.
     */
    private boolean matches(CyanSpeechVoiceCatalog.Voice voice, String query) {
        if (query.isBlank()) {
            return true;
        }

        for (String term : query.split("\\s+")) {
            if (!this.matchesTerm(voice, term)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A few keywords filter by star state instead of text; any other term is a substring match on
     * label, id, LibriTTS speaker id or seed. E.g. "star 12" keeps only starred voices whose
     * fields contain "12".
     */
    private boolean matchesTerm(CyanSpeechVoiceCatalog.Voice voice, String term) {
        boolean starred = this.mod.settings().voicePreferences().isStarred(voice.id());
        if (term.equals("starred") || term.equals("star") || term.equals("favorite") || term.equals("favourite")) {
            return starred;
        }
        if (term.equals("unstarred") || term.equals("unfavorite") || term.equals("unfavourite")) {
            return !starred;
        }
        return voice.label().toLowerCase(Locale.ROOT).contains(term)
                || voice.id().toLowerCase(Locale.ROOT).contains(term)
                || voice.libriTtsSpeakerId().toLowerCase(Locale.ROOT).contains(term)
                || Integer.toString(voice.speakerSeed()).contains(term);
    }

    /**
     * Resets the list to the top because the sorted order changes which rows sit at the current
     * offset.
     */
    private void toggleSort(VoiceSort sort) {
        if (this.voiceSort == sort) {
            this.sortAscending = !this.sortAscending;
        } else {
            this.voiceSort = sort;
            this.sortAscending = true;
        }
        this.voicePopupScroll = 0;
    }

    /**
     * Handles a press. While the popup is open, a right click on a star opens the colour picker at
     * the pointer. A left click outside both popup and picker closes everything. Inside, buttons
     * before popupButtonStart are ignored, or before starColorButtonStart when the click is in the
     * picker. With no popup, sliders are tested before buttons. An unmatched click outside an open
     * picker closes it.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        if (this.voicePopupOpen && click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Only stars that were drawn inside the list viewport last frame can be hit.
            for (UiStarButton button : List.copyOf(this.uiStarButtons)) {
                if (button.rect.contains(mouseX, mouseY)) {
                    this.starColorPopupVoiceId = button.voiceId;
                    this.starColorPopupX = mouseX;
                    this.starColorPopupY = mouseY;
                    return true;
                }
            }
        }

        if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int startIndex = 0;
            if (this.voicePopupOpen) {
                if (!this.popupRect().contains(mouseX, mouseY) && (this.starColorPopupVoiceId == null || !this.starColorPopupRect().contains(mouseX, mouseY))) {
                    this.voicePopupOpen = false;
                    this.starColorPopupVoiceId = null;
                    return true;
                }
                startIndex = this.popupButtonStart;
                // The colour picker lies over the voice rows, so a click inside it goes to its swatches
                // first.
                if (this.starColorPopupVoiceId != null && this.starColorPopupRect().contains(mouseX, mouseY)) {
                    startIndex = this.starColorButtonStart;
                }
            } else {
                for (UiSlider slider : List.copyOf(this.uiSliders)) {
                    if (slider.rect.contains(mouseX, mouseY)) {
                        this.activeSlider = slider;
                        this.setEffectFromSlider(slider, mouseX);
                        return true;
                    }
                }
            }

            // Scans from the chosen start so buttons hidden under the popup or picker cannot be
            // triggered; the first match runs and the event is consumed.
            List<UiButton> buttons = List.copyOf(this.uiButtons);
            for (int index = startIndex; index < buttons.size(); index++) {
                UiButton button = buttons.get(index);
                if (button.rect.contains(mouseX, mouseY)) {
                    button.action.run();
                    return true;
                }
            }
            if (this.starColorPopupVoiceId != null && !this.starColorPopupRect().contains(mouseX, mouseY)) {
                this.starColorPopupVoiceId = null;
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    /**
     * Keeps updating the grabbed slider from the pointer's x while the left button is held, even
     * outside the track.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (this.activeSlider != null && click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.setEffectFromSlider(this.activeSlider, (int) click.comp_4798());
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    /**
     * Releasing any button drops the grabbed slider and cancels a hold-to-delete that has not
     * reached DELETE_HOLD_MS yet.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        this.activeSlider = null;
        this.deleteHoldTarget = DeleteTarget.NONE;
        this.deleteHoldIndex = -1;
        return super.method_25406(click);
    }

    /**
     * 18 px per scroll step, positive amounts scrolling up. Over the open popup it moves the voice
     * list; elsewhere over the content panel it moves the section grid. Both are only floored at 0
     * here; the next draw applies the upper clamp.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.voicePopupOpen) {
            Rect popup = this.popupRect();
            if (popup.contains((int) mouseX, (int) mouseY)) {
                this.voicePopupScroll = Math.max(0, this.voicePopupScroll - (int) Math.round(verticalAmount * 18.0));
                return true;
            }
        }

        Rect panel = this.contentPanel();
        if (panel.contains((int) mouseX, (int) mouseY)) {
            this.mainScroll = Math.max(0, this.mainScroll - (int) Math.round(verticalAmount * 18.0));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void setSettings(CyanSpeechSettings settings) {
        this.mod.updateSettings(settings);
    }

    /**
     * HashSet.add returns false when the id is already present, which then means "expanded again";
     * the grid scroll resets since the layout height changes.
     */
    private void toggleSection(String sectionId) {
        if (!this.collapsedSections.add(sectionId)) {
            this.collapsedSections.remove(sectionId);
        }
        this.mainScroll = 0;
    }

    /**
     * Copies the stored list, replaces one entry and saves it; an index out of range (for example
     * after a delete shrank the list) is ignored.
     */
    private void updateShorthand(int index, String phrase, String translation) {
        List<CyanSpeechShorthand> shorthands = new ArrayList<>(this.mod.settings().shorthands());
        if (index < 0 || index >= shorthands.size()) {
            return;
        }

        shorthands.set(index, new CyanSpeechShorthand(phrase, translation));
        this.setSettings(this.mod.settings().withShorthands(shorthands));
    }

    /**
     * Adds the draft only when the shorthand reports complete(); otherwise the press does nothing
     * and the text stays. On success the draft is cleared and method_25426 rebuilds the fields so
     * the new row has a pair of its own.
     */
    private void addShorthandDraft() {
        if (this.shorthandDraftPhraseField == null || this.shorthandDraftTranslationField == null) {
            return;
        }

        CyanSpeechShorthand shorthand = new CyanSpeechShorthand(
                this.shorthandDraftPhraseField.method_1882(),
                this.shorthandDraftTranslationField.method_1882()
        );
        if (!shorthand.complete()) {
            return;
        }

        List<CyanSpeechShorthand> shorthands = new ArrayList<>(this.mod.settings().shorthands());
        shorthands.add(shorthand);
        this.setSettings(this.mod.settings().withShorthands(shorthands));
        this.shorthandDraftPhraseField.method_1852("");
        this.shorthandDraftTranslationField.method_1852("");
        this.method_25426();
    }

    /**
     * Removes one shorthand and saves the shorter list; the field lists must then be rebuilt,
     * since each field's listener writes to its fixed row number.
     */
    private void deleteShorthand(int index) {
        List<CyanSpeechShorthand> shorthands = new ArrayList<>(this.mod.settings().shorthands());
        if (index < 0 || index >= shorthands.size()) {
            return;
        }

        shorthands.remove(index);
        this.setSettings(this.mod.settings().withShorthands(shorthands));
        // The rebuild makes the draft and search fields anew and empty, so their text is
        // carried over.
        String draftPhrase = this.shorthandDraftPhraseField.method_1882();
        String draftTranslation = this.shorthandDraftTranslationField.method_1882();
        String search = this.voiceSearchField.method_1882();
        this.method_25426();
        this.shorthandDraftPhraseField.method_1852(draftPhrase);
        this.shorthandDraftTranslationField.method_1852(draftTranslation);
        this.voiceSearchField.method_1852(search);
    }

    /**
     * True when either field of the row reports method_25370; an index past the field lists gives
     * false.
     */
    private boolean shorthandRowFocused(int index) {
        return index >= 0
                && index < this.shorthandPhraseFields.size()
                && (this.shorthandPhraseFields.get(index).method_25370() || this.shorthandTranslationFields.get(index).method_25370());
    }

    private boolean shorthandDraftFocused() {
        return this.shorthandDraftPhraseField != null && this.shorthandDraftPhraseField.method_25370()
                || this.shorthandDraftTranslationField != null && this.shorthandDraftTranslationField.method_25370();
    }

    /**
     * Starts timing a held delete; the actual removal happens in updateDeleteHold on a later frame
     * once the time has passed.
     */
    private void beginDelete(DeleteTarget target, int index) {
        this.deleteHoldTarget = target;
        this.deleteHoldIndex = index;
        this.deleteHoldStartedMs = System.currentTimeMillis();
    }

    /**
     * Called once per frame; once the hold reaches full progress the row is deleted and the hold
     * is reset so it fires only once.
     */
    private void updateDeleteHold() {
        if (this.deleteHoldTarget == DeleteTarget.NONE || this.deleteHoldIndex < 0) {
            return;
        }
        if (this.deleteProgress() < 1.0) {
            return;
        }

        if (this.deleteHoldTarget == DeleteTarget.SHORTHAND) {
            this.deleteShorthand(this.deleteHoldIndex);
        }
        this.deleteHoldTarget = DeleteTarget.NONE;
        this.deleteHoldIndex = -1;
    }

    /**
     * Elapsed hold time over DELETE_HOLD_MS, capped at 1. Held 500 ms gives 0.5, which
     * drawBreakingOverlay maps to stage 5.
     */
    private double deleteProgress() {
        if (this.deleteHoldTarget == DeleteTarget.NONE || this.deleteHoldIndex < 0) {
            return 0.0;
        }
        return Math.min(1.0, (System.currentTimeMillis() - this.deleteHoldStartedMs) / (double) DELETE_HOLD_MS);
    }

    private void toggleStarred(String voiceId) {
        this.setSettings(this.mod.settings().withVoicePreferences(this.mod.settings().voicePreferences().toggleStarred(voiceId)));
    }

    private void preview(String voiceId, String phrase) {
        this.mod.previewVoice(voiceId, phrase, failure -> this.sendActionBarMessage("\u00a7ecyanspeech playback failed: " + failure.getMessage()));
    }

    /**
     * floorMod keeps the index in range for negative seeds as well; seed 7 gives 7 mod 5 = 2, the
     * third phrase.
     */
    private String previewPhraseFor(CyanSpeechVoiceCatalog.Voice voice) {
        return PREVIEW_PHRASES.get(Math.floorMod(voice.speakerSeed(), PREVIEW_PHRASES.size()));
    }

    private CyanSpeechVoiceCatalog.Voice currentVoice() {
        return CyanSpeechVoiceCatalog.find(this.mod.settings().voiceModel()).orElse(CyanSpeechVoiceCatalog.defaultVoice());
    }

    /**
     * Opens the keybind screen through reflection, looking up classes and methods by name at click
     * time. The button is only drawn when keybindsAvailable is true; any reflective failure,
     * including an exception thrown inside the invoked method (wrapped in
     * InvocationTargetException), ends in an action-bar message instead.
     */
    private void openKeybinds() {
        try {
            Class<?> screensClass = Class.forName("dev.brinonix.cyankeys.platform.fabric.CyanKeysScreens");
            Class<?> modClass = Class.forName("dev.brinonix.cyankeys.CyanKeysMod");
            Method modMethod = screensClass.getDeclaredMethod("mod");
            modMethod.setAccessible(true);
            Object keysMod = modMethod.invoke(null);
            Method openMethod = screensClass.getDeclaredMethod("open", CyanScreen.class, modClass);
            openMethod.setAccessible(true);
            openMethod.invoke(null, new CyanConfigScreen("cyankeys"), keysMod);
        } catch (ReflectiveOperationException ex) {
            this.sendActionBarMessage("\u00a7ecyankeys settings are not available in this client");
        }
    }

    /**
     * Does nothing when field_1724 is null; otherwise sends the message with true as the second
     * argument.
     */
    private void sendActionBarMessage(String message) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    /**
     * Registers a click target only when it overlaps the viewport at all, so content scrolled
     * fully out of view cannot be clicked.
     */
    private void addVisibleButton(Rect rect, Rect viewport, Runnable action) {
        if (this.intersects(rect, viewport)) {
            this.uiButtons.add(new UiButton(rect, action));
        }
    }

    private void addVisibleSlider(Rect rect, Rect viewport, CyanSpeechVoiceEffects.Control control) {
        if (this.intersects(rect, viewport)) {
            this.uiSliders.add(new UiSlider(rect, control));
        }
    }

    private void addVisibleStarButton(Rect rect, Rect viewport, String voiceId) {
        if (this.intersects(rect, viewport)) {
            this.uiStarButtons.add(new UiStarButton(rect, voiceId));
        }
    }

    /**
     * A known progress of 0 or more fills that fraction of the bar. A negative progress while
     * downloading shows a marker sliding right, one pixel per 12 ms; a 200 px bar with a 40 px
     * marker wraps every 240 steps, about 2.9 s, and the marker is clipped to the bar.
     */
    private void drawDownloadProgress(class_332 context, Rect rect, CyanSpeechDownloads.Snapshot download) {
        context.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xAA161616);
        double progress = download.progress();
        if (progress >= 0.0) {
            int filled = (int) Math.round(rect.w * progress);
            context.method_25294(rect.x, rect.y, rect.x + filled, rect.y + rect.h, 0xCC6DD6D8);
        } else if (download.state() == CyanSpeechDownloads.State.DOWNLOADING) {
            int markerW = Math.max(10, rect.w / 5);
            int markerX = rect.x + (int) (System.currentTimeMillis() / 12L % Math.max(1, rect.w + markerW)) - markerW;
            context.method_25294(Math.max(rect.x, markerX), rect.y, Math.min(rect.x + rect.w, markerX + markerW), rect.y + rect.h, 0x886DD6D8);
        }
        this.drawBorder(context, rect.x, rect.y, rect.w, rect.h, 0x55333333);

        String text = this.downloadProgress(download);
        context.method_27534(this.field_22793, class_2561.method_43470(this.truncate(text, rect.w - 8)), rect.x + rect.w / 2, rect.y + 1, TEXT_COLOR);
    }

    /**
     * Buttons are placed right to left from the row's right edge, each call returning the next
     * right edge; only the actions the snapshot allows appear.
     */
    private void drawDownloadActions(class_332 context, Rect row, CyanSpeechDownloads.Snapshot download, int mouseX, int mouseY, Rect viewport) {
        int x = row.x + row.w - 6;
        int y = row.y + 36;
        if (download.canCancel()) {
            x = this.drawDownloadAction(context, x, y, "Cancel", true, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.cancel(download.id()));
        }
        if (download.canStop()) {
            x = this.drawDownloadAction(context, x, y, "Stop", true, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.stop(download.id()));
        }
        if (download.canPause()) {
            x = this.drawDownloadAction(context, x, y, "Pause", false, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.pause(download.id()));
        }
        if (download.canResume()) {
            x = this.drawDownloadAction(context, x, y, "Play", false, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.resume(download.id()));
        }
        if (download.canDownload()) {
            this.drawDownloadAction(context, x, y, "Download", false, mouseX, mouseY, viewport, () -> this.startDownload(download));
        }
    }

    /**
     * At least 44 px or label width plus 14, ending at rightX; returns a point 4 px left of the
     * button for the next one.
     */
    private int drawDownloadAction(class_332 context, int rightX, int y, String label, boolean danger, int mouseX, int mouseY, Rect viewport, Runnable action) {
        int buttonW = Math.max(44, this.field_22793.method_1727(label) + 14);
        Rect button = new Rect(rightX - buttonW, y, buttonW, 16);
        this.drawButton(context, button, class_2561.method_43470(label), false, danger, mouseX, mouseY);
        this.addVisibleButton(button, viewport, action);
        return button.x - 4;
    }

    /**
     * Calls CyanSpeechDownloads.retry on the entry before asking the mod to prepare it; failures
     * are reported in the action bar.
     */
    private void startDownload(CyanSpeechDownloads.Snapshot download) {
        CyanSpeechDownloads.retry(download.id());
        this.mod.prepareDownload(download.id(), failure -> this.sendActionBarMessage("\u00a7ecyanspeech download failed: " + failure.getMessage()));
    }

    private void installAllDownloads() {
        this.mod.prepareDownloads(failure -> this.sendActionBarMessage("\u00a7ecyanspeech installation failed: " + failure.getMessage()));
    }

    /**
     * Joins state label and message with " - " unless the message is empty or just repeats the
     * label.
     */
    private String downloadStatus(CyanSpeechDownloads.Snapshot download) {
        String status = download.state().label();
        String message = download.message();
        if (message == null || message.isBlank() || message.equals(status)) {
            return status;
        }
        return status + " - " + message;
    }

    /**
     * Prefers "read / total" when the total is known, then bytes read alone, then the target name,
     * then the source.
     */
    private String downloadProgress(CyanSpeechDownloads.Snapshot download) {
        if (download.totalBytes() > 0L) {
            return this.formatBytes(download.bytesRead()) + " / " + this.formatBytes(download.totalBytes());
        }
        if (download.bytesRead() > 0L) {
            return this.formatBytes(download.bytesRead());
        }
        String target = download.targetName();
        if (target != null && !target.isBlank()) {
            return target;
        }
        return download.source();
    }

    /**
     * Divides by 1024 until below 1024 or at GB, the largest unit. 1536 gives "1.5 KB", 1023 gives
     * "1023 B", a negative count gives "?"; 5 TB shows as "5120.0 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 0L) {
            return "?";
        }
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        if (unit == 0) {
            return Long.toString(bytes) + " " + units[unit];
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * Maps the pointer's x along the track linearly onto the control's range and rounds to 0.01.
     * Range -1 to 1 on a track at x 100, 200 px wide: pointer 150 gives ratio 0.25 and value -0.5.
     * Points past either end clamp to the limits.
     */
    private void setEffectFromSlider(UiSlider slider, int mouseX) {
        double range = slider.control.max() - slider.control.min();
        double ratio = (double) this.clamp(mouseX - slider.rect.x, 0, slider.rect.w) / Math.max(1, slider.rect.w);
        double value = slider.control.min() + range * ratio;
        this.setSettings(this.mod.settings().withVoiceEffect(slider.control.id(), this.roundSliderValue(value)));
    }

    /**
     * Inverse of setEffectFromSlider; a value outside the range is pinned to the track ends.
     */
    private int valueToSliderX(Rect track, CyanSpeechVoiceEffects.Control control, double value) {
        double ratio = (value - control.min()) / (control.max() - control.min());
        return track.x + (int) Math.round(this.clamp(ratio, 0.0, 1.0) * track.w);
    }

    private double roundSliderValue(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private void drawPanel(class_332 context, int x, int y, int panelWidth, int panelHeight) {
        context.method_25294(x, y, x + panelWidth, y + panelHeight, PANEL_COLOR);
        this.drawBorder(context, x, y, panelWidth, panelHeight, 0x66333333);
    }

    private void drawListFrame(class_332 context, int x, int y, int panelWidth, int panelHeight) {
        context.method_25294(x, y, x + panelWidth, y + panelHeight, LIST_COLOR);
        this.drawBorder(context, x, y, panelWidth, panelHeight, 0xAA222222);
    }

    /**
     * Hover lightens the fill, or tints it red when danger is set; active gives the theme border.
     * The label is centred and truncated to the width less 10 px.
     */
    private void drawButton(class_332 context, Rect rect, class_2561 label, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        this.drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        context.method_27534(this.field_22793, class_2561.method_43470(this.truncate(label.getString(), rect.w - 10)), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2 + 1, TEXT_COLOR);
    }

    private void drawButtonLeft(class_332 context, Rect rect, class_2561 label, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        this.drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        context.method_27535(this.field_22793, class_2561.method_43470(this.truncate(label.getString(), rect.w - 12)), rect.x + 6, rect.y + (rect.h - 8) / 2 + 1, TEXT_COLOR);
    }

    /**
     * Icon side is the smaller button side less 2, kept between 8 and TEXTURE_SIZE, so a 20 by 18
     * button gets a 16 px icon.
     */
    private void drawIconButton(class_332 context, Rect rect, class_2960 icon, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        this.drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        int iconSize = Math.min(TEXTURE_SIZE, Math.max(8, Math.min(rect.w, rect.h) - 2));
        context.method_25302(class_10799.field_56883, icon, rect.x + (rect.w - iconSize) / 2, rect.y + (rect.h - iconSize) / 2, 0.0F, 0.0F, iconSize, iconSize, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Four 1 px strips inside the given box, so a border never extends past it.
     */
    private void drawBorder(class_332 context, int x, int y, int borderWidth, int borderHeight, int color) {
        context.method_25294(x, y, x + borderWidth, y + 1, color);
        context.method_25294(x, y + borderHeight - 1, x + borderWidth, y + borderHeight, color);
        context.method_25294(x, y, x + 1, y + borderHeight, color);
        context.method_25294(x + borderWidth - 1, y, x + borderWidth, y + borderHeight, color);
    }

    private void drawBreakingOverlay(class_332 context, Rect rect, double progress) {
        // Ten stages over progress 0..1; full progress computes 10 and is clamped to the last
        // stage.
        int stage = this.clamp((int) Math.floor(progress * BREAKING_STAGES.length), 0, BREAKING_STAGES.length - 1);
        context.method_25302(
                class_10799.field_56883,
                BREAKING_STAGES[stage],
                rect.x,
                rect.y,
                0.0F,
                0.0F,
                rect.w,
                rect.h,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE
        );
    }

    /**
     * Covers the bar with whole tiles from the left edge; the last row or column may extend past
     * the bar or screen.
     */
    private void renderTiledBar(class_332 context, int y) {
        for (int tileY = y; tileY < y + BAR_HEIGHT; tileY += TILE_SIZE) {
            for (int tileX = 0; tileX < this.field_22789; tileX += TILE_SIZE) {
                this.drawOrientedTile(context, tileX, tileY);
            }
        }
    }

    /**
     * Dark 1 px lines at the bar's top and bottom, plus an accent line just inside the edge facing
     * the content.
     */
    private void drawBarOutline(class_332 context, int y, boolean top) {
        context.method_25294(0, y, this.field_22789, y + 1, 0x88000000);
        context.method_25294(0, y + BAR_HEIGHT - 1, this.field_22789, y + BAR_HEIGHT, 0x88000000);
        int accentY = top ? y + BAR_HEIGHT - 2 : y + 1;
        context.method_25294(0, accentY, this.field_22789, accentY + 1, 0x668AD9DF);
    }

    /**
     * Moves to the tile centre, rotates by the tile's quarter turns, and moves back, so the
     * texture turns in place; push and pop keep the rotation from leaking into later drawing.
     */
    private void drawOrientedTile(class_332 context, int x, int y) {
        Matrix3x2fStack matrices = context.method_51448();
        int orientation = this.orientationForTile(x, y);

        matrices.pushMatrix();
        matrices.translate(x + TILE_SIZE / 2.0F, y + TILE_SIZE / 2.0F);
        matrices.rotate((float) (orientation * Math.PI / 2.0D));
        matrices.translate(-TILE_SIZE / 2.0F, -TILE_SIZE / 2.0F);
        context.method_25302(
                class_10799.field_56883,
                CYAN_CONCRETE_POWDER,
                0,
                0,
                0.0F,
                0.0F,
                TILE_SIZE,
                TILE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE
        );
        matrices.popMatrix();
    }

    // Hashes the tile position into a stable quarter-turn rotation (0-3).
    private int orientationForTile(int x, int y) {
        // Uses tile indexes rather than pixels, so any point inside one tile yields the same
        // orientation.
        int tileX = x / TILE_SIZE;
        int tileY = y / TILE_SIZE;
        int hash = tileX * 0x1f1f1f1f ^ tileY * 0x5f356495 ^ 0x51c0ffee;
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        hash *= 0x846ca68b;
        hash ^= hash >>> 16;
        return hash & 3;
    }

    /**
     * Sits between the bars with 10 px margins, never narrower than 100 px or shorter than 60 px
     * even on a tiny window.
     */
    private Rect contentPanel() {
        return new Rect(10, this.contentTopY(), Math.max(100, this.field_22789 - 20), Math.max(60, this.contentBottomY() - this.contentTopY()));
    }

    /**
     * Screen less margins, clamped to 260..620 wide and 170..430 tall, centred but kept below the
     * top bar. A 480 by 300 window gives 444 by 230 at (18, max(BAR_HEIGHT + 4, 35)).
     */
    private Rect popupRect() {
        int popupW = this.clamp(this.field_22789 - 36, 260, 620);
        int popupH = this.clamp(this.field_22790 - 70, 170, 430);
        return new Rect((this.field_22789 - popupW) / 2, Math.max(BAR_HEIGHT + 4, (this.field_22790 - popupH) / 2), popupW, popupH);
    }

    /**
     * 114 px square: 5 cells of 18 px, 4 gaps of 3 px and 6 px padding per side. It opens at the
     * click point but is pushed back so it stays inside the screen and between the bars.
     */
    private Rect starColorPopupRect() {
        int cell = 18;
        int gap = 3;
        int pickerW = 12 + 5 * cell + 4 * gap;
        int pickerH = 12 + 5 * cell + 4 * gap;
        return new Rect(
                this.clamp(this.starColorPopupX, 8, Math.max(8, this.field_22789 - pickerW - 8)),
                this.clamp(this.starColorPopupY, BAR_HEIGHT + 4, Math.max(BAR_HEIGHT + 4, this.field_22790 - BAR_HEIGHT - pickerH - 4)),
                pickerW,
                pickerH
        );
    }

    private int contentTopY() {
        return BAR_HEIGHT + 10;
    }

    private int contentBottomY() {
        return this.field_22790 - BAR_HEIGHT - 8;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not count as overlapping.
     */
    private boolean intersects(Rect a, Rect b) {
        return a.x < b.x + b.w && a.x + a.w > b.x && a.y < b.y + b.h && a.y + a.h > b.y;
    }

    /**
     * Requires the whole height inside, unlike intersects; fields need a full row in view while
     * buttons only need to overlap it.
     */
    private boolean containsVertically(Rect rect, Rect viewport) {
        return rect.y >= viewport.y && rect.y + rect.h <= viewport.y + viewport.h;
    }

    /**
     * Returns the value unchanged if it fits; otherwise drops characters from the end until the
     * rest plus "..." fits. When nothing fits, only "..." is returned, which may itself be wider
     * than maxWidth.
     */
    private String truncate(String value, int maxWidth) {
        if (this.field_22793.method_1727(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int end = value.length();
        while (end > 0 && this.field_22793.method_1727(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return value.substring(0, Math.max(0, end)) + ellipsis;
    }

    /**
     * If min exceeds max the result is min, so callers pass a Math.max guard as the upper bound
     * where the range could invert.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private enum VoiceSort {
        STARRED,
        LABEL,
        ID,
        SPEAKER
    }

    private enum DeleteTarget {
        NONE,
        SHORTHAND
    }

    /**
     * Half-open box: the left and top edges are inside, the right and bottom edges are not.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean contains(int px, int py) {
            return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
        }
    }

    /**
     * One click target from the last drawn frame and the action its press runs.
     */
    private record UiButton(Rect rect, Runnable action) {
    }

    private record UiSlider(Rect rect, CyanSpeechVoiceEffects.Control control) {
    }

    private record UiStarButton(Rect rect, String voiceId) {
    }

    private record LicenseColumns(int assetW, int sourceW, int licenseW, int creditW) {
        int total() {
            return this.assetW + this.sourceW + this.licenseW + this.creditW;
        }
    }

    private record ShorthandColumns(int phraseW, int translationW, int deleteW) {
        int total() {
            return this.phraseW + this.translationW + this.deleteW;
        }
    }

    private record VoiceColumns(int starW, int labelW, int idW, int speakerW, int previewW) {
        int total() {
            return this.starW + this.labelW + this.idW + this.speakerW + this.previewW;
        }
    }

    /**
     * maxColumns caps how many grid columns the section may span; height must match what drawer
     * paints for the same width.
     */
    private record Section(String id, String title, int maxColumns, SectionHeight height, SectionDrawer drawer) {
    }

    @FunctionalInterface
    private interface SectionHeight {
        int height(int sectionWidth);
    }

    @FunctionalInterface
    private interface SectionDrawer {
        void draw(class_332 context, Rect rect, int mouseX, int mouseY, Rect viewport);
    }
}
