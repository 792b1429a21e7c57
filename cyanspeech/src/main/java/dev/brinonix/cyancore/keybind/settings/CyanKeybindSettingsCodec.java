/*
 * Converts keybind settings to and from plain DTOs with public fields. Writing walks settings,
 * then bindings, then actions, tagging each action with a type string and flattening enums to
 * their names. Reading reverses this leniently: it drops null or invalid entries, replaces blank
 * strings and unknown enum names with defaults, and clamps out-of-range numbers. When the newer
 * list fields are absent, reading rebuilds them from the older single-value fields itemId,
 * fromSlot and toSlot. The nested DTO classes at the end serve both directions.
 */
package dev.brinonix.cyancore.keybind.settings;

import dev.brinonix.cyancore.api.keybind.CyanKeyInput;
import dev.brinonix.cyancore.keybind.macro.CyanDelayAction;
import dev.brinonix.cyancore.keybind.macro.CyanDropAction;
import dev.brinonix.cyancore.keybind.macro.CyanInventoryScope;
import dev.brinonix.cyancore.keybind.macro.CyanMacro;
import dev.brinonix.cyancore.keybind.macro.CyanMacroAction;
import dev.brinonix.cyancore.keybind.macro.CyanMacroBinding;
import dev.brinonix.cyancore.keybind.macro.CyanMoveStackAction;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerAnimation;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerAnimationAction;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerAnimationMode;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerHand;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerMainHand;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerOptions;
import dev.brinonix.cyancore.keybind.macro.CyanPlayerOptionsAction;
import dev.brinonix.cyancore.keybind.macro.CyanRunCommandAction;
import dev.brinonix.cyancore.keybind.macro.CyanSelectHotbarSlotAction;
import dev.brinonix.cyancore.keybind.macro.CyanSendChatAction;
import dev.brinonix.cyancore.keybind.macro.CyanSlotReference;
import dev.brinonix.cyancore.keybind.macro.CyanSlotSelectionMode;
import dev.brinonix.cyancore.keybind.macro.CyanSwingHandAction;
import dev.brinonix.cyancore.keybind.macro.CyanTransferAction;

import java.util.ArrayList;
import java.util.List;

public final class CyanKeybindSettingsCodec {
    private CyanKeybindSettingsCodec() {
    }

    /**
     * Assumes non-null settings; the record constructor already guarantees that both key inputs
     * are non-null, so code() is safe to call.
     */
    public static SettingsDto toDto(CyanKeybindSettings settings) {
        SettingsDto dto = new SettingsDto();
        dto.enabled = settings.enabled();
        dto.menuKey = settings.menuKey().code();
        dto.toggleKey = settings.toggleKey().code();
        dto.bindings = settings.bindings().stream().map(CyanKeybindSettingsCodec::toDto).toList();
        return dto;
    }

    /**
     * A null DTO yields null rather than default settings, so callers must handle that case
     * themselves.
     */
    public static CyanKeybindSettings fromDto(SettingsDto dto) {
        if (dto == null) {
            return null;
        }
        List<CyanMacroBinding> bindings = new ArrayList<>();
        if (dto.bindings != null) {
            // Bindings that fail to parse come back as null and are skipped, so one bad entry
            // cannot discard the whole list.
            for (BindingDto binding : dto.bindings) {
                CyanMacroBinding parsed = fromDto(binding);
                if (parsed != null) {
                    bindings.add(parsed);
                }
            }
        }
        return new CyanKeybindSettings(
                dto.enabled,
                input(defaulted(dto.menuKey, "key.keyboard.grave.accent")),
                input(defaulted(dto.toggleKey, "key.keyboard.k")),
                bindings
        );
    }

    private static BindingDto toDto(CyanMacroBinding binding) {
        BindingDto dto = new BindingDto();
        dto.id = binding.id();
        dto.title = binding.title();
        dto.key = binding.key().code();
        dto.triggerKind = binding.triggerKind();
        dto.repeatCount = binding.repeatCount();
        dto.enabled = binding.enabled();
        // The action list is read from the binding's macro, because the binding itself carries no
        // actions here.
        dto.actions = binding.macro().actions().stream().map(CyanKeybindSettingsCodec::toDto).toList();
        return dto;
    }

