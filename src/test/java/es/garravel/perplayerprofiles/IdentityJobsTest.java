/*
 * Checks how a player's active profile shows to others: chat, command targets, /list, /tp and tab
 * completion. Also covers periodic and shutdown saving, language files and config merging.
 * knightAndAlex sets up Steve playing as Knight next to Alex on his master profile. startWith
 * restarts on the same data folder with a chosen resource loader. It can also add ServerPassword,
 * which makes the join-time profile selector wait for a login.
 */
package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.serverpassword.ServerPassword;

/**
 * Jobs 18-25: the profile identity on the server, saving, languages and the ServerPassword wait.
 */
class IdentityJobsTest extends ServerTestBase {
    private static final String SELECTOR = "[Steve] opened: Your profiles";

    /**
     * Steve plays as Knight; Alex is on his master profile.
     */
    private void knightAndAlex() {
        run("join Steve", "join Alex", "cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight");
    }

    /**
     * Stops the server and starts one whose plug-in reads its resources through the given loader,
     * with the ServerPassword stand-in loaded when asked.
     */
    private void startWith(ClassLoader loader, boolean serverPassword) throws Exception {
        server.stop();
        // Reuses the same folder, so accounts and config written so far survive the restart.
        server = new StandInServer(folder.toFile(), false);
        server.loadPlugin(loader, getClass().getClassLoader().getResource("plugin.yml"));
        if (serverPassword) {
            // Loaded before enabling, so the plug-in finds it present when it enables.
            server.loadPlugin(ServerPassword.DESCRIPTION, getClass().getClassLoader());
        }
        server.enablePlugins();
    }

    @Test
    void chatLineUsesTheConfiguredFormatWithTheProfile() throws Exception {
        configure("profile-identity.chat.format", "[{profile}/{player}] <{display_name}> {message}");
        knightAndAlex();
        // Both Alex and the console get the formatted line with Knight filled into each
        // placeholder.
        has(run("chat Steve hello"), "[Alex] [Knight/Steve] <Knight> hello", "[console] [Knight/Steve] <Knight> hello");
    }

