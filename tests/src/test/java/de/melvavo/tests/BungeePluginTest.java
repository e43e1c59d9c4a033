/*
 * Tests the BungeeCord side of MelvaVo running inside StandInProxy. Each test starts a proxy on a
 * free port with config keys changed through Hosts.with, then feeds it JSON messages as if named
 * Spigot servers had sent them (Hosts.send). It checks the results through the plugin's HTTP
 * endpoints (Hosts.http) and through the requests that WebhookReceiver records. Scheduled work is
 * driven with proxy.advanceSeconds, while the offline check and the daily-report times depend on
 * real wall-clock time (Thread.sleep, LocalTime.now). The temp directory and the receiver are new
 * for each test, and stop() undoes the locale change and shuts down whatever is still running.
 */
package de.melvavo.tests;

import static de.melvavo.tests.Hosts.http;
import static de.melvavo.tests.Hosts.send;
import static de.melvavo.tests.Hosts.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvavo.stubs.StandInProxy;
import de.melvavo.stubs.WebhookReceiver;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.time.LocalTime;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das BungeeCord-Plug-in im Stand-in-Proxy, gespeist von Nachrichten benannter Server. */
class BungeePluginTest {

    /**
     * The network test relies on these PERFORMANCE figures with SURVIVAL: players 5 + 3 = 8, TPS
     * average (19.5 + 15.5) / 2 = 17.5 with minimum 15.5, and RAM 512 + 1024 = 1536 of 2048 + 4096
     * = 6144 MB.
     */
    static final String LOBBY = "{\"type\":\"PERFORMANCE\",\"tps\":19.5,\"mspt\":12.25,\"ram_used_mb\":512,"
            + "\"ram_max_mb\":2048,\"ram_percent\":25.0,\"online_players\":5,\"loaded_chunks\":300}";
    static final String SURVIVAL = "{\"type\":\"PERFORMANCE\",\"tps\":15.5,\"mspt\":40.0,\"ram_used_mb\":1024,"
            + "\"ram_max_mb\":4096,\"ram_percent\":25.0,\"online_players\":3,\"loaded_chunks\":900}";
    /**
     * The only "55" in this string is the total, so replace("55", "10") in the offline test
     * changes just the total, and the lobby's entities_total becomes 55 + 10 = 65 over both
     * worlds.
     */
    static final String ENTITY = "{\"type\":\"ENTITY\",\"world\":\"world\",\"monsters\":40,\"animals\":2,\"water_mobs\":0,"
            + "\"villagers\":1,\"armor_stands\":0,\"hopper_minecarts\":0,\"items\":7,\"players\":5,\"other\":0,\"total\":55}";

    /**
     * Captured once at class load, so that stop() can restore it after the Prometheus test sets
     * Locale.GERMANY; otherwise later tests in the same JVM would format numbers with a decimal
     * comma.
     */
    static final Locale LOCALE = Locale.getDefault();

    @TempDir File dir;
    StandInProxy proxy;
    WebhookReceiver receiver;
    String base;

    /**
     * A new receiver per test keeps received empty at the start, which the size assertions in the
     * push and report tests depend on.
     */
    @BeforeEach
    void receiver() throws Exception {
        receiver = new WebhookReceiver(0);
    }

    /**
     * proxy is null when no test started it, or when the start/stop test already stopped it, so
     * stop() is never called twice on one proxy.
     */
    @AfterEach
    void stop() {
        Locale.setDefault(LOCALE);
        if (proxy != null) proxy.stop();
        receiver.close();
    }

    /**
     * Changes alternate key and value, e.g. ("general.server-timeout", 1); base remembers the
     * chosen port for get and the direct http calls.
     */
    void start(Object... changes) throws Exception {
        int port = Hosts.freePort();
        base = "http://127.0.0.1:" + port;
        proxy = Hosts.proxy(dir, port, with(changes));
    }

    /**
     * The path is the assertion message, so a failing status code shows which endpoint failed.
     */
    String get(String path) throws Exception {
        HttpResponse<String> r = http("GET", base + path, null, null);
        assertEquals(200, r.statusCode(), path);
        return r.body();
    }

    // ── Start/Stopp ───────────────────────────────────────────────────────────

    @Test
    void startWritesConfigRegistersChannelAndStopEndsEverything() throws Exception {
        start("influxdb-push.enabled", true, "discord.enabled", true);
        assertTrue(new File(dir, "MelvaVo/config.yml").exists());
        assertTrue(proxy.getChannels().contains("melvavo:data"));
        assertTrue(get("/health").contains("\"status\": \"ok\""));
        // With both InfluxDB push and Discord enabled, exactly two tasks must be scheduled, and
        // stop must leave none and unregister every channel.
        assertEquals(2, proxy.pendingTasks().size());

        proxy.stop();
        assertTrue(proxy.getChannels().isEmpty());
        assertEquals(0, proxy.pendingTasks().size());
        // After stop the HTTP server no longer accepts connections, so the request fails with an
        // IOException instead of returning a status.
        assertThrows(IOException.class, () -> http("GET", base + "/health", null, null));
        // Cleared so that the AfterEach method does not stop the proxy a second time.
        proxy = null;
    }

