/*
 * Runs an embedded JDK HTTP server that publishes the proxy's per-server and network-wide metrics
 * from the plugin's data store in several text and JSON formats. start() binds host and port from
 * the config, registers one context per enabled format and serves requests on a four-thread pool;
 * stop() tears both down. Each handler except /health first passes through checkAuth and then
 * builds its body fresh from the data store. Every reply goes through sendResponse, which adds
 * CORS headers and answers OPTIONS requests with an empty 204.
 */
package de.melvavo.bungee.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.melvavo.bungee.BungeePlugin;
import de.melvavo.bungee.models.ServerData;
import de.melvavo.libs.gson.Gson;
import de.melvavo.libs.gson.GsonBuilder;
import de.melvavo.libs.gson.JsonArray;
import de.melvavo.libs.gson.JsonElement;
import de.melvavo.libs.gson.JsonObject;
import de.melvavo.libs.gson.JsonParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Embedded HTTP server that exposes MelvaVo metrics in formats consumable
 * by the various Grafana data-source plugins:
 *
 *   • Prometheus text format
 *   • SimpleJSON REST API (root, /search, /query)
 *   • InfluxDB line-protocol endpoint (/metrics)
 *   • Custom JSON API (/network, /servers, /performance, /entities)
 *   • /health           – Simple health check (always unauthenticated)
 *
 * The endpoint prefixes come from the plugin configuration.
 */
public class GrafanaApiServer {

    private final BungeePlugin plugin;
    /**
     * Null until start() has created the server; stop() uses that null to skip shutdown when start
     * was never called or creation failed.
     */
    private HttpServer server;
    /**
     * Created in start() and handed to the server, so up to four handlers can run at once and read
     * the data store concurrently.
     */
    private ExecutorService executor;
    /**
     * One Gson instance is shared by all handler threads, which Gson allows; pretty printing makes
     * every JSON reply multi-line.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static final String CONTENT_TYPE_JSON = "application/json";

    public GrafanaApiServer(BungeePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        try {
            // Port and host both come from the config; a backlog of 0 lets the system choose its
            // default queue length.
            int port = plugin.getBungeeConfig().getRestApiPort();
            server = HttpServer.create(new InetSocketAddress(
                plugin.getBungeeConfig().getRestApiHost(), port), 0);

            // Contexts and the executor are attached before server.start(), since the JDK server
            // takes its executor setting only before it starts.
            registerEndpoints();
            executor = Executors.newFixedThreadPool(4);
            server.setExecutor(executor);
            server.start();

            plugin.getLogger().info("REST API gestartet auf Port " + port);
            logActiveEndpoints();
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                "REST API konnte nicht gestartet werden: " + e.getMessage(), e);
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for running exchanges, then the pool
            // is shut down so its threads can exit.
            server.stop(0);
            executor.shutdown();
            plugin.getLogger().info("REST API gestoppt.");
        }
    }

    // ─── Endpoint registration ───────────────────────────────────────────────

    private void registerEndpoints() {
        // Always available
        server.createContext("/health", this::handleHealth);

        // The JDK server routes each request to the registered context with the longest matching
        // path prefix, so sub-paths of an endpoint also reach its handler.
        if (plugin.getBungeeConfig().isPrometheusEnabled()) {
            String ep = plugin.getBungeeConfig().getPrometheusEndpoint();
            server.createContext(ep, this::handlePrometheus);
            plugin.getLogger().info("  → Prometheus: " + ep);
        }

        if (plugin.getBungeeConfig().isSimpleJsonEnabled()) {
            String ep = plugin.getBungeeConfig().getSimpleJsonEndpoint();
            // With ep "/simplejson", "/simplejson/search" and "/simplejson/query" go to their own
            // handlers by longest-prefix match, and any other path under ep lands on the root
            // handler.
            server.createContext(ep,           this::handleSimpleJson);
            server.createContext(ep + "/search", this::handleSimpleJsonSearch);
            server.createContext(ep + "/query",  this::handleSimpleJsonQuery);
            plugin.getLogger().info("  → SimpleJSON: " + ep);
        }

        if (plugin.getBungeeConfig().isInfluxEnabled()) {
            String ep = plugin.getBungeeConfig().getInfluxEndpoint();
            // The InfluxDB data is served only under ep + "/metrics"; ep itself has no context.
            server.createContext(ep + "/metrics", this::handleInflux);
            plugin.getLogger().info("  → InfluxDB: " + ep + "/metrics");
        }

        if (plugin.getBungeeConfig().isJsonApiEnabled()) {
            String ep = plugin.getBungeeConfig().getJsonApiEndpoint();
            server.createContext(ep + "/network",     this::handleJsonNetwork);
            server.createContext(ep + "/servers",     this::handleJsonServers);
            server.createContext(ep + "/performance", this::handleJsonPerformance);
            server.createContext(ep + "/entities",    this::handleJsonEntities);
            plugin.getLogger().info("  → JSON API: " + ep + "/{network,servers,performance,entities}");
        }
    }

    /**
     * Prints ready-to-copy URLs with a literal HOST placeholder; the JSON API has no entry here
     * and is logged only during registration.
     */
    private void logActiveEndpoints() {
        int port = plugin.getBungeeConfig().getRestApiPort();
        plugin.getLogger().info("Grafana-Datasource URLs:");
        if (plugin.getBungeeConfig().isPrometheusEnabled())
            plugin.getLogger().info("  Prometheus: http://HOST:" + port
                + plugin.getBungeeConfig().getPrometheusEndpoint());
        if (plugin.getBungeeConfig().isSimpleJsonEnabled())
            plugin.getLogger().info("  SimpleJSON: http://HOST:" + port
                + plugin.getBungeeConfig().getSimpleJsonEndpoint());
        if (plugin.getBungeeConfig().isInfluxEnabled())
            plugin.getLogger().info("  InfluxDB:   http://HOST:" + port
                + plugin.getBungeeConfig().getInfluxEndpoint() + "/metrics");
    }

