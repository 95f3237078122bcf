// Stand-in for the Bukkit server API (not served by any registry here).
package org.bukkit.configuration.file;

import java.io.File;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if(file.exists()) {
                config.load(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }
}
