/*
 * Routes the /melvavo command to one handler per subcommand and sends colored chat lines back to
 * the sender. The handlers read the plugin's config, performance and entity monitors, database
 * manager and alert manager. onCommand picks a handler from the lowercased first argument and
 * falls back to the help text when there are no arguments or the subcommand is unknown. Each
 * handler checks its own permission node before doing anything. Only report hands its work to an
 * asynchronous scheduler task; the other handlers run inside the onCommand call. onTabComplete
 * offers subcommand names, world names and clear types, narrowed to the word being typed.
 */
package de.melvavo.spigot.commands;

import de.melvavo.models.EntitySnapshot;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.spigot.SpigotPlugin;
import de.melvavo.spigot.utils.MsgUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.generator.WorldInfo;

/**
 * Command /melvavo (/sp)
 *
 * Subcommands:
 *   status         – Server-Status-Übersicht
 *   report         – Vollständiger Statusbericht
 *   world <name>   – Welt-spezifische Infos
 *   entities [welt]– Entity-Übersicht
 *   reload         – Konfiguration neu laden
 *   debug          – Debug-Informationen
 *   clear <typ> <welt> – Notfall-Clear
 */
public class SpigotCommand implements CommandExecutor, TabCompleter {

    /**
     * The executor's only state. Config, monitors and managers are fetched through it on every
     * call rather than cached here, so each command sees whatever the plugin currently returns.
     */
    private final SpigotPlugin plugin;

    public SpigotCommand(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Read once per command and handed to every handler. Header and separator lines are sent
        // without it.
        String prefix = plugin.getSpigotConfig().getPrefix();

        // A bare command shows help. Returning true stops Bukkit from printing the usage text
        // registered for the command.
        if (args.length == 0) {
            sendHelp(sender, prefix, label);
            return true;
        }

        // Only the subcommand is lowercased, so "STATUS" and "status" both reach handleStatus.
        // World names in later arguments are passed on exactly as typed.
        switch (args[0].toLowerCase()) {
            case "status"   -> handleStatus(sender, prefix);
            case "report"   -> handleReport(sender, prefix);
            case "world" -> handleWorld(sender, prefix, args);
            case "entities" -> handleEntities(sender, prefix, args);
            case "reload"   -> handleReload(sender, prefix);
            case "debug"    -> handleDebug(sender, prefix);
            case "clear"    -> handleClear(sender, prefix, args);
            default         -> sendHelp(sender, prefix, label);
        }
        // True on every path, including unknown subcommands, which already got the help text from
        // the default branch.
        return true;
    }

    // ─── /sp status ───────────────────────────────────────────────────────────

    private void handleStatus(CommandSender sender, String prefix) {
        // Each handler repeats this guard with its own node. On denial it sends the configured
        // no-permission message and nothing else.
        if (!sender.hasPermission("melvavo.status")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }

        sender.sendMessage(MsgUtil.colorize(MsgUtil.header("MelvaVo Status")));

        // The snapshot is null until the performance monitor has taken its first sample. In that
        // case the sender gets the header and a waiting message, but no separator.
        PerformanceSnapshot snap = plugin.getPerformanceMonitor().getLastSnapshot();
        if (snap == null) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&eNoch keine Daten verfügbar. Bitte warte einen Moment..."));
            return;
        }

        double tps    = snap.getTps();
        double mspt   = snap.getMspt();
        long   ramUsed = snap.getRamUsedMb();
        long   ramMax  = snap.getRamMaxMb();

        sender.sendMessage(MsgUtil.colorize(prefix + "&7TPS: " + MsgUtil.formatTps(tps)
                + " &8| &7MSPT: " + MsgUtil.formatMspt(mspt)));

        sender.sendMessage(MsgUtil.colorize(prefix + "&7RAM: " + MsgUtil.formatRam(ramUsed, ramMax)));
        // The bar is drawn 20 units wide from used against max RAM, followed by the raw numbers,
        // for example "512/2048MB".
        sender.sendMessage(MsgUtil.colorize(prefix + "&7RAM-Auslastung: "
                + MsgUtil.bar(ramUsed, ramMax, 20) + " &7" + ramUsed + "/" + ramMax + "MB"));

