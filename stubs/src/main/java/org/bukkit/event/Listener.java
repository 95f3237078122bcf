// Stand-in for the Bukkit server API (not served by any registry here).
package org.bukkit.event;

public interface Listener {
}
