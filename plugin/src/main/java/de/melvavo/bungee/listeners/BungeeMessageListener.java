/*
 * Turns plugin messages from backend servers into updates of the proxy's NetworkDataStore or into
 * Discord alerts. A message on the shared channel is taken only when its sender is a server
 * connection, and it is decoded as a UTF-8 JSON object. It is credited to the server it arrived
 * through, and that server's entry is created and marked online before the type is examined.
 * PERFORMANCE and ENTITY messages overwrite the stored figures, ALERT and CHAT_EVENT go to the
 * webhook when Discord is enabled, and any other type is only logged in debug mode.
 */
package de.melvavo.bungee.listeners;

import de.melvavo.bungee.BungeePlugin;
import de.melvavo.bungee.models.ServerData;
import de.melvavo.libs.gson.JsonObject;
import de.melvavo.libs.gson.JsonParser;
import de.melvavo.network.NetworkMessage;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Empfängt die Nachrichten der Spigot-Server auf dem Kanal melvavo:data.
 * Der Servername kommt von der Verbindung, über die die Nachricht eintrifft.
 */
public class BungeeMessageListener implements Listener {

    private final BungeePlugin plugin;

    public BungeeMessageListener(BungeePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent e) {
        // Messages on other channels, or whose sender is not a backend server (for example a
        // player), pass through untouched.
        if (!NetworkMessage.CHANNEL.equals(e.getTag()) || !(e.getSender() instanceof Server server)) return;
        e.setCancelled(true); // nicht an den Spieler weiterleiten

        String serverName = server.getInfo().getName();
        JsonObject msg;
        // Malformed JSON, or a top-level value that is not an object, throws a RuntimeException;
        // the message is then logged and dropped before any server entry is touched.
        try {
            msg = JsonParser.parseString(new String(e.getData(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Ungültige Nachricht von " + serverName + ": " + ex.getMessage());
            return;
        }

        ServerData data = plugin.getDataStore().getOrCreate(serverName);
        // Touching before the type switch means even unknown types keep the server online.
        data.touch();
        // Without a type field the empty string falls through to the default branch.
        String type = msg.has("type") ? msg.get("type").getAsString() : "";

        switch (type) {
            // Every listed field must be present and numeric: for a missing one, msg.get gives
            // null and this call throws a NullPointerException.
            case NetworkMessage.TYPE_PERFORMANCE -> data.updatePerformance(
                    msg.get("tps").getAsDouble(),
                    msg.get("mspt").getAsDouble(),
                    msg.get("ram_used_mb").getAsLong(),
                    msg.get("ram_max_mb").getAsLong(),
                    msg.get("ram_percent").getAsDouble(),
                    msg.get("online_players").getAsInt(),
                    msg.get("loaded_chunks").getAsInt());
            case NetworkMessage.TYPE_ENTITY -> {
                Map<String, Integer> counts = new LinkedHashMap<>();
                // Every member other than type and world is taken as an entity count, in the order
                // sent; for example {type, world:"world", total:12, monster:5} gives world "world"
                // with {total=12, monster=5}. A non-numeric member makes getAsInt throw.
                msg.entrySet().stream()
                        .filter(en -> !en.getKey().equals("type") && !en.getKey().equals("world"))
                        .forEach(en -> counts.put(en.getKey(), en.getValue().getAsInt()));
                // Replaces that world's whole map, so categories missing from this message vanish
                // for the world.
                data.updateEntities(msg.get("world").getAsString(), counts);
            }
            case NetworkMessage.TYPE_HEARTBEAT -> plugin.debug("Heartbeat von " + serverName);
            case NetworkMessage.TYPE_ALERT -> {
                // Alerts are dropped, not queued, while Discord is disabled.
                if (plugin.getBungeeConfig().isDiscordEnabled()) {
                    plugin.getDiscordWebhook().sendServerAlert(serverName, msg.get("alert_type").getAsString(),
                            msg.get("severity").getAsString(), msg.get("message").getAsString());
                }
            }
            case NetworkMessage.TYPE_CHAT_EVENT -> {
                if (plugin.getBungeeConfig().isDiscordEnabled()) {
                    plugin.getDiscordWebhook().sendChatAlert(serverName, msg.get("player").getAsString(),
                            msg.get("message").getAsString(), msg.get("reason").getAsString());
                }
            }
            default -> plugin.debug("Unbekannter Nachrichtentyp von " + serverName + ": " + type);
        }
    }
}
