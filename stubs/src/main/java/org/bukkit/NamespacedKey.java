// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // No character check is made; Bukkit's constructor throws on an invalid namespace or key.
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * "story/root" takes the minecraft namespace; a malformed string gives null.
     */
    public static NamespacedKey fromString(String string) {
        // Bukkit throws IllegalArgumentException for null or empty input instead of returning
        // null.
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", -1);
        if (parts.length > 2 || !string.toLowerCase(Locale.ROOT).equals(string)) {
            return null;
        }
        String key = parts[parts.length - 1];
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        return key.isEmpty() ? null : new NamespacedKey(namespace, key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
