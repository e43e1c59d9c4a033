/*
 * Pushes server metrics and events to the proxy as JSON over a plugin-messaging channel. start
 * registers the outgoing channel and schedules two repeating async tasks: one sends the latest
 * performance snapshot followed by each cached per-world entity snapshot, the other sends a bare
 * heartbeat. stop cancels both tasks and unregisters the channel. Every message, whether scheduled
 * or sent through sendAlert or sendChatEvent, goes through sendToProxy, which hops onto the main
 * thread and writes the bytes through one online player's connection, so messages built while
 * nobody is online are dropped rather than queued.
 */
package de.melvavo.spigot.network;

import de.melvavo.libs.gson.JsonObject;
import de.melvavo.models.EntitySnapshot;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.network.NetworkMessage;
import de.melvavo.spigot.SpigotPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sendet Performance-Daten per Plugin-Messaging an den BungeeCord-Proxy.
 */
public class SpigotMessenger {

    /**
     * The two task handles stay null until start runs, and stop checks for that.
     */
    private final SpigotPlugin plugin;
    private BukkitTask         performanceTask;
    private BukkitTask         heartbeatTask;

    public SpigotMessenger(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, NetworkMessage.CHANNEL);

        // Performance-Daten regelmäßig senden (Intervall aus Config)
        int intervalTicks = plugin.getSpigotConfig().getMetricsInterval() * 20;
        // The config interval is in seconds and is converted at 20 ticks per second, so a value of
        // 5 gives a 100-tick period. The first performance send waits 200 ticks (10 s), and the
        // heartbeat starts after 300 ticks (15 s) and then repeats every 1200 ticks (60 s).
        performanceTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                this::sendPerformance, 200L, intervalTicks);

        // Heartbeat alle 60 Sekunden
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                this::sendHeartbeat, 300L, 1200L);

        plugin.getLogger().info("BungeeCord-Messenger gestartet (Kanal: melvavo:data)");
    }

    public void stop() {
        // The null checks let stop run even when start never scheduled the tasks.
        if (performanceTask != null) performanceTask.cancel();
        if (heartbeatTask   != null) heartbeatTask.cancel();
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, NetworkMessage.CHANNEL);
    }

    // ── Senden ────────────────────────────────────────────────────────────────

    private void sendPerformance() {
        PerformanceSnapshot snap = plugin.getPerformanceMonitor().getLastSnapshot();
        // Before the monitor has taken its first sample there is nothing to report, so the whole
        // cycle is skipped, including the entity messages.
        if (snap == null) return;
        JsonObject msg = new JsonObject();
        msg.addProperty("type",           NetworkMessage.TYPE_PERFORMANCE);
        msg.addProperty("tps",            snap.getTps());
        msg.addProperty("mspt",           snap.getMspt());
        msg.addProperty("ram_used_mb",    snap.getRamUsedMb());
        msg.addProperty("ram_max_mb",     snap.getRamMaxMb());
        msg.addProperty("ram_percent",    snap.getRamPercent());
        msg.addProperty("online_players", snap.getOnlinePlayers());
        msg.addProperty("loaded_chunks",  snap.getLoadedChunks());
        sendToProxy(msg);

        // Entity-Daten anhängen (bereits gecacht)
        for (Map.Entry<String, EntitySnapshot> e : plugin.getEntityMonitor().getAllLastSnapshots().entrySet()) {
            sendEntityData(e.getValue());
        }
    }

    private void sendEntityData(EntitySnapshot snap) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type",             NetworkMessage.TYPE_ENTITY);
        msg.addProperty("world",            snap.getWorldName());
        msg.addProperty("monsters",         snap.getMonsters());
        msg.addProperty("animals",          snap.getAnimals());
        msg.addProperty("water_mobs",       snap.getWaterMobs());
        msg.addProperty("villagers",        snap.getVillagers());
        msg.addProperty("armor_stands",     snap.getArmorStands());
        msg.addProperty("hopper_minecarts", snap.getHopperMinecarts());
        msg.addProperty("items",            snap.getItems());
        msg.addProperty("players",          snap.getPlayers());
        msg.addProperty("other",            snap.getOther());
        msg.addProperty("total",            snap.getTotal());
        sendToProxy(msg);
    }

    /**
     * This method is public and only builds JSON, so any thread can call it; the actual send is
     * deferred to the main thread.
     */
    public void sendAlert(String alertType, String severity, String message) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type",       NetworkMessage.TYPE_ALERT);
        msg.addProperty("alert_type", alertType);
        msg.addProperty("severity",   severity);
        msg.addProperty("message",    message);
        sendToProxy(msg);
    }

    public void sendChatEvent(String playerName, String message, String reason) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type",    NetworkMessage.TYPE_CHAT_EVENT);
        msg.addProperty("player",  playerName);
        msg.addProperty("message", message);
        msg.addProperty("reason",  reason);
        sendToProxy(msg);
    }

    private void sendHeartbeat() {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", NetworkMessage.TYPE_HEARTBEAT);
        sendToProxy(msg);
    }

    /**
     * Sendet JSON an den BungeeCord-Proxy.
     * Der Aufruf läuft im nächsten Main-Server-Tick, damit es sicher im
     * Haupt-Thread läuft (Bukkit verlangt Thread-Safety bei Plugin-Messaging).
     */
    private void sendToProxy(JsonObject json) {
        // The lambda captures the JsonObject by reference and serializes it one tick later on the
        // main thread, so the caller must not modify it after handing it over.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Collection<? extends Player> players = Bukkit.getOnlinePlayers();
            // Plugin messages can only travel over a player's connection. With nobody online, the
            // message is discarded without any log entry.
            if (players.isEmpty()) return; // Kein Proxy-Connection ohne Spieler

            try {
                byte[] jsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
                // Each call sends exactly one copy, through whichever player the iterator returns
                // first.
                players.iterator().next().sendPluginMessage(plugin, NetworkMessage.CHANNEL, jsonBytes);
            } catch (Exception e) {
                // A failed send is only logged. The message is lost and is not retried.
                plugin.getLogger().warning("BungeeCord-Nachricht fehlgeschlagen: " + e.getMessage());
            }
        });
    }
}
