/*
 * Counts entities by category in each monitored world at a fixed interval and keeps the latest
 * count per world for the getters. Counting runs on the main server thread. Each result is then
 * passed to an async task, which saves it to the database when connected and compares it against
 * warning and critical limits to raise alerts. start schedules the repeating task, stop cancels
 * it, and restart reads the configured interval again.
 */
package de.melvavo.spigot.monitoring;

import de.melvavo.models.AlertSeverity;
import de.melvavo.models.EntitySnapshot;
import de.melvavo.spigot.SpigotPlugin;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.scheduler.BukkitTask;

/**
 * Überwacht alle Entitäten auf dem Server nach Kategorie.
 * Erkennt hohe Anzahl von Monstern, Items, Villagern etc.
 */
public class EntityMonitor {

    private final SpigotPlugin plugin;
    /**
     * Null until start is first called, so stop has to check it before cancelling.
     */
    private BukkitTask task;
    /**
     * Keyed by world name. collect writes it on the main thread, and the concurrent map lets the
     * getters read it from other threads without locking.
     */
    private final Map<String, EntitySnapshot> lastSnapshots = new ConcurrentHashMap<>();

    public EntityMonitor(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        int intervalSeconds = plugin.getSpigotConfig().getEntityInterval();
        // The server runs 20 ticks per second, so 30 seconds becomes 600 ticks. The first run
        // waits a fixed 200 ticks, which is 10 seconds.
        int intervalTicks = intervalSeconds * 20;
        // runTaskTimer runs collect on the main thread, where world entity lists are read.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::collect, 200L, intervalTicks);
        plugin.getLogger().info("Entity Monitor gestartet (Intervall: " + intervalSeconds + "s)");
    }

