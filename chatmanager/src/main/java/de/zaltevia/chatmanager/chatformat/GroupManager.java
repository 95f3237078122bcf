/*
 * Builds the chat format of each group LuckPerms has loaded from groups.yml, and writes default
 * entries for groups not yet in the file. It also reads message texts and chat rules from the
 * plugin config once, in the constructor. The newest instance is published through a static field
 * that the listener, the command and the group-creation hook read. It must therefore be built
 * after the config is saved and while LuckPerms is ready. Groups are keyed by lower-case name, and
 * a player resolves to their LuckPerms primary group.
 */
package de.zaltevia.chatmanager.chatformat;

import de.zaltevia.chatmanager.Main;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPermsProvider;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GroupManager {

    private static GroupManager groupManager;
    private final Map<String, Group>  groups;
    private final File file = new File("plugins//ChatManager//groups.yml");
    /**
     * The file is read once, when the instance is created.
     */
    private final YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

    private final Map<String, String> messages;

    private boolean placeHolder;

    private final boolean useMessageEnd;
    private final String messageEnd;
    private final List<String> messageEndBlacklist;

    private final boolean useUppercase;
    private final float uppercase;

    private final int spam;

    public GroupManager() {
        groupManager = this;
        // Concurrent because createGroup is reached from the LuckPerms event subscription while
        // asynchronous chat events read the map.
        groups = new ConcurrentHashMap<>();
        for(net.luckperms.api.model.group.Group group : LuckPermsProvider.get().getGroupManager().getLoadedGroups()) {
            if(cfg.contains(group.getName().toLowerCase())) {
                // A group found without a suffix gets an empty one written to the file and kept in
                // memory.
                if(!cfg.contains(group.getName() + ".suffix")) {
                    addSuffix(group.getName());
                    groups.put(group.getName().toLowerCase(),
                            new Group(group.getName(),
                                    cfg.getString(group.getName() + ".prefix"),
                                    ""));
                }
                else {
                    groups.put(group.getName().toLowerCase(),
                            new Group(group.getName(),
                                    cfg.getString(group.getName() + ".prefix"),
                                    cfg.getString(group.getName() + ".suffix"))
                    );
                }
            }
            else {
                // For example, a group "Admin" is stored under "admin" with the prefix "&7Admin
                // %player%: ".
                createGroup(group.getName());
            }
        }
        messages = new HashMap<>();
        // The section named by the language key must exist; its "prefix" entry goes before every
        // text returned by getMessage.
        String language = Main.getPlugin(Main.class).getConfig().getString("language");
        for(String key : Main.getPlugin(Main.class).getConfig().getConfigurationSection(language).getKeys(false)) {
            messages.put(key, Main.getPlugin(Main.class).getConfig().getString(language + "." + key));
        }
        useMessageEnd = Main.getPlugin(Main.class).getConfig().getBoolean("message-end-allow");
        messageEnd = Main.getPlugin(Main.class).getConfig().getString("message-end");
        messageEndBlacklist = Main.getPlugin(Main.class).getConfig().getStringList("message-end-blacklist");
        useUppercase = Main.getPlugin(Main.class).getConfig().getBoolean("check-uppercase");
        // A share of capitals at or above this value blocks the message; for example, 0.5 blocks
        // "HELLO world".
        uppercase = (float) Main.getPlugin(Main.class).getConfig().getDouble("uppercase-value");
        // Cooldown length in seconds, added to the send time by the listener.
        spam = Main.getPlugin(Main.class).getConfig().getInt("spam-protection");

        // PlaceholderAPI may load after this plugin, so one further check runs 20 ticks later;
        // until it succeeds, placeholders are not expanded.
        placeHolder = (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null);
        if(!placeHolder) {
            checkPlaceHolder();
        }
    }

    private void checkPlaceHolder() {
        Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getPlugin(Main.class), new Runnable() {
            @Override
            public void run() {
                placeHolder = (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null);
            }
        }, 20);
    }

    private void addSuffix(String group) {
        cfg.set(group.toLowerCase() + ".suffix", "");
        save();
    }

    /**
     * Synchronized so that concurrent creations do not interleave writes to the shared YAML
     * object; any existing entry for the name is overwritten with the defaults.
     */
    public synchronized void createGroup(String name) {
        cfg.set(name.toLowerCase() + ".prefix", "&7" + name + " %player%: ");
        cfg.set(name.toLowerCase() + ".suffix", "");
        save();
        groups.put(name.toLowerCase(),
                new Group(name, "&7" + name + " %player%: ", ""));
    }

    /**
     * A failed write is only printed; memory keeps the new values anyway.
     */
    private void save() {
        try {
            cfg.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getSpam() {
        return spam;
    }

    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&',messages.get("prefix") + messages.get(key));
    }

    public Group getGroup(Player player) {
        // Returns null when the primary group name has no entry in the map.
        return groups.get(LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId()).getPrimaryGroup());
    }

    public boolean isUseMessageEnd() {
        return useMessageEnd;
    }

    public String getMessageEnd() {
        return messageEnd;
    }

    public List<String> getMessageEndBlacklist() {
        return messageEndBlacklist;
    }

    public boolean isUseUppercase() {
        return useUppercase;
    }

    public float getUppercase() {
        return uppercase;
    }

    public boolean isPlaceHolder() {
        return placeHolder;
    }

    public static GroupManager getGroupManager() {
        return groupManager;
    }
}
