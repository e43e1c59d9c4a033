/*
 * Holds the shared string constants for cross-plugin messaging: one channel name plus the type
 * tags that label messages sent over it, in a class that cannot be instantiated.
 */
package de.melvavo.network;

/**
 * Konstanten für die Plugin-übergreifende Kommunikation.
 */
public final class NetworkMessage {

    private NetworkMessage() {}

    // Nachrichtenkanal
    public static final String CHANNEL = "melvavo:data";

    // Nachrichtentypen
    public static final String TYPE_PERFORMANCE = "PERFORMANCE";
    public static final String TYPE_ENTITY = "ENTITY";
    public static final String TYPE_ALERT = "ALERT";

    public static final String TYPE_CHAT_EVENT = "CHAT_EVENT";

    public static final String TYPE_HEARTBEAT = "HEARTBEAT";
}
