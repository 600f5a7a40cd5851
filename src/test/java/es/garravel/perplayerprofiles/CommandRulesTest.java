/*
 * Tests the validation rules behind /profiles by scripting commands and checking the plug-in's
 * exact replies, and then the saved YAML. The rules covered are name and PIN format, the profile
 * limit, master-only actions, and play-time windows. Some tests stop the server, rewrite the
 * account file with edit and start again, so the plug-in must pick up the changed values at load.
 * The last test snapshots many player properties, switches profiles, and checks that everything
 * differs and then returns exactly.
 */
package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The rules the /profiles subcommands rest on: names, PINs, the profile maximum, master actions,
 * time windows and a player's state going through its file.
 */
class CommandRulesTest extends ServerTestBase {
    private static final String PROFILES = "[Steve] [Profiles] ";

    /**
     * Keeps only the plug-in's replies to Steve, without the recipient tag and prefix, in order.
     */
    private static List<String> replies(List<String> out) {
        return out.stream().filter(line -> line.startsWith(PROFILES)).map(line -> line.substring(PROFILES.length())).toList();
    }

    /**
     * Takes alternating path and value arguments; a trailing unpaired argument is skipped because
     * the loop needs i + 1 in range. For example, four arguments set two paths.
     */
    private static void edit(File file, Object... pathsAndValues) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i + 1 < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(file);
    }

    @Test
    void profileNamesAreTwoToSixteenLettersDigitsOrUnderscoreTrimmed() {
        // Refused: K (1 char), a 17-letter name, and a name containing '-'. Accepted: Ab (2
        // chars), and the tab-led name, which is trimmed to exactly 16 characters.
        List<String> out = run(
                "join Steve",
                "cmd Steve /profiles create K",
                "cmd Steve /profiles create Abcdefghijklmnopq",
                "cmd Steve /profiles create Bad-Name",
                "cmd Steve /profiles create Ab",
                "cmd Steve /profiles create \tA_cdefghijklmno9",
                "cmd Steve /profiles list");
        assertEquals(List.of(
                "Invalid name. Use 2-16 letters, numbers or _.",
                "Invalid name. Use 2-16 letters, numbers or _.",
                "Invalid name. Use 2-16 letters, numbers or _.",
                "Profile Ab created.",
                "Profile A_cdefghijklmno9 created.",
                "Your profiles: *Steve, Ab, A_cdefghijklmno9"), replies(out));
    }

    @Test
    void pinsAreDigitsWithinTheClampedLengthsAndStoredOnlyAsHashes() throws Exception {
        // Refused for a letter, for 3 digits (below the default minimum of 4) and for 10 digits
        // (above the default maximum of 9).
        List<String> out = run(
                "join Steve",
                "cmd Steve /profiles create Knight 12a4",
                "cmd Steve /profiles create Knight 123",
                "cmd Steve /profiles create Knight 1234567890");
        assertEquals(List.of(
                "The PIN may only contain numbers.",
                "The PIN must have at least 4 digits.",
                "The PIN can have at most 9 digits."), replies(out));

        // Configured lengths of 2 and 12 still give limits of 4 and 9, so the configured values
        // are clamped into that range.
        configure("security.pin.min-length", 2, "security.pin.max-length", 12);
        out = run("join Steve", "cmd Steve /profiles create Knight 123", "cmd Steve /profiles create Knight 1234567890");
        assertEquals(List.of("The PIN must have at least 4 digits.", "The PIN can have at most 9 digits."), replies(out));

        // A maximum below the minimum is raised to it.
        configure("security.pin.min-length", 6, "security.pin.max-length", 5);
        // Minimum 6 with maximum 5 becomes exactly 6 digits: 5 digits is too short, 7 too long,
        // and 864209 passes.
        out = run(
                "join Steve",
                "cmd Steve /profiles create Knight 12345",
                "cmd Steve /profiles create Knight 1234567",
                "cmd Steve /profiles create Knight 864209",
                "cmd Steve /profiles setmasterpassword 975310");
        assertEquals(List.of(
                "The PIN must have at least 6 digits.",
                "The PIN can have at most 6 digits.",
                "Profile Knight created.",
                "Master PIN updated."), replies(out));
        String file = read(dataFile("accounts/" + player("Steve").getUniqueId() + ".yml"));
        // The raw file text is searched, so neither PIN may appear anywhere in it, not just under
        // the hash keys.
        assertFalse(file.contains("864209"), file);
        assertFalse(file.contains("975310"), file);
        assertTrue(account("Steve").getString("profiles.Knight.password-hash").startsWith("pbkdf2$"));
    }

    @Test
    void theConfiguredMaximumRefusesNewNamesButDuplicatesSayExists() throws Exception {
        // The master counts toward the limit of 2, so only one more profile fits.
        configure("profiles.max-per-account", 2);
        List<String> out = run(
                "join Steve",
                "cmd Steve /profiles create Knight",
                "cmd Steve /profiles create Bishop",
                "cmd Steve /profiles create KNIGHT");
        // KNIGHT is reported as existing, not as over the limit, so the duplicate check ignores
        // case and comes before the limit check.
        assertEquals(List.of(
                "Profile Knight created.",
                "You have reached the limit of 2 profiles.",
                "A profile with that name already exists."), replies(out));
    }

    @Test
    void masterActionsNeedTheMasterProfileAndTheMasterPassword() {
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight");
        List<String> out = run(
                "cmd Steve /profiles create Bishop",
                "cmd Steve /profiles delete Knight",
                "cmd Steve /profiles lock Knight 1234",
                "cmd Steve /profiles unlock Knight 1234",
                "cmd Steve /profiles setlimit Knight 5 1",
                "cmd Steve /profiles setmasterpassword 1111");
        // All six commands get the same refusal while Knight is active.
        assertEquals(6, replies(out).size());
        assertTrue(replies(out).stream().allMatch("You must be on the master profile to do this."::equals), out.toString());

        // From here on, every master action needs 1111 as its final argument.
        run("cmd Steve /profiles use Steve", "cmd Steve /profiles setmasterpassword 1111");
        out = run(
                "cmd Steve /profiles create Bishop",
                "cmd Steve /profiles create Bishop 2222",
                "cmd Steve /profiles create Bishop 5678 1111",
                "cmd Steve /profiles delete Bishop",
                "cmd Steve /profiles delete Bishop 2222",
                "cmd Steve /profiles lock Knight 4321",
                "cmd Steve /profiles lock Knight 4321 1111",
                "cmd Steve /profiles setlimit Knight 5 1",
                "cmd Steve /profiles setlimit Knight 5 1 1111",
                "cmd Steve /profiles unlock Bishop 5678",
                "cmd Steve /profiles unlock Bishop 1111",
                "cmd Steve /profiles use Knight 1111");
        String required = "The correct master PIN is required.";
        // Traced in order: a lone 2222 is taken as Bishop's PIN, leaving the master PIN missing.
        // 5678 1111 creates Bishop. 2222 is not the master PIN. Lock and setlimit pass only with
        // 1111. Bishop's own 5678 cannot unlock it, but the master PIN can. The master PIN also
        // opens Knight, which is locked with 4321.
        assertEquals(List.of(
                required,
                required,
                "Profile Bishop created.",
                required,
                required,
                required,
                "Profile Knight is now locked with a PIN.",
                required,
                "Profile Knight: 5 min of play every 1 h.",
                required,
                "Profile Bishop is no longer locked.",
                "You are now playing as Knight."), replies(out));
    }

    @Test
    void anOldWindowRenewsOnLoadAndTheMasterIsNeverKicked() throws Exception {
        // Both profiles, master included, get one minute per hour.
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles setlimit Knight 1 1", "cmd Steve /profiles setlimit Steve 1 1");
        File file = dataFile("accounts/" + player("Steve").getUniqueId() + ".yml");
        // Taken before the stop so the edited window times are relative to the real clock.
        long now = System.currentTimeMillis();
        server.stop();
        // The master's minute is used up in the current window.
        edit(file, "profiles.Steve.time.used-millis", 60000L, "profiles.Steve.time.window-started-at", now);
        start();
        run("join Steve");
        List<String> out = ticks(40);
        // Over 40 ticks the master, with its minute fully used, sees neither a kick nor a
        // countdown.
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Steve] kicked") || line.startsWith("[Steve] action bar")), out.toString());
        assertTrue(player("Steve").isOnline());

        run("cmd Steve /profiles use Knight");
        server.stop();
        // Knight's minute was used up in a window that ended a second ago.
        edit(file, "profiles.Knight.time.used-millis", 60000L, "profiles.Knight.time.window-started-at", now - 3601000L);
        start();
        // The join output and the next 20 ticks are checked together.
        out = new ArrayList<>(run("join Steve"));
        out.addAll(ticks(20));
        assertTrue(out.contains("[Steve] Knight joined the game"), out.toString());
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Steve] kicked")), out.toString());
        // On load the expired window restarts, resetting the used time below the full 60,000 ms.
        assertTrue(account("Steve").getLong("profiles.Knight.time.used-millis") < 60000L);
    }

    @Test
    void aPlayersStateGoesThroughItsFileAndBack() {
        run("join Steve");
        StandInPlayer steve = player("Steve");
        Advancement mineStone = Bukkit.getAdvancement(NamespacedKey.minecraft("story/mine_stone"));
        // Every value set below must differ from a new profile's default, or the inequality loop
        // further down fails.
        steve.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        steve.getInventory().setArmorContents(new ItemStack[] {null, null, null, new ItemStack(Material.IRON_HELMET)});
        steve.getInventory().setExtraContents(new ItemStack[] {new ItemStack(Material.SHIELD)});
        steve.getEnderChest().setItem(5, new ItemStack(Material.ENDER_PEARL, 16));
        steve.setHealth(7.5D);
        steve.setFoodLevel(9);
        steve.setSaturation(2.5F);
        steve.setExhaustion(1.5F);
        steve.setLevel(12);
        steve.setExp(0.5F);
        steve.setTotalExperience(345);
        steve.setGameMode(GameMode.CREATIVE);
        steve.setAllowFlight(true);
        steve.setFlying(true);
        steve.setFireTicks(100);
        steve.setRemainingAir(150);
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        steve.teleport(new Location(steve.getWorld(), 10.5D, 70.0D, -3.25D, 90.0F, 10.0F));
        steve.setBedSpawnLocation(new Location(steve.getWorld(), 100.0D, 65.0D, 100.0D), true);
        steve.setStatistic(Statistic.JUMP, 42);
        steve.getAdvancementProgress(mineStone).awardCriteria("get_stone");
        // Snapshot taken on the master before any switch.
        List<Object> before = state(steve, mineStone);

        run("cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight");
        List<Object> fresh = state(steve, mineStone);
        for (int i = 0; i < before.size(); i++) {
            // The index in the message refers to the field order in state.
            assertNotEquals(before.get(i), fresh.get(i), "field " + i + " kept on the new profile");
        }
        // Knight's spawn is changed here, so the master's restored spawn must come from the
        // master's own saved state.
        steve.setBedSpawnLocation(new Location(steve.getWorld(), 1.0D, 65.0D, 1.0D), true);
        run("cmd Steve /profiles use Steve");
        // Every field, from both inventories to advancement criteria, comes back equal after the
        // round trip through the master's file.
        assertEquals(before, state(steve, mineStone));
    }

    private static List<Object> state(StandInPlayer player, Advancement advancement) {
        // Arrays are wrapped as lists and collections copied to lists so that equals compares
        // element by element in a fixed field order.
        return Arrays.asList(
                Arrays.asList(player.getInventory().getContents()),
                Arrays.asList(player.getEnderChest().getContents()),
                player.getHealth(),
                player.getFoodLevel(),
                player.getSaturation(),
                player.getExhaustion(),
                player.getLevel(),
                player.getExp(),
                player.getTotalExperience(),
                player.getGameMode(),
                player.getAllowFlight(),
                player.isFlying(),
                player.getFireTicks(),
                player.getRemainingAir(),
                List.copyOf(player.getActivePotionEffects()),
                player.getLocation(),
                player.getRespawnLocation(),
                player.getStatistic(Statistic.JUMP),
                List.copyOf(player.getAdvancementProgress(advancement).getAwardedCriteria()));
    }
}
