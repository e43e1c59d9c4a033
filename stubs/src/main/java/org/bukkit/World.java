// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    List<Entity> getEntities();
    Chunk[] getLoadedChunks();
    List<Player> getPlayers();
    Difficulty getDifficulty();

    enum Environment { NORMAL, NETHER, THE_END }
}
