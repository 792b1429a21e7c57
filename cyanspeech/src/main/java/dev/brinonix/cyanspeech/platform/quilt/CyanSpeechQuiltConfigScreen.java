/*
 * Draws the speech mod's settings screen and turns clicks, drags and scrolls on it into settings
 * changes through mod.updateSettings. Each method_25394 pass first clears uiButtons, uiSliders and
 * uiStarButtons, then refills them while drawing, so a clickable area exists only if the latest
 * pass drew it. method_25402, method_25403 and method_25401 then hit-test against those lists. The
 * main panel lays collapsible sections out in a column grid, and an optional voice popup with
 * search, sortable columns and a star-colour picker is drawn over it; its buttons are tested from
 * popupButtonStart onward. Shorthand rows own class_342 fields that method_25426 builds from the
 * current settings, and a held delete button completes in updateDeleteHold at the start of a pass.
 */
package dev.brinonix.cyanspeech.platform.quilt;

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
import org.quiltmc.loader.api.QuiltLoader;

/**
 * Holds all interaction state in instance fields plus the per-pass hit lists. The theme constants
 * below are read once from CyanUiTheme.cyan() when the class loads.
 */
final class CyanSpeechQuiltConfigScreen extends class_437 {
    private static final CyanUiTheme THEME = CyanUiTheme.cyan();
    private static final class_2960 CYAN_CONCRETE_POWDER = class_2960.method_60656("textures/block/cyan_concrete_powder.png");
    private static final class_2960 ICON_DELETE = class_2960.method_60655("cyanspeech", "textures/gui/icons/cross.png");
    /**
     * drawBreakingOverlay indexes these ten textures by hold progress as floor(progress * 10),
     * clamped to 0..9. Progress 0.55 shows index 5, and a finished hold shows index 9.
     */
    private static final class_2960[] BREAKING_STAGES = {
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
    /**
     * Both the top and bottom bars use this height. contentTopY, contentBottomY, popupRect and
     * starColorPopupRect all offset from it, so changing the theme value moves the whole layout.
     */
    private static final int BAR_HEIGHT = THEME.barHeight();
    private static final int SECTION_HEADER_HEIGHT = THEME.sectionHeaderHeight();
    /**
     * Passed to drawTexture as the source texture's width and height. TILE_SIZE is the size each
     * bar tile is drawn at, which is also the tiling step.
     */
    private static final int TEXTURE_SIZE = 16;
    private static final int TILE_SIZE = THEME.tileSize();
    private static final int PANEL_COLOR = THEME.panelColor();
    private static final int PANEL_HOVER_COLOR = THEME.panelHoverColor();
    private static final int LIST_COLOR = THEME.listColor();
    private static final int ROW_COLOR = THEME.rowColor();
    private static final int BORDER_COLOR = THEME.borderColor();
    private static final int ROW_CONTROL_SIZE = 12;
    /**
     * deleteProgress divides the elapsed hold time by this value, so a button held for 250 ms
     * reports 0.25 and the row is removed once the ratio reaches 1.
     */
    private static final int DELETE_HOLD_MS = 1_000;
    private static final int TEXT_COLOR = THEME.textColor();
    private static final int MUTED_TEXT_COLOR = THEME.mutedTextColor();
    /**
     * previewPhraseFor picks an entry by speaker seed modulo this list's size, and previewHeight
     * and previewButtonsPerRow size the Preview section from its length.
     */
    private static final List<String> PREVIEW_PHRASES = List.of("cyan path", "mine craft", "herobrine", "heron bine", "mince raft");
    /**
     * drawStarColorPopup lays these entries out five per row. starColorPopupRect sizes the picker
     * panel for five rows of five cells, independent of this array's length.
     */
    private static final int[] STAR_COLORS = {
            0xFFFFF1A8,
            0xFFFFC8A8,
            0xFFFFB8C7,
            0xFFD9C2FF,
            0xFFAEE8FF,
            0xFFFFD166,
            0xFFFF9F6E,
            0xFFFF6F91,
            0xFFB794F4,
            0xFF48CAE4,
            0xFFE9B44C,
            0xFFE76F51,
            0xFFD64072,
            0xFF7B61FF,
            0xFF00A6A6,
            0xFFA7C957,
            0xFF2A9D8F,
            0xFF4D96FF,
            0xFF845EC2,
            0xFFB56576,
            0xFF6A994E,
            0xFF007F5F,
            0xFF00509D,
            0xFF5A189A,
            0xFF9D0208
    };

    private final CyanSpeechMod mod;
    private final class_437 parent;
    /**
     * Refilled in draw order on every pass. method_25402 runs the first entry whose rect contains
     * the click, so where rects overlap the earlier-registered one wins. popupButtonStart and
     * starColorButtonStart are indexes into this list.
     */
    private final List<UiButton> uiButtons = new ArrayList<>();
    private final List<UiSlider> uiSliders = new ArrayList<>();
    /**
     * Consulted only for right clicks while the popup is open, to find which voice's star was hit
     * and to anchor the colour picker there.
     */
    private final List<UiStarButton> uiStarButtons = new ArrayList<>();
    /**
     * These two lists run parallel to mod.settings().shorthands(): entry i holds the fields of
     * shorthand i. drawShorthandRow reads them by the settings index, so method_25426 must rebuild
     * them whenever the number of shorthands changes.
     */
    private final List<class_342> shorthandPhraseFields = new ArrayList<>();
    private final List<class_342> shorthandTranslationFields = new ArrayList<>();
    /**
     * Ids of sections drawn as a header only. method_25426 never clears this set, so collapsed
     * sections stay collapsed across the rebuilds that shorthand edits trigger.
     */
    private final Set<String> collapsedSections = new HashSet<>();
    /**
     * Set by a left press on a slider track. method_25403 keeps updating that slider's effect,
     * even after the pointer leaves the track, until method_25406 clears it.
     */
    private UiSlider activeSlider;
    /**
     * Read once at construction; drawTabs adds the Keybinds tab only when this is true.
     */
    private final boolean keybindsAvailable = QuiltLoader.isModLoaded("cyankeys");
    private class_342 voiceSearchField;
    private class_342 shorthandDraftPhraseField;
    private class_342 shorthandDraftTranslationField;
    /**
     * While true, the popup is drawn over the panel. A left click outside it only closes it, and a
     * click inside tests only buttons registered from popupButtonStart onward.
     */
    private boolean voicePopupOpen;
    /**
     * mainScroll is how many pixels the section grid is shifted up. mainContentHeight is the
     * unscrolled grid height measured by the last drawMainOptions, which uses it to bound
     * mainScroll.
     */
    private int mainScroll;
    private int mainContentHeight;
    private int voicePopupScroll;
    /**
     * Size of uiButtons just before drawVoicePopup ran, so every entry at or after this index
     * belongs to the popup.
     */
    private int popupButtonStart;
    private int starColorButtonStart;
    /**
     * Non-null while the colour picker is open, naming the voice that a chosen swatch applies to.
     * starColorPopupX and starColorPopupY keep the right-click point, which starColorPopupRect
     * clamps to the screen.
     */
    private String starColorPopupVoiceId;
    private int starColorPopupX;
    private int starColorPopupY;
    /**
     * The popup list starts sorted by speaker seed, ascending; toggleSort changes both fields.
     */
    private VoiceSort voiceSort = VoiceSort.SPEAKER;
    private boolean sortAscending = true;
    /**
     * NONE or index -1 means no hold is in progress. beginDelete records the target row and the
     * start time, updateDeleteHold completes the hold, and method_25406 abandons it.
     */
    private DeleteTarget deleteHoldTarget = DeleteTarget.NONE;
    private int deleteHoldIndex = -1;
    private long deleteHoldStartedMs;

    /**
     * Only the title is taken from screen. parent is the screen that close() hands back to.
     */
    CyanSpeechQuiltConfigScreen(CyanScreen screen, CyanSpeechMod mod, class_437 parent) {
        super(class_2561.method_43470(screen.title()));
        this.mod = mod;
        this.parent = parent;
    }

    /**
     * Runs again from addShorthandDraft and deleteShorthand, not only on opening. After
     * method_37067, the search field and every shorthand field are created new and registered with
     * method_37063, so any field text not stored in settings is gone unless the caller restores
     * it.
     */
    @Override
    protected void method_25426() {
        method_37067();
        voiceSearchField = new class_342(field_22793, 0, 0, 120, 18, class_2561.method_43470("Search voices"));
        voiceSearchField.method_1880(80);
        // Any change of search text sends the popup list back to its top, since the filtered list
        // may now be shorter than the old scroll offset.
        voiceSearchField.method_1863(value -> voicePopupScroll = 0);
        // Starts with method_1862(false). Only drawVoicePopup passes true, and it does so on each
        // pass while the popup is open.
        voiceSearchField.method_1862(false);
        method_37063(voiceSearchField);
        initShorthandFields();
    }

    /**
     * Creates a phrase field and a translation field for each stored shorthand, prefilled from
     * settings, plus an empty draft pair for the add row.
     */
    private void initShorthandFields() {
        shorthandPhraseFields.clear();
        shorthandTranslationFields.clear();
        List<CyanSpeechShorthand> shorthands = mod.settings().shorthands();
        for (int index = 0; index < shorthands.size(); index++) {
            // Copied into an effectively final local so each pair of lambdas keeps its own row
            // index.
            int rowIndex = index;
            CyanSpeechShorthand shorthand = shorthands.get(index);
            class_342 phrase = createShorthandField("Phrase");
            class_342 translation = createShorthandField("Translation");
            phrase.method_1852(shorthand.phrase());
            translation.method_1852(shorthand.translation());
            shorthandPhraseFields.add(phrase);
            shorthandTranslationFields.add(translation);
            // Each edit writes the whole row back: the edited text plus the partner field's
            // current text, read from the list at call time. updateShorthand therefore always
            // receives both halves of the row.
            phrase.method_1863(value -> updateShorthand(rowIndex, value, shorthandTranslationFields.get(rowIndex).method_1882()));
            translation.method_1863(value -> updateShorthand(rowIndex, shorthandPhraseFields.get(rowIndex).method_1882(), value));
            method_37063(phrase);
            method_37063(translation);
        }
        shorthandDraftPhraseField = createShorthandField("Phrase");
        shorthandDraftTranslationField = createShorthandField("Translation");
        method_37063(shorthandDraftPhraseField);
        method_37063(shorthandDraftTranslationField);
    }

    /**
     * Fields start at 0,0 with a nominal width. positionShorthandField gives them their real
     * bounds on every pass.
     */
    private class_342 createShorthandField(String label) {
        class_342 field = new class_342(field_22793, 0, 0, 80, 16, class_2561.method_43470(label));
        field.method_1880(160);
        field.method_1862(false);
        return field;
    }

    /**
     * Passes false to method_1862 on every shorthand field. The draft fields are null-checked
     * because they are assigned only in initShorthandFields.
     */
    private void hideShorthandFields() {
        for (class_342 field : shorthandPhraseFields) {
            field.method_1862(false);
        }
        for (class_342 field : shorthandTranslationFields) {
            field.method_1862(false);
        }
        if (shorthandDraftPhraseField != null) {
            shorthandDraftPhraseField.method_1862(false);
        }
        if (shorthandDraftTranslationField != null) {
            shorthandDraftTranslationField.method_1862(false);
        }
    }

    /**
     * Both method_25419 and the Done button lead here, handing parent to method_1507.
     */
    private void close() {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25419() {
        close();
    }

    /**
     * Order matters here. updateDeleteHold may delete a row and rebuild the fields before anything
     * is drawn. The hit lists are cleared and the fields set back with method_1862(false), so only
     * controls drawn in this pass become clickable or shown. The popup is drawn after the panel so
     * it covers it, and super.method_25394 runs last.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        CyanSpeechQuiltDrawContext context = new CyanSpeechQuiltDrawContext(graphics);
        updateDeleteHold();
        uiButtons.clear();
        uiSliders.clear();
        uiStarButtons.clear();
        if (voiceSearchField != null) {
            voiceSearchField.method_1862(false);
        }
        hideShorthandFields();
        // Dims the whole screen first; the bars, panel and sections are drawn over this fill.
        context.fill(0, 0, field_22789, field_22790, 0xA0101010);
        renderTiledBar(context, 0);
        renderTiledBar(context, field_22790 - BAR_HEIGHT);
        drawBarOutline(context, 0, true);
        drawBarOutline(context, field_22790 - BAR_HEIGHT, false);
        // This PANEL_COLOR fill is drawn over the tiles and outlines just drawn, tinting both
        // bars.
        context.fill(0, 0, field_22789, BAR_HEIGHT, PANEL_COLOR);
        context.fill(0, field_22790 - BAR_HEIGHT, field_22789, field_22790, PANEL_COLOR);
        drawTabs(context, mouseX, mouseY);
        drawBottomButtons(context, mouseX, mouseY);
        // Drawn after the tabs and bottom buttons, centred 13 px from the top inside the top bar.
        context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470("cyanspeech"), field_22789 / 2, 13, TEXT_COLOR);
        Rect panel = contentPanel();
        drawPanel(context, panel.x, panel.y, panel.w, panel.h);
        drawMainOptions(context, panel, mouseX, mouseY);
        if (voicePopupOpen) {
            // Recorded before the popup registers anything, so method_25402 can skip every panel
            // button while the popup is open.
            popupButtonStart = uiButtons.size();
            drawVoicePopup(context, mouseX, mouseY);
            // drawMainOptions has just set some shorthand fields visible; hiding them again keeps
            // them from appearing over the popup.
            hideShorthandFields();
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Tabs start at x 10. The Voice tab is drawn active and registers no button. When cyankeys is
     * loaded, the Keybinds tab comes first and pushes Voice right by its own width plus 8.
     */
    private void drawTabs(CyanSpeechQuiltDrawContext context, int mouseX, int mouseY) {
        int x = 10;
        if (keybindsAvailable) {
            // Tab width is the label width plus 22, but never less than 92.
            int keybindsWidth = Math.max(92, field_22793.method_1727("Keybinds") + 22);
            Rect keybinds = new Rect(x, 8, keybindsWidth, 20);
            drawButton(context, keybinds, class_2561.method_43470("Keybinds"), false, false, mouseX, mouseY);
            uiButtons.add(new UiButton(keybinds, this::openKeybinds));
            x += keybindsWidth + 8;
        }
        Rect voice = new Rect(x, 8, Math.max(92, field_22793.method_1727("Voice") + 22), 20);
        drawButton(context, voice, class_2561.method_43470("Voice"), true, false, mouseX, mouseY);
    }

    /**
     * Done sits bottom-left and the enabled toggle bottom-right, both 27 px above the bottom edge.
     * They are added to uiButtons directly, since they lie outside the scrolled viewport.
     */
    private void drawBottomButtons(CyanSpeechQuiltDrawContext context, int mouseX, int mouseY) {
        Rect done = new Rect(10, field_22790 - 27, 92, 20);
        Rect enabled = new Rect(field_22789 - 118, field_22790 - 27, 108, 20);
        drawButton(context, done, class_2561.method_43470("Done"), false, false, mouseX, mouseY);
        drawButton(context, enabled, class_2561.method_43470(mod.settings().enabled() ? "Enabled" : "Disabled"), mod.settings().enabled(), false, mouseX, mouseY);
        uiButtons.add(new UiButton(done, this::close));
        uiButtons.add(new UiButton(enabled, () -> setSettings(mod.settings().withEnabled(!mod.settings().enabled()))));
    }

    /**
     * Lays the sections into a grid of one to four columns, each needing 190 px including gap. An
     * 800 px viewport gives (800+10)/190 = 4 columns of (800-30)/4 = 192 px. Sections fill left to
     * right, and each row is as tall as its tallest section.
     */
    private void drawMainOptions(CyanSpeechQuiltDrawContext context, Rect panel, int mouseX, int mouseY) {
        Rect viewport = new Rect(panel.x + 10, panel.y + 10, panel.w - 20, panel.h - 20);
        int gap = 10;
        int columns = clamp((viewport.w + gap) / 190, 1, 4);
        int sectionW = Math.max(150, (viewport.w - gap * (columns - 1)) / columns);
        // Starts above the viewport by mainScroll, so sections are placed in scrolled screen
        // coordinates. The scissor clips whatever lands outside the viewport.
        int cursorY = viewport.y - mainScroll;
        int column = 0;
        int rowHeight = 0;
        int contentBottom = cursorY;
        context.enableScissor(viewport.x, viewport.y, viewport.x + viewport.w, viewport.y + viewport.h);
        for (Section section : sections()) {
            // A full row wraps to a new row, advancing past the tallest section plus the gap.
            if (column >= columns) {
                column = 0;
                cursorY += rowHeight + gap;
                rowHeight = 0;
            }
            int maxSpan = Math.min(section.maxColumns(), columns);
            // With four columns, voice and playback take columns 0 and 1, and downloads spans 2
            // and 3. Preview then starts a new row at column 0, and shorthands spans columns 1 and
            // 2. License needs 2 columns with only 1 left, so it moves to a new row. Effects needs
            // 3 with 2 left and starts another. Single-column sections never wrap early.
            if (section.maxColumns() > 1 && column > 0 && columns - column < maxSpan) {
                column = 0;
                cursorY += rowHeight + gap;
                rowHeight = 0;
            }
            // The span is also cut to the columns remaining. sectionWidth includes the gaps it
            // covers, so a span of 2 at 192 px gives 394.
            int span = Math.min(maxSpan, columns - column);
            int sectionX = viewport.x + column * (sectionW + gap);
            int sectionWidth = sectionW * span + gap * (span - 1);
            boolean collapsed = collapsedSections.contains(section.id());
            // A collapsed section is only its header height. The height callbacks get the final
            // width, so their wrapping and grid counts match what the drawer lays out.
            int sectionHeight = collapsed ? SECTION_HEADER_HEIGHT : section.height().height(sectionWidth);
            Rect rect = new Rect(sectionX, cursorY, sectionWidth, sectionHeight);
            drawPanel(context, rect.x, rect.y, rect.w, rect.h);
            drawSectionHeader(context, section, rect, collapsed, mouseX, mouseY, viewport);
            if (!collapsed) {
                section.drawer().draw(context, rect, mouseX, mouseY, viewport);
            }
            rowHeight = Math.max(rowHeight, sectionHeight);
            contentBottom = Math.max(contentBottom, rect.y + rect.h);
            column += span;
        }
        // contentBottom is in scrolled coordinates, so adding mainScroll back and subtracting
        // viewport.y gives the unscrolled height, plus 12 px of bottom padding.
        mainContentHeight = Math.max(0, contentBottom + mainScroll - viewport.y + 12);
        // Clamped after drawing, so an overshoot from method_25401 takes effect from the next
        // pass. When the content fits, the upper bound is 0 and the grid cannot scroll.
        mainScroll = clamp(mainScroll, 0, Math.max(0, mainContentHeight - viewport.h));
        context.disableScissor();
    }

    /**
     * List order is layout order. The id keys collapsedSections, the third value is maxColumns,
     * and the fixed-height sections ignore the width they are given.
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
     * The header is a 16 px strip inset 4 px. The whole strip toggles collapse, and the title
     * prefix shows the current state.
     */
    private void drawSectionHeader(CyanSpeechQuiltDrawContext context, Section section, Rect rect, boolean collapsed, int mouseX, int mouseY, Rect viewport) {
        Rect header = new Rect(rect.x + 4, rect.y + 3, rect.w - 8, 16);
        if (header.contains(mouseX, mouseY)) {
            context.fill(header.x, header.y, header.x + header.w, header.y + header.h, 0x55373737);
        }
        context.drawTextWithShadow(field_22793, class_2561.method_43470((collapsed ? "> " : "v ") + section.title()), rect.x + 8, rect.y + 7, TEXT_COLOR);
        addVisibleButton(header, viewport, () -> toggleSection(section.id()));
    }

    /**
     * Uses the same button width as drawPreviewSection, so the height matches its wrapping.
     * sectionW 192 gives 78 px buttons, (176+8)/86 = 2 per row, 3 rows for 5 phrases, and a height
     * of 30+3*26 = 108.
     */
    private int previewHeight(int sectionW) {
        int previewRows = (PREVIEW_PHRASES.size() + previewButtonsPerRow(sectionW) - 1) / previewButtonsPerRow(sectionW);
        return 30 + Math.max(1, previewRows) * 26;
    }

    /**
     * The base 50 covers the header offset, the 18 px column header and padding. Each entry then
     * adds its own wrapped row height from licenseRowHeight.
     */
    private int licenseHeight(int sectionW) {
        int gridW = Math.max(1, sectionW - 16);
        LicenseColumns columns = licenseColumns(gridW);
        int height = 50;
        for (CyanSpeechModelLicenses.Entry entry : CyanSpeechModelLicenses.entries()) {
            height += licenseRowHeight(entry, columns);
        }
        return height;
    }

    /**
     * Rows are the controls divided by columns, rounded up. Seven controls in three columns give 3
     * rows, so the height is 32+3*28 = 116; at least one row is always reserved.
     */
    private int effectsHeight(int sectionW) {
        int columns = effectColumns(sectionW);
        int rows = (CyanSpeechVoiceEffects.controls().size() + columns - 1) / columns;
        return 32 + Math.max(1, rows) * 28;
    }

    /**
     * 42 covers the header and column header. One 24 px row is added per shorthand, plus one for
     * the draft row, plus 8. Two shorthands give 42+72+8 = 122.
     */
    private int shorthandsHeight(int sectionW) {
        return 42 + (mod.settings().shorthands().size() + 1) * 24 + 8;
    }

    /**
     * Reserves one 62 px row even when there are no downloads. The base 48 covers the header and
     * the install button.
     */
    private int downloadsHeight(int sectionW) {
        return 48 + Math.max(1, CyanSpeechDownloads.snapshots().size()) * 62 + 6;
    }

    /**
     * The selector opens the popup, closes any colour picker, resets the popup scroll and passes
     * focus to the search field through method_25395. Below it come three metadata lines, each 12
     * px tall plus 2 px spacing.
     */
    private void drawVoiceSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        CyanSpeechVoiceCatalog.Voice voice = currentVoice();
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;
        Rect selector = new Rect(x, cursorY, columnW, 24);
        drawButtonLeft(context, selector, class_2561.method_43470(truncate(voice.label() + "  [" + voice.id() + "]", selector.w - 12)), false, false, mouseX, mouseY);
        addVisibleButton(selector, viewport, () -> {
            voicePopupOpen = true;
            voicePopupScroll = 0;
            starColorPopupVoiceId = null;
            if (voiceSearchField != null) {
                method_25395(voiceSearchField);
            }
        });
        cursorY += 31;
        cursorY = drawMetaLine(context, "Model", "en_US-libritts_r-medium", x, cursorY, columnW) + 2;
        cursorY = drawMetaLine(context, "Speaker", Integer.toString(voice.speakerSeed()), x, cursorY, columnW) + 2;
        drawMetaLine(context, "ID", voice.id(), x, cursorY, columnW);
    }

    /**
     * Each toggle builds a new settings object with one boolean negated and passes it to
     * setSettings. The Mod enabled toggle flips the same value as the bottom Enabled button.
     */
    private void drawPlaybackSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;
        int toggleW = Math.min(240, columnW);
        cursorY = drawToggle(context, x, cursorY, toggleW, "Mod enabled", mod.settings().enabled(), mouseX, mouseY, () -> setSettings(mod.settings().withEnabled(!mod.settings().enabled())), viewport) + 5;
        cursorY = drawToggle(context, x, cursorY, toggleW, "Simple Voice Chat", mod.settings().simpleVoiceChatEnabled(), mouseX, mouseY, () -> setSettings(mod.settings().withSimpleVoiceChatEnabled(!mod.settings().simpleVoiceChatEnabled())), viewport) + 5;
        cursorY = drawToggle(context, x, cursorY, toggleW, "Local playback", mod.settings().localPlaybackEnabled(), mouseX, mouseY, () -> setSettings(mod.settings().withLocalFallbackEnabled(!mod.settings().localPlaybackEnabled())), viewport) + 5;
        cursorY = drawToggle(context, x, cursorY, toggleW, "Speak chat messages", mod.settings().speakChatMessages(), mouseX, mouseY, () -> setSettings(mod.settings().withSpeakChatMessages(!mod.settings().speakChatMessages())), viewport) + 5;
    }

