/*
 * Draws a settings screen in immediate-mode style and turns clicks into updates of the mod's
 * settings. On every frame, extractRenderState clears the hit-test lists, hides every edit box and
 * redraws everything. While it draws, it records each clickable rectangle with its action, so
 * mouseClicked, mouseDragged and mouseScrolled act on the rectangles from the last frame drawn.
 * The main area flows its sections into up to four columns with a scroll offset. The voice popup
 * and the star colour picker draw last and mark where their buttons start in the shared button
 * list, so clicks on them win. Every change goes through setSettings as a new settings object
 * built by a with-method. The shorthand edit boxes follow the stored list by index, so init must
 * run again whenever the number of shorthands changes.
 */
package dev.brinonix.cyanspeech.platform.fabric26;

import dev.brinonix.cyancore.api.screen.CyanScreen;
import dev.brinonix.cyancore.ui.CyanUiTheme;
import dev.brinonix.cyanspeech.CyanSpeechMod;
import dev.brinonix.cyanspeech.CyanSpeechModelLicenses;
import dev.brinonix.cyanspeech.CyanSpeechSettings;
import dev.brinonix.cyanspeech.CyanSpeechShorthand;
import dev.brinonix.cyanspeech.CyanSpeechVoiceCatalog;
import dev.brinonix.cyanspeech.CyanSpeechVoiceEffects;
import dev.brinonix.cyanspeech.CyanSpeechVoicePreferences;
import dev.brinonix.cyanspeech.audio.CyanSpeechDownloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

final class CyanSpeechFabric26ConfigScreen extends Screen {
    /**
     * Theme values are read once, when the class loads, into the constants below, so a theme
     * change shows only in a new class instance.
     */
    private static final CyanUiTheme THEME = CyanUiTheme.cyan();
    private static final Identifier CYAN_CONCRETE_POWDER = Identifier.withDefaultNamespace("textures/block/cyan_concrete_powder.png");
    private static final Identifier ICON_DELETE = Identifier.fromNamespaceAndPath("cyanspeech", "textures/gui/icons/cross.png");
    /**
     * Ten textures in stage order; drawBreakingOverlay maps delete-hold progress from 0 to 1 onto
     * index 0 to 9, so the order of the entries sets the order of the animation.
     */
    private static final Identifier[] BREAKING_STAGES = {
            Identifier.withDefaultNamespace("textures/block/destroy_stage_0.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_1.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_2.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_3.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_4.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_5.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_6.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_7.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_8.png"),
            Identifier.withDefaultNamespace("textures/block/destroy_stage_9.png")
    };
    private static final int BAR_HEIGHT = THEME.barHeight();
    private static final int SECTION_HEADER_HEIGHT = THEME.sectionHeaderHeight();
    /**
     * Texture atlas size passed to every drawTexture call, so each 16 by 16 source image is scaled
     * to the requested on-screen size.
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
     * Time the delete button must stay held; deleteProgress divides the elapsed milliseconds by
     * this, so 500 ms held gives 0.5.
     */
    private static final int DELETE_HOLD_MS = 1000;
    private static final int TEXT_COLOR = THEME.textColor();
    private static final int MUTED_TEXT_COLOR = THEME.mutedTextColor();
    /**
     * The preview section shows one button per phrase, and previewPhraseFor picks one per voice
     * from this list by speaker seed.
     */
    private static final List<String> PREVIEW_PHRASES = List.of("cyan path", "mine craft", "herobrine", "heron bine", "mince raft");
    /**
     * Twenty-five swatches, drawn five per row by drawStarColorPopup; starColorPopupRect sizes the
     * picker for exactly a five by five grid, so changing the count means changing both.
     */
    private static final int[] STAR_COLORS = {
            0xFFFFF1A8, 0xFFFFC8A8, 0xFFFFB8C7, 0xFFD9C2FF, 0xFFAEE8FF,
            0xFFFFD166, 0xFFFF9F6E, 0xFFFF6F91, 0xFFB794F4, 0xFF48CAE4,
            0xFFE9B44C, 0xFFE76F51, 0xFFD64072, 0xFF7B61FF, 0xFF00A6A6,
            0xFFA7C957, 0xFF2A9D8F, 0xFF4D96FF, 0xFF845EC2, 0xFFB56576,
            0xFF6A994E, 0xFF007F5F, 0xFF00509D, 0xFF5A189A, 0xFF9D0208
    };

    private final CyanSpeechMod mod;
    private final Screen parent;
    /**
     * Hit-test lists rebuilt on every frame in draw order; indexes into uiButtons are only
     * meaningful within one frame, which popupButtonStart and starColorButtonStart rely on.
     */
    private final List<UiButton> uiButtons = new ArrayList<>();
    private final List<UiSlider> uiSliders = new ArrayList<>();
    private final List<UiStarButton> uiStarButtons = new ArrayList<>();
    /**
     * Parallel to shorthandTranslationFields and to the stored shorthand list: index i of each
     * holds row i, as built by initShorthandFields.
     */
    private final List<EditBox> shorthandPhraseFields = new ArrayList<>();
    private final List<EditBox> shorthandTranslationFields = new ArrayList<>();
    /**
     * Ids of the collapsed sections, matched against Section.id; held only for the life of this
     * screen object.
     */
    private final Set<String> collapsedSections = new HashSet<>();
    /**
     * Set when a left press lands on a slider track and read by mouseDragged; any mouse release
     * clears it.
     */
    private UiSlider activeSlider;
    private final boolean keybindsAvailable = false;
    private EditBox voiceSearchField;
    private EditBox shorthandDraftPhraseField;
    private EditBox shorthandDraftTranslationField;
    private boolean voicePopupOpen;
    /**
     * Pixels the main content is scrolled down; mouseScrolled bounds it only at zero, and
     * drawMainOptions clamps the upper end once the content height is known.
     */
    private int mainScroll;
    /**
     * Unscrolled height of all sections plus padding, as computed by the last drawMainOptions
     * call.
     */
    private int mainContentHeight;
    /**
     * Scroll of the voice list, in pixels; drawVoicePopup clamps it to the list's length each
     * frame.
     */
    private int voicePopupScroll;
    /**
     * Index in uiButtons where the voice popup's buttons begin in the current frame; clicks inside
     * the popup skip all earlier buttons, so main-screen buttons under the popup do not react.
     */
    private int popupButtonStart;
    /**
     * Index in uiButtons where the colour swatches begin; a click inside the picker starts its
     * search here, so voice rows under the picker are skipped.
     */
    private int starColorButtonStart;
    /**
     * Non-null while the star colour picker is open, and names the voice whose colour it sets.
     */
    private String starColorPopupVoiceId;
    /**
     * Anchor point of the picker: the cursor position of the right-click that opened it, later
     * kept on screen by starColorPopupRect.
     */
    private int starColorPopupX;
    private int starColorPopupY;
    /**
     * Current sort column and direction of the voice popup list; toggleSort changes them and
     * filteredVoices applies them.
     */
    private VoiceSort voiceSort = VoiceSort.SPEAKER;
    private boolean sortAscending = true;
    /**
     * Delete-hold state: which kind of row, which index, and when the press began; NONE with index
     * -1 means no hold is running.
     */
    private DeleteTarget deleteHoldTarget = DeleteTarget.NONE;
    private int deleteHoldIndex = -1;
    private long deleteHoldStartedMs;

    /**
     * Only the title of the given screen description is used; it becomes the screen title.
     */
    CyanSpeechFabric26ConfigScreen(CyanScreen screen, CyanSpeechMod mod, Screen parent) {
        super(Component.literal(screen.title()));
        this.mod = mod;
        this.parent = parent;
    }

    /**
     * Runs when the screen is opened or resized, and directly from addShorthandDraft and
     * deleteShorthand to rebuild the edit boxes; clearWidgets first drops the previous boxes so
     * none stays registered twice.
     */
    @Override
    protected void init() {
        clearWidgets();

        // Created at the origin and hidden; drawVoicePopup gives it its real position and shows it
        // only on frames where the popup is open.
        voiceSearchField = new EditBox(font, 0, 0, 120, 18, Component.literal("Search voices"));
        voiceSearchField.setMaxLength(80);
        // Any edit to the query sends the list back to the top, because the filtered list may now
        // be shorter than the old scroll offset.
        voiceSearchField.setResponder(value -> voicePopupScroll = 0);
        voiceSearchField.setVisible(false);
        addRenderableWidget(voiceSearchField);
        initShorthandFields();
    }

    /**
     * Makes a phrase and translation box for each stored shorthand, plus one empty draft pair for
     * a new entry; the boxes stay hidden until positionShorthandField places them during a frame.
     */
    private void initShorthandFields() {
        shorthandPhraseFields.clear();
        shorthandTranslationFields.clear();

        List<CyanSpeechShorthand> shorthands = mod.settings().shorthands();
        for (int index = 0; index < shorthands.size(); index++) {
            // A fixed copy of the loop index for the responders below, each bound to one row.
            int rowIndex = index;
            CyanSpeechShorthand shorthand = shorthands.get(index);
            EditBox phrase = createShorthandField("Phrase");
            EditBox translation = createShorthandField("Translation");
            // The stored values are set before any responder is attached, so filling the boxes
            // does not write the same values back through updateShorthand.
            phrase.setValue(shorthand.phrase());
            translation.setValue(shorthand.translation());
            shorthandPhraseFields.add(phrase);
            shorthandTranslationFields.add(translation);
            // Each keystroke stores the whole row at once, reading the partner box by the same
            // index, so settings always hold the current text of both boxes.
            phrase.setResponder(value -> updateShorthand(rowIndex, value, shorthandTranslationFields.get(rowIndex).getValue()));
            translation.setResponder(value -> updateShorthand(rowIndex, shorthandPhraseFields.get(rowIndex).getValue(), value));
            addRenderableWidget(phrase);
            addRenderableWidget(translation);
        }

        shorthandDraftPhraseField = createShorthandField("Phrase");
        shorthandDraftTranslationField = createShorthandField("Translation");
        addRenderableWidget(shorthandDraftPhraseField);
        addRenderableWidget(shorthandDraftTranslationField);
    }

