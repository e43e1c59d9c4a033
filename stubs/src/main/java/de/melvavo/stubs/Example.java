// Beispiel-Start (Stand-in, kein Teil von MelvaVo): ein Stand-in-Proxy mit MelvaVos BungeePlugin und ein
// Stand-in-Server "lobby" mit MelvaVos SpigotPlugin, beide aus plugin/target/MelvaVo-1.2.0.jar geladen,
// dazu der Webhook-Empfänger auf Port 8090 und eine Konsole auf der Standardeingabe.
package de.melvavo.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.plugin.java.JavaPlugin;

public final class Example {

    private static final Map<String, Class<? extends Entity>> TYPES = Map.of(
            "monster", Monster.class, "animal", Animals.class, "water", WaterMob.class,
            "villager", Villager.class, "trader", WanderingTrader.class, "golem", Golem.class,
            "armorstand", ArmorStand.class, "hopper", HopperMinecart.class, "item", Item.class,
            "other", Entity.class);

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/MelvaVo-1.2.0.jar");
        File run = new File("run");
        WebhookReceiver receiver = new WebhookReceiver(8090);
        System.out.println("Webhook-Empfänger: " + receiver.url() + " (Discord- und InfluxDB-URLs hierhin zeigen lassen)");

        File proxyPlugins = new File(run, "proxy/plugins");
        proxyPlugins.mkdirs();
        Files.copy(jar.toPath(), new File(proxyPlugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        StandInProxy proxy = new StandInProxy(proxyPlugins);
        proxy.start();

        StandInServer lobby = new StandInServer("lobby", new File(run, "lobby/plugins"));
        lobby.addWorld("world", World.Environment.NORMAL);
        lobby.addWorld("world_nether", World.Environment.NETHER);
        lobby.connectPluginMessages((channel, data) -> proxy.receivePluginMessage("lobby", channel, data));
        JavaPlugin plugin = lobby.loadPlugin(jar);
        lobby.join("Spieler"); // trägt die Plugin-Nachrichten zum Proxy

        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
        clock.scheduleAtFixedRate(() -> lobby.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        clock.scheduleAtFixedRate(() -> proxy.advanceSeconds(1), 1, 1, TimeUnit.SECONDS);

        System.out.println("Konsole: Server-Befehle (melvavo status, sp entities world, ...), "
                + "summon <welt> <" + String.join("|", TYPES.keySet()) + "> [anzahl], stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] p = line.trim().split(" +");
            if (p[0].isEmpty()) continue;
            if (!p[0].equals("summon")) {
                lobby.dispatch(lobby.console, line);
            } else if (p.length < 3 || lobby.getWorld(p[1]) == null || !TYPES.containsKey(p[2])) {
                System.out.println("Benutzung: summon <welt> <" + String.join("|", TYPES.keySet()) + "> [anzahl]");
            } else {
                int count = p.length > 3 ? Integer.parseInt(p[3]) : 1;
                ((StandInWorld) lobby.getWorld(p[1])).spawn(TYPES.get(p[2]), count);
                System.out.println(count + " " + p[2] + " in " + p[1] + " erzeugt.");
            }
        }
        clock.shutdown();
        clock.awaitTermination(5, TimeUnit.SECONDS);
        lobby.disablePlugin(plugin);
        proxy.stop();
        receiver.close();
        System.exit(0);
    }
}
