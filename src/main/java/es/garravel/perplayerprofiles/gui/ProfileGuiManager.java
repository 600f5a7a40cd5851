/*
 * Runs a chest-menu interface for a player's account profiles: a main profile list, a settings
 * menu for each profile, an icon picker, a numeric PIN pad and a time-limit editor. Each menu is
 * created with a GuiHolder that records its kind and profile name, and onInventoryClick cancels
 * every click in such a menu, then hands the click by kind to a handler that reads, changes and
 * saves the account through the plugin. Multi-step actions keep one PendingInput per player: PIN
 * pad clicks build up its value, chat messages supply text answers, and handlePasswordInput or
 * handleTextInput then route by its type, often checking the master PIN before opening a follow-up
 * prompt. Time-limit edits build up in a per-player draft until confirmed, and players in the
 * required-selection set get the main list reopened one tick after they close a menu.
 */
package es.garravel.perplayerprofiles.gui;

import es.garravel.perplayerprofiles.PerPlayerProfilesPlugin;
import es.garravel.perplayerprofiles.model.AccountData;
import es.garravel.perplayerprofiles.model.ProfileMeta;
import es.garravel.perplayerprofiles.security.PasswordHasher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menus are told apart only by their GuiHolder, and clicks are matched by raw slot index against
 * the same numbers used when rendering, so a layout change must be made in both the open method
 * and its click handler.
 */
public class ProfileGuiManager implements Listener {
    /**
     * Second row of the 27-slot main menu; renderMain and profileAtSlot both stop at this length,
     * so an eighth profile or later is neither shown nor clickable.
     */
    private static final int[] PROFILE_SLOTS = {10, 11, 12, 13, 14, 15, 16};
    /**
     * Same seven positions in the icon picker; position i shows the i-th configured icon key, and
     * handleIconClick maps a slot back to that index.
     */
    private static final int[] ICON_SLOTS = {10, 11, 12, 13, 14, 15, 16};
    /**
     * Top row of the 54-slot PIN pad, one pane per entered digit; a value longer than nine digits
     * shows all nine as filled.
     */
    private static final int[] PIN_DISPLAY_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Indexed by digit value: element 0 is slot 49 for the digit 0, and digits 1 to 9 form a 3x3
     * keypad at 21-23, 30-32 and 39-41; digitFromSlot reverses this lookup, so the index found is
     * the digit appended.
     */
    private static final int[] PIN_DIGIT_SLOTS = {49, 21, 22, 23, 30, 31, 32, 39, 40, 41};

    private final PerPlayerProfilesPlugin plugin;
    /**
     * At most one pending input per player; a new prompt replaces the previous one. The chat
     * event takes it off the main thread.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();
    /**
     * Plain HashMap because within this class it is used only from inventory-click and
     * scheduled-task paths on the main thread. A draft outlives the Back button, so reopening the
     * editor for the same profile resumes unsaved values; confirm and cancel drop it.
     */
    private final Map<UUID, TimeLimitDraft> timeLimitDrafts = new HashMap<>();
    /**
     * While a player is in this set, closing one of these menus reopens the main list; within this
     * class only clearRequiredProfileSelection removes an entry.
     */
    private final Set<UUID> requiredSelections = new HashSet<>();

