// Stand-in for the Bukkit server API (not served by any registry here): nested values under dot-separated paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String[] keys, boolean create) {
        Map<String, Object> section = values;
        for(int i = 0; i < keys.length - 1 && section != null; i++) {
            if(create && !(section.get(keys[i]) instanceof Map)) {
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = section.get(keys[i]) instanceof Map<?, ?> child ? (Map<String, Object>) child : null;
        }
        return section;
    }

    public Object get(String path) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = section(keys, false);
        return section == null ? null : section.get(keys[keys.length - 1]);
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        // A null value is stored as a null entry in this stub, while Bukkit's set removes the key.
        section(keys, true).put(keys[keys.length - 1], value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        // deep is ignored in this stub: only the top-level keys come back, while Bukkit also gives
        // nested paths when deep is true.
        return values.keySet();
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    public String getString(String path) {
        return Objects.toString(get(path), null);
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public int getInt(String path) {
        return get(path) instanceof Number value ? value.intValue() : 0;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if(get(path) instanceof List<?> entries) {
            for(Object value : entries) {
                list.add(String.valueOf(value));
            }
        }
        return list;
    }
}
