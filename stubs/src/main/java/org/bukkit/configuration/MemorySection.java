// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

/**
 * A section held in memory. Keys keep the order they were set in (a file's order); each dot of a
 * path steps into a nested section, and a map set as a value becomes one.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection inner) {
                inner.getKeys(true).forEach(innerKey -> keys.add(key + "." + innerKey));
            }
        });
        return keys;
    }

    /**
     * The section that holds the last key of the path; missing sections on the way are made when
     * asked, else the answer is null.
     */
    private MemorySection holderOf(String path, boolean make) {
        MemorySection section = this;
        String[] steps = path.split("\\.", -1);
        for (int i = 0; i < steps.length - 1; i++) {
            if (!(section.values.get(steps[i]) instanceof MemorySection)) {
                if (!make) {
                    return null;
                }
                section.values.put(steps[i], new MemorySection());
            }
            section = (MemorySection) section.values.get(steps[i]);
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path) {
        MemorySection holder = holderOf(path, false);
        return holder == null ? null : holder.values.get(lastKey(path));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holderOf(path, value != null);
        if (holder == null) {
            return;
        }
        if (value == null) {
            holder.values.remove(lastKey(path));
            return;
        }
        if (value instanceof Map<?, ?> map) {
            MemorySection section = new MemorySection();
            map.forEach((key, inner) -> section.set(String.valueOf(key), inner));
            value = section;
        }
        holder.values.put(lastKey(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        holderOf(path, true).values.put(lastKey(path), section);
        return section;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    /**
     * The plain values of the list (text, numbers, true or false) as text; others are left out.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object element : getList(path, List.of())) {
            if (element instanceof String || element instanceof Number || element instanceof Boolean) {
                result.add(String.valueOf(element));
            }
        }
        return result;
    }

    /**
     * The numbers of the list, and the texts that read as whole numbers; others are left out.
     */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object element : getList(path, List.of())) {
            if (element instanceof Number number) {
                result.add(number.intValue());
            } else if (element instanceof String text && text.trim().matches("-?\\d+")) {
                result.add(Integer.valueOf(text.trim()));
            }
        }
        return result;
    }

    @Override
    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }
}
