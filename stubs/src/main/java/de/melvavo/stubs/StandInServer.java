// Stand-in für einen Spigot/Paper-Server (kein echter Server): lädt ein Plug-in-Jar wie Bukkit,
// treibt den Scheduler über Ticks und stellt Welten, Spieler, Konsole und Plugin-Messaging bereit.
package de.melvavo.stubs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler, Messenger, PluginManager {

    /** Alle Log-Zeilen von Server und Plug-in, z. B. "WARNING [CRITICAL] Kritisch niedrige TPS: 10,00". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final StandInPlayer console;

    private final String name;
    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> outgoingChannels = ConcurrentHashMap.newKeySet();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private BiConsumer<String, byte[]> pluginMessageSink = (channel, data) -> {};
    private JavaPlugin plugin;
    private long currentTick;
    private double tps = 20.0;
    private double mspt = 10.0;
    private boolean paper = true;

    public StandInServer(String name, File pluginsFolder) {
        this.name = name;
        this.pluginsFolder = pluginsFolder;
        this.console = new StandInPlayer(this, "CONSOLE");
        console.op = true;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String line = r.getLevel() + " " + r.getMessage();
                log.add(line);
                System.out.println("[" + StandInServer.this.name + "] " + line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Bukkit.setServer(this);
    }

    // ── Plug-in laden ─────────────────────────────────────────────────────────

    /** Liest plugin.yml, lädt die Hauptklasse mit eigenem Class-Loader und aktiviert das Plug-in. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        Map<String, Object> yml;
        try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(
                (String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        Map<?, ?> declared = (Map<?, ?>) yml.getOrDefault("commands", Map.of());
        declared.forEach((cmdName, props) -> {
            PluginCommand cmd = new PluginCommand((String) cmdName);
            commands.put(cmd.getName().toLowerCase(), cmd);
            Object aliases = props instanceof Map<?, ?> p ? p.get("aliases") : null;
            for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(alias.toString().toLowerCase(), cmd);
            }
        });
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) loader.loadClass(desc.getMain()).getDeclaredConstructor().newInstance();
        Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setParent(logger);
        plugin.init(this, desc, new File(pluginsFolder, desc.getName()), pluginLogger, commands);
        Bukkit.setServer(this);
        logger.info("Aktiviere " + desc.getName() + " v" + desc.getVersion());
        enabled = true;
        plugin.onEnable();
        return plugin;
    }

    private boolean enabled;

    public boolean isEnabled() { return enabled; }

    /**
     * Unlike Bukkit, whose disablePlugin also unregisters the plugin's plugin-messaging channels,
     * this stub leaves outgoingChannels unchanged. It does cancel all tasks and drop all
     * listeners.
     */
    @Override
    public synchronized void disablePlugin(Plugin p) {
        if (!enabled) return;
        enabled = false;
        logger.info("Deaktiviere " + p.getDescription().getName());
        plugin.onDisable();
        tasks.forEach(Task::cancel);
        tasks.clear();
        listeners.clear();
    }

    @Override
    public void registerEvents(Listener listener, Plugin p) { listeners.add(listener); }

    // ── Ticks und Scheduler ───────────────────────────────────────────────────

    private final class Task implements BukkitTask {
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable run, long delay, long period) {
            this.run = run;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public void cancel()         { cancelled = true; tasks.remove(this); }
        @Override public boolean isCancelled() { return cancelled; }
    }

    /**
     * Scheduled tasks never run on their own here, unlike on a Bukkit server. Nothing runs until
     * tick or advanceSeconds is called.
     */
    private BukkitTask schedule(Runnable run, long delay, long period) {
        Task task = new Task(run, delay, period);
        tasks.add(task);
        return task;
    }

    /** Lässt n Ticks verstreichen und führt aus, was fällig wird (auch "asynchrone" Tasks, im Tick). */
    public synchronized void tick(long n) {
        for (long i = 0; i < n; i++) {
            currentTick++;
            for (Task task : tasks) {
                if (task.cancelled || task.due > currentTick) continue;
                if (task.period > 0) task.due += task.period; else tasks.remove(task);
                try {
                    task.run.run();
                } catch (RuntimeException e) {
                    logger.severe("Fehler in geplantem Task: " + e);
                }
            }
        }
    }

    /** Lässt Sekunden Spielzeit verstreichen (20 Ticks je Sekunde). */
    public void advanceSeconds(long seconds) { tick(seconds * 20); }

    @Override public BukkitTask runTask(Plugin p, Runnable r)                          { return schedule(r, 1, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay)         { return schedule(r, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long d, long per)   { return schedule(r, d, per); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r)            { return schedule(r, 1, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long d, long per) { return schedule(r, d, per); }

    // ── Konsole und Befehle ───────────────────────────────────────────────────

    /** Führt eine Befehlszeile ("sp entities world") für einen Absender aus, wie die Konsole oder ein Spieler. */
    public synchronized boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unbekannter Befehl. Tippe \"/help\" für Hilfe.");
            return false;
        }
        return cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Tab-Vervollständigung der Zeile wie im Chat; ein Leerzeichen am Ende beginnt ein neues Argument. */
    public synchronized List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        return cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ── Welten und Spieler ────────────────────────────────────────────────────

    public StandInWorld addWorld(String worldName, World.Environment environment) {
        StandInWorld world = new StandInWorld(worldName, environment);
        worlds.put(worldName, world);
        return world;
    }

    /** Ein Spieler betritt die erste Welt; die Listener erhalten ein PlayerJoinEvent. */
    public synchronized StandInPlayer join(String playerName) {
        StandInPlayer player = new StandInPlayer(this, playerName);
        players.add(player);
        ((StandInWorld) getWorlds().get(0)).add(player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public synchronized void quit(StandInPlayer player) {
        players.remove(player);
        worlds.values().forEach(w -> w.getEntities().remove(player));
        fire(new PlayerQuitEvent(player));
    }

    private void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        logger.severe("Fehler im Listener: " + e.getCause());
                    }
                }
            }
        }
    }

    // ── Plugin-Messaging ──────────────────────────────────────────────────────

    /** Was die Spieler auf registrierten Kanälen senden, geht an diesen Empfänger (z. B. den Proxy). */
    public void connectPluginMessages(BiConsumer<String, byte[]> sink) { this.pluginMessageSink = sink; }

    void deliverPluginMessage(String channel, byte[] data) {
        if (!outgoingChannels.contains(channel)) {
            throw new IllegalArgumentException("Kanal nicht registriert: " + channel);
        }
        pluginMessageSink.accept(channel, data);
    }

    @Override public void registerOutgoingPluginChannel(Plugin p, String channel)   { outgoingChannels.add(channel); }
    @Override public void unregisterOutgoingPluginChannel(Plugin p, String channel) { outgoingChannels.remove(channel); }

    // ── Server ────────────────────────────────────────────────────────────────

    public void setTps(double tps)   { this.tps = tps; }
    public void setMspt(double mspt) { this.mspt = mspt; }
    /** false: ein reiner Spigot-Server, dessen API getTPS() und getAverageTickTime() nicht kennt. */
    public void setPaper(boolean paper) { this.paper = paper; }

    @Override public PluginManager getPluginManager()              { return this; }
    @Override public BukkitScheduler getScheduler()                { return this; }
    @Override public Messenger getMessenger()                      { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    @Override public List<World> getWorlds()                       { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String worldName)              { return worlds.get(worldName); }
    /**
     * Returns the fixed value from setTps for all three entries, where Paper reports separate
     * averages of the measured tick rate.
     */
    @Override public double[] getTPS()                             { paperOnly("getTPS"); return new double[]{tps, tps, tps}; }
    /**
     * Returns the value from setMspt, not a measured average as Paper does.
     */
    @Override public double getAverageTickTime()                   { paperOnly("getAverageTickTime"); return mspt; }

    /** So meldet die JVM den Aufruf einer Methode, die die API eines reinen Spigot-Servers nicht hat. */
    private void paperOnly(String method) {
        if (!paper) throw new NoSuchMethodError("org.bukkit.Server." + method);
    }

    @Override
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        players.forEach(p -> p.sendMessage(message));
        return players.size();
    }
}
