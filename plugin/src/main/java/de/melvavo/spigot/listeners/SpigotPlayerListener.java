/*
 * Writes a debug line through the plugin each time a player joins or leaves. Both handlers use
 * MONITOR priority, so they run after all other listeners and only read the event.
 */
package de.melvavo.spigot.listeners;

import de.melvavo.spigot.SpigotPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Protokolliert Spieler-Events (Join/Quit) im Debug-Log.
 */
public class SpigotPlayerListener implements Listener {

    private final SpigotPlugin plugin;

    public SpigotPlayerListener(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // Only the player's name is logged, so the line shows who joined but not from where or
        // when.
        plugin.debug("Spieler verbunden: " + e.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        plugin.debug("Spieler getrennt: " + e.getPlayer().getName());
    }
}
