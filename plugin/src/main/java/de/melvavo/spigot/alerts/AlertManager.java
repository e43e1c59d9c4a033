/*
 * Filters alerts through a startup grace period and a five-minute cooldown for each alert type and
 * world. Each accepted alert goes to the server log, to the database when it is connected, to a
 * Discord webhook when enabled and to the messenger when present. Critical alerts count toward a
 * configured trigger; reaching it logs and stores a diagnosis report built from the latest
 * performance and entity snapshots. Item and mob clears remove entities from a named world and
 * then report through the same alert path, so their INFO alerts obey the same cooldown and grace
 * period.
 */
package de.melvavo.spigot.alerts;

import de.melvavo.models.AlertSeverity;
import de.melvavo.models.EntitySnapshot;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.spigot.SpigotPlugin;
import de.melvavo.spigot.utils.MsgUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;

/**
 * Verwaltet alle Alerts für das Spigot/Paper-Plugin.
 * Enthält Auto-Clear, Auto-Diagnosen und Cooldown-Logik.
 *
 * Startup-Delay:
 *   Alerts werden erst nach der konfigurierten Startup-Delay-Zeit
 *   nach dem Plugin-Start ausgelöst.
 */
public class AlertManager {

    private final SpigotPlugin plugin;
    /**
     * Captured at construction, so the grace period runs from when this manager is created.
     */
    private final long pluginStartTimeMs;
    /**
     * Stays fixed after construction, so a reload that only calls clearCooldowns keeps the old
     * grace period.
     */
    private final long startupGracePeriodMs;
    /**
     * Maps a cooldown key to the time of the last alert accepted for that key.
     */
    private final Map<String, Long> alertCooldowns = new HashMap<>();

    private static final long DEFAULT_COOLDOWN_MS = 300_000; // 5 Minuten

    // Eskalations-Zähler für auto-diagnosis
    private int criticalEventCount = 0;
    /**
     * Set at the start of an item clear and reset only by its final scheduled task, so overlapping
     * clears are refused.
     */
    private boolean itemClearRunning = false;

    public AlertManager(SpigotPlugin plugin) {
        this.plugin = plugin;
        this.pluginStartTimeMs = System.currentTimeMillis();
        // The long literal keeps the product in long arithmetic; for example, 5 minutes gives
        // 300000 ms, and 0 disables the grace period.
        this.startupGracePeriodMs = plugin.getSpigotConfig().getStartupCheckDelayMinutes() * 60_000L;
    }

    /**
     * Löst einen Alert aus, sofern weder Startup-Delay noch Cooldown aktiv sind.
     */
    public void triggerAlert(String alertType, AlertSeverity severity, String worldName,
                              String message, Double currentValue, Double threshold) {
        // Startup-Delay prüfen
        if (isStartupGracePeriodActive()) {
            plugin.debug("Startup-Delay aktiv: Alert unterdrückt (" + alertType + ")");
            return;
        }

        // For example, "TPS_LOW" with world "world" gives "TPS_LOW_world", while a null world
        // gives plain "TPS_LOW", so all world-less alerts of one type share a cooldown.
        String cooldownKey = alertType + (worldName != null ? "_" + worldName : "");
        long now = System.currentTimeMillis();

        // Cooldown prüfen
        if (alertCooldowns.containsKey(cooldownKey)) {
            long lastAlert = alertCooldowns.get(cooldownKey);
            // Suppressed alerts leave the stored timestamp unchanged, so the window counts from
            // the last sent alert: one sent at 0 s blocks a repeat at 200 s but lets one through
            // at 300 s.
            if (now - lastAlert < DEFAULT_COOLDOWN_MS) {
                plugin.debug("Alert-Cooldown aktiv für: " + cooldownKey);
                return;
            }
        }
        // The timestamp is stored before any sink runs, so the cooldown holds even if a later
        // delivery step throws.
        alertCooldowns.put(cooldownKey, now);

        // In Server-Log schreiben
        plugin.getLogger().warning("[" + severity.getName() + "] " + message);

        // In Datenbank speichern
        if (plugin.getDatabaseManager().isConnected()) {
            plugin.getDatabaseManager().saveAlert(alertType, severity.getName(), worldName,
                    message, currentValue, threshold);
        }

        // Discord Webhook senden
        if (plugin.getSpigotConfig().isDiscordEnabled()) {
            plugin.getDiscordWebhook().sendAlert(alertType, severity, worldName, message,
                    currentValue, threshold);
        }

        // Über den Messenger weitergeben
        if (plugin.getMessenger() != null) {
            plugin.getMessenger().sendAlert(alertType, severity.getName(), message);
        }

        // Auto-Diagnosis bei zu vielen kritischen Events
        if (severity == AlertSeverity.CRITICAL) {
            // Only alerts that passed the grace and cooldown checks reach this point and are
            // counted.
            criticalEventCount++;
            if (plugin.getSpigotConfig().isAutoDiagnosisEnabled()
                    && criticalEventCount >= plugin.getSpigotConfig().getAutoDiagnosisTrigger()) {
                triggerDiagnosisReport();
                // The counter resets only after a report, so with auto-diagnosis disabled it keeps
                // growing until clearCooldowns.
                criticalEventCount = 0;
            }
        }
    }

    private boolean isStartupGracePeriodActive() {
        return System.currentTimeMillis() - pluginStartTimeMs < startupGracePeriodMs;
    }