    // ─── Health ──────────────────────────────────────────────────────────────

    private void handleHealth(HttpExchange ex) throws IOException {
        // Never calls checkAuth, so it answers without a key; player and server counts come
        // straight from the data store.
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok");
        r.addProperty("plugin", "BungeePlugin");
        r.addProperty("version", plugin.getDescription().getVersion());
        r.addProperty("online_servers", plugin.getDataStore().getOnlineServerCount());
        r.addProperty("total_players",  plugin.getDataStore().getTotalOnlinePlayers());
        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(r));
    }

    // ─── Prometheus format ───────────────────────────────────────────────────

    private void handlePrometheus(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;

        StringBuilder sb = new StringBuilder();

        // Writes HELP and TYPE lines for all eleven families first, so they appear even when no
        // server is online; the per-type entity metrics built further down get none.
        appendPrometheusHelp(sb, "melvavo_tps",            "gauge", "Current TPS of the sub-server");
        appendPrometheusHelp(sb, "melvavo_mspt",           "gauge", "Current MSPT of the sub-server in ms");
        appendPrometheusHelp(sb, "melvavo_ram_used_mb",    "gauge", "RAM used in megabytes");
        appendPrometheusHelp(sb, "melvavo_ram_max_mb",     "gauge", "Max RAM in megabytes");
        appendPrometheusHelp(sb, "melvavo_ram_percent",    "gauge", "RAM usage in percent");
        appendPrometheusHelp(sb, "melvavo_online_players", "gauge", "Online players on this sub-server");
        appendPrometheusHelp(sb, "melvavo_loaded_chunks",  "gauge", "Loaded chunks");
        appendPrometheusHelp(sb, "melvavo_entities_total", "gauge", "Total entity count across all worlds");
        appendPrometheusHelp(sb, "melvavo_network_players_total", "gauge", "Total players across all servers");
        appendPrometheusHelp(sb, "melvavo_network_tps_avg","gauge", "Average TPS across all servers");
        appendPrometheusHelp(sb, "melvavo_network_tps_min","gauge", "Lowest TPS across all servers");

        // One millisecond timestamp is taken per scrape and attached to every sample, so all lines
        // of a response carry the same time.
        long timestamp = Instant.now().toEpochMilli();

        // Network-level aggregates
        sb.append(String.format("melvavo_network_players_total %d %d%n",
            plugin.getDataStore().getTotalOnlinePlayers(), timestamp));
        // Locale.ROOT forces a dot as decimal separator, e.g. 19.5 becomes "19.5000" instead of a
        // comma form under a German default locale.
        sb.append(String.format(Locale.ROOT, "melvavo_network_tps_avg %.4f %d%n",
            plugin.getDataStore().getNetworkAverageTps(), timestamp));
        sb.append(String.format(Locale.ROOT, "melvavo_network_tps_min %.4f %d%n",
            plugin.getDataStore().getLowestTps(), timestamp));

        // Per-server metrics
        for (ServerData data : plugin.getDataStore().getAll()) {
            // Offline servers export nothing; only the network aggregates above account for the
            // whole network.
            if (!data.isOnline()) continue;
            // For a server named "lobby" this yields server="lobby", which each per-server sample
            // puts inside its braces.
            String label = "server=\"" + data.getServerName() + "\"";

            sb.append(String.format(Locale.ROOT, "melvavo_tps{%s} %.4f %d%n",            label, data.getTps(),            timestamp));
            sb.append(String.format(Locale.ROOT, "melvavo_mspt{%s} %.4f %d%n",           label, data.getMspt(),           timestamp));
            sb.append(String.format("melvavo_ram_used_mb{%s} %d %d%n",      label, data.getRamUsedMb(),      timestamp));
            sb.append(String.format("melvavo_ram_max_mb{%s} %d %d%n",       label, data.getRamMaxMb(),       timestamp));
            sb.append(String.format(Locale.ROOT, "melvavo_ram_percent{%s} %.2f %d%n",    label, data.getRamPercent(),     timestamp));
            sb.append(String.format("melvavo_online_players{%s} %d %d%n",   label, data.getOnlinePlayers(),  timestamp));
            sb.append(String.format("melvavo_loaded_chunks{%s} %d %d%n",    label, data.getLoadedChunks(),   timestamp));
            sb.append(String.format("melvavo_entities_total{%s} %d %d%n",   label, data.getTotalEntities(),  timestamp));

            // Per-world / per-entity-type metrics
            for (Map.Entry<String, Map<String, Integer>> worldEntry : data.getEntityData().entrySet()) {
                // Extends the server label, e.g. server="lobby",world="world", so each entity
                // sample is keyed by server and world.
                String worldLabel = label + ",world=\"" + worldEntry.getKey() + "\"";
                for (Map.Entry<String, Integer> entityEntry : worldEntry.getValue().entrySet()) {
                    // The entity type becomes part of the metric name: type "zombie" with count 12
                    // gives melvavo_entities_zombie{server="lobby",world="world"} 12 followed by
                    // the timestamp.
                    sb.append(String.format("melvavo_entities_%s{%s} %d %d%n",
                        entityEntry.getKey(), worldLabel, entityEntry.getValue(), timestamp));
                }
            }
        }

        // The version=0.0.4 parameter marks the body as Prometheus text exposition format.
        sendResponse(ex, 200, "text/plain; version=0.0.4; charset=utf-8", sb.toString());
    }

    /**
     * Emits the two comment lines Prometheus reads for one metric family: its description and its
     * type.
     */
    private void appendPrometheusHelp(StringBuilder sb, String name, String type, String help) {
        sb.append("# HELP ").append(name).append(" ").append(help).append("\n");
        sb.append("# TYPE ").append(name).append(" ").append(type).append("\n");
    }

    // ─── SimpleJSON API ──────────────────────────────────────────────────────

    /**
     * SimpleJSON root endpoint; answers with a plain JSON string saying the API is ready.
     */
    private void handleSimpleJson(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        // The body is a bare JSON string literal, hence the escaped quotes.
        sendResponse(ex, 200, CONTENT_TYPE_JSON, "\"MelvaVo SimpleJSON API ready\"");
    }

    /**
     * SimpleJSON search endpoint; returns the list of available metric names.
     */
    private void handleSimpleJsonSearch(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;

        // Names listed here are the ones resolveTarget understands; servers add five names each,
        // though resolveTarget also accepts ram_used_mb and loaded_chunks.
        JsonArray targets = new JsonArray();

        // Network metrics
        targets.add("network.players_total");
        targets.add("network.tps_avg");
        targets.add("network.tps_min");
        targets.add("network.ram_used_mb");

        // Per-server metrics
        for (ServerData data : plugin.getDataStore().getAll()) {
            String s = data.getServerName();
            targets.add(s + ".tps");
            targets.add(s + ".mspt");
            targets.add(s + ".ram_percent");
            targets.add(s + ".online_players");
            targets.add(s + ".entities_total");
        }

        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(targets));
    }

    /**
     * SimpleJSON query endpoint (POST only); returns one current datapoint
     * for each entry of the request's "targets" array.
     */
    private void handleSimpleJsonQuery(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        // Because sendResponse answers any OPTIONS request with 204, a CORS preflight to this path
        // gets 204 rather than this 405.
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            sendResponse(ex, 405, CONTENT_TYPE_JSON, "{\"error\":\"POST required\"}");
            return;
        }

        // Reads the whole request body into memory before parsing.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject req;
        try {
            // Malformed JSON is turned into null so it gets the same 400 reply as a body without a
            // targets array.
            req = gson.fromJson(body, JsonObject.class);
        } catch (JsonParseException e) {
            req = null;
        }
        // Pattern matching on instanceof both checks that "targets" is an array and binds it in
        // one step; a missing key or a non-array value yields null.
        JsonArray reqTargets = req != null && req.get("targets") instanceof JsonArray a ? a : null;
        if (reqTargets == null) {
            sendResponse(ex, 400, CONTENT_TYPE_JSON, "{\"error\":\"targets required\"}");
            return;
        }

        JsonArray response = new JsonArray();
        long now = Instant.now().toEpochMilli();

        // Each entry must be an object with a string "target", e.g. {"target":"lobby.tps"}; the
        // reply keeps the request's order.
        for (JsonElement targetEl : reqTargets) {
            String target = targetEl.getAsJsonObject().get("target").getAsString();
            // Unknown names resolve to 0.0, so each requested target still gets one series.
            double value  = resolveTarget(target);

            JsonObject series = new JsonObject();
            series.addProperty("target", target);

            JsonArray datapoints = new JsonArray();
            // Each datapoint is [value, timestamp_ms]
            JsonArray point = new JsonArray();
            // Only the current value is returned, stamped with the request time, so the series
            // always holds one point however large the requested time range.
            point.add(value);
            point.add(now);
            datapoints.add(point);

            series.add("datapoints", datapoints);
            response.add(series);
        }

        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(response));
    }

    /**
     * Maps a SimpleJSON metric name to its current value, returning 0.0 when the server or metric
     * is unknown.
     */
    private double resolveTarget(String target) {
        // Network-level
        switch (target) {
            // Network names are checked first, so a server literally named "network" can't be
            // reached with these four metric names.
            case "network.players_total": return plugin.getDataStore().getTotalOnlinePlayers();
            case "network.tps_avg":       return plugin.getDataStore().getNetworkAverageTps();
            case "network.tps_min":       return plugin.getDataStore().getLowestTps();
            case "network.ram_used_mb":   return plugin.getDataStore().getTotalRamUsedMb();
        }
        // Per-server: <servername>.<metric>
        String[] parts = target.split("\\.", 2);
        if (parts.length == 2) {
            // A null here means no server is stored under that name, which ends in the 0.0
            // fallback below.
            ServerData data = plugin.getDataStore().get(parts[0]);
            if (data != null) {
                // Integer metrics such as online_players widen to double through the switch
                // expression.
                return switch (parts[1]) {
                    case "tps"             -> data.getTps();
                    case "mspt"            -> data.getMspt();
                    case "ram_percent"     -> data.getRamPercent();
                    case "ram_used_mb"     -> data.getRamUsedMb();
                    case "online_players"  -> data.getOnlinePlayers();
                    case "entities_total"  -> data.getTotalEntities();
                    case "loaded_chunks"   -> data.getLoadedChunks();
                    default                -> 0.0;
                };
            }
        }
        return 0.0;
    }

    // ─── InfluxDB pull-based endpoint ────────────────────────────────────────

    /**
     * InfluxDB line-protocol output.
     *
     * Format: <measurement>,<tags> <fields> <timestamp_ns>
     */
    private void handleInflux(HttpExchange ex) throws IOException {
        // Lines follow the format measurement,tags fields timestamp, with integer fields suffixed
        // by "i" as line protocol requires.
        if (!checkAuth(ex)) return;

        StringBuilder sb = new StringBuilder();
        String measurement = plugin.getBungeeConfig().getInfluxMeasurement();
        // Line protocol defaults to nanosecond precision, so e.g. 1,000 ms becomes 1,000,000,000
        // ns.
        long timestampNs = Instant.now().toEpochMilli() * 1_000_000L; // ms → ns

        // Network-level line
        sb.append(String.format("%s,source=network ", measurement));
        sb.append(String.format("players_total=%di,",  plugin.getDataStore().getTotalOnlinePlayers()));
        sb.append(String.format(Locale.ROOT, "tps_avg=%.4f,",      plugin.getDataStore().getNetworkAverageTps()));
        sb.append(String.format(Locale.ROOT, "tps_min=%.4f,",      plugin.getDataStore().getLowestTps()));
        sb.append(String.format("ram_used_mb=%di,",   plugin.getDataStore().getTotalRamUsedMb()));
        // The last field has no trailing comma because the timestamp follows after a space.
        sb.append(String.format("online_servers=%di",  plugin.getDataStore().getOnlineServerCount()));
        sb.append(" ").append(timestampNs).append("\n");

        // Per-server lines
        for (ServerData data : plugin.getDataStore().getAll()) {
            if (!data.isOnline()) continue;
            // Spaces in tag values must be backslash-escaped, so "Lobby 1" becomes "Lobby\ 1".
            String serverTag = data.getServerName().replace(" ", "\\ ");

            sb.append(String.format("%s,source=server,server=%s ", measurement, serverTag));
            sb.append(String.format(Locale.ROOT, "tps=%.4f,",           data.getTps()));
            sb.append(String.format(Locale.ROOT, "mspt=%.4f,",          data.getMspt()));
            sb.append(String.format("ram_used_mb=%di,",    data.getRamUsedMb()));
            sb.append(String.format("ram_max_mb=%di,",     data.getRamMaxMb()));
            sb.append(String.format(Locale.ROOT, "ram_percent=%.2f,",   data.getRamPercent()));
            sb.append(String.format("online_players=%di,", data.getOnlinePlayers()));
            sb.append(String.format("loaded_chunks=%di,",  data.getLoadedChunks()));
            sb.append(String.format("entities_total=%di",  data.getTotalEntities()));
            sb.append(" ").append(timestampNs).append("\n");

            // Per-world entity lines
            for (Map.Entry<String, Map<String, Integer>> worldEntry : data.getEntityData().entrySet()) {
                String worldTag = worldEntry.getKey().replace(" ", "\\ ");
                sb.append(String.format("%s,source=entities,server=%s,world=%s ",
                    measurement, serverTag, worldTag));
                Map<String, Integer> entities = worldEntry.getValue();
                List<String> fields = new ArrayList<>();
                // Builds one field per entity type, e.g. zombie=12i and creeper=3i, joined with
                // commas on a single line per world.
                entities.forEach((k, v) -> fields.add(k + "=" + v + "i"));
                sb.append(String.join(",", fields));
                sb.append(" ").append(timestampNs).append("\n");
            }
        }

        sendResponse(ex, 200, "text/plain; charset=utf-8", sb.toString());
    }

    // ─── Custom JSON API ─────────────────────────────────────────────────────

    private void handleJsonNetwork(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        // Unlike the other JSON endpoints, this one aggregates over all servers and returns a
        // single object.
        JsonObject r = new JsonObject();
        r.addProperty("total_players",    plugin.getDataStore().getTotalOnlinePlayers());
        r.addProperty("online_servers",   plugin.getDataStore().getOnlineServerCount());
        // total_servers counts every stored server, while online_servers counts only those marked
        // online.
        r.addProperty("total_servers",    plugin.getDataStore().getServerCount());
        r.addProperty("network_tps_avg",  plugin.getDataStore().getNetworkAverageTps());
        r.addProperty("network_tps_min",  plugin.getDataStore().getLowestTps());
        r.addProperty("ram_used_mb",      plugin.getDataStore().getTotalRamUsedMb());
        r.addProperty("ram_max_mb",       plugin.getDataStore().getTotalRamMaxMb());
        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(r));
    }

    private void handleJsonServers(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        JsonArray arr = new JsonArray();
        // Offline servers are included with "online": false and whatever values were last stored.
        for (ServerData data : plugin.getDataStore().getAll()) {
            JsonObject s = new JsonObject();
            s.addProperty("name",           data.getServerName());
            s.addProperty("online",         data.isOnline());
            s.addProperty("tps",            data.getTps());
            s.addProperty("mspt",           data.getMspt());
            s.addProperty("ram_used_mb",    data.getRamUsedMb());
            s.addProperty("ram_max_mb",     data.getRamMaxMb());
            s.addProperty("ram_percent",    data.getRamPercent());
            s.addProperty("online_players", data.getOnlinePlayers());
            s.addProperty("loaded_chunks",  data.getLoadedChunks());
            s.addProperty("entities_total", data.getTotalEntities());
            // last_update is left out instead of being written as null when no update has been
            // recorded.
            if (data.getLastUpdate() != null)
                s.addProperty("last_update", data.getLastUpdate().toString());
            arr.add(s);
        }
        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(arr));
    }

    private void handleJsonPerformance(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        JsonObject r = new JsonObject();
        // The result is an object keyed by server name, e.g. {"lobby":{"tps":20.0,...}}, holding
        // only online servers.
        for (ServerData data : plugin.getDataStore().getAll()) {
            if (!data.isOnline()) continue;
            JsonObject perf = new JsonObject();
            perf.addProperty("tps",            data.getTps());
            perf.addProperty("mspt",           data.getMspt());
            perf.addProperty("ram_used_mb",    data.getRamUsedMb());
            perf.addProperty("ram_max_mb",     data.getRamMaxMb());
            perf.addProperty("ram_percent",    data.getRamPercent());
            perf.addProperty("online_players", data.getOnlinePlayers());
            r.add(data.getServerName(), perf);
        }
        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(r));
    }

    private void handleJsonEntities(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        JsonObject r = new JsonObject();
        for (ServerData data : plugin.getDataStore().getAll()) {
            if (!data.isOnline()) continue;
            JsonObject serverObj = new JsonObject();
            for (Map.Entry<String, Map<String, Integer>> world : data.getEntityData().entrySet()) {
                JsonObject worldObj = new JsonObject();
                // Each Integer count goes in under its entity type name through
                // addProperty(String, Number); a server without worlds ends up as an empty object.
                world.getValue().forEach(worldObj::addProperty);
                serverObj.add(world.getKey(), worldObj);
            }
            r.add(data.getServerName(), serverObj);
        }
        sendResponse(ex, 200, CONTENT_TYPE_JSON, gson.toJson(r));
    }

    // ─── Auth ────────────────────────────────────────────────────────────────

    private boolean checkAuth(HttpExchange ex) throws IOException {
        String key = plugin.getBungeeConfig().getRestApiKey();
        // An unset, empty or still-placeholder key means every request passes.
        if (key == null || key.isEmpty() || key.equals("YOUR_SECURE_API_KEY")) {
            return true; // auth disabled
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The header must match exactly, case included: with key "abc" only "Bearer abc" is
        // accepted.
        if (auth != null && auth.equals("Bearer " + key)) {
            return true;
        }
        // The 401 is sent here, so a caller only needs to return when this yields false.
        sendResponse(ex, 401, CONTENT_TYPE_JSON, "{\"error\":\"Unauthorized\"}");
        return false;
    }

    // ─── Response helper ─────────────────────────────────────────────────────

    private void sendResponse(HttpExchange ex, int code, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders, because that call sends them.
        ex.getResponseHeaders().set("Content-Type", contentType);
        // CORS headers
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization, Content-Type");

        // Applies to every reply, including 401 and 405: any OPTIONS request gets 204 with the
        // CORS headers and no body.
        if (ex.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
            // A length of -1 tells the JDK server that no body follows.
            ex.sendResponseHeaders(204, -1);
            return;
        }

        // The exact byte count is sent as Content-Length; a UTF-8 character such as "ü" takes two
        // bytes, so the string length would not do.
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the body stream completes the exchange, so it is done in try-with-resources even
        // when the write fails.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