    // ── Netzwerkdaten ─────────────────────────────────────────────────────────

    @Test
    void messagesUpdateTheSendingServerUntilItGoesOffline() throws Exception {
        // A timeout of 1 lets the 1100 ms sleep below put the lobby offline, and the HEARTBEAT
        // afterwards must count it as online again.
        start("general.server-timeout", 1);
        send(proxy, "lobby", LOBBY);
        send(proxy, "lobby", ENTITY);
        send(proxy, "lobby", ENTITY.replace("\"world\",", "\"world_nether\",").replace("55", "10"));

        String servers = get("/api/servers");
        assertTrue(servers.contains("\"name\": \"lobby\"") && servers.contains("\"online\": true"), servers);
        assertTrue(servers.contains("\"tps\": 19.5") && servers.contains("\"entities_total\": 65"), servers);
        assertTrue(get("/api/entities").contains("\"world_nether\": {"));

        // A real wall-clock wait, because the assertions expect the timeout to follow real time,
        // not proxy.advanceSeconds.
        Thread.sleep(1100);
        assertTrue(get("/api/servers").contains("\"online\": false"));
        assertTrue(get("/api/network").contains("\"online_servers\": 0"));
        send(proxy, "lobby", "{\"type\":\"HEARTBEAT\"}");
        assertTrue(get("/api/network").contains("\"online_servers\": 1"));
    }

    @Test
    void networkAggregatesCountOnlineServersOnly() throws Exception {
        start();
        send(proxy, "lobby", LOBBY);
        send(proxy, "survival", SURVIVAL);
        String network = get("/api/network");
        assertTrue(network.contains("\"total_players\": 8") && network.contains("\"network_tps_avg\": 17.5")
                && network.contains("\"network_tps_min\": 15.5") && network.contains("\"ram_used_mb\": 1536")
                && network.contains("\"ram_max_mb\": 6144") && network.contains("\"total_servers\": 2"), network);
        assertTrue(get("/api/performance").contains("\"survival\": {"));
    }

    // ── REST API ──────────────────────────────────────────────────────────────

    @Test
    void grafanaFormatsServeTheServersFigures() throws Exception {
        // The figures must show four decimals and a dot even under this locale, e.g. tps 19.5
        // appears as "19.5000".
        Locale.setDefault(Locale.GERMANY); // Dezimalkomma im Locale, Punkt in Prometheus und Line-Protocol
        start();
        send(proxy, "lobby", LOBBY);
        send(proxy, "lobby", ENTITY);

        String prom = get("/prometheus");
        assertTrue(prom.contains("melvavo_tps{server=\"lobby\"} 19.5000 ")
                && prom.contains("melvavo_entities_monsters{server=\"lobby\",world=\"world\"} 40 ")
                && prom.contains("melvavo_network_players_total 5 "), prom);
        assertTrue(get("/simplejson").contains("MelvaVo SimpleJSON API ready"));
        assertTrue(get("/simplejson/search").contains("\"lobby.tps\""));
        // The unknown target gibtsnicht.tps must still come back with a single 0.0 datapoint
        // rather than an error. Whitespace is stripped because the JSON output contains spaces
        // after colons.
        String query = http("POST", base + "/simplejson/query", null,
                "{\"targets\":[{\"target\":\"lobby.mspt\"},{\"target\":\"network.players_total\"},{\"target\":\"gibtsnicht.tps\"}]}").body();
        assertTrue(query.replaceAll("\\s", "").contains("\"target\":\"lobby.mspt\",\"datapoints\":[[12.25,"), query);
        assertTrue(query.replaceAll("\\s", "").contains("\"target\":\"network.players_total\",\"datapoints\":[[5.0,"));
        assertTrue(query.replaceAll("\\s", "").contains("\"target\":\"gibtsnicht.tps\",\"datapoints\":[[0.0,"));
        // The query endpoint accepts POST only, so a GET must get 405.
        assertEquals(405, http("GET", base + "/simplejson/query", null, null).statusCode());
        String influx = get("/influx/metrics");
        // Integer fields carry the "i" suffix of the InfluxDB line protocol (512i), while floats
        // show four decimals.
        assertTrue(influx.contains("melvavo,source=server,server=lobby tps=19.5000,mspt=12.2500,ram_used_mb=512i")
                && influx.contains("melvavo,source=entities,server=lobby,world=world monsters=40i"), influx);
    }

