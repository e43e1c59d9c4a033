// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * Can be called again to swap the server, unlike Bukkit, which refuses to redefine a server
     * that is already set.
     */
    public static void setServer(Server s)                      { server = s; }
    public static Server getServer()                            { return server; }
    public static BukkitScheduler getScheduler()                { return server.getScheduler(); }
    public static Messenger getMessenger()                      { return server.getMessenger(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds()                       { return server.getWorlds(); }
    public static World getWorld(String name)                   { return server.getWorld(name); }
    public static int broadcastMessage(String message)          { return server.broadcastMessage(message); }
}
