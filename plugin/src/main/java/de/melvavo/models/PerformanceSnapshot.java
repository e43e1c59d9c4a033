/*
 * Immutable value recording one server's performance at one moment: tick rate, tick time, memory,
 * players, worlds and chunks. Every field is final and set only in the constructor, so an instance
 * can be handed between threads once it is built.
 */
package de.melvavo.models;

import java.time.LocalDateTime;

/**
 * Unveränderliche Momentaufnahme der Server-Performance.
 */
public final class PerformanceSnapshot {

    private final LocalDateTime recordedAt;
    private final double tps;
    private final double mspt;
    private final long   ramUsedMb;
    private final long   ramMaxMb;
    /**
     * Kept as passed; nothing here recomputes it from ramUsedMb and ramMaxMb.
     */
    private final double ramPercent;
    private final int    onlinePlayers;
    private final int    loadedWorlds;
    private final int    loadedChunks;

    /**
     * Arguments map positionally to the fields; tps and mspt are both doubles and the last three
     * are ints, so a swapped pair still compiles.
     */
    public PerformanceSnapshot(LocalDateTime recordedAt, double tps, double mspt, long ramUsedMb, long ramMaxMb,
                               double ramPercent, int onlinePlayers, int loadedWorlds, int loadedChunks) {
        this.recordedAt    = recordedAt;
        this.tps           = tps;
        this.mspt          = mspt;
        this.ramUsedMb     = ramUsedMb;
        this.ramMaxMb      = ramMaxMb;
        this.ramPercent    = ramPercent;
        this.onlinePlayers = onlinePlayers;
        this.loadedWorlds  = loadedWorlds;
        this.loadedChunks  = loadedChunks;
    }

    public LocalDateTime getRecordedAt() { return recordedAt; }
    public double getTps()               { return tps; }
    public double getMspt()              { return mspt; }
    public long   getRamUsedMb()         { return ramUsedMb; }
    public long   getRamMaxMb()          { return ramMaxMb; }
    public double getRamPercent()        { return ramPercent; }
    public int    getOnlinePlayers()     { return onlinePlayers; }
    public int    getLoadedWorlds()      { return loadedWorlds; }
    public int    getLoadedChunks()      { return loadedChunks; }
}
