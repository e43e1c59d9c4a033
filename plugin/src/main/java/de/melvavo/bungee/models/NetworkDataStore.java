/*
 * Keeps one ServerData per backend name and derives network totals from them. Entries are created
 * on a server's first message, and this class offers no way to remove one. A server that goes
 * silent therefore stays listed but drops out of every sum once its timeout passes. The skip-list
 * map keeps entries sorted by server name and allows concurrent reads and insertions.
 */
package de.melvavo.bungee.models;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

/**
 * Hält die Daten aller Spigot-Server, die an den Proxy berichten.
 * Die Netzwerk-Summen zählen nur Server, die online sind.
 */
public class NetworkDataStore {

    private final Map<String, ServerData> servers = new ConcurrentSkipListMap<>();
    private final long timeoutSeconds;

    public NetworkDataStore(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Liefert den Eintrag des Servers und legt ihn bei seiner ersten Nachricht an. */
    public ServerData getOrCreate(String serverName) {
        // Even if two first messages of one server race, only one entry ends up stored under the
        // name, and each entry gets the store's timeout.
        return servers.computeIfAbsent(serverName, n -> new ServerData(n, timeoutSeconds));
    }

    public ServerData get(String serverName)  { return servers.get(serverName); }
    /**
     * A live view: entries added later show up in it.
     */
    public Collection<ServerData> getAll()    { return servers.values(); }
    public int getServerCount()               { return servers.size(); }

    private Stream<ServerData> online() {
        return servers.values().stream().filter(ServerData::isOnline);
    }

    public int    getOnlineServerCount()      { return (int) online().count(); }
    public int    getTotalOnlinePlayers()     { return online().mapToInt(ServerData::getOnlinePlayers).sum(); }
    /**
     * With no server online, average and minimum fall back to 0.0; for example, online TPS of 20.0
     * and 18.0 give an average of 19.0 and a lowest of 18.0.
     */
    public double getNetworkAverageTps()      { return online().mapToDouble(ServerData::getTps).average().orElse(0.0); }
    public double getLowestTps()              { return online().mapToDouble(ServerData::getTps).min().orElse(0.0); }
    public long   getTotalRamUsedMb()         { return online().mapToLong(ServerData::getRamUsedMb).sum(); }
    public long   getTotalRamMaxMb()          { return online().mapToLong(ServerData::getRamMaxMb).sum(); }
}
