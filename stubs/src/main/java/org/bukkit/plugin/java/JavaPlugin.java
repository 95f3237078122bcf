// Stand-in for the Bukkit server API (not served by any registry here): a plug-in read from plugin.yml on the
// class path, with its data folder plugins/<name> under the working directory.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin implements Plugin {

    private static final Map<Class<?>, JavaPlugin> instances = new HashMap<>();
    private final PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final File configFile = new File(new File("plugins", getName()), "config.yml");
    private FileConfiguration config;

    public JavaPlugin() {
        instances.put(getClass(), this);
        for(String name : description.getCommands().keySet()) {
            commands.put(name, new PluginCommand(name));
        }
    }

    /**
     * Gives null for a class never built here, where Bukkit throws.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        return clazz.cast(instances.get(clazz));
    }

    public void onEnable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder unless it is there already. */
    public void saveDefaultConfig() {
        if(!configFile.exists()) {
            try {
                configFile.getParentFile().mkdirs();
                Files.copy(getClass().getResourceAsStream("/config.yml"), configFile.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public FileConfiguration getConfig() {
        if(config == null) {
            // No defaults from the jar's config.yml are attached here, unlike Bukkit.
            config = YamlConfiguration.loadConfiguration(configFile);
        }
        return config;
    }
}