    /**
     * Boxes have no border because the row under them draws its own background and border; they
     * start hidden and can take up to 160 characters.
     */
    private EditBox createShorthandField(String label) {
        EditBox field = new EditBox(font, 0, 0, 80, 16, Component.literal(label));
        field.setMaxLength(160);
        field.setBordered(false);
        field.setVisible(false);
        return field;
    }

    /**
     * Called at the start of each frame and again after the voice popup is drawn, so only boxes
     * placed in this frame are shown, and none shows through the popup; the null checks cover
     * calls made before the draft pair exists.
     */
    private void hideShorthandFields() {
        for (EditBox field : shorthandPhraseFields) {
            field.setVisible(false);
        }
        for (EditBox field : shorthandTranslationFields) {
            field.setVisible(false);
        }
        if (shorthandDraftPhraseField != null) {
            shorthandDraftPhraseField.setVisible(false);
        }
        if (shorthandDraftTranslationField != null) {
            shorthandDraftTranslationField.setVisible(false);
        }
    }

    /**
     * Returns to the screen that opened this one.
     */
    private void close() {
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        close();
    }

    /**
     * Order matters: the delete hold is settled first, because a completed delete calls init and
     * makes new edit boxes, which must exist before this frame places them; super runs last so the
     * edit boxes draw over the custom fills.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        CyanSpeechFabric26DrawContext context = new CyanSpeechFabric26DrawContext(extractor);
        updateDeleteHold();
        // Clearing here means only the rectangles drawn in this frame can be hit by the next
        // click.
        uiButtons.clear();
        uiSliders.clear();
        uiStarButtons.clear();
        if (voiceSearchField != null) {
            voiceSearchField.setVisible(false);
        }
        hideShorthandFields();
        // Dims the whole screen behind the bars and panels.
        context.fill(0, 0, width, height, 0xA0101010);
        // Each bar is a tiled texture, then its outline, then a translucent panel fill laid over
        // both.
        renderTiledBar(context, 0);
        renderTiledBar(context, height - BAR_HEIGHT);
        drawBarOutline(context, 0, true);
        drawBarOutline(context, height - BAR_HEIGHT, false);
        context.fill(0, 0, width, BAR_HEIGHT, PANEL_COLOR);
        context.fill(0, height - BAR_HEIGHT, width, height, PANEL_COLOR);

        drawTabs(context, mouseX, mouseY);
        drawBottomButtons(context, mouseX, mouseY);

        context.drawCenteredTextWithShadow(font, Component.literal("cyanspeech"), width / 2, 13, TEXT_COLOR);

        Rect panel = contentPanel();
        drawPanel(context, panel.x, panel.y, panel.w, panel.h);
        drawMainOptions(context, panel, mouseX, mouseY);

        // The start index is taken before the popup adds its own buttons, so every button from
        // here on belongs to the popup.
        if (voicePopupOpen) {
            popupButtonStart = uiButtons.size();
            drawVoicePopup(context, mouseX, mouseY);
            // drawMainOptions has just made the visible shorthand boxes show, and the popup covers
            // them, so they are hidden again.
            hideShorthandFields();
        }

        super.extractRenderState(extractor, mouseX, mouseY, delta);
    }

    /**
     * Draws a single tab marked active and registers no button for it, so a click on it does
     * nothing.
     */
    private void drawTabs(CyanSpeechFabric26DrawContext context, int mouseX, int mouseY) {
        int x = 10;
        Rect voice = new Rect(x, 8, Math.max(92, font.width("Voice") + 22), 20);
        drawButton(context, voice, Component.literal("Voice"), true, false, mouseX, mouseY);
    }

    /**
     * Both buttons sit on the fixed bottom bar, so they are registered without a viewport check.
     */
    private void drawBottomButtons(CyanSpeechFabric26DrawContext context, int mouseX, int mouseY) {
        Rect done = new Rect(10, height - 27, 92, 20);
        Rect enabled = new Rect(width - 118, height - 27, 108, 20);

        drawButton(context, done, Component.literal("Done"), false, false, mouseX, mouseY);
        drawButton(context, enabled, Component.literal(mod.settings().enabled() ? "Enabled" : "Disabled"), mod.settings().enabled(), false, mouseX, mouseY);

        uiButtons.add(new UiButton(done, this::close));
        // Flips the enabled flag, the same action as the Playback section's "Mod enabled" toggle.
        uiButtons.add(new UiButton(enabled, () -> setSettings(mod.settings().withEnabled(!mod.settings().enabled()))));
    }

    /**
     * Flow layout of the sections: the viewport width sets the column count, for example 780 px
     * gives (780 + 10) / 190 = 4 columns of (780 - 30) / 4 = 187 px each; sections fill a row left
     * to right and may span several columns up to their maxColumns.
     */
    private void drawMainOptions(CyanSpeechFabric26DrawContext context, Rect panel, int mouseX, int mouseY) {
        Rect viewport = new Rect(panel.x + 10, panel.y + 10, panel.w - 20, panel.h - 20);
        int gap = 10;
        int columns = clamp((viewport.w + gap) / 190, 1, 4);
        int sectionW = Math.max(150, (viewport.w - gap * (columns - 1)) / columns);
        // The scroll offset moves every section up; the scissor below hides what falls outside the
        // viewport.
        int cursorY = viewport.y - mainScroll;
        int column = 0;
        int rowHeight = 0;
        int contentBottom = cursorY;

        // Clips all section drawing to the viewport; this clip does not cover the edit boxes,
        // which super draws after the scissor is off.
        context.enableScissor(viewport.x, viewport.y, viewport.x + viewport.w, viewport.y + viewport.h);
        for (Section section : sections()) {
            // Row full: wrap to a new row below the tallest section of the finished row.
            if (column >= columns) {
                column = 0;
                cursorY += rowHeight + gap;
                rowHeight = 0;
            }
            int maxSpan = Math.min(section.maxColumns, columns);
            // A wide section that would get fewer columns than it may use starts a new row
            // instead; with 4 columns and the cursor at column 3, a section with maxColumns 2
            // finds 4 - 3 = 1 < 2 and wraps.
            if (section.maxColumns > 1 && column > 0 && columns - column < maxSpan) {
                column = 0;
                cursorY += rowHeight + gap;
                rowHeight = 0;
            }
            int span = Math.min(maxSpan, columns - column);
            int sectionX = viewport.x + column * (sectionW + gap);
            // A section spanning two 187 px columns is 187 * 2 + 10 = 384 px wide, taking in the
            // gap between them.
            int sectionWidth = sectionW * span + gap * (span - 1);
            boolean collapsed = collapsedSections.contains(section.id);
            // A collapsed section shows only its header; otherwise its height function is asked
            // for the height at its real width, so drawer and height must agree.
            int sectionHeight = collapsed ? SECTION_HEADER_HEIGHT : section.height.height(sectionWidth);
            Rect rect = new Rect(sectionX, cursorY, sectionWidth, sectionHeight);
            drawPanel(context, rect.x, rect.y, rect.w, rect.h);
            drawSectionHeader(context, section, rect, collapsed, mouseX, mouseY, viewport);
            if (!collapsed) {
                // The drawer registers buttons through the add-visible helpers, so controls
                // scrolled out of the viewport cannot be clicked.
                section.drawer.draw(context, rect, mouseX, mouseY, viewport);
            }
            rowHeight = Math.max(rowHeight, sectionHeight);
            contentBottom = Math.max(contentBottom, rect.y + rect.h);
            column += span;
        }
        // Adding mainScroll back turns the scrolled bottom edge into an unscrolled content height,
        // plus 12 px padding at the end.
        mainContentHeight = Math.max(0, contentBottom + mainScroll - viewport.y + 12);
        // Clamped only here, after the height is known; with 500 px of content in a 300 px
        // viewport the scroll can reach 200, and a smaller window takes effect from this frame on.
        mainScroll = clamp(mainScroll, 0, Math.max(0, mainContentHeight - viewport.h));
        context.disableScissor();
    }

    /**
     * Built on each call; the list order is the layout order, and each entry ties a collapse id, a
     * title, a column span limit, a height function and a drawer together.
     */
    private List<Section> sections() {
        return List.of(
                new Section("voice", "Voice", 1, w -> 108, this::drawVoiceSection),
                new Section("playback", "Playback", 1, w -> 132, this::drawPlaybackSection),
                new Section("downloads", "Downloads", 2, this::downloadsHeight, this::drawDownloadsSection),
                new Section("preview", "Preview", 1, this::previewHeight, this::drawPreviewSection),
                new Section("shorthands", "Shorthands", 2, this::shorthandsHeight, this::drawShorthandsSection),
                new Section("license", "License", 2, this::licenseHeight, this::drawLicenseSection),
                new Section("effects", "Effects", 3, this::effectsHeight, this::drawEffectsSection)
        );
    }

