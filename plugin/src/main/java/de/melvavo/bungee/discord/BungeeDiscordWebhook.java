/*
 * Builds Discord webhook embeds for server alerts, chat-monitor alerts and a daily network report,
 * using current data-store values, and posts them as JSON. Each public sender composes an embed
 * with buildEmbed() and field(), attaches a fields array, and passes it to send(). send() wraps
 * the embed in a payload with the configured bot name and optional avatar and posts it
 * asynchronously on the proxy scheduler. scheduleDailyReport() registers sendDailyReport() to
 * repeat every 24 hours, starting at the configured clock time. Delivery failures are only logged.
 */
package de.melvavo.bungee.discord;

import de.melvavo.bungee.BungeePlugin;
import de.melvavo.bungee.models.ServerData;
import de.melvavo.libs.gson.JsonArray;
import de.melvavo.libs.gson.JsonObject;
import de.melvavo.libs.okhttp3.MediaType;
import de.melvavo.libs.okhttp3.OkHttpClient;
import de.melvavo.libs.okhttp3.Request;
import de.melvavo.libs.okhttp3.RequestBody;
import de.melvavo.libs.okhttp3.Response;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Sendet Discord-Alarme und automatische Berichte für das BungeeCord-Netzwerk.
 * Nutzt de.melvavo.libs.gson und de.melvavo.libs.okhttp3.
 */
public class BungeeDiscordWebhook {

    private final BungeePlugin plugin;
    private final OkHttpClient httpClient;

    /**
     * Day.month.year with 24-hour time; used for every timestamp field, taken from
     * LocalDateTime.now() in the proxy's default zone.
     */
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    public BungeeDiscordWebhook(BungeePlugin plugin) {
        this.plugin = plugin;
        // 10-second connect, write and read timeouts on one client shared by all webhook posts.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    // ── Server-Alarme ────────────────────────────────────────────────────────

    public void sendServerAlert(String serverName, String alertType, String severity, String message) {
        // Any severity other than exactly CRITICAL or WARNING, including another letter case,
        // falls back to the info color and the blue emoji.
        int color = switch (severity) {
            case "CRITICAL" -> plugin.getBungeeConfig().getColorCritical();
            case "WARNING"  -> plugin.getBungeeConfig().getColorWarning();
            default         -> plugin.getBungeeConfig().getColorInfo();
        };
        String emoji = severity.equals("CRITICAL") ? "🔴" : severity.equals("WARNING") ? "🟡" : "🔵";

        // Underscores in the alert type become spaces, so type LOW_TPS with severity WARNING gives
        // a title ending in "WARNING – LOW TPS".
        JsonObject embed = buildEmbed(emoji + " " + severity + " – " + alertType.replace("_", " "), message, color);
        JsonArray fields = new JsonArray();
        fields.add(field("🖥 Server",   serverName, true));
        fields.add(field("🕐 Zeitpunkt", LocalDateTime.now().format(DT), true));

        // When the data store knows no server by this name, the four metric fields are left out
        // and the embed carries only server, time and network totals.
        ServerData data = plugin.getDataStore().get(serverName);
        if (data != null) {
            fields.add(field("⚡ TPS",  String.format("%.2f", data.getTps()), true));
            fields.add(field("⏱ MSPT", String.format("%.2f ms", data.getMspt()), true));
            fields.add(field("💾 RAM",  data.getRamUsedMb() + " MB / " + data.getRamMaxMb() + " MB", true));
            fields.add(field("👥 Online", data.getOnlinePlayers() + " Spieler", true));
        }
        // inline=false puts the network summary on its own row below the inline fields.
        fields.add(field("🌐 Netzwerk gesamt",
                plugin.getDataStore().getTotalOnlinePlayers() + " Spieler | " +
                        plugin.getDataStore().getOnlineServerCount() + " Server online",
                false));
        embed.add("fields", fields);
        send(embed);
    }

    // ── Chat-Alarme ──────────────────────────────────────────────────────────

    public void sendChatAlert(String serverName, String playerName, String message, String reason) {
        // Only reason SPAM gets the megaphone emoji; every other reason gets the warning sign.
        String emoji = reason.equals("SPAM") ? "📢" : "⚠️";
        String title = emoji + " Chat-Monitor – " + reason;
        String desc  = "Verdächtige Chat-Aktivität erkannt.";

        JsonObject embed = buildEmbed(title, desc, plugin.getBungeeConfig().getColorWarning());
        JsonArray fields = new JsonArray();
        fields.add(field("🖥 Server",  serverName, true));
        fields.add(field("👤 Spieler", playerName, true));
        // Backticks make Discord render the chat message as inline code.
        fields.add(field("💬 Nachricht", "`" + message + "`", false));
        fields.add(field("🔍 Grund",   reason, true));
        fields.add(field("🕐 Zeit",    LocalDateTime.now().format(DT), true));
        embed.add("fields", fields);
        send(embed);
    }

    // ── Täglicher Netzwerk-Bericht ───────────────────────────────────────────

    public void scheduleDailyReport() {
        String timeStr = plugin.getBungeeConfig().getDailyReportTime();
        try {
            // The pattern expects two-digit hours and minutes, so "8:00" fails to parse, jumps to
            // the catch below and schedules nothing.
            LocalTime reportTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
            LocalTime now = LocalTime.now();
            // If the report time is still ahead today, the gap is used as is; otherwise the zero
            // or negative gap is moved one day forward. Example: at 22:00 with report time 08:00,
            // -50400 + 86400 = 36000 seconds, i.e. 10 hours; an exactly equal time is scheduled
            // for the next day.
            long secondsUntil = now.isBefore(reportTime)
                    ? now.until(reportTime, ChronoUnit.SECONDS)
                    : now.until(reportTime, ChronoUnit.SECONDS) + 86400L;

            plugin.getProxy().getScheduler().schedule(plugin, this::sendDailyReport,
                    secondsUntil, 86400L, TimeUnit.SECONDS);
            plugin.getLogger().info("Täglicher Discord-Report geplant für " + timeStr);
        } catch (Exception e) {
            plugin.getLogger().warning("Ungültige Report-Zeit: " + timeStr);
        }
    }

    /**
     * Public, so it can also be triggered outside the schedule; it reads the data store at call
     * time.
     */
    public void sendDailyReport() {
        JsonObject embed = buildEmbed(
                "📊 Täglicher Netzwerk-Statusbericht",
                "Automatischer Tagesbericht für das gesamte Minecraft-Netzwerk.",
                plugin.getBungeeConfig().getColorInfo()
        );

        JsonArray fields = new JsonArray();

        // Netzwerk-Übersicht
        fields.add(field("🌐 Netzwerk-Überblick",
                "Online: **" + plugin.getDataStore().getTotalOnlinePlayers() + " Spieler**\n" +
                        "Server: " + plugin.getDataStore().getOnlineServerCount() + "/" +
                        plugin.getDataStore().getServerCount() + " online\n" +
                        "Ø TPS: " + String.format("%.2f", plugin.getDataStore().getNetworkAverageTps()) + "\n" +
                        "Min TPS: " + String.format("%.2f", plugin.getDataStore().getLowestTps()) + "\n" +
                        "RAM gesamt: " + plugin.getDataStore().getTotalRamUsedMb() + " MB / " +
                        plugin.getDataStore().getTotalRamMaxMb() + " MB",
                false));

        // Pro Server
        for (ServerData data : plugin.getDataStore().getAll()) {
            // Offline servers stay listed, with a red marker and "Offline" text instead of
            // metrics.
            String status = data.isOnline() ? "🟢" : "🔴";
            String content;
            if (data.isOnline()) {
                content = "TPS: **" + String.format("%.2f", data.getTps()) + "** | MSPT: " +
                        String.format("%.2f", data.getMspt()) + "ms\n" +
                        "RAM: " + data.getRamUsedMb() + "/" + data.getRamMaxMb() + " MB | " +
                        "Spieler: " + data.getOnlinePlayers() + "\n" +
                        "Entities: " + data.getTotalEntities() + " | Chunks: " + data.getLoadedChunks();
            } else {
                content = "❌ Offline";
            }
            fields.add(field(status + " " + data.getServerName(), content, false));
        }

        // inline=false keeps the creation timestamp on its own row after the per-server fields.
        fields.add(field("🕐 Erstellt", LocalDateTime.now().format(DT), false));

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "MelvaVo Network Monitoring");
        embed.add("footer", footer);
        embed.add("fields", fields);

        send(embed);
    }

