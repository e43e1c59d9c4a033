/*
 * Immutable value holding one world's entity counts at one moment, split into fixed categories
 * plus a total. Every field is final and set once by the constructor, and the getters return the
 * values unchanged. A snapshot can therefore be shared across threads once it is built. Nothing
 * here checks that counts are non-negative or that they match each other.
 */
package de.melvavo.models;

import java.time.LocalDateTime;

/**
 * Unveränderliche Momentaufnahme der Entitäten einer Welt, nach Kategorie gezählt.
 */
public final class EntitySnapshot {

    /**
     * When the counts were taken, as a local date-time without a zone.
     */
    private final LocalDateTime recordedAt;
    private final String worldName;
    private final int monsters;
    private final int animals;
    private final int waterMobs;
    private final int villagers;
    private final int armorStands;
    private final int hopperMinecarts;
    private final int items;
    private final int players;
    private final int other;
    /**
     * Stored as passed, not computed from the category counts, so it need not equal their sum.
     */
    private final int total;

    /**
     * Arguments map positionally to the fields, and ten int parameters follow one another, so
     * swapping two of them still compiles and silently stores the counts under the wrong
     * categories.
     */
    public EntitySnapshot(LocalDateTime recordedAt, String worldName, int monsters, int animals, int waterMobs,
                          int villagers, int armorStands, int hopperMinecarts, int items, int players,
                          int other, int total) {
        this.recordedAt      = recordedAt;
        this.worldName       = worldName;
        this.monsters        = monsters;
        this.animals         = animals;
        this.waterMobs       = waterMobs;
        this.villagers       = villagers;
        this.armorStands     = armorStands;
        this.hopperMinecarts = hopperMinecarts;
        this.items           = items;
        this.players         = players;
        this.other           = other;
        this.total           = total;
    }

    public LocalDateTime getRecordedAt() { return recordedAt; }
    public String getWorldName()         { return worldName; }
    public int getMonsters()             { return monsters; }
    public int getAnimals()              { return animals; }
    public int getWaterMobs()            { return waterMobs; }
    public int getVillagers()            { return villagers; }
    public int getArmorStands()          { return armorStands; }
    public int getHopperMinecarts()      { return hopperMinecarts; }
    public int getItems()                { return items; }
    public int getPlayers()              { return players; }
    public int getOther()                { return other; }
    public int getTotal()                { return total; }
}