    /**
     * Dispatches on the concrete action class, and each branch fills only the DTO fields that its
     * type string uses on reading. An unrecognised action is written as "unknown", which fromDto
     * maps to null, so that action is dropped when the settings are loaded again.
     */
    private static ActionDto toDto(CyanMacroAction action) {
        ActionDto dto = new ActionDto();
        if (action instanceof CyanMoveStackAction move) {
            dto.type = "move_stack";
            dto.fromScope = move.from().scope().name();
            dto.fromSlot = move.from().index();
            dto.toScope = move.to().scope().name();
            dto.toSlot = move.to().index();
            dto.maxCount = move.maxCount();
        } else if (action instanceof CyanTransferAction transfer) {
            dto.type = "transfer";
            dto.mode = transfer.mode();
            dto.itemId = transfer.itemId();
            // Both the single itemId and the itemIds list are written; on reading, itemIds takes
            // precedence whenever it is non-null.
            dto.itemIds = transfer.itemIds();
            dto.fromScope = transfer.from().scope().name();
            dto.fromSlot = transfer.from().index();
            dto.toScope = transfer.to().scope().name();
            dto.toSlot = transfer.to().index();
            dto.containerTypeId = transfer.containerTypeId();
            dto.fromContainerTypeId = transfer.fromContainerTypeId();
            dto.toContainerTypeId = transfer.toContainerTypeId();
            dto.sourceSlots = transfer.sourceSlots();
            dto.sourceSlotMode = transfer.sourceSlotMode().name();
            dto.targetSlots = transfer.targetSlots();
            dto.targetSlotMode = transfer.targetSlotMode().name();
            dto.swapItems = transfer.swapItems();
        } else if (action instanceof CyanDropAction drop) {
            dto.type = "drop";
            dto.mode = drop.mode();
            dto.itemId = drop.itemId();
            dto.itemIds = drop.itemIds();
            dto.fromScope = drop.from().scope().name();
            dto.fromSlot = drop.from().index();
            dto.sourceSlots = drop.sourceSlots();
            dto.sourceSlotMode = drop.sourceSlotMode().name();
        } else if (action instanceof CyanRunCommandAction command) {
            dto.type = "run_command";
            dto.text = command.command();
        } else if (action instanceof CyanSendChatAction chat) {
            dto.type = "send_chat";
            dto.text = chat.message();
        } else if (action instanceof CyanDelayAction delay) {
            dto.type = "delay_ticks";
            dto.delayTicks = delay.ticks();
        } else if (action instanceof CyanPlayerOptionsAction playerOptions) {
            CyanPlayerOptions options = playerOptions.options();
            dto.type = "player_options";
            dto.skinCape = options.cape();
            dto.skinJacket = options.jacket();
            dto.skinLeftSleeve = options.leftSleeve();
            dto.skinRightSleeve = options.rightSleeve();
            dto.skinLeftPants = options.leftPants();
            dto.skinRightPants = options.rightPants();
            dto.skinHat = options.hat();
            dto.mainHand = options.mainHand().name();
        } else if (action instanceof CyanSwingHandAction swing) {
            dto.type = "swing_hand";
            dto.hand = swing.hand().name();
        } else if (action instanceof CyanSelectHotbarSlotAction selectHotbarSlot) {
            dto.type = "select_hotbar_slot";
            dto.hotbarSlot = selectHotbarSlot.slot();
        } else if (action instanceof CyanPlayerAnimationAction animation) {
            dto.type = "player_animation";
            dto.animation = animation.animation().name();
            dto.animationMode = animation.mode().name();
        } else {
            dto.type = "unknown";
        }
        return dto;
    }

    private static CyanMacroBinding fromDto(BindingDto dto) {
        // A binding needs a non-blank id and title; whitespace-only values count as blank, so an
        // id of "  " rejects the whole binding.
        if (dto == null || isBlank(dto.id) || isBlank(dto.title)) {
            return null;
        }
        List<CyanMacroAction> actions = new ArrayList<>();
        if (dto.actions != null) {
            for (ActionDto action : dto.actions) {
                CyanMacroAction parsed = fromDto(action);
                if (parsed != null) {
                    actions.add(parsed);
                }
            }
        }
        // The macro reuses the binding's id and title, which keeps the two consistent after a
        // reload.
        CyanMacro macro = new CyanMacro(dto.id, dto.title, actions);
        return new CyanMacroBinding(
                dto.id,
                dto.title,
                input(defaulted(dto.key, "key.unknown")),
                defaulted(dto.triggerKind, "click"),
                Math.max(1, dto.repeatCount),
                macro,
                dto.enabled
        );
    }

