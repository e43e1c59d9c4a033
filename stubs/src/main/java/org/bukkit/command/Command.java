// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