    /**
     * Each button previews its phrase with the current voice's speakerVoiceId. Buttons wrap when
     * the next one would cross the right edge.
     */
    private void drawPreviewSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;
        // One third of the usable width after two 8 px gaps, held between 78 and 112 px.
        int buttonW = Math.max(78, Math.min(112, (columnW - 16) / 3));
        int buttonX = x;
        for (String phrase : PREVIEW_PHRASES) {
            Rect preview = new Rect(buttonX, cursorY, buttonW, 20);
            drawButton(context, preview, class_2561.method_43470(phrase), false, false, mouseX, mouseY);
            addVisibleButton(preview, viewport, () -> preview(currentVoice().speakerVoiceId(), phrase));
            buttonX += buttonW + 8;
            if (buttonX + buttonW > x + columnW) {
                buttonX = x;
                cursorY += 26;
            }
        }
        // A partly filled last row still counts toward cursorY.
        if (buttonX != x) {
            cursorY += 26;
        }
    }

    /**
     * Controls flow row by row: index 4 with 3 columns lands at column 1, row 1, which is 28 px
     * below the first row.
     */
    private void drawEffectsSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int columnW = rect.w - 16;
        int gap = 10;
        int columns = effectColumns(rect.w);
        int sliderW = Math.max(100, (columnW - gap * (columns - 1)) / columns);
        List<CyanSpeechVoiceEffects.Control> controls = CyanSpeechVoiceEffects.controls();
        for (int index = 0; index < controls.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            int sliderX = x + column * (sliderW + gap);
            int sliderY = y + row * 28;
            drawSlider(context, sliderX, sliderY, sliderW, controls.get(index), mouseX, mouseY, viewport);
        }
    }

    /**
     * Draws a column header and then one row per entry, each as tall as its most-wrapped cell.
     * These are the same heights that licenseHeight adds up.
     */
    private void drawLicenseSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int gridW = rect.w - 16;
        LicenseColumns columns = licenseColumns(gridW);
        drawLicenseHeader(context, x, y, columns);
        y += 18;
        for (CyanSpeechModelLicenses.Entry entry : CyanSpeechModelLicenses.entries()) {
            int rowHeight = licenseRowHeight(entry, columns);
            drawLicenseRow(context, x, y, columns, rowHeight, entry);
            y += rowHeight;
        }
    }

    /**
     * Each snapshot gets a 56 px row at a 62 px pitch: label on the left, status on the right, a
     * progress bar, then action buttons. The snapshots are re-read on every pass, so state changes
     * show without any rebuild.
     */
    private void drawDownloadsSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int rowW = rect.w - 16;
        Rect installAll = new Rect(x, y, Math.min(128, rowW), 18);
        drawButton(context, installAll, class_2561.method_43470("Install / Repair All"), false, false, mouseX, mouseY);
        addVisibleButton(installAll, viewport, this::installAllDownloads);
        y += 24;
        for (CyanSpeechDownloads.Snapshot download : CyanSpeechDownloads.snapshots()) {
            Rect row = new Rect(x, y, rowW, 56);
            boolean hovered = row.contains(mouseX, mouseY);
            context.fill(row.x, row.y, row.x + row.w, row.y + row.h, hovered ? 0x99525252 : ROW_COLOR);
            drawBorder(context, row.x, row.y, row.w, row.h, 0x55333333);
            // Label and status each get half the row width minus 10, never under 20 px. The status
            // is right-aligned by subtracting its measured width.
            context.drawTextWithShadow(field_22793, class_2561.method_43470(truncate(download.label(), Math.max(20, row.w / 2 - 10))), row.x + 6, row.y + 5, TEXT_COLOR);
            String status = truncate(downloadStatus(download), Math.max(20, row.w / 2 - 10));
            context.drawTextWithShadow(field_22793, class_2561.method_43470(status), row.x + row.w - 6 - field_22793.method_1727(status), row.y + 5, MUTED_TEXT_COLOR);
            Rect progress = new Rect(row.x + 6, row.y + 22, row.w - 12, 10);
            drawDownloadProgress(context, progress, download);
            drawDownloadActions(context, row, download, mouseX, mouseY, viewport);
            y += 62;
        }
    }

    /**
     * Existing rows come after the 18 px column header at a 24 px pitch, followed by the draft
     * row. This is the same arithmetic as shorthandsHeight.
     */
    private void drawShorthandsSection(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int gridW = rect.w - 16;
        ShorthandColumns columns = shorthandColumns(gridW);
        drawShorthandHeader(context, x, y, columns);
        y += 18;
        List<CyanSpeechShorthand> shorthands = mod.settings().shorthands();
        for (int index = 0; index < shorthands.size(); index++) {
            drawShorthandRow(context, x, y, columns, index, mouseX, mouseY, viewport);
            y += 24;
        }
        drawShorthandDraftRow(context, x, y, columns, mouseX, mouseY, viewport);
    }

    private void drawShorthandHeader(CyanSpeechQuiltDrawContext context, int x, int y, ShorthandColumns columns) {
        context.fill(x, y, x + columns.total(), y + 17, 0xAA303030);
        drawBorder(context, x, y, columns.total(), 17, 0x66333333);
        drawGridText(context, "Phrase", x, y, columns.phraseW, TEXT_COLOR);
        drawGridText(context, "Translation", x + columns.phraseW, y, columns.translationW, TEXT_COLOR);
        drawGridText(context, "Delete", x + columns.phraseW + columns.translationW, y, columns.deleteW, TEXT_COLOR);
    }

    /**
     * Focus takes priority over hover in the row colour. The X button starts a hold rather than
     * deleting, and the breaking overlay appears only on the row being held.
     */
    private void drawShorthandRow(CyanSpeechQuiltDrawContext context, int x, int y, ShorthandColumns columns, int index, int mouseX, int mouseY, Rect viewport) {
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean focused = shorthandRowFocused(index);
        boolean hovered = row.contains(mouseX, mouseY);
        context.fill(row.x, row.y, row.x + row.w, row.y + row.h, focused ? PANEL_HOVER_COLOR : hovered ? 0x99525252 : ROW_COLOR);
        drawBorder(context, row.x, row.y, row.w, row.h, focused ? BORDER_COLOR : 0x55333333);
        Rect phraseCell = new Rect(x, y, columns.phraseW, 22);
        Rect translationCell = new Rect(phraseCell.x + phraseCell.w, y, columns.translationW, 22);
        Rect deleteCell = new Rect(translationCell.x + translationCell.w, y, columns.deleteW, 22);
        class_342 phraseField = shorthandPhraseFields.get(index);
        class_342 translationField = shorthandTranslationFields.get(index);
        positionShorthandField(phraseField, phraseCell, row, viewport);
        positionShorthandField(translationField, translationCell, row, viewport);
        Rect delete = new Rect(deleteCell.x + (deleteCell.w - 20) / 2, y + 2, 20, 18);
        drawButton(context, delete, class_2561.method_43470("X"), false, true, mouseX, mouseY);
        if (deleteHoldTarget == DeleteTarget.SHORTHAND && deleteHoldIndex == index) {
            drawBreakingOverlay(context, delete, deleteProgress());
        }
        // The click only records the hold. updateDeleteHold removes the row after DELETE_HOLD_MS,
        // and method_25406 before then cancels it.
        addVisibleButton(delete, viewport, () -> beginDelete(DeleteTarget.SHORTHAND, index));
    }

    /**
     * Same layout as a stored row, but the last cell holds a + button. addShorthandDraft ignores
     * the click unless the draft is complete.
     */
    private void drawShorthandDraftRow(CyanSpeechQuiltDrawContext context, int x, int y, ShorthandColumns columns, int mouseX, int mouseY, Rect viewport) {
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean focused = shorthandDraftFocused();
        boolean hovered = row.contains(mouseX, mouseY);
        context.fill(row.x, row.y, row.x + row.w, row.y + row.h, focused ? PANEL_HOVER_COLOR : hovered ? 0x99525252 : ROW_COLOR);
        drawBorder(context, row.x, row.y, row.w, row.h, focused ? BORDER_COLOR : 0x55333333);
        Rect phraseCell = new Rect(x, y, columns.phraseW, 22);
        Rect translationCell = new Rect(phraseCell.x + phraseCell.w, y, columns.translationW, 22);
        Rect addCell = new Rect(translationCell.x + translationCell.w, y, columns.deleteW, 22);
        positionShorthandField(shorthandDraftPhraseField, phraseCell, row, viewport);
        positionShorthandField(shorthandDraftTranslationField, translationCell, row, viewport);
        Rect add = new Rect(addCell.x + (addCell.w - 20) / 2, y + 2, 20, 18);
        drawButton(context, add, class_2561.method_43470("+"), false, false, mouseX, mouseY);
        addVisibleButton(add, viewport, this::addShorthandDraft);
    }

    /**
     * Fits the field inside its cell with a 4 px left and 3 px top inset, at least 20 px wide. A
     * field is shown only when its entire row lies vertically within the viewport, so half-clipped
     * rows show no field.
     */
    private void positionShorthandField(class_342 field, Rect cell, Rect row, Rect viewport) {
        if (field == null) {
            return;
        }
        field.method_55444(Math.max(20, cell.w - 8), 16, cell.x + 4, cell.y + 3);
        field.method_1862(containsVertically(row, viewport));
    }

    private void drawLicenseHeader(CyanSpeechQuiltDrawContext context, int x, int y, LicenseColumns columns) {
        context.fill(x, y, x + columns.total(), y + 17, 0xAA303030);
        drawBorder(context, x, y, columns.total(), 17, 0x66333333);
        drawGridText(context, "Asset", x, y, columns.assetW, TEXT_COLOR);
        drawGridText(context, "Source", x + columns.assetW, y, columns.sourceW, TEXT_COLOR);
        drawGridText(context, "License", x + columns.assetW + columns.sourceW, y, columns.licenseW, TEXT_COLOR);
        drawGridText(context, "Credit", x + columns.assetW + columns.sourceW + columns.licenseW, y, columns.creditW, TEXT_COLOR);
    }

    /**
     * Each cell wraps on its own, starting 3 px into the row. The background stops 2 px short of
     * rowHeight, leaving a gap between rows.
     */
    private void drawLicenseRow(CyanSpeechQuiltDrawContext context, int x, int y, LicenseColumns columns, int rowHeight, CyanSpeechModelLicenses.Entry entry) {
        context.fill(x, y, x + columns.total(), y + rowHeight - 2, ROW_COLOR);
        drawBorder(context, x, y, columns.total(), rowHeight - 2, 0x55333333);
        drawGridTextWrapped(context, entry.asset(), x, y + 3, columns.assetW, TEXT_COLOR);
        drawGridTextWrapped(context, entry.source(), x + columns.assetW, y + 3, columns.sourceW, MUTED_TEXT_COLOR);
        drawGridTextWrapped(context, entry.license(), x + columns.assetW + columns.sourceW, y + 3, columns.licenseW, TEXT_COLOR);
        drawGridTextWrapped(context, entry.credit(), x + columns.assetW + columns.sourceW + columns.licenseW, y + 3, columns.creditW, MUTED_TEXT_COLOR);
    }

    /**
     * Single line, truncated to the cell width minus 8, with 4 px left padding.
     */
    private void drawGridText(CyanSpeechQuiltDrawContext context, String value, int x, int y, int width, int color) {
        context.drawTextWithShadow(field_22793, class_2561.method_43470(truncate(value, width - 8)), x + 4, y + 5, color);
    }

    /**
     * Lines are 10 px apart; licenseRowHeight counts lines from the same wrapText call.
     */
    private void drawGridTextWrapped(CyanSpeechQuiltDrawContext context, String value, int x, int y, int width, int color) {
        List<String> lines = wrapText(value, width - 8);
        for (int index = 0; index < lines.size(); index++) {
            context.drawTextWithShadow(field_22793, class_2561.method_43470(lines.get(index)), x + 4, y + 5 + index * 10, color);
        }
    }

    /**
     * gridW 400 gives a delete column of 48 (12%, kept within 42..56) and a phrase column of
     * 352*42/100 = 147. The translation column takes the remaining 205, so the columns always add
     * up to gridW.
     */
    private ShorthandColumns shorthandColumns(int gridW) {
        int deleteW = clamp(gridW * 12 / 100, 42, 56);
        int phraseW = Math.max(1, (gridW - deleteW) * 42 / 100);
        int translationW = Math.max(1, gridW - phraseW - deleteW);
        return new ShorthandColumns(phraseW, translationW, deleteW);
    }

    /**
     * gridW 400 gives columns of 92, 100 and 64. The credit column takes the remaining 144, so
     * rounding never leaves a gap at the right edge.
     */
    private LicenseColumns licenseColumns(int gridW) {
        int assetW = Math.max(1, gridW * 23 / 100);
        int sourceW = Math.max(1, gridW * 25 / 100);
        int licenseW = Math.max(1, gridW * 16 / 100);
        int creditW = Math.max(1, gridW - assetW - sourceW - licenseW);
        return new LicenseColumns(assetW, sourceW, licenseW, creditW);
    }

    /**
     * The height follows whichever cell wraps most. Three lines give 12+30 = 42, while a single
     * line gives 22, which is raised to the 32 px minimum.
     */
    private int licenseRowHeight(CyanSpeechModelLicenses.Entry entry, LicenseColumns columns) {
        int lines = Math.max(
                Math.max(wrapText(entry.asset(), columns.assetW - 8).size(), wrapText(entry.source(), columns.sourceW - 8).size()),
                Math.max(wrapText(entry.license(), columns.licenseW - 8).size(), wrapText(entry.credit(), columns.creditW - 8).size())
        );
        return Math.max(32, 12 + lines * 10);
    }

    /**
     * Splits text into lines no wider than maxWidth, preferring to break at spaces. Null or blank
     * input gives a single empty line, so callers always draw at least one line.
     */
    private List<String> wrapText(String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return List.of("");
        }
        // A width of zero or less returns the text unwrapped instead of emitting one character per
        // line.
        if (maxWidth <= 0) {
            return List.of(value);
        }
        List<String> lines = new ArrayList<>();
        String remaining = value.trim();
        while (!remaining.isEmpty()) {
            int end = remaining.length();
            // Shrinks the prefix one character at a time until the prefix fits.
            while (end > 0 && field_22793.method_1727(remaining.substring(0, end)) > maxWidth) {
                end--;
            }
            // A single character wider than maxWidth still becomes its own line, so each loop
            // iteration consumes at least one character.
            if (end <= 0) {
                end = 1;
            }
            int breakAt = end;
            // Looks for a space only when the remaining text did not fit whole. lastIndexOf from
            // end also finds a space sitting just after the fitting prefix. If "alpha be" is the
            // longest fitting prefix of "alpha beta", the space at 5 yields "alpha" and leaves
            // "beta".
            if (end < remaining.length()) {
                int space = remaining.lastIndexOf(' ', end);
                if (space > 0) {
                    breakAt = space;
                }
            }
            String line = remaining.substring(0, breakAt).trim();
            if (line.isEmpty()) {
                line = remaining.substring(0, end);
                breakAt = end;
            }
            lines.add(line);
            // The trim drops the space the break landed on.
            remaining = remaining.substring(Math.min(remaining.length(), breakAt)).trim();
        }
        return lines;
    }

    /**
     * Columns of 180 px with one 10 px gap credited: a 596 px section gives (580+10)/180 = 3, and
     * the count is held to 1..3.
     */
    private int effectColumns(int sectionW) {
        return clamp((Math.max(1, sectionW - 16) + 10) / 180, 1, 3);
    }

    /**
     * Mirrors drawPreviewSection's wrap rule: n buttons fit when n*buttonW plus (n-1)*8 stays
     * within columnW.
     */
    private int previewButtonsPerRow(int sectionW) {
        int columnW = Math.max(1, sectionW - 16);
        int buttonW = Math.max(78, Math.min(112, (columnW - 16) / 3));
        return Math.max(1, (columnW + 8) / (buttonW + 8));
    }

    /**
     * Draws the label on the left and the signed value, formatted with two decimals such as +0.50,
     * on the right. The track sits 13 px below, and a hit rect is registered when the track is
     * visible.
     */
    private int drawSlider(CyanSpeechQuiltDrawContext context, int x, int y, int width, CyanSpeechVoiceEffects.Control control, int mouseX, int mouseY, Rect viewport) {
        double value = mod.settings().effects().value(control.id());
        String valueText = String.format(Locale.ROOT, "%+.2f", value);
        context.drawTextWithShadow(field_22793, class_2561.method_43470(control.label()), x, y, TEXT_COLOR);
        context.drawTextWithShadow(field_22793, class_2561.method_43470(valueText), x + width - field_22793.method_1727(valueText), y, MUTED_TEXT_COLOR);
        Rect track = new Rect(x, y + 13, width, 8);
        boolean hovered = track.contains(mouseX, mouseY);
        context.fill(track.x, track.y + 2, track.x + track.w, track.y + 6, hovered ? 0xAA4A4A4A : 0xAA2A2A2A);
        int minX = track.x;
        int maxX = track.x + track.w;
        int zeroX = valueToSliderX(track, control, 0.0);
        int valueX = valueToSliderX(track, control, value);
        // When the control's minimum is negative, the fill runs between the zero mark and the
        // value, so -0.5 on a -1..1 control fills leftward from the centre. Otherwise the fill
        // runs from the left edge.
        int fillStart = control.min() < 0.0 ? Math.min(zeroX, valueX) : minX;
        int fillEnd = control.min() < 0.0 ? Math.max(zeroX, valueX) : valueX;
        context.fill(fillStart, track.y + 2, fillEnd, track.y + 6, 0xDD6DD6D8);
        if (control.min() < 0.0) {
            context.fill(zeroX, track.y, zeroX + 1, track.y + track.h, 0xAA9AE9EA);
        }
        // The 6 px knob is centred on the value and clamped to stay inside the track.
        Rect knob = new Rect(clamp(valueX - 3, minX, maxX - 6), track.y, 6, track.h);
        context.fill(knob.x, knob.y, knob.x + knob.w, knob.y + knob.h, 0xFFE0FFFF);
        drawBorder(context, knob.x, knob.y, knob.w, knob.h, BORDER_COLOR);
        addVisibleSlider(track, viewport, control);
        return y + 20;
    }

    private int drawMetaLine(CyanSpeechQuiltDrawContext context, String key, String value, int x, int y, int width) {
        context.drawTextWithShadow(field_22793, class_2561.method_43470(key + ": " + truncate(value, width - 50)), x, y, MUTED_TEXT_COLOR);
        return y + 12;
    }

    /**
     * The label is prefixed with ON or OFF; the returned y leaves no gap, so callers add their own
     * spacing.
     */
    private int drawToggle(CyanSpeechQuiltDrawContext context, int x, int y, int width, String label, boolean enabled, int mouseX, int mouseY, Runnable action, Rect viewport) {
        Rect rect = new Rect(x, y, width, 20);
        drawButton(context, rect, class_2561.method_43470((enabled ? "ON  " : "OFF ") + label), enabled, false, mouseX, mouseY);
        addVisibleButton(rect, viewport, action);
        return y + 20;
    }

    /**
     * Draws a full-screen dim, the panel, a Close button, the search field, sortable column
     * headers, the scrolled voice rows and then the colour picker. Because popupButtonStart was
     * recorded earlier, all of these buttons are tested in this order.
     */
    private void drawVoicePopup(CyanSpeechQuiltDrawContext context, int mouseX, int mouseY) {
        Rect popup = popupRect();
        context.fill(0, 0, field_22789, field_22790, 0x99000000);
        drawPanel(context, popup.x, popup.y, popup.w, popup.h);
        context.drawTextWithShadow(field_22793, class_2561.method_43470("Voice Selector"), popup.x + 10, popup.y + 9, TEXT_COLOR);
        Rect close = new Rect(popup.x + popup.w - 58, popup.y + 6, 48, 18);
        drawButton(context, close, class_2561.method_43470("Close"), false, false, mouseX, mouseY);
        uiButtons.add(new UiButton(close, () -> {
            voicePopupOpen = false;
            starColorPopupVoiceId = null;
        }));
        if (voiceSearchField != null) {
            voiceSearchField.method_55444(Math.max(80, popup.w - 20), 18, popup.x + 10, popup.y + 31);
            voiceSearchField.method_1862(true);
        }
        List<CyanSpeechVoiceCatalog.Voice> voices = filteredVoices();
        int headerY = popup.y + 56;
        int listTop = headerY + 20;
        // The list runs from 20 px below the headers to 10 px above the popup's bottom, with rows
        // at a 24 px pitch.
        int listBottom = popup.y + popup.h - 10;
        int rowH = 24;
        int x = popup.x + 10;
        VoiceColumns columns = voiceColumns(popup.w - 20);
        drawHeaderButton(context, new Rect(x, headerY, columns.starW, 18), "Star", VoiceSort.STARRED, mouseX, mouseY);
        drawHeaderButton(context, new Rect(x + columns.starW, headerY, columns.labelW, 18), "Label", VoiceSort.LABEL, mouseX, mouseY);
        drawHeaderButton(context, new Rect(x + columns.starW + columns.labelW, headerY, columns.idW, 18), "ID", VoiceSort.ID, mouseX, mouseY);
        drawHeaderButton(context, new Rect(x + columns.starW + columns.labelW + columns.idW, headerY, columns.speakerW, 18), "Speaker", VoiceSort.SPEAKER, mouseX, mouseY);
        context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470("Preview"), x + columns.starW + columns.labelW + columns.idW + columns.speakerW + columns.previewW / 2, headerY + 5, MUTED_TEXT_COLOR);
        // This is where the list scroll gets its upper bound. Thirty voices need 720 px, so a 300
        // px list allows scrolling up to 420; method_25401 only enforces the floor of 0.
        int maxScroll = Math.max(0, voices.size() * rowH - (listBottom - listTop));
        voicePopupScroll = clamp(voicePopupScroll, 0, maxScroll);
        drawListFrame(context, popup.x + 8, listTop - 2, popup.w - 16, listBottom - listTop + 4);
        Rect viewport = new Rect(popup.x + 10, listTop, popup.w - 20, listBottom - listTop);
        context.enableScissor(viewport.x, viewport.y, viewport.x + viewport.w, viewport.y + viewport.h);
        for (int i = 0; i < voices.size(); i++) {
            CyanSpeechVoiceCatalog.Voice voice = voices.get(i);
            int rowY = listTop + i * rowH - voicePopupScroll;
            // Only rows overlapping the list area are drawn and registered. Partly visible rows
            // are clipped by the scissor.
            if (rowY + rowH >= listTop && rowY <= listBottom) {
                drawVoicePopupRow(context, voice, x, rowY, columns, mouseX, mouseY, viewport);
            }
        }
        context.disableScissor();
        // The picker is drawn last so it covers the rows and its swatches are registered after
        // them.
        drawStarColorPopup(context, mouseX, mouseY);
    }

    /**
     * The active column shows ^ for ascending or v for descending, and clicking a header calls
     * toggleSort.
     */
    private void drawHeaderButton(CyanSpeechQuiltDrawContext context, Rect rect, String label, VoiceSort sort, int mouseX, int mouseY) {
        String suffix = voiceSort == sort ? (sortAscending ? " ^" : " v") : "";
        drawButton(context, rect, class_2561.method_43470(label + suffix), voiceSort == sort, false, mouseX, mouseY);
        uiButtons.add(new UiButton(rect, () -> toggleSort(sort)));
    }

    /**
     * A row is highlighted when its speaker seed equals the current voice's seed.
     */
    private void drawVoicePopupRow(CyanSpeechQuiltDrawContext context, CyanSpeechVoiceCatalog.Voice voice, int x, int y, VoiceColumns columns, int mouseX, int mouseY, Rect viewport) {
        boolean selected = currentVoice().speakerSeed() == voice.speakerSeed();
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean hovered = row.contains(mouseX, mouseY);
        context.fill(row.x, row.y, row.x + row.w, row.y + row.h, selected ? PANEL_HOVER_COLOR : hovered ? 0x99525252 : ROW_COLOR);
        drawBorder(context, row.x, row.y, row.w, row.h, selected ? BORDER_COLOR : 0x55333333);
        Rect starCell = new Rect(x, y, columns.starW, 22);
        Rect labelCell = new Rect(starCell.x + starCell.w, y, columns.labelW, 22);
        Rect idCell = new Rect(labelCell.x + labelCell.w, y, columns.idW, 22);
        Rect speakerCell = new Rect(idCell.x + idCell.w, y, columns.speakerW, 22);
        Rect previewCell = new Rect(speakerCell.x + speakerCell.w, y, columns.previewW, 22);
        int starButtonW = Math.max(18, Math.min(30, starCell.w - 8));
        Rect star = new Rect(starCell.x + (starCell.w - starButtonW) / 2, y + 2, starButtonW, 18);
        drawStarButton(context, star, voice, mouseX, mouseY);
        // The star gets a left-click toggle here and a right-click entry below. Both are
        // registered before the row's select area.
        addVisibleButton(star, viewport, () -> toggleStarred(voice.id()));
        addVisibleStarButton(star, viewport, voice.id());
        drawCellText(context, voice.label(), labelCell, TEXT_COLOR);
        drawCenteredCellText(context, voice.id(), idCell, MUTED_TEXT_COLOR);
        drawCenteredCellText(context, Integer.toString(voice.speakerSeed()), speakerCell, MUTED_TEXT_COLOR);
        int previewButtonW = Math.max(42, Math.min(58, previewCell.w - 8));
        Rect preview = new Rect(previewCell.x + (previewCell.w - previewButtonW) / 2, y + 2, previewButtonW, 18);
        drawButton(context, preview, class_2561.method_43470("Play"), false, false, mouseX, mouseY);
        // The select area spans only the label, id and speaker cells, so clicks on the star or
        // Play never select the voice. Selecting stores speakerVoiceId and closes both the popup
        // and the picker.
        addVisibleButton(new Rect(labelCell.x, y, labelCell.w + idCell.w + speakerCell.w, 22), viewport, () -> {
            setSettings(mod.settings().withVoiceModel(voice.speakerVoiceId()));
            voicePopupOpen = false;
            starColorPopupVoiceId = null;
        });
        addVisibleButton(preview, viewport, () -> preview(voice.speakerVoiceId(), previewPhraseFor(voice)));
    }

    /**
     * A 600 px row gives star 48, id 120, speaker 84 and preview 66, each percentage clamped to
     * its range. The label column takes the remaining 282, at least 1 px.
     */
    private VoiceColumns voiceColumns(int rowW) {
        int starW = clamp(rowW * 9 / 100, 32, 48);
        int idW = clamp(rowW * 20 / 100, 62, 124);
        int speakerW = clamp(rowW * 14 / 100, 48, 84);
        int previewW = clamp(rowW * 12 / 100, 50, 66);
        int labelW = Math.max(1, rowW - starW - idW - speakerW - previewW);
        return new VoiceColumns(starW, labelW, idW, speakerW, previewW);
    }

    private void drawCellText(CyanSpeechQuiltDrawContext context, String value, Rect cell, int color) {
        context.drawTextWithShadow(field_22793, class_2561.method_43470(truncate(value, cell.w - 8)), cell.x + 4, cell.y + 7, color);
    }

    private void drawCenteredCellText(CyanSpeechQuiltDrawContext context, String value, Rect cell, int color) {
        context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470(truncate(value, cell.w - 8)), cell.x + cell.w / 2, cell.y + 7, color);
    }

    /**
     * A starred voice gets one glyph and a border in its chosen colour; an unstarred voice gets
     * the other glyph in muted text.
     */
    private void drawStarButton(CyanSpeechQuiltDrawContext context, Rect rect, CyanSpeechVoiceCatalog.Voice voice, int mouseX, int mouseY) {
        CyanSpeechVoicePreferences preferences = mod.settings().voicePreferences();
        boolean starred = preferences.isStarred(voice.id());
        boolean hovered = rect.contains(mouseX, mouseY);
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, hovered ? 0x99525252 : 0xAA373737);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, starred ? preferences.starColor(voice.id()) : 0xAA111111);
        String star = starred ? "\u2605" : "\u2606";
        int color = starred ? preferences.starColor(voice.id()) : MUTED_TEXT_COLOR;
        context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470(star), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2 + 1, color);
    }

    /**
     * The picker draws a 5 by 5 grid matching the 25 STAR_COLORS. Its buttons are registered after
     * the list buttons, and a click inside the picker is tested from starColorButtonStart, so a
     * list button hidden beneath the picker is skipped.
     */
    private void drawStarColorPopup(CyanSpeechQuiltDrawContext context, int mouseX, int mouseY) {
        if (starColorPopupVoiceId == null) {
            return;
        }
        starColorButtonStart = uiButtons.size();
        Rect picker = starColorPopupRect();
        drawPanel(context, picker.x, picker.y, picker.w, picker.h);
        int cell = 18;
        int gap = 3;
        int startX = picker.x + 6;
        int startY = picker.y + 6;
        int activeColor = mod.settings().voicePreferences().starColor(starColorPopupVoiceId);
        for (int index = 0; index < STAR_COLORS.length; index++) {
            int color = STAR_COLORS[index];
            int column = index % 5;
            int row = index / 5;
            Rect swatch = new Rect(startX + column * (cell + gap), startY + row * (cell + gap), cell, cell);
            // Compares only the low 24 bits, so the stored colour matches its swatch whatever
            // alpha it carries.
            boolean active = (activeColor & 0x00FFFFFF) == (color & 0x00FFFFFF);
            boolean hovered = swatch.contains(mouseX, mouseY);
            context.fill(swatch.x, swatch.y, swatch.x + swatch.w, swatch.y + swatch.h, hovered ? 0x99525252 : 0xAA202020);
            drawBorder(context, swatch.x, swatch.y, swatch.w, swatch.h, active ? BORDER_COLOR : 0xAA111111);
            context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470("\u2605"), swatch.x + swatch.w / 2, swatch.y + 5, color);
            // Reads starColorPopupVoiceId when clicked, before clearing it, so the colour goes to
            // the voice the picker was opened for.
            uiButtons.add(new UiButton(swatch, () -> {
                setSettings(mod.settings().withVoiceStarColor(starColorPopupVoiceId, color));
                starColorPopupVoiceId = null;
            }));
        }
    }

    /**
     * Filters the catalog by the trimmed, lower-cased search text, then sorts by the chosen
     * column, reversing the comparator for descending.
     */
    private List<CyanSpeechVoiceCatalog.Voice> filteredVoices() {
        String query = voiceSearchField == null ? "" : voiceSearchField.method_1882().trim().toLowerCase(Locale.ROOT);
        Comparator<CyanSpeechVoiceCatalog.Voice> comparator = switch (voiceSort) {
            // false orders before true, so starred voices come first, with ties broken by speaker
            // seed.
            case STARRED -> Comparator
                    .comparing((CyanSpeechVoiceCatalog.Voice voice) -> !mod.settings().voicePreferences().isStarred(voice.id()))
                    .thenComparingInt(CyanSpeechVoiceCatalog.Voice::speakerSeed);
            case LABEL -> Comparator.comparing(voice -> voice.label().toLowerCase(Locale.ROOT));
            case ID -> Comparator.comparing(CyanSpeechVoiceCatalog.Voice::id);
            case SPEAKER -> Comparator.comparingInt(CyanSpeechVoiceCatalog.Voice::speakerSeed);
        };
        if (!sortAscending) {
            comparator = comparator.reversed();
        }
        return CyanSpeechVoiceCatalog.voices().stream()
                .filter(voice -> matches(voice, query))
                .sorted(comparator)
                .toList();
    }

    /**
     * Every whitespace-separated term must match. "star 12" keeps only starred voices whose label,
     * id, libriTtsSpeakerId or seed contains 12.
     */
    private boolean matches(CyanSpeechVoiceCatalog.Voice voice, String query) {
        if (query.isBlank()) {
            return true;
        }
        for (String term : query.split("\\s+")) {
            if (!matchesTerm(voice, term)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesTerm(CyanSpeechVoiceCatalog.Voice voice, String term) {
        boolean starred = mod.settings().voicePreferences().isStarred(voice.id());
        // Keyword terms test star state only and never match text, so typing star cannot find a
        // label containing star.
        if (term.equals("starred") || term.equals("star") || term.equals("favorite") || term.equals("favourite")) {
            return starred;
        }
        if (term.equals("unstarred") || term.equals("unfavorite") || term.equals("unfavourite")) {
            return !starred;
        }
        // The seed is matched as a decimal substring, so 12 also matches 112 and 120.
        return voice.label().toLowerCase(Locale.ROOT).contains(term)
                || voice.id().toLowerCase(Locale.ROOT).contains(term)
                || voice.libriTtsSpeakerId().toLowerCase(Locale.ROOT).contains(term)
                || Integer.toString(voice.speakerSeed()).contains(term);
    }

    /**
     * Clicking the active column flips direction; clicking a new column selects it in ascending
     * order. Both reset the list to the top.
     */
    private void toggleSort(VoiceSort sort) {
        if (voiceSort == sort) {
            sortAscending = !sortAscending;
        } else {
            voiceSort = sort;
            sortAscending = true;
        }
        voicePopupScroll = 0;
    }

    /**
     * Dispatches a press. A right click on a popup star opens the colour picker. A left click is
     * tested against popup rules, slider tracks and then buttons, in that order. Anything
     * unhandled goes to the superclass.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        // Only the first star under the pointer counts. A right click elsewhere falls through to
        // the superclass.
        if (voicePopupOpen && click.comp_4800().comp_4801() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            for (UiStarButton button : List.copyOf(uiStarButtons)) {
                if (button.rect().contains(mouseX, mouseY)) {
                    starColorPopupVoiceId = button.voiceId();
                    starColorPopupX = mouseX;
                    starColorPopupY = mouseY;
                    return true;
                }
            }
        }
        if (click.comp_4800().comp_4801() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int startIndex = 0;
            if (voicePopupOpen) {
                // A click outside both the popup and any open picker closes both and is consumed,
                // so nothing underneath receives it.
                if (!popupRect().contains(mouseX, mouseY) && (starColorPopupVoiceId == null || !starColorPopupRect().contains(mouseX, mouseY))) {
                    voicePopupOpen = false;
                    starColorPopupVoiceId = null;
                    return true;
                }
                startIndex = popupButtonStart;
                // The colour picker lies over the voice rows, so a click inside it goes to its swatches
                // first.
                if (starColorPopupVoiceId != null && starColorPopupRect().contains(mouseX, mouseY)) {
                    startIndex = starColorButtonStart;
                }
            } else {
                // With no popup, slider tracks are tested before buttons and capture the slider
                // for dragging.
                for (UiSlider slider : List.copyOf(uiSliders)) {
                    if (slider.rect().contains(mouseX, mouseY)) {
                        activeSlider = slider;
                        setEffectFromSlider(slider, mouseX);
                        return true;
                    }
                }
            }
            // Iterates a copy so the list stays fixed while an action runs; the first matching
            // rect wins.
            List<UiButton> buttons = List.copyOf(uiButtons);
            for (int index = startIndex; index < buttons.size(); index++) {
                UiButton button = buttons.get(index);
                if (button.rect().contains(mouseX, mouseY)) {
                    button.action().run();
                    return true;
                }
            }
            // A click that hits no button and falls outside the picker closes the picker.
            if (starColorPopupVoiceId != null && !starColorPopupRect().contains(mouseX, mouseY)) {
                starColorPopupVoiceId = null;
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    /**
     * While a slider is captured and the left button is reported, each callback sets the effect
     * from the pointer's x, clamped to the track.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (activeSlider != null && click.comp_4800().comp_4801() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            setEffectFromSlider(activeSlider, (int) click.comp_4798());
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    /**
     * Ends any slider drag and abandons any delete hold that has not finished yet.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        activeSlider = null;
        deleteHoldTarget = DeleteTarget.NONE;
        deleteHoldIndex = -1;
        return super.method_25406(click);
    }

    /**
     * Each scroll unit moves 18 px, and a positive verticalAmount scrolls toward the top. The
     * popup takes the scroll when the pointer is over it. Only the floor is applied here; the draw
     * methods apply the upper bounds.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (voicePopupOpen) {
            Rect popup = popupRect();
            if (popup.contains((int) mouseX, (int) mouseY)) {
                voicePopupScroll = Math.max(0, voicePopupScroll - (int) Math.round(verticalAmount * 18.0));
                return true;
            }
        }
        Rect panel = contentPanel();
        if (panel.contains((int) mouseX, (int) mouseY)) {
            mainScroll = Math.max(0, mainScroll - (int) Math.round(verticalAmount * 18.0));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Every settings change in this screen goes through this one call.
     */
    private void setSettings(CyanSpeechSettings settings) {
        mod.updateSettings(settings);
    }

    /**
     * Set.add returns false when the id is already present, so one call either collapses or
     * expands. The scroll resets because the layout heights change.
     */
    private void toggleSection(String sectionId) {
        if (!collapsedSections.add(sectionId)) {
            collapsedSections.remove(sectionId);
        }
        mainScroll = 0;
    }

    /**
     * Replaces one entry in a copy of the list and stores the whole list. Out-of-range indexes are
     * ignored. The row count stays the same, so no rebuild is needed.
     */
    private void updateShorthand(int index, String phrase, String translation) {
        List<CyanSpeechShorthand> shorthands = new ArrayList<>(mod.settings().shorthands());
        if (index < 0 || index >= shorthands.size()) {
            return;
        }
        shorthands.set(index, new CyanSpeechShorthand(phrase, translation));
        setSettings(mod.settings().withShorthands(shorthands));
    }

    /**
     * Ignores a draft that is not complete(). Otherwise it appends the draft, clears the draft
     * fields and rebuilds, so the new row gets its own field pair.
     */
    private void addShorthandDraft() {
        if (shorthandDraftPhraseField == null || shorthandDraftTranslationField == null) {
            return;
        }
        CyanSpeechShorthand shorthand = new CyanSpeechShorthand(shorthandDraftPhraseField.method_1882(), shorthandDraftTranslationField.method_1882());
        if (!shorthand.complete()) {
            return;
        }
        List<CyanSpeechShorthand> shorthands = new ArrayList<>(mod.settings().shorthands());
        shorthands.add(shorthand);
        setSettings(mod.settings().withShorthands(shorthands));
        shorthandDraftPhraseField.method_1852("");
        shorthandDraftTranslationField.method_1852("");
        method_25426();
    }

    /**
     * Removes a shorthand and rebuilds the fields so the lists match the shorter settings list; an
     * out-of-range index changes nothing.
     */
    private void deleteShorthand(int index) {
        List<CyanSpeechShorthand> shorthands = new ArrayList<>(mod.settings().shorthands());
        if (index < 0 || index >= shorthands.size()) {
            return;
        }
        shorthands.remove(index);
        setSettings(mod.settings().withShorthands(shorthands));
        // The rebuild makes the draft and search fields anew and empty, so their text is
        // carried over.
        String draftPhrase = shorthandDraftPhraseField.method_1882();
        String draftTranslation = shorthandDraftTranslationField.method_1882();
        String search = voiceSearchField.method_1882();
        method_25426();
        shorthandDraftPhraseField.method_1852(draftPhrase);
        shorthandDraftTranslationField.method_1852(draftTranslation);
        voiceSearchField.method_1852(search);
    }

    /**
     * True when either field of the row reports method_25370; the index is bounds-checked first.
     */
    private boolean shorthandRowFocused(int index) {
        return index >= 0 && index < shorthandPhraseFields.size()
                && (shorthandPhraseFields.get(index).method_25370() || shorthandTranslationFields.get(index).method_25370());
    }

    private boolean shorthandDraftFocused() {
        return (shorthandDraftPhraseField != null && shorthandDraftPhraseField.method_25370())
                || (shorthandDraftTranslationField != null && shorthandDraftTranslationField.method_25370());
    }

    /**
     * Records the row and the start time; the hold completes in updateDeleteHold only if
     * method_25406 does not reset it first.
     */
    private void beginDelete(DeleteTarget target, int index) {
        deleteHoldTarget = target;
        deleteHoldIndex = index;
        deleteHoldStartedMs = System.currentTimeMillis();
    }

    /**
     * Called at the start of each method_25394 pass. Once progress reaches 1.0, the held row is
     * deleted before anything is drawn, and then the hold is cleared so it fires once.
     */
    private void updateDeleteHold() {
        if (deleteHoldTarget == DeleteTarget.NONE || deleteHoldIndex < 0 || deleteProgress() < 1.0) {
            return;
        }
        if (deleteHoldTarget == DeleteTarget.SHORTHAND) {
            deleteShorthand(deleteHoldIndex);
        }
        deleteHoldTarget = DeleteTarget.NONE;
        deleteHoldIndex = -1;
    }

    /**
     * Elapsed hold time as a fraction of DELETE_HOLD_MS, capped at 1.0; 500 ms gives 0.5. It
     * returns 0 when no hold is in progress.
     */
    private double deleteProgress() {
        if (deleteHoldTarget == DeleteTarget.NONE || deleteHoldIndex < 0) {
            return 0.0;
        }
        return Math.min(1.0, (System.currentTimeMillis() - deleteHoldStartedMs) / (double) DELETE_HOLD_MS);
    }

    /**
     * Toggles the star through a new preferences object stored with the settings.
     */
    private void toggleStarred(String voiceId) {
        setSettings(mod.settings().withVoicePreferences(mod.settings().voicePreferences().toggleStarred(voiceId)));
    }

    /**
     * Failures are reported through sendActionBarMessage with the exception's message.
     */
    private void preview(String voiceId, String phrase) {
        mod.previewVoice(voiceId, phrase, failure -> sendActionBarMessage("§ecyanspeech playback failed: " + failure.getMessage()));
    }

    /**
     * floorMod keeps the index non-negative, so seed 7 and seed -3 both pick index 2.
     */
    private String previewPhraseFor(CyanSpeechVoiceCatalog.Voice voice) {
        return PREVIEW_PHRASES.get(Math.floorMod(voice.speakerSeed(), PREVIEW_PHRASES.size()));
    }

    /**
     * Falls back to the catalog default when the stored model matches no voice.
     */
    private CyanSpeechVoiceCatalog.Voice currentVoice() {
        return CyanSpeechVoiceCatalog.find(mod.settings().voiceModel()).orElse(CyanSpeechVoiceCatalog.defaultVoice());
    }

    /**
     * Reaches the cyankeys screen through reflection, which gives no compile-time dependency on
     * that mod. Any ReflectiveOperationException, including one thrown inside the invoked methods,
     * becomes an action-bar message instead of an error.
     */
    private void openKeybinds() {
        try {
            Class<?> screensClass = Class.forName("dev.brinonix.cyankeys.platform.quilt.CyanKeysQuiltScreens");
            Class<?> modClass = Class.forName("dev.brinonix.cyankeys.CyanKeysMod");
            Method modMethod = screensClass.getDeclaredMethod("mod");
            modMethod.setAccessible(true);
            Object keysMod = modMethod.invoke(null);
            Method openMethod = screensClass.getDeclaredMethod("open", CyanScreen.class, modClass);
            openMethod.setAccessible(true);
            openMethod.invoke(null, new CyanConfigScreen("cyankeys"), keysMod);
        } catch (ReflectiveOperationException ex) {
            sendActionBarMessage("§ecyankeys settings are not available in this client");
        }
    }

    /**
     * Sends nothing when field_1724 is null.
     */
    private void sendActionBarMessage(String message) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    /**
     * Registers the button only when it overlaps the viewport, so controls scrolled entirely out
     * cannot be clicked. A partly visible control registers its full rect.
     */
    private void addVisibleButton(Rect rect, Rect viewport, Runnable action) {
        if (intersects(rect, viewport)) {
            uiButtons.add(new UiButton(rect, action));
        }
    }

    private void addVisibleSlider(Rect rect, Rect viewport, CyanSpeechVoiceEffects.Control control) {
        if (intersects(rect, viewport)) {
            uiSliders.add(new UiSlider(rect, control));
        }
    }

    private void addVisibleStarButton(Rect rect, Rect viewport, String voiceId) {
        if (intersects(rect, viewport)) {
            uiStarButtons.add(new UiStarButton(rect, voiceId));
        }
    }

    /**
     * A progress of 0 or more fills that fraction of the bar. A negative progress while
     * DOWNLOADING shows a moving marker, and any other state shows an empty bar. The text is drawn
     * on top in either case.
     */
    private void drawDownloadProgress(CyanSpeechQuiltDrawContext context, Rect rect, CyanSpeechDownloads.Snapshot download) {
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xAA161616);
        double progress = download.progress();
        if (progress >= 0.0) {
            int filled = (int) Math.round(rect.w * progress);
            context.fill(rect.x, rect.y, rect.x + filled, rect.y + rect.h, 0xCC6DD6D8);
        } else if (download.state() == CyanSpeechDownloads.State.DOWNLOADING) {
            int markerW = Math.max(10, rect.w / 5);
            // The marker moves 1 px every 12 ms and wraps over the width plus its own width. A 200
            // px bar has a 40 px marker and repeats every 240 px, which is 2880 ms; the fill is
            // clipped to the bar.
            int markerX = rect.x + (int) ((System.currentTimeMillis() / 12L) % Math.max(1, rect.w + markerW)) - markerW;
            context.fill(Math.max(rect.x, markerX), rect.y, Math.min(rect.x + rect.w, markerX + markerW), rect.y + rect.h, 0x886DD6D8);
        }
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, 0x55333333);
        String text = downloadProgress(download);
        context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470(truncate(text, rect.w - 8)), rect.x + rect.w / 2, rect.y + 1, TEXT_COLOR);
    }

    /**
     * Buttons are placed right to left from the row's right edge, and only the actions the
     * snapshot allows appear.
     */
    private void drawDownloadActions(CyanSpeechQuiltDrawContext context, Rect row, CyanSpeechDownloads.Snapshot download, int mouseX, int mouseY, Rect viewport) {
        int x = row.x + row.w - 6;
        int y = row.y + 36;
        if (download.canCancel()) {
            x = drawDownloadAction(context, x, y, "Cancel", true, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.cancel(download.id()));
        }
        if (download.canStop()) {
            x = drawDownloadAction(context, x, y, "Stop", true, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.stop(download.id()));
        }
        if (download.canPause()) {
            x = drawDownloadAction(context, x, y, "Pause", false, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.pause(download.id()));
        }
        if (download.canResume()) {
            x = drawDownloadAction(context, x, y, "Play", false, mouseX, mouseY, viewport, () -> CyanSpeechDownloads.resume(download.id()));
        }
        if (download.canDownload()) {
            drawDownloadAction(context, x, y, "Download", false, mouseX, mouseY, viewport, () -> startDownload(download));
        }
    }

    /**
     * Returns the new right edge 4 px left of this button, so the next action sits beside it.
     */
    private int drawDownloadAction(CyanSpeechQuiltDrawContext context, int rightX, int y, String label, boolean danger, int mouseX, int mouseY, Rect viewport, Runnable action) {
        int buttonW = Math.max(44, field_22793.method_1727(label) + 14);
        Rect button = new Rect(rightX - buttonW, y, buttonW, 16);
        drawButton(context, button, class_2561.method_43470(label), false, danger, mouseX, mouseY);
        addVisibleButton(button, viewport, action);
        return button.x - 4;
    }

    /**
     * retry is called before prepareDownload for the same id, and failures are reported in the
     * action bar.
     */
    private void startDownload(CyanSpeechDownloads.Snapshot download) {
        CyanSpeechDownloads.retry(download.id());
        mod.prepareDownload(download.id(), failure -> sendActionBarMessage("§ecyanspeech download failed: " + failure.getMessage()));
    }

    private void installAllDownloads() {
        mod.prepareDownloads(failure -> sendActionBarMessage("§ecyanspeech installation failed: " + failure.getMessage()));
    }

    /**
     * Shows "state - message" unless the message is blank or only repeats the state label.
     */
    private String downloadStatus(CyanSpeechDownloads.Snapshot download) {
        String status = download.state().label();
        String message = download.message();
        if (message != null && !message.isBlank() && !message.equals(status)) {
            return status + " - " + message;
        }
        return status;
    }

    /**
     * Prefers read/total bytes, then read bytes alone, then the target name, and finally the
     * source.
     */
    private String downloadProgress(CyanSpeechDownloads.Snapshot download) {
        if (download.totalBytes() > 0L) {
            return formatBytes(download.bytesRead()) + " / " + formatBytes(download.totalBytes());
        }
        if (download.bytesRead() > 0L) {
            return formatBytes(download.bytesRead());
        }
        String target = download.targetName();
        if (target != null && !target.isBlank()) {
            return target;
        }
        return download.source();
    }

    /**
     * Divides by 1024 until the value drops under 1024 or the unit reaches GB. 1536 gives 1.5 KB,
     * 1000 stays as 1000 B, and a negative count gives ?.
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
     * Maps the pointer's x onto the control's range. On a track at x 100 with width 200 and range
     * -1..1, a pointer at 150 gives ratio 0.25 and the value -0.5, which is rounded before it is
     * stored.
     */
    private void setEffectFromSlider(UiSlider slider, int mouseX) {
        double range = slider.control().max() - slider.control().min();
        double ratio = clamp(mouseX - slider.rect().x, 0, slider.rect().w) / (double) Math.max(1, slider.rect().w);
        double value = slider.control().min() + range * ratio;
        setSettings(mod.settings().withVoiceEffect(slider.control().id(), roundSliderValue(value)));
    }

    /**
     * The inverse of setEffectFromSlider: 0 on a -1..1 control over 200 px lands 100 px in. Values
     * outside the range are pinned to the track ends.
     */
    private int valueToSliderX(Rect track, CyanSpeechVoiceEffects.Control control, double value) {
        double ratio = (value - control.min()) / (control.max() - control.min());
        return track.x + (int) Math.round(clamp(ratio, 0.0, 1.0) * track.w);
    }

    /**
     * Rounds to two decimals, so 0.456 becomes 0.46, matching the two decimals the slider shows.
     */
    private double roundSliderValue(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private void drawPanel(CyanSpeechQuiltDrawContext context, int x, int y, int panelWidth, int panelHeight) {
        context.fill(x, y, x + panelWidth, y + panelHeight, PANEL_COLOR);
        drawBorder(context, x, y, panelWidth, panelHeight, 0x66333333);
    }

    private void drawListFrame(CyanSpeechQuiltDrawContext context, int x, int y, int panelWidth, int panelHeight) {
        context.fill(x, y, x + panelWidth, y + panelHeight, LIST_COLOR);
        drawBorder(context, x, y, panelWidth, panelHeight, 0xAA222222);
    }

    /**
     * Hover lightens the button, and a danger button turns its hover colour red. active only
     * changes the border. The label is truncated to the width minus 10 and centred.
     */
    private void drawButton(CyanSpeechQuiltDrawContext context, Rect rect, class_2561 label, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        context.drawCenteredTextWithShadow(field_22793, class_2561.method_43470(truncate(label.getString(), rect.w - 10)), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2 + 1, TEXT_COLOR);
    }

    private void drawButtonLeft(CyanSpeechQuiltDrawContext context, Rect rect, class_2561 label, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        context.drawTextWithShadow(field_22793, class_2561.method_43470(truncate(label.getString(), rect.w - 12)), rect.x + 6, rect.y + (rect.h - 8) / 2 + 1, TEXT_COLOR);
    }

    /**
     * Same look as drawButton but with a centred icon. Its size is the smaller side minus 2, kept
     * within 8..16: 20x18 gives 16, and 10x10 gives 8.
     */
    private void drawIconButton(CyanSpeechQuiltDrawContext context, Rect rect, class_2960 icon, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        int iconSize = Math.min(TEXTURE_SIZE, Math.max(8, Math.min(rect.w, rect.h) - 2));
        context.drawTexture(
                class_10799.field_56883,
                icon,
                rect.x + (rect.w - iconSize) / 2,
                rect.y + (rect.h - iconSize) / 2,
                0.0F,
                0.0F,
                iconSize,
                iconSize,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                TEXTURE_SIZE
        );
    }

    /**
     * Four 1 px fills along the inside edges of the given box.
     */
    private void drawBorder(CyanSpeechQuiltDrawContext context, int x, int y, int borderWidth, int borderHeight, int color) {
        context.fill(x, y, x + borderWidth, y + 1, color);
        context.fill(x, y + borderHeight - 1, x + borderWidth, y + borderHeight, color);
        context.fill(x, y, x + 1, y + borderHeight, color);
        context.fill(x + borderWidth - 1, y, x + borderWidth, y + borderHeight, color);
    }

    /**
     * Stretches the stage texture over the whole button rect.
     */
    private void drawBreakingOverlay(CyanSpeechQuiltDrawContext context, Rect rect, double progress) {
        int stage = clamp((int) Math.floor(progress * BREAKING_STAGES.length), 0, BREAKING_STAGES.length - 1);
        context.drawTexture(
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
     * Tiles continue until their start passes the bar end or the screen width, so the last row or
     * column can extend past the bar when the sizes do not divide evenly.
     */
    private void renderTiledBar(CyanSpeechQuiltDrawContext context, int y) {
        for (int tileY = y; tileY < y + BAR_HEIGHT; tileY += TILE_SIZE) {
            for (int tileX = 0; tileX < field_22789; tileX += TILE_SIZE) {
                drawOrientedTile(context, tileX, tileY);
            }
        }
    }

    /**
     * Dark lines at both edges of the bar plus one accent line just inside the edge that faces the
     * content.
     */
    private void drawBarOutline(CyanSpeechQuiltDrawContext context, int y, boolean top) {
        context.fill(0, y, field_22789, y + 1, 0x88000000);
        context.fill(0, y + BAR_HEIGHT - 1, field_22789, y + BAR_HEIGHT, 0x88000000);
        int accentY = top ? y + BAR_HEIGHT - 2 : y + 1;
        context.fill(0, accentY, field_22789, accentY + 1, 0x668AD9DF);
    }

    /**
     * Rotates the tile about its own centre by a quarter-turn multiple: translate to the centre,
     * rotate, move back, then draw at the origin. The push and pop keep the transform from
     * affecting later drawing.
     */
    private void drawOrientedTile(CyanSpeechQuiltDrawContext context, int x, int y) {
        Matrix3x2fStack matrices = context.getMatrices();
        int orientation = orientationForTile(x, y);
        matrices.pushMatrix();
        matrices.translate(x + TILE_SIZE / 2.0F, y + TILE_SIZE / 2.0F);
        matrices.rotate((float) (orientation * Math.PI / 2.0));
        matrices.translate(-TILE_SIZE / 2.0F, -TILE_SIZE / 2.0F);
        context.drawTexture(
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

    /**
     * Returns 0..3 from the tile's grid position alone, so each tile keeps the same rotation on
     * every pass.
     */
    private int orientationForTile(int x, int y) {
        int tileX = x / TILE_SIZE;
        int tileY = y / TILE_SIZE;
        int hash = tileX * 0x1F1F1F1F ^ tileY * 0x5F356495 ^ 0x51C0FFEE;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        return hash & 3;
    }

    /**
     * Sits between the bars with 10 px margins, but is never narrower than 100 or shorter than 60.
     */
    private Rect contentPanel() {
        return new Rect(10, contentTopY(), Math.max(100, field_22789 - 20), Math.max(60, contentBottomY() - contentTopY()));
    }

    /**
     * An 800 px wide screen gives a 620 px popup at x 90. The popup is centred but never starts
     * above the top bar.
     */
    private Rect popupRect() {
        int popupW = clamp(field_22789 - 36, 260, 620);
        int popupH = clamp(field_22790 - 70, 170, 430);
        return new Rect((field_22789 - popupW) / 2, Math.max(BAR_HEIGHT + 4, (field_22790 - popupH) / 2), popupW, popupH);
    }

    /**
     * The picker is 12+90+12 = 114 px square. Its anchor is clamped so the picker stays on screen
     * and between the bars.
     */
    private Rect starColorPopupRect() {
        int cell = 18;
        int gap = 3;
        int pickerW = 12 + 5 * cell + 4 * gap;
        int pickerH = 12 + 5 * cell + 4 * gap;
        return new Rect(
                clamp(starColorPopupX, 8, Math.max(8, field_22789 - pickerW - 8)),
                clamp(starColorPopupY, BAR_HEIGHT + 4, Math.max(BAR_HEIGHT + 4, field_22790 - BAR_HEIGHT - pickerH - 4)),
                pickerW,
                pickerH
        );
    }

    private int contentTopY() {
        return BAR_HEIGHT + 10;
    }

    private int contentBottomY() {
        return field_22790 - BAR_HEIGHT - 8;
    }

    /**
     * Strict overlap test: rects that only share an edge do not intersect.
     */
    private boolean intersects(Rect a, Rect b) {
        return a.x < b.x + b.w && a.x + a.w > b.x && a.y < b.y + b.h && a.y + a.h > b.y;
    }

    /**
     * Requires the rect to be fully inside the viewport vertically, which is stricter than
     * intersects.
     */
    private boolean containsVertically(Rect rect, Rect viewport) {
        return rect.y >= viewport.y && rect.y + rect.h <= viewport.y + viewport.h;
    }

    /**
     * Drops characters from the end until the prefix plus "..." fits; if nothing fits, only "..."
     * is returned.
     */
    private String truncate(String value, int maxWidth) {
        if (field_22793.method_1727(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int end = value.length();
        while (end > 0 && field_22793.method_1727(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return value.substring(0, Math.max(0, end)) + ellipsis;
    }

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
     * Half-open bounds: a point on the right or bottom edge is outside.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean contains(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Hit area and action recorded during drawing, then run by method_25402.
     */
    private record UiButton(Rect rect, Runnable action) {
    }

    private record UiSlider(Rect rect, CyanSpeechVoiceEffects.Control control) {
    }

    private record UiStarButton(Rect rect, String voiceId) {
    }

    private record LicenseColumns(int assetW, int sourceW, int licenseW, int creditW) {
        int total() {
            return assetW + sourceW + licenseW + creditW;
        }
    }

    private record ShorthandColumns(int phraseW, int translationW, int deleteW) {
        int total() {
            return phraseW + translationW + deleteW;
        }
    }

    private record VoiceColumns(int starW, int labelW, int idW, int speakerW, int previewW) {
        int total() {
            return starW + labelW + idW + speakerW + previewW;
        }
    }

    /**
     * height gives the section's expanded height for a given width, and drawer draws its body
     * inside the rect.
     */
    private record Section(String id, String title, int maxColumns, SectionHeight height, SectionDrawer drawer) {
    }

    @FunctionalInterface
    private interface SectionHeight {
        int height(int sectionWidth);
    }

    @FunctionalInterface
    private interface SectionDrawer {
        void draw(CyanSpeechQuiltDrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport);
    }
}
