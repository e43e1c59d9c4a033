package de.melvavo.spigot.monitoring;

import de.melvavo.models.AlertSeverity;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.spigot.SpigotPlugin;

import java.time.LocalDateTime;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sammelt kontinuierlich Performance-Metriken des Servers.
 * 
 * Der PerformanceMonitor erfasst in regelmäßigen Intervallen:
 * - TPS (Ticks pro Sekunde)
 * - MSPT (Millisekunden pro Tick)
 * - RAM-Auslastung
 * - Geladene Welten und Chunks
 * - Spieleranzahl
 * 
 * Die Metriken werden optional in der Datenbank gespeichert und
 * mit konfigurierbaren Schwellwerten verglichen.
 */
public class PerformanceMonitor {

    private final SpigotPlugin plugin;
    private BukkitTask task;
    /**
     * This is volatile because collect() writes it on an async worker while the messenger and
     * webhook read it from other threads.
     */
    private volatile PerformanceSnapshot lastSnapshot;

    public PerformanceMonitor(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Startet den periodischen Monitoring-Task.
     */
    public void start() {
        int intervalSeconds = plugin.getSpigotConfig().getMetricsInterval();
        // The interval in seconds becomes ticks at 20 per second, e.g. 30 s gives 600 ticks.
        int intervalTicks = intervalSeconds * 20;

        // Asynchron ausführen um Main-Thread nicht zu blockieren
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::collect,
            100L, // 5 Sekunden Einstiegsverzögerung
            intervalTicks
        );

        plugin.getLogger().info("Performance Monitor gestartet (Intervall: " + intervalSeconds + "s)");
    }

    /**
     * Stoppt den Monitoring-Task.
     */
    public void stop() {
        // The task reference is kept after cancelling. restart() relies on start() replacing it
        // with a new task.
        if (task != null && !task.isCancelled()) {
            task.cancel();
            plugin.getLogger().info("Performance Monitor gestoppt.");
        }
    }

    /**
     * Startet den Monitor neu.
     */
    public void restart() {
        stop();
        start();
    }

    /**
     * Erfasst aktuelle Performance-Metriken.
     */
    private void collect() {
        // Any exception skips the whole interval. lastSnapshot keeps its previous value and no
        // alert is checked.
        try {
            // TPS ermitteln
            double tps = getTps();
            
            // MSPT ermitteln
            double mspt = getMspt();
            
            // RAM-Informationen
            long ramUsed = getRamUsedMb();
            long ramMax = getRamMaxMb();
            // The percentage is relative to the maximum heap, not the committed heap. Example:
            // 2048 MB used of 8192 MB gives 25.0.
            double ramPercent = (double) ramUsed / ramMax * 100.0;
            
            // Spieler und Welten
            int onlinePlayers = Bukkit.getOnlinePlayers().size();
            int loadedWorlds = Bukkit.getWorlds().size();
            int loadedChunks = getTotalLoadedChunks();
            
            // Snapshot erstellen
            PerformanceSnapshot snapshot = new PerformanceSnapshot(
                LocalDateTime.now(),
                tps,
                mspt,
                ramUsed,
                ramMax,
                ramPercent,
                onlinePlayers,
                loadedWorlds,
                loadedChunks
            );
            
            // The snapshot is published before the database save and the threshold check, so
            // readers see it even if either of those throws.
            this.lastSnapshot = snapshot;
            
            // In Datenbank speichern (wenn verbunden)
            if (plugin.getDatabaseManager().isConnected()) {
                plugin.getDatabaseManager().saveServerMetrics(snapshot);
            }
            
            // Prüfe Schwellwerte und erzeuge Alerts
            checkThresholds(snapshot);
            
            plugin.debug("Performance erfasst: TPS=" + String.format("%.2f", tps) + 
                " MSPT=" + String.format("%.2f", mspt) + " RAM=" + ramUsed + "MB/" + ramMax + "MB");
            
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Erfassen der Performance: " + e.getMessage());
        }
    }

