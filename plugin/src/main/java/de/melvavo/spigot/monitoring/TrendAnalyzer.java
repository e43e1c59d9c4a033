/*
 * Periodically loads recent server metrics and per-world entity history through the database
 * manager and raises WARNING alerts when a sustained fall or rise passes a configured percentage.
 * start schedules analyze on a repeating asynchronous task unless trend analysis is disabled, stop
 * cancels it, and restart chains the two. analyze does nothing while the database is disconnected,
 * then checks TPS and MSPT once and entity counts for each monitored world. Every list and array
 * is read as newest first, so index 0 is the latest value and the last index the oldest.
 */
package de.melvavo.spigot.monitoring;

import de.melvavo.models.AlertSeverity;
import de.melvavo.models.EntitySnapshot;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.spigot.SpigotPlugin;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Analysiert Trends in den gesammelten Metriken.
 * 
 * Der TrendAnalyzer betrachtet historische Daten und erkennt:
 * - Kontinuierlich fallende TPS bzw. steigende MSPT
 * - Anhaltendes Entity-Wachstum
 * 
 * Bei erkannten Trends werden Vorwarnungen ausgelöst.
 */
public class TrendAnalyzer {

    private final SpigotPlugin plugin;
    /**
     * Null until start schedules a task, and it stays null when trend analysis is disabled, which
     * stop has to tolerate.
     */
    private BukkitTask task;

    public TrendAnalyzer(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Startet den periodischen Trend-Analyse-Task.
     */
    public void start() {
        if (!plugin.getSpigotConfig().isTrendAnalysisEnabled()) {
            plugin.getLogger().info("Trend-Analyse ist deaktiviert.");
            return;
        }

        int intervalMinutes = plugin.getSpigotConfig().getTrendCheckInterval();
        // Minutes become ticks at 20 ticks per second; the 60L keeps the product a long, so 5
        // minutes gives 5 * 60 * 20 = 6000 ticks.
        long intervalTicks = intervalMinutes * 60L * 20L;

        // The first run comes 600 ticks after scheduling, and later runs follow every
        // intervalTicks on a scheduler thread rather than the main thread.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::analyze,
            600L, // 30 Sekunden Einstiegsverzögerung
            intervalTicks
        );

        plugin.getLogger().info("Trend Analyzer gestartet (Intervall: " + intervalMinutes + " Minuten)");
    }

    /**
     * Stoppt den Trend-Analyse-Task.
     */
    public void stop() {
        // Covers stop before start, a start that returned early because analysis was disabled, and
        // a repeated stop.
        if (task != null && !task.isCancelled()) {
            task.cancel();
            plugin.getLogger().info("Trend Analyzer gestoppt.");
        }
    }

    /**
     * Startet den Analyzer neu.
     */
    public void restart() {
        // start reads the configuration again, so a changed interval or enable flag takes effect
        // here; if analysis is now disabled, no new task is scheduled.
        stop();
        start();
    }

    /**
     * Führt eine Trend-Analyse durch.
     */
    private void analyze() {
        // Every check depends on stored history, so a disconnected database skips the whole run
        // without an alert.
        if (!plugin.getDatabaseManager().isConnected()) {
            return;
        }

        // TPS-Trend analysieren
        analyzeTpsTrend();
        
        // Entity-Trends analysieren (für jede Welt)
        for (World world : Bukkit.getWorlds()) {
            // Worlds excluded in the configuration get no entity trend check.
            if (!plugin.getSpigotConfig().isWorldMonitored(world.getName())) {
                continue;
            }
            
            analyzeEntityTrend(world.getName());
        }
        
        plugin.debug("Trend-Analyse abgeschlossen.");
    }

    /**
     * Analysiert den TPS-Trend.
     * 
     * Erkennt:
     * - Kontinuierlich fallende TPS
     * - Kontinuierlich steigende MSPT
     */
    private void analyzeTpsTrend() {
        int dataPoints = plugin.getSpigotConfig().getTrendDataPoints();
        List<PerformanceSnapshot> snapshots = plugin.getDatabaseManager().getRecentServerMetrics(dataPoints);
        
        // Three points are the minimum for a trend; with fewer, neither TPS nor MSPT is checked.
        if (snapshots.size() < 3) {
            return; // Nicht genug Daten
        }
        
        // Prüfe auf kontinuierlichen TPS-Abnahme-Trend
        boolean continuousDecline = true;
        // Requires each newer TPS to be strictly below the older value at i + 1; any equal or
        // higher pair cancels the decline, so [18, 19, 20] passes but [18, 19, 19] does not.
        for (int i = 0; i < snapshots.size() - 1; i++) {
            // Neueste sind zuerst (DESC Sortierung)
            if (snapshots.get(i).getTps() >= snapshots.get(i + 1).getTps()) {
                continuousDecline = false;
                break;
            }
        }
        
        if (continuousDecline) {
            // Berechne wie stark die Abnahme ist
            double startTps = snapshots.get(snapshots.size() - 1).getTps();
            double endTps = snapshots.get(0).getTps();
            // Measured against the oldest value: oldest 20 and newest 18 give (20 - 18) / 20 * 100
            // = 10%.
            double decline = ((startTps - endTps) / startTps) * 100;
            
            // TPS decline reuses the same percentage threshold as the increase checks.
            if (decline >= plugin.getSpigotConfig().getTrendIncreaseThreshold()) {
                plugin.getAlertManager().triggerAlert(
                    "TPS_TREND_DECLINE",
                    AlertSeverity.WARNING,
                    null,
                    String.format("TPS-Abnahme-Trend erkannt: %.1f%% Rückgang über %d Messungen", decline, dataPoints),
                    endTps,
                    startTps
                );
            }
        }
        
        // Prüfe auf kontinuierlich steigende MSPT (sinkende Performance)
        boolean continuousMsptIncrease = true;
        // Compares each older value at i with the newer one at i - 1 and needs strictly rising
        // MSPT toward the newest, so [60, 55, 50] passes.
        for (int i = 1; i < snapshots.size(); i++) {
            if (snapshots.get(i).getMspt() >= snapshots.get(i - 1).getMspt()) {
                continuousMsptIncrease = false;
                break;
            }
        }
        
        if (continuousMsptIncrease && snapshots.size() >= 3) {
            double startMspt = snapshots.get(snapshots.size() - 1).getMspt();
            double endMspt = snapshots.get(0).getMspt();
            // Oldest 50 ms and newest 60 ms give (60 - 50) / 50 * 100 = 20%.
            double increase = ((endMspt - startMspt) / startMspt) * 100;
            
            if (increase >= plugin.getSpigotConfig().getTrendIncreaseThreshold()) {
                plugin.getAlertManager().triggerAlert(
                    "MSPT_TREND_INCREASE",
                    AlertSeverity.WARNING,
                    null,
                    String.format("MSPT-Anstiegs-Trend erkannt: %.1f%% Anstieg über %d Messungen", increase, dataPoints),
                    endMspt,
                    startMspt
                );
            }
        }
    }

