// Stand-in für einen Spieler oder die Konsole eines Spigot/Paper-Servers (kein echter Server):
// behält, was ihm geschickt wurde, und hat die Rechte, die der Host ihm gibt.
package de.melvavo.stubs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {

    /** Alle empfangenen Chat-Nachrichten, mit Farbcodes. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    public boolean op;

    private final StandInServer server;
    private final String name;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** Alle Nachrichten ohne Farbcodes, zeilenweise verbunden. */
    public String plainMessages() {
        return String.join("\n", messages).replaceAll("§.", "");
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        if (this == server.console) System.out.println(message.replaceAll("§.", ""));
    }

    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    @Override public String getName()                         { return name; }
    @Override public void remove()                            { server.quit(this); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.deliverPluginMessage(channel, message);
    }
}
