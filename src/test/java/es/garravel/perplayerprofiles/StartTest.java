/*
 * Checks that enabling the plug-in writes config.yml and four language files into its data folder
 * and binds the profiles command to a ProfilesCommand executor.
 */
package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.garravel.perplayerprofiles.command.ProfilesCommand;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/**
 * Job 1: the start writes the plug-in's files and registers /profiles.
 */
class StartTest extends ServerTestBase {
    @Test
    void startWritesConfigAndLanguagesAndRegistersProfiles() {
        for (String file : List.of("config.yml", "lang/en.yml", "lang/es.yml", "lang/de.yml", "lang/fr.yml")) {
            assertTrue(dataFile(file).isFile(), file);
        }
        // The cast is needed because getCommand belongs to JavaPlugin, not to the Plugin type that
        // the plugin manager returns.
        JavaPlugin plugin = (JavaPlugin) server.getPluginManager().getPlugin("PerPlayerProfiles");
        assertInstanceOf(ProfilesCommand.class, plugin.getCommand("profiles").getExecutor());
    }
}