    private static CyanMacroAction fromDto(ActionDto dto) {
        // A missing type makes the action unparseable, the same as an unrecognised type string
        // reaching the default branch.
        if (dto == null || dto.type == null) {
            return null;
        }
        return switch (dto.type) {
            // Negative slot indices are clamped to 0. A maxCount of 0 or below, including the int
            // default 0 for a field that was never set, becomes Integer.MAX_VALUE.
            case "move_stack" -> new CyanMoveStackAction(
                    new CyanSlotReference(scope(dto.fromScope), Math.max(0, dto.fromSlot)),
                    new CyanSlotReference(scope(dto.toScope), Math.max(0, dto.toSlot)),
                    dto.maxCount > 0 ? dto.maxCount : Integer.MAX_VALUE
            );
            // Unlike fromSlot, a toSlot of -1 is kept; only values below -1 are reset to 0, so -1
            // stays -1 and -5 becomes 0. The -1 also selects the NONE target mode and an empty
            // target list below.
            case "transfer" -> new CyanTransferAction(
                    dto.mode,
                    itemIds(dto),
                    new CyanSlotReference(scope(dto.fromScope), Math.max(0, dto.fromSlot)),
                    new CyanSlotReference(scope(dto.toScope), dto.toSlot >= -1 ? dto.toSlot : 0),
                    defaulted(dto.containerTypeId, ""),
                    defaulted(dto.fromContainerTypeId, containerTypeIdForScope(scope(dto.fromScope), defaulted(dto.containerTypeId, ""))),
                    defaulted(dto.toContainerTypeId, containerTypeIdForScope(scope(dto.toScope), defaulted(dto.containerTypeId, ""))),
                    slots(dto.sourceSlots, dto.mode == 1 ? dto.fromSlot : -1),
                    slotMode(dto.sourceSlotMode, dto.mode == 1 && dto.fromSlot >= 0 ? CyanSlotSelectionMode.ANY : CyanSlotSelectionMode.NONE),
                    slots(dto.targetSlots, dto.toSlot),
                    slotMode(dto.targetSlotMode, dto.toSlot < 0 ? CyanSlotSelectionMode.NONE : CyanSlotSelectionMode.ANY),
                    dto.swapItems
            );
            // Drop actions rebuild their source slots by the same legacy-slot rule as transfer
            // actions, keyed on mode 1 and fromSlot.
            case "drop" -> new CyanDropAction(
                    dto.mode,
                    itemIds(dto),
                    new CyanSlotReference(scope(dto.fromScope), Math.max(0, dto.fromSlot)),
                    slots(dto.sourceSlots, dto.mode == 1 ? dto.fromSlot : -1),
                    slotMode(dto.sourceSlotMode, dto.mode == 1 && dto.fromSlot >= 0 ? CyanSlotSelectionMode.ANY : CyanSlotSelectionMode.NONE)
            );
            case "run_command" -> new CyanRunCommandAction(defaulted(dto.text, ""));
            case "send_chat" -> new CyanSendChatAction(defaulted(dto.text, ""));
            // A negative delay is clamped to 0 ticks, whereas hotbarSlot on the select_hotbar_slot
            // branch is passed on unchecked.
            case "delay_ticks" -> new CyanDelayAction(Math.max(0, dto.delayTicks));
            // The skin-part flags come straight from the DTO, where each defaults to true when it
            // was never set.
            case "player_options" -> new CyanPlayerOptionsAction(new CyanPlayerOptions(
                    dto.skinCape,
                    dto.skinJacket,
                    dto.skinLeftSleeve,
                    dto.skinRightSleeve,
                    dto.skinLeftPants,
                    dto.skinRightPants,
                    dto.skinHat,
                    mainHand(dto.mainHand)
            ));
            case "swing_hand" -> new CyanSwingHandAction(hand(dto.hand));
            case "select_hotbar_slot" -> new CyanSelectHotbarSlotAction(dto.hotbarSlot);
            case "player_animation" -> new CyanPlayerAnimationAction(animation(dto.animation), animationMode(dto.animationMode));
            default -> null;
        };
    }

    /**
     * A non-null itemIds list wins even if it is empty, and the DTO's own list is returned without
     * copying. Otherwise a non-blank itemId is wrapped as a one-element list.
     */
    private static List<String> itemIds(ActionDto dto) {
        if (dto.itemIds != null) {
            return dto.itemIds;
        }
        return isBlank(dto.itemId) ? List.of() : List.of(dto.itemId);
    }

    /**
     * A non-null slot list is returned as is. Otherwise a non-negative legacy slot is wrapped, so
     * 3 gives [3], while -1 gives an empty list.
     */
    private static List<Integer> slots(List<Integer> slots, int legacySlot) {
        if (slots != null) {
            return slots;
        }
        return legacySlot < 0 ? List.of() : List.of(legacySlot);
    }

