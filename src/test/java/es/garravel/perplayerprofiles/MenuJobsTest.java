/*
 * Drives the profile menus end to end through console lines: joins, commands, slot clicks (click
 * for left, rclick for right), chat lines and ticks. It then checks the printed lines, the items
 * in the open inventory and the saved account YAML. Each test gets a fresh server on its own
 * temporary folder, so profiles and PINs set in one test never reach another. Printed item lines
 * read "  slot: name | lore lines". A click acts on whatever menu the previous line left open, so
 * the order of the run calls matters.
 */
package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

/**
 * Jobs 12-17: the menus, driven by clicks and chat as a player uses them.
 */
class MenuJobsTest extends ServerTestBase {
    /**
     * Lore tail of each profile head in the main menu when, as in the first test, no profile has a
     * time limit; it follows each head's own status lines.
     */
    private static final String HEAD_LORE = " | Play time: unlimited | Left-click: switch | Right-click: settings";
    /**
     * Account YAML path of Knight's used play time in milliseconds, which the time editor's reset
     * sets back to 0.
     */
    private static final String USED = "profiles.Knight.time.used-millis";

    /**
     * Reads from the menu Steve has open (the top inventory, not his own items), so it shows the
     * latest redraw.
     */
    private ItemStack slot(int slot) {
        return player("Steve").getOpenInventory().getTopInventory().getItem(slot);
    }

    @Test
    void mainMenuShowsHeadsSwitchesOpensSettingsAndCreates() {
        // Knight gets PIN 1234 at creation, which is why its head reads Locked with PIN and a
        // later left-click on it opens a keypad instead of switching.
        run("join Steve", "cmd Steve /profiles create Knight 1234", "cmd Steve /profiles");
        // Slot 21 of the main menu starts a chat prompt; Steve's next chat line is taken as the
        // name, and cancel returns to the main menu.
        has(run("click Steve 21"), "[Steve] [Profiles] Type the new profile name in chat.", "[Steve] [Profiles] Type cancel to cancel.");
        has(run("chat Steve cancel"), "[Steve] [Profiles] Cancelled.", "[Steve] opened: Your profiles");
        run("click Steve 21");
        has(run("chat Steve Archer"), "[Steve] [Profiles] Profile Archer created.", "[Steve] opened: Profile: Archer");
        // Creating from chat opens the new profile's settings, where slot 22 is Back; the heads
        // follow creation order from slot 10, with the master profile first and marked active.
        has(run("click Steve 22"), "[Steve] opened: Your profiles",
            "  10: Steve (active) | Master profile | No PIN" + HEAD_LORE,
            "  11: Knight | Locked with PIN" + HEAD_LORE,
            "  12: Archer | No PIN" + HEAD_LORE,
            "  21: Create profile | Click to create a new profile.");
        // A right-click opens settings even for the PIN-locked profile, without asking for the
        // PIN.
        has(run("rclick Steve 11"), "[Steve] opened: Profile: Knight");
        run("click Steve 22");
        // Archer has no PIN, so a left-click switches at once, and the display name follows the
        // active profile.
        has(run("click Steve 12"), "[Steve] [Profiles] You are now playing as Archer.");
        assertEquals("Archer", player("Steve").getDisplayName());
        run("cmd Steve /profiles");
        // The keypad title uses the lower-case name, unlike the settings and PIN titles elsewhere
        // in these tests.
        has(run("click Steve 11"), "[Steve] opened: PIN for knight");
    }

    @Test
    void settingsScreenActsForTheMasterAndAsksTheMasterPin() {
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles");
        // The master profile's settings have a Master PIN entry at slot 16, where Knight's
        // settings show Delete.
        has(run("rclick Steve 10"), "  16: Master PIN | Set the PIN that protects | master actions.");
        run("click Steve 22");
        List<String> out = run("rclick Steve 11");
        has(out, "[Steve] opened: Profile: Knight", "  10: Use profile | Switch to this profile.",
            "  12: Lock with PIN | Require a PIN to use this profile.", "  13: Change icon | Choose the head shown for this profile.",
            "  15: Rename | Give this profile a new name.", "  16: Delete profile | Deletes this profile. | This cannot be undone.",
            "  22: Back | Return to the previous menu.");
        assertTrue(out.contains("  14: Time limit | Set how long this profile can play. |  | Play time: unlimited"), out.toString());
        // This screen draws nothing at slot 11 for an unlocked profile, so no line with that
        // prefix may be printed.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("  11:")), out.toString());
        has(run("click Steve 15"), "[Steve] [Profiles] Type the new name for Knight in chat.");
        has(run("chat Steve Paladin"), "[Steve] [Profiles] Profile Knight renamed to Paladin.", "[Steve] opened: Profile: Paladin");
        // Once a master PIN is set, Delete opens a keypad and deletes only after the PIN is typed
        // and submitted with slot 53.
        run("cmd Steve /profiles setmasterpassword 9999");
        run("cmd Steve /profiles", "rclick Steve 11");
        has(run("click Steve 16"), "[Steve] opened: Enter master PIN");
        for (int key : new int[] {41, 41, 41, 41, 53}) {
            run("click Steve " + key);
        }
        // The deletion message comes from the loop's last click, whose output the loop discards,
        // so the whole log is searched.
        has(server.output(), "[Steve] [Profiles] Profile Paladin deleted.");
        assertNull(account("Steve").get("profiles.Paladin"));
    }

