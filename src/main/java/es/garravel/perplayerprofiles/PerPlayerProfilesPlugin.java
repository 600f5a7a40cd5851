package es.garravel.perplayerprofiles;

import es.garravel.perplayerprofiles.command.ProfilesCommand;
import es.garravel.perplayerprofiles.gui.ProfileGuiManager;
import es.garravel.perplayerprofiles.lang.LanguageService;
import es.garravel.perplayerprofiles.model.AccountData;
import es.garravel.perplayerprofiles.model.ProfileMeta;
import es.garravel.perplayerprofiles.state.PlayerStateService;
import es.garravel.perplayerprofiles.storage.ProfileStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps each online player's account, active profile and session start in memory, keyed by real
 * UUID, and maps profile names to real players in chat, commands, tab-complete and join/leave
 * messages.
 */
public class PerPlayerProfilesPlugin extends JavaPlugin implements Listener {
    // The chat event reads these two off the main thread.
    private final Map<UUID, AccountData> accounts = new ConcurrentHashMap<>();
    private final Map<UUID, String> activeProfiles = new ConcurrentHashMap<>();
    /**
     * The start of the current unsaved session segment per player. saveActiveProfile credits the
     * elapsed time and restarts it.
     */
    private final Map<UUID, Long> activeSince = new HashMap<>();
    private final Map<UUID, Set<String>> sentProfileCompletions = new HashMap<>();
    private final Map<String, Command> wrappedProfileCommands = new HashMap<>();
    private Map<String, Command> knownCommands;

    private ProfileStorage storage;
    private PlayerStateService stateService;
    private LanguageService languageService;
    private ProfileGuiManager profileGuiManager;
    private String masterProfileName;