    /**
     * Analysiert den Entity-Trend für eine Welt.
     */
    private void analyzeEntityTrend(String worldName) {
        int dataPoints = plugin.getSpigotConfig().getTrendDataPoints();
        List<EntitySnapshot> snapshots = plugin.getDatabaseManager().getEntityHistory(worldName, dataPoints);
        
        if (snapshots.size() < 3) {
            return;
        }
        
        // Analysiere Monster-Trend
        boolean monsterIncrease = checkIncreasingTrend(
            snapshots.stream().mapToDouble(EntitySnapshot::getMonsters).toArray()
        );
        
        // Entity counts use the 70% majority rule of checkIncreasingTrend, so single dips are
        // tolerated, unlike the strict TPS and MSPT loops.
        if (monsterIncrease) {
            double startMonsters = snapshots.get(snapshots.size() - 1).getMonsters();
            double endMonsters = snapshots.get(0).getMonsters();
            
            // With zero monsters at the oldest point the percentage would divide by zero, so such
            // worlds never get this alert.
            if (startMonsters > 0) {
                // Oldest 40 and newest 50 monsters give a 25% increase.
                double increase = ((endMonsters - startMonsters) / startMonsters) * 100;
                if (increase >= plugin.getSpigotConfig().getTrendIncreaseThreshold()) {
                    plugin.getAlertManager().triggerAlert(
                        "MONSTER_TREND_INCREASE",
                        AlertSeverity.WARNING,
                        worldName,
                        String.format("Monster-Anstiegs-Trend in %s: %.1f%% Anstieg (%d → %d)", 
                            worldName, increase, (int)startMonsters, (int)endMonsters),
                        endMonsters,
                        startMonsters
                    );
                }
            }
        }
        
        // Analysiere Item-Trend
        boolean itemIncrease = checkIncreasingTrend(
            snapshots.stream().mapToDouble(EntitySnapshot::getItems).toArray()
        );
        
        if (itemIncrease) {
            double startItems = snapshots.get(snapshots.size() - 1).getItems();
            double endItems = snapshots.get(0).getItems();
            
            // Same zero guard as for monsters: an oldest item count of zero never alerts.
            if (startItems > 0) {
                // Items must exceed 1.5 times the threshold, so a threshold of 20 requires a 30%
                // rise.
                double increase = ((endItems - startItems) / startItems) * 100;
                // Items-Schwellwert ist etwas höher
                if (increase >= plugin.getSpigotConfig().getTrendIncreaseThreshold() * 1.5) {
                    plugin.getAlertManager().triggerAlert(
                        "ITEMS_TREND_INCREASE",
                        AlertSeverity.WARNING,
                        worldName,
                        String.format("Item-Anstiegs-Trend in %s: %.1f%% Anstieg (%d → %d)", 
                            worldName, increase, (int)startItems, (int)endItems),
                        endItems,
                        startItems
                    );
                }
            }
        }
    }

    /**
     * Prüft ob ein Wertearray einen ansteigenden Trend zeigt.
     * 
     * Verwendet eine einfache Methode: Prüft ob mindestens 70% der
     * Messungen einen Anstieg gegenüber dem Vorgänger zeigen.
     * 
     * @param values Array von Werten (neueste zuerst)
     * @return true wenn ein ansteigender Trend erkannt wurde
     */
    private boolean checkIncreasingTrend(double[] values) {
        // Under three values there are too few pairs for a ratio to mean anything.
        if (values.length < 3) {
            return false;
        }
        
        int increasingCount = 0;
        
        // Counts pairs where the newer value is strictly greater than the older one; equal pairs
        // count as not rising.
        for (int i = 0; i < values.length - 1; i++) {
            // Neueste sind zuerst, also vergleiche i mit i+1 (älterer Wert)
            if (values[i] > values[i + 1]) {
                increasingCount++;
            }
        }
        
        // Trend wird erkannt wenn mindestens 70% der Messungen steigen
        double ratio = (double) increasingCount / (values.length - 1);
        // Five values give four pairs: three rising is 0.75 and passes, two is 0.5 and fails; with
        // three values both pairs must rise.
        return ratio >= 0.7;
    }
}