    @Test
    void nonMasterProfileEditsItselfOnly() {
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles", "rclick Steve 11");
        // Use profile makes Knight active, so from here on Steve acts as a non-master profile.
        has(run("click Steve 10"), "[Steve] [Profiles] You are now playing as Knight.");
        run("cmd Steve /profiles");
        // From Knight, renaming the master profile is refused, while Knight's own settings below
        // still work.
        has(run("rclick Steve 10", "click Steve 15"), "[Steve] [Profiles] You can only edit the profile you are using.");
        has(run("rclick Steve 11", "click Steve 13"), "[Steve] opened: Icon: Knight");
        has(run("click Steve 11"), "[Steve] [Profiles] Icon of Knight set to Fox.");
        // Knight has no PIN yet, so no current PIN is asked before the New PIN keypad; four key
        // clicks and slot 53 save it.
        has(run("click Steve 12"), "[Steve] opened: New PIN: Knight");
        run("click Steve 21", "click Steve 21", "click Steve 21", "click Steve 21");
        has(run("click Steve 53"), "[Steve] [Profiles] PIN of Knight updated.");
        has(run("click Steve 15"), "[Steve] [Profiles] Type the new name for Knight in chat.");
        has(run("chat Steve Paladin"), "[Steve] [Profiles] Profile Knight renamed to Paladin.");
        assertEquals("Paladin", player("Steve").getDisplayName());
    }

    @Test
    void keypadTypesDeletesCancelsAndRejectsAShortPin() {
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles", "rclick Steve 11");
        // The keypad opens with no digits, and its status item reports the 4 to 9 digit range that
        // a submit is checked against.
        has(run("click Steve 12"), "[Steve] opened: New PIN: Knight", "  51: PIN: 0 digits (4-9) | (empty)");
        run("click Steve 21", "click Steve 49");
        // After keys 21 and 49 the second indicator, slot 1, is lime; key 47 then leaves one digit
        // and that indicator shows -.
        assertEquals(Material.LIME_STAINED_GLASS_PANE, slot(1).getType());
        has(run("click Steve 47"), "  51: PIN: 1 digits (4-9) | *", "  1: -");
        List<String> out = run("click Steve 53");
        has(out, "[Steve] [Profiles] The PIN must have at least 4 digits.",
            "[Steve] title: Invalid PIN / The PIN must have at least 4 digits.");
        // Besides chat and title, the error is painted into the menu: a red pane at slot 0 and an
        // Error item at slot 8.
        assertEquals(Material.RED_STAINED_GLASS_PANE, slot(0).getType());
        assertEquals("Error", ChatColor.stripColor(slot(8).getItemMeta().getDisplayName()));
        // The error view lasts 39 ticks: the first 38 print nothing, and the 39th redraws the
        // keypad with the typed digit kept, now shown as * at slot 0.
        assertTrue(ticks(38).isEmpty(), "redrawn too early");
        has(ticks(1), "[Steve] opened: New PIN: Knight", "  51: PIN: 1 digits (4-9) | *", "  0: *");
        // Three more keys make four digits; the later use with 1234 shows that the digit from key
        // 21 survived the delete.
        run("click Steve 22", "click Steve 23", "click Steve 30");
        has(run("click Steve 53"), "[Steve] [Profiles] PIN of Knight updated.", "[Steve] opened: Profile: Knight");
        has(run("cmd Steve /profiles use Knight 1234"), "[Steve] [Profiles] You are now playing as Knight.");
        run("cmd Steve /profiles", "rclick Steve 11", "click Steve 12");
        // Slot 45 cancels back to the main menu and leaves the stored PIN hash in place.
        has(run("click Steve 45"), "[Steve] [Profiles] Cancelled.", "[Steve] opened: Your profiles");
        assertTrue(account("Steve").contains("profiles.Knight.password-hash"), account("Steve").saveToString());
    }

    @Test
    void selfServicePinKeypadsKeepTheirTitles() {
        run("join Steve", "cmd Steve /profiles create Knight 1234", "cmd Steve /profiles use Knight 1234");
        run("cmd Steve /profiles", "rclick Steve 11", "click Steve 11");
        // Every key press reopens the keypad, so each opened line shows whether the title stayed
        // Current PIN or New PIN.
        has(run("click Steve 21"), "[Steve] opened: Current PIN: Knight");
        run("click Steve 22", "click Steve 23", "click Steve 30");
        // A correct current PIN leads on to the New PIN keypad for the same profile.
        has(run("click Steve 53"), "[Steve] opened: New PIN: Knight");
        has(run("click Steve 31"), "[Steve] opened: New PIN: Knight");
        run("click Steve 31", "click Steve 31", "click Steve 31");
        has(run("click Steve 53"), "[Steve] [Profiles] PIN of Knight updated.");
        run("click Steve 12");
        has(run("click Steve 31"), "[Steve] opened: Current PIN: Knight");
        run("click Steve 31", "click Steve 31", "click Steve 31");
        // Slot 12 of the settings removes the lock, but only after the PIN just set is typed into
        // a Current PIN keypad.
        has(run("click Steve 53"), "[Steve] [Profiles] Profile Knight is no longer locked.");
    }

