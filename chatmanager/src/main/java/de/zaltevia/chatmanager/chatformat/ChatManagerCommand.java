/*
 * Handles the chatmanager command. With exactly the argument reload and the chatmanager.reload
 * permission, it builds a new HighlightManager and then a new GroupManager. Any other input sends
 * the usage text, and every reply text comes from the current GroupManager. Tab completion offers
 * only reload.
 */
package de.zaltevia.chatmanager.chatformat;

import de.zaltevia.chatmanager.highlight.HighlightManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class ChatManagerCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other argument count or word falls through to the usage message, including no
        // arguments at all; equalsIgnoreCase also accepts RELOAD.
        if(args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if(!sender.hasPermission("chatmanager.reload")) {
                sender.sendMessage(GroupManager.getGroupManager().getMessage("permission"));
                return true;
            }
            // HighlightManager reloads config.yml from disk, so it comes before the GroupManager
            // that reads config.yml and groups.yml again.
            new HighlightManager();
            new GroupManager();
            // The reply is fetched after the new GroupManager is built, so a language just changed
            // in config.yml already applies to it, as the reload test expects German here.
            sender.sendMessage(GroupManager.getGroupManager().getMessage("reload"));
        }
        else {
            sender.sendMessage(GroupManager.getGroupManager().getMessage("usage"));
        }
        // Returning true in every branch keeps Bukkit from adding the plugin.yml usage line, since
        // this method sends its own usage message.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Completes only the first argument, matching any typed start of reload regardless of
        // case; an empty word matches too, so a blank first argument offers reload.
        if(args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            completions.add("reload");
        }
        return completions;
    }
}
