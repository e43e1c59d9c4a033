// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    World getWorld(String name);
    int broadcastMessage(String message);
    /** Paper: TPS der letzten 1, 5 und 15 Minuten. */
    double[] getTPS();
    /** Paper: durchschnittliche Tick-Dauer in ms. */
    double getAverageTickTime();
}
