package es.garravel.perplayerprofiles.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Builds the menu items. Names and lore arrive with '&' color codes, which are translated here.
 */
public final class ItemFactory {
    private static final String SKIN_ADDRESS = "http://textures.minecraft.net/texture/";

    private ItemFactory() {
    }

    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            List<String> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(color(line));
            }
            meta.setLore(lines);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A texture is the id at the end of a skin address; a blank one leaves a plain head.
     */
    public static ItemStack head(String texture, String name, List<String> lore) {
        ItemStack item = item(Material.PLAYER_HEAD, name, lore);
        if (texture == null || texture.isBlank() || !(item.getItemMeta() instanceof SkullMeta meta)) {
            return item;
        }
        // The same texture always gets the same profile id.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)));
        PlayerTextures textures = profile.getTextures();
        try {
            textures.setSkin(new URL(SKIN_ADDRESS + texture.trim()));
        } catch (MalformedURLException ex) {
            return item;
        }
        profile.setTextures(textures);
        meta.setOwnerProfile(profile);
        item.setItemMeta(meta);
        return item;
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