    @Override
    public void onEnable() {
        updateConfigDefaults();
        languageService = new LanguageService(this);
        languageService.load();
        masterProfileName = AccountData.normalizeName(getConfig().getString("profiles.master-profile-name", "master"));
        storage = new ProfileStorage(this);
        stateService = new PlayerStateService();
        profileGuiManager = new ProfileGuiManager(this);

        ProfilesCommand profilesCommand = new ProfilesCommand(this);
        getCommand("profiles").setExecutor(profilesCommand);
        getCommand("profiles").setTabCompleter(profilesCommand);

        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getPluginManager().registerEvents(profileGuiManager, this);
        registerProfileCommandWrappers();
        // Runs on the next tick, so players already online receive a command tree that includes
        // the wrappers.
        Bukkit.getScheduler().runTask(this, this::refreshOnlinePlayerCommands);

        // Minutes are converted to ticks at 20 per second, with at least one minute. The default
        // of 5 gives 6000 ticks.
        long autoSaveTicks = Math.max(1L, getConfig().getLong("profiles.auto-save-minutes", 5L)) * 60L * 20L;
        Bukkit.getScheduler().runTaskTimer(this, this::saveOnlinePlayers, autoSaveTicks, autoSaveTicks);
        Bukkit.getScheduler().runTaskTimer(this, this::checkProfileTimeLimits, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, this::showProfileTimeWarnings, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(this, () -> profileGuiManager.refreshOpenProfileMenus(), 20L, 20L);
    }

    private void updateConfigDefaults() {
        // saveDefaultConfig writes the file only when it does not exist yet. Keys added to the
        // bundled defaults later are merged in below.
        saveDefaultConfig();
        File configFile = new File(getDataFolder(), "config.yml");
        YamlConfiguration current = YamlConfiguration.loadConfiguration(configFile);

        InputStream defaultConfigStream = getResource("config.yml");
        if (defaultConfigStream == null) {
            reloadConfig();
            return;
        }

        try (InputStreamReader reader = new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            if (mergeMissingDefaults(current, defaults)) {
                current.save(configFile);
            }
        } catch (IOException e) {
            getLogger().warning("Could not update config.yml defaults: " + e.getMessage());
        }

        // The config is reloaded so getConfig reflects the merged file.
        reloadConfig();
    }

    // Replaces configured commands in the server's command map with wrappers that translate profile names.
    @SuppressWarnings("unchecked")
    private void registerProfileCommandWrappers() {
        // Wrapping uses reflection: the server's getCommandMap and the protected knownCommands
        // field that SimpleCommandMap declares. If that fails, a warning is logged and commands
        // stay unwrapped, but chat-typed commands are still rewritten in onProfileCommand.
        if (!getConfig().getBoolean("profile-identity.commands.enabled", true)) {
            return;
        }

        ConfigurationSection rewriteSection = getConfig().getConfigurationSection("profile-identity.commands.rewrite");
        if (rewriteSection == null) {
            return;
        }

        try {
            Method getCommandMap = Bukkit.getServer().getClass().getMethod("getCommandMap");
            Object commandMap = getCommandMap.invoke(Bukkit.getServer());
            Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

            for (String commandName : rewriteSection.getKeys(false)) {
                String normalizedName = normalizeCommandName(commandName);
                List<String> matchingKeys = new ArrayList<>();
                // The loop iterates a snapshot of the keys because the map is written below.
                // Matching on normalized names means both "tp" and "minecraft:tp" are replaced.
                for (String knownCommandName : new ArrayList<>(knownCommands.keySet())) {
                    if (normalizeCommandName(knownCommandName).equals(normalizedName)) {
                        matchingKeys.add(knownCommandName);
                    }
                }

                for (String matchingKey : matchingKeys) {
                    Command existing = knownCommands.get(matchingKey);
                    // Entries that are already wrappers are skipped, so wrappers are never nested.
                    if (existing == null || existing instanceof ProfileTargetCommand) {
                        continue;
                    }
                    // For "list" the wrapper replaces the server's output entirely instead of
                    // translating arguments.
                    ProfileTargetCommand wrapper = normalizedName.equals("list")
                            ? new ProfileListCommand(normalizedName, existing)
                            : new ProfileTargetCommand(normalizedName, existing);
                    knownCommands.put(matchingKey, wrapper);
                    wrappedProfileCommands.put(matchingKey, existing);
                }
            }
        } catch (ReflectiveOperationException e) {
            getLogger().warning("Could not register profile command wrappers. Profile names may not appear in vanilla command tab-complete.");
        }
    }

    /**
     * Only keys missing from the target are added, recursively. Existing values are never
     * overwritten, and a scalar where the defaults have a section is left as it is. The result is
     * true if anything was added, so the file is rewritten only then.
     */
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (!target.contains(key)) {
                if (defaults.isConfigurationSection(key)) {
                    ConfigurationSection created = target.createSection(key);
                    mergeMissingDefaults(created, defaults.getConfigurationSection(key));
                } else {
                    target.set(key, defaults.get(key));
                }
                changed = true;
                continue;
            }
            if (defaults.isConfigurationSection(key) && target.isConfigurationSection(key)) {
                changed |= mergeMissingDefaults(target.getConfigurationSection(key), defaults.getConfigurationSection(key));
            }
        }
        return changed;
    }

    private void refreshOnlinePlayerCommands() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.updateCommands();
        }
    }

    @Override
    public void onDisable() {
        // Active profiles are saved first so session time is credited. Then every cached account
        // is written.
        saveOnlinePlayers();
        for (Map.Entry<UUID, AccountData> entry : accounts.entrySet()) {
            storage.saveAccount(entry.getKey(), entry.getValue());
        }
        // The wrapped commands are put back, so a new enable wraps the server's own ones again.
        if (knownCommands != null) {
            knownCommands.putAll(wrappedProfileCommands);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        AccountData account = loadAccount(player.getUniqueId());
        // On first join the master profile is named after the player. A blank normalized name
        // falls back to the configured master name.
        ensureMasterProfile(account, player.getName());
        for (ProfileMeta profile : account.getProfiles().values()) {
            profile.ensureVirtualUuid(player.getUniqueId());
        }
        // The account is written straight away, so the master profile and virtual UUIDs created
        // above are persisted even before any switch.
        storage.saveAccount(player.getUniqueId(), account);
        String joinProfileName = resolveJoinProfile(account);
        // This is computed from the last active profile as stored, before this join changes it.
        boolean requireSelection = shouldRequireJoinSelection(account, joinProfileName);
        activeProfiles.put(player.getUniqueId(), joinProfileName);
        activeSince.put(player.getUniqueId(), System.currentTimeMillis());
        applyProfileIdentity(player, joinProfileName);
        if (getConfig().getBoolean("profile-identity.join-leave.enabled", true)) {
            event.setJoinMessage(formatIdentityMessage(
                    "profile-identity.join-leave.join-format",
                    player,
                    joinProfileName));
        }
        updateProfileCommandCompletions();
        player.updateCommands();

        // The profile state and the join selector are handled one tick later, after the join event
        // has finished. The join message and identity above already use the resolved profile name.
        Bukkit.getScheduler().runTask(this, () -> {
            loadProfile(player, joinProfileName);
            updateProfileCommandCompletions();
            player.updateCommands();
            if (shouldOpenJoinSelector(account, joinProfileName, requireSelection)) {
                waitAndOpenJoinProfileSelector(player, 0);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The profile name is read before the maps are cleared, so the leave message still shows
        // the active profile.
        String profileName = getActiveProfile(event.getPlayer());
        if (getConfig().getBoolean("profile-identity.join-leave.enabled", true)) {
            event.setQuitMessage(formatIdentityMessage(
                    "profile-identity.join-leave.leave-format",
                    event.getPlayer(),
                    profileName));
        }
        // Saving has to happen before the cached account is removed. Otherwise loadAccount would
        // reload it from storage and the session's used time would be lost.
        saveActiveProfile(event.getPlayer());
        activeProfiles.remove(event.getPlayer().getUniqueId());
        activeSince.remove(event.getPlayer().getUniqueId());
        sentProfileCompletions.remove(event.getPlayer().getUniqueId());
        updateProfileCommandCompletions();
        // Removed after the completions update, which still reads the quitting player's account.
        accounts.remove(event.getPlayer().getUniqueId());
        profileGuiManager.clearRequiredProfileSelection(event.getPlayer());
    }

    public AccountData loadAccount(UUID uuid) {
        // The account is read from storage once and then served from the cache until the player
        // quits.
        return accounts.computeIfAbsent(uuid, storage::loadAccount);
    }

    public void saveAccount(UUID uuid) {
        AccountData account = accounts.get(uuid);
        if (account != null) {
            storage.saveAccount(uuid, account);
        }
    }

    /**
     * Uses the configured master name as the default name.
     */
    public void ensureMasterProfile(AccountData account) {
        ensureMasterProfile(account, masterProfileName);
    }

    public void ensureMasterProfile(AccountData account, String defaultMasterName) {
        String fallbackName = AccountData.normalizeName(defaultMasterName).isBlank()
                ? masterProfileName
                : defaultMasterName;
        ProfileMeta master = account.getMasterProfile(fallbackName);
        if (master == null) {
            master = new ProfileMeta(fallbackName);
            account.putProfile(master);
        }
        // Afterwards exactly this profile is flagged as master and sorted first.
        account.markOnlyMaster(master.getName());
        account.sortMasterFirst(fallbackName);
    }

    public boolean switchProfile(Player player, String targetProfile) {
        String profileName = AccountData.normalizeName(targetProfile);
        AccountData account = loadAccount(player.getUniqueId());
        ProfileMeta profile = account.getProfile(profileName);
        if (profile == null) {
            send(player, "profile-not-found");
            return false;
        }
        if (profile.isTimeExceeded(System.currentTimeMillis())) {
            send(player, "profile-no-time");
            return false;
        }

        String oldProfileName = getActiveProfile(player);
        // The old profile is saved before the active name changes. This credits the elapsed time
        // to the old profile and stores its inventory state under the old name.
        saveActiveProfile(player);
        // Names are compared in normalized form. Switching to the profile already in use reloads
        // its just-saved state, but sends no leave/join broadcast or switch log.
        boolean profileChanged = !AccountData.normalizeName(oldProfileName).equals(profileName);
        if (profileChanged) {
            broadcastVirtualQuit(player, oldProfileName);
        }
        activeProfiles.put(player.getUniqueId(), profileName);
        activeSince.put(player.getUniqueId(), System.currentTimeMillis());
        loadProfile(player, profileName);
        applyProfileIdentity(player, profileName);
        account.setLastActiveProfileName(profileName);
        storage.saveAccount(player.getUniqueId(), account);
        if (profileChanged) {
            broadcastVirtualJoin(player, profileName);
            logProfileSwitch(player, oldProfileName, profileName);
        }
        updateProfileCommandCompletions();
        profileGuiManager.clearRequiredProfileSelection(player);
        send(player, "profile-active", "profile", profile.getName());
        return true;
    }

    /**
     * Does nothing when the player has no active profile. The inventory state is saved even if the
     * profile's metadata is missing.
     */
    public void saveActiveProfile(Player player) {
        String profileName = activeProfiles.get(player.getUniqueId());
        if (profileName == null) {
            return;
        }
        AccountData account = loadAccount(player.getUniqueId());
        ProfileMeta profile = account.getProfile(profileName);
        // put returns the previous segment start and resets it to now in one step. Each save
        // therefore credits only the time since the last save. For example, a segment started at 0
        // s and saved at 300 s adds 300000 ms; a second save at 360 s adds only 60000 ms.
        Long since = activeSince.put(player.getUniqueId(), System.currentTimeMillis());
        if (profile != null && since != null) {
            profile.addUsedMillis(System.currentTimeMillis() - since);
            account.setLastActiveProfileName(profileName);
        }
        storage.saveProfileState(player.getUniqueId(), profileName, stateService.capture(player));
        storage.saveAccount(player.getUniqueId(), account);
    }

    public void deleteProfileState(UUID uuid, String profileName) {
        storage.deleteProfileState(uuid, profileName);
    }

    public void renameProfileState(UUID uuid, String oldProfileName, String newProfileName) {
        storage.renameProfileState(uuid, oldProfileName, newProfileName);
    }

    public String getActiveProfile(Player player) {
        // The fallback argument is evaluated on every call, so this always loads the account into
        // the cache, even when an active profile is present.
        return activeProfiles.getOrDefault(player.getUniqueId(),
                loadAccount(player.getUniqueId()).getMasterProfileName(masterProfileName));
    }

    public void updateActiveProfileName(Player player, String oldProfileName, String newProfileName) {
        // The stored active name is already normalized, so the old name is normalized before
        // comparing.
        if (getActiveProfile(player).equals(AccountData.normalizeName(oldProfileName))) {
            activeProfiles.put(player.getUniqueId(), AccountData.normalizeName(newProfileName));
            applyProfileIdentity(player, newProfileName);
        }
        AccountData account = loadAccount(player.getUniqueId());
        if (AccountData.normalizeName(oldProfileName).equals(account.getLastActiveProfileName())) {
            account.setLastActiveProfileName(newProfileName);
        }
        updateProfileCommandCompletions();
    }

    public UUID getActiveProfileVirtualUuid(Player player) {
        ProfileMeta profile = getActiveProfileMeta(player);
        // Falls back to the real UUID when the active profile is unknown.
        return profile == null ? player.getUniqueId() : profile.ensureVirtualUuid(player.getUniqueId());
    }

    public ProfileMeta getActiveProfileMeta(Player player) {
        return loadAccount(player.getUniqueId()).getProfile(getActiveProfile(player));
    }

    public long getActiveSessionMillis(Player player) {
        Long since = activeSince.get(player.getUniqueId());
        // Clamped at 0 in case the clock moves backwards.
        return since == null ? 0L : Math.max(0L, System.currentTimeMillis() - since);
    }

    public String getMasterProfileName() {
        return masterProfileName;
    }

    public String getMasterProfileName(Player player) {
        return loadAccount(player.getUniqueId()).getMasterProfileName(masterProfileName);
    }

    public boolean isMasterProfile(Player player, String profileName) {
        return loadAccount(player.getUniqueId()).isMasterProfile(profileName, masterProfileName);
    }

    public int getMaxProfilesPerAccount() {
        // An account always allows at least one profile.
        return Math.max(1, getConfig().getInt("profiles.max-per-account", 3));
    }

    public boolean isMasterPinRequiredToCreateProfiles() {
        return getConfig().getBoolean("profiles.require-master-pin-to-create", false);
    }

    public int getMinPasswordLength() {
        return getMinPinLength();
    }

    public int getMinPinLength() {
        // Both bounds are clamped to 4..9, and the maximum is never below the minimum. For
        // example, min 6 with max 5 gives a maximum of 6, and a max of 12 gives 9.
        return clamp(getConfig().getInt("security.pin.min-length", 4), 4, 9);
    }

    public int getMaxPinLength() {
        int min = getMinPinLength();
        return Math.max(min, clamp(getConfig().getInt("security.pin.max-length", 9), 4, 9));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public void send(Player player, String key, Object... replacements) {
        languageService.send(player, key, replacements);
    }

    public LanguageService getLanguageService() {
        return languageService;
    }

    public ProfileGuiManager getProfileGuiManager() {
        return profileGuiManager;
    }

    /**
     * There are three cases: saved state is applied; an unsaved master keeps the player's current
     * state; any other unsaved profile gets a fresh state, which is applied and then saved, so
     * storage matches what the player now has.
     */
    private void loadProfile(Player player, String profileName) {
        AccountData account = loadAccount(player.getUniqueId());
        ProfileMeta profile = account.getProfile(profileName);
        var yaml = storage.loadProfileState(player.getUniqueId(), profileName);
        if (stateService.hasState(yaml)) {
            stateService.apply(player, yaml);
        } else if (profile != null && profile.isMaster()) {
            // The master profile adopts the player's current state on first use.
            storage.saveProfileState(player.getUniqueId(), profileName, stateService.capture(player));
        } else {
            var freshState = stateService.createFreshProfileState(player);
            stateService.apply(player, freshState);
            storage.saveProfileState(player.getUniqueId(), profileName, stateService.capture(player));
        }
        applyProfileIdentity(player, profileName);
    }

    private String resolveJoinProfile(AccountData account) {
        String lastProfileName = account.getLastActiveProfileName();
        ProfileMeta lastProfile = account.getProfile(lastProfileName);
        // A profile with a password or with no time left is never entered automatically; the
        // master profile is used instead.
        if (lastProfile == null
                || lastProfile.hasPassword()
                || lastProfile.isTimeExceeded(System.currentTimeMillis())) {
            return account.getMasterProfileName(masterProfileName);
        }
        return AccountData.normalizeName(lastProfile.getName());
    }

    private boolean shouldRequireJoinSelection(AccountData account, String joinProfileName) {
        ProfileMeta lastProfile = account.getProfile(account.getLastActiveProfileName());
        if (lastProfile == null) {
            return false;
        }
        // Selection is required only when the last profile exists and is locked by a password or
        // by exhausted time.
        if (!lastProfile.hasPassword() && !lastProfile.isTimeExceeded(System.currentTimeMillis())) {
            return false;
        }
        return true;
    }

    private boolean isLastProfileAutoLoaded(AccountData account, String joinProfileName) {
        String lastProfileName = account.getLastActiveProfileName();
        ProfileMeta lastProfile = account.getProfile(lastProfileName);
        return lastProfile != null
                && AccountData.normalizeName(lastProfile.getName()).equals(AccountData.normalizeName(joinProfileName))
                && !lastProfile.hasPassword()
                && !lastProfile.isTimeExceeded(System.currentTimeMillis());
    }

    private boolean shouldOpenJoinSelector(AccountData account, String joinProfileName, boolean requireSelection) {
        // A required selection overrides everything. Otherwise accounts with a single profile
        // never see the selector, and require-selection-on-join takes precedence over
        // open-selector-on-join.
        if (requireSelection) {
            return true;
        }
        if (account.getProfiles().size() <= 1) {
            return false;
        }
        if (getConfig().getBoolean("profiles.require-selection-on-join", true)) {
            return true;
        }
        return getConfig().getBoolean("profiles.open-selector-on-join", true)
                && !isLastProfileAutoLoaded(account, joinProfileName);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProfileChat(AsyncPlayerChatEvent event) {
        if (!getConfig().getBoolean("profile-identity.chat.enabled", true)) {
            return;
        }
        Player player = event.getPlayer();
        String profileName = getActiveProfile(player);
        String format = color(getConfig().getString("profile-identity.chat.format", "<{display_name}> {message}"));
        // {display_name} and {message} become %1$s and %2$s, which the chat event fills with the
        // display name and the message. The other placeholders are inserted as literal text.
        format = format.replace("{profile}", displayName(player, profileName))
                .replace("{display_name}", "%1$s")
                .replace("{player}", player.getName())
                .replace("{uuid}", player.getUniqueId().toString())
                .replace("{virtual_uuid}", getActiveProfileVirtualUuid(player).toString())
                .replace("{message}", "%2$s");
        event.setFormat(format);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProfileCommand(PlayerCommandPreprocessEvent event) {
        if (!getConfig().getBoolean("profile-identity.commands.enabled", true)) {
            return;
        }
        String originalMessage = event.getMessage();
        if (handleBuiltInProfileCommand(event)) {
            logProfileCommand(event.getPlayer(), originalMessage, originalMessage, true);
            return;
        }
        String rewritten = rewriteProfileCommandTargets(event.getMessage());
        if (!rewritten.equals(event.getMessage())) {
            // A wrapped command translates its own arguments; translating here too would turn a
            // real name that is also an active profile name into another player.
            if (!wrappedProfileCommands.containsKey(rewritten.substring(1).split(" ")[0].toLowerCase())) {
                event.setMessage(rewritten);
            }
            logProfileCommand(event.getPlayer(), originalMessage, rewritten, false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsoleProfileCommand(ServerCommandEvent event) {
        String[] parts = event.getCommand().trim().split("\\s+");
        // Any console "list", with or without arguments, is answered with the profile list
        // instead.
        if (parts.length == 0 || !normalizeCommandName(parts[0]).equals("list")) {
            return;
        }
        event.setCancelled(true);
        sendProfileList(event.getSender());
    }

    private boolean handleBuiltInProfileCommand(PlayerCommandPreprocessEvent event) {
        String[] parts = event.getMessage().trim().split("\\s+");
        if (parts.length == 0) {
            return false;
        }
        String commandName = normalizeCommandName(parts[0]);
        // Player "list" commands are always answered by the plugin and cancelled.
        if (commandName.equals("list")) {
            event.setCancelled(true);
            sendProfileList(event.getPlayer());
            return true;
        }
        if (!commandName.equals("tp") && !commandName.equals("teleport")) {
            return false;
        }
        // Without teleport permission the command is left to the server, which denies it.
        if (!event.getPlayer().hasPermission("minecraft.command.teleport")) {
            return false;
        }
        return handleProfileTeleport(event, parts);
    }

    private boolean handleProfileTeleport(PlayerCommandPreprocessEvent event, String[] parts) {
        // Three forms are handled: "tp <target>", "tp <source> <target>", and "tp <source> x y z
        // [yaw pitch]". Returning false leaves the command unchanged for the server, which is what
        // happens whenever no profile name resolves.
        if (parts.length == 2) {
            Player target = resolveProfilePlayer(parts[1]);
            if (target == null) {
                return false;
            }
            event.setCancelled(true);
            event.getPlayer().teleport(target);
            event.getPlayer().sendMessage(color(languageService.get("teleport-to-player", "target", listDisplayName(target))));
            return true;
        }

        if (parts.length == 3) {
            Player source = resolveProfilePlayer(parts[1]);
            Player target = resolveProfilePlayer(parts[2]);
            // At least one of the two names has to be a profile name. The other may be a real
            // player name.
            if (source == null && target == null) {
                return false;
            }
            if (source == null) {
                source = Bukkit.getPlayerExact(parts[1]);
            }
            if (target == null) {
                target = Bukkit.getPlayerExact(parts[2]);
            }
            if (source == null || target == null) {
                return false;
            }
            event.setCancelled(true);
            source.teleport(target);
            event.getPlayer().sendMessage(color(languageService.get(
                    "teleport-player-to-player",
                    "source", listDisplayName(source),
                    "target", listDisplayName(target))));
            return true;
        }

        // In the coordinate form the source must be a profile name. A 4-part command, or a 6-part
        // one whose sixth part is ignored, is not treated specially.
        if (parts.length >= 5) {
            Player source = resolveProfilePlayer(parts[1]);
            if (source == null) {
                return false;
            }
            Location location = parseTeleportLocation(source, parts);
            if (location == null) {
                return false;
            }
            event.setCancelled(true);
            source.teleport(location);
            event.getPlayer().sendMessage(color(languageService.get(
                    "teleport-player-to-location",
                    "source", listDisplayName(source),
                    "x", formatCoordinate(location.getX()),
                    "y", formatCoordinate(location.getY()),
                    "z", formatCoordinate(location.getZ()))));
            return true;
        }

        return false;
    }

    private Location parseTeleportLocation(Player source, String[] parts) {
        try {
            Location base = source.getLocation();
            double x = parseCoordinate(parts[2], base.getX());
            double y = parseCoordinate(parts[3], base.getY());
            double z = parseCoordinate(parts[4], base.getZ());
            Location location = new Location(source.getWorld(), x, y, z, base.getYaw(), base.getPitch());
            // Yaw and pitch are read only when both are given, and they are absolute; "~" is not
            // accepted for them. Without them the source keeps its current facing.
            if (parts.length >= 7) {
                location.setYaw((float) Double.parseDouble(parts[5]));
                location.setPitch((float) Double.parseDouble(parts[6]));
            }
            return location;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // Supports absolute values and "~"-relative coordinates.
    private double parseCoordinate(String input, double baseValue) {
        if (input.equals("~")) {
            return baseValue;
        }
        if (input.startsWith("~")) {
            return baseValue + Double.parseDouble(input.substring(1));
        }
        return Double.parseDouble(input);
    }

    /**
     * Locale.US keeps the decimal point regardless of the server locale, so 95 becomes
     * "95.000000".
     */
    private String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    private void sendProfileList(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(listDisplayName(player));
        }
        sender.sendMessage(color(languageService.get(
                "server-list",
                "online", names.size(),
                "max", Bukkit.getMaxPlayers(),
                "players", String.join("&7, &f", names))));
    }

    private void logProfileCommand(Player player, String originalCommand, String rewrittenCommand, boolean handledByPlugin) {
        if (!getConfig().getBoolean("profile-identity.command-log.enabled", true)) {
            return;
        }
        // Logging happens only when both the log and allow-duplicate-console-log are enabled.
        if (!getConfig().getBoolean("profile-identity.command-log.allow-duplicate-console-log", false)) {
            return;
        }
        // Unchanged commands that the plugin did not handle are not logged.
        if (!handledByPlugin && originalCommand.equals(rewrittenCommand)) {
            return;
        }

        ProfileMeta profile = getActiveProfileMeta(player);
        String profileName = profile == null ? getActiveProfile(player) : profile.getName();
        String command = redactSensitiveCommand(originalCommand);
        String rewritten = redactSensitiveCommand(rewrittenCommand);
        String message = getConfig().getString(
                "profile-identity.command-log.format",
                "&f{player} &8(&b{profile}&8) &7used &e{command}");
        Bukkit.getConsoleSender().sendMessage(color(
                "&8[&aPerPlayerProfiles&8] &r" + message
                        .replace("{player}", player.getName())
                        .replace("{profile}", profileName)
                        .replace("{player_with_profile}", listDisplayName(player))
                        .replace("{uuid}", player.getUniqueId().toString())
                        .replace("{virtual_uuid}", getActiveProfileVirtualUuid(player).toString())
                        .replace("{command}", command)
                        .replace("{rewritten_command}", rewritten)
                        .replace("{handled_by_plugin}", String.valueOf(handledByPlugin))));
    }

    /**
     * Only the command label is kept for listed commands. For example, a listed "login" turns
     * "/login 1234" into "/login <redacted>". The normalized name is compared case-insensitively,
     * and blank input gives "".
     */
    private String redactSensitiveCommand(String command) {
        if (command == null || command.isBlank()) {
            return "";
        }
        String[] parts = command.trim().split("\\s+");
        String commandName = normalizeCommandName(parts[0]);
        for (String sensitiveCommand : getConfig().getStringList("profile-identity.command-log.redact-commands")) {
            if (commandName.equalsIgnoreCase(sensitiveCommand)) {
                return parts[0] + " <redacted>";
            }
        }
        return command;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProfileCommandTab(TabCompleteEvent event) {
        if (!getConfig().getBoolean("profile-identity.commands.enabled", true)
                || !event.getBuffer().startsWith("/")) {
            return;
        }
        String buffer = event.getBuffer();
        String[] parts = buffer.trim().split("\\s+");
        if (parts.length == 0) {
            return;
        }
        String commandName = normalizeCommandName(parts[0]);
        // For "/tp Al" the parts are ["/tp","Al"] and the index is 0. For "/tp " the trimmed parts
        // are ["/tp"], and the trailing space also gives index 0, with an empty prefix.
        int argIndex = buffer.endsWith(" ") ? parts.length - 1 : parts.length - 2;
        if (argIndex < 0 || !commandTargetIndexes(commandName).contains(argIndex)) {
            return;
        }
        String prefix = buffer.endsWith(" ") ? "" : parts[parts.length - 1];
        List<String> completions = new ArrayList<>(event.getCompletions());
        for (String profileName : onlineActiveProfileNames()) {
            // Matching is a case-insensitive prefix test. Names already offered by the server are
            // not added twice.
            if (profileName.toLowerCase().startsWith(prefix.toLowerCase()) && !completions.contains(profileName)) {
                completions.add(profileName);
            }
        }
        event.setCompletions(completions);
    }

    public void applyProfileIdentity(Player player, String profileName) {
        if (!getConfig().getBoolean("profile-identity.enabled", true)) {
            return;
        }
        String displayName = displayName(player, profileName);
        player.setDisplayName(displayName);
        if (getConfig().getBoolean("profile-identity.tab-list.enabled", true)) {
            // The tab-list name is cut to 16 visible characters; the display name and nametag keep
            // the full text.
            player.setPlayerListName(limitLegacyName(displayName, 16));
        }
        if (getConfig().getBoolean("profile-identity.nametag.enabled", true)) {
            player.setCustomName(displayName);
            player.setCustomNameVisible(true);
        }
    }

    /**
     * Returns null when the format is blank. Passed to setJoinMessage or setQuitMessage, null
     * suppresses the message.
     */
    private String formatIdentityMessage(String path, Player player, String profileName) {
        String format = resolveLocalizedFormat(path);
        if (format == null || format.isBlank()) {
            return null;
        }
        return color(format.replace("{profile}", displayName(player, profileName))
                .replace("{display_name}", displayName(player, profileName))
                .replace("{player}", player.getName())
                .replace("{uuid}", player.getUniqueId().toString())
                .replace("{virtual_uuid}", getActiveProfileVirtualUuid(player).toString()));
    }

    // Uses language entries for "lang:" references and for the stock join/leave formats.
    private String resolveLocalizedFormat(String path) {
        // A value starting with "lang:" names a language key. The stock English join and leave
        // texts are swapped for their language entries, while any other custom text is used as
        // written.
        String format = getConfig().getString(path, "");
        if (format == null || format.isBlank()) {
            return format;
        }
        if (format.startsWith("lang:")) {
            return languageService.get(format.substring("lang:".length()));
        }
        if (path.endsWith("join-format") && format.equals("&e{display_name} joined the game")) {
            return languageService.get("profile-join-message");
        }
        if (path.endsWith("leave-format") && format.equals("&e{display_name} left the game")) {
            return languageService.get("profile-leave-message");
        }
        return format;
    }

    /**
     * Used when switching profiles, so other players see the old profile leave as if it were a
     * real quit.
     */
    private void broadcastVirtualQuit(Player player, String profileName) {
        if (!getConfig().getBoolean("profile-identity.join-leave.enabled", true)) {
            return;
        }
        String message = formatIdentityMessage("profile-identity.join-leave.leave-format", player, profileName);
        if (message != null && !message.isBlank()) {
            Bukkit.broadcastMessage(message);
        }
    }

    private void broadcastVirtualJoin(Player player, String profileName) {
        if (!getConfig().getBoolean("profile-identity.join-leave.enabled", true)) {
            return;
        }
        String message = formatIdentityMessage("profile-identity.join-leave.join-format", player, profileName);
        if (message != null && !message.isBlank()) {
            Bukkit.broadcastMessage(message);
        }
    }

    private void logProfileSwitch(Player player, String oldProfileName, String newProfileName) {
        if (!getConfig().getBoolean("profile-identity.profile-switch-log.enabled", true)) {
            return;
        }
        String message = getConfig().getString(
                "profile-identity.profile-switch-log.format",
                "{player} switched profile from {old_profile} to {new_profile}");
        Bukkit.getConsoleSender().sendMessage(color(
                "&8[&aPerPlayerProfiles&8] &r" + message
                        .replace("{player}", player.getName())
                        .replace("{uuid}", player.getUniqueId().toString())
                        .replace("{old_profile}", "&c" + plainProfileName(player, oldProfileName) + "&r")
                        .replace("{new_profile}", "&a" + plainProfileName(player, newProfileName) + "&r")
                        .replace("{old_virtual_uuid}", virtualUuidForProfile(player, oldProfileName).toString())
                        .replace("{new_virtual_uuid}", virtualUuidForProfile(player, newProfileName).toString())));
    }

    private String displayName(Player player, String profileName) {
        ProfileMeta profile = loadAccount(player.getUniqueId()).getProfile(profileName);
        String name = profile == null ? profileName : profile.getName();
        return color(getConfig().getString("profile-identity.display-name-format", "{profile}")
                .replace("{profile}", name));
    }

    private String plainProfileName(Player player, String profileName) {
        ProfileMeta profile = loadAccount(player.getUniqueId()).getProfile(profileName);
        return profile == null ? profileName : profile.getName();
    }

    private UUID virtualUuidForProfile(Player player, String profileName) {
        ProfileMeta profile = loadAccount(player.getUniqueId()).getProfile(profileName);
        return profile == null ? player.getUniqueId() : profile.ensureVirtualUuid(player.getUniqueId());
    }

    // Truncates to a number of visible characters; color codes are kept and not counted.
    private String limitLegacyName(String value, int maxVisibleChars) {
        StringBuilder result = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < value.length() && visible < maxVisibleChars; i++) {
            char current = value.charAt(i);
            result.append(current);
            if (current == ChatColor.COLOR_CHAR && i + 1 < value.length()) {
                i++;
                result.append(value.charAt(i));
            } else {
                visible++;
            }
        }
        return result.toString();
    }

    private String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    /**
     * Target indexes in the config are zero-based argument positions after the label, hence the +1
     * into parts. For example, with rewrite.tp: [0, 1], "/tp Alpha Beta" checks parts 1 and 2.
     * When anything is rewritten, the message is re-joined with single spaces.
     */
    private String rewriteProfileCommandTargets(String message) {
        if (message == null || !message.startsWith("/")) {
            return message == null ? "" : message;
        }
        String[] parts = message.trim().split("\\s+");
        // A bare command with no arguments has nothing to rewrite.
        if (parts.length <= 1) {
            return message;
        }
        String commandName = normalizeCommandName(parts[0]);
        List<Integer> targetIndexes = commandTargetIndexes(commandName);
        if (targetIndexes.isEmpty()) {
            return message;
        }
        boolean changed = false;
        for (int targetIndex : targetIndexes) {
            int partIndex = targetIndex + 1;
            if (partIndex >= parts.length) {
                continue;
            }
            String realPlayerName = resolveRealPlayerName(parts[partIndex]);
            // Only a name held as the active profile by exactly one online player is replaced; all
            // other arguments pass through unchanged.
            if (realPlayerName != null) {
                parts[partIndex] = realPlayerName;
                changed = true;
            }
        }
        return changed ? String.join(" ", parts) : message;
    }

    private String[] rewriteProfileCommandArgs(String commandName, String[] args) {
        List<Integer> targetIndexes = commandTargetIndexes(commandName);
        if (targetIndexes.isEmpty()) {
            return args;
        }
        // The args are copied so the caller's array is not modified. Here args already exclude the
        // label, so the config index is used directly.
        String[] rewritten = Arrays.copyOf(args, args.length);
        for (int targetIndex : targetIndexes) {
            if (targetIndex >= rewritten.length) {
                continue;
            }
            String realPlayerName = resolveRealPlayerName(rewritten[targetIndex]);
            if (realPlayerName != null) {
                rewritten[targetIndex] = realPlayerName;
            }
        }
        return rewritten;
    }

    private List<String> addProfileCompletions(String commandName, String[] args, List<String> completions) {
        List<String> merged = new ArrayList<>(completions == null ? List.of() : completions);
        // The argument being completed is the last one; an empty args array counts as index 0.
        int argIndex = Math.max(0, args.length - 1);
        if (!commandTargetIndexes(commandName).contains(argIndex)) {
            return merged;
        }
        String prefix = args.length == 0 ? "" : args[args.length - 1];
        for (String profileName : onlineActiveProfileNames()) {
            if (profileName.toLowerCase().startsWith(prefix.toLowerCase()) && !merged.contains(profileName)) {
                merged.add(profileName);
            }
        }
        return merged;
    }

    // Strips the leading slash and any "namespace:" prefix.
    private String normalizeCommandName(String commandLabel) {
        // For example, "/minecraft:tp" becomes "tp". A trailing colon with nothing after it, as in
        // "tp:", is kept.
        String name = commandLabel.startsWith("/") ? commandLabel.substring(1) : commandLabel;
        int namespaceIndex = name.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < name.length()) {
            name = name.substring(namespaceIndex + 1);
        }
        return name.toLowerCase();
    }

    private List<Integer> commandTargetIndexes(String commandName) {
        return getConfig().getIntegerList("profile-identity.commands.rewrite." + commandName);
    }

    private String resolveRealPlayerName(String virtualName) {
        Player player = resolveProfilePlayer(virtualName);
        return player == null ? null : player.getName();
    }

    // Returns null when no online player or more than one uses the given profile name.
    private Player resolveProfilePlayer(String virtualName) {
        String normalizedVirtualName = AccountData.normalizeName(virtualName);
        if (normalizedVirtualName.isBlank()) {
            return null;
        }
        Player match = null;
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            ProfileMeta profile = getActiveProfileMeta(onlinePlayer);
            if (profile != null && AccountData.normalizeName(profile.getName()).equals(normalizedVirtualName)) {
                if (match != null) {
                    return null;
                }
                match = onlinePlayer;
            }
        }
        return match;
    }

    private List<String> onlineActiveProfileNames() {
        List<String> names = new ArrayList<>();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            ProfileMeta profile = getActiveProfileMeta(onlinePlayer);
            // Names are deduplicated by exact text, so two players on equal names appear once.
            if (profile != null && !names.contains(profile.getName())) {
                names.add(profile.getName());
            }
        }
        return names;
    }

    /**
     * The real name is shown with a suffix only when the profile, display or tab-list name differs
     * from it after normalization, for example "Steve (Knight)". The profile name is checked
     * first.
     */
    private String listDisplayName(Player player) {
        ProfileMeta profile = getActiveProfileMeta(player);
        if (profile != null && !AccountData.normalizeName(profile.getName()).equals(AccountData.normalizeName(player.getName()))) {
            return player.getName() + " (" + profile.getName() + ")";
        }
        String displayName = ChatColor.stripColor(player.getDisplayName());
        if (displayName != null && !AccountData.normalizeName(displayName).equals(AccountData.normalizeName(player.getName()))) {
            return player.getName() + " (" + displayName + ")";
        }
        String listName = ChatColor.stripColor(player.getPlayerListName());
        if (listName != null && !AccountData.normalizeName(listName).equals(AccountData.normalizeName(player.getName()))) {
            return player.getName() + " (" + listName + ")";
        }
        if (profile != null && !AccountData.normalizeName(profile.getName()).equals(AccountData.normalizeName(player.getName()))) {
            return player.getName() + " (" + profile.getName() + ")";
        }
        return player.getName();
    }

    private void updateProfileCommandCompletions() {
        if (!getConfig().getBoolean("profile-identity.commands.enabled", true)) {
            return;
        }

        Set<String> activeNames = new HashSet<>(onlineActiveProfileNames());
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // The previously sent set is removed before the current one is added, so names of
            // profiles no longer in use disappear from chat completion.
            Set<String> previousNames = sentProfileCompletions.getOrDefault(onlinePlayer.getUniqueId(), Set.of());
            if (!previousNames.isEmpty()) {
                onlinePlayer.removeCustomChatCompletions(previousNames);
            }
            if (!activeNames.isEmpty()) {
                onlinePlayer.addCustomChatCompletions(activeNames);
            }
            // Every player is given the same set instance, which is built fresh on each call.
            sentProfileCompletions.put(onlinePlayer.getUniqueId(), activeNames);
            onlinePlayer.updateCommands();
        }
    }

    private class ProfileTargetCommand extends Command {
        private final Command delegate;

        private ProfileTargetCommand(String name, Command delegate) {
            // The wrapper copies the delegate's description, usage, aliases, permission and
            // permission message. Rewriting is looked up by the wrapper's normalized name, so
            // every alias label uses the same config entry.
            super(name, delegate.getDescription(), delegate.getUsage(), delegate.getAliases());
            this.delegate = delegate;
            setPermission(delegate.getPermission());
            setPermissionMessage(delegate.getPermissionMessage());
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            return delegate.execute(sender, commandLabel, rewriteProfileCommandArgs(getName(), args));
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
            return addProfileCompletions(getName(), args, delegate.tabComplete(sender, alias, args));
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args, Location location) throws IllegalArgumentException {
            return addProfileCompletions(getName(), args, delegate.tabComplete(sender, alias, args, location));
        }
    }

    private final class ProfileListCommand extends ProfileTargetCommand {
        private ProfileListCommand(String name, Command delegate) {
            super(name, delegate);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            sendProfileList(sender);
            return true;
        }
    }

    // Retries once per second while an external login or GUI is pending, up to the configured limit.
    private void waitAndOpenJoinProfileSelector(Player player, int elapsedSeconds) {
        // Pending retries stop once the player has left.
        if (!player.isOnline()) {
            return;
        }
        int maxWaitSeconds = Math.max(0, getConfig().getInt("profiles.selector-auth-wait-seconds", 60));
        // With a limit of 0 the selector opens at once. Each retry waits 20 ticks, so
        // elapsedSeconds counts retries.
        if (elapsedSeconds < maxWaitSeconds
                && (isWaitingForExternalAuth(player) || hasExternalGuiOpen(player))) {
            Bukkit.getScheduler().runTaskLater(this, () -> waitAndOpenJoinProfileSelector(player, elapsedSeconds + 1), 20L);
            return;
        }
        // The selection is marked as required before the menu opens.
        profileGuiManager.requireProfileSelection(player);
        profileGuiManager.openMain(player);
    }

    private boolean hasExternalGuiOpen(Player player) {
        // A top inventory of type CRAFTING is the player's own inventory view, meaning no other
        // GUI is open.
        return player.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING;
    }

    private boolean isWaitingForExternalAuth(Player player) {
        if (!getConfig().getBoolean("compatibility.server-password.wait-for-auth", true)) {
            return false;
        }

        Plugin serverPassword = Bukkit.getPluginManager().getPlugin("ServerPassword");
        if (serverPassword == null || !serverPassword.isEnabled()) {
            return false;
        }

        try {
            Field authField = serverPassword.getClass().getDeclaredField("authManager");
            authField.setAccessible(true);
            Object authManager = authField.get(serverPassword);
            Method isAuthed = authManager.getClass().getMethod("isAuthed", Player.class);
            Object result = isAuthed.invoke(authManager, player);
            // Only an explicit false from isAuthed counts as waiting. Any reflection failure
            // counts as not waiting, so the selector opens.
            return result instanceof Boolean authed && !authed;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private void saveOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            saveActiveProfile(player);
        }
    }

    private void checkProfileTimeLimits() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            String profileName = getActiveProfile(player);
            AccountData account = loadAccount(player.getUniqueId());
            ProfileMeta profile = account.getProfile(profileName);
            Long since = activeSince.get(player.getUniqueId());
            if (profile == null || since == null || !profile.isTimeLimited()) {
                continue;
            }
            // The stored remaining time does not yet include the unsaved current segment, so that
            // segment is subtracted here. For example, 600000 ms stored remaining minus 240000 ms
            // since the last save leaves 360000 ms. The result is clamped at 0.
            long remaining = Math.max(0L, profile.getRemainingMillis(now) - Math.max(0L, now - since));
            // The master profile is never kicked, even when its time runs out.
            if (remaining <= 0L && !profile.isMaster()) {
                String kickMessage = languageService.get(
                        "profile-time-expired-kick",
                        "profile", profile.getName(),
                        "renew", formatDuration(profile.getMillisUntilRenewal(now)));
                // Used time is saved before the kick so the expired segment is recorded. The quit
                // handler saves again, but activeSince was reset here, so it adds almost nothing.
                saveActiveProfile(player);
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', kickMessage));
            }
        }
    }

    private void showProfileTimeWarnings() {
        long now = System.currentTimeMillis();
        // The time-check tasks run every 20 ticks, so this flag alternates roughly once per call.
        boolean blink = ((now / 1000L) % 2L) == 0L;
        for (Player player : Bukkit.getOnlinePlayers()) {
            String profileName = getActiveProfile(player);
            AccountData account = loadAccount(player.getUniqueId());
            ProfileMeta profile = account.getProfile(profileName);
            Long since = activeSince.get(player.getUniqueId());
            // Master profiles never get time warnings, matching the kick check that never removes
            // them.
            if (profile == null || profile.isMaster() || since == null || !profile.isTimeLimited()) {
                continue;
            }
            long remaining = Math.max(0L, profile.getRemainingMillis(now) - Math.max(0L, now - since));
            // Warnings appear only in the last 5 minutes (300000 ms). Under 30 s the text is bold
            // and alternates between two reds, under 60 s it is red, and otherwise gold.
            if (remaining > 5L * 60L * 1000L) {
                continue;
            }
            String color = remaining <= 30L * 1000L
                    ? (blink ? "&c&l" : "&4&l")
                    : (remaining <= 60L * 1000L ? "&c" : "&6");
            String message = languageService.get("time-warning-actionbar", "time", formatDuration(remaining));
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', color + message)));
        }
    }

    /**
     * For example, 125000 ms gives "2m 05s", 59000 ms gives "59s", and negative values give "0s".
     */
    private String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        if (minutes > 0L) {
            return String.format("%dm %02ds", minutes, remainingSeconds);
        }
        return remainingSeconds + "s";
    }
}
