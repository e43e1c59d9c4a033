// Stand-in für einen BungeeCord-Proxy (kein echter Proxy; die API ist die echte bungeecord-api):
// lädt Plug-ins mit dem echten PluginManager, hat einen vom Host getriebenen Scheduler und leitet
// Plugin-Nachrichten der Backend-Server als PluginMessageEvent weiter.
package de.melvavo.stubs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    /** Alle Log-Zeilen des Proxys und seiner Plug-ins. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Scheduler scheduler = new Scheduler();
    private final AtomicInteger taskIds = new AtomicInteger();
    private long clockSeconds;

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String msg = r.getParameters() == null ? r.getMessage()
                        : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                String line = r.getLevel() + " " + msg + (r.getThrown() != null ? " " + r.getThrown() : "");
                log.add(line);
                System.out.println("[Proxy] " + line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        this.pluginManager = new PluginManager(this);
        try { // wie ProxyServer.setInstance, aber auch für jeden weiteren Stand-in-Proxy einer JVM (Tests)
            java.lang.reflect.Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lädt und aktiviert alle Jars im Plug-in-Ordner, wie BungeeCord beim Start. */
    public void start() {
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Deaktiviert die Plug-ins und beendet ihre Tasks, wie BungeeCord beim Herunterfahren. */
    @Override
    public void stop() {
        // Unlike BungeeCord's stop, this only disables the plugins, cancels their tasks and
        // removes their listeners; it disconnects no one and leaves the JVM running.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
            pluginManager.unregisterListeners(plugin);
        }
    }

    @Override public void stop(String reason) { stop(); }

    /** Eine Nachricht, die ein Spieler auf dem Backend-Server serverName gesendet hat, kommt am Proxy an. */
    public PluginMessageEvent receivePluginMessage(String serverName, String channel, byte[] data) {
        // Unlike BungeeCord, this stub passes null as the event's receiver; the Server sender
        // answers only getInfo, its ServerInfo answers only getName, and any other call on either
        // throws.
        return pluginManager.callEvent(new PluginMessageEvent(connection(serverName), null, channel, data));
    }

    private static Server connection(String serverName) {
        ServerInfo info = refusing(ServerInfo.class, "getName", serverName);
        return refusing(Server.class, "getInfo", info);
    }

    /** Ein Objekt des Interfaces, das nur die eine Methode beantwortet und alle anderen ablehnt. */
    private static <T> T refusing(Class<T> type, String method, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) ->
                switch (m.getName()) {
                    case "toString" -> type.getSimpleName() + "[" + value + "]";
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals"   -> p == args[0];
                    default -> {
                        if (m.getName().equals(method)) yield value;
                        throw new UnsupportedOperationException(m.getName());
                    }
                }));
    }

    // ── Scheduler (Sekunden, vom Host vorgerückt) ─────────────────────────────

    private final class Task implements ScheduledTask {
        final int id = taskIds.incrementAndGet();
        final Plugin owner;
        final Runnable task;
        final long periodSeconds;
        long dueSeconds;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable task, long delaySeconds, long periodSeconds) {
            this.owner = owner;
            this.task = task;
            this.periodSeconds = periodSeconds;
            this.dueSeconds = clockSeconds + delaySeconds;
        }

        @Override public int getId()          { return id; }
        @Override public Plugin getOwner()    { return owner; }
        @Override public Runnable getTask()   { return task; }
        @Override public void cancel()        { cancelled = true; tasks.remove(this); }
    }

    /** Lässt Sekunden verstreichen und führt aus, was dabei fällig wird. */
    public synchronized void advanceSeconds(long seconds) {
        // Tasks run only when the host calls this method, one whole second at a time on the
        // calling thread, whereas BungeeCord runs them in real time on its own threads.
        for (long i = 0; i < seconds; i++) {
            clockSeconds++;
            for (Task t : tasks) {
                if (t.cancelled || t.dueSeconds > clockSeconds) continue;
                if (t.periodSeconds > 0) t.dueSeconds += t.periodSeconds; else tasks.remove(t);
                try {
                    t.task.run();
                } catch (RuntimeException e) {
                    logger.severe("Fehler in geplantem Task: " + e);
                }
            }
        }
    }

    public List<ScheduledTask> pendingTasks() { return List.copyOf(tasks); }

    private final class Scheduler implements TaskScheduler {

        @Override public void cancel(int id)                { tasks.stream().filter(t -> t.id == id).forEach(Task::cancel); }
        @Override public void cancel(ScheduledTask task)    { task.cancel(); }

        @Override
        public int cancel(Plugin plugin) {
            List<Task> owned = tasks.stream().filter(t -> t.owner == plugin).toList();
            owned.forEach(Task::cancel);
            return owned.size();
        }

        /** Läuft sofort im aufrufenden Thread. */
        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            Task t = new Task(owner, task, 0, 0);
            // Unlike BungeeCord, which hands the task to a thread pool, this task is also never
            // added to tasks, so cancelling it or its plugin has no effect.
            task.run();
            return t;
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            // Delay and period are cut to whole seconds, and the delay is at least one; a period
            // below one second becomes 0, so the task runs only once, unlike BungeeCord, which
            // keeps millisecond timing and repeats such a task.
            Task t = new Task(owner, task, Math.max(1, unit.toSeconds(delay)), unit.toSeconds(period));
            tasks.add(t);
            return t;
        }

        @Override public Unsafe unsafe() { throw refused(); }
    }

    // ── ProxyServer ───────────────────────────────────────────────────────────

    @Override public String getName()                           { return "MelvaVo-Stand-in-Proxy"; }
    @Override public String getVersion()                        { return "stand-in"; }
    /**
     * Returns the key itself instead of a translated message, unlike BungeeCord.
     */
    @Override public String getTranslation(String n, Object... a) { return n; }
    @Override public Logger getLogger()                         { return logger; }
    @Override public PluginManager getPluginManager()           { return pluginManager; }
    @Override public File getPluginsFolder()                    { return pluginsFolder; }
    @Override public TaskScheduler getScheduler()               { return scheduler; }
    @Override public void registerChannel(String channel)       { channels.add(channel); }
    @Override public void unregisterChannel(String channel)     { channels.remove(channel); }
    @Override public Collection<String> getChannels()           { return Set.copyOf(channels); }
    /**
     * Fixed empty results: no players and no servers, whatever is connected or configured.
     */
    @Override public Collection<ProxiedPlayer> getPlayers()     { return List.of(); }
    @Override public int getOnlineCount()                       { return 0; }
    @Override public Map<String, ServerInfo> getServers()       { return Map.of(); }

    // Was MelvaVo nicht aufruft, lehnt der Stand-in ab.
    @Override public ProxiedPlayer getPlayer(String name)      { throw refused(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid)        { throw refused(); }
    @Override public ServerInfo getServerInfo(String name)     { throw refused(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw refused(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter a) { throw refused(); }
    @Override public ReconnectHandler getReconnectHandler()    { throw refused(); }
    @Override public void setReconnectHandler(ReconnectHandler h) { throw refused(); }
    @Override public String getGameVersion()                   { throw refused(); }
    @Override public int getProtocolVersion()                  { throw refused(); }
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { throw refused(); }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r)     { throw refused(); }
    @Override public CommandSender getConsole()                { throw refused(); }
    @Override public void broadcast(String message)            { throw refused(); }
    @Override public void broadcast(BaseComponent... message)  { throw refused(); }
    @Override public void broadcast(BaseComponent message)     { throw refused(); }
    @Override public Collection<String> getDisabledCommands()  { throw refused(); }
    @Override public ProxyConfig getConfig()                   { throw refused(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw refused(); }
    @Override public Title createTitle()                       { throw refused(); }
    @Override public ProxyServer.Unsafe unsafe()               { throw refused(); }

    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("Im Stand-in-Proxy nicht vorhanden");
    }
}