    /**
     * A blank value is replaced by the fallback's name before parsing. Enum.valueOf is
     * case-sensitive, so a value such as "any" throws and also falls back.
     */
    private static CyanSlotSelectionMode slotMode(String value, CyanSlotSelectionMode fallback) {
        try {
            return CyanSlotSelectionMode.valueOf(defaulted(value, fallback.name()));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * A missing or unrecognised scope name falls back to PLAYER, which in turn decides the
     * "player_inventory" container id for transfers.
     */
    private static CyanInventoryScope scope(String value) {
        try {
            return CyanInventoryScope.valueOf(defaulted(value, "PLAYER"));
        } catch (IllegalArgumentException ignored) {
            return CyanInventoryScope.PLAYER;
        }
    }

    /**
     * The enum parsers from here on follow one pattern: a blank value is first replaced by the
     * default constant's name, and an invalid name is caught and mapped to that same constant.
     */
    private static CyanPlayerHand hand(String value) {
        try {
            return CyanPlayerHand.valueOf(defaulted(value, "MAIN"));
        } catch (IllegalArgumentException ignored) {
            return CyanPlayerHand.MAIN;
        }
    }

    private static CyanPlayerMainHand mainHand(String value) {
        try {
            return CyanPlayerMainHand.valueOf(defaulted(value, "RIGHT"));
        } catch (IllegalArgumentException ignored) {
            return CyanPlayerMainHand.RIGHT;
        }
    }

    private static CyanPlayerAnimation animation(String value) {
        try {
            return CyanPlayerAnimation.valueOf(defaulted(value, "SNEAK"));
        } catch (IllegalArgumentException ignored) {
            return CyanPlayerAnimation.SNEAK;
        }
    }

    private static CyanPlayerAnimationMode animationMode(String value) {
        try {
            return CyanPlayerAnimationMode.valueOf(defaulted(value, "TOGGLE"));
        } catch (IllegalArgumentException ignored) {
            return CyanPlayerAnimationMode.TOGGLE;
        }
    }

    /**
     * PLAYER always yields "player_inventory", whatever fallback is passed; every other scope
     * returns the fallback unchanged.
     */
    private static String containerTypeIdForScope(CyanInventoryScope scope, String fallback) {
        return scope == CyanInventoryScope.PLAYER ? "player_inventory" : fallback;
    }

    /**
     * "key.unknown", the unknown input's own code (as toDto writes it) and null map to the unknown
     * input; codes prefixed "key.mouse." are mouse buttons, all others are keyboard keys.
     */
    private static CyanKeyInput input(String code) {
        if (code == null || code.equals("key.unknown") || code.equals(CyanKeyInput.unknown().code())) {
            return CyanKeyInput.unknown();
        }
        return code.startsWith("key.mouse.") ? CyanKeyInput.mouse(code) : CyanKeyInput.keyboard(code);
    }

    /**
     * Whitespace-only strings count as blank, so "  " is replaced by the fallback, just as null
     * is.
     */
    private static String defaulted(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * The field initialisers set the defaults that any field never assigned after construction
     * will keep: enabled is true and the binding list is empty.
     */
    public static final class SettingsDto {
        public boolean enabled = true;
        public String menuKey;
        public String toggleKey;
        public List<BindingDto> bindings = List.of();
    }

    public static final class BindingDto {
        public String id;
        public String title;
        public String key;
        public String triggerKind;
        /**
         * A repeat count of 1 and enabled set to true are the defaults for a binding whose fields
         * were never assigned; fromDto still raises any repeat count below 1 to 1.
         */
        public int repeatCount = 1;
        public boolean enabled = true;
        public List<ActionDto> actions = List.of();
    }

    /**
     * One flat shape holds every action type, and each type reads only its own subset of fields.
     * Unset int fields stay 0, so for example fromSlot and toSlot default to slot 0, and mode 0
     * never triggers the legacy slot fallback.
     */
    public static final class ActionDto {
        public String type;
        public int mode;
        public String itemId;
        public List<String> itemIds;
        public String fromScope;
        public int fromSlot;
        public String toScope;
        public int toSlot;
        public int maxCount;
        public String containerTypeId;
        public String fromContainerTypeId;
        public String toContainerTypeId;
        public List<Integer> sourceSlots;
        public String sourceSlotMode;
        public List<Integer> targetSlots;
        public String targetSlotMode;
        public String text;
        public int delayTicks;
        public boolean swapItems;
        /**
         * All skin-part flags default to true, so a player_options action written without them
         * shows every part.
         */
        public boolean skinCape = true;
        public boolean skinJacket = true;
        public boolean skinLeftSleeve = true;
        public boolean skinRightSleeve = true;
        public boolean skinLeftPants = true;
        public boolean skinRightPants = true;
        public boolean skinHat = true;
        public String mainHand;
        public String hand;
        public int hotbarSlot;
        public String animation;
        public String animationMode;
    }
}