    /**
     * Führt einen Item-Clear in der Welt nach einem Countdown durch.
     */
    public void triggerItemClear(String worldName) {
        // A second call while a countdown is pending returns at once, even for another world.
        if (itemClearRunning) return;
        itemClearRunning = true;

        int countdown = plugin.getSpigotConfig().getItemClearCountdown();
        String broadcastMsg = plugin.getSpigotConfig().getItemClearMessage();

        if (plugin.getSpigotConfig().isItemClearBroadcast()) {
            // The step is 10 above 10 s, 5 above 5 s and then 1; a countdown of 30 broadcasts at
            // 30, 20, 10, 5, 4, 3, 2 and 1 seconds left.
            for (int i = countdown; i > 0; i -= (i > 10 ? 10 : (i > 5 ? 5 : 1))) {
                // The lambda needs an effectively final copy of the loop variable.
                final int secondsLeft = i;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    String msg = broadcastMsg.replace("{seconds}", String.valueOf(secondsLeft));
                    Bukkit.broadcastMessage(MsgUtil.colorize(msg));
                }, (countdown - i) * 20L);
            }
        }

        // Items löschen nach Countdown
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The world is resolved only when the task runs, after the countdown.
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                int cleared = 0;
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof Item) {
                        entity.remove();
                        cleared++;
                    }
                }
                plugin.getLogger().info("Item-Clear ausgeführt in " + worldName + ": " + cleared + " Items entfernt.");
                if (plugin.getSpigotConfig().isItemClearBroadcast()) {
                    Bukkit.broadcastMessage(MsgUtil.colorize("&a[MelvaVo] Item-Clear abgeschlossen! " + cleared + " Items wurden entfernt."));
                }
                // A cleared count of 0 still raises an alert; cooldown or grace may drop it even
                // though the removal happened.
                triggerAlert("ITEM_CLEAR_EXECUTED", AlertSeverity.INFO, worldName,
                        "Automatischer Item-Clear: " + cleared + " Items in " + worldName + " entfernt.",
                        (double) cleared, null);
            }
            // Runs even when the world was not found, so the guard flag is always released.
            itemClearRunning = false;
        }, countdown * 20L);
    }

    /**
     * Führt Mob-Clear durch (nur feindliche Mobs).
     */
    public void triggerMobClear(String worldName) {
        // Unlike the item clear, the world is resolved now and the removal runs on the next
        // scheduler tick without a countdown.
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        Bukkit.getScheduler().runTask(plugin, () -> {
            int cleared = 0;
            for (Entity entity : world.getEntities()) {
                // Only Monster instances are removed; other entities stay.
                if (entity instanceof Monster) {
                    entity.remove();
                    cleared++;
                }
            }
            plugin.getLogger().info("Mob-Clear ausgeführt in " + worldName + ": " + cleared + " Mobs entfernt.");
            triggerAlert("MOB_CLEAR_EXECUTED", AlertSeverity.INFO, worldName,
                    "Automatischer Mob-Clear: " + cleared + " Mobs in " + worldName + " entfernt.",
                    (double) cleared, null);
        });
    }

    /**
     * Erstellt einen Auto-Diagnose-Report.
     */
    private void triggerDiagnosisReport() {
        // Called from triggerAlert only after the critical count reaches the configured trigger.
        plugin.getLogger().warning("[MelvaVo] Erstelle automatischen Diagnose-Report...");

        StringBuilder report = new StringBuilder();
        report.append("=== AUTOMATISCHER DIAGNOSE-REPORT ===\n");
        report.append("Zeitpunkt: ").append(MsgUtil.timestamp()).append("\n\n");

        // Performance
        if (plugin.getPerformanceMonitor().getLastSnapshot() != null) {
            PerformanceSnapshot snap = plugin.getPerformanceMonitor().getLastSnapshot();
            report.append("Performance:\n");
            report.append("  TPS: ").append(String.format("%.2f", snap.getTps())).append("\n");
            report.append("  MSPT: ").append(String.format("%.2f", snap.getMspt())).append("ms\n");
            report.append("  RAM: ").append(snap.getRamUsedMb()).append("MB / ").append(snap.getRamMaxMb()).append("MB\n");
            report.append("  Spieler: ").append(snap.getOnlinePlayers()).append("\n");
            report.append("  Chunks: ").append(snap.getLoadedChunks()).append("\n\n");
        }

        // Entities
        report.append("Entities pro Welt:\n");
        // One line per world, in the order the returned map iterates.
        for (Map.Entry<String, EntitySnapshot> entry : plugin.getEntityMonitor().getAllLastSnapshots().entrySet()) {
            EntitySnapshot snap = entry.getValue();
            report.append("  ").append(entry.getKey()).append(": ")
                  .append("Gesamt=").append(snap.getTotal())
                  .append(", Monster=").append(snap.getMonsters())
                  .append(", Items=").append(snap.getItems()).append("\n");
        }

        String reportContent = report.toString();

        // The report is always logged but stored only while the database is connected.
        if (plugin.getDatabaseManager().isConnected()) {
            plugin.getDatabaseManager().saveReport("AUTO_DIAGNOSIS", "MelvaVo", reportContent);
        }

        // Log-Warnung
        plugin.getLogger().warning(reportContent);
    }

    /**
     * Setzt alle Cooldowns zurück (nach Reload).
     */
    public void clearCooldowns() {
        // After this, the next alert of any key passes the cooldown check, though an active grace
        // period still applies.
        alertCooldowns.clear();
        criticalEventCount = 0;
    }

    /**
     * Critical alerts accepted since the last report or clearCooldowns.
     */
    public int getCriticalEventCount() { return criticalEventCount; }
}
