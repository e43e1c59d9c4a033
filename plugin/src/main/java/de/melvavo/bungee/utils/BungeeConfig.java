/*
 * Wraps the proxy's config.yml. On first start, load copies the bundled bungee-config.yml into the
 * plugin folder, then parses the file with BungeeCord's YAML provider. Each getter queries the
 * parsed configuration on every call and falls back to a built-in default when the key is missing.
 * Before load has run, cfg is null, so load must come first. A failed load is logged and replaced
 * by an empty configuration, which makes every getter return its default.
 */
package de.melvavo.bungee.utils;

import de.melvavo.bungee.BungeePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** Liest config.yml des Proxys und stellt alle Konfigurationswerte typsicher bereit. */
public class BungeeConfig {

    private final BungeePlugin plugin;
    /**
     * Null until load runs, then replaced as a whole on every load.
     */
    private Configuration cfg;

    public BungeeConfig(BungeePlugin plugin) { this.plugin = plugin; }

    public void load() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        try {
            if (!file.exists()) {
                // The result of mkdirs is ignored; if the folder cannot be made, the copy below
                // fails with an IOException and the defaults apply.
                plugin.getDataFolder().mkdirs();
                try (InputStream in = plugin.getResourceAsStream("bungee-config.yml")) {
                    // Files.copy without options refuses an existing target, which the exists
                    // check above rules out.
                    Files.copy(in, file.toPath());
                }
            }
            // Calling load again re-reads the file, and the getters see the new values at once
            // because they query cfg on each call.
            cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Konfiguration konnte nicht geladen werden: " + e.getMessage(), e);
            // The empty configuration keeps later getters from failing on a null cfg and makes
            // them yield their defaults.
            cfg = new Configuration();
        }
    }

    // ── Allgemein ─────────────────────────────────────────────────────────────

    public boolean isDebugMode()                  { return cfg.getBoolean("general.debug", false); }
    /**
     * Clamped to at least 1, because a timeout of 0 would make isOnline false for every server;
     * for example, -5 becomes 1 and a missing key gives 120.
     */
    public int     getServerTimeout()             { return Math.max(1, cfg.getInt("general.server-timeout", 120)); }

    // ── REST API ──────────────────────────────────────────────────────────────

    public boolean isRestApiEnabled()             { return cfg.getBoolean("rest-api.enabled", true); }
    public String  getRestApiHost()               { return cfg.getString("rest-api.host", "127.0.0.1"); }
    public int     getRestApiPort()               { return cfg.getInt("rest-api.port", 8080); }
    public String  getRestApiKey()                { return cfg.getString("rest-api.api-key", ""); }

    // ── Grafana ───────────────────────────────────────────────────────────────

    public boolean isPrometheusEnabled()          { return cfg.getBoolean("grafana.prometheus.enabled", true); }
    public String  getPrometheusEndpoint()        { return cfg.getString("grafana.prometheus.endpoint", "/prometheus"); }
    public boolean isSimpleJsonEnabled()          { return cfg.getBoolean("grafana.simplejson.enabled", true); }
    public String  getSimpleJsonEndpoint()        { return cfg.getString("grafana.simplejson.endpoint", "/simplejson"); }
    public boolean isInfluxEnabled()              { return cfg.getBoolean("grafana.influxdb.enabled", true); }
    public String  getInfluxEndpoint()            { return cfg.getString("grafana.influxdb.endpoint", "/influx"); }
    public String  getInfluxMeasurement()         { return cfg.getString("grafana.influxdb.measurement", "melvavo"); }
    public boolean isJsonApiEnabled()             { return cfg.getBoolean("grafana.json-api.enabled", true); }
    public String  getJsonApiEndpoint()           { return cfg.getString("grafana.json-api.endpoint", "/api"); }

    // ── InfluxDB-Push ─────────────────────────────────────────────────────────

    public boolean isInfluxPushEnabled()          { return cfg.getBoolean("influxdb-push.enabled", false); }
    public String  getInfluxPushUrl()             { return cfg.getString("influxdb-push.url", "http://localhost:8086"); }
    public String  getInfluxPushOrg()             { return cfg.getString("influxdb-push.org", "melvavo"); }
    public String  getInfluxPushBucket()          { return cfg.getString("influxdb-push.bucket", "minecraft"); }
    public String  getInfluxPushToken()           { return cfg.getString("influxdb-push.token", ""); }
    /**
     * Clamped to at least 1; for example, 0 becomes 1 and a missing key gives 15.
     */
    public int     getPollInterval()              { return Math.max(1, cfg.getInt("influxdb-push.poll-interval", 15)); }

    // ── Discord ───────────────────────────────────────────────────────────────

    public boolean isDiscordEnabled()             { return cfg.getBoolean("discord.enabled", false); }
    public String  getDiscordWebhookUrl()         { return cfg.getString("discord.webhook-url", ""); }
    public String  getDiscordBotName()            { return cfg.getString("discord.bot-name", "MelvaVo"); }
    public String  getDiscordBotAvatar()          { return cfg.getString("discord.bot-avatar", ""); }
    /**
     * Both flags must be true: with Discord off the report is off, even if its own flag (default
     * true) is set.
     */
    public boolean isDailyReportEnabled()         { return cfg.getBoolean("discord.daily-report.enabled", true) && isDiscordEnabled(); }
    /** Format: HH:MM */
    public String  getDailyReportTime()           { return cfg.getString("discord.daily-report.time", "08:00"); }
    /**
     * Colors are read as packed 0xRRGGBB integers; for example, the info default 0x3498DB is
     * 3447003 in decimal.
     */
    public int     getColorInfo()                 { return cfg.getInt("discord.colors.info", 0x3498DB); }
    public int     getColorWarning()              { return cfg.getInt("discord.colors.warning", 0xFFFF00); }
    public int     getColorCritical()             { return cfg.getInt("discord.colors.critical", 0xFF0000); }
}
