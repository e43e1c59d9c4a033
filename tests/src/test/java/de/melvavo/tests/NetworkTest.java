/*
 * Runs a lobby server and a proxy side by side, both loaded from the built jar, and links them by
 * hooking the lobby's outgoing plugin messages. Each message is recorded by its type and handed to
 * the proxy as if it came from "lobby". The checks then read the proxy's REST API and the Discord
 * posts it sent to a local WebhookReceiver.
 */
package de.melvavo.tests;

import static de.melvavo.tests.Hosts.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvavo.stubs.StandInProxy;
import de.melvavo.stubs.WebhookReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Messenger des Servers "lobby" speist über einen Spieler das BungeePlugin des Proxys. */
class NetworkTest {

    @TempDir File dir;

    @Test
    void messengerSendsWhileAPlayerCarriesTheMessages() throws Exception {
        int port = Hosts.freePort();
        try (WebhookReceiver receiver = new WebhookReceiver(0)) {
            StandInProxy proxy = Hosts.proxy(new File(dir, "proxy"), port,
                    with("discord.enabled", true, "discord.webhook-url", receiver.url()));
            Hosts.Spigot lobby = Hosts.spigot(new File(dir, "lobby"),
                    with("database.enabled", false, "general.metrics-interval", 10));
            List<String> types = new CopyOnWriteArrayList<>();
            lobby.server.connectPluginMessages((channel, data) -> {
                String json = new String(data, StandardCharsets.UTF_8);
                // The greedy pattern keeps the value of the last "type" field; a message without
                // one is recorded whole.
                types.add(json.replaceAll(".*\"type\":\"(\\w+)\".*", "$1"));
                proxy.receivePluginMessage("lobby", channel, data);
            });

            // No player is online yet, and 201 ticks must produce no message at all.
            lobby.server.tick(201);
            assertEquals(List.of(), types);

            lobby.server.join("Alex");
            lobby.server.setTps(10);
            lobby.server.tick(200);
            // With one player online and TPS 10, 200 ticks must yield exactly this order of
            // message types.
            assertEquals(List.of("ALERT", "HEARTBEAT", "PERFORMANCE", "ENTITY", "ENTITY"), types);

            // lobby.plugin is typed only as JavaPlugin, so the messenger and its sendChatEvent are
            // reached by reflection.
            Object messenger = lobby.plugin.getClass().getMethod("getMessenger").invoke(lobby.plugin);
            messenger.getClass().getMethod("sendChatEvent", String.class, String.class, String.class)
                    .invoke(messenger, "Alex", "kauft hier", "SPAM");
            lobby.server.tick(1);
            assertEquals("CHAT_EVENT", types.get(types.size() - 1));

            // No auth is sent. The assertion expects JSON with a space after each colon, the
            // lobby's TPS of 10.0 and one player online.
            String servers = Hosts.http("GET", "http://127.0.0.1:" + port + "/api/servers", null, null).body();
            assertTrue(servers.contains("\"name\": \"lobby\"") && servers.contains("\"tps\": 10.0")
                    && servers.contains("\"online_players\": 1"), servers);
            String posts = Hosts.posts(receiver);
            // Both the TPS alert and the chat event must have reached Discord through the proxy.
            assertTrue(posts.contains("TPS CRITICAL") && posts.contains("Chat-Monitor – SPAM"), posts);

            lobby.server.disablePlugin(lobby.plugin);
            proxy.stop();
        }
    }
}