        sender.sendMessage(MsgUtil.colorize(prefix + "&7Spieler: &f" + snap.getOnlinePlayers()
                + " &8| &7Welten: &f" + snap.getLoadedWorlds()
                + " &8| &7Chunks: &f" + snap.getLoadedChunks()));

        // DB: Ø-TPS anzeigen
        if (plugin.getDatabaseManager().isConnected()) {
            // Both averages are queried inside this command call, and only while the manager
            // reports a connection. The arguments 15 and 60 match the "15min" and "60min" labels
            // printed below.
            double avgTps15m = plugin.getDatabaseManager().getAverageTps(15);
            double avgTps60m = plugin.getDatabaseManager().getAverageTps(60);
            // "%.2f" rounds to two decimals, so 19.987 prints as 19.99. String.format uses the
            // default locale, so the decimal separator may come out as a comma.
            sender.sendMessage(MsgUtil.colorize(prefix + "&7Ø TPS: "
                    + "&715min=&f" + String.format("%.2f", avgTps15m)
                    + " &860min=&f" + String.format("%.2f", avgTps60m)));
        }

        sender.sendMessage(MsgUtil.colorize(MsgUtil.separator()));
    }

    // ─── /sp report ───────────────────────────────────────────────────────────

    private void handleReport(CommandSender sender, String prefix) {
        if (!sender.hasPermission("melvavo.report")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }

        // This acknowledgement is sent right away; everything else reaches the sender later, from
        // the async task.
        sender.sendMessage(MsgUtil.colorize(prefix + "&aErstelle Report..."));

        // Report asynchron bauen
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Everything in this lambda runs on a scheduler thread, not the server's main thread.
            // The sections are sent in the order they appear below.
            sender.sendMessage(MsgUtil.colorize(MsgUtil.header("MelvaVo Report")));

            // Performance
            PerformanceSnapshot perf = plugin.getPerformanceMonitor().getLastSnapshot();
            // Unlike status, a missing snapshot does not stop the report: only the performance
            // section is skipped.
            if (perf != null) {
                sender.sendMessage(MsgUtil.colorize(prefix + "&b=== Performance ==="));
                sender.sendMessage(MsgUtil.colorize(prefix + "&7TPS: " + MsgUtil.formatTps(perf.getTps())
                        + "  MSPT: " + MsgUtil.formatMspt(perf.getMspt())));
                sender.sendMessage(MsgUtil.colorize(prefix + "&7RAM: "
                        + MsgUtil.formatRam(perf.getRamUsedMb(), perf.getRamMaxMb())));
            }

            // Alert-Statistiken aus DB
            if (plugin.getDatabaseManager().isConnected()) {
                sender.sendMessage(MsgUtil.colorize(prefix + "&b=== Warnungen (24h) ==="));
                // The first argument 24 matches the "(24h)" header above. The two counts differ
                // only in the severity string.
                int critAlerts = plugin.getDatabaseManager().getAlertCount(24, "CRITICAL");
                int warnAlerts = plugin.getDatabaseManager().getAlertCount(24, "WARNING");
                sender.sendMessage(MsgUtil.colorize(prefix + "&c" + critAlerts + " kritisch  &e" + warnAlerts + " Warnungen"));
            }

            // Entities
            sender.sendMessage(MsgUtil.colorize(prefix + "&b=== Entities ==="));
            // One line per world that the entity monitor holds a snapshot for. The map key is the
            // world name and is also used to look up that world's monster thresholds. With an
            // empty map, only the section header is sent.
            for (Map.Entry<String, EntitySnapshot> entry : plugin.getEntityMonitor().getAllLastSnapshots().entrySet()) {
                EntitySnapshot snap = entry.getValue();
                sender.sendMessage(MsgUtil.colorize(prefix + "&7" + entry.getKey()
                        + ": &fGesamt=" + snap.getTotal()
                        + " Monster=" + MsgUtil.formatCount(snap.getMonsters(),
                        plugin.getSpigotConfig().getWorldMonstersWarning(entry.getKey()),
                        plugin.getSpigotConfig().getWorldMonstersCritical(entry.getKey()))));
            }

            // In DB speichern, falls verbunden
            if (plugin.getDatabaseManager().isConnected()) {
                // Stores a fixed text with type "MANUAL" and the sender's name. The figures shown
                // above are not passed in.
                plugin.getDatabaseManager().saveReport("MANUAL", sender.getName(), "Manueller Report erstellt.");
            }

            sender.sendMessage(MsgUtil.colorize(MsgUtil.separator()));
        });
    }

    // ─── /sp world <name> ───────────────────────────────────────────────────

    private void handleWorld(CommandSender sender, String prefix, String[] args) {
        if (!sender.hasPermission("melvavo.world")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }

        // Without a world name, prints usage plus the names of all loaded worlds, joined by ", ".
        if (args.length < 2) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&cBenutzung: /sp world <weltname>"));
            sender.sendMessage(MsgUtil.colorize(prefix + "&7Verfügbare Welten: &f"
                    + Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.joining(", "))));
            return;
        }

        String worldName = args[1];
        // The lookup is by exact world name and only finds worlds that are currently loaded.
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&cWelt nicht gefunden: &f" + worldName));
            return;
        }

        // The configured display name appears only in the header. All lookups below use the raw
        // worldName.
        String displayName = plugin.getSpigotConfig().getWorldDisplayName(worldName);
        sender.sendMessage(MsgUtil.colorize(MsgUtil.header("Welt: " + displayName)));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Typ: &f" + world.getEnvironment().name()));
        // These counts are read live from the world. The snapshot section further down shows the
        // monitor's last sample, so the two sets of numbers can differ.
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Geladene Chunks: &f" + world.getLoadedChunks().length));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Spieler: &f" + world.getPlayers().size()));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Entities gesamt: &f" + world.getEntities().size()));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Schwierigkeitsgrad: &f" + world.getDifficulty().name()));

        // Letzte Entity-Daten
        EntitySnapshot snap = plugin.getEntityMonitor().getLastSnapshot(worldName);
        // The snapshot block is left out when the monitor has nothing stored under this exact
        // name.
        if (snap != null) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&b--- Letzter Entity-Snapshot ---"));
            // Monsters are rated against per-world thresholds, while villagers and items use
            // global ones. Animals, armor stands and hopper minecarts are printed without any
            // rating.
            sender.sendMessage(MsgUtil.colorize(prefix + "&7Monster: " + MsgUtil.formatCount(snap.getMonsters(),
                    plugin.getSpigotConfig().getWorldMonstersWarning(worldName),
                    plugin.getSpigotConfig().getWorldMonstersCritical(worldName))
                    + "  Tiere: &a" + snap.getAnimals()
                    + "  Villager: " + MsgUtil.formatCount(snap.getVillagers(),
                    plugin.getSpigotConfig().getVillagersWarning(),
                    plugin.getSpigotConfig().getVillagersCritical())));
            sender.sendMessage(MsgUtil.colorize(prefix + "&7Items: " + MsgUtil.formatCount(snap.getItems(),
                    plugin.getSpigotConfig().getItemsWarning(),
                    plugin.getSpigotConfig().getItemsCritical())
                    + "  ArmorStands: &7" + snap.getArmorStands()
                    + "  HopperCarts: &7" + snap.getHopperMinecarts()));
        }

        sender.sendMessage(MsgUtil.colorize(MsgUtil.separator()));
    }

    // ─── /sp entities [welt] ──────────────────────────────────────────────────────

    private void handleEntities(CommandSender sender, String prefix, String[] args) {
        if (!sender.hasPermission("melvavo.entities")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }

        sender.sendMessage(MsgUtil.colorize(MsgUtil.header("Entity-Übersicht")));

        Map<String, EntitySnapshot> snapshots;
        // With a world argument, only the monitor's snapshots are searched, not Bukkit. A loaded
        // world that has not been sampled yet therefore reports "no data". The header has already
        // been sent by the time this runs.
        if (args.length >= 2) {
            // Nur eine Welt
            String worldName = args[1];
            EntitySnapshot snap = plugin.getEntityMonitor().getLastSnapshot(worldName);
            if (snap == null) {
                sender.sendMessage(MsgUtil.colorize(prefix + "&cKeine Daten für Welt: &f" + worldName));
                return;
            }
            // Wrapping the single snapshot in a map lets the loop below serve both cases. Map.of
            // throws on a null value, which the null check above rules out.
            snapshots = Map.of(worldName, snap);
        } else {
            snapshots = plugin.getEntityMonitor().getAllLastSnapshots();
        }

        // Only reachable on the all-worlds path, because the single-world path has already
        // returned when no snapshot exists.
        if (snapshots.isEmpty()) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&eNoch keine Entity-Daten verfügbar."));
            return;
        }

        for (Map.Entry<String, EntitySnapshot> entry : snapshots.entrySet()) {
            EntitySnapshot snap = entry.getValue();
            String wName = entry.getKey();
            String displayName = plugin.getSpigotConfig().getWorldDisplayName(wName);
            sender.sendMessage(MsgUtil.colorize(prefix + "&b" + displayName + " &8(" + wName + ")"));
            // Detail lines drop the prefix and are indented by two spaces under their world line.
            sender.sendMessage(MsgUtil.colorize("  &7Monster: " + MsgUtil.formatCount(snap.getMonsters(),
                    plugin.getSpigotConfig().getWorldMonstersWarning(wName),
                    plugin.getSpigotConfig().getWorldMonstersCritical(wName)) + "  &7Tiere: &a" + snap.getAnimals()
                    + "  &7Wasser: &a" + snap.getWaterMobs()));
            sender.sendMessage(MsgUtil.colorize("  &7Villager: " + MsgUtil.formatCount(snap.getVillagers(),
                    plugin.getSpigotConfig().getVillagersWarning(),
                    plugin.getSpigotConfig().getVillagersCritical())
                    + "  &7Items: " + MsgUtil.formatCount(snap.getItems(),
                    plugin.getSpigotConfig().getItemsWarning(),
                    plugin.getSpigotConfig().getItemsCritical())
                    + "  &7Gesamt: &f" + snap.getTotal()));
        }

        sender.sendMessage(MsgUtil.colorize(MsgUtil.separator()));
    }

    // ─── /sp reload ─────────────────────────────────────────────────────────

    private void handleReload(CommandSender sender, String prefix) {
        if (!sender.hasPermission("melvavo.reload")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }
        // The reload runs before the success message is fetched, so the message text comes from
        // the freshly loaded config.
        plugin.reload();
        sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("reload-success")));
    }

    // ─── /sp debug ──────────────────────────────────────────────────────────

    private void handleDebug(CommandSender sender, String prefix) {
        if (!sender.hasPermission("melvavo.debug")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }

        sender.sendMessage(MsgUtil.colorize(MsgUtil.header("Debug-Informationen")));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Plugin-Version: &f" + plugin.getDescription().getVersion()));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Debug-Modus: "
                + (plugin.getSpigotConfig().isDebugMode() ? "&aAktiv" : "&cInaktiv")));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Datenbank: "
                + (plugin.getDatabaseManager().isConnected() ? "&aVerbunden" : "&cGetrennt")));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Discord: "
                + (plugin.getSpigotConfig().isDiscordEnabled() ? "&aAktiv" : "&cInaktiv")));
        // Fixed text; it reflects no state held by this plugin.
        sender.sendMessage(MsgUtil.colorize(prefix + "&7REST API: &8(wird auf BungeeCord konfiguriert)"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Trend-Analyse: "
                + (plugin.getSpigotConfig().isTrendAnalysisEnabled() ? "&aAktiv" : "&cInaktiv")));
        // Counts the worlds Bukkit currently has loaded, not the worlds the entity monitor has
        // snapshots for.
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Überwachte Welten: &f" + Bukkit.getWorlds().size()));
        sender.sendMessage(MsgUtil.colorize(prefix + "&7Kritische Events (seit Start): &f"
                + plugin.getAlertManager().getCriticalEventCount()));
        sender.sendMessage(MsgUtil.colorize(MsgUtil.separator()));
    }

    // ─── /sp clear <typ> <welt> ──────────────────────────────────────────────────

    private void handleClear(CommandSender sender, String prefix, String[] args) {
        // Clear is guarded by the admin node, not a node named after the subcommand.
        if (!sender.hasPermission("melvavo.admin")) {
            sender.sendMessage(MsgUtil.colorize(prefix + plugin.getSpigotConfig().getMessage("no-permission")));
            return;
        }

        // Needs both a type and a world. Extra arguments after the world are ignored.
        if (args.length < 3) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&cBenutzung: /sp clear <items|mobs> <weltname>"));
            return;
        }

        String type     = args[1].toLowerCase();
        String worldName = args[2];

        // The world is checked before the type, so an unknown world is reported even when the type
        // is also invalid.
        if (Bukkit.getWorld(worldName) == null) {
            sender.sendMessage(MsgUtil.colorize(prefix + "&cWelt nicht gefunden: &f" + worldName));
            return;
        }

        // This only announces the clear. The removal itself is left to the alert manager's trigger
        // methods.
        switch (type) {
            case "items" -> {
                sender.sendMessage(MsgUtil.colorize(prefix + "&eStarte Item-Clear in &f" + worldName + "&e..."));
                plugin.getAlertManager().triggerItemClear(worldName);
            }
            case "mobs" -> {
                sender.sendMessage(MsgUtil.colorize(prefix + "&eStarte Mob-Clear in &f" + worldName + "&e..."));
                plugin.getAlertManager().triggerMobClear(worldName);
            }
            default -> sender.sendMessage(MsgUtil.colorize(prefix + "&cUnbekannter Typ. Nutze &fitems &coder &fmobs&c."));
        }
    }

    // ─── Hilfe ──────────────────────────────────────────────────────────────

    private void sendHelp(CommandSender sender, String prefix, String label) {
        // The usage lines are built from label, so a sender who typed /sp sees "/sp status" and so
        // on.
        sender.sendMessage(MsgUtil.colorize(MsgUtil.header("MelvaVo Hilfe")));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " status &8– &7Server-Performance-Übersicht"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " report &8– &7Vollständiger Statusbericht"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " world <name> &8– &7Welt-Statistiken"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " entities [welt] &8– &7Entity-Übersicht"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " clear <items|mobs> <welt> &8– &7Notfall-Clear"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " reload &8– &7Konfiguration neu laden"));
        sender.sendMessage(MsgUtil.colorize(prefix + "&b/" + label + " debug &8– &7Debug-Informationen"));
        sender.sendMessage(MsgUtil.colorize(MsgUtil.separator()));
    }

    // ─── Tab-Complete ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Collects every candidate for the current position first; the return statement then
        // narrows them down.
        List<String> completions = new ArrayList<>();

        // Bukkit includes the word still being typed as the last element, which is empty right
        // after a space. For "/sp cl", args is ["cl"], so the length is 1 and the filter keeps
        // only "clear".
        if (args.length == 1) {
            completions.addAll(Arrays.asList("status", "report", "world", "entities", "reload", "debug", "clear"));
        } else if (args.length == 2) {
            // There is no default branch, so other subcommands get no suggestions for their second
            // word.
            switch (args[0].toLowerCase()) {
                case "world", "entities" ->
                    Bukkit.getWorlds().forEach(w -> completions.add(w.getName()));
                case "clear" ->
                    completions.addAll(Arrays.asList("items", "mobs"));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("clear")) {
            // A third word is only suggested for clear, where it is the world name.
            Bukkit.getWorlds().forEach(w -> completions.add(w.getName()));
        }

        // Keeps candidates that start with the last argument, ignoring case. An empty last
        // argument keeps all of them, and for ["world", "w"] every world whose name starts with w
        // or W remains.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }
}
