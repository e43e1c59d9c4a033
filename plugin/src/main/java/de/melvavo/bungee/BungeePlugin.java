/*
 * Proxy-side entry point. onEnable loads the config first, because every later step reads it. It
 * then builds the NetworkDataStore with the configured server timeout and registers the
 * plugin-message channel together with its listener. Last, it starts the optional REST API,
 * InfluxDB push and daily Discord report as the config allows. onDisable stops whichever of those
 * services were started, cancels the plugin's scheduler tasks and drops the channel. The getters
 * hand the shared config, data store and webhook to the listener and services, and they return
 * null until onEnable has assigned them.
 */
package de.melvavo.bungee;

import de.melvavo.bungee.api.GrafanaApiServer;
import de.melvavo.bungee.api.InfluxPushService;
import de.melvavo.bungee.discord.BungeeDiscordWebhook;
import de.melvavo.bungee.listeners.BungeeMessageListener;
import de.melvavo.bungee.models.NetworkDataStore;
import de.melvavo.bungee.utils.BungeeConfig;
import de.melvavo.network.NetworkMessage;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * MelvaVo – Hauptklasse für BungeeCord.
 */
public final class BungeePlugin extends Plugin {

    private BungeeConfig config;
    private NetworkDataStore dataStore;
    private BungeeDiscordWebhook discordWebhook;
    private GrafanaApiServer apiServer;
    private InfluxPushService influxPushService;

    @Override
    public void onEnable() {
        getLogger().info("╔══════════════════════════════════════╗");
        getLogger().info("║  MelvaVo v1.2.0  [BUNGEECORD]        ║");
        getLogger().info("╚══════════════════════════════════════╝");

        // Konfiguration laden
        config = new BungeeConfig(this);
        // load must run before any getter is used, since each getter reads the loaded YAML; if
        // loading fails, an empty configuration is left behind and every getter yields its
        // default.
        config.load();

        // The timeout, at least 1 second, decides how long a backend stays counted as online after
        // its last message.
        dataStore = new NetworkDataStore(config.getServerTimeout());

        // Plugin-übergreifende Kommunikation
        getProxy().registerChannel(NetworkMessage.CHANNEL);
        getProxy().getPluginManager().registerListener(this, new BungeeMessageListener(this));

        // Discord Webhook initialisieren
        discordWebhook = new BungeeDiscordWebhook(this);

        // REST API für Grafana starten
        if (config.isRestApiEnabled()) {
            apiServer = new GrafanaApiServer(this);
            apiServer.start();
        }

        // InfluxDB-Push starten
        if (config.isInfluxPushEnabled()) {
            influxPushService = new InfluxPushService(this);
            influxPushService.start();
        }

        // Täglichen Report planen
        if (config.isDailyReportEnabled()) {
            // isDailyReportEnabled is already false whenever Discord is disabled, so no report is
            // scheduled without Discord turned on.
            discordWebhook.scheduleDailyReport();
        }

        getLogger().info("MelvaVo v" + getDescription().getVersion() + " (BungeeCord) gestartet!");
    }

    @Override
    public void onDisable() {
        // These fields stay null when the feature was disabled at startup, hence the null checks.
        if (apiServer != null) apiServer.stop();
        if (influxPushService != null) influxPushService.stop();
        // Cancels every task the proxy scheduler holds for this plugin.
        getProxy().getScheduler().cancel(this);
        getProxy().unregisterChannel(NetworkMessage.CHANNEL);
    }

    public void debug(String msg) {
        // config is null before onEnable has run, so debug calls made that early are silently
        // dropped.
        if (config != null && config.isDebugMode()) {
            getLogger().info("[DEBUG] " + msg);
        }
    }

    public BungeeConfig getBungeeConfig() { return config; }
    public NetworkDataStore getDataStore() { return dataStore; }
    public BungeeDiscordWebhook getDiscordWebhook() { return discordWebhook; }
}
