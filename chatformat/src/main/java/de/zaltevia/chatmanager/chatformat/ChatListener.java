/*
 * Formats chat messages on the async chat event. A per-player cooldown and an uppercase-ratio
 * check may cancel a message first. A message that passes has online players' names replaced by a
 * highlight template, gets an end string appended and has its permitted colour codes translated.
 * The group prefix and suffix are then built around it as the event's format string. Settings and
 * the sender's group come from the GroupManager singleton and the highlight template from
 * HighlightManager. The cooldown map is the only state, and it is shared across async chat
 * threads.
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
     * Holds, for each player, the time up to which further messages are cancelled. Weak keys let
     * an entry vanish once the Player object is no longer referenced elsewhere. The synchronized
     * wrapper exists because chat events arrive on async threads.
     */
    private final Map<Player, Date> players = Collections.synchronizedMap(new WeakHashMap<>());

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        if (players.containsKey(e.getPlayer())) {
            // A message is blocked while the current time is not after the stored deadline, so a
            // message sent exactly at the deadline is still cancelled.
            if (!new Date().after(players.get(e.getPlayer()))) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(GroupManager.getGroupManager().getMessage("cooldown"));
            }
        }
        // This also skips events that another listener already cancelled. A blocked message never
        // refreshes the cooldown, so retrying during the wait does not extend it.
        if (!e.isCancelled()) {
            if (!e.getPlayer().hasPermission("chatmanager.bypass")) {
                Date date = new Date();
                // Date normalises seconds past 59 into minutes. For example, 50 seconds plus a
                // spam delay of 15 gives 65, which becomes one minute and five seconds.
                date.setSeconds(date.getSeconds() + GroupManager.getGroupManager().getSpam());
                // Players with the bypass permission never get an entry, so the check above never
                // blocks them.
                players.put(e.getPlayer(), date);
            }
            if (GroupManager.getGroupManager().isUseUppercase()) {
                // This is a float so the division below is fractional. For "HELLO there", 5
                // uppercase letters over a length of 11 (the space counts) gives about 0.45.
                // Messages of two characters or fewer are exempt.
                float high = 0;
                for (char c : e.getMessage().toCharArray()) {
                    if (Character.isAlphabetic(c) && Character.isUpperCase(c)) high++;
                }
                if ((high / e.getMessage().length()) >= GroupManager.getGroupManager().getUppercase() && e.getMessage().length() > 2) {
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(GroupManager.getGroupManager().getMessage("uppercase"));
                }
            }
        }
        if (!e.isCancelled()) {
            Group group = GroupManager.getGroupManager().getGroup(e.getPlayer());
            if (e.getPlayer().hasPermission("highlight.player") && HighlightManager.getHighlightManager().isEnable()) {
                String[] words = e.getMessage().split(" ");
                String finalMessage = "";
                for (int i = 0; i < words.length; i++) {
                    String suffix = "";
                    // Trailing punctuation is stripped so that "Steve?!" can match a player name.
                    // Characters are collected last-first, giving "!?", which is why the suffix is
                    // reversed before being reattached.
                    while (words[i].endsWith(".") || words[i].endsWith("?") || words[i].endsWith("!") || words[i].endsWith(",") || words[i].endsWith(";") || words[i].endsWith(":")) {
                        suffix += words[i].charAt(words[i].length() - 1);
                        words[i] = words[i].substring(0, words[i].length() - 1);
                    }
                    Player player;
                    // The length check skips empty words, which come from consecutive spaces.
                    // After the name, the last colour of the sender's prefix is inserted so the
                    // following text returns to that colour.
                    if (words[i].length() > 0 && (player = Bukkit.getPlayerExact(words[i])) != null) {
                        words[i] = HighlightManager.getHighlightManager().getMessage().replace("%player%", player.getName() + ChatColor.getLastColors(ChatColor.translateAlternateColorCodes('&', group.getPrefix())));
                    }
                    words[i] += new StringBuilder(suffix).reverse().toString();
                    finalMessage += words[i] + " ";
                }
                // Removes the single trailing space that the loop adds after the last word.
                e.setMessage(finalMessage.substring(0, finalMessage.length() - 1));
            }
            // The message's last character, as a one-character string, is looked up in the
            // blacklist. For example, a message ending in "?" gets no end string if "?" is listed.
            if (GroupManager.getGroupManager().isUseMessageEnd() && !GroupManager.getGroupManager().getMessageEndBlacklist().contains(e.getMessage().charAt(e.getMessage().length() - 1) + "")) {
                e.setMessage(e.getMessage() + GroupManager.getGroupManager().getMessageEnd());
            }
            // This runs after highlighting and the end string, so any & codes they contain are
            // translated only as far as the sender's permissions allow.
            e.setMessage(getReplaceColor(e.getPlayer(), e.getMessage()));
            // Bukkit passes the format through String.format, so the message, which is embedded
            // directly rather than via a placeholder, has its % signs doubled. The prefix and
            // suffix are escaped inside getReplaceString.
            e.setFormat(ChatColor.translateAlternateColorCodes('&', getReplaceString(group.getPrefix(), e.getPlayer())) + e.getMessage().replace("%", "%%") + ChatColor.translateAlternateColorCodes('&', getReplaceString(group.getSuffix(), e.getPlayer())));
        }
    }

    /**
     * chat.color.* translates every code at once. Otherwise each code is replaced only with its
     * own permission. Letter codes accept both cases, while digit codes have only one.
     */
    private String getReplaceColor(Player player, String message) {
        if (player.hasPermission("chat.color.*"))
            return ChatColor.translateAlternateColorCodes('&', message);
        if (player.hasPermission("chat.color.0")) message = message.replace("&0", ChatColor.BLACK + "");
        if (player.hasPermission("chat.color.1")) message = message.replace("&1", ChatColor.DARK_BLUE + "");
        if (player.hasPermission("chat.color.2")) message = message.replace("&2", ChatColor.DARK_GREEN + "");
        if (player.hasPermission("chat.color.3")) message = message.replace("&3", ChatColor.DARK_AQUA + "");
        if (player.hasPermission("chat.color.4")) message = message.replace("&4", ChatColor.DARK_RED + "");
        if (player.hasPermission("chat.color.5")) message = message.replace("&5", ChatColor.DARK_PURPLE + "");
        if (player.hasPermission("chat.color.6")) message = message.replace("&6", ChatColor.GOLD + "");
        if (player.hasPermission("chat.color.7")) message = message.replace("&7", ChatColor.GRAY + "");
        if (player.hasPermission("chat.color.8")) message = message.replace("&8", ChatColor.DARK_GRAY + "");
        if (player.hasPermission("chat.color.9")) message = message.replace("&9", ChatColor.BLUE + "");
        if (player.hasPermission("chat.color.a")) {
            message = message.replace("&a", ChatColor.GREEN + "");
            message = message.replace("&A", ChatColor.GREEN + "");
        }
        if (player.hasPermission("chat.color.b")) {
            message = message.replace("&b", ChatColor.AQUA + "");
            message = message.replace("&B", ChatColor.AQUA + "");
        }
        if (player.hasPermission("chat.color.c")) {
            message = message.replace("&c", ChatColor.RED + "");
            message = message.replace("&C", ChatColor.RED + "");
        }
        if (player.hasPermission("chat.color.d")) {
            message = message.replace("&d", ChatColor.LIGHT_PURPLE + "");
            message = message.replace("&D", ChatColor.LIGHT_PURPLE + "");
        }
        if (player.hasPermission("chat.color.e")) {
            message = message.replace("&e", ChatColor.YELLOW + "");
            message = message.replace("&E", ChatColor.YELLOW + "");
        }
        if (player.hasPermission("chat.color.f")) {
            message = message.replace("&f", ChatColor.WHITE + "");
            message = message.replace("&F", ChatColor.WHITE + "");
        }
        if (player.hasPermission("chat.color.n")) {
            message = message.replace("&n", ChatColor.UNDERLINE + "");
            message = message.replace("&N", ChatColor.UNDERLINE + "");
        }
        if (player.hasPermission("chat.color.m")) {
            message = message.replace("&m", ChatColor.STRIKETHROUGH + "");
            message = message.replace("&M", ChatColor.STRIKETHROUGH + "");
        }
        if (player.hasPermission("chat.color.o")) {
            message = message.replace("&o", ChatColor.ITALIC + "");
            message = message.replace("&O", ChatColor.ITALIC + "");
        }
        if (player.hasPermission("chat.color.k")) {
            message = message.replace("&k", ChatColor.MAGIC + "");
            message = message.replace("&K", ChatColor.MAGIC + "");
        }
        if (player.hasPermission("chat.color.l")) {
            message = message.replace("&l", ChatColor.BOLD + "");
            message = message.replace("&L", ChatColor.BOLD + "");
        }
        if (player.hasPermission("chat.color.r")) {
            message = message.replace("&r", ChatColor.RESET + "");
            message = message.replace("&R", ChatColor.RESET + "");
        }
        return message;
    }

    /**
     * %player% and the symbol shortcuts are replaced before PlaceholderAPI runs. The % signs are
     * doubled last, so any left over, including those in placeholder output, survive String.format
     * as literal characters.
     */
    private String getReplaceString(String replace, Player player) {
        replace = replace.replace("%player%", player.getName());
        replace = replace.replace("%n", "\n");
        replace = replace.replace(">>", "»");
        replace = replace.replace("<<", "«");
        replace = replace.replace("->", "➡");
        replace = replace.replace("<-", "⬅");
        if (GroupManager.getGroupManager().isPlaceHolder()) {
            replace = PlaceholderAPI.setPlaceholders(player, replace);
        }
        replace = replace.replace("%", "%%");
        return replace;
    }

}