    @Test
    void timeLimitEditorAdjustsSavesAndDisables() throws Exception {
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles use Knight");
        // Keeping Knight active for 20 ms makes its used time positive once Steve switches back,
        // so the reset below has something to clear.
        Thread.sleep(20);
        run("cmd Steve /profiles use Steve", "cmd Steve /profiles", "rclick Steve 11");
        assertTrue(account("Steve").getLong(USED) > 0, account("Steve").saveToString());
        has(run("click Steve 14"), "[Steve] opened: Time: Knight",
            "  11: Play time: 0 min | Minutes of play allowed | per period. 0 = no limit.",
            "  15: Renews every: 0 h | Hours until the play time | renews. 0 = no limit.");
        // Only the totals after these nine clicks, 30 min and 25 h, are checked, not what each
        // button adds.
        run("click Steve 13", "click Steve 13", "click Steve 12", "click Steve 10", "click Steve 9",
            "click Steve 17", "click Steve 16", "click Steve 16", "click Steve 14");
        // Slot 4 clears the used time at once and keeps the editor open with the values not yet
        // saved.
        has(run("click Steve 4"), "[Steve] [Profiles] Used play time of Knight reset.",
            "  11: Play time: 30 min | Minutes of play allowed | per period. 0 = no limit.",
            "  15: Renews every: 25 h | Hours until the play time | renews. 0 = no limit.");
        assertEquals(0L, account("Steve").getLong(USED));
        has(run("click Steve 23"), "[Steve] [Profiles] Profile Knight: 30 min of play every 25 h.", "[Steve] opened: Profile: Knight");
        // 30 min is saved as 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(1_800_000L, account("Steve").getLong("profiles.Knight.time.max-play-millis"), account("Steve").saveToString());
        run("click Steve 14", "click Steve 13");
        // Slot 21 leaves the editor without saving.
        has(run("click Steve 21"), "[Steve] [Profiles] Cancelled.", "[Steve] opened: Profile: Knight");
        run("click Steve 14", "click Steve 9");
        has(run("click Steve 22"), "[Steve] opened: Profile: Knight");
        has(run("click Steve 14", "click Steve 23"), "[Steve] [Profiles] Time limit of Knight removed.");
        assertEquals(0L, account("Steve").getLong("profiles.Knight.time.max-play-millis"));
    }

    @Test
    void iconPickerStoresAndShowsTheChoice() throws Exception {
        // configure restarts the server, so it runs before the join; the value becomes the end of
        // the skin URL checked at the end.
        configure("gui.profile-icons.icons.fox.texture", "f0c5");
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles", "rclick Steve 11");
        has(run("click Steve 13"), "[Steve] opened: Icon: Knight", "  10: Baby turtle (selected) | This is the current icon.",
            "  11: Fox | Click to use this icon.", "  22: Back | Return to the previous menu.");
        has(run("click Steve 11"), "[Steve] [Profiles] Icon of Knight set to Fox.", "[Steve] opened: Profile: Knight");
        // The key is stored in lower case as fox, not as the shown name Fox.
        assertEquals("fox", account("Steve").getString("profiles.Knight.icon-key"), account("Steve").saveToString());
        has(run("click Steve 13"), "  10: Baby turtle | Click to use this icon.", "  11: Fox (selected) | This is the current icon.");
        // Back twice, from icons to settings and then to the main menu, where Knight's head is at
        // slot 11.
        run("click Steve 22", "click Steve 22");
        SkullMeta head = (SkullMeta) slot(11).getItemMeta();
        assertEquals("http://textures.minecraft.net/texture/f0c5", head.getOwnerProfile().getTextures().getSkin().toString());
    }

    @Test
    void openMainMenuRefreshesTimeLoreEverySecond() throws Exception {
        // A 10 min per 24 h limit on the active Knight gives its head a countdown at lore index 3.
        run("join Steve", "cmd Steve /profiles create Knight", "cmd Steve /profiles setlimit Knight 10 24",
            "cmd Steve /profiles use Knight", "cmd Steve /profiles");
        String before = slot(11).getItemMeta().getLore().get(3);
        // Over a second of real time passes, then 20 ticks, one second at Minecraft's rate, let
        // the once-a-second refresh run with less time left.
        Thread.sleep(1100);
        List<String> out = ticks(20);
        String after = slot(11).getItemMeta().getLore().get(3);
        // Both read "Time left: HH:MM:SS", so less time left sorts first.
        assertTrue(ChatColor.stripColor(after).startsWith("Time left: ") && after.compareTo(before) < 0, before + " then " + after);
        // The refresh changes the items in place: the ticks print nothing, so the menu is not
        // reopened.
        assertTrue(out.isEmpty(), out.toString());
    }
}
