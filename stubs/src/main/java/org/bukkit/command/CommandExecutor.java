// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
