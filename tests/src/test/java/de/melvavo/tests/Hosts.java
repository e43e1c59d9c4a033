/*
 * Starts the plugin the way a server operator would. writeConfig takes a default YAML from the
 * built jar, applies dotted-path overrides and saves config.yml. spigot() then loads the jar into
 * a StandInServer, and proxy() copies the jar into a StandInProxy folder and starts it. The other
 * helpers read what the plugin produced: http() calls the REST API, posts() collects webhook
 * bodies, and sql()/rows() open a fresh MariaDB connection for each call, using the melvavo
 * account that spigot() writes into the config.
 */
package de.melvavo.tests;

import de.melvavo.stubs.StandInProxy;
import de.melvavo.stubs.StandInServer;
import de.melvavo.stubs.WebhookReceiver;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Startet die Stand-in-Hosts mit dem gebauten Jar, wie ein Serverbetreiber, und liest MariaDB und HTTP. */
final class Hosts {

    /**
     * Resolved against the working directory, so the tests expect to run from the tests module
     * with the plugin module built beside it; writeConfig and proxy read this path, and spigot
     * passes it to loadPlugin.
     */
    static final File JAR = new File("../plugin/target/MelvaVo-1.2.0.jar");
    private static final String DB_URL = "jdbc:mysql://localhost:3306/melvavo";

    private Hosts() {}

    // ── Konfiguration ─────────────────────────────────────────────────────────

    /** Schreibt die Standard-Konfiguration aus dem Jar mit den Änderungen ("a.b.c" → Wert) in den Datenordner. */
    static void writeConfig(File dataFolder, String resource, Map<String, Object> changes) throws Exception {
        Map<String, Object> root;
        // The template is read straight from the jar so that the overrides start from the shipped
        // defaults; the loaded root map is then edited in place.
        try (JarFile jar = new JarFile(JAR); InputStream in = jar.getInputStream(jar.getEntry(resource))) {
            root = new Yaml().load(in);
        }
        // Each dotted path walks the tree key by key and creates any missing intermediate maps:
        // "worlds.world.thresholds.monsters-critical" descends through worlds, world and
        // thresholds, then sets monsters-critical. A path without a dot sets a top-level key. An
        // intermediate key that already holds a non-map value fails the cast.
        changes.forEach((path, value) -> {
            Map<String, Object> node = root;
            String[] keys = path.split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
                node = next;
            }
            node.put(keys[keys.length - 1], value);
        });
        dataFolder.mkdirs();
        // The output is named config.yml whichever resource served as the template, so proxy()
        // also leaves a config.yml in its folder.
        try (Writer out = Files.newBufferedWriter(new File(dataFolder, "config.yml").toPath())) {
            new Yaml().dump(root, out);
        }
    }

    /**
     * Builds an ordered map from alternating key/value arguments: with("a", 1, "b.c", 2) gives
     * {a=1, b.c=2}. Keys must be Strings, an odd count fails on the missing value, and a repeated
     * key keeps its last value.
     */
    static Map<String, Object> with(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    // ── Spigot/Paper ──────────────────────────────────────────────────────────

    static final class Spigot {
        final StandInServer server;
        final JavaPlugin plugin;

        Spigot(StandInServer server, JavaPlugin plugin) {
            this.server = server;
            this.plugin = plugin;
        }

        /** Konsolenbefehl; liefert, was die Konsole dabei erhalten hat, ohne Farbcodes. */
        String console(String line) {
            // Only messages added after this count are returned, so output from earlier commands
            // is left out.
            int before = server.console.messages.size();
            server.dispatch(server.console, line);
            // One tick runs after the dispatch, before the new messages are collected.
            server.tick(1);
            // The pattern drops each section sign together with the character after it, which is
            // the Minecraft colour-code form.
            return String.join("\n", server.console.messages.subList(before, server.console.messages.size()))
                    .replaceAll("§.", "");
        }

        String log() { return String.join("\n", server.log); }
    }

    /** Server mit den Welten world und world_nether, Datenbank melvavo, ohne Startverzögerung der Alerts. */
    static Spigot spigot(File dir, Map<String, Object> changes) throws Exception {
        // The defaults come first and putAll lets the caller's entries override them; for example,
        // startup-check-delay-minutes 5 replaces 0.
        Map<String, Object> all = with("database.username", "melvavo", "database.password", "melvavo",
                "general.startup-check-delay-minutes", 0);
        all.putAll(changes);
        // The config is written before the server exists, so it is already in place when the
        // plugin is loaded from the jar.
        writeConfig(new File(dir, "MelvaVo"), "config.yml", all);
        StandInServer server = new StandInServer("test", dir);
        server.addWorld("world", World.Environment.NORMAL);
        server.addWorld("world_nether", World.Environment.NETHER);
        return new Spigot(server, server.loadPlugin(JAR));
    }

    // ── BungeeCord ────────────────────────────────────────────────────────────

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Proxy mit dem Jar im Plug-in-Ordner; die REST API läuft auf einem freien Port auf 127.0.0.1. */
    static StandInProxy proxy(File dir, int port, Map<String, Object> changes) throws Exception {
        Map<String, Object> all = with("rest-api.port", port, "rest-api.host", "127.0.0.1");
        all.putAll(changes);
        writeConfig(new File(dir, "MelvaVo"), "bungee-config.yml", all);
        // Files.copy throws if the target already exists, so each proxy needs a fresh directory.
        Files.copy(JAR.toPath(), new File(dir, JAR.getName()).toPath());
        StandInProxy proxy = new StandInProxy(dir);
        proxy.start();
        return proxy;
    }

    static void send(StandInProxy proxy, String server, String json) {
        proxy.receivePluginMessage(server, "melvavo:data", json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static HttpResponse<String> http(String method, String url, String auth, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (auth != null) b.header("Authorization", auth);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Alle Discord-Embeds, die der Empfänger erhalten hat, als JSON-Text. */
    static String posts(WebhookReceiver receiver) {
        return String.join("\n", receiver.received.stream().map(WebhookReceiver.Request::body).toList());
    }

    // ── MariaDB ───────────────────────────────────────────────────────────────

    static void resetDatabase() throws Exception {
        // Dropping these five tables lets the next plugin start create them anew.
        sql("DROP TABLE IF EXISTS server_metrics, world_metrics, entity_metrics, alert_history, report_history");
    }

    static void sql(String statement) throws Exception {
        // Each call opens and closes its own connection, so separate statements never share a
        // transaction.
        try (Connection c = DriverManager.getConnection(DB_URL, "melvavo", "melvavo"); Statement s = c.createStatement()) {
            s.execute(statement);
        }
    }

    /** Die erste Spalte jeder Zeile als Text. */
    static List<String> rows(String query) throws Exception {
        // Only column 1 is read, and a SQL NULL in it comes back as a null entry.
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(DB_URL, "melvavo", "melvavo");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }
}
