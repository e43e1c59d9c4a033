/*
 * Holds the plugin's config.yml and exposes each setting through a getter with its own path and
 * default. load must run before any getter, because cfg stays null until then. Each getter reads
 * cfg live, so a later load is seen on the next call. Some getters clamp to a minimum. Per-world
 * values fall back to the global ones, and the report webhook falls back to the main webhook.
 * Message getters run their text through MsgUtil.colorize.
 */
package de.melvavo.spigot.utils;

import de.melvavo.spigot.SpigotPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/** Liest config.yml und stellt alle Konfigurationswerte typsicher bereit. */
public class SpigotConfig {

    private final SpigotPlugin plugin;
    /**
     * Set only by load and replaced on each call to it.
     */
    private FileConfiguration cfg;

    /**
     * Reads nothing yet; the file is first read in load.
     */
    public SpigotConfig(SpigotPlugin plugin) { this.plugin = plugin; }

    public void load() {
        // In Bukkit this writes the bundled config.yml only when no file exists, so user edits are
        // kept. It then rereads the file from disk, so getConfig returns the current contents.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        cfg = plugin.getConfig();
    }

    // ── Allgemein ─────────────────────────────────────────────────────────────

    public boolean isDebugMode()                  { return cfg.getBoolean("general.debug", false); }
    /**
     * Values below 10 are raised to 10; for example, a configured 5 yields 10, and a missing key
     * yields 30.
     */
    public int     getMetricsInterval()            { return Math.max(10, cfg.getInt("general.metrics-interval", 30)); }
    public int     getEntityInterval()             { return Math.max(10, cfg.getInt("general.entity-interval", 60)); }
    /**
     * Negative values become 0; a missing key yields 5.
     */
    public int     getStartupCheckDelayMinutes()   { return Math.max(0,  cfg.getInt("general.startup-check-delay-minutes", 5)); }
    /**
     * Unlike the intervals, this value is returned without a lower bound.
     */
    public int     getDataRetentionDays()          { return cfg.getInt("general.data-retention-days", 90); }

    // ── Datenbank ─────────────────────────────────────────────────────────────

    public boolean isDatabaseEnabled()            { return cfg.getBoolean("database.enabled", true); }
    public String  getDbHost()                    { return cfg.getString("database.host", "localhost"); }
    public int     getDbPort()                    { return cfg.getInt("database.port", 3306); }
    public String  getDbName()                    { return cfg.getString("database.database", "melvavo"); }
    public String  getDbUser()                    { return cfg.getString("database.username", "root"); }
    /**
     * A missing key yields an empty password.
     */
    public String  getDbPass()                    { return cfg.getString("database.password", ""); }
    public int     getPoolMaxSize()               { return cfg.getInt("database.pool.maximum-pool-size", 10); }
    public int     getPoolMinIdle()               { return cfg.getInt("database.pool.minimum-idle", 2); }
    public long    getPoolConnTimeout()           { return cfg.getLong("database.pool.connection-timeout", 30000); }
    public long    getPoolIdleTimeout()           { return cfg.getLong("database.pool.idle-timeout", 600000); }
    public long    getPoolMaxLifetime()           { return cfg.getLong("database.pool.max-lifetime", 1800000); }

    // ── Discord ───────────────────────────────────────────────────────────────

    public boolean isDiscordEnabled()             { return cfg.getBoolean("discord.enabled", false); }
    public String  getWebhookUrl()                { return cfg.getString("discord.webhook-url", ""); }
    public String  getReportWebhookUrl()          {
        String u = cfg.getString("discord.report-webhook-url", "");
        // A missing or empty report URL means reports go to the main webhook.
        return (u == null || u.isEmpty()) ? getWebhookUrl() : u;
    }
    public String  getBotName()                   { return cfg.getString("discord.bot-name", "MelvaVo"); }
    public String  getBotAvatar()                 { return cfg.getString("discord.bot-avatar", ""); }
    /**
     * Both flags must be true. With the defaults the daily report is off, because Discord itself
     * defaults to disabled.
     */
    public boolean isDailyReportEnabled()         { return cfg.getBoolean("discord.daily-report.enabled", true) && isDiscordEnabled(); }
    /** Format: HH:MM */
    public String  getDailyReportTime()           { return cfg.getString("discord.daily-report.time", "08:00"); }
    /**
     * Colors are read as plain integers in 0xRRGGBB form, the form Discord embeds use.
     */
    public int     getColorInfo()                 { return cfg.getInt("discord.colors.info", 0x3498DB); }
    public int     getColorWarning()              { return cfg.getInt("discord.colors.warning", 0xFFFF00); }
    public int     getColorCritical()             { return cfg.getInt("discord.colors.critical", 0xFF0000); }

    // ── Schwellwerte ──────────────────────────────────────────────────────────

