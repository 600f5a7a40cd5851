/*
 * Loads chat messages from bundled YAML language files and sends them to command senders with a
 * coloured prefix. load() has to run before send, get or getStringList, because those read the two
 * configurations it fills. Each lookup tries the configured language first and then English. A
 * single string that is missing from both comes back as the key itself. Placeholders are filled
 * from name/value argument pairs.
 */
package es.garravel.perplayerprofiles.lang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LanguageService {
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Maps lower-case language codes to resource paths, which name both the bundled file and its
     * copy under the data folder.
     */
    private static final Map<String, String> SUPPORTED_LANGUAGES = Map.of(
            "en", "lang/en.yml",
            "es", "lang/es.yml",
            "de", "lang/de.yml",
            "fr", "lang/fr.yml"
            );

    private final JavaPlugin plugin;
    private YamlConfiguration messages;
    private YamlConfiguration fallback;

    public LanguageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        for (String resource : SUPPORTED_LANGUAGES.values()) {
            // Passing true overwrites any copy already in the data folder on every load, so edits
            // made there are replaced by the bundled text.
            plugin.saveResource(resource, true);
        }

        // English is always loaded as the fallback, even when it is also the configured language.
        fallback = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), SUPPORTED_LANGUAGES.get(DEFAULT_LANGUAGE)));
        // Lower-casing with Locale.ROOT lets a setting such as "ES" match "es" whatever the server
        // locale is.
        String configured = plugin.getConfig().getString("language", DEFAULT_LANGUAGE).toLowerCase(Locale.ROOT);
        // An unsupported code resolves to the English path, so messages then equals the fallback.
        String resource = SUPPORTED_LANGUAGES.getOrDefault(configured, SUPPORTED_LANGUAGES.get(DEFAULT_LANGUAGE));
        if (!SUPPORTED_LANGUAGES.containsKey(configured)) {
            plugin.getLogger().warning("Unsupported language '" + configured + "'. Falling back to English.");
        }

        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), resource));
    }

    public void send(CommandSender sender, String key, Object... replacements) {
        sender.sendMessage(color(getPrefix() + get(key, replacements)));
    }

    public String get(String key, Object... replacements) {
        String value = messages.getString(key);
        if (value == null) {
            // When the key is missing in both files, the key itself is returned, so an unknown key
            // shows up as raw text and never as null.
            value = fallback.getString(key, key);
        }
        // Replacements are read in pairs: get("k", "name", "Bob") turns "{name}" into "Bob". An
        // odd trailing argument is ignored, because i + 1 must stay in range.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            value = value.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return value;
    }

    public List<String> getStringList(String key, Object... replacements) {
        List<String> values = messages.getStringList(key);
        // An empty list counts as missing, so a key set to an empty list in the chosen language
        // still falls back to English.
        if (values.isEmpty()) {
            values = fallback.getStringList(key);
        }
        List<String> replaced = new ArrayList<>();
        for (String value : values) {
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                value = value.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
            }
            replaced.add(value);
        }
        return replaced;
    }

    private String getPrefix() {
        // The prefix is looked up in the chosen language, then in English, then taken from the
        // literal default.
        return messages.getString("prefix", fallback.getString("prefix", "&8[&aProfiles&8] &7"));
    }

    private String color(String message) {
        // Colour is applied after placeholders are replaced, so the replaced values may also carry
        // & codes.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
