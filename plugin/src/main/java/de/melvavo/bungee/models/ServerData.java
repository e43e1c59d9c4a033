/*
 * Holds the latest figures that one backend reported. The message listener writes performance
 * values and per-world entity counts, and NetworkDataStore reads them, possibly from other
 * threads. The fields are volatile and the entity map is concurrent so that readers see each
 * written value. Online status comes only from the time of the last touch, not from any message
 * content.
 */
package de.melvavo.bungee.models;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Letzter bekannter Stand eines Spigot-Servers im Netzwerk.
 * Ein Server gilt als offline, wenn seine letzte Nachricht älter als der Timeout ist.
 */
public class ServerData {

    private final String serverName;
    private final long   timeoutSeconds;

    private volatile double tps;
    private volatile double mspt;
    private volatile long   ramUsedMb;
    private volatile long   ramMaxMb;
    private volatile double ramPercent;
    private volatile int    onlinePlayers;
    private volatile int    loadedChunks;
    /**
     * Null until the first touch, which keeps isOnline false.
     */
    private volatile LocalDateTime lastUpdate;

    /** Welt → (Entity-Typ → Anzahl), mit den Schlüsseln der ENTITY-Nachricht. */
    private final Map<String, Map<String, Integer>> entityData = new ConcurrentHashMap<>();

    public ServerData(String serverName, long timeoutSeconds) {
        this.serverName     = serverName;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The figures stay 0 until the first PERFORMANCE message, even though touch may already have
     * marked the server online.
     */
    public void updatePerformance(double tps, double mspt, long ramUsedMb, long ramMaxMb,
                                  double ramPercent, int onlinePlayers, int loadedChunks) {
        this.tps           = tps;
        this.mspt          = mspt;
        this.ramUsedMb     = ramUsedMb;
        this.ramMaxMb      = ramMaxMb;
        this.ramPercent    = ramPercent;
        this.onlinePlayers = onlinePlayers;
        this.loadedChunks  = loadedChunks;
    }

    /**
     * The given map is stored as passed, not copied, and replaces the previous map for that world.
     */
    public void updateEntities(String world, Map<String, Integer> counts) { entityData.put(world, counts); }

    /** Jede Nachricht des Servers hält ihn online. */
    public void touch() { lastUpdate = LocalDateTime.now(); }

    public boolean isOnline() {
        // Online while the last message is younger than the timeout; for example, with a timeout
        // of 120 and a last update at 12:00:00, the server is online until just before 12:02:00,
        // and at exactly 12:02:00 isAfter is false.
        return lastUpdate != null && lastUpdate.plusSeconds(timeoutSeconds).isAfter(LocalDateTime.now());
    }

    public int getTotalEntities() {
        // Adds up only each world's "total" entry; a world whose message carried no total counts
        // as 0, and the other categories are not summed.
        return entityData.values().stream().mapToInt(m -> m.getOrDefault("total", 0)).sum();
    }

    public String getServerName()                           { return serverName; }
    public double getTps()                                  { return tps; }
    public double getMspt()                                 { return mspt; }
    public long   getRamUsedMb()                            { return ramUsedMb; }
    public long   getRamMaxMb()                             { return ramMaxMb; }
    public double getRamPercent()                           { return ramPercent; }
    public int    getOnlinePlayers()                        { return onlinePlayers; }
    public int    getLoadedChunks()                         { return loadedChunks; }
    /**
     * Returns the live map, so callers see later updates.
     */
    public Map<String, Map<String, Integer>> getEntityData() { return entityData; }
    public LocalDateTime getLastUpdate()                    { return lastUpdate; }
}
