/*
 * Runs each chat message through a fixed pipeline. The stages are a per-player cooldown, a
 * capital-letter check, replacement of online player names with a highlight template, an optional
 * closing string, colour translation, and finally a format built from the sender's group prefix
 * and suffix. Once the event is cancelled, every later stage is skipped. Settings come from the
 * GroupManager singleton and the template from HighlightManager, so both must exist before chat
 * arrives.
 */
package de.zaltevia.chatmanager.chatformat;

import de.zaltevia.chatmanager.highlight.HighlightManager;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    /**
     * Maps each player to the time their cooldown ends; an entry goes once its player object is no
     * longer used.
     */
    private final Map<Player, Date> players;

    public ChatListener() {
        // Synchronized because AsyncPlayerChatEvent can fire off the main thread for several
        // players at once.
        this.players = Collections.synchronizedMap(new WeakHashMap<>());
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // A player still on cooldown is cancelled and warned, and the stored end time is not
        // moved.
        if(players.containsKey(e.getPlayer())) {
            // A message passes only when now is strictly after the end time; equal times still
            // count as cooldown.
            if(!new Date().after(players.get(e.getPlayer()))) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(GroupManager.getGroupManager().getMessage("cooldown"));
            }
        }
        if(!e.isCancelled()) {
            // Holders of chatmanager.bypass get no new entry, so their messages start no cooldown.
            if(!e.getPlayer().hasPermission("chatmanager.bypass")) {
                Date date = new Date();
                // setSeconds rolls over into minutes: with spam-protection 3, a message at second
                // 58 ends its cooldown at second 01 of the next minute.
                date.setSeconds(date.getSeconds() + GroupManager.getGroupManager().getSpam());
                players.put(e.getPlayer(), date);
            }
            if(GroupManager.getGroupManager().isUseUppercase()) {
                // Capitals are counted among letters, but the count is divided by the full length
                // including spaces. For example, "HELLO world" gives 5/11, about 0.45.
                float high = 0;
                for(Character c : e.getMessage().toCharArray()) {
                    if(Character.isAlphabetic(c)) {
                        if(Character.isUpperCase(c)) {
                            high += 1;
                        }
                    }
                }
                if(high / e.getMessage().length() >= GroupManager.getGroupManager().getUppercase()) {
                    // Messages of one or two characters are never blocked, whatever their share of
                    // capitals.
                    if(e.getMessage().length() > 2) {
                        e.setCancelled(true);
                        e.getPlayer().sendMessage(GroupManager.getGroupManager().getMessage("uppercase"));
                    }
                }
            }
        }
        if(!e.isCancelled()) {
            Group group = GroupManager.getGroupManager().getGroup(e.getPlayer());
            if(e.getPlayer().hasPermission("highlight.player")) {
                if(HighlightManager.getHighlightManager().isEnable()) {
                    // Words are split on single spaces. Trailing . ? ! , ; : are peeled off before
                    // the name lookup and put back afterwards.
                    String[] words = e.getMessage().split(" ");
                    String finalMessage = "";
                    for(int i = 0; i < words.length; i++) {
                        String suffix = "";
                        while(words[i].endsWith(".") || words[i].endsWith("?") || words[i].endsWith("!")
                        || words[i].endsWith(",") || words[i].endsWith(";") || words[i].endsWith(":")) {
                            // Punctuation is collected last-first, so "abc!?" builds "?!"; the
                            // reverse below restores "!?".
                            suffix += words[i].charAt(words[i].length() - 1);
                            words[i] = words[i].substring(0, words[i].length()-1);
                        }
                        if(words[i].length() > 0) {
                            // Only an exact, online name matches. The word becomes the template
                            // with the name, followed by the last colour of the sender's prefix,
                            // so the rest of the message keeps that colour.
                            Player player = Bukkit.getPlayerExact(words[i]);
                            if(player != null) {
                                words[i] = HighlightManager.getHighlightManager().getMessage()
                                        .replace("%player%", player.getName() + ChatColor.getLastColors(ChatColor.translateAlternateColorCodes('&', group.getPrefix())));
                            }
                        }
                        words[i] += new StringBuilder(suffix).reverse().toString();
                        finalMessage += words[i] + " ";
                    }
                    // Drops the single space the loop appends after the last word.
                    e.setMessage(finalMessage.substring(0, finalMessage.length()-1));
                }
            }
            // The closing string is skipped when the last character is listed in
            // message-end-blacklist, e.g. "?" when "?" is listed.
            if(GroupManager.getGroupManager().isUseMessageEnd() && !GroupManager.getGroupManager().getMessageEndBlacklist().contains(e.getMessage().charAt(e.getMessage().length() - 1) + "")) {
                e.setMessage(e.getMessage() + GroupManager.getGroupManager().getMessageEnd());
            }
            // Runs after the closing string is added, so codes in that string are translated too.
            if(e.getPlayer().hasPermission("chat.colors")) {
                e.setMessage(ChatColor.translateAlternateColorCodes('&', e.getMessage()));
            }
            // The message is put literally into the format string, so % is doubled to keep it from
            // being read as a format specifier; the prefix and suffix are escaped in
            // getReplaceString.
            e.setFormat(ChatColor.translateAlternateColorCodes('&', getReplaceString(group.getPrefix(), e.getPlayer()))
                    + e.getMessage().replace("%", "%%") + ChatColor.translateAlternateColorCodes('&', getReplaceString(group.getSuffix(), e.getPlayer())));
        }
    }

    /**
     * %player% and %n are replaced first, then arrow shorthands, then PlaceholderAPI placeholders
     * if available. Every % is doubled last, so only what remains is escaped for the chat format.
     */
    private String getReplaceString(String replace, Player player) {
        replace = replace.replace("%player%", player.getName());
        replace = replace.replace("%n", "\n");
        replace = replace.replace(">>", "»");
        replace = replace.replace("<<", "«");
        replace = replace.replace("->", "➡");
        replace = replace.replace("<-", "⬅");
        if(GroupManager.getGroupManager().isPlaceHolder()) {
            replace = PlaceholderAPI.setPlaceholders(player, replace);
        }
        replace = replace.replace("%", "%%");
        return replace;
    }
}
