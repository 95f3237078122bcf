// Stand-in for the Bukkit server API (not served by any registry here).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