    @Test
    void apiKeyIsRequiredExceptForHealthAndPreflight() throws Exception {
        // Once an api-key is set, requests without a Bearer header or with a wrong one get 401.
        // /health stays open, and an OPTIONS preflight gets 204 with a wildcard CORS origin.
        start("rest-api.api-key", "geheim");
        assertEquals(401, http("GET", base + "/api/network", null, null).statusCode());
        assertEquals(401, http("GET", base + "/prometheus", "Bearer falsch", null).statusCode());
        assertEquals(200, http("GET", base + "/api/network", "Bearer geheim", null).statusCode());
        assertEquals(200, http("GET", base + "/health", null, null).statusCode());
        HttpResponse<String> preflight = http("OPTIONS", base + "/api/servers", "Bearer geheim", null);
        assertEquals(204, preflight.statusCode());
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    // ── InfluxDB-Push ─────────────────────────────────────────────────────────

    @Test
    void influxPushWritesLineProtocolEveryPollInterval() throws Exception {
        // With poll-interval 5, nothing is written after 4 proxy seconds, the first write happens
        // at second 5 and the second at second 10. The URI carries org and bucket with ns
        // precision, and the token goes in the "Token" Authorization scheme.
        start("influxdb-push.enabled", true, "influxdb-push.url", receiver.url(), "influxdb-push.org", "netz",
                "influxdb-push.bucket", "mc", "influxdb-push.token", "tok", "influxdb-push.poll-interval", 5);
        send(proxy, "lobby", LOBBY);
        proxy.advanceSeconds(4);
        assertEquals(0, receiver.received.size());
        proxy.advanceSeconds(1);

        WebhookReceiver.Request write = receiver.received.get(0);
        assertEquals("/api/v2/write?org=netz&bucket=mc&precision=ns", write.uri());
        assertEquals("Token tok", write.authorization());
        assertTrue(write.body().contains("melvavo,source=server,server=lobby tps=19.5000,mspt=12.2500")
                && write.body().contains("melvavo,source=network players_total=5i"), write.body());
        proxy.advanceSeconds(5);
        assertEquals(2, receiver.received.size());
    }

    // ── Discord ───────────────────────────────────────────────────────────────

    @Test
    void discordGetsServerAlertsChatAlertsAndTheDailyReport() throws Exception {
        // LocalTime.toString starts with "HH:mm", so substring(0, 5) turns 14:07:59.3 plus one
        // minute into "14:08". That puts the report time 0 to 60 seconds ahead, which the 121
        // seconds advanced below cover.
        start("discord.enabled", true, "discord.webhook-url", receiver.url() + "/discord",
                "discord.daily-report.time", LocalTime.now().plusMinutes(1).toString().substring(0, 5));
        // The LOBBY figures come first, so the alert post can show the lobby's 5 players.
        send(proxy, "lobby", LOBBY);
        send(proxy, "lobby", "{\"type\":\"ALERT\",\"alert_type\":\"TPS_CRITICAL\",\"severity\":\"CRITICAL\","
                + "\"message\":\"Kritisch niedrige TPS: 9,00\"}");
        send(proxy, "lobby", "{\"type\":\"CHAT_EVENT\",\"player\":\"Alex\",\"message\":\"kauft hier\",\"reason\":\"SPAM\"}");

        String posts = Hosts.posts(receiver);
        assertTrue(posts.contains("🔴 CRITICAL – TPS CRITICAL") && posts.contains("\"color\":16711680")
                && posts.contains("\"value\":\"5 Spieler\""), posts);
        assertTrue(posts.contains("📢 Chat-Monitor – SPAM") && posts.contains("`kauft hier`"), posts);

        // Proxy time moves past the report time set above, so the daily report must appear among
        // the posts.
        proxy.advanceSeconds(121);
        assertTrue(Hosts.posts(receiver).contains("Täglicher Netzwerk-Statusbericht"));
        assertTrue(Hosts.posts(receiver).contains("🟢 lobby"));
    }

    @Test
    void dailyReportTimePassedTodayWaitsForTomorrow() throws Exception {
        // One minute back, truncated to the minute, is always already past today. After 121
        // seconds no post may arrive, and a single task must still be pending.
        start("discord.enabled", true, "discord.webhook-url", receiver.url(),
                "discord.daily-report.time", LocalTime.now().minusMinutes(1).toString().substring(0, 5));
        proxy.advanceSeconds(121);
        assertEquals(0, receiver.received.size());
        assertEquals(1, proxy.pendingTasks().size());
    }
}
