package de.melvavo.models;

/**
 * Schweregrad eines Alerts. Der Name wird so in der Datenbank gespeichert
 * und an den Proxy gesendet.
 */
public enum AlertSeverity {

    INFO("INFO"),
    WARNING("WARNING"),
    CRITICAL("CRITICAL");

    private final String name;

    AlertSeverity(String name) { this.name = name; }

    public String getName() { return name; }
}
