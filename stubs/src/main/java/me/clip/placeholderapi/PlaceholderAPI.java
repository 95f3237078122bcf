// Stand-in for the PlaceholderAPI plug-in (not served by any registry here): it knows the one placeholder
// %player_name% and leaves the rest of the text as it is.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/**
 * Only %player_name% is filled in here; PlaceholderAPI fills every registered placeholder.
 */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName());
    }
}
