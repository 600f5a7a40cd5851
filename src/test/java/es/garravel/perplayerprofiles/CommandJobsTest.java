/*
 * Tests that drive the plug-in with typed lines (join, quit, cmd, give, tab) through run and
 * ticks, then check the output lines and the YAML files the plug-in writes. Output lines start
 * with the bracketed recipient. replies keeps only the plug-in's messages to Steve, so tests can
 * compare exact reply sequences. Account data sits in one YAML file per player UUID under
 * accounts/, and each profile's saved state sits in a lowercase-named file inside a folder with
 * that UUID.
 */
package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Jobs 2 to 11: joining, leaving and the /profiles subcommands, as a player types them.
 */
class CommandJobsTest extends ServerTestBase {
    /**
     * The recipient tag followed by the plug-in's message prefix; both are cut off so assertions
     * hold only the message text.
     */
    private static final String PROFILES = "[Steve] [Profiles] ";

    /**
     * What the plug-in told Steve, without the prefix, in order.
     */
    private static List<String> replies(List<String> out) {
        // Order is kept and every other line is dropped; for example "[Steve] [Profiles] Profile
        // Knight created." becomes "Profile Knight created.", while "[Alex] ..." lines and console
        // lines vanish.
        return out.stream().filter(line -> line.startsWith(PROFILES)).map(line -> line.substring(PROFILES.length())).toList();
    }

    private File accountFile() {
        return dataFile("accounts/" + player("Steve").getUniqueId() + ".yml");
    }

    @Test
    void joinMakesTheMasterAndForcesTheSelectorWhenTheLastProfileIsLocked() {
        server.join("Steve");
        // Set between the join and the tick that loads the profile: the master keeps it.
        player("Steve").getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        // The tick runs the profile load; the diamond still being there afterwards shows that the
        // first, master profile adopts the inventory the player already had.
        ticks(1);
        assertTrue(server.output().contains("[Steve] Steve joined the game"));
        assertEquals(Material.DIAMOND, player("Steve").getInventory().getItem(0).getType());
        assertTrue(account("Steve").getBoolean("profiles.Steve.master"));

        // Knight gets PIN 1234 and is left active at quit, so the next join lands on a locked last
        // profile.
        run("cmd Steve /profiles create Knight 1234", "cmd Steve /profiles use Knight 1234", "quit Steve");
        List<String> out = run("join Steve");
        assertTrue(out.contains("[Steve] Steve joined the game"), out.toString());
        assertTrue(out.contains("[Steve] opened: Your profiles"), out.toString());
        // Closing the selector reopens it at once, so a player on a locked profile cannot dismiss
        // it without choosing.
        assertTrue(run("close Steve").contains("[Steve] opened: Your profiles"));
    }

    @Test
    void quitShowsTheProfileAndSavesStateAndUsedTime() throws Exception {
        // The diamonds are given after the switch, so they belong to Knight's state, not the
        // master's.
        run("join Steve", "join Alex", "cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight", "give Steve DIAMOND 3");
        File account = accountFile();
        File state = dataFile("accounts/" + player("Steve").getUniqueId() + "/knight.yml");
        // Gives the session a measurable length, so the used time written at quit must be at least
        // 100 ms.
        Thread.sleep(100);
        List<String> out = run("quit Steve");
        // Other players see the quit under the active profile's name.
        assertTrue(out.contains("[Alex] Knight left the game"), out.toString());
        assertTrue(read(state).contains("DIAMOND"));
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(account);
        assertTrue(yaml.getLong("profiles.Knight.time.used-millis") >= 100L);

        // Quit lets go of the account, so an edit made while Steve is away counts at his next join.
        yaml.set("profiles.Knight", null);
        // The file is edited while Steve is offline; the list after rejoining shows only the
        // master, so the plug-in reads the file again at join instead of keeping its old copy.
        yaml.save(account);
        out = run("join Steve", "cmd Steve /profiles list");
        assertTrue(out.contains("[Steve] [Profiles] Your profiles: *Steve"), out.toString());
    }

    @Test
    void listStarsTheActiveProfile() {
        List<String> out = run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight", "cmd Steve /profiles list");
        // The star marks the active profile; names stay in creation order with the master first.
        assertTrue(out.contains("[Steve] [Profiles] Your profiles: Steve, *Knight"), out.toString());
    }

