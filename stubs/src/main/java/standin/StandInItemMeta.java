// Part of the Minecraft server stand-in (stubs/): the host program, not the Bukkit API.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Display name and lore of an item; a head's meta is the subclass StandInSkullMeta.
 */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Bukkit's item meta records its kind under "meta-type" and the name under "display-name";
     * this writes a "head" flag and "name".
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("head", this instanceof StandInSkullMeta);
        if (hasDisplayName()) {
            result.put("name", displayName);
        }
        if (hasLore()) {
            result.put("lore", new ArrayList<>(lore));
        }
        return result;
    }

    /**
     * Also called for a head's meta, which is told apart by its "head" value.
     */
    @SuppressWarnings("unchecked")
    public static StandInItemMeta deserialize(Map<String, Object> args) {
        StandInItemMeta meta = Boolean.TRUE.equals(args.get("head")) ? new StandInSkullMeta() : new StandInItemMeta();
        meta.setDisplayName((String) args.get("name"));
        meta.setLore((List<String>) args.get("lore"));
        return meta;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta that && getClass() == that.getClass()
                && Objects.equals(getDisplayName(), that.getDisplayName())
                && Objects.equals(hasLore() ? lore : null, that.hasLore() ? that.lore : null);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDisplayName(), lore);
    }
}
