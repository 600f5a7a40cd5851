/*
 * Stores per-player data as YAML under an "accounts" folder in the plugin's data folder. Each
 * player UUID gets one account file holding the master password hash, the last active profile and
 * profile metadata, plus a UUID-named subfolder with one state file per profile. Account data
 * passes through AccountData and ProfileMeta, while profile state goes to callers as raw
 * YamlConfiguration. Profile file names come from AccountData.normalizeName, so every state method
 * maps a profile name to its file the same way.
 */
package es.garravel.perplayerprofiles.storage;

import es.garravel.perplayerprofiles.model.AccountData;
import es.garravel.perplayerprofiles.model.ProfileMeta;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ProfileStorage {
    private final File accountsFolder;

    public ProfileStorage(JavaPlugin plugin) {
        this.accountsFolder = new File(plugin.getDataFolder(), "accounts");

        // A failure here is only logged, but later profile file lookups try to create folders
        // again and throw if that fails.
        if (!accountsFolder.exists() && !accountsFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create accounts folder.");
        }
    }

    public AccountData loadAccount(UUID playerId) {
        File file = accountFile(playerId);
        // A missing file loads as an empty configuration, so a player with no account file gets an
        // AccountData with a null hash, a null last profile and no profiles.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        AccountData account = new AccountData();

        account.setMasterPasswordHash(yaml.getString("master-password-hash", null));
        account.setLastActiveProfileName(yaml.getString("last-active-profile", null));

        ConfigurationSection profilesSection = yaml.getConfigurationSection("profiles");
        if (profilesSection != null) {
            // Only direct children of "profiles" are read, and entries that are not sections are
            // skipped.
            for (String key : profilesSection.getKeys(false)) {
                ConfigurationSection section = profilesSection.getConfigurationSection(key);
                if (section != null) {
                    account.putProfile(ProfileMeta.fromSection(key, section));
                }
            }
        }

        // Called only after all profiles have been added, with "master" as the name passed.
        account.sortMasterFirst("master");
        return account;
    }

    public void saveAccount(UUID playerId, AccountData account) {
        File file = accountFile(playerId);
        // A fresh configuration is built, so any key not set below is dropped from the file on
        // save.
        YamlConfiguration yaml = new YamlConfiguration();

        yaml.set("master-password-hash", account.getMasterPasswordHash());
        yaml.set("last-active-profile", account.getLastActiveProfileName());

        for (ProfileMeta profile : account.getProfiles().values()) {
            ConfigurationSection section = yaml.createSection("profiles." + profile.getName());
            profile.saveTo(section);
        }

        saveYaml(file, yaml);
    }

    public YamlConfiguration loadProfileState(UUID playerId, String profileName) {
        return YamlConfiguration.loadConfiguration(profileFile(playerId, profileName));
    }

    public void saveProfileState(UUID playerId, String profileName, YamlConfiguration yaml) {
        saveYaml(profileFile(playerId, profileName), yaml);
    }

    public void deleteProfileState(UUID playerId, String profileName) {
        File file = profileFile(playerId, profileName);

        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Could not delete profile state: " + file.getAbsolutePath());
        }
    }

    public void renameProfileState(UUID playerId, String oldProfileName, String newProfileName) {
        File oldFile = profileFile(playerId, oldProfileName);
        File newFile = profileFile(playerId, newProfileName);

        // Two names that normalize to the same file name resolve to equal files, so nothing is
        // renamed.
        if (oldFile.equals(newFile)) {
            return;
        }

        // Renaming a profile with no saved state does nothing and raises no error.
        if (!oldFile.exists()) {
            return;
        }

        // Existing target state is never overwritten, and the caller gets an exception instead.
        if (newFile.exists()) {
            throw new IllegalStateException("Could not rename profile state because target exists: " + newFile.getAbsolutePath());
        }

        if (!oldFile.renameTo(newFile)) {
            throw new IllegalStateException("Could not rename profile state: " + oldFile.getAbsolutePath());
        }
    }

    private File accountFile(UUID playerId) {
        return new File(accountsFolder, playerId + ".yml");
    }

    private File profileFile(UUID playerId, String profileName) {
        // Every profile state method calls this, including load and delete, so it may create the
        // player's folder as a side effect.
        File profilesFolder = new File(accountsFolder, playerId.toString());

        if (!profilesFolder.exists() && !profilesFolder.mkdirs()) {
            throw new IllegalStateException("Could not create profile folder: " + profilesFolder.getAbsolutePath());
        }

        return new File(profilesFolder, AccountData.normalizeName(profileName) + ".yml");
    }

    private void saveYaml(File file, YamlConfiguration yaml) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked with the file path, and the cause is
            // kept.
            throw new IllegalStateException("Could not save " + file.getAbsolutePath(), e);
        }
    }
}