    @Test
    void createAddsAProfileToTheAccountFile() {
        List<String> out = run("join Steve", "cmd Steve /profiles create", "cmd Steve /profiles create Knight 1234");
        // A bare create gets the usage line and creates nothing; the PIN argument is optional.
        assertEquals(List.of("Usage: /profiles create <name> [pin] [master PIN]", "Profile Knight created."), replies(out));
        YamlConfiguration account = account("Steve");
        // Key order in the file follows creation, master first.
        assertEquals(List.of("Steve", "Knight"), new ArrayList<>(account.getConfigurationSection("profiles").getKeys(false)));
        assertFalse(account.getBoolean("profiles.Knight.master"));
        // The PIN is stored only in the hash form PasswordHasher produces.
        assertTrue(account.getString("profiles.Knight.password-hash").startsWith("pbkdf2$"));
    }

    @Test
    void switchSavesTheOldStateLoadsTheNewOneAndChangesTheIdentity() {
        run("join Steve", "join Alex", "give Steve DIAMOND 3", "cmd Steve /profiles create Knight");
        StandInPlayer steve = player("Steve");
        // "switch" acts as an alias of "use"; the usage line always names "use".
        List<String> out = run("cmd Steve /profiles use", "cmd Steve /profiles use Nobody", "cmd Steve /profiles switch Knight");
        assertEquals(List.of("Usage: /profiles use <profile> [pin]", "Profile not found.", "You are now playing as Knight."), replies(out));
        // Others see a switch as the old name leaving and the new one joining, and the console
        // logs the account with both profile names.
        assertTrue(out.contains("[Alex] Steve left the game"), out.toString());
        assertTrue(out.contains("[Alex] Knight joined the game"), out.toString());
        assertTrue(out.contains("[console] [PerPlayerProfiles] Steve switched profile from Steve to Knight"), out.toString());
        // The new profile starts empty; the master's diamonds are not carried over.
        assertNull(steve.getInventory().getItem(0));
        // Display, tab-list and custom names all change to the profile name.
        assertEquals(List.of("Knight", "Knight", "Knight"), List.of(steve.getDisplayName(), steve.getPlayerListName(), steve.getCustomName()));

        run("cmd Steve /profiles use Steve");
        // Switching back reloads the master's saved state, diamonds included.
        assertEquals(new ItemStack(Material.DIAMOND, 3), steve.getInventory().getItem(0));
        assertEquals("Steve", steve.getDisplayName());
    }

    @Test
    void deleteRemovesAProfileAndItsStateButNeverTheMaster() {
        // Leaving Knight writes its state file, which delete must then remove.
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight", "cmd Steve /profiles use Steve");
        File state = dataFile("accounts/" + player("Steve").getUniqueId() + "/knight.yml");
        assertTrue(state.isFile());
        List<String> out = run("cmd Steve /profiles delete Steve", "cmd Steve /profiles remove Knight");
        // "remove" acts as an alias of "delete"; the reply names the profile in lower case even
        // though it was typed as Knight.
        assertEquals(List.of("The master profile cannot be deleted.", "Profile knight deleted."), replies(out));
        assertFalse(state.exists());
        assertEquals(List.of("Steve"), new ArrayList<>(account("Steve").getConfigurationSection("profiles").getKeys(false)));
    }

    @Test
    void lockAsksForThePinAndUnlockNeedsIt() {
        run("join Steve", "cmd Steve /profiles create Knight");
        // In order: lock without a PIN gets usage, lock with 1234 succeeds, use without the PIN is
        // refused, use with it works, a wrong PIN cannot unlock, and the right one does.
        List<String> out = run(
                "cmd Steve /profiles lock Knight",
                "cmd Steve /profiles lock Knight 1234",
                "cmd Steve /profiles use Knight",
                "cmd Steve /profiles use Knight 1234",
                "cmd Steve /profiles use Steve",
                "cmd Steve /profiles unlock Knight 9999",
                "cmd Steve /profiles unlock Knight 1234");
        assertEquals(List.of(
                "Usage: /profiles lock <profile> <pin> [master PIN]",
                "Profile Knight is now locked with a PIN.",
                "Wrong PIN for this profile.",
                "You are now playing as Knight.",
                "You are now playing as Steve.",
                "Wrong PIN.",
                "Profile Knight is no longer locked."), replies(out));
        // Unlocking removes the hash key entirely rather than leaving an empty value.
        assertNull(account("Steve").getString("profiles.Knight.password-hash"));
    }