    /**
     * The whole header strip is a toggle button; its arrow prefix shows whether the section is
     * collapsed.
     */
    private void drawSectionHeader(CyanSpeechFabric26DrawContext context, Section section, Rect rect, boolean collapsed, int mouseX, int mouseY, Rect viewport) {
        Rect header = new Rect(rect.x + 4, rect.y + 3, rect.w - 8, 16);
        if (header.contains(mouseX, mouseY)) {
            context.fill(header.x, header.y, header.x + header.w, header.y + header.h, 0x55373737);
        }
        context.drawTextWithShadow(font, Component.literal((collapsed ? "> " : "v ") + section.title), rect.x + 8, rect.y + 7, TEXT_COLOR);
        addVisibleButton(header, viewport, () -> toggleSection(section.id));
    }

    /**
     * Row count is a rounded-up division of the phrase count by the buttons per row; at width 187,
     * buttons are 78 px, two fit per row, so five phrases take 3 rows and the height is 30 + 3 *
     * 26 = 108.
     */
    private int previewHeight(int sectionW) {
        int previewRows = (PREVIEW_PHRASES.size() + previewButtonsPerRow(sectionW) - 1) / previewButtonsPerRow(sectionW);
        return 30 + Math.max(1, previewRows) * 26;
    }

    /**
     * Adds up the row heights with the same column widths drawLicenseSection uses, so the wrapped
     * text fits; the base 50 covers the 24 px top offset, the 18 px header and padding.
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
     * One 28 px row per group of sliders, rounded up; for example, 7 controls in 3 columns take 3
     * rows, giving 32 + 84 = 116.
     */
    private int effectsHeight(int sectionW) {
        int columns = effectColumns(sectionW);
        int rows = (CyanSpeechVoiceEffects.controls().size() + columns - 1) / columns;
        return 32 + Math.max(1, rows) * 28;
    }

    /**
     * One 24 px row per stored shorthand plus one for the draft row; 42 covers the top offset and
     * the header.
     */
    private int shorthandsHeight(int sectionW) {
        return 42 + (mod.settings().shorthands().size() + 1) * 24 + 8;
    }

    /**
     * 48 covers the top offset and the install button row; each download takes 62 px, and space
     * for one row stays even when there are none.
     */
    private int downloadsHeight(int sectionW) {
        return 48 + Math.max(1, CyanSpeechDownloads.snapshots().size()) * 62 + 6;
    }

    /**
     * Shows the current voice and opens the voice popup when clicked; the rest are read-only
     * detail lines.
     */
    private void drawVoiceSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        CyanSpeechVoiceCatalog.Voice voice = currentVoice();
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;

        Rect selector = new Rect(x, cursorY, columnW, 24);
        drawButtonLeft(context, selector, Component.literal(truncate(voice.label() + "  [" + voice.id() + "]", selector.w - 12)), false, false, mouseX, mouseY);
        // Opening the popup also closes any leftover colour picker and focuses the search box, so
        // typing goes straight into the filter.
        addVisibleButton(selector, viewport, () -> {
            voicePopupOpen = true;
            voicePopupScroll = 0;
            starColorPopupVoiceId = null;
            if (voiceSearchField != null) {
                setFocused(voiceSearchField);
            }
        });

