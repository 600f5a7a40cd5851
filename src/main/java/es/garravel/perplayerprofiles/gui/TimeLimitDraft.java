/*
 * Mutable draft of a profile's time limit, in minutes of play and hours until renewal, adjusted
 * step by step.
 */
package es.garravel.perplayerprofiles.gui;

public class TimeLimitDraft {
    private final String profileName;
    private long maxMinutes;
    private long renewHours;

    public TimeLimitDraft(String profileName, long maxMinutes, long renewHours) {
        this.profileName = profileName;
        // Negative starting values are raised to zero.
        this.maxMinutes = Math.max(0L, maxMinutes);
        this.renewHours = Math.max(0L, renewHours);
    }

    public String getProfileName() {
        return profileName;
    }

    public long getMaxMinutes() {
        return maxMinutes;
    }

    public long getRenewHours() {
        return renewHours;
    }

    /**
     * Adds a signed step and floors the result at zero, e.g. 5 plus -10 gives 0; addRenewHours
     * works the same way.
     */
    public void addMaxMinutes(long amount) {
        maxMinutes = Math.max(0L, maxMinutes + amount);
    }

    public void addRenewHours(long amount) {
        renewHours = Math.max(0L, renewHours + amount);
    }
}
