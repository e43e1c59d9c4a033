/*
 * Starts the Spigot/Paper side of the plugin. On enable it loads the configuration and optionally
 * connects the database. It then builds the webhook, alert manager, three monitors and messenger,
 * and registers the command and player listener. Components are created in this order and receive
 * this instance, so each can reach the ones built before it through the getters. A failed database
 * connection disables the plugin before any monitor starts, so shutdown checks each component for
 * null. The static instance gives global access once enabling has begun.
 */
package de.melvavo.spigot;

import de.melvavo.spigot.alerts.AlertManager;
import de.melvavo.spigot.commands.SpigotCommand;
import de.melvavo.spigot.database.DatabaseManager;
import de.melvavo.spigot.discord.SpigotDiscordWebhook;
import de.melvavo.spigot.listeners.SpigotPlayerListener;
import de.melvavo.spigot.monitoring.EntityMonitor;
import de.melvavo.spigot.monitoring.PerformanceMonitor;
import de.melvavo.spigot.monitoring.TrendAnalyzer;
import de.melvavo.spigot.network.SpigotMessenger;
import de.melvavo.spigot.utils.SpigotConfig;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * MelvaVo – Hauptklasse für Spigot/Paper.
 */
public final class SpigotPlugin extends JavaPlugin {

    /**
     * Assigned first in onEnable, so every component constructed afterwards can reach the plugin
     * through getInstance.
     */
    private static SpigotPlugin instance;

    private SpigotConfig config;
    private DatabaseManager databaseManager;
    private PerformanceMonitor performanceMonitor;
    private EntityMonitor entityMonitor;
    private TrendAnalyzer trendAnalyzer;
    private AlertManager alertManager;
    private SpigotDiscordWebhook discordWebhook;
    private SpigotMessenger messenger;

    @Override
    public void onEnable() {
        instance = this;

        getLogger().info("╔══════════════════════════════════════╗");
        getLogger().info("║  MelvaVo v1.2.0  [SPIGOT/PAPER]  ║");
        getLogger().info("╚══════════════════════════════════════╝");

        // Konfiguration laden
        config = new SpigotConfig(this);
        config.load();

        // Datenbank initialisieren
        databaseManager = new DatabaseManager(this);
        if (config.isDatabaseEnabled()) {
            // When connect returns false, startup stops here, and the webhook, alert manager,
            // monitors and messenger all remain null.
            if (!databaseManager.connect()) {
                getLogger().severe("Datenbankverbindung fehlgeschlagen! Plugin wird deaktiviert.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            // Runs only after a successful connection; with the database disabled, the manager is
            // still constructed but never connected.
            databaseManager.createTables();
            databaseManager.cleanupOldData();
        }

        // Discord Webhook initialisieren
        discordWebhook = new SpigotDiscordWebhook(this);

        // Alert-Manager initialisieren
        alertManager = new AlertManager(this);

        // Monitoring-Systeme starten
        performanceMonitor = new PerformanceMonitor(this);
        performanceMonitor.start();

        entityMonitor = new EntityMonitor(this);
        entityMonitor.start();

        trendAnalyzer = new TrendAnalyzer(this);
        trendAnalyzer.start();

        // Plugin-übergreifende Kommunikation
        messenger = new SpigotMessenger(this);
        messenger.start();

        // Command registrieren
        SpigotCommand cmd = new SpigotCommand(this);
        getCommand("melvavo").setExecutor(cmd);
        getCommand("melvavo").setTabCompleter(cmd);

        // Event Listener registrieren
        getServer().getPluginManager().registerEvents(new SpigotPlayerListener(this), this);

        // Täglichen Report planen
        if (config.isDailyReportEnabled()) {
            discordWebhook.scheduleDailyReport();
        }

        getLogger().info("MelvaVo v" + getDescription().getVersion() + " (Spigot/Paper) gestartet!");
    }

    @Override
    public void onDisable() {
        // Null checks cover a startup cut short by a failed database connection; the database is
        // disconnected last, after the messenger and monitors have been stopped.
        if (messenger != null) messenger.stop();
        if (performanceMonitor != null) performanceMonitor.stop();
        if (entityMonitor != null) entityMonitor.stop();
        if (trendAnalyzer != null) trendAnalyzer.stop();
        if (databaseManager != null) databaseManager.disconnect();
    }

    /**
     * Re-reads the configuration, restarts the three monitors and clears alert cooldowns; the
     * database, webhook and messenger are left running unchanged.
     */
    public void reload() {
        config.load();
        if (performanceMonitor != null) performanceMonitor.restart();
        if (entityMonitor != null) entityMonitor.restart();
        if (trendAnalyzer != null) trendAnalyzer.restart();
        alertManager.clearCooldowns();
    }

    /**
     * Logs only in debug mode; the config null check lets this be called before onEnable has
     * created the configuration.
     */
    public void debug(String msg) {
        if (config != null && config.isDebugMode()) {
            getLogger().info("[DEBUG] " + msg);
        }
    }

    public static SpigotPlugin getInstance() { return instance; }
    public SpigotConfig getSpigotConfig() { return config; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public PerformanceMonitor getPerformanceMonitor() { return performanceMonitor; }
    public EntityMonitor getEntityMonitor() { return entityMonitor; }
    public TrendAnalyzer getTrendAnalyzer() { return trendAnalyzer; }
    public AlertManager getAlertManager() { return alertManager; }
    public SpigotDiscordWebhook getDiscordWebhook() { return discordWebhook; }
    public SpigotMessenger getMessenger() { return messenger; }
}