        cursorY += 31;
        // Each meta line returns the y below itself, and 2 px more is added between lines.
        cursorY = drawMetaLine(context, "Model", "en_US-libritts_r-medium", x, cursorY, columnW) + 2;
        cursorY = drawMetaLine(context, "Speaker", Integer.toString(voice.speakerSeed()), x, cursorY, columnW) + 2;
        drawMetaLine(context, "ID", voice.id(), x, cursorY, columnW);
    }

    /**
     * Each toggle flips one setting through its with-method and returns the y below itself, so the
     * four stack with 5 px between them.
     */
    private void drawPlaybackSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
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
     * Buttons wrap when the next one would pass the right edge; the width formula matches
     * previewButtonsPerRow, so the rows drawn here match previewHeight.
     */
    private void drawPreviewSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int cursorY = rect.y + 24;
        int columnW = rect.w - 16;
        int buttonW = Math.max(78, Math.min(112, (columnW - 16) / 3));
        int buttonX = x;
        for (String phrase : PREVIEW_PHRASES) {
            Rect preview = new Rect(buttonX, cursorY, buttonW, 20);
            drawButton(context, preview, Component.literal(phrase), false, false, mouseX, mouseY);
            // The voice is read when the button is clicked, so a preview always uses the voice
            // selected at that moment.
            addVisibleButton(preview, viewport, () -> preview(currentVoice().speakerVoiceId(), phrase));
            buttonX += buttonW + 8;
            if (buttonX + buttonW > x + columnW) {
                buttonX = x;
                cursorY += 26;
            }
        }
        if (buttonX != x) {
            cursorY += 26;
        }
    }

    /**
     * Controls fill the grid row by row: index 4 with 3 columns lands in column 1 of row 1;
     * effectColumns gets the same width as in effectsHeight, so the layout matches the reserved
     * height.
     */
    private void drawEffectsSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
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
     * Header first, then each entry at the height licenseRowHeight gives it, so long text wraps
     * and no row overlaps the next.
     */
    private void drawLicenseSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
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
     * Install-all button on top, then one 56 px row per download at 62 px spacing, the same step
     * downloadsHeight assumes.
     */
    private void drawDownloadsSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
        int x = rect.x + 8;
        int y = rect.y + 24;
        int rowW = rect.w - 16;

        Rect installAll = new Rect(x, y, Math.min(128, rowW), 18);
        drawButton(context, installAll, Component.literal("Install / Repair All"), false, false, mouseX, mouseY);
        addVisibleButton(installAll, viewport, this::installAllDownloads);
        y += 24;

        for (CyanSpeechDownloads.Snapshot download : CyanSpeechDownloads.snapshots()) {
            Rect row = new Rect(x, y, rowW, 56);
            boolean hovered = row.contains(mouseX, mouseY);
            context.fill(row.x, row.y, row.x + row.w, row.y + row.h, hovered ? 0x99525252 : ROW_COLOR);
            drawBorder(context, row.x, row.y, row.w, row.h, 0x55333333);
            // Label and status are each cut to about half the row width, so the left-aligned label
            // and the right-aligned status do not overlap.
            context.drawTextWithShadow(font, Component.literal(truncate(download.label(), Math.max(20, row.w / 2 - 10))), row.x + 6, row.y + 5, TEXT_COLOR);

            String status = truncate(downloadStatus(download), Math.max(20, row.w / 2 - 10));
            context.drawTextWithShadow(font, Component.literal(status), row.x + row.w - 6 - font.width(status), row.y + 5, MUTED_TEXT_COLOR);

            Rect progress = new Rect(row.x + 6, row.y + 22, row.w - 12, 10);
            drawDownloadProgress(context, progress, download);
            drawDownloadActions(context, row, download, mouseX, mouseY, viewport);
            y += 62;
        }
    }

    /**
     * Rows are drawn by index into the stored list and into the field lists; the two match because
     * each add or delete through this screen calls init.
     */
    private void drawShorthandsSection(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport) {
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

    private void drawShorthandHeader(CyanSpeechFabric26DrawContext context, int x, int y, ShorthandColumns columns) {
        context.fill(x, y, x + columns.total(), y + 17, 0xAA303030);
        drawBorder(context, x, y, columns.total(), 17, 0x66333333);
        drawGridText(context, "Phrase", x, y, columns.phraseW, TEXT_COLOR);
        drawGridText(context, "Translation", x + columns.phraseW, y, columns.translationW, TEXT_COLOR);
        drawGridText(context, "Delete", x + columns.phraseW + columns.translationW, y, columns.deleteW, TEXT_COLOR);
    }

    /**
     * Row highlight prefers focus over hover; the delete button only starts a hold, and the
     * breaking overlay shows how far the hold has gone.
     */
    private void drawShorthandRow(CyanSpeechFabric26DrawContext context, int x, int y, ShorthandColumns columns, int index, int mouseX, int mouseY, Rect viewport) {
        Rect row = new Rect(x, y, columns.total(), 22);
        boolean focused = shorthandRowFocused(index);
        boolean hovered = row.contains(mouseX, mouseY);
        context.fill(row.x, row.y, row.x + row.w, row.y + row.h, focused ? PANEL_HOVER_COLOR : hovered ? 0x99525252 : ROW_COLOR);
        drawBorder(context, row.x, row.y, row.w, row.h, focused ? BORDER_COLOR : 0x55333333);

        Rect phraseCell = new Rect(x, y, columns.phraseW, 22);
        Rect translationCell = new Rect(phraseCell.x + phraseCell.w, y, columns.translationW, 22);
        Rect deleteCell = new Rect(translationCell.x + translationCell.w, y, columns.deleteW, 22);
        EditBox phraseField = shorthandPhraseFields.get(index);
        EditBox translationField = shorthandTranslationFields.get(index);
        positionShorthandField(phraseField, phraseCell, row, viewport);
        positionShorthandField(translationField, translationCell, row, viewport);
        Rect delete = new Rect(deleteCell.x + (deleteCell.w - 20) / 2, y + 2, 20, 18);
        drawButton(context, delete, Component.literal("X"), false, true, mouseX, mouseY);
        if (deleteHoldTarget == DeleteTarget.SHORTHAND && deleteHoldIndex == index) {
            drawBreakingOverlay(context, delete, deleteProgress());
        }
        // The press starts the timer; updateDeleteHold removes the row after DELETE_HOLD_MS, and
        // releasing the mouse before then cancels it.
        addVisibleButton(delete, viewport, () -> beginDelete(DeleteTarget.SHORTHAND, index));
    }

    /**
     * Same layout as a stored row, with a "+" button in the delete column that adds the draft.
     */
    private void drawShorthandDraftRow(CyanSpeechFabric26DrawContext context, int x, int y, ShorthandColumns columns, int mouseX, int mouseY, Rect viewport) {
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
        drawButton(context, add, Component.literal("+"), false, false, mouseX, mouseY);
        addVisibleButton(add, viewport, this::addShorthandDraft);
    }

    /**
     * Edit boxes are drawn by super after the section scissor is gone, so a box is shown only when
     * its whole row lies inside the viewport; otherwise it would draw over the bars.
     */
    private void positionShorthandField(EditBox field, Rect cell, Rect row, Rect viewport) {
        if (field == null) {
            return;
        }
        field.setRectangle(Math.max(20, cell.w - 8), 16, cell.x + 4, cell.y + 3);
        field.setVisible(containsVertically(row, viewport));
    }

    /**
     * Header labels sit at the same x offsets as the row cells, so each label lines up with its
     * column.
     */
    private void drawLicenseHeader(CyanSpeechFabric26DrawContext context, int x, int y, LicenseColumns columns) {
        context.fill(x, y, x + columns.total(), y + 17, 0xAA303030);
        drawBorder(context, x, y, columns.total(), 17, 0x66333333);
        drawGridText(context, "Asset", x, y, columns.assetW, TEXT_COLOR);
        drawGridText(context, "Source", x + columns.assetW, y, columns.sourceW, TEXT_COLOR);
        drawGridText(context, "License", x + columns.assetW + columns.sourceW, y, columns.licenseW, TEXT_COLOR);
        drawGridText(context, "Credit", x + columns.assetW + columns.sourceW + columns.licenseW, y, columns.creditW, TEXT_COLOR);
    }

    /**
     * Filling rowHeight - 2 leaves a 2 px gap before the next row.
     */
    private void drawLicenseRow(CyanSpeechFabric26DrawContext context, int x, int y, LicenseColumns columns, int rowHeight, CyanSpeechModelLicenses.Entry entry) {
        context.fill(x, y, x + columns.total(), y + rowHeight - 2, ROW_COLOR);
        drawBorder(context, x, y, columns.total(), rowHeight - 2, 0x55333333);
        drawGridTextWrapped(context, entry.asset(), x, y + 3, columns.assetW, TEXT_COLOR);
        drawGridTextWrapped(context, entry.source(), x + columns.assetW, y + 3, columns.sourceW, MUTED_TEXT_COLOR);
        drawGridTextWrapped(context, entry.license(), x + columns.assetW + columns.sourceW, y + 3, columns.licenseW, TEXT_COLOR);
        drawGridTextWrapped(context, entry.credit(), x + columns.assetW + columns.sourceW + columns.licenseW, y + 3, columns.creditW, MUTED_TEXT_COLOR);
    }

    /**
     * Single-line cell text with 4 px padding on each side, cut with an ellipsis to fit.
     */
    private void drawGridText(CyanSpeechFabric26DrawContext context, String value, int x, int y, int width, int color) {
        context.drawTextWithShadow(font, Component.literal(truncate(value, width - 8)), x + 4, y + 5, color);
    }

    /**
     * One line every 10 px; licenseRowHeight uses the same wrap width, so the row is tall enough
     * for every line.
     */
    private void drawGridTextWrapped(CyanSpeechFabric26DrawContext context, String value, int x, int y, int width, int color) {
        List<String> lines = wrapText(value, width - 8);
        for (int index = 0; index < lines.size(); index++) {
            context.drawTextWithShadow(font, Component.literal(lines.get(index)), x + 4, y + 5 + index * 10, color);
        }
    }

    /**
     * Delete column is 12% clamped to 42 to 56 px, phrase takes 42% of the rest, translation takes
     * what remains, so the columns add up to gridW; at 300 px: 42, 108 and 150.
     */
    private ShorthandColumns shorthandColumns(int gridW) {
        int deleteW = clamp(gridW * 12 / 100, 42, 56);
        int phraseW = Math.max(1, (gridW - deleteW) * 42 / 100);
        int translationW = Math.max(1, gridW - phraseW - deleteW);
        return new ShorthandColumns(phraseW, translationW, deleteW);
    }

    /**
     * Translation of fixed percentages into widths; credit takes the remainder, so rounding loss
     * lands there and the total equals gridW; at 400 px: 92, 100, 64 and 144.
     */
    private LicenseColumns licenseColumns(int gridW) {
        int assetW = Math.max(1, gridW * 23 / 100);
        int sourceW = Math.max(1, gridW * 25 / 100);
        int licenseW = Math.max(1, gridW * 16 / 100);
        int creditW = Math.max(1, gridW - assetW - sourceW - licenseW);
        return new LicenseColumns(assetW, sourceW, licenseW, creditW);
    }

    /**
     * Height comes from the tallest of the four wrapped cells at 10 px a line plus 12 px padding,
     * with a minimum of 32; three lines give 42.
     */
    private int licenseRowHeight(CyanSpeechModelLicenses.Entry entry, LicenseColumns columns) {
        int lines = Math.max(Math.max(wrapText(entry.asset(), columns.assetW - 8).size(), wrapText(entry.source(), columns.sourceW - 8).size()), Math.max(wrapText(entry.license(), columns.licenseW - 8).size(), wrapText(entry.credit(), columns.creditW - 8).size()));
        return Math.max(32, 12 + lines * 10);
    }

    /**
     * Wraps text greedily to lines no wider than maxWidth, preferring to break at the last space.
     * A null or blank value yields one empty line, so callers counting lines always get at least
     * 1. A width of zero or less returns the untrimmed value as a single line.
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
            int end = remaining.length();
            // Shrinks the prefix one character at a time from the full length until it fits the
            // width.
            while (end > 0 && font.width(remaining.substring(0, end)) > maxWidth) {
                end--;
            }
            // Takes at least one character so the loop always moves on, even when a single
            // character is wider than maxWidth.
            if (end <= 0) {
                end = 1;
            }

            int breakAt = end;
            if (end < remaining.length()) {
                // The search starts at index end, so a space right after the fitting prefix still
                // counts; for "alpha beta" where "alpha be" fits, end is 8, the space at 5 is
                // found, and the line is "alpha".
                int space = remaining.lastIndexOf(' ', end);
                if (space > 0) {
                    breakAt = space;
                }
            }

            String line = remaining.substring(0, breakAt).trim();
            // If breaking at the space leaves nothing, the hard cut at end is used instead.
            if (line.isEmpty()) {
                line = remaining.substring(0, end);
                breakAt = end;
            }
            lines.add(line);
            // Trimming removes the space at the break, so the next line does not begin with it.
            remaining = remaining.substring(Math.min(remaining.length(), breakAt)).trim();
        }
        return lines;
    }

    /**
     * Roughly one column per 180 px, clamped to 1 to 3; width 590 gives (574 + 10) / 180 = 3, and
     * width 190 gives 1.
     */
    private int effectColumns(int sectionW) {
        return clamp((Math.max(1, sectionW - 16) + 10) / 180, 1, 3);
    }

    /**
     * Mirrors the button width in drawPreviewSection; (columnW + 8) / (buttonW + 8) counts buttons
     * with 8 px gaps that fit, and never less than one.
     */
    private int previewButtonsPerRow(int sectionW) {
        int columnW = Math.max(1, sectionW - 16);
        int buttonW = Math.max(78, Math.min(112, (columnW - 16) / 3));
        return Math.max(1, (columnW + 8) / (buttonW + 8));
    }

    /**
     * Label on the left, signed value with two decimals on the right, then the track; a control
     * whose minimum is below zero fills from the zero mark to the value, any other fills from the
     * left edge.
     */
    private int drawSlider(CyanSpeechFabric26DrawContext context, int x, int y, int width, CyanSpeechVoiceEffects.Control control, int mouseX, int mouseY, Rect viewport) {
        double value = mod.settings().effects().value(control.id());
        String valueText = String.format(Locale.ROOT, "%+.2f", value);
        context.drawTextWithShadow(font, Component.literal(control.label()), x, y, TEXT_COLOR);
        context.drawTextWithShadow(font, Component.literal(valueText), x + width - font.width(valueText), y, MUTED_TEXT_COLOR);

        Rect track = new Rect(x, y + 13, width, 8);
        boolean hovered = track.contains(mouseX, mouseY);
        context.fill(track.x, track.y + 2, track.x + track.w, track.y + 6, hovered ? 0xAA4A4A4A : 0xAA2A2A2A);
        int minX = track.x;
        int maxX = track.x + track.w;
        int zeroX = valueToSliderX(track, control, 0.0);
        int valueX = valueToSliderX(track, control, value);
        // Bipolar example: range -1 to 1, track 100 px wide, value 0.5 gives zeroX at +50 and
        // valueX at +75, so the fill spans 50 to 75.
        int fillStart = control.min() < 0.0 ? Math.min(zeroX, valueX) : minX;
        int fillEnd = control.min() < 0.0 ? Math.max(zeroX, valueX) : valueX;
        context.fill(fillStart, track.y + 2, fillEnd, track.y + 6, 0xDD6DD6D8);
        if (control.min() < 0.0) {
            context.fill(zeroX, track.y, zeroX + 1, track.y + track.h, 0xAA9AE9EA);
        }

        // The 6 px knob is centred on the value and clamped so it stays inside the track at both
        // ends.
        Rect knob = new Rect(clamp(valueX - 3, minX, maxX - 6), track.y, 6, track.h);
        context.fill(knob.x, knob.y, knob.x + knob.w, knob.y + knob.h, 0xFFE0FFFF);
        drawBorder(context, knob.x, knob.y, knob.w, knob.h, BORDER_COLOR);

        // Only the track is hit-tested, and only when it meets the viewport.
        addVisibleSlider(track, viewport, control);
        return y + 20;
    }

    /**
     * Reserves 50 px of the width for the key text before cutting the value.
     */
    private int drawMetaLine(CyanSpeechFabric26DrawContext context, String key, String value, int x, int y, int width) {
        context.drawTextWithShadow(font, Component.literal(key + ": " + truncate(value, width - 50)), x, y, MUTED_TEXT_COLOR);
        return y + 12;
    }

    /**
     * Label text starts with ON or OFF, and the active border marks the on state.
     */
    private int drawToggle(CyanSpeechFabric26DrawContext context, int x, int y, int width, String label, boolean enabled, int mouseX, int mouseY, Runnable action, Rect viewport) {
        Rect rect = new Rect(x, y, width, 20);
        drawButton(context, rect, Component.literal((enabled ? "ON  " : "OFF ") + label), enabled, false, mouseX, mouseY);
        addVisibleButton(rect, viewport, action);
        return y + 20;
    }

    /**
     * Draw order sets what lies on top: the dimming layer, the panel, close button, search box,
     * sortable headers, the clipped scrolling list, and last the colour picker, whose buttons end
     * up at the end of uiButtons.
     */
    private void drawVoicePopup(CyanSpeechFabric26DrawContext context, int mouseX, int mouseY) {
        Rect popup = popupRect();
        context.fill(0, 0, width, height, 0x99000000);
        drawPanel(context, popup.x, popup.y, popup.w, popup.h);
        context.drawTextWithShadow(font, Component.literal("Voice Selector"), popup.x + 10, popup.y + 9, TEXT_COLOR);

        Rect close = new Rect(popup.x + popup.w - 58, popup.y + 6, 48, 18);
        drawButton(context, close, Component.literal("Close"), false, false, mouseX, mouseY);
        // The close button is always in view inside the popup, so it is registered without a
        // viewport check.
        uiButtons.add(new UiButton(close, () -> {
            voicePopupOpen = false;
            starColorPopupVoiceId = null;
        }));

        if (voiceSearchField != null) {
            voiceSearchField.setRectangle(Math.max(80, popup.w - 20), 18, popup.x + 10, popup.y + 31);
            voiceSearchField.setVisible(true);
        }

        List<CyanSpeechVoiceCatalog.Voice> voices = filteredVoices();
        int headerY = popup.y + 56;
        int listTop = headerY + 20;
        int listBottom = popup.y + popup.h - 10;
        int rowH = 24;

        int x = popup.x + 10;
        VoiceColumns columns = voiceColumns(popup.w - 20);
        drawHeaderButton(context, new Rect(x, headerY, columns.starW, 18), "Star", VoiceSort.STARRED, mouseX, mouseY);
        drawHeaderButton(context, new Rect(x + columns.starW, headerY, columns.labelW, 18), "Label", VoiceSort.LABEL, mouseX, mouseY);
        drawHeaderButton(context, new Rect(x + columns.starW + columns.labelW, headerY, columns.idW, 18), "ID", VoiceSort.ID, mouseX, mouseY);
        drawHeaderButton(context, new Rect(x + columns.starW + columns.labelW + columns.idW, headerY, columns.speakerW, 18), "Speaker", VoiceSort.SPEAKER, mouseX, mouseY);
        context.drawCenteredTextWithShadow(font, Component.literal("Preview"), x + columns.starW + columns.labelW + columns.idW + columns.speakerW + columns.previewW / 2, headerY + 5, MUTED_TEXT_COLOR);

        // The scroll limit is the list height beyond the visible area; 40 voices at 24 px in a 300
        // px list allow 960 - 300 = 660.
        int maxScroll = Math.max(0, voices.size() * rowH - (listBottom - listTop));
        voicePopupScroll = clamp(voicePopupScroll, 0, maxScroll);
        drawListFrame(context, popup.x + 8, listTop - 2, popup.w - 16, listBottom - listTop + 4);
        Rect viewport = new Rect(popup.x + 10, listTop, popup.w - 20, listBottom - listTop);
        context.enableScissor(viewport.x, viewport.y, viewport.x + viewport.w, viewport.y + viewport.h);
        for (int i = 0; i < voices.size(); i++) {
            CyanSpeechVoiceCatalog.Voice voice = voices.get(i);
            int rowY = listTop + i * rowH - voicePopupScroll;
            // Rows wholly above or below the list are skipped, so neither they nor their buttons
            // are made.
            if (rowY + rowH < listTop || rowY > listBottom) {
                continue;
            }

            drawVoicePopupRow(context, voice, x, rowY, columns, mouseX, mouseY, viewport);
        }
        context.disableScissor();
        drawStarColorPopup(context, mouseX, mouseY);
    }

    /**
     * The active sort column gets a "^" or "v" suffix for its direction and is drawn with the
     * active border.
     */
    private void drawHeaderButton(CyanSpeechFabric26DrawContext context, Rect rect, String label, VoiceSort sort, int mouseX, int mouseY) {
        String suffix = voiceSort == sort ? (sortAscending ? " ^" : " v") : "";
        drawButton(context, rect, Component.literal(label + suffix), voiceSort == sort, false, mouseX, mouseY);
        uiButtons.add(new UiButton(rect, () -> toggleSort(sort)));
    }

    /**
     * A row is selected when its speaker seed equals the current voice's; the star cell records
     * both a left-click toggle and a right-click target for the colour picker.
     */
    private void drawVoicePopupRow(CyanSpeechFabric26DrawContext context, CyanSpeechVoiceCatalog.Voice voice, int x, int y, VoiceColumns columns, int mouseX, int mouseY, Rect viewport) {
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

        // Star button is 18 to 30 px wide, centred in its cell.
        int starButtonW = Math.max(18, Math.min(30, starCell.w - 8));
        Rect star = new Rect(starCell.x + (starCell.w - starButtonW) / 2, y + 2, starButtonW, 18);
        drawStarButton(context, star, voice, mouseX, mouseY);
        addVisibleButton(star, viewport, () -> toggleStarred(voice.id()));
        addVisibleStarButton(star, viewport, voice.id());

        drawCellText(context, voice.label(), labelCell, TEXT_COLOR);
        drawCenteredCellText(context, voice.id(), idCell, MUTED_TEXT_COLOR);
        drawCenteredCellText(context, Integer.toString(voice.speakerSeed()), speakerCell, MUTED_TEXT_COLOR);

        int previewButtonW = Math.max(42, Math.min(58, previewCell.w - 8));
        Rect preview = new Rect(previewCell.x + (previewCell.w - previewButtonW) / 2, y + 2, previewButtonW, 18);
        drawButton(context, preview, Component.literal("Play"), false, false, mouseX, mouseY);
        // Clicking the label, ID or speaker cells selects the voice and closes the popup; the star
        // and Play buttons lie outside this area, so they keep their own actions.
        addVisibleButton(new Rect(labelCell.x, y, labelCell.w + idCell.w + speakerCell.w, 22), viewport, () -> {
            setSettings(mod.settings().withVoiceModel(voice.speakerVoiceId()));
            voicePopupOpen = false;
            starColorPopupVoiceId = null;
        });
        addVisibleButton(preview, viewport, () -> preview(voice.speakerVoiceId(), previewPhraseFor(voice)));
    }

    /**
     * Fixed percentages with clamps, and the label column takes the rest; at 600 px the widths are
     * 48, 282, 120, 84 and 66.
     */
    private VoiceColumns voiceColumns(int rowW) {
        int starW = clamp(rowW * 9 / 100, 32, 48);
        int idW = clamp(rowW * 20 / 100, 62, 124);
        int speakerW = clamp(rowW * 14 / 100, 48, 84);
        int previewW = clamp(rowW * 12 / 100, 50, 66);
        int labelW = Math.max(1, rowW - starW - idW - speakerW - previewW);
        return new VoiceColumns(starW, labelW, idW, speakerW, previewW);
    }

    /**
     * Text sits at y + 7, roughly centring an 8 px line in a 22 px row.
     */
    private void drawCellText(CyanSpeechFabric26DrawContext context, String value, Rect cell, int color) {
        context.drawTextWithShadow(font, Component.literal(truncate(value, cell.w - 8)), cell.x + 4, cell.y + 7, color);
    }

    private void drawCenteredCellText(CyanSpeechFabric26DrawContext context, String value, Rect cell, int color) {
        context.drawCenteredTextWithShadow(font, Component.literal(truncate(value, cell.w - 8)), cell.x + cell.w / 2, cell.y + 7, color);
    }

    /**
     * A starred voice draws its border and filled star in its chosen colour; an unstarred one
     * shows an outline star in the muted colour.
     */
    private void drawStarButton(CyanSpeechFabric26DrawContext context, Rect rect, CyanSpeechVoiceCatalog.Voice voice, int mouseX, int mouseY) {
        CyanSpeechVoicePreferences preferences = mod.settings().voicePreferences();
        boolean starred = preferences.isStarred(voice.id());
        boolean hovered = rect.contains(mouseX, mouseY);
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, hovered ? 0x99525252 : 0xAA373737);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, starred ? preferences.starColor(voice.id()) : 0xAA111111);
        String star = starred ? "\u2605" : "\u2606";
        int color = starred ? preferences.starColor(voice.id()) : MUTED_TEXT_COLOR;
        context.drawCenteredTextWithShadow(font, Component.literal(star), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2 + 1, color);
    }

    /**
     * The swatch start index is taken before any swatch is added; mouseClicked uses it to send
     * clicks inside the picker only to the swatches.
     */
    private void drawStarColorPopup(CyanSpeechFabric26DrawContext context, int mouseX, int mouseY) {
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
            // Five swatches per row, the grid starclColorPopupRect is sized for.
            int column = index % 5;
            int row = index / 5;
            Rect swatch = new Rect(startX + column * (cell + gap), startY + row * (cell + gap), cell, cell);
            // Alpha bits are masked off, so a stored colour matches its swatch whatever its alpha.
            boolean active = (activeColor & 0x00FFFFFF) == (color & 0x00FFFFFF);
            boolean hovered = swatch.contains(mouseX, mouseY);
            context.fill(swatch.x, swatch.y, swatch.x + swatch.w, swatch.y + swatch.h, hovered ? 0x99525252 : 0xAA202020);
            drawBorder(context, swatch.x, swatch.y, swatch.w, swatch.h, active ? BORDER_COLOR : 0xAA111111);
            context.drawCenteredTextWithShadow(font, Component.literal("\u2605"), swatch.x + swatch.w / 2, swatch.y + 5, color);
            // Choosing a swatch stores the colour for that voice and closes the picker.
            uiButtons.add(new UiButton(swatch, () -> {
                setSettings(mod.settings().withVoiceStarColor(starColorPopupVoiceId, color));
                starColorPopupVoiceId = null;
            }));
        }
    }

    /**
     * The query is trimmed and lower-cased once; in STARRED order the key false sorts before true,
     * so the negated flag puts starred voices first, then by speaker seed; reversing flips the
     * tie-break as well.
     */
    private List<CyanSpeechVoiceCatalog.Voice> filteredVoices() {
        String query = voiceSearchField == null ? "" : voiceSearchField.getValue().trim().toLowerCase(Locale.ROOT);
        Comparator<CyanSpeechVoiceCatalog.Voice> comparator = switch (voiceSort) {
            case STARRED -> Comparator
                    .comparing((CyanSpeechVoiceCatalog.Voice voice) -> !mod.settings().voicePreferences().isStarred(voice.id()))
                    .thenComparingInt(CyanSpeechVoiceCatalog.Voice::speakerSeed);
            case LABEL -> Comparator.comparing((CyanSpeechVoiceCatalog.Voice voice) -> voice.label().toLowerCase(Locale.ROOT));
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
     * Every whitespace-separated term must match, so "star 12" keeps starred voices whose fields
     * contain "12"; a blank query keeps all.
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

    /**
     * Keyword terms filter by star state only, so such a word is never matched against a voice's
     * text; any other term is a substring test on label, id, speaker id and seed.
     */
    private boolean matchesTerm(CyanSpeechVoiceCatalog.Voice voice, String term) {
        boolean starred = mod.settings().voicePreferences().isStarred(voice.id());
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
     * Clicking the active column flips direction, and a new column starts ascending; the list
     * returns to the top either way.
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
     * Hit-tests against the rectangles recorded by the last frame. A right-click on a star in the
     * popup opens the colour picker at the cursor. A left-click outside the popup and picker
     * closes them, and is consumed. Inside, the search starts at the popup's or the picker's
     * buttons, and the first rectangle that contains the point wins. With the popup closed, slider
     * tracks are checked before buttons. Anything not handled goes to super, which lets the edit
     * boxes take focus.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        int mouseX = (int) click.x();
        int mouseY = (int) click.y();
        if (voicePopupOpen && click.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Iterates a copy, so the loop is unaffected by any change to the list while it runs.
            for (UiStarButton button : List.copyOf(uiStarButtons)) {
                if (button.rect.contains(mouseX, mouseY)) {
                    starColorPopupVoiceId = button.voiceId;
                    starColorPopupX = mouseX;
                    starColorPopupY = mouseY;
                    return true;
                }
            }
        }

        if (click.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int startIndex = 0;
            if (voicePopupOpen) {
                // The picker may stick out past the popup's edges, so a click inside it does not
                // count as outside.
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
                // Sliders are only checked with the popup closed, so tracks under the popup ignore
                // clicks; the effect is set at once from the press position.
                for (UiSlider slider : List.copyOf(uiSliders)) {
                    if (slider.rect.contains(mouseX, mouseY)) {
                        activeSlider = slider;
                        setEffectFromSlider(slider, mouseX);
                        return true;
                    }
                }
            }

            List<UiButton> buttons = List.copyOf(uiButtons);
            // For the popup this runs close, headers, rows and swatches in that order; from
            // starColorButtonStart only the swatches are tried.
            for (int index = startIndex; index < buttons.size(); index++) {
                UiButton button = buttons.get(index);
                if (button.rect.contains(mouseX, mouseY)) {
                    button.action.run();
                    return true;
                }
            }

            // A click in the popup that hit no button, with the picker open and outside it, just
            // closes the picker.
            if (starColorPopupVoiceId != null && !starColorPopupRect().contains(mouseX, mouseY)) {
                starColorPopupVoiceId = null;
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // Dragging keeps updating the slider even when the cursor leaves the track, because
        // setEffectFromSlider clamps the position.
        if (activeSlider != null && click.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            setEffectFromSlider(activeSlider, (int) click.x());
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any button release ends the drag and cancels a delete hold, so letting go before
        // DELETE_HOLD_MS deletes nothing.
        activeSlider = null;
        deleteHoldTarget = DeleteTarget.NONE;
        deleteHoldIndex = -1;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (voicePopupOpen) {
            Rect popup = popupRect();
            if (popup.contains((int) mouseX, (int) mouseY)) {
                // 18 px per wheel step; a positive amount scrolls up. The popup takes the scroll
                // before the panel under it.
                voicePopupScroll = Math.max(0, voicePopupScroll - (int) Math.round(verticalAmount * 18.0));
                return true;
            }
        }
        Rect panel = contentPanel();
        if (panel.contains((int) mouseX, (int) mouseY)) {
            // Only the lower bound is applied here; drawMainOptions caps the upper end on the next
            // frame.
            mainScroll = Math.max(0, mainScroll - (int) Math.round(verticalAmount * 18.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Single path for every settings change on this screen.
     */
    private void setSettings(CyanSpeechSettings settings) {
        mod.updateSettings(settings);
    }

    private void toggleSection(String sectionId) {
        // Set.add returns false when the id is already there, in which case it is removed, so each
        // call flips the state.
        if (!collapsedSections.add(sectionId)) {
            collapsedSections.remove(sectionId);
        }
        // Heights change when a section folds, so the view returns to the top rather than keep an
        // offset that may be out of range.
        mainScroll = 0;
    }

    /**
     * Copies the list, replaces one row and stores the copy; the bounds check makes a responder on
     * an out-of-range index do nothing.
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
     * Adds the draft only when complete() accepts it, clears the draft boxes, then calls init so a
     * box pair exists for the new row.
     */
    private void addShorthandDraft() {
        if (shorthandDraftPhraseField == null || shorthandDraftTranslationField == null) {
            return;
        }
        CyanSpeechShorthand shorthand = new CyanSpeechShorthand(shorthandDraftPhraseField.getValue(), shorthandDraftTranslationField.getValue());
        if (!shorthand.complete()) {
            return;
        }
        List<CyanSpeechShorthand> shorthands = new ArrayList<>(mod.settings().shorthands());
        shorthands.add(shorthand);
        setSettings(mod.settings().withShorthands(shorthands));
        shorthandDraftPhraseField.setValue("");
        shorthandDraftTranslationField.setValue("");
        init();
    }

    /**
     * Removes the row and stores the list, then rebuilds the boxes so each index again matches its
     * shorthand.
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
        String draftPhrase = shorthandDraftPhraseField.getValue();
        String draftTranslation = shorthandDraftTranslationField.getValue();
        String search = voiceSearchField.getValue();
        init();
        shorthandDraftPhraseField.setValue(draftPhrase);
        shorthandDraftTranslationField.setValue(draftTranslation);
        voiceSearchField.setValue(search);
    }

    /**
     * The bounds check keeps an index with no matching box from failing.
     */
    private boolean shorthandRowFocused(int index) {
        return index >= 0 && index < shorthandPhraseFields.size()
                && (shorthandPhraseFields.get(index).isFocused() || shorthandTranslationFields.get(index).isFocused());
    }

    /**
     * True when either draft box has focus; the null checks cover the time before the draft pair
     * exists.
     */
    private boolean shorthandDraftFocused() {
        return shorthandDraftPhraseField != null && shorthandDraftPhraseField.isFocused()
                || shorthandDraftTranslationField != null && shorthandDraftTranslationField.isFocused();
    }

    /**
     * Records the start time; updateDeleteHold and deleteProgress measure from it.
     */
    private void beginDelete(DeleteTarget target, int index) {
        deleteHoldTarget = target;
        deleteHoldIndex = index;
        deleteHoldStartedMs = System.currentTimeMillis();
    }

    /**
     * Runs at the start of every frame; once progress reaches 1 it performs the delete and resets
     * the hold, so one hold deletes one row even if the button stays down.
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
     * Elapsed time as a fraction of DELETE_HOLD_MS capped at 1; 250 ms held gives 0.25, and no
     * hold gives 0.
     */
    private double deleteProgress() {
        if (deleteHoldTarget == DeleteTarget.NONE || deleteHoldIndex < 0) {
            return 0.0;
        }
        return Math.min(1.0, (System.currentTimeMillis() - deleteHoldStartedMs) / (double) DELETE_HOLD_MS);
    }

    /**
     * Stores a new preference object with the star state of this voice flipped.
     */
    private void toggleStarred(String voiceId) {
        setSettings(mod.settings().withVoicePreferences(mod.settings().voicePreferences().toggleStarred(voiceId)));
    }

    /**
     * A failure passed to the callback is reported on the action bar with its message.
     */
    private void preview(String voiceId, String phrase) {
        mod.previewVoice(voiceId, phrase, failure -> sendActionBarMessage("§ecyanspeech playback failed: " + failure.getMessage()));
    }

    /**
     * floorMod keeps the index in range for negative seeds as well: seeds 7 and -3 both give index
     * 2.
     */
    private String previewPhraseFor(CyanSpeechVoiceCatalog.Voice voice) {
        return PREVIEW_PHRASES.get(Math.floorMod(voice.speakerSeed(), PREVIEW_PHRASES.size()));
    }

    /**
     * Falls back to the catalogue's default voice when the stored model id matches no voice.
     */
    private CyanSpeechVoiceCatalog.Voice currentVoice() {
        return CyanSpeechVoiceCatalog.find(mod.settings().voiceModel()).orElse(CyanSpeechVoiceCatalog.defaultVoice());
    }

    /**
     * Only shows a notice on the action bar.
     */
    private void openKeybinds() {
        sendActionBarMessage("§ecyankeys settings are not available in this client");
    }

    /**
     * With no player present the message is dropped.
     */
    private void sendActionBarMessage(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.literal(message));
        }
    }

    /**
     * Registers the button only when it meets the viewport, so controls scrolled out of view
     * cannot be clicked; a partly visible control still can.
     */
    private void addVisibleButton(Rect rect, Rect viewport, Runnable action) {
        if (intersects(rect, viewport)) {
            uiButtons.add(new UiButton(rect, action));
        }
    }

    /**
     * Same viewport rule as addVisibleButton, for slider tracks.
     */
    private void addVisibleSlider(Rect rect, Rect viewport, CyanSpeechVoiceEffects.Control control) {
        if (intersects(rect, viewport)) {
            uiSliders.add(new UiSlider(rect, control));
        }
    }

    /**
     * Same viewport rule, for right-click star targets.
     */
    private void addVisibleStarButton(Rect rect, Rect viewport, String voiceId) {
        if (intersects(rect, viewport)) {
            uiStarButtons.add(new UiStarButton(rect, voiceId));
        }
    }

    /**
     * A known progress of 0 or more draws a filled bar; a negative progress while downloading
     * draws a marker that sweeps one pixel every 12 ms, so a 200 px bar with a 40 px marker
     * repeats every 240 steps, about 2.9 s.
     */
    private void drawDownloadProgress(CyanSpeechFabric26DrawContext context, Rect rect, CyanSpeechDownloads.Snapshot download) {
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xAA161616);
        double progress = download.progress();
        if (progress >= 0.0) {
            int filled = (int) Math.round(rect.w * progress);
            context.fill(rect.x, rect.y, rect.x + filled, rect.y + rect.h, 0xCC6DD6D8);
        } else if (download.state() == CyanSpeechDownloads.State.DOWNLOADING) {
            int markerW = Math.max(10, rect.w / 5);
            // markerX runs from markerW left of the bar to its right end; the fill below clamps
            // both edges to the bar.
            int markerX = rect.x + (int) ((System.currentTimeMillis() / 12L) % Math.max(1, rect.w + markerW)) - markerW;
            context.fill(Math.max(rect.x, markerX), rect.y, Math.min(rect.x + rect.w, markerX + markerW), rect.y + rect.h, 0x886DD6D8);
        }
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, 0x55333333);

        String text = downloadProgress(download);
        context.drawCenteredTextWithShadow(font, Component.literal(truncate(text, rect.w - 8)), rect.x + rect.w / 2, rect.y + 1, TEXT_COLOR);
    }

    /**
     * Buttons are laid out from the right edge leftward; each call returns the next right edge, so
     * only the actions the snapshot allows take up space.
     */
    private void drawDownloadActions(CyanSpeechFabric26DrawContext context, Rect row, CyanSpeechDownloads.Snapshot download, int mouseX, int mouseY, Rect viewport) {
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
     * Width is at least 44 px; it returns the new left edge minus a 4 px gap.
     */
    private int drawDownloadAction(CyanSpeechFabric26DrawContext context, int rightX, int y, String label, boolean danger, int mouseX, int mouseY, Rect viewport, Runnable action) {
        int buttonW = Math.max(44, font.width(label) + 14);
        Rect button = new Rect(rightX - buttonW, y, buttonW, 16);
        drawButton(context, button, Component.literal(label), false, danger, mouseX, mouseY);
        addVisibleButton(button, viewport, action);
        return button.x - 4;
    }

    /**
     * Calls retry on the entry, then asks the mod to prepare it, reporting any failure on the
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
     * The message is appended only when it adds something: not blank and not the same as the state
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
     * Falls back from bytes with total, to bytes read, to the target name, to the source.
     */
    private String downloadProgress(CyanSpeechDownloads.Snapshot download) {
        if (download.totalBytes() > 0) {
            return formatBytes(download.bytesRead()) + " / " + formatBytes(download.totalBytes());
        }
        if (download.bytesRead() > 0) {
            return formatBytes(download.bytesRead());
        }
        String target = download.targetName();
        if (target != null && !target.isBlank()) {
            return target;
        }
        return download.source();
    }

    /**
     * Divides by 1024 until under 1024 or at GB: 512 gives "512 B", 1536 gives "1.5 KB", and 5 TiB
     * stays as "5120.0 GB"; negative counts show "?".
     */
    private String formatBytes(long bytes) {
        if (bytes < 0) {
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
     * Maps the cursor offset on the track to a value: range -1 to 1, track at x 100 and 200 px
     * wide, cursor at 250 gives ratio 0.75 and value 0.5, rounded to two decimals.
     */
    private void setEffectFromSlider(UiSlider slider, int mouseX) {
        double range = slider.control.max() - slider.control.min();
        double ratio = clamp(mouseX - slider.rect.x, 0, slider.rect.w) / (double) Math.max(1, slider.rect.w);
        double value = slider.control.min() + range * ratio;
        setSettings(mod.settings().withVoiceEffect(slider.control.id(), roundSliderValue(value)));
    }

    /**
     * Inverse of setEffectFromSlider; values outside the control's range are drawn at the nearest
     * end of the track.
     */
    private int valueToSliderX(Rect track, CyanSpeechVoiceEffects.Control control, double value) {
        double ratio = (value - control.min()) / (control.max() - control.min());
        return track.x + (int) Math.round(clamp(ratio, 0.0, 1.0) * track.w);
    }

    /**
     * Rounds to two decimals, so 0.126 becomes 0.13.
     */
    private double roundSliderValue(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private void drawPanel(CyanSpeechFabric26DrawContext context, int x, int y, int panelWidth, int panelHeight) {
        context.fill(x, y, x + panelWidth, y + panelHeight, PANEL_COLOR);
        drawBorder(context, x, y, panelWidth, panelHeight, 0x66333333);
    }

    private void drawListFrame(CyanSpeechFabric26DrawContext context, int x, int y, int panelWidth, int panelHeight) {
        context.fill(x, y, x + panelWidth, y + panelHeight, LIST_COLOR);
        drawBorder(context, x, y, panelWidth, panelHeight, 0xAA222222);
    }

    /**
     * The danger flag only changes the hover colour; active draws the theme border. The label is
     * cut to fit with 5 px padding each side and centred for 8 px tall text.
     */
    private void drawButton(CyanSpeechFabric26DrawContext context, Rect rect, Component label, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        context.drawCenteredTextWithShadow(font, Component.literal(truncate(label.getString(), rect.w - 10)), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2 + 1, TEXT_COLOR);
    }

    /**
     * Same as drawButton but with left-aligned text 6 px in.
     */
    private void drawButtonLeft(CyanSpeechFabric26DrawContext context, Rect rect, Component label, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        context.drawTextWithShadow(font, Component.literal(truncate(label.getString(), rect.w - 12)), rect.x + 6, rect.y + (rect.h - 8) / 2 + 1, TEXT_COLOR);
    }

    /**
     * The icon is drawn centred at 8 to 16 px, 2 px smaller than the button's shorter side where
     * that fits.
     */
    private void drawIconButton(CyanSpeechFabric26DrawContext context, Rect rect, Identifier icon, boolean active, boolean danger, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int color = hovered ? 0x99525252 : 0xAA373737;
        if (danger && hovered) {
            color = 0xAA633333;
        }
        context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, color);
        drawBorder(context, rect.x, rect.y, rect.w, rect.h, active ? BORDER_COLOR : 0xAA111111);
        int iconSize = Math.min(TEXTURE_SIZE, Math.max(8, Math.min(rect.w, rect.h) - 2));
        context.drawTexture(RenderPipelines.GUI_TEXTURED, icon,
                rect.x + (rect.w - iconSize) / 2, rect.y + (rect.h - iconSize) / 2,
                0.0F, 0.0F, iconSize, iconSize, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Four 1 px strips along the inner edges of the rectangle, so the border adds no size.
     */
    private void drawBorder(CyanSpeechFabric26DrawContext context, int x, int y, int borderWidth, int borderHeight, int color) {
        context.fill(x, y, x + borderWidth, y + 1, color);
        context.fill(x, y + borderHeight - 1, x + borderWidth, y + borderHeight, color);
        context.fill(x, y, x + 1, y + borderHeight, color);
        context.fill(x + borderWidth - 1, y, x + borderWidth, y + borderHeight, color);
    }

    /**
     * Stage index is progress times ten, clamped to 0..9: 0.35 gives stage 3, and 1.0 gives 10,
     * clamped to 9; the texture is stretched over the button.
     */
    private void drawBreakingOverlay(CyanSpeechFabric26DrawContext context, Rect rect, double progress) {
        int stage = clamp((int) Math.floor(progress * BREAKING_STAGES.length), 0, BREAKING_STAGES.length - 1);
        context.drawTexture(RenderPipelines.GUI_TEXTURED, BREAKING_STAGES[stage], rect.x, rect.y, 0.0F, 0.0F, rect.w, rect.h, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    /**
     * Tiles are drawn full size from the bar's top-left, so the last column or row may run past
     * the screen or bar edge.
     */
    private void renderTiledBar(CyanSpeechFabric26DrawContext context, int y) {
        for (int tileY = y; tileY < y + BAR_HEIGHT; tileY += TILE_SIZE) {
            for (int tileX = 0; tileX < width; tileX += TILE_SIZE) {
                drawOrientedTile(context, tileX, tileY);
            }
        }
    }

    /**
     * Dark lines on both edges of the bar, plus an accent line on the edge facing the content.
     */
    private void drawBarOutline(CyanSpeechFabric26DrawContext context, int y, boolean top) {
        context.fill(0, y, width, y + 1, 0x88000000);
        context.fill(0, y + BAR_HEIGHT - 1, width, y + BAR_HEIGHT, 0x88000000);
        int accentY = top ? y + BAR_HEIGHT - 2 : y + 1;
        context.fill(0, accentY, width, accentY + 1, 0x668AD9DF);
    }

    /**
     * Rotates around the tile centre by the chosen number of quarter turns; the push and pop keep
     * the transform from reaching later drawing.
     */
    private void drawOrientedTile(CyanSpeechFabric26DrawContext context, int x, int y) {
        Matrix3x2fStack matrices = context.getMatrices();
        int orientation = orientationForTile(x, y);
        matrices.pushMatrix();
        matrices.translate(x + TILE_SIZE / 2.0F, y + TILE_SIZE / 2.0F);
        matrices.rotate((float) (orientation * Math.PI / 2.0));
        matrices.translate(-TILE_SIZE / 2.0F, -TILE_SIZE / 2.0F);
        context.drawTexture(RenderPipelines.GUI_TEXTURED, CYAN_CONCRETE_POWDER, 0, 0, 0.0F, 0.0F, TILE_SIZE, TILE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        matrices.popMatrix();
    }

    // Deterministic per-tile hash picks one of four quarter-turn rotations.
    private int orientationForTile(int x, int y) {
        // Grid cell coordinates feed the hash, so every tile in a cell keeps the same rotation
        // from frame to frame.
        int tileX = x / TILE_SIZE;
        int tileY = y / TILE_SIZE;
        int hash = tileX * 0x1F1F1F1F ^ tileY * 0x5F356495 ^ 0x51C0FFEE;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        // The low two bits give an orientation from 0 to 3.
        return hash & 3;
    }

    /**
     * Spans the area between the bars with 10 px margins, never smaller than 100 by 60.
     */
    private Rect contentPanel() {
        return new Rect(10, contentTopY(), Math.max(100, width - 20), Math.max(60, contentBottomY() - contentTopY()));
    }

    /**
     * Size is clamped and the popup centred below the top bar; a 854 by 480 window gives a 620 by
     * 410 popup at x 117.
     */
    private Rect popupRect() {
        int popupW = clamp(width - 36, 260, 620);
        int popupH = clamp(height - 70, 170, 430);
        return new Rect((width - popupW) / 2, Math.max(BAR_HEIGHT + 4, (height - popupH) / 2), popupW, popupH);
    }

    /**
     * A five by five grid of 18 px cells with 3 px gaps and 6 px margins is 114 px square, and it
     * is kept on screen between the two bars.
     */
    private Rect starColorPopupRect() {
        int cell = 18;
        int gap = 3;
        int pickerW = 6 * 2 + 5 * cell + 4 * gap;
        int pickerH = 6 * 2 + 5 * cell + 4 * gap;
        return new Rect(clamp(starColorPopupX, 8, Math.max(8, width - pickerW - 8)),
                clamp(starColorPopupY, BAR_HEIGHT + 4, Math.max(BAR_HEIGHT + 4, height - BAR_HEIGHT - pickerH - 4)),
                pickerW,
                pickerH);
    }

    private int contentTopY() {
        return BAR_HEIGHT + 10;
    }

    private int contentBottomY() {
        return height - BAR_HEIGHT - 8;
    }

    /**
     * Strict comparisons, so rectangles that only touch at an edge do not count as meeting.
     */
    private boolean intersects(Rect a, Rect b) {
        return a.x < b.x + b.w && a.x + a.w > b.x && a.y < b.y + b.h && a.y + a.h > b.y;
    }

    /**
     * True only when the rectangle lies wholly inside the viewport vertically; horizontal position
     * is ignored.
     */
    private boolean containsVertically(Rect rect, Rect viewport) {
        return rect.y >= viewport.y && rect.y + rect.h <= viewport.y + viewport.h;
    }

    /**
     * Drops one character at a time until the rest plus "..." fits; if nothing fits, it returns
     * "..." alone, which may still be wider than maxWidth.
     */
    private String truncate(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int end = value.length();
        while (end > 0 && font.width(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return value.substring(0, Math.max(0, end)) + ellipsis;
    }

    /**
     * When min exceeds max the result is min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Sort columns of the voice popup, chosen by its header buttons.
     */
    private enum VoiceSort {
        STARRED,
        LABEL,
        ID,
        SPEAKER
    }

    /**
     * Row kinds that a held delete can act on; NONE means no hold is running.
     */
    private enum DeleteTarget {
        NONE,
        SHORTHAND
    }

    /**
     * Half-open bounds: x + w and y + h lie outside.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean contains(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * A clickable area and the action mouseClicked runs when it is hit.
     */
    private record UiButton(Rect rect, Runnable action) {
    }

    /**
     * A slider track area and the effect control it sets.
     */
    private record UiSlider(Rect rect, CyanSpeechVoiceEffects.Control control) {
    }

    /**
     * A star button area for the right-click colour picker, with its voice id.
     */
    private record UiStarButton(Rect rect, String voiceId) {
    }

    /**
     * Column widths of the license grid; total is the full row width.
     */
    private record LicenseColumns(int assetW, int sourceW, int licenseW, int creditW) {
        int total() {
            return assetW + sourceW + licenseW + creditW;
        }
    }

    /**
     * Column widths of the shorthand grid; total is the full row width.
     */
    private record ShorthandColumns(int phraseW, int translationW, int deleteW) {
        int total() {
            return phraseW + translationW + deleteW;
        }
    }

    /**
     * Column widths of the voice list; total is the full row width.
     */
    private record VoiceColumns(int starW, int labelW, int idW, int speakerW, int previewW) {
        int total() {
            return starW + labelW + idW + speakerW + previewW;
        }
    }

    /**
     * A collapse id, title, span limit, height function and drawer; drawMainOptions lays sections
     * out from these alone.
     */
    private record Section(String id, String title, int maxColumns, SectionHeight height, SectionDrawer drawer) {
    }

    @FunctionalInterface
    private interface SectionHeight {
        /**
         * Must return the height the drawer needs at the given width, or the content spills into
         * the next section or leaves a gap.
         */
        int height(int sectionWidth);
    }

    @FunctionalInterface
    private interface SectionDrawer {
        /**
         * Draws inside rect and registers controls only where they meet the viewport.
         */
        void draw(CyanSpeechFabric26DrawContext context, Rect rect, int mouseX, int mouseY, Rect viewport);
    }
}
