/*
 * Loads the plugin config from a fixed path, caches the "highlight" flag and "style" string once,
 * and exposes the newest instance through a static getter that returns null until a constructor
 * has run.
 */
package de.zaltevia.chatmanager.highlight;

import de.zaltevia.chatmanager.Main;

import java.io.File;
import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.configuration.InvalidConfigurationException;

public class HighlightManager {

    private static HighlightManager highlightManager;
    private final String message;
    private final boolean enable;

    public HighlightManager() {
        // This is assigned before loading, so the static getter sees this instance even if loading
        // throws.
        highlightManager = this;
        try {
            Main.getPlugin(Main.class).getConfig().load(new File("plugins//ChatManager//config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
        }
        this.enable = Main.getPlugin(Main.class).getConfig().getBoolean("highlight");
        this.message = Main.getPlugin(Main.class).getConfig().getString("style");
    }

    public boolean isEnable() {
        return enable;
    }

    public String getMessage() {
        // Translates the '&' color codes on every call, so "&e" becomes the section-sign code for
        // yellow.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public static HighlightManager getHighlightManager() {
        return highlightManager;
    }
}