    /**
     * Prüft aktuelle Metriken gegen die konfigurierten Schwellwerte
     * und löst bei Überschreitung Alerts aus.
     */
    private void checkThresholds(PerformanceSnapshot snapshot) {
        double tps = snapshot.getTps();
        double mspt = snapshot.getMspt();
        double ramPercent = snapshot.getRamPercent();
        
        // TPS-Schwellwerte
        if (tps < plugin.getSpigotConfig().getTpsCritical()) {
            plugin.getAlertManager().triggerAlert(
                "TPS_CRITICAL",
                AlertSeverity.CRITICAL,
                null,
                "Kritisch niedrige TPS: " + String.format("%.2f", tps),
                tps,
                plugin.getSpigotConfig().getTpsCritical()
            );
        } else if (tps < plugin.getSpigotConfig().getTpsWarning()) {
            plugin.getAlertManager().triggerAlert(
                "TPS_WARNING",
                AlertSeverity.WARNING,
                null,
                "Niedrige TPS: " + String.format("%.2f", tps),
                tps,
                plugin.getSpigotConfig().getTpsWarning()
            );
        }
        
        // MSPT-Schwellwerte
        if (mspt > plugin.getSpigotConfig().getMsptCritical()) {
            plugin.getAlertManager().triggerAlert(
                "MSPT_CRITICAL",
                AlertSeverity.CRITICAL,
                null,
                "Kritisch hohe MSPT: " + String.format("%.2f", mspt) + "ms",
                mspt,
                plugin.getSpigotConfig().getMsptCritical()
            );
        } else if (mspt > plugin.getSpigotConfig().getMsptWarning()) {
            plugin.getAlertManager().triggerAlert(
                "MSPT_WARNING",
                AlertSeverity.WARNING,
                null,
                "Hohe MSPT: " + String.format("%.2f", mspt) + "ms",
                mspt,
                plugin.getSpigotConfig().getMsptWarning()
            );
        }
        
        // RAM-Schwellwerte
        if (ramPercent > plugin.getSpigotConfig().getRamCritical()) {
            plugin.getAlertManager().triggerAlert(
                "RAM_CRITICAL",
                AlertSeverity.CRITICAL,
                null,
                "Kritische RAM-Auslastung: " + String.format("%.1f", ramPercent) + "%",
                ramPercent,
                (double) plugin.getSpigotConfig().getRamCritical()
            );
        } else if (ramPercent > plugin.getSpigotConfig().getRamWarning()) {
            plugin.getAlertManager().triggerAlert(
                "RAM_WARNING",
                AlertSeverity.WARNING,
                null,
                "Hohe RAM-Auslastung: " + String.format("%.1f", ramPercent) + "%",
                ramPercent,
                (double) plugin.getSpigotConfig().getRamWarning()
            );
        }
    }

    /**
     * Gibt die aktuelle Server-TPS zurück.
     * 
     * Verwendet Bukkit's getTPS() Methode.
     */
    public double getTps() {
        try {
            // This picks the 1-minute entry and caps it at 20.0, since reported averages can
            // slightly exceed 20.
            double[] tps = Bukkit.getServer().getTPS();
            // 1-Minuten-Durchschnitt
            return Math.min(20.0, tps[0]);
        } catch (Exception | NoSuchMethodError e) { // getTPS() fehlt ohne Paper
            return 20.0; // Fallback
        }
    }

    /**
     * Berechnet die durchschnittliche Millisekunden pro Tick.
     */
    public double getMspt() {
        try {
            // Bukkit's internes MSPT (nur Paper)
            return Bukkit.getServer().getAverageTickTime();
        } catch (Exception | NoSuchMethodError e) {
            // Fallback: 1000ms / TPS
            double tps = getTps();
            // On plain Spigot getTps() also falls back to 20.0, so this always yields 50 ms there.
            // The tps > 0 guard avoids division by zero.
            return tps > 0 ? 1000.0 / tps : 50.0;
        }
    }

    /**
     * Gibt den aktuell genutzten RAM in MB zurück.
     */
    public long getRamUsedMb() {
        Runtime runtime = Runtime.getRuntime();
        // Used memory is the committed heap minus its free part. Integer division truncates to
        // whole MB.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    /**
     * Gibt den maximalen verfügbaren RAM in MB zurück.
     */
    public long getRamMaxMb() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Gibt den freien RAM in MB zurück.
     */
    public long getRamFreeMb() {
        Runtime runtime = Runtime.getRuntime();
        // Free memory here is max minus used, so it includes heap the JVM has not committed yet.
        return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
    }

    /**
     * Zählt alle geladenen Chunks über alle Welten.
     */
    private int getTotalLoadedChunks() {
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            total += world.getLoadedChunks().length;
        }
        return total;
    }

    /**
     * Gibt den letzten erfassten Snapshot zurück.
     */
    public PerformanceSnapshot getLastSnapshot() {
        return lastSnapshot;
    }
}