    public double getTpsWarning()                 { return cfg.getDouble("thresholds.performance.tps-warning", 18.0); }
    public double getTpsCritical()                { return cfg.getDouble("thresholds.performance.tps-critical", 15.0); }
    public double getMsptWarning()                { return cfg.getDouble("thresholds.performance.mspt-warning", 40.0); }
    public double getMsptCritical()               { return cfg.getDouble("thresholds.performance.mspt-critical", 50.0); }
    public int    getRamWarning()                 { return cfg.getInt("thresholds.performance.ram-warning", 75); }
    public int    getRamCritical()                { return cfg.getInt("thresholds.performance.ram-critical", 90); }
    public int    getEntityTotalWarning()         { return cfg.getInt("thresholds.entities.total-warning", 1000); }
    public int    getEntityTotalCritical()        { return cfg.getInt("thresholds.entities.total-critical", 2000); }
    public int    getMonstersWarning()            { return cfg.getInt("thresholds.entities.monsters-warning", 300); }
    public int    getMonstersCritical()           { return cfg.getInt("thresholds.entities.monsters-critical", 600); }
    public int    getAnimalsWarning()             { return cfg.getInt("thresholds.entities.animals-warning", 200); }
    public int    getAnimalsCritical()            { return cfg.getInt("thresholds.entities.animals-critical", 400); }
    public int    getVillagersWarning()           { return cfg.getInt("thresholds.entities.villagers-warning", 100); }
    public int    getVillagersCritical()          { return cfg.getInt("thresholds.entities.villagers-critical", 200); }
    public int    getItemsWarning()               { return cfg.getInt("thresholds.entities.items-warning", 150); }
    public int    getItemsCritical()              { return cfg.getInt("thresholds.entities.items-critical", 300); }

    // ── Welten ────────────────────────────────────────────────────────────────

    public boolean isWorldMonitored(String w)     { return cfg.getBoolean("worlds." + w + ".enabled", true); }
    public String  getWorldDisplayName(String w)  { return cfg.getString("worlds." + w + ".display-name", w); }
    /**
     * Without a world override, the global value applies; for example, a world with no
     * monsters-warning gets getMonstersWarning, which defaults to 300.
     */
    public int getWorldMonstersWarning(String w)  { return cfg.getInt("worlds." + w + ".thresholds.monsters-warning", getMonstersWarning()); }
    public int getWorldMonstersCritical(String w) { return cfg.getInt("worlds." + w + ".thresholds.monsters-critical", getMonstersCritical()); }
    public int getWorldTotalWarning(String w)     { return cfg.getInt("worlds." + w + ".thresholds.total-warning", getEntityTotalWarning()); }
    public int getWorldTotalCritical(String w)    { return cfg.getInt("worlds." + w + ".thresholds.total-critical", getEntityTotalCritical()); }

    // ── Trend-Analyse ─────────────────────────────────────────────────────────

    public boolean isTrendAnalysisEnabled()       { return cfg.getBoolean("trend-analysis.enabled", true); }
    /**
     * The trend values are returned as configured, with no clamping.
     */
    public int     getTrendDataPoints()           { return cfg.getInt("trend-analysis.data-points", 10); }
    public double  getTrendIncreaseThreshold()    { return cfg.getDouble("trend-analysis.increase-threshold", 20.0); }
    public int     getTrendCheckInterval()        { return cfg.getInt("trend-analysis.check-interval", 5); }

    // ── Notfallmaßnahmen ──────────────────────────────────────────────────────

    public boolean isItemClearEnabled()           { return cfg.getBoolean("emergency-actions.item-clear.enabled", false); }
    public boolean isItemClearBroadcast()         { return cfg.getBoolean("emergency-actions.item-clear.broadcast", true); }
    /**
     * The default text contains a {seconds} token and is returned without colorizing, unlike
     * getPrefix and getMessage.
     */
    public String  getItemClearMessage()          { return cfg.getString("emergency-actions.item-clear.broadcast-message", "&c[MelvaVo] Item-Clear in {seconds}s!"); }
    public int     getItemClearCountdown()        { return cfg.getInt("emergency-actions.item-clear.countdown-seconds", 30); }
    public boolean isMobClearEnabled()            { return cfg.getBoolean("emergency-actions.mob-clear.enabled", false); }
    public boolean isMobClearHostileOnly()        { return cfg.getBoolean("emergency-actions.mob-clear.hostile-only", true); }
    public boolean isAutoDiagnosisEnabled()        { return cfg.getBoolean("emergency-actions.auto-diagnosis.enabled", true); }
    /**
     * Defaults to 3.
     */
    public int     getAutoDiagnosisTrigger()       { return cfg.getInt("emergency-actions.auto-diagnosis.trigger-count", 3); }

    // ── Nachrichten ───────────────────────────────────────────────────────────

    public String getPrefix()                     { return MsgUtil.colorize(cfg.getString("messages.prefix", "&8[&bMelvaVo&8] &r")); }
    /**
     * A missing key gives an empty string, since colorize passes "" through unchanged.
     */
    public String getMessage(String key)          { return MsgUtil.colorize(cfg.getString("messages." + key, "")); }
    /**
     * Gives the raw configuration for keys without a getter. It is null before load.
     */
    public FileConfiguration getCfg()             { return cfg; }
}
