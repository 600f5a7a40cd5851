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
 * A section held in memory. Keys keep their insertion (file) order; a dotted path walks nested sections.
 * A section with no parent is a root, whose name and path are both "".
 */
public class MemorySection implements ConfigurationSection {
    private static final char SEPARATOR = '.';

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    /** A root section. */
    protected MemorySection() {
        this.parent = null;
        this.name = "";
    }

    /** A section named {@code path} inside {@code parent}. */
    protected MemorySection(ConfigurationSection parent, String path) {
        if (!(parent instanceof MemorySection memoryParent)) {
            throw new IllegalArgumentException("Parent must be a MemorySection");
        }
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        this.parent = memoryParent;
        this.name = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + SEPARATOR + child);
                }
            }
        }
        return keys;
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
    public ConfigurationSection createSection(String path) {
        checkPath(path);
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            section = section.childForWriting(path.substring(start, dot));
            start = dot + 1;
        }
        String key = path.substring(start);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        checkPath(path);
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            Object next = valueOf(section, path.substring(start, dot));
            if (!(next instanceof ConfigurationSection nextSection)) {
                return def;
            }
            section = nextSection;
            start = dot + 1;
        }
        Object value = valueOf(section, path.substring(start));
        return value == null ? def : value;
    }

    private static Object valueOf(ConfigurationSection section, String key) {
        if (section instanceof MemorySection memory) {
            return memory.map.get(key);
        }
        return section.get(key);
    }

    @Override
    public void set(String path, Object value) {
        checkPath(path);
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set a value at the empty path");
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String key = path.substring(start, dot);
            if (value == null) {
                Object next = section.map.get(key);
                if (!(next instanceof MemorySection nextSection)) {
                    return;
                }
                section = nextSection;
            } else {
                section = section.childForWriting(key);
            }
            start = dot + 1;
        }
        section.putDirect(path.substring(start), value);
    }

    /** Stores {@code value} under the plain key {@code key} of this section (no path walking). */
    private void putDirect(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> source) {
            MemorySection section = new MemorySection(this, key);
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                section.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            map.put(key, section);
        } else if (value instanceof ConfigurationSection source && source != map.get(key)) {
            MemorySection section = new MemorySection(this, key);
            for (String child : source.getKeys(false)) {
                section.putDirect(child, valueOf(source, child));
            }
            map.put(key, section);
        } else if (!(value instanceof ConfigurationSection)) {
            map.put(key, value);
        }
    }

    /** The child section {@code key}, made (replacing any plain value there) if it is not one. */
    private MemorySection childForWriting(String key) {
        Object existing = map.get(key);
        if (existing instanceof MemorySection section) {
            return section;
        }
        MemorySection section = new MemorySection(this, key);
        map.put(key, section);
        return section;
    }

    private static void checkPath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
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
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Integer integer) {
                    result.add(integer);
                } else if (element instanceof Number number) {
                    result.add(number.intValue());
                } else if (element instanceof String text) {
                    try {
                        result.add(Integer.valueOf(text.trim()));
                    } catch (NumberFormatException ignored) {
                        // Not a number: skipped.
                    }
                } else if (element instanceof Character character) {
                    result.add((int) character.charValue());
                }
            }
        }
        return result;
    }

    @Override
    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCurrentPath() {
        if (parent == null) {
            return "";
        }
        String parentPath = parent.getCurrentPath();
        return parentPath.isEmpty() ? name : parentPath + SEPARATOR + name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', values=" + map + "]";
    }
}