    @Test
    void setMasterPasswordNeedsTheCurrentOneToChangeIt() {
        // The first master PIN needs no current one; after that the current PIN must follow the
        // new one. 2222 alone fails, 2222 1111 succeeds, and 3333 1111 fails because 2222 is now
        // current.
        List<String> out = run(
                "join Steve",
                "cmd Steve /profiles setmasterpassword 1111",
                "cmd Steve /profiles setmasterpassword 2222",
                "cmd Steve /profiles setmasterpassword 2222 1111",
                "cmd Steve /profiles setmasterpassword 3333 1111");
        assertEquals(List.of(
                "Master PIN updated.",
                "The correct master PIN is required.",
                "Master PIN updated.",
                "The correct master PIN is required."), replies(out));
        assertTrue(account("Steve").getString("master-password-hash").startsWith("pbkdf2$"));
    }

    @Test
    void setLimitWarnsThenKicksAndKeepsTheProfileClosedWithoutTime() throws Exception {
        run("join Steve", "cmd Steve /profiles create Knight");
        File file = accountFile();
        // "ten" is refused before anything is stored; 5 and 24 are accepted and Knight becomes
        // active, which starts its clock.
        List<String> out = run("cmd Steve /profiles setlimit Knight ten 24", "cmd Steve /profiles setlimit Knight 5 24", "cmd Steve /profiles use Knight");
        assertEquals(List.of("Minutes and hours must be whole numbers.", "Profile Knight: 5 min of play every 24 h.", "You are now playing as Knight."), replies(out));
        // 24 h × 3,600,000 ms = 86,400,000 ms.
        assertEquals(86400000L, account("Steve").getLong("profiles.Knight.time.renew-millis"));
        out = ticks(20);
        // Within 20 ticks of play a limited profile shows its remaining time on the action bar.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Steve] action bar: Time left on this profile: ")), out.toString());

        // Three seconds of the five minutes left, written while the server is down.
        server.stop();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // 5 min × 60,000 ms = 300,000 ms.
        assertEquals(300000L, yaml.getLong("profiles.Knight.time.max-play-millis"));
        // 300,000 − 297,000 leaves 3,000 ms, which the 3.1 s sleep below runs out.
        yaml.set("profiles.Knight.time.used-millis", 297000L);
        yaml.save(file);
        start();
        assertTrue(run("join Steve").contains("[Steve] Knight joined the game"));
        Thread.sleep(3100);
        out = ticks(20);
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Steve] kicked: Play time for Knight has run out. It renews in ")), out.toString());

        out = run("join Steve", "cmd Steve /profiles use Knight");
        assertTrue(out.contains("[Steve] Steve joined the game"), out.toString());
        // The rejoin lands on the master ("Steve joined"), and Knight stays closed until its
        // window renews.
        assertEquals(List.of("This profile has no play time left."), replies(out));
    }

    @Test
    void helpUnknownConsoleAndTabCompletion() {
        // The full help text, one reply line per subcommand.
        List<String> help = List.of(
                "/profiles list - List your profiles.",
                "/profiles create <name> [pin] - Create a profile.",
                "/profiles use <profile> [pin] - Switch to a profile.",
                "/profiles delete <profile> - Delete a profile.",
                "/profiles lock|unlock <profile> <pin> - Lock or unlock a profile.",
                "/profiles setmasterpassword <pin> - Set the master PIN.",
                "/profiles setlimit <profile> <minutes> <hours> - Set a play time limit.");
        run("join Steve", "cmd Steve /profiles create Knight");
        List<String> out = run("cmd Steve /profiles help", "cmd Steve /profiles dance");
        List<String> twice = new ArrayList<>(help);
        twice.addAll(help);
        // Both "help" and the unknown "dance" print the same help block.
        assertEquals(twice, replies(out));
        // The console gets a differently prefixed refusal and no subcommand runs.
        assertEquals(List.of("[console] [Profiles] Only players can use this command."), run("profiles list"));
        // Subcommand completion filters by the typed prefix "se" and keeps the help order.
        assertEquals(List.of("[Steve] tab: setmasterpassword, setlimit"), run("tab Steve /profiles se"));
        // Profile completion offers names in lower case and matches the prefix "K" regardless of
        // case.
        assertEquals(List.of("[Steve] tab: knight"), run("tab Steve /profiles lock K"));
    }
}