    public ProfileGuiManager(PerPlayerProfilesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a fresh 27-slot inventory on every call; the holder carries MAIN and no profile name.
     */
    public void openMain(Player player) {
        Inventory inventory = Bukkit.createInventory(new GuiHolder(GuiType.MAIN, null), 27, title("gui-main-title"));
        renderMain(player, inventory);
        player.openInventory(inventory);
    }

    /**
     * Adds the player to the set that onInventoryClose checks before reopening the main list.
     */
    public void requireProfileSelection(Player player) {
        requiredSelections.add(player.getUniqueId());
    }

    /**
     * Removes the player from that set, which stops the automatic reopening.
     */
    public void clearRequiredProfileSelection(Player player) {
        requiredSelections.remove(player.getUniqueId());
    }

    /**
     * Updates the menus in place instead of reopening them, so viewers keep their open inventory;
     * only main-list views, found through the top inventory's holder, are touched.
     */
    public void refreshOpenProfileMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder holder
                && holder.getType() == GuiType.MAIN) {
                refreshMainLore(player, player.getOpenInventory().getTopInventory());
            }
        }
    }

    /**
     * Walks the profiles in the same map order as renderMain, so the Nth profile's lore goes into
     * PROFILE_SLOTS[N]. A slot with no item or no meta is skipped but still uses up an index,
     * which keeps the two in step. Colour codes are translated here because the lore is written
     * straight onto the meta.
     */
    private void refreshMainLore(Player player, Inventory inventory) {
        AccountData account = plugin.loadAccount(player.getUniqueId());
        String active = plugin.getActiveProfile(player);
        int index = 0;
        for (ProfileMeta profile : account.getProfiles().values()) {
            if (index >= PROFILE_SLOTS.length) {
                break;
            }
            ItemStack item = inventory.getItem(PROFILE_SLOTS[index++]);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                continue;
            }
            meta.setLore(color(profileLore(player, profile, active)));
            item.setItemMeta(meta);
        }
    }

    /**
     * Filler panes go in first so every slot not set below shows a blank pane. Profiles take slots
     * 10-16 in account order, and the create button sits at slot 21, which handleMainClick checks
     * before looking up a profile.
     */
    private void renderMain(Player player, Inventory inventory) {
        fill(inventory);
        AccountData account = plugin.loadAccount(player.getUniqueId());
        String active = plugin.getActiveProfile(player);
        int index = 0;
        for (ProfileMeta profile : account.getProfiles().values()) {
            if (index >= PROFILE_SLOTS.length) {
                break;
            }
            inventory.setItem(PROFILE_SLOTS[index++], profileItem(player, profile, active));
        }
        inventory.setItem(21, head("create", text("gui-create-name"), lore("gui-create-lore")));
    }

    /**
     * Layout matches handleSettingsClick: 10 use, 11 change password, 12 lock or unlock, 13 icon,
     * 14 time limit, 15 rename, 16 master password or delete, 22 back. The holder stores the
     * stored profile name rather than the argument as typed.
     */
    public void openProfileSettings(Player player, String profileName) {
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        Inventory inventory = Bukkit.createInventory(new GuiHolder(GuiType.PROFILE_SETTINGS, profile.getName()), 27,
            title("gui-profile-title", "profile", profile.getName()));
        fill(inventory);
        inventory.setItem(10, ItemFactory.item(Material.ENDER_PEARL, text("gui-use-name"), lore("gui-use-lore")));
        // Slot 11 is only filled for locked profiles; otherwise it stays filler, and
        // handleSettingsClick likewise does nothing at slot 11 unless the profile has a password.
        if (profile.hasPassword()) {
            inventory.setItem(11, head("locked", text("gui-change-password-name"), lore("gui-change-password-lore")));
            inventory.setItem(12, head("unlocked", text("gui-unlock-name"), lore("gui-unlock-lore")));
        } else {
            inventory.setItem(12, head("locked", text("gui-lock-name"), lore("gui-lock-lore")));
        }
        inventory.setItem(13, profileIcon(profile, text("gui-icon-name"), lore("gui-icon-lore")));
        inventory.setItem(14, ItemFactory.item(Material.CLOCK, text("gui-limit-name"), profileLimitLore(player, profile)));
        inventory.setItem(15, ItemFactory.item(Material.NAME_TAG, text("gui-rename-name"), lore("gui-rename-lore")));
        // The master profile gets a master-password button in place of delete, matching the branch
        // in handleSettingsClick and the refusal in deleteProfile.
        if (plugin.isMasterProfile(player, profile.getName())) {
            inventory.setItem(16, head("settings", text("gui-master-password-name"), lore("gui-master-password-lore")));
        } else {
            inventory.setItem(16, head("delete", text("gui-delete-name"), lore("gui-delete-lore")));
        }
        inventory.setItem(22, ItemFactory.item(Material.ARROW, text("gui-back-name"), lore("gui-back-lore")));
        player.openInventory(inventory);
    }

    /**
     * The permission check runs first and, on failure, itself sends the message and reopens the
     * main list, so this method just returns.
     */
    public void openIconPicker(Player player, String profileName) {
        if (!canEditProfileBasics(player, profileName)) {
            return;
        }
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        Inventory inventory = Bukkit.createInventory(new GuiHolder(GuiType.ICON_PICKER, profile.getName()), 27,
            title("gui-icons-title", "profile", profile.getName()));
        fill(inventory);
        List<String> iconKeys = iconKeys();
        // Shows at most seven icons: with ten configured only the first seven appear, and with
        // three, slots 13-16 keep filler. The entry equal to the profile's resolved icon is drawn
        // as selected.
        for (int i = 0; i < Math.min(ICON_SLOTS.length, iconKeys.size()); i++) {
            String iconKey = iconKeys.get(i);
            inventory.setItem(ICON_SLOTS[i], iconChoiceItem(iconKey, iconKey.equals(resolveIconKey(profile))));
        }
        inventory.setItem(22, ItemFactory.item(Material.ARROW, text("gui-back-name"), lore("gui-back-lore")));
        player.openInventory(inventory);
    }

    /**
     * Records the input as the player's pending input before drawing, replacing any earlier one.
     * The pad is rebuilt from scratch on every keypress, because a keypress produces a new
     * PendingInput through withValue and calls back in here.
     */
    public void openPasswordInput(Player player, PendingInput input, String messageKey, Object... replacements) {
        pendingInputs.put(player.getUniqueId(), input);
        Inventory inventory = Bukkit.createInventory(
            new GuiHolder(GuiType.PASSWORD_INPUT, input.getProfileName()),
            54,
            title(messageKey, replacements)
        );
        fill(inventory);
        for (int i = 0; i < PIN_DISPLAY_SLOTS.length; i++) {
            // For a value of "123", slots 0-2 get lime "*" panes and slots 3-8 get white "-"
            // panes.
            boolean filled = i < input.getValue().length();
            inventory.setItem(PIN_DISPLAY_SLOTS[i], ItemFactory.item(
                filled ? Material.LIME_STAINED_GLASS_PANE : Material.WHITE_STAINED_GLASS_PANE,
                filled ? "&a*" : "&7-",
                List.of()
            ));
        }
        for (int digit = 0; digit <= 9; digit++) {
            inventory.setItem(PIN_DIGIT_SLOTS[digit], pinDigitItem(digit));
        }
        inventory.setItem(45, ItemFactory.item(Material.BARRIER, text("gui-password-cancel-name"), lore("gui-password-cancel-lore")));
        inventory.setItem(47, ItemFactory.item(Material.REDSTONE, text("gui-password-backspace-name"), lore("gui-password-backspace-lore")));
        // Slot 51 shows the current length against the configured minimum and maximum, with the
        // value masked as asterisks.
        inventory.setItem(51, ItemFactory.item(Material.NAME_TAG,
            text("gui-password-display-name",
                "length", input.getValue().length(),
                "min", plugin.getMinPinLength(),
                "max", plugin.getMaxPinLength()),
            List.of(maskPassword(input.getValue()))
        ));
        inventory.setItem(53, head("confirm", text("gui-password-confirm-name"), lore("gui-password-confirm-lore")));
        player.openInventory(inventory);
    }

    /**
     * Only a player whose active profile is the master profile gets past the permission check. An
     * existing draft is reused only when it belongs to this same profile.
     */
    public void openTimeLimitEditor(Player player, String profileName) {
        if (!canEditProfileTime(player)) {
            return;
        }
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            // Drops any pending input left from the master-PIN step that led here before going
            // back to the main list.
            pendingInputs.remove(player.getUniqueId());
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        TimeLimitDraft draft = timeLimitDrafts.get(player.getUniqueId());
        if (draft == null || !draft.getProfileName().equals(profileName)) {
            // Stored milliseconds become whole minutes and hours by integer division: 5,400,000 ms
            // gives 90 minutes and 86,400,000 ms gives 24 hours, while 90,500 ms gives 1 minute.
            draft = new TimeLimitDraft(profileName, profile.getMaxPlayMillis() / 60000L, profile.getRenewMillis() / 3600000L);
            timeLimitDrafts.put(player.getUniqueId(), draft);
        }
        Inventory inventory = Bukkit.createInventory(
            new GuiHolder(GuiType.TIME_LIMIT, profileName),
            27,
            title("gui-time-title", "profile", profile.getName())
        );
        fill(inventory);
        // Slots 11 and 15 only display the draft values and have no action, since
        // handleTimeLimitClick returns without redrawing for them. The buttons are 9, 10, 12 and
        // 13 for minutes, 14, 16 and 17 for renewal hours, 4 reset, 21 cancel, 22 back and 23
        // confirm.
        inventory.setItem(9, head("minus", text("gui-time-minus-30-name"), lore("gui-time-minus-lore")));
        inventory.setItem(10, head("minus", text("gui-time-minus-5-name"), lore("gui-time-minus-lore")));
        inventory.setItem(11, ItemFactory.item(Material.CLOCK, text("gui-time-max-name", "minutes", draft.getMaxMinutes()), lore("gui-time-max-lore")));
        inventory.setItem(12, head("create", text("gui-time-plus-5-name"), lore("gui-time-plus-lore")));
        inventory.setItem(13, head("create", text("gui-time-plus-30-name"), lore("gui-time-plus-lore")));
        inventory.setItem(14, head("minus", text("gui-time-renew-minus-1-name"), lore("gui-time-minus-lore")));
        inventory.setItem(15, head("renew", text("gui-time-renew-name", "hours", draft.getRenewHours()), lore("gui-time-renew-lore")));
        inventory.setItem(16, head("create", text("gui-time-renew-plus-1-name"), lore("gui-time-plus-lore")));
        inventory.setItem(17, head("create", text("gui-time-renew-plus-24-name"), lore("gui-time-plus-lore")));
        inventory.setItem(4, ItemFactory.item(Material.REDSTONE_BLOCK, text("gui-time-reset-name"), lore("gui-time-reset-lore")));
        inventory.setItem(21, ItemFactory.item(Material.BARRIER, text("gui-password-cancel-name"), lore("gui-password-cancel-lore")));
        inventory.setItem(22, ItemFactory.item(Material.ARROW, text("gui-back-name"), lore("gui-back-lore")));
        inventory.setItem(23, head("confirm", text("gui-time-confirm-name"), lore("gui-time-confirm-lore")));
        player.openInventory(inventory);
    }

    /**
     * The click is cancelled before anything else, including clicks in the player's own lower
     * inventory, so no item can be moved into or out of a menu. After that, only clicks in the top
     * inventory are handled, because getSlot is relative to the clicked inventory and would
     * otherwise collide with menu slot numbers.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getInventory()) {
            return;
        }
        if (holder.getType() == GuiType.MAIN) {
            handleMainClick(player, event.getSlot(), event.getClick());
        } else if (holder.getType() == GuiType.PROFILE_SETTINGS) {
            handleSettingsClick(player, holder.getProfileName(), event.getSlot());
        } else if (holder.getType() == GuiType.ICON_PICKER) {
            handleIconClick(player, holder.getProfileName(), event.getSlot());
        } else if (holder.getType() == GuiType.PASSWORD_INPUT) {
            handlePasswordClick(player, event.getSlot());
        } else if (holder.getType() == GuiType.TIME_LIMIT) {
            handleTimeLimitClick(player, holder.getProfileName(), event.getSlot());
        }
    }

    /**
     * The one-tick delay lets any menu opened in place of the closed one appear first. The task
     * then reopens the main list only if the player is still online, still required to choose, and
     * not already looking at one of these menus.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player) || !requiredSelections.contains(player.getUniqueId())) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && requiredSelections.contains(player.getUniqueId())) {
                Inventory openInventory = player.getOpenInventory().getTopInventory();
                if (openInventory.getHolder() instanceof GuiHolder) {
                    return;
                }
                openMain(player);
            }
        }, 1L);
    }

    /**
     * Runs on a chat thread, hence the concurrent map; remove both reads and claims the input in
     * one step. The message is cancelled so it is never broadcast, and handling moves to the main
     * thread because it touches inventories and account data. Any pending input is taken here,
     * including one opened for the PIN pad, and handleTextInput's default branch then only reopens
     * the main list.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        PendingInput input = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (input == null) {
            return;
        }
        event.setCancelled(true);
        // Surrounding spaces are dropped, so " cancel " still counts as the cancel word and names
        // are checked without padding.
        String message = event.getMessage().trim();
        Bukkit.getScheduler().runTask(plugin, () -> handleTextInput(event.getPlayer(), input, message));
    }

    /**
     * Slot 21 starts profile creation. For a profile slot, a right click opens its settings, and
     * any other click switches to it, asking for the profile PIN first if it is locked.
     */
    private void handleMainClick(Player player, int slot, ClickType clickType) {
        if (slot == 21) {
            startCreateProfile(player);
            return;
        }
        // The slot maps to a name through the same account order used by renderMain; filler slots
        // and slots past the last profile give null and are ignored.
        String profileName = profileAtSlot(player, slot);
        if (profileName == null) {
            return;
        }
        if (clickType.isRightClick()) {
            openProfileSettings(player, profileName);
            return;
        }
        // An unlocked profile, or one no longer found, goes straight to switchProfile.
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile != null && profile.hasPassword()) {
            askPassword(
                player,
                new PendingInput(PendingInputType.SWITCH_PASSWORD, profileName),
                "prompt-profile-password",
                "profile",
                profileName
            );
            return;
        }
        plugin.switchProfile(player, profileName);
    }

    /**
     * Password, lock, icon and rename edits go through requireProfileBasicEdit, which also lets
     * the profile itself make them. The time limit, delete and master password go through
     * requireMasterEdit, which needs the master profile to be active.
     */
    private void handleSettingsClick(Player player, String profileName, int slot) {
        if (slot == 10) {
            ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
            if (profile != null && profile.hasPassword()) {
                askPassword(
                    player,
                    new PendingInput(PendingInputType.SWITCH_PASSWORD, profileName),
                    "prompt-profile-password",
                    "profile",
                    profileName
                );
                return;
            }
            plugin.switchProfile(player, profileName);
        } else if (slot == 11) {
            // Slot 11 only acts on locked profiles; for an unlocked one the click does nothing,
            // matching the filler drawn there.
            ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
            if (profile == null) {
                plugin.send(player, "profile-not-found");
            } else if (profile.hasPassword()) {
                requireProfileBasicEdit(player, profileName, PendingInputType.MASTER_CHANGE_PROFILE_PASSWORD);
            }
        } else if (slot == 12) {
            ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
            if (profile == null) {
                plugin.send(player, "profile-not-found");
            } else if (!profile.hasPassword()) {
                requireProfileBasicEdit(player, profileName, PendingInputType.MASTER_LOCK_PROFILE);
            } else {
                requireProfileBasicEdit(player, profileName, PendingInputType.MASTER_UNLOCK_PROFILE);
            }
        } else if (slot == 13) {
            requireProfileBasicEdit(player, profileName, PendingInputType.MASTER_PICK_ICON);
        } else if (slot == 14) {
            requireMasterEdit(player, profileName, PendingInputType.MASTER_SET_LIMIT);
        } else if (slot == 15) {
            requireProfileBasicEdit(player, profileName, PendingInputType.MASTER_RENAME_PROFILE);
        } else if (slot == 16) {
            if (plugin.isMasterProfile(player, profileName)) {
                // The master password belongs to the whole account, so no profile name is carried.
                requireMasterEdit(player, null, PendingInputType.MASTER_SET_MASTER_PASSWORD);
            } else {
                requireMasterEdit(player, profileName, PendingInputType.MASTER_DELETE_PROFILE);
            }
        } else if (slot == 22) {
            openMain(player);
        }
    }

    /**
     * The clicked slot is mapped back to its position in ICON_SLOTS and then to the icon key at
     * that position in the current config order. Permission is checked again at click time, since
     * the active profile can change while the picker is open. The new key is saved before
     * returning to the settings menu.
     */
    private void handleIconClick(Player player, String profileName, int slot) {
        if (slot == 22) {
            openProfileSettings(player, profileName);
            return;
        }
        int index = -1;
        for (int i = 0; i < ICON_SLOTS.length; i++) {
            if (ICON_SLOTS[i] == slot) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        if (!canEditProfileBasics(player, profileName)) {
            return;
        }
        List<String> keys = iconKeys();
        // A slot past the number of configured icons shows filler and is ignored here.
        if (index >= keys.size()) {
            return;
        }
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        profile.setIconKey(keys.get(index));
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-icon-updated", "profile", profile.getName(), "icon", iconDisplayName(keys.get(index)));
        openProfileSettings(player, profileName);
    }

    /**
     * When the draft is missing or belongs to another profile, the click is ignored and the editor
     * is redrawn, which creates a fresh draft from the stored limits.
     */
    private void handleTimeLimitClick(Player player, String profileName, int slot) {
        TimeLimitDraft draft = timeLimitDrafts.get(player.getUniqueId());
        if (draft == null || !draft.getProfileName().equals(profileName)) {
            openTimeLimitEditor(player, profileName);
            return;
        }
        // Adjustment buttons fall through to the redraw at the end; every other case returns,
        // having opened a different menu or nothing at all.
        switch (slot) {
            case 4 -> {
                resetProfileTimeUsage(player, profileName);
                return;
            }
            // From a draft of 90 minutes, slot 9 gives 60 and slot 13 gives 120; any bound on how
            // low a value may go is left to TimeLimitDraft, and applyTimeLimit treats zero or less
            // as turning the limit off.
            case 9 -> draft.addMaxMinutes(-30);
            case 10 -> draft.addMaxMinutes(-5);
            case 12 -> draft.addMaxMinutes(5);
            case 13 -> draft.addMaxMinutes(30);
            case 14 -> draft.addRenewHours(-1);
            case 16 -> draft.addRenewHours(1);
            case 17 -> draft.addRenewHours(24);
            // Cancel drops the unsaved draft; Back keeps it so the editor can be resumed.
            case 21 -> {
                timeLimitDrafts.remove(player.getUniqueId());
                plugin.send(player, "prompt-cancelled");
                openProfileSettings(player, profileName);
                return;
            }
            case 22 -> {
                openProfileSettings(player, profileName);
                return;
            }
            case 23 -> {
                applyTimeLimit(player, profileName, draft);
                return;
            }
            default -> {
                return;
            }
        }
        openTimeLimitEditor(player, profileName);
    }

    /**
     * Needs the master profile to be active, like all other time edits.
     */
    private void resetProfileTimeUsage(Player player, String profileName) {
        if (!canEditProfileTime(player)) {
            return;
        }
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        // saveActiveProfile runs before the reset, so whatever it writes for the current profile
        // lands before usage is cleared rather than after.
        plugin.saveActiveProfile(player);
        profile.resetTimeUsage();
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "time-usage-reset", "profile", profile.getName());
        openTimeLimitEditor(player, profileName);
    }

    /**
     * With no pending input, for example after a chat message took it, the pad has nothing to act
     * on and is closed. Digits are appended up to the maximum length, backspace removes the last
     * one, cancel drops the input, and confirm checks the full PIN rules before routing.
     */
    private void handlePasswordClick(Player player, int slot) {
        PendingInput input = pendingInputs.get(player.getUniqueId());
        if (input == null) {
            player.closeInventory();
            return;
        }
        int digit = digitFromSlot(slot);
        if (digit >= 0) {
            // The maximum is enforced per keypress: with a maximum of 6 and "123456" entered,
            // pressing 7 shows the error and leaves the value unchanged.
            if (input.getValue().length() >= plugin.getMaxPinLength()) {
                showPinError(player, input, "pin-too-long", "max", plugin.getMaxPinLength());
                return;
            }
            // Prompts without a profile, such as master-PIN prompts, get an empty string for the
            // title placeholder.
            openPasswordInput(player, input.withValue(input.getValue() + digit), passwordTitleKey(input),
                "profile", input.getProfileName() == null ? "" : input.getProfileName());
            return;
        }
        if (slot == 45) {
            pendingInputs.remove(player.getUniqueId());
            plugin.send(player, "prompt-cancelled");
            openMain(player);
            return;
        }
        if (slot == 47) {
            String value = input.getValue();
            // Backspace on an empty value redraws the pad with the value still empty.
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
            }
            openPasswordInput(player, input.withValue(value), passwordTitleKey(input),
                "profile", input.getProfileName() == null ? "" : input.getProfileName());
            return;
        }
        // Confirm only routes a value that passes the digits, minimum and maximum rules; the
        // pending input stays registered so a wrong PIN can redraw the same pad, and success paths
        // remove it themselves.
        if (slot == 53) {
            if (!isValidPasswordValue(input.getValue())) {
                showPinError(player, input, pinValidationErrorKey(input.getValue()),
                    "min", plugin.getMinPinLength(), "max", plugin.getMaxPinLength());
                return;
            }
            handlePasswordInput(player, input, input.getValue());
        }
    }

    /**
     * Runs on the main thread after onChat has already removed the input, so no cleanup is needed
     * here; "cancel" is matched without regard to case.
     */
    private void handleTextInput(Player player, PendingInput input, String message) {
        if (message.equalsIgnoreCase("cancel")) {
            plugin.send(player, "prompt-cancelled");
            openMain(player);
            return;
        }
        switch (input.getType()) {
            case CREATE_PROFILE -> createProfile(player, message);
            case RENAME_PROFILE -> renameProfile(player, input.getProfileName(), message);
            case SET_LIMIT -> setLimit(player, input.getProfileName(), message);
            default -> openMain(player);
        }
    }

    /**
     * MASTER_* types first check the master PIN in afterMasterPassword and then run a follow-up,
     * while the other types act on the entered PIN directly. CHANGE_PROFILE_PASSWORD_NEW reuses
     * lockProfile because setting a new hash is the same step either way.
     */
    private void handlePasswordInput(Player player, PendingInput input, String password) {
        switch (input.getType()) {
            case SWITCH_PASSWORD -> switchWithPassword(player, input.getProfileName(), password);
            case LOCK_PROFILE -> lockProfile(player, input.getProfileName(), password);
            case CHANGE_PROFILE_PASSWORD_CURRENT -> changeProfilePasswordAfterCurrent(player, input.getProfileName(), password);
            case CHANGE_PROFILE_PASSWORD_NEW -> lockProfile(player, input.getProfileName(), password);
            case UNLOCK_PROFILE -> unlockProfile(player, input.getProfileName(), password);
            case SET_MASTER_PASSWORD -> setMasterPassword(player, password);
            case MASTER_CREATE_PROFILE -> afterMasterPassword(player, password, () ->
                askText(player, new PendingInput(PendingInputType.CREATE_PROFILE, null), "prompt-create-profile"));
            case MASTER_RENAME_PROFILE -> afterMasterPassword(player, password, () ->
                askText(player, new PendingInput(PendingInputType.RENAME_PROFILE, input.getProfileName()),
                    "prompt-rename-profile", "profile", input.getProfileName()));
            case MASTER_LOCK_PROFILE -> afterMasterPassword(player, password, () ->
                askPassword(player, new PendingInput(PendingInputType.LOCK_PROFILE, input.getProfileName()),
                    "prompt-new-profile-password", "profile", input.getProfileName()));
            // Through the master route a password change asks only for the new PIN, as
            // LOCK_PROFILE, because the master PIN has already been checked in place of the
            // current one.
            case MASTER_CHANGE_PROFILE_PASSWORD -> afterMasterPassword(player, password, () ->
                askPassword(player, new PendingInput(PendingInputType.LOCK_PROFILE, input.getProfileName()),
                    "prompt-new-profile-password", "profile", input.getProfileName()));
            case MASTER_UNLOCK_PROFILE -> afterMasterPassword(player, password, () ->
                unlockProfileByMaster(player, input.getProfileName()));
            case MASTER_DELETE_PROFILE -> afterMasterPassword(player, password, () ->
                deleteProfile(player, input.getProfileName()));
            case MASTER_SET_MASTER_PASSWORD -> afterMasterPassword(player, password, () ->
                askPassword(player, new PendingInput(PendingInputType.SET_MASTER_PASSWORD, null), "prompt-master-password"));
            case MASTER_SET_LIMIT -> afterMasterPassword(player, password, () ->
                openTimeLimitEditor(player, input.getProfileName()));
            case MASTER_PICK_ICON -> afterMasterPassword(player, password, () ->
                openIconPicker(player, input.getProfileName()));
            default -> openMain(player);
        }
    }

    /**
     * Checks run in this order: name format, then duplicate name, then profile count; with a limit
     * of 5 and five profiles, a sixth is refused. On success the player is sent to the new
     * profile's settings.
     */
    private void createProfile(Player player, String rawName) {
        String name = normalizeProfileName(rawName);
        if (name == null) {
            plugin.send(player, "invalid-profile-name");
            openMain(player);
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        if (account.hasProfile(name)) {
            plugin.send(player, "profile-exists");
            openMain(player);
            return;
        }
        if (account.getProfiles().size() >= plugin.getMaxProfilesPerAccount()) {
            plugin.send(player, "max-profiles", "max", plugin.getMaxProfilesPerAccount());
            openMain(player);
            return;
        }
        ProfileMeta profile = new ProfileMeta(name);
        // The new profile gets its virtual UUID from the player's own UUID before it is stored.
        profile.ensureVirtualUuid(player.getUniqueId());
        account.putProfile(profile);
        // The profile is read back through getProfile after putProfile so the icon is set on the
        // stored entry.
        account.getProfile(name).setIconKey(defaultIconKey());
        // Keeps the master profile first in the account's order, which the slot positions of the
        // main list follow.
        account.sortMasterFirst(plugin.getMasterProfileName());
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-created", "profile", name);
        openProfileSettings(player, name);
    }

    /**
     * Checks run in this order: new name format, then that the old profile exists, then that the
     * new name is free. The new-name check is skipped when both names normalize to the same key,
     * because hasProfile(newName) would then find the profile being renamed.
     */
    private void renameProfile(Player player, String oldName, String rawName) {
        String newName = normalizeProfileName(rawName);
        if (newName == null) {
            plugin.send(player, "invalid-profile-name");
            openProfileSettings(player, oldName);
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        if (!account.hasProfile(oldName)) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        if (!AccountData.normalizeName(oldName).equals(AccountData.normalizeName(newName)) && account.hasProfile(newName)) {
            plugin.send(player, "profile-exists");
            openProfileSettings(player, oldName);
            return;
        }
        // Removing and putting back stores the profile under its new key. Plugin-side state, the
        // active profile name and the player's identity are then moved to the new name before the
        // account is saved.
        ProfileMeta profile = account.removeProfile(oldName);
        profile.setName(newName);
        account.putProfile(profile);
        account.sortMasterFirst(plugin.getMasterProfileName());
        plugin.renameProfileState(player.getUniqueId(), oldName, newName);
        plugin.updateActiveProfileName(player, oldName, newName);
        plugin.applyProfileIdentity(player, newName);
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-renamed", "old", oldName, "new", newName);
        openProfileSettings(player, newName);
    }

    /**
     * Either the profile PIN or the account's master PIN opens the profile. On a wrong PIN the
     * pending input stays, so showPinError can redraw the same pad for another try.
     */
    private void switchWithPassword(Player player, String profileName, String password) {
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        if (!canUseProfilePin(player, profile, password)) {
            showPinError(player, pendingInputs.get(player.getUniqueId()), "profile-password-wrong");
            return;
        }
        pendingInputs.remove(player.getUniqueId());
        plugin.switchProfile(player, profileName);
    }

    /**
     * Checks the PIN rules again here, so this path keeps them whichever route reached it; on
     * failure the pending input stays for another try. Only the hash from PasswordHasher is
     * stored.
     */
    private void lockProfile(Player player, String profileName, String password) {
        if (!isValidPasswordValue(password)) {
            showPinError(player, pendingInputs.get(player.getUniqueId()), pinValidationErrorKey(password),
                "min", plugin.getMinPinLength(), "max", plugin.getMaxPinLength());
            return;
        }
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            pendingInputs.remove(player.getUniqueId());
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        profile.setPasswordHash(PasswordHasher.hash(password));
        plugin.saveAccount(player.getUniqueId());
        pendingInputs.remove(player.getUniqueId());
        plugin.send(player, "profile-password-updated", "profile", profile.getName());
        openProfileSettings(player, profileName);
    }

    /**
     * Self-unlock needs the profile's own current PIN; the master PIN is not accepted on this
     * path.
     */
    private void unlockProfile(Player player, String profileName, String password) {
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            pendingInputs.remove(player.getUniqueId());
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        if (!PasswordHasher.verify(password, profile.getPasswordHash())) {
            showPinError(player, pendingInputs.get(player.getUniqueId()), "password-wrong");
            return;
        }
        profile.setPasswordHash(null);
        plugin.saveAccount(player.getUniqueId());
        pendingInputs.remove(player.getUniqueId());
        plugin.send(player, "profile-unlocked", "profile", profile.getName());
        openProfileSettings(player, profileName);
    }

    /**
     * First of two steps: once the current PIN checks out, the old input is removed and a new pad
     * asks for the replacement as CHANGE_PROFILE_PASSWORD_NEW.
     */
    private void changeProfilePasswordAfterCurrent(Player player, String profileName, String password) {
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            pendingInputs.remove(player.getUniqueId());
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        if (!PasswordHasher.verify(password, profile.getPasswordHash())) {
            showPinError(player, pendingInputs.get(player.getUniqueId()), "password-wrong");
            return;
        }
        pendingInputs.remove(player.getUniqueId());
        askPassword(
            player,
            new PendingInput(PendingInputType.CHANGE_PROFILE_PASSWORD_NEW, profileName),
            "prompt-new-profile-password",
            "profile",
            profileName
        );
    }

    /**
     * Does no PIN check of its own; within this class it is reached only after afterMasterPassword
     * succeeds, or from requireMasterEdit when the account has no master password.
     */
    private void unlockProfileByMaster(Player player, String profileName) {
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        profile.setPasswordHash(null);
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-unlocked", "profile", profile.getName());
        openProfileSettings(player, profileName);
    }

    /**
     * The master profile is refused before anything is removed. Otherwise the profile's plugin
     * state is deleted and the account saved; if the deleted profile was the active one, the
     * player is moved to the master profile.
     */
    private void deleteProfile(Player player, String profileName) {
        if (plugin.isMasterProfile(player, profileName)) {
            plugin.send(player, "profile-master-delete");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        ProfileMeta removed = account.removeProfile(profileName);
        if (removed == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        plugin.deleteProfileState(player.getUniqueId(), profileName);
        plugin.saveAccount(player.getUniqueId());
        if (plugin.getActiveProfile(player).equals(profileName)) {
            plugin.switchProfile(player, plugin.getMasterProfileName(player));
        }
        plugin.send(player, "profile-deleted", "profile", profileName);
        openMain(player);
    }

    /**
     * Replaces the account's master hash after checking the PIN rules; the checks that decide who
     * may reach this are in requireMasterEdit and afterMasterPassword.
     */
    private void setMasterPassword(Player player, String password) {
        if (!isValidPasswordValue(password)) {
            showPinError(player, pendingInputs.get(player.getUniqueId()), pinValidationErrorKey(password),
                "min", plugin.getMinPinLength(), "max", plugin.getMaxPinLength());
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        account.setMasterPasswordHash(PasswordHasher.hash(password));
        plugin.saveAccount(player.getUniqueId());
        pendingInputs.remove(player.getUniqueId());
        plugin.send(player, "master-password-updated");
        openMain(player);
    }

    /**
     * Expects "minutes hours" in chat, for example "90 24", which sets 5,400,000 ms of play time
     * renewed every 86,400,000 ms. Only the first two words are read, and a non-number in either
     * gives the numbers message.
     */
    private void setLimit(Player player, String profileName, String message) {
        String[] parts = message.split("\\s+");
        if (parts.length < 2) {
            plugin.send(player, "usage-limit");
            openProfileSettings(player, profileName);
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        ProfileMeta profile = account.getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        try {
            long maxMinutes = Long.parseLong(parts[0]);
            long renewHours = Long.parseLong(parts[1]);
            profile.setTimeLimit(maxMinutes * 60_000L, renewHours * 3_600_000L);
            plugin.saveAccount(player.getUniqueId());
            plugin.send(player, "limit-applied", "profile", profile.getName(), "minutes", maxMinutes, "hours", renewHours);
            openProfileSettings(player, profileName);
        } catch (NumberFormatException e) {
            plugin.send(player, "time-must-be-numbers");
            openProfileSettings(player, profileName);
        }
    }

    /**
     * Permission and the profile are checked again at confirm time. A draft with zero or fewer
     * minutes or hours turns the limit off by storing (0, 0): for example 60 minutes and 0 hours
     * disables it.
     */
    private void applyTimeLimit(Player player, String profileName, TimeLimitDraft draft) {
        if (!canEditProfileTime(player)) {
            return;
        }
        ProfileMeta profile = plugin.loadAccount(player.getUniqueId()).getProfile(profileName);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            openMain(player);
            return;
        }
        if (draft.getMaxMinutes() <= 0 || draft.getRenewHours() <= 0) {
            profile.setTimeLimit(0, 0);
            plugin.saveAccount(player.getUniqueId());
            timeLimitDrafts.remove(player.getUniqueId());
            plugin.send(player, "time-limit-disabled", "profile", profile.getName());
            openProfileSettings(player, profileName);
            return;
        }
        // Minutes and hours go back to milliseconds: 120 minutes and 24 hours store 7,200,000 and
        // 86,400,000.
        profile.setTimeLimit(draft.getMaxMinutes() * 60_000L, draft.getRenewHours() * 3_600_000L);
        plugin.saveAccount(player.getUniqueId());
        timeLimitDrafts.remove(player.getUniqueId());
        plugin.send(player, "limit-applied", "profile", profile.getName(), "minutes", draft.getMaxMinutes(), "hours", draft.getRenewHours());
        openProfileSettings(player, profileName);
    }

    private void ask(Player player, PendingInput input, String messageKey, Object... replacements) {
        askText(player, input, messageKey, replacements);
    }

    /**
     * The input is recorded before the inventory closes, so the next chat line is captured;
     * closing the menu lets the player type, and the second message tells them how to cancel.
     */
    private void askText(Player player, PendingInput input, String messageKey, Object... replacements) {
        pendingInputs.put(player.getUniqueId(), input);
        player.closeInventory();
        plugin.send(player, messageKey, replacements);
        plugin.send(player, "prompt-cancel");
    }

    /**
     * Password prompts always use the PIN pad rather than chat.
     */
    private void askPassword(Player player, PendingInput input, String messageKey, Object... replacements) {
        openPasswordInput(player, input, messageKey, replacements);
    }

    /**
     * The active profile must be the master one. If the account has a master password, the action
     * type itself becomes the pending input and handlePasswordInput checks the PIN before acting;
     * otherwise the action runs at once.
     */
    private void requireMasterEdit(Player player, String profileName, PendingInputType action) {
        if (!canEditNow(player)) {
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        if (account.hasMasterPassword()) {
            askPassword(player, new PendingInput(action, profileName), "prompt-master-password-required");
            return;
        }
        runMasterActionWithoutPassword(player, profileName, action);
    }

    /**
     * A master PIN is asked for only when the config requires it for creation and the account has
     * one set; otherwise the name prompt opens straight away.
     */
    private void startCreateProfile(Player player) {
        if (!canEditNow(player)) {
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        if (plugin.isMasterPinRequiredToCreateProfiles() && account.hasMasterPassword()) {
            askPassword(
                player,
                new PendingInput(PendingInputType.MASTER_CREATE_PROFILE, null),
                "prompt-master-password-required"
            );
            return;
        }
        askText(player, new PendingInput(PendingInputType.CREATE_PROFILE, null), "prompt-create-profile");
    }

    /**
     * Mirrors the MASTER_* branches of handlePasswordInput without the PIN check, so a follow-up
     * changed in one switch needs the same change in the other.
     */
    private void runMasterActionWithoutPassword(Player player, String profileName, PendingInputType action) {
        switch (action) {
            case MASTER_CREATE_PROFILE -> askText(player, new PendingInput(PendingInputType.CREATE_PROFILE, null), "prompt-create-profile");
            case MASTER_RENAME_PROFILE -> askText(player, new PendingInput(PendingInputType.RENAME_PROFILE, profileName), "prompt-rename-profile", "profile", profileName);
            case MASTER_LOCK_PROFILE -> askPassword(player, new PendingInput(PendingInputType.LOCK_PROFILE, profileName), "prompt-new-profile-password", "profile", profileName);
            case MASTER_CHANGE_PROFILE_PASSWORD -> askPassword(player, new PendingInput(PendingInputType.LOCK_PROFILE, profileName), "prompt-new-profile-password", "profile", profileName);
            case MASTER_UNLOCK_PROFILE -> unlockProfileByMaster(player, profileName);
            case MASTER_DELETE_PROFILE -> deleteProfile(player, profileName);
            case MASTER_SET_MASTER_PASSWORD -> askPassword(player, new PendingInput(PendingInputType.SET_MASTER_PASSWORD, null), "prompt-master-password");
            case MASTER_SET_LIMIT -> openTimeLimitEditor(player, profileName);
            case MASTER_PICK_ICON -> openIconPicker(player, profileName);
            default -> openMain(player);
        }
    }

    /**
     * A wrong PIN leaves the pending input in place so the pad can be redrawn. On success it is
     * removed before the action runs, because the action may register a new pending input that
     * must not be wiped.
     */
    private void afterMasterPassword(Player player, String password, Runnable action) {
        AccountData account = plugin.loadAccount(player.getUniqueId());
        if (!PasswordHasher.verify(password, account.getMasterPasswordHash())) {
            showPinError(player, pendingInputs.get(player.getUniqueId()), "master-password-required");
            return;
        }
        pendingInputs.remove(player.getUniqueId());
        action.run();
    }

    /**
     * Reports the error in chat and as a title shown for 5 ticks fade-in, 40 ticks stay and 10
     * ticks fade-out. If the PIN pad is still open, its display row and status slot turn red.
     */
    private void showPinError(Player player, PendingInput input, String messageKey, Object... replacements) {
        plugin.send(player, messageKey, replacements);
        String message = plugin.getLanguageService().get(messageKey, replacements);
        player.sendTitle(title("pin-error-title"), ChatColor.translateAlternateColorCodes('&', message), 5, 40, 10);
        if (input == null) {
            return;
        }
        Inventory inventory = player.getOpenInventory().getTopInventory();
        if (!(inventory.getHolder() instanceof GuiHolder holder) || holder.getType() != GuiType.PASSWORD_INPUT) {
            return;
        }
        for (int slot : PIN_DISPLAY_SLOTS) {
            inventory.setItem(slot, ItemFactory.item(
                Material.RED_STAINED_GLASS_PANE,
                text("pin-error-item-name"),
                lore("pin-error-item-lore")
            ));
        }
        inventory.setItem(51, ItemFactory.item(
            Material.REDSTONE_BLOCK,
            text("pin-error-item-name"),
            lore("pin-error-item-lore")
        ));
        // After 40 ticks the pad is redrawn normally only if the very same PendingInput object is
        // still pending and the pad is still open; any newer input or menu leaves this task with
        // nothing to do.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            PendingInput current = pendingInputs.get(player.getUniqueId());
            if (current != input || !player.isOnline()) {
                return;
            }
            InventoryHolder topHolder = player.getOpenInventory().getTopInventory().getHolder();
            if (topHolder instanceof GuiHolder currentHolder && currentHolder.getType() == GuiType.PASSWORD_INPUT) {
                openPasswordInput(player, current, passwordTitleKey(current),
                    "profile", current.getProfileName() == null ? "" : current.getProfileName());
            }
        }, 40L);
    }

    /**
     * Called only for values that already failed isValidPasswordValue. A value with any non-digit,
     * or an empty one, reports only-numbers; with a minimum of 4, "12" is too short, and anything
     * else left over is too long.
     */
    private String pinValidationErrorKey(String password) {
        if (!password.matches("\\d+")) {
            return "pin-only-numbers";
        }
        if (password.length() < plugin.getMinPinLength()) {
            return "password-too-short";
        }
        return "pin-too-long";
    }

    /**
     * On failure it also sends the message and reopens the main list, so callers just return.
     */
    private boolean canEditNow(Player player) {
        if (!plugin.isMasterProfile(player, plugin.getActiveProfile(player))) {
            plugin.send(player, "master-profile-required");
            openMain(player);
            return false;
        }
        return true;
    }

    /**
     * With the master profile active, the full master route runs, including any master PIN.
     * Otherwise the target must be the active profile itself, compared by normalized name, and the
     * self-edit rules apply.
     */
    private void requireProfileBasicEdit(Player player, String profileName, PendingInputType action) {
        if (plugin.isMasterProfile(player, plugin.getActiveProfile(player))) {
            requireMasterEdit(player, profileName, action);
            return;
        }
        if (!plugin.getActiveProfile(player).equals(AccountData.normalizeName(profileName))) {
            plugin.send(player, "profile-self-edit-required");
            openMain(player);
            return;
        }
        runSelfBasicAction(player, profileName, action);
    }

    /**
     * For self-edits, changing or removing a lock asks for the profile's current PIN instead of
     * the master PIN, while rename and icon open directly. Action types with no self-edit form,
     * such as time limit or delete, fall back to the main list.
     */
    private void runSelfBasicAction(Player player, String profileName, PendingInputType action) {
        switch (action) {
            case MASTER_RENAME_PROFILE -> askText(player, new PendingInput(PendingInputType.RENAME_PROFILE, profileName), "prompt-rename-profile", "profile", profileName);
            case MASTER_LOCK_PROFILE -> askPassword(player, new PendingInput(PendingInputType.LOCK_PROFILE, profileName), "prompt-new-profile-password", "profile", profileName);
            case MASTER_CHANGE_PROFILE_PASSWORD -> askPassword(player, new PendingInput(PendingInputType.CHANGE_PROFILE_PASSWORD_CURRENT, profileName), "prompt-current-profile-password", "profile", profileName);
            case MASTER_UNLOCK_PROFILE -> askPassword(player, new PendingInput(PendingInputType.UNLOCK_PROFILE, profileName), "prompt-current-profile-password", "profile", profileName);
            case MASTER_PICK_ICON -> openIconPicker(player, profileName);
            default -> openMain(player);
        }
    }

    /**
     * Same rule as requireProfileBasicEdit but with no prompt: true for the master profile or the
     * profile itself, otherwise it sends the message and reopens the main list.
     */
    private boolean canEditProfileBasics(Player player, String profileName) {
        if (plugin.isMasterProfile(player, plugin.getActiveProfile(player)) || plugin.getActiveProfile(player).equals(AccountData.normalizeName(profileName))) {
            return true;
        }
        plugin.send(player, "profile-self-edit-required");
        openMain(player);
        return false;
    }

    /**
     * Time limits and usage resets are for the master profile only; on failure it reports and
     * reopens the main list.
     */
    private boolean canEditProfileTime(Player player) {
        if (plugin.isMasterProfile(player, plugin.getActiveProfile(player))) {
            return true;
        }
        plugin.send(player, "master-profile-time-required");
        openMain(player);
        return false;
    }

    /**
     * The && binds tighter than ||, so the master PIN is tried only when the profile PIN fails and
     * the account has a master password set.
     */
    private boolean canUseProfilePin(Player player, ProfileMeta profile, String pin) {
        AccountData account = plugin.loadAccount(player.getUniqueId());
        return PasswordHasher.verify(pin, profile.getPasswordHash())
            || account.hasMasterPassword() && PasswordHasher.verify(pin, account.getMasterPasswordHash());
    }

    /**
     * The slot's position in PROFILE_SLOTS indexes the account's profile keys in iteration order;
     * with three profiles, slot 14 is position 4 and gives null.
     */
    private String profileAtSlot(Player player, int slot) {
        int index = -1;
        for (int i = 0; i < PROFILE_SLOTS.length; i++) {
            if (PROFILE_SLOTS[i] == slot) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        List<String> profiles = new ArrayList<>(plugin.loadAccount(player.getUniqueId()).getProfiles().keySet());
        return index < profiles.size() ? profiles.get(index) : null;
    }

    /**
     * The active name is compared against the normalized profile name, as elsewhere in this class,
     * to pick the active or plain name text.
     */
    private ItemStack profileItem(Player player, ProfileMeta profile, String active) {
        return profileIcon(
            profile,
            text(AccountData.normalizeName(profile.getName()).equals(active) ? "gui-profile-active-name" : "gui-profile-name",
                "profile", profile.getName()),
            profileLore(player, profile, active)
        );
    }

    /**
     * Line order: a master tag if it applies, lock state, time lines, then the left-click and
     * right-click hints.
     */
    private List<String> profileLore(Player player, ProfileMeta profile, String active) {
        List<String> profileLore = new ArrayList<>();
        if (profile.isMaster()) {
            profileLore.add(text("gui-profile-lore-master"));
        }
        profileLore.add(text(profile.hasPassword() ? "gui-profile-lore-locked" : "gui-profile-lore-unlocked"));
        profileLore.addAll(timeLore(player, profile, active));
        profileLore.add(text("gui-profile-lore-left"));
        profileLore.add(text("gui-profile-lore-right"));
        return profileLore;
    }

    /**
     * A blank line separates the configured description from the time lines.
     */
    private List<String> profileLimitLore(Player player, ProfileMeta profile) {
        List<String> lines = new ArrayList<>(lore("gui-limit-lore"));
        lines.add("");
        lines.addAll(timeLore(player, profile, plugin.getActiveProfile(player)));
        return lines;
    }

    /**
     * Unlimited profiles get a single line. For the active profile, the running session from
     * getActiveSessionMillis is taken off the stored remaining time and clamped at zero: 1,800,000
     * ms left with 600,000 ms in session shows 00:20:00. With nothing left, the time until renewal
     * is shown instead.
     */
    private List<String> timeLore(Player player, ProfileMeta profile, String active) {
        long now = System.currentTimeMillis();
        if (!profile.isTimeLimited()) {
            return List.of(text("gui-profile-lore-unlimited"));
        }
        List<String> lines = new ArrayList<>();
        lines.add(text("gui-profile-lore-limit-set", "time", formatDuration(profile.getMaxPlayMillis())));
        lines.add(text("gui-profile-lore-renew-every", "time", formatDuration(profile.getRenewMillis())));
        long remaining = profile.getRemainingMillis(now);
        if (AccountData.normalizeName(profile.getName()).equals(active)) {
            remaining = Math.max(0, remaining - plugin.getActiveSessionMillis(player));
        }
        if (remaining > 0) {
            lines.add(text("gui-profile-lore-time-left", "time", formatDuration(remaining)));
        } else {
            lines.add(text("gui-profile-lore-unlocks-in", "time", formatDuration(profile.getMillisUntilRenewal(now))));
        }
        return lines;
    }

    /**
     * Uses the profile's resolved icon, so an icon key no longer in the config falls back to the
     * default texture.
     */
    private ItemStack profileIcon(ProfileMeta profile, String name, List<String> lore) {
        return ItemFactory.head(iconTexture(resolveIconKey(profile)), name, lore);
    }

    private ItemStack iconChoiceItem(String iconKey, boolean selected) {
        return ItemFactory.head(
            iconTexture(iconKey),
            text(selected ? "gui-icon-selected-name" : "gui-icon-choice-name", "icon", iconDisplayName(iconKey)),
            lore(selected ? "gui-icon-selected-lore" : "gui-icon-choice-lore")
        );
    }

    /**
     * Uses a configured head texture for the digit when one is set and not blank; otherwise it
     * falls back to paper with the digit as its name.
     */
    private ItemStack pinDigitItem(int digit) {
        String texture = plugin.getConfig().getString("gui.pin-heads.digits." + digit, "");
        if (texture != null && !texture.isBlank()) {
            return ItemFactory.head(texture, "&f&l" + digit, lore("gui-pin-digit-lore"));
        }
        return ItemFactory.item(Material.PAPER, "&f&l" + digit, lore("gui-pin-digit-lore"));
    }

    /**
     * Looks up the texture at gui.heads.<key>, with an empty string when the key is not
     * configured.
     */
    private ItemStack head(String key, String name, List<String> lore) {
        return ItemFactory.head(plugin.getConfig().getString("gui.heads." + key, ""), name, lore);
    }

    /**
     * Fills every slot of any size of inventory with the same filler stack, so menus only set the
     * slots they use.
     */
    private void fill(Inventory inventory) {
        ItemStack filler = ItemFactory.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private boolean validPassword(Player player, String password) {
        if (!isValidPasswordValue(password) && !password.matches("\\d+")) {
            plugin.send(player, "pin-only-numbers");
            return false;
        }
        if (!isValidPasswordValue(password) && password.length() < plugin.getMinPinLength()) {
            plugin.send(player, "password-too-short", "min", plugin.getMinPinLength());
            return false;
        }
        if (!isValidPasswordValue(password) && password.length() > plugin.getMaxPinLength()) {
            plugin.send(player, "pin-too-long", "max", plugin.getMaxPinLength());
            return false;
        }
        return true;
    }

    /**
     * A valid PIN has at least one character, only digits, and a length within the configured
     * minimum and maximum inclusive.
     */
    private boolean isValidPasswordValue(String password) {
        return password.matches("\\d+")
            && password.length() >= plugin.getMinPinLength()
            && password.length() <= plugin.getMaxPinLength();
    }

    /**
     * Trims the input and accepts 2 to 16 ASCII letters, digits or underscores, keeping the case:
     * " Steve_2 " becomes "Steve_2", while "a" or "my name" give null.
     */
    private String normalizeProfileName(String input) {
        String name = input == null ? "" : input.trim();
        if (name.length() < 2 || name.length() > 16 || !name.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        return name;
    }

    private String text(String key, Object... replacements) {
        return plugin.getLanguageService().get(key, replacements);
    }

    /**
     * Titles get their & colour codes translated here, since inventory titles and screen titles
     * are used as given.
     */
    private String title(String key, Object... replacements) {
        return ChatColor.translateAlternateColorCodes('&', text(key, replacements));
    }

    private List<String> color(List<String> lines) {
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        return colored;
    }

    /**
     * The title key is worked out again from the input type because every redraw of the pad needs
     * it; every MASTER_* type falls to the master-PIN-required title.
     */
    private String passwordTitleKey(PendingInput input) {
        return switch (input.getType()) {
            case SWITCH_PASSWORD -> "prompt-profile-password";
            case LOCK_PROFILE, CHANGE_PROFILE_PASSWORD_NEW -> "prompt-new-profile-password";
            case UNLOCK_PROFILE, CHANGE_PROFILE_PASSWORD_CURRENT -> "prompt-current-profile-password";
            case SET_MASTER_PASSWORD -> "prompt-master-password";
            default -> "prompt-master-password-required";
        };
    }

    /**
     * An empty value shows the language text for an empty password; otherwise one grey asterisk
     * per digit.
     */
    private String maskPassword(String value) {
        if (value == null || value.isEmpty()) {
            return text("gui-password-empty");
        }
        return "&7" + "*".repeat(value.length());
    }

    /**
     * Negative input is clamped to zero. 93,784,000 ms is 93,784 s, which is 1 day, 2 h, 3 min and
     * 4 s, giving "1d 02:03:04"; 5,400,000 ms gives "01:30:00" with no day part.
     */
    private String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000L);
        long days = totalSeconds / 86_400L;
        long hours = (totalSeconds % 86_400L) / 3_600L;
        long minutes = (totalSeconds % 3_600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (days > 0) {
            return days + "d " + String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Slot 49 gives 0 and slot 41 gives 9; a slot that is not a digit key gives -1.
     */
    private int digitFromSlot(int slot) {
        for (int digit = 0; digit < PIN_DIGIT_SLOTS.length; digit++) {
            if (PIN_DIGIT_SLOTS[digit] == slot) {
                return digit;
            }
        }
        return -1;
    }

    private List<String> lore(String key) {
        return plugin.getLanguageService().getStringList(key);
    }

    /**
     * Falls back to the default when the stored key is null or no longer appears under the
     * configured icons.
     */
    private String resolveIconKey(ProfileMeta profile) {
        String key = profile.getIconKey();
        if (key != null && plugin.getConfig().contains("gui.profile-icons.icons." + key)) {
            return key;
        }
        return defaultIconKey();
    }

    /**
     * Tries the configured default, then the first configured icon, and finally the literal
     * "profile", for which iconTexture finds no entry and uses the gui.heads.profile texture.
     */
    private String defaultIconKey() {
        String key = plugin.getConfig().getString("gui.profile-icons.default", "baby_turtle");
        if (key != null && plugin.getConfig().contains("gui.profile-icons.icons." + key)) {
            return key;
        }
        List<String> keys = iconKeys();
        return keys.isEmpty() ? "profile" : keys.get(0);
    }

    /**
     * Only direct children of the icons section, in the order the section returns them; this order
     * sets both picker positions and the first-icon fallback.
     */
    private List<String> iconKeys() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("gui.profile-icons.icons");
        if (section == null) {
            return List.of();
        }
        return new ArrayList<>(section.getKeys(false));
    }

    /**
     * An icon without its own texture uses the generic profile head texture, or an empty string if
     * that is also unset.
     */
    private String iconTexture(String iconKey) {
        return plugin.getConfig().getString("gui.profile-icons.icons." + iconKey + ".texture",
            plugin.getConfig().getString("gui.heads.profile", ""));
    }

    /**
     * An icon without a configured name is shown by its key.
     */
    private String iconDisplayName(String iconKey) {
        return plugin.getConfig().getString("gui.profile-icons.icons." + iconKey + ".name", iconKey);
    }
}
