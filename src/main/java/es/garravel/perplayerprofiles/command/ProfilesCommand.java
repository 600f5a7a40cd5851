/*
 * Handles the player-only profiles command and its tab completion. With no argument or "gui" it
 * opens the main menu; otherwise the first argument picks a subcommand. Each subcommand loads the
 * account through the plugin, checks its arguments, changes the account or profile, saves it and
 * replies through message keys. Actions that change other profiles or the account go through
 * canUseMasterAction, which needs the master profile to be active and, once a master password is
 * set, that password at an argument position fixed by each subcommand. PINs are digit strings
 * checked by validPassword and stored as PasswordHasher hashes.
 */
package es.garravel.perplayerprofiles.command;

import es.garravel.perplayerprofiles.PerPlayerProfilesPlugin;
import es.garravel.perplayerprofiles.model.AccountData;
import es.garravel.perplayerprofiles.model.ProfileMeta;
import es.garravel.perplayerprofiles.security.PasswordHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ProfilesCommand implements CommandExecutor, TabCompleter {
    private final PerPlayerProfilesPlugin plugin;

    public ProfilesCommand(PerPlayerProfilesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders only get a message; returning true stops Bukkit
        // from printing its usage text.
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "only-players");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.getProfileGuiManager().openMain(player);
            return true;
        }
        if (args[0].equalsIgnoreCase("help")) {
            sendHelp(player);
            return true;
        }

        // Subcommand names match in any case, aliases share a handler, and any unknown name falls
        // back to the help lines.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> listProfiles(player);
            case "create" -> createProfile(player, args);
            case "use", "switch" -> useProfile(player, args);
            case "delete", "remove" -> deleteProfile(player, args);
            case "lock" -> lockProfile(player, args);
            case "unlock" -> unlockProfile(player, args);
            case "setmasterpassword" -> setMasterPassword(player, args);
            case "setlimit" -> setLimit(player, args);
            default -> sendHelp(player);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(List.of("gui", "help", "list", "create", "use", "delete", "lock", "unlock", "setmasterpassword", "setlimit"), args[0]);
        }
        // Only the second argument of profile-targeting subcommands is completed, using the
        // account's profile map keys.
        if (args.length == 2 && List.of("use", "switch", "delete", "remove", "lock", "unlock", "setlimit").contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(new ArrayList<>(plugin.loadAccount(player.getUniqueId()).getProfiles().keySet()), args[1]);
        }
        return List.of();
    }

    private void listProfiles(Player player) {
        AccountData account = plugin.loadAccount(player.getUniqueId());
        String active = plugin.getActiveProfile(player);
        // Profiles are joined in the map's iteration order, and the one whose normalized name
        // equals the active profile is shown green with an asterisk, e.g. "&a*Main&7, &fAlt".
        String profiles = account.getProfiles().values().stream()
                .map(profile -> AccountData.normalizeName(profile.getName()).equals(active)
                        ? "&a*" + profile.getName()
                        : "&f" + profile.getName())
                .collect(Collectors.joining("&7, "));
        plugin.send(player, "profiles-list", "profiles", profiles);
    }

    private void createProfile(Player player, String[] args) {
        if (args.length < 2) {
            plugin.send(player, "usage-create");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        // With a master password set, the last argument is read as that password, so "create alt
        // 1234 9999" checks 9999 as master and stores 1234 as the PIN; without one, index -1 is
        // passed and never read.
        int masterPasswordIndex = account.hasMasterPassword() ? args.length - 1 : -1;
        if (!canUseMasterAction(player, account, args, masterPasswordIndex)) {
            return;
        }
        String name = normalizeProfileName(args[1]);
        if (name == null) {
            plugin.send(player, "invalid-profile-name");
            return;
        }
        if (account.hasProfile(name)) {
            plugin.send(player, "profile-exists");
            return;
        }
        if (account.getProfiles().size() >= plugin.getMaxProfilesPerAccount()) {
            plugin.send(player, "max-profiles", "max", plugin.getMaxProfilesPerAccount());
            return;
        }
        ProfileMeta profile = new ProfileMeta(name);
        profile.ensureVirtualUuid(player.getUniqueId());
        // A PIN is present when one argument follows the name, or two with a master password,
        // because the master password then takes the last slot.
        if ((!account.hasMasterPassword() && args.length >= 3) || (account.hasMasterPassword() && args.length >= 4)) {
            if (!validPassword(player, args[2])) {
                return;
            }
            profile.setPasswordHash(PasswordHasher.hash(args[2]));
        }
        account.putProfile(profile);
        // Re-sorts after insertion so the master profile stays first in the order shown by list.
        account.sortMasterFirst(plugin.getMasterProfileName());
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-created", "profile", name);
    }

    private void useProfile(Player player, String[] args) {
        if (args.length < 2) {
            plugin.send(player, "usage-use");
            return;
        }
        String name = AccountData.normalizeName(args[1]);
        AccountData account = plugin.loadAccount(player.getUniqueId());
        ProfileMeta profile = account.getProfile(name);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        // A locked profile needs a third argument that matches either its own PIN or the account
        // master password.
        if (profile.hasPassword() && (args.length < 3 || !canUseProfilePin(account, profile, args[2]))) {
            plugin.send(player, "profile-password-wrong");
            return;
        }
        plugin.switchProfile(player, name);
    }

    private void deleteProfile(Player player, String[] args) {
        if (args.length < 2) {
            plugin.send(player, "usage-delete");
            return;
        }
        String name = AccountData.normalizeName(args[1]);
        // This check comes before the password check, so the master profile can't be deleted
        // whatever password is given.
        if (plugin.isMasterProfile(player, name)) {
            plugin.send(player, "profile-master-delete");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        // Expected layout is "delete <name> <master password>".
        if (!canUseMasterAction(player, account, args, 2)) {
            return;
        }
        ProfileMeta removed = account.removeProfile(name);
        if (removed == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        UUID uuid = player.getUniqueId();
        // The removed profile's stored state is dropped before saving, and if it was active the
        // player is moved back to the master profile so no deleted profile stays in use.
        plugin.deleteProfileState(uuid, name);
        plugin.saveAccount(uuid);
        if (plugin.getActiveProfile(player).equals(name)) {
            plugin.switchProfile(player, plugin.getMasterProfileName(player));
        }
        plugin.send(player, "profile-deleted", "profile", name);
    }

    private void lockProfile(Player player, String[] args) {
        if (args.length < 3) {
            plugin.send(player, "usage-lock");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        // Expected layout is "lock <name> <pin> <master password>"; the PIN is validated before
        // the profile is looked up.
        if (!canUseMasterAction(player, account, args, 3)) {
            return;
        }
        if (!validPassword(player, args[2])) {
            return;
        }
        ProfileMeta profile = account.getProfile(args[1]);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        profile.setPasswordHash(PasswordHasher.hash(args[2]));
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-locked", "profile", profile.getName());
    }

    private void unlockProfile(Player player, String[] args) {
        if (args.length < 3) {
            plugin.send(player, "usage-unlock");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        // Layout is "unlock <name> <pin or master password>": with a master password set, args[2]
        // was already checked against it and the profile PIN is not asked; otherwise args[2] must
        // match the profile's stored hash.
        if (!canUseMasterAction(player, account, args, 2)) {
            return;
        }
        ProfileMeta profile = account.getProfile(args[1]);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        if (!account.hasMasterPassword() && !PasswordHasher.verify(args[2], profile.getPasswordHash())) {
            plugin.send(player, "password-wrong");
            return;
        }
        profile.setPasswordHash(null);
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "profile-unlocked", "profile", profile.getName());
    }

    private void setMasterPassword(Player player, String[] args) {
        if (args.length < 2) {
            plugin.send(player, "usage-master-password");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        // Layout is "setmasterpassword <new> <current>"; the current password is needed only once
        // one exists, so the first one is set with just the new value.
        if (!canUseMasterAction(player, account, args, 2)) {
            return;
        }
        if (!validPassword(player, args[1])) {
            return;
        }
        account.setMasterPasswordHash(PasswordHasher.hash(args[1]));
        plugin.saveAccount(player.getUniqueId());
        plugin.send(player, "master-password-updated");
    }

    private void setLimit(Player player, String[] args) {
        if (args.length < 4) {
            plugin.send(player, "usage-limit");
            return;
        }
        AccountData account = plugin.loadAccount(player.getUniqueId());
        // Expected layout is "setlimit <name> <minutes> <hours> <master password>".
        if (!canUseMasterAction(player, account, args, 4)) {
            return;
        }
        ProfileMeta profile = account.getProfile(args[1]);
        if (profile == null) {
            plugin.send(player, "profile-not-found");
            return;
        }
        try {
            long maxMinutes = Long.parseLong(args[2]);
            long renewHours = Long.parseLong(args[3]);
            // Converts to milliseconds: 90 minutes and 24 hours become 5,400,000 and 86,400,000.
            profile.setTimeLimit(maxMinutes * 60000L, renewHours * 3600000L);
            plugin.saveAccount(player.getUniqueId());
            plugin.send(player, "limit-applied", "profile", profile.getName(), "minutes", maxMinutes, "hours", renewHours);
        } catch (NumberFormatException ex) {
            plugin.send(player, "time-must-be-numbers");
        }
    }

    /**
     * Fails unless the active profile is the master; with no master password it then passes,
     * otherwise args[passwordIndex] must exist and verify, so a negative or out-of-range index
     * always fails. Each failure sends its own message.
     */
    private boolean canUseMasterAction(Player player, AccountData account, String[] args, int passwordIndex) {
        String active = plugin.getActiveProfile(player);
        if (!plugin.isMasterProfile(player, active)) {
            plugin.send(player, "master-profile-required");
            return false;
        }
        if (!account.hasMasterPassword()) {
            return true;
        }
        if (passwordIndex >= 0 && args.length > passwordIndex && PasswordHasher.verify(args[passwordIndex], account.getMasterPasswordHash())) {
            return true;
        }
        plugin.send(player, "master-password-required");
        return false;
    }

    private boolean validPassword(Player player, String password) {
        // "\\d+" needs at least one digit, so an empty string fails; length bounds are inclusive,
        // e.g. with min 4 and max 8, "123" and "123456789" fail and "1234" passes.
        if (!password.matches("\\d+")) {
            plugin.send(player, "pin-only-numbers");
            return false;
        }
        if (password.length() < plugin.getMinPinLength()) {
            plugin.send(player, "password-too-short", "min", plugin.getMinPinLength());
            return false;
        }
        if (password.length() > plugin.getMaxPinLength()) {
            plugin.send(player, "pin-too-long", "max", plugin.getMaxPinLength());
            return false;
        }
        return true;
    }

    private boolean canUseProfilePin(AccountData account, ProfileMeta profile, String pin) {
        // The master password unlocks any locked profile as well as its own PIN.
        return PasswordHasher.verify(pin, profile.getPasswordHash())
                || (account.hasMasterPassword() && PasswordHasher.verify(pin, account.getMasterPasswordHash()));
    }

    private String normalizeProfileName(String input) {
        String name = input == null ? "" : input.trim();
        // A trimmed name of 2 to 16 letters, digits or underscores passes with its case kept, e.g.
        // " Alt_2 " gives "Alt_2"; null becomes empty and fails.
        if (name.length() < 2 || name.length() > 16 || !name.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        return name;
    }

    private void sendHelp(Player player) {
        plugin.send(player, "help-list");
        plugin.send(player, "help-create");
        plugin.send(player, "help-use");
        plugin.send(player, "help-delete");
        plugin.send(player, "help-lock");
        plugin.send(player, "help-master-password");
        plugin.send(player, "help-limit");
    }

    private List<String> filter(List<String> options, String prefix) {
        // Matching ignores case on both sides, and an empty prefix keeps every option.
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(normalized)).toList();
    }
}
