// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Entity;

public interface HopperMinecart extends Entity {}