    public void stop() {
        // Makes stop harmless before start or when called twice, and keeps the log message from
        // repeating.
        if (task != null && !task.isCancelled()) {
            task.cancel();
            plugin.getLogger().info("Entity Monitor gestoppt.");
        }
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * Sammelt Entitäten-Daten für alle überwachten Welten.
     */
    private void collect() {
        for (World world : Bukkit.getWorlds()) {
            // An unmonitored world gets no new snapshot, but an entry stored while it was
            // monitored stays in the map.
            if (!plugin.getSpigotConfig().isWorldMonitored(world.getName())) continue;

            // The snapshot is built synchronously and then captured by the async task below, so
            // saving and threshold checks use this exact count.
            EntitySnapshot snapshot = countEntities(world);
            lastSnapshots.put(world.getName(), snapshot);

            // Async DB-Speicherung
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Threshold checks run whether or not the database is connected, and they run off
                // the main thread.
                if (plugin.getDatabaseManager().isConnected()) {
                    plugin.getDatabaseManager().saveEntityMetrics(snapshot);
                }
                // Schwellwert-Prüfungen
                checkEntityThresholds(snapshot);
            });

            plugin.debug("Entities in " + world.getName() + ": " + snapshot.getTotal() + " gesamt");
        }
    }

    /**
     * Zählt alle Entitäten in einer Welt nach Kategorie.
     */
    public EntitySnapshot countEntities(World world) {
        // Each entity increments exactly one of these counters.
        int monsters = 0, animals = 0, waterMobs = 0, villagers = 0;
        int armorStands = 0, hopperMinecarts = 0, items = 0, players = 0, other = 0;

        for (Entity entity : world.getEntities()) {
            // The first matching instanceof branch wins, so the order decides the category. An
            // entity that is a Monster is never counted as anything else, and Player is checked
            // only after all other branches.
            if (entity instanceof Monster) {
                monsters++;
            } else if (entity instanceof WaterMob) {
                waterMobs++;
            } else if (entity instanceof Villager || entity instanceof WanderingTrader) {
                villagers++;
            } else if (entity instanceof Animals || entity instanceof Golem) {
                animals++;
            } else if (entity instanceof ArmorStand) {
                armorStands++;
            } else if (entity instanceof HopperMinecart) {
                hopperMinecarts++;
            } else if (entity instanceof Item) {
                items++;
            } else if (entity instanceof Player) {
                players++;
            } else {
                other++;
            }
        }

        // Because every entity lands in one counter, total equals the number of entities iterated.
        // For example, 3 monsters, 2 items and 1 player give a total of 6.
        int total = monsters + animals + waterMobs + villagers + armorStands +
                    hopperMinecarts + items + players + other;

        return new EntitySnapshot(
                LocalDateTime.now(), world.getName(),
                monsters, animals, waterMobs, villagers,
                armorStands, hopperMinecarts, items, players, other, total
        );
    }

    /**
     * Prüft Entitäten-Schwellwerte und löst Alerts aus.
     */
    private void checkEntityThresholds(EntitySnapshot snapshot) {
        // The world name selects the per-world limits and is also passed as the scope of each
        // alert.
        String world = snapshot.getWorldName();

        // Gesamtzahl
        int totalWarning = plugin.getSpigotConfig().getWorldTotalWarning(world);
        int totalCritical = plugin.getSpigotConfig().getWorldTotalCritical(world);

        // Critical is checked before warning, so each category raises at most one alert per run.
        // With warning at 500 and critical at 1000, a total of 1200 raises only the critical
        // alert, 700 raises the warning, and 400 raises nothing.
        if (snapshot.getTotal() >= totalCritical) {
            plugin.getAlertManager().triggerAlert(
                    "ENTITY_TOTAL_CRITICAL", AlertSeverity.CRITICAL, world,
                    "Kritisch hohe Entity-Anzahl in " + world + ": " + snapshot.getTotal(),
                    (double) snapshot.getTotal(), (double) totalCritical
            );
        } else if (snapshot.getTotal() >= totalWarning) {
            plugin.getAlertManager().triggerAlert(
                    "ENTITY_TOTAL_WARNING", AlertSeverity.WARNING, world,
                    "Hohe Entity-Anzahl in " + world + ": " + snapshot.getTotal(),
                    (double) snapshot.getTotal(), (double) totalWarning
            );
        }

        // Monster
        int monstersWarning = plugin.getSpigotConfig().getWorldMonstersWarning(world);
        // Monster limits are looked up per world, like the total limits.
        int monstersCritical = plugin.getSpigotConfig().getWorldMonstersCritical(world);

        if (snapshot.getMonsters() >= monstersCritical) {
            plugin.getAlertManager().triggerAlert(
                    "MONSTERS_CRITICAL", AlertSeverity.CRITICAL, world,
                    "Kritisch viele Monster in " + world + ": " + snapshot.getMonsters(),
                    (double) snapshot.getMonsters(), (double) monstersCritical
            );
        } else if (snapshot.getMonsters() >= monstersWarning) {
            plugin.getAlertManager().triggerAlert(
                    "MONSTERS_WARNING", AlertSeverity.WARNING, world,
                    "Viele Monster in " + world + ": " + snapshot.getMonsters(),
                    (double) snapshot.getMonsters(), (double) monstersWarning
            );
        }

        // Items
        int itemsWarning = plugin.getSpigotConfig().getItemsWarning();
        // Item limits are global, so every world is held to the same numbers.
        int itemsCritical = plugin.getSpigotConfig().getItemsCritical();

        if (snapshot.getItems() >= itemsCritical) {
            plugin.getAlertManager().triggerAlert(
                    "ITEMS_CRITICAL", AlertSeverity.CRITICAL, world,
                    "Kritisch viele Items in " + world + ": " + snapshot.getItems(),
                    (double) snapshot.getItems(), (double) itemsCritical
            );
            // Auto-clear wenn aktiviert
            if (plugin.getSpigotConfig().isItemClearEnabled()) {
                // An item clear can be triggered only at critical level, and only when the config
                // enables it. The request goes through the alert manager from this async task.
                plugin.getAlertManager().triggerItemClear(world);
            }
        } else if (snapshot.getItems() >= itemsWarning) {
            plugin.getAlertManager().triggerAlert(
                    "ITEMS_WARNING", AlertSeverity.WARNING, world,
                    "Viele Items in " + world + ": " + snapshot.getItems(),
                    (double) snapshot.getItems(), (double) itemsWarning
            );
        }

        // Villager
        int vilWarning = plugin.getSpigotConfig().getVillagersWarning();
        // Villager limits are also global. Both Villager and WanderingTrader count toward them.
        int vilCritical = plugin.getSpigotConfig().getVillagersCritical();

        if (snapshot.getVillagers() >= vilCritical) {
            plugin.getAlertManager().triggerAlert(
                    "VILLAGERS_CRITICAL", AlertSeverity.CRITICAL, world,
                    "Kritisch viele Villager in " + world + ": " + snapshot.getVillagers(),
                    (double) snapshot.getVillagers(), (double) vilCritical
            );
        } else if (snapshot.getVillagers() >= vilWarning) {
            plugin.getAlertManager().triggerAlert(
                    "VILLAGERS_WARNING", AlertSeverity.WARNING, world,
                    "Viele Villager in " + world + ": " + snapshot.getVillagers(),
                    (double) snapshot.getVillagers(), (double) vilWarning
            );
        }
    }

    public Map<String, EntitySnapshot> getAllLastSnapshots() {
        // Returns a copy of the map, so callers cannot change the cache. The snapshot objects
        // inside are the same instances.
        return new HashMap<>(lastSnapshots);
    }

    public EntitySnapshot getLastSnapshot(String worldName) {
        // Returns null for a world that has not been counted yet or has never been monitored.
        return lastSnapshots.get(worldName);
    }
}
