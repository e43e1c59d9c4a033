// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit.generator;

import org.bukkit.World;

public interface WorldInfo {
    String getName();
    World.Environment getEnvironment();
}
