/*
 * Starts the plugin once LuckPerms is enabled. Startup saves the default config, builds the
 * GroupManager and HighlightManager singletons, registers the chat listener, subscribes to
 * LuckPerms group creation and wires the chatmanager command. If LuckPerms is not enabled yet,
 * startup is retried once a second later. The running version is then compared with a version
 * string read from a remote update endpoint.
 */
package de.zaltevia.chatmanager;

import de.zaltevia.chatmanager.chatformat.ChatListener;
import de.zaltevia.chatmanager.chatformat.ChatManagerCommand;
import de.zaltevia.chatmanager.chatformat.GroupManager;
import de.zaltevia.chatmanager.highlight.HighlightManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.group.GroupCreateEvent;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    /**
     * Set by the delayed retry before it re-enters onEnable, so checkPlugin disables the plugin
     * instead of scheduling a second retry.
     */
    private boolean enable = false;

    @Override
    public void onEnable() {
        super.onEnable();
        if(checkPlugin() && Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            enable = true;
            saveDefaultConfig();
            // Both managers store themselves in static fields when constructed, so they must exist
            // before the listener, the event hook and the command look them up.
            new GroupManager();
            new HighlightManager();
            loadListener();
            // From now on, each group created in LuckPerms gets a default prefix and an empty
            // suffix in groups.yml through onCreate.
            LuckPermsProvider.get().getEventBus().subscribe(GroupCreateEvent.class, this::onCreate);
            getCommand("chatmanager").setExecutor(new ChatManagerCommand());
            getCommand("chatmanager").setTabCompleter(new ChatManagerCommand());
            // get(0) requires at least one author in the plugin description.
            Bukkit.getConsoleSender().sendMessage("§8[§6ChatManager§8] §bVersion " + getDescription().getVersion() + " von " + getDescription().getAuthors().get(0) + " wurde geladen.");
            // The lookup is a blocking network read on the thread that enables the plugin.
            checkUpdate();
        }
    }

    public void onCreate(GroupCreateEvent e) {
        GroupManager.getGroupManager().createGroup(e.getGroup().getName());
    }

    /**
     * Trace: on the first call without LuckPerms, enable is false, so a task 20 ticks later sets
     * enable and calls onEnable again. If LuckPerms is still missing then, the plugin disables
     * itself. A false result always means this call must stop startup.
     */
    private boolean checkPlugin() {
        if(Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            return true;
        }
        if(!enable) {
            Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                @Override
                public void run() {
                    enable = true;
                    onEnable();
                }
            }, 20);
        }
        else {
            Bukkit.getConsoleSender().sendMessage("§8[§6ChatManager§8] §cThe plugin \"LuckPerms\" was not found. ChatManager has been deactivated.");
            Bukkit.getPluginManager().disablePlugin(this);
        }
        return false;
    }

    private void checkUpdate() {
        String version = getVersion();
        if(version == null) {
            return;
        }
        // Any difference counts as an update, even an older remote string; only letter case is
        // ignored.
        if(!version.equalsIgnoreCase(getDescription().getVersion())) {
            Bukkit.getConsoleSender().sendMessage("§8[§6ChatManager§8] §cAn update ist available!");
        }
    }

    private String getVersion() {
        try {
            URL url = new URL("https://api.spigotmc.org/legacy/update.php?resource=78275");
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                // Only the first line of the response is taken as the version.
                return reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void loadListener() {
        Bukkit.getPluginManager().registerEvents(new ChatListener(), this);
    }
}
