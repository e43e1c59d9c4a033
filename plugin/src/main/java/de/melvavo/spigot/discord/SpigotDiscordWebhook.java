/*
 * Builds Discord embeds for alerts, a daily server report and plain info messages, and posts them
 * to webhooks off the server thread. Each public sender first checks the Discord-enabled flag in
 * the config. It then builds an embed with createEmbed and createField and passes it to sendEmbed
 * with either the alert or the report webhook URL. sendEmbed wraps the embed in a payload and
 * posts it with one shared OkHttpClient inside an asynchronous Bukkit task. scheduleDailyReport
 * starts the repeating report, and each call registers another timer.
 */
package de.melvavo.spigot.discord;

import de.melvavo.libs.gson.JsonArray;
import de.melvavo.libs.gson.JsonObject;
import de.melvavo.libs.okhttp3.MediaType;
import de.melvavo.libs.okhttp3.OkHttpClient;
import de.melvavo.libs.okhttp3.Request;
import de.melvavo.libs.okhttp3.RequestBody;
import de.melvavo.libs.okhttp3.Response;
import de.melvavo.models.AlertSeverity;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.spigot.SpigotPlugin;
import de.melvavo.spigot.utils.MsgUtil;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * Sendet Discord Embeds via Webhooks.
 * Unterstützt Alert-Benachrichtigungen und tägliche Berichte.
 */
public class SpigotDiscordWebhook {

    private final SpigotPlugin plugin;
    /**
     * One client is shared by every send. The 10-second connect, write and read timeouts limit how
     * long an async task can block on a slow webhook.
     */
    private final OkHttpClient httpClient;

    public SpigotDiscordWebhook(SpigotPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Sendet eine Alert-Benachrichtigung via Discord Webhook.
     */
    public void sendAlert(String alertType, AlertSeverity severity,
                          String worldName, String message, Double currentValue, Double threshold) {
        if (!plugin.getSpigotConfig().isDiscordEnabled()) return;

        // Any severity other than CRITICAL or WARNING falls through to the info color, and the
        // emoji switch below works the same way.
        int color = switch (severity) {
            case CRITICAL -> plugin.getSpigotConfig().getColorCritical();
            case WARNING -> plugin.getSpigotConfig().getColorWarning();
            default -> plugin.getSpigotConfig().getColorInfo();
        };

        String emoji = switch (severity) {
            case CRITICAL -> "🔴";
            case WARNING -> "🟡";
            default -> "🔵";
        };

        // The title joins the emoji, the severity name and the alert type with underscores
        // replaced, so an alert type like LOW_TPS shows as "LOW TPS".
        JsonObject embed = createEmbed(
                emoji + " " + severity.getName() + " – " + formatAlertType(alertType),
                message,
                color
        );

        JsonArray fields = new JsonArray();

        // Optional fields are added only when non-null, so an alert with no world or values
        // carries just the timestamp field.
        if (worldName != null) {
            fields.add(createField("🌍 Welt", worldName, true));
        }
        if (currentValue != null) {
            // %.2f uses the default locale, so 19.5 renders as 19.50 or as 19,50 depending on the
            // JVM.
            fields.add(createField("📊 Aktueller Wert", String.format("%.2f", currentValue), true));
        }
        if (threshold != null) {
            fields.add(createField("⚠️ Grenzwert", String.format("%.2f", threshold), true));
        }

        fields.add(createField("🕐 Zeitpunkt", MsgUtil.timestamp(), false));
        embed.add("fields", fields);

        sendEmbed(plugin.getSpigotConfig().getWebhookUrl(), embed);
    }

    /**
     * Plant den täglichen Berichtversand.
     */
    public void scheduleDailyReport() {
        String timeStr = plugin.getSpigotConfig().getDailyReportTime();
        try {
            LocalTime reportTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));
            LocalTime now = LocalTime.now();

            // Berechne Wartezeit bis zur nächsten Berichtszeit
            long secondsUntilReport;
            // The else branch also covers now equal to reportTime, which pushes the report to the
            // next day. Example: report at 08:00 and now 09:30 gives until = -5400 s, plus 86400,
            // so 81000 s (22.5 h).
            if (now.isBefore(reportTime)) {
                secondsUntilReport = now.until(reportTime, ChronoUnit.SECONDS);
            } else {
                // Berichtszeit heute schon vorbei: auf den nächsten Tag verschieben
                secondsUntilReport = now.until(reportTime, ChronoUnit.SECONDS) + 24L * 3600;
            }

            // The delay is counted in server ticks at 20 per second, and one day is 1,728,000
            // ticks. Lag can therefore stretch the real wait beyond the computed seconds.
            long ticksUntilFirst = secondsUntilReport * 20L;
            long ticksPerDay = 20L * 3600 * 24;

            // sendDailyReport runs on an async scheduler thread, so its reads from the monitors
            // and the database happen off the main thread.
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                    this::sendDailyReport, ticksUntilFirst, ticksPerDay);

