/*
 * Immutable record of an input awaited from a player: its kind, target profile and text gathered
 * so far.
 */
package es.garravel.perplayerprofiles.gui;

public class PendingInput {
    private final PendingInputType type;
    private final String profileName;
    private final String value;

    public PendingInput(PendingInputType type, String profileName) {
        this(type, profileName, "");
    }

    public PendingInput(PendingInputType type, String profileName, String value) {
        this.type = type;
        this.profileName = profileName;
        // Null becomes the empty string, so getValue never returns null.
        this.value = value == null ? "" : value;
    }

    public PendingInputType getType() {
        return type;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns a new instance with the replaced value and leaves this one unchanged.
     */
    public PendingInput withValue(String newValue) {
        return new PendingInput(type, profileName, newValue);
    }
}
