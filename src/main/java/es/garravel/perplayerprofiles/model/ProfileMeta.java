/*
 * Stores one profile's flags, password hash, icon, virtual UUID and play-time quota, and writes
 * them to and reads them from a configuration section. The quota is a rolling window. While both
 * the max-play and renew lengths are positive, play time accumulates in usedMillis and resets to
 * zero once renewMillis has passed since windowStartedAt. addUsedMillis and every time query call
 * refreshWindow first, so an expired window is reset before anything is added or computed. The
 * virtual UUID is created on demand and kept as text so it survives saveTo and fromSection.
 */
package es.garravel.perplayerprofiles.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public class ProfileMeta {
    private String name;
    private boolean master;
    private String passwordHash;
    private String iconKey;
    private String virtualUuid;
    private long maxPlayMillis;
    private long renewMillis;
    private long windowStartedAt;
    private long usedMillis;

    public ProfileMeta(String name) {
        this.name = name;
        // A new profile's quota window starts at its creation time.
        this.windowStartedAt = System.currentTimeMillis();
    }

    public static ProfileMeta fromSection(String name, ConfigurationSection section) {
        ProfileMeta meta = new ProfileMeta(name);
        meta.master = section.getBoolean("master", false);
        meta.passwordHash = section.getString("password-hash", null);
        meta.iconKey = section.getString("icon-key", null);
        meta.virtualUuid = section.getString("virtual-uuid", null);
        meta.maxPlayMillis = section.getLong("time.max-play-millis", 0L);
        meta.renewMillis = section.getLong("time.renew-millis", 0L);
        // A missing start time defaults to now, so older data without it begins a window at load.
        meta.windowStartedAt = section.getLong("time.window-started-at", System.currentTimeMillis());
        meta.usedMillis = section.getLong("time.used-millis", 0L);
        // Refreshing at load means a window that expired while the profile was unused starts
        // afresh now, with usage cleared.
        meta.refreshWindow(System.currentTimeMillis());
        return meta;
    }

    public void saveTo(ConfigurationSection section) {
        section.set("master", master);
        section.set("password-hash", passwordHash);
        section.set("icon-key", iconKey);
        section.set("virtual-uuid", virtualUuid);
        section.set("time.max-play-millis", maxPlayMillis);
        section.set("time.renew-millis", renewMillis);
        section.set("time.window-started-at", windowStartedAt);
        section.set("time.used-millis", usedMillis);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean hasPassword() {
        return passwordHash != null && !passwordHash.isBlank();
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public UUID getVirtualUuid() {
        try {
            // Blank or malformed stored text yields null, so ensureVirtualUuid will generate and
            // store a new value.
            return virtualUuid == null || virtualUuid.isBlank() ? null : UUID.fromString(virtualUuid);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public UUID ensureVirtualUuid(UUID accountUuid) {
        UUID uuid = getVirtualUuid();
        if (uuid == null) {
            // nameUUIDFromBytes gives a version 3 UUID; the random UUID mixed into the input makes
            // each generated value different, even for the same account.
            uuid = UUID.nameUUIDFromBytes(("perplayerprofiles:" + accountUuid + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
            virtualUuid = uuid.toString();
        }
        return uuid;
    }

    public long getMaxPlayMillis() {
        return maxPlayMillis;
    }

    public long getRenewMillis() {
        return renewMillis;
    }

    public long getUsedMillis() {
        return usedMillis;
    }

    public void setTimeLimit(long maxPlayMillis, long renewMillis) {
        // Negative inputs are clamped to zero, and a zero in either field turns the limit off
        // through isTimeLimited.
        this.maxPlayMillis = Math.max(0L, maxPlayMillis);
        this.renewMillis = Math.max(0L, renewMillis);
        // Changing the limit starts a fresh window with no usage.
        this.windowStartedAt = System.currentTimeMillis();
        this.usedMillis = 0L;
    }

    public void resetTimeUsage() {
        this.windowStartedAt = System.currentTimeMillis();
        this.usedMillis = 0L;
    }

    public void addUsedMillis(long millis) {
        // Refreshing first means time logged after a window expires counts against the new window.
        refreshWindow(System.currentTimeMillis());
        usedMillis += Math.max(0L, millis);
    }

    public boolean isTimeLimited() {
        // Both lengths must be positive: max 3600000 with renew 0 means no limit at all.
        return maxPlayMillis > 0L && renewMillis > 0L;
    }

    public boolean isTimeExceeded(long now) {
        refreshWindow(now);
        // Example: with max 3600000 and 3600000 used in the current window, this returns true
        // until the window renews.
        return isTimeLimited() && usedMillis >= maxPlayMillis;
    }

    public long getRemainingMillis(long now) {
        refreshWindow(now);
        if (!isTimeLimited()) {
            // Long.MAX_VALUE stands for unlimited remaining time.
            return Long.MAX_VALUE;
        }
        return Math.max(0L, maxPlayMillis - usedMillis);
    }

    public long getMillisUntilRenewal(long now) {
        refreshWindow(now);
        if (!isTimeLimited()) {
            return 0L;
        }
        // Example: with renew 86400000 and a window that started 3600000 ago, the result is
        // 82800000. The inner max keeps a clock that runs backwards from lengthening the wait.
        return Math.max(0L, renewMillis - Math.max(0L, now - windowStartedAt));
    }

    private void refreshWindow(long now) {
        // With renew at zero the window never resets, so usedMillis keeps growing.
        if (renewMillis <= 0L) {
            return;
        }
        // A non-positive start counts as unset and opens a new window.
        if (windowStartedAt <= 0L || now - windowStartedAt >= renewMillis) {
            windowStartedAt = now;
            usedMillis = 0L;
        }
    }
}