    @Test
    void profileNamesInCommandsReachTheRealPlayerAndAreLogged() throws Exception {
        configure("profile-identity.command-log.allow-duplicate-console-log", true);
        knightAndAlex();
        List<String> dispatched = new ArrayList<>();
        // A MONITOR listener sees the command text last, after other handlers have run.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void dispatched(PlayerCommandPreprocessEvent event) {
                dispatched.add(event.getMessage());
            }
        }, server.getPluginManager().getPlugin("PerPlayerProfiles"));
        has(run("cmd Alex /msg Knight hi"), "[Steve] Alex -> you: hi", "[Alex] you -> Knight: hi",
            "[console] [PerPlayerProfiles] Alex (Alex) used /msg Knight hi");
        // The event still carries the typed text, yet the message reached Steve, as the first
        // assertion shows.
        assertEquals(List.of("/msg Knight hi"), dispatched);
        // Console commands also accept the profile name and act on Steve.
        has(run("give Knight DIAMOND 1"), "[console] Steve got 1 DIAMOND");
        assertEquals(Material.DIAMOND, player("Steve").getInventory().getItem(0).getType());
    }

    @Test
    void listShowsProfilesToPlayersAndConsole() {
        knightAndAlex();
        // A player on a non-master profile is listed as "account (profile)"; Alex, on his master,
        // appears plainly.
        has(run("cmd Alex /list"), "[Alex] There are 2 of a max of 20 players online: Steve (Knight), Alex");
        has(run("list"), "[console] There are 2 of a max of 20 players online: Steve (Knight), Alex");
    }

    @Test
    void teleportAcceptsProfileNames() {
        knightAndAlex();
        run("op Alex");
        // ~2 is relative to Steve's current z, giving 2.5; the next line then brings Alex to that
        // spot.
        has(run("cmd Alex /tp Knight 10 70 ~2"), "[Alex] Teleported Steve (Knight) to 10.000000, 70.000000, 2.500000.");
        has(run("cmd Alex /tp Knight"), "[Alex] Teleported to Steve (Knight).");
        assertEquals(new Location(server.getWorld(), 10, 70, 2.5), player("Alex").getLocation());
        has(run("cmd Alex /tp Knight ~ ~5 ~"), "[Alex] Teleported Steve (Knight) to 10.000000, 75.000000, 2.500000.");
        has(run("cmd Alex /tp Knight Alex"), "[Alex] Teleported Steve (Knight) to Alex.");
        // Steve was lifted to 75 and then sent to Alex at 70.
        assertEquals(70, player("Steve").getLocation().getY());
    }

    @Test
    void tabCompletionOffersActiveProfileNames() {
        knightAndAlex();
        has(run("tab Alex /tp Kn"), "[Alex] tab: Knight");
    }

    @Test
    void autoSaveAndStopWriteTheProfileState() throws Exception {
        // One minute is 1200 ticks at 20 per second, which ticks(1200) covers.
        configure("profiles.auto-save-minutes", 1);
        run("join Steve", "give Steve DIAMOND 3");
        File state = dataFile("accounts/" + player("Steve").getUniqueId() + "/steve.yml");
        // Nothing is written before the first auto-save.
        assertFalse(read(state).contains("DIAMOND"));
        ticks(1200);
        assertTrue(read(state).contains("DIAMOND"), read(state));
        run("give Steve BREAD 2");
        // Bread given after the auto-save lands in the file only through the save at shutdown.
        restart();
        assertTrue(read(state).contains("BREAD"), read(state));
    }

    @Test
    void languagesFallBackToEnglish() throws Exception {
        configure("language", "xx");
        has(server.output(), "[WARNING] [PerPlayerProfiles] Unsupported language 'xx'. Falling back to English.");
        has(run("join Steve", "cmd Steve /profiles list"), "[Steve] [Profiles] Your profiles: *Steve");
        // A bundled Spanish file that lacks one key, as a translation behind the English file would:
        // its own prefix, and the English line for the missing key.
        configure("language", "es");
        ClassLoader parent = getClass().getClassLoader();
        Path spanish = folder.resolve("es.yml");
        try (var in = parent.getResourceAsStream("lang/es.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The multiline regex drops the whole profiles-list line, including its line break.
            Files.writeString(spanish, text.replaceAll("(?m)^profiles-list:.*\\R", ""));
        }
        // Only lang/es.yml comes from the trimmed copy; every other resource comes from the normal
        // loader.
        startWith(new ClassLoader(parent) {
            @Override
            public URL getResource(String name) {
                try {
                    return name.equals("lang/es.yml") ? spanish.toUri().toURL() : super.getResource(name);
                } catch (MalformedURLException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }, false);
        // The Spanish prefix is used, while the line for the removed key falls back to English.
        has(run("join Steve", "cmd Steve /profiles list"), "[Steve] [Perfiles] Your profiles: *Steve");
    }

    @Test
    void joinSelectorWaitsForServerPasswordLogin() throws Exception {
        run("join Steve", "cmd Steve /profiles create Knight", "quit Steve");
        // Without ServerPassword, the selector opens right at join once the account has two
        // profiles.
        has(run("join Steve"), SELECTOR);
        // Two seconds is 40 ticks, the longest the selector waits for a login.
        configure("profiles.selector-auth-wait-seconds", 2);
        startWith(getClass().getClassLoader(), true);
        run("join Steve");
        ticks(5);
        assertFalse(server.output().contains(SELECTOR));
        has(run("cmd Steve /login 1234"), "[Steve] You are logged in.");
        // After the login the selector opens within 20 ticks.
        has(ticks(20), SELECTOR);
        assertFalse(run("quit Steve", "join Steve").contains(SELECTOR));
        // Without a login, nothing opens for 35 ticks; the next 10 ticks pass the 40-tick wait and
        // the selector opens.
        assertFalse(ticks(35).contains(SELECTOR));
        has(ticks(10), SELECTOR);
    }

    @Test
    void rewriteLeavesSharedNamesAloneAndTheLogRedacts() throws Exception {
        configure("profile-identity.command-log.allow-duplicate-console-log", true,
            "profile-identity.command-log.redact-commands", List.of("msg"));
        knightAndAlex();
        // The log keeps the command name and replaces its arguments, while the message itself
        // still arrives.
        has(run("cmd Alex /msg Knight secret"), "[Steve] Alex -> you: secret",
            "[console] [PerPlayerProfiles] Alex (Alex) used /msg <redacted>");
        run("cmd Alex /profiles create Knight", "cmd Alex /profiles use Knight");
        // Once two players use Knight, the name is no longer rewritten, so the console give finds
        // no such player.
        has(run("give Knight DIAMOND 1"), "[console] No online player is called Knight");
    }

    @Test
    void configMergeAddsMissingKeysAndKeepsAdminValues() throws Exception {
        // A config holding only two keys set by the admin.
        Files.writeString(dataFile("config.yml").toPath(), "language: en\nprofiles:\n  max-per-account: 7\n");
        restart();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // The admin's 7 survives, while keys missing from the file are added with their defaults.
        assertEquals(7, config.getInt("profiles.max-per-account"));
        assertEquals(5, config.getInt("profiles.auto-save-minutes"));
        assertEquals("<{display_name}> {message}", config.getString("profile-identity.chat.format"));
    }
}