            plugin.getLogger().info("Täglicher Discord-Report geplant für " + timeStr + " Uhr.");
        } catch (Exception e) {
            plugin.getLogger().warning("Ungültige Report-Zeit in Config: " + timeStr);
        }
    }

    /**
     * Erstellt und sendet den täglichen Server-Report.
     */
    public void sendDailyReport() {
        if (!plugin.getSpigotConfig().isDiscordEnabled()) return;

        JsonObject embed = createEmbed(
                "📊 Täglicher Server-Statusbericht",
                "Hier ist der automatische Tagesbericht für deinen Minecraft-Server.",
                plugin.getSpigotConfig().getColorInfo()
        );

        JsonArray fields = new JsonArray();

        // Performance-Daten
        PerformanceSnapshot perf = plugin.getPerformanceMonitor().getLastSnapshot();
        // Without a snapshot the six performance fields are left out rather than filled with
        // zeros.
        if (perf != null) {
            fields.add(createField("⚡ TPS (aktuell)",
                    String.format("%.2f / 20.0", perf.getTps()), true));
            fields.add(createField("⏱ MSPT",
                    String.format("%.2f ms", perf.getMspt()), true));
            fields.add(createField("💾 RAM",
                    perf.getRamUsedMb() + " MB / " + perf.getRamMaxMb() + " MB", true));
            fields.add(createField("👥 Online",
                    perf.getOnlinePlayers() + " Spieler", true));
            fields.add(createField("🗺 Welten",
                    perf.getLoadedWorlds() + " geladen", true));
            fields.add(createField("📦 Chunks",
                    perf.getLoadedChunks() + " geladen", true));
        }

        // 24h Statistiken
        if (plugin.getDatabaseManager().isConnected()) {
            // The fields are labelled as 24-hour figures. getAverageTps is passed 1440, while
            // getAlertCount is passed 24 plus a severity name string.
            double avgTps24h = plugin.getDatabaseManager().getAverageTps(1440);
            fields.add(createField("📈 Ø TPS (24h)",
                    String.format("%.2f", avgTps24h), true));

            int alerts24h = plugin.getDatabaseManager().getAlertCount(24, "CRITICAL");
            int warnings24h = plugin.getDatabaseManager().getAlertCount(24, "WARNING");
            fields.add(createField("🚨 Kritische Warnungen (24h)",
                    String.valueOf(alerts24h), true));
            fields.add(createField("⚠️ Warnungen (24h)",
                    String.valueOf(warnings24h), true));
        }

        // Entity-Übersicht
        for (var entry : plugin.getEntityMonitor().getAllLastSnapshots().entrySet()) {
            var snap = entry.getValue();
            // One full-width field is added per world key in the entity monitor's map, titled with
            // the configured display name for that key.
            String displayName = plugin.getSpigotConfig().getWorldDisplayName(entry.getKey());
            fields.add(createField(
                    "🌍 " + displayName,
                    "Gesamt: **" + snap.getTotal() + "** | " +
                    "Monster: " + snap.getMonsters() + " | " +
                    "Tiere: " + snap.getAnimals() + " | " +
                    "Villager: " + snap.getVillagers() + " | " +
                    "Items: " + snap.getItems(),
                    false
            ));
        }

        // The creation time is added last, after all performance, statistics and world fields.
        fields.add(createField("🕐 Erstellt", MsgUtil.timestamp(), false));
        embed.add("fields", fields);

        // Footer
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "MelvaVo Monitoring System");
        embed.add("footer", footer);

        // Reports go to their own webhook URL, separate from the one used by alerts and info
        // messages.
        sendEmbed(plugin.getSpigotConfig().getReportWebhookUrl(), embed);
    }

    /**
     * Sendet eine einfache Info-Nachricht an Discord.
     */
    public void sendInfo(String title, String message) {
        if (!plugin.getSpigotConfig().isDiscordEnabled()) return;
        JsonObject embed = createEmbed(title, message, plugin.getSpigotConfig().getColorInfo());
        sendEmbed(plugin.getSpigotConfig().getWebhookUrl(), embed);
    }

    /**
     * Sendet ein Embed an Discord (asynchron).
     */
    private void sendEmbed(String webhookUrl, JsonObject embed) {
        // An unset URL, an empty URL or the config placeholder skips the send with only a debug
        // message, so an unconfigured server produces no warnings.
        if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.contains("YOUR_WEBHOOK")) {
            plugin.debug("Discord-Webhook nicht konfiguriert, überspringe.");
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("username", plugin.getSpigotConfig().getBotName());

        // The avatar string is expected to be non-null. It is included only when non-empty, so the
        // webhook's default avatar is used otherwise.
        String avatar = plugin.getSpigotConfig().getBotAvatar();
        if (!avatar.isEmpty()) {
            payload.addProperty("avatar_url", avatar);
        }

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        // Asynchron senden
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The payload is built on the calling thread, and only the HTTP call runs here. Only
            // IOException is caught and logged; other exceptions escape to the scheduler.
            try {
                RequestBody body = RequestBody.create(
                        payload.toString(),
                        MediaType.get("application/json")
                );

                Request request = new Request.Builder()
                        .url(webhookUrl)
                        .post(body)
                        .build();

                // Try-with-resources closes the response, which returns its connection to the
                // shared client.
                try (Response response = httpClient.newCall(request).execute()) {
                    // A non-2xx status is logged with its code only, and the message is not
                    // retried.
                    if (!response.isSuccessful()) {
                        plugin.getLogger().warning("Discord-Webhook Fehler: " + response.code());
                    } else {
                        plugin.debug("Discord-Nachricht erfolgreich gesendet.");
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Discord-Webhook Verbindungsfehler: " + e.getMessage());
            }
        });
    }

    /**
     * Erstellt ein Discord Embed Objekt.
     */
    private JsonObject createEmbed(String title, String description, int color) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        return embed;
    }

    /**
     * Erstellt ein Discord Embed Feld.
     */
    private JsonObject createField(String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        // An empty value is replaced by "N/A" so that a field never carries an empty string. For
        // example, a blank world name shows as N/A.
        field.addProperty("value", value.isEmpty() ? "N/A" : value);
        field.addProperty("inline", inline);
        return field;
    }

    /**
     * Formatiert den Alert-Typ für die Anzeige.
     */
    private String formatAlertType(String alertType) {
        // Only underscores are replaced, and letter case is kept, so the type appears in the title
        // exactly as passed apart from spaces.
        return alertType.replace("_", " ");
    }
}
