/*
 * Holds one account's master password hash, its profiles and the name of the last active profile.
 * Lookups, inserts and removals pass names through normalizeName, so map keys are lower-cased and
 * trimmed while each ProfileMeta keeps the name it was given. The master profile is the first
 * flagged profile in map order. When none is flagged, it is the profile named by the caller's
 * fallback name. sortMasterFirst rebuilds the order so that profile is listed first.
 */
package es.garravel.perplayerprofiles.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountData {
    private String masterPasswordHash;
    private String lastActiveProfileName;
    /**
     * Insertion order matters: getMasterProfile picks the first flagged entry, and sortMasterFirst
     * reorders by rebuilding the map.
     */
    private final Map<String, ProfileMeta> profiles = new LinkedHashMap<>();

    public String getMasterPasswordHash() {
        return masterPasswordHash;
    }

    public void setMasterPasswordHash(String masterPasswordHash) {
        this.masterPasswordHash = masterPasswordHash;
    }

    public boolean hasMasterPassword() {
        return masterPasswordHash != null && !masterPasswordHash.isBlank();
    }

    public String getLastActiveProfileName() {
        return lastActiveProfileName;
    }

    public void setLastActiveProfileName(String lastActiveProfileName) {
        String normalizedName = normalizeName(lastActiveProfileName);
        // Null or blank input clears the value instead of storing an empty string.
        this.lastActiveProfileName = normalizedName.isBlank() ? null : normalizedName;
    }

    /**
     * Returns the field itself, so entries that callers add here skip the key normalisation done
     * by putProfile.
     */
    public Map<String, ProfileMeta> getProfiles() {
        return profiles;
    }

    public ProfileMeta getProfile(String name) {
        return profiles.get(normalizeName(name));
    }

    public void putProfile(ProfileMeta profile) {
        // A profile whose normalised name is already present replaces the old entry; "Main " and
        // "main" share one key.
        profiles.put(normalizeName(profile.getName()), profile);
    }

    public boolean hasProfile(String name) {
        return profiles.containsKey(normalizeName(name));
    }

    public ProfileMeta removeProfile(String name) {
        String normalizedName = normalizeName(name);
        ProfileMeta removed = profiles.remove(normalizedName);
        // Removing the last active profile also clears that pointer, so it never names a profile
        // that is gone.
        if (normalizedName.equals(lastActiveProfileName)) {
            lastActiveProfileName = null;
        }
        return removed;
    }

    public ProfileMeta getMasterProfile(String fallbackName) {
        // If several profiles are flagged, the earliest in map order wins.
        for (ProfileMeta profile : profiles.values()) {
            if (profile.isMaster()) {
                return profile;
            }
        }
        return getProfile(fallbackName);
    }

    public String getMasterProfileName(String fallbackName) {
        ProfileMeta master = getMasterProfile(fallbackName);
        // With no matching profile the fallback name is still returned, normalised, so
        // isMasterProfile treats the fallback name as master even before that profile exists.
        return master == null ? normalizeName(fallbackName) : normalizeName(master.getName());
    }

    public boolean isMasterProfile(String name, String fallbackName) {
        return getMasterProfileName(fallbackName).equals(normalizeName(name));
    }

    public void markOnlyMaster(String name) {
        String normalizedName = normalizeName(name);
        for (ProfileMeta profile : profiles.values()) {
            // Sets or clears the flag on every profile; a name that matches no profile leaves none
            // flagged.
            profile.setMaster(normalizeName(profile.getName()).equals(normalizedName));
        }
    }

    public void sortMasterFirst(String fallbackName) {
        ProfileMeta master = getMasterProfile(fallbackName);
        // Nothing to reorder with no master or at most one profile.
        if (master == null || profiles.size() <= 1) {
            return;
        }

        LinkedHashMap<String, ProfileMeta> sorted = new LinkedHashMap<>();
        sorted.put(normalizeName(master.getName()), master);
        for (ProfileMeta profile : profiles.values()) {
            String key = normalizeName(profile.getName());
            if (!sorted.containsKey(key)) {
                sorted.put(key, profile);
            }
        }
        // The map is cleared and refilled because the field is final and other code may hold a
        // reference to it.
        profiles.clear();
        profiles.putAll(sorted);
    }

    public static String normalizeName(String name) {
        // toLowerCase without an argument follows the JVM default locale; null becomes "", which
        // setLastActiveProfileName treats as no name.
        return name == null ? "" : name.toLowerCase().trim();
    }
}