    // ── Hilfs-Methoden ───────────────────────────────────────────────────────

    private JsonObject buildEmbed(String title, String description, int color) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        return embed;
    }

    private JsonObject field(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        // Empty values are replaced with "N/A", so no field is sent with an empty value.
        f.addProperty("value", value.isEmpty() ? "N/A" : value);
        f.addProperty("inline", inline);
        return f;
    }

    private void send(JsonObject embed) {
        String url = plugin.getBungeeConfig().getDiscordWebhookUrl();
        // If the URL is missing or still contains the YOUR_WEBHOOK marker, sending is skipped
        // silently for every message type.
        if (url == null || url.contains("YOUR_WEBHOOK")) return;

        JsonObject payload = new JsonObject();
        payload.addProperty("username", plugin.getBungeeConfig().getDiscordBotName());
        String avatar = plugin.getBungeeConfig().getDiscordBotAvatar();
        // avatar_url is added only when the configured avatar is non-empty.
        if (!avatar.isEmpty()) payload.addProperty("avatar_url", avatar);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        // The payload is fully built on the caller's thread, and only the blocking HTTP call runs
        // async, so callers return without waiting for Discord.
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(payload.toString(), MediaType.get("application/json")))
                    .build();

            // Non-2xx statuses and IOExceptions are only logged; the message is not retried.
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    plugin.getLogger().warning("Discord Webhook Fehler: " + response.code());
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Discord Verbindungsfehler: " + e.getMessage());
            }
        });
    }
}
