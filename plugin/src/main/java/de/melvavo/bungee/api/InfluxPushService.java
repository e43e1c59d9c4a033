/*
 * Every poll interval, this collects metrics for each online backend server and one network-wide
 * summary from the plugin's data store. It formats them as InfluxDB Line Protocol and POSTs them
 * to the InfluxDB v2 write endpoint. start() schedules push() on the proxy scheduler, and stop()
 * cancels that schedule. Each run builds the body with buildLineProtocol() and sends it with the
 * configured org, bucket and token. HTTP results and connection errors are only logged, never
 * rethrown.
 */
package de.melvavo.bungee.api;

import de.melvavo.bungee.BungeePlugin;
import de.melvavo.bungee.models.ServerData;
import de.melvavo.libs.okhttp3.MediaType;
import de.melvavo.libs.okhttp3.OkHttpClient;
import de.melvavo.libs.okhttp3.Request;
import de.melvavo.libs.okhttp3.RequestBody;
import de.melvavo.libs.okhttp3.Response;

import java.io.IOException;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.scheduler.ScheduledTask;

/**
 * Pusht Line-Protocol-Daten nach InfluxDB v2.
 * Nutzt shadete OkHttp aus dem Paket de.melvavo.libs.okhttp3.
 */
public class InfluxPushService {

    private final BungeePlugin plugin;
    /**
     * One client with 5-second connect, write and read timeouts is shared by every push run.
     */
    private final OkHttpClient httpClient;
    private ScheduledTask task;

    public InfluxPushService(BungeePlugin plugin) {
        this.plugin = plugin;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    public void start() {
        int interval = plugin.getBungeeConfig().getPollInterval();
        // The interval is both the initial delay and the period, so with 10 seconds the first push
        // happens 10 seconds after start() and then every 10 seconds.
        task = plugin.getProxy().getScheduler().schedule(
                plugin, this::push, interval, interval, TimeUnit.SECONDS);
        plugin.getLogger().info("InfluxDB Push-Service gestartet (Intervall: " + interval + "s)");
    }

    public void stop() {
        // The null check covers stop() being called without a prior start(); the field still holds
        // the cancelled task afterwards.
        if (task != null) task.cancel();
    }

    // ── Push ─────────────────────────────────────────────────────────────────

    private void push() {
        String body = buildLineProtocol();
        if (body.isEmpty()) return;

        // precision=ns tells InfluxDB that the trailing timestamps are nanoseconds, matching the
        // value built in buildLineProtocol().
        String url = plugin.getBungeeConfig().getInfluxPushUrl()
                + "/api/v2/write?org=" + plugin.getBungeeConfig().getInfluxPushOrg()
                + "&bucket=" + plugin.getBungeeConfig().getInfluxPushBucket()
                + "&precision=ns";
        String token = plugin.getBungeeConfig().getInfluxPushToken();

        RequestBody requestBody = RequestBody.create(body, MediaType.get("text/plain; charset=utf-8"));

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Token " + token)
                .post(requestBody)
                .build();

        // execute() blocks the scheduler thread until the response arrives or a timeout hits, and
        // try-with-resources closes the response in both branches; non-2xx codes and IOExceptions
        // are logged as warnings and swallowed, so a failure affects only that run.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                plugin.getLogger().warning("InfluxDB Push fehlgeschlagen: HTTP " + response.code());
            } else {
                plugin.debug("InfluxDB Push erfolgreich (" + body.lines().count() + " Zeilen)");
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "InfluxDB Push Verbindungsfehler: " + e.getMessage());
        }
    }

    // ── Line Protocol ────────────────────────────────────────────────────────

    private String buildLineProtocol() {
        StringBuilder sb = new StringBuilder();
        String measurement = plugin.getBungeeConfig().getInfluxMeasurement();
        // Epoch milliseconds times 1,000,000 give nanoseconds, e.g. 1_700_000_000_123 ms becomes
        // 1_700_000_000_123_000_000; all lines of one run share this timestamp.
        long ts = Instant.now().toEpochMilli() * 1_000_000L;

        for (ServerData data : plugin.getDataStore().getAll()) {
            // Offline servers get no per-server line.
            if (!data.isOnline()) continue;
            // Line Protocol needs spaces in tag values escaped with a backslash, e.g. server
            // "Lobby 1" becomes tag Lobby\ 1.
            String serverTag = data.getServerName().replace(" ", "\\ ");
            // Locale.ROOT: Line Protocol verlangt einen Punkt als Dezimaltrenner
            sb.append(measurement).append(",source=server,server=").append(serverTag).append(" ")
              .append(String.format(Locale.ROOT,
                      "tps=%.4f,mspt=%.4f,ram_used_mb=%di,ram_max_mb=%di,ram_percent=%.2f," +
                      "online_players=%di,loaded_chunks=%di,entities_total=%di",
                      data.getTps(), data.getMspt(),
                      data.getRamUsedMb(), data.getRamMaxMb(), data.getRamPercent(),
                      data.getOnlinePlayers(), data.getLoadedChunks(), data.getTotalEntities()
              ))
              .append(" ").append(ts).append("\n");
        }

        // Netzwerk-Gesamtsicht
        sb.append(measurement).append(",source=network ")
          .append(String.format(Locale.ROOT,
                  "players_total=%di,tps_avg=%.4f,tps_min=%.4f,ram_used_mb=%di,online_servers=%di",
                  plugin.getDataStore().getTotalOnlinePlayers(),
                  plugin.getDataStore().getNetworkAverageTps(),
                  plugin.getDataStore().getLowestTps(),
                  plugin.getDataStore().getTotalRamUsedMb(),
                  plugin.getDataStore().getOnlineServerCount()
          ))
          .append(" ").append(ts).append("\n");

        return sb.toString();
    }
}
