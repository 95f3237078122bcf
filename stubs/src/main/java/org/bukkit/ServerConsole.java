// Stand-in for the Minecraft server's console (no server can be had here): it loads the plug-in named in plugin.yml
// on the class path, then reads lines from standard input and prints what a server would show. README.md lists the lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import net.luckperms.api.LuckPermsStandIn;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class ServerConsole {

    private final LuckPermsStandIn luckPerms = new LuckPermsStandIn();
    private final JavaPlugin plugin;

    /** Starts a new server with the named outside plug-ins (LuckPerms, PlaceholderAPI) and enables the plug-in. */
    public ServerConsole(String... present) throws ReflectiveOperationException {
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.players = new HashMap<>();
        for(String name : present) {
            load(name);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(ServerConsole.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        Bukkit.pluginManager.enablePlugin(plugin);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        ServerConsole console = new ServerConsole(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run \"" + line + "\": " + e);
            }
        }
    }

    private void load(String name) {
        if(name.equals("LuckPerms")) {
            luckPerms.register();
        }
        Bukkit.pluginManager.enablePlugin(() -> name);
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        String[] rest = Arrays.copyOfRange(words, Math.min(3, words.length), words.length);
        switch(words[0]) {
            case "player" -> {
                Player player = new Player(words[1], new HashSet<>(Arrays.asList(rest)));
                Bukkit.players.put(player.getName(), player);
                luckPerms.setPrimaryGroup(player.getUniqueId(), words.length > 2 ? words[2] : "default");
            }
            case "chat" -> {
                Player player = Bukkit.getPlayerExact(words[1]);
                AsyncPlayerChatEvent event = Bukkit.pluginManager.callEvent(new AsyncPlayerChatEvent(player, line.trim().split(" +", 3)[2]));
                if(!event.isCancelled()) {
                    // This stub fires the event on the caller's thread and formats with getName. A
                    // real server fires AsyncPlayerChatEvent from an async thread and formats with
                    // the display name.
                    System.out.println(String.format(event.getFormat(), player.getName(), event.getMessage()));
                }
            }
            case "command", "tab" -> {
                CommandSender sender = words[1].equals("console") ? Bukkit.getConsoleSender() : Bukkit.getPlayerExact(words[1]);
                PluginCommand command = plugin.getCommand(words[2]);
                if(command == null || !Bukkit.pluginManager.isPluginEnabled(plugin.getName())) {
                    System.out.println("Unknown command.");
                }
                else if(words[0].equals("command")) {
                    command.execute(sender, words[2], rest);
                }
                else {
                    // With no argument words, tab completion gets one empty word, as when a player
                    // completes right after the command name.
                    System.out.println(command.tabComplete(sender, words[2], rest.length == 0 ? new String[] {""} : rest));
                }
            }
            case "group" -> luckPerms.createGroup(words[1]);
            case "load" -> load(words[1]);
            case "tick" -> Bukkit.scheduler.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> System.out.println("Unknown line: " + line);
        }
    }
}
