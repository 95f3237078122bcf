// Stand-in for the Bukkit server API (not served by any registry here): the server's static access point.
package org.bukkit;

import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static PluginManager pluginManager;
    static BukkitScheduler scheduler;
    static Map<String, Player> players;

    private static final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public static Player getPlayerExact(String name) {
        // This stub looks the name up case-sensitively, while Bukkit's getPlayerExact ignores
        // case.
        return players.get(name);
    }
}
