/*
 * Drives the Spigot/Paper plugin inside a StandInServer against a running MariaDB. Each test
 * starts the plugin through start() with dotted config overrides, sets TPS, MSPT, entities or
 * players, and advances ticks or seconds. It then checks stored rows, alert_history, console and
 * player output, or webhook posts. The database is emptied before each test and the last started
 * plugin is disabled after it, so tests share the database but not its rows.
 */
package de.melvavo.tests;

import static de.melvavo.tests.Hosts.rows;
import static de.melvavo.tests.Hosts.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvavo.stubs.StandInPlayer;
import de.melvavo.stubs.StandInWorld;
import de.melvavo.stubs.WebhookReceiver;

import java.io.File;
import java.time.LocalTime;
import java.util.List;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Spigot/Paper-Plug-in im Stand-in-Server, mit MariaDB. */
class SpigotPluginTest {

    /**
     * JUnit gives each test a new temporary directory, used as the server folder with the plugin
     * data in MelvaVo.
     */
    @TempDir File dir;
    /**
     * Holds the most recently started server so that the after-test hook can disable it.
     */
    Hosts.Spigot s;

    @BeforeEach
    void emptyDatabase() throws Exception {
        // Dropping the tables before each test means every table starts empty and the plugin has
        // to recreate them.
        Hosts.resetDatabase();
    }

    @AfterEach
    void stop() {
        // s is null when a test fails before start(), and nothing is disabled then.
        if (s != null) s.server.disablePlugin(s.plugin);
    }

    Hosts.Spigot start(Object... changes) throws Exception {
        s = Hosts.spigot(dir, with(changes));
        return s;
    }

    StandInWorld world() {
        return (StandInWorld) s.server.getWorld("world");
    }

    List<String> alerts() throws Exception {
        // Each alert is given as type/world, with "-" where world_name is NULL, in insertion order
        // by id, e.g. "MONSTERS_CRITICAL/world" or "TPS_CRITICAL/-".
        return rows("SELECT CONCAT(alert_type, '/', IFNULL(world_name, '-')) FROM alert_history ORDER BY id");
    }

    // ── Start/Stopp ───────────────────────────────────────────────────────────

    @Test
    void startWritesConfigCreatesTablesDeletesOldRowsAndStopClosesPool() throws Exception {
        start();
        assertTrue(new File(dir, "MelvaVo/config.yml").exists());
        // The first start must create all five tables that resetDatabase drops.
        assertEquals(5, rows("SHOW TABLES").size());
        // One row is 100 days old and one is fresh; after the restart, only the fresh NEU row may
        // remain.
        Hosts.sql("INSERT INTO alert_history (created_at, alert_type, severity, message) VALUES "
                + "(NOW() - INTERVAL 100 DAY, 'ALT', 'INFO', 'alt'), (NOW(), 'NEU', 'INFO', 'neu')");
        s.server.disablePlugin(s.plugin);
        assertTrue(s.log().contains("Datenbankverbindung getrennt."));

        start();
        assertEquals(List.of("NEU"), rows("SELECT alert_type FROM alert_history"));
        // A bare "sp" prints the help, which lists /sp status.
        assertTrue(s.console("sp").contains("/sp status"));
    }

    @Test
    void unreachableDatabaseDisablesPluginAndDisabledDatabaseIsNotNeeded() throws Exception {
        // Port 1 makes the database unreachable, so the plugin must log the failure and the server
        // must report itself disabled.
        start("database.port", 1);
        assertTrue(s.log().contains("Datenbankverbindung fehlgeschlagen! Plugin wird deaktiviert."));
        assertFalse(s.server.isEnabled());

        // The port is just as unreachable, but with the database off the plugin stays up and,
        // after 100 ticks, reports TPS 20.
        start("database.enabled", false, "database.port", 1);
        assertTrue(s.server.isEnabled());
        s.server.tick(100);
        assertTrue(s.console("sp status").contains("TPS: 20"));
    }

    // ── Performance-Monitor ───────────────────────────────────────────────────

    @Test
    void performanceSnapshotIsStoredAndThresholdsRaiseWarningOrCritical() throws Exception {
        start();
        // After 100 ticks, TPS 14 and MSPT 45 must yield TPS_CRITICAL and then MSPT_WARNING, in
        // that order.
        s.server.setTps(14);
        s.server.setMspt(45);
        s.server.tick(100);
        assertEquals(List.of("14.0"), rows("SELECT tps FROM server_metrics"));
        assertEquals(List.of("2"), rows("SELECT loaded_worlds FROM server_metrics"));
        assertEquals(List.of("TPS_CRITICAL/-", "MSPT_WARNING/-"), alerts());
        assertTrue(s.log().contains("WARNING [CRITICAL] Kritisch niedrige TPS: 14"));

        // The second round swaps the levels after a reload: TPS 17 gives a warning and MSPT 60 a
        // critical, appended after the first two.
        s.server.setTps(17);
        s.server.setMspt(60);
        s.console("sp reload");
        s.server.tick(100);
        assertEquals(List.of("TPS_CRITICAL/-", "MSPT_WARNING/-", "TPS_WARNING/-", "MSPT_CRITICAL/-"), alerts());
    }

    @Test
    void plainSpigotWithoutPaperMethodsFallsBackTo20Tps() throws Exception {
        start();
        // Without the Paper methods, the stored MSPT is 50.0, which is 1000 ms divided by the
        // fallback of 20 TPS.
        s.server.setPaper(false);
        s.server.tick(100);
        assertEquals(List.of("50.0"), rows("SELECT mspt FROM server_metrics"));
    }

    // ── Entity-Monitor ────────────────────────────────────────────────────────

    @Test
    void entitiesAreCountedPerMonitoredWorldWithItsOwnThresholds() throws Exception {
        // The overworld's own monster limit is 50, so 60 monsters are critical. The nether is
        // switched off, so its 700 monsters are neither stored nor alerted.
        start("worlds.world.thresholds.monsters-critical", 50, "worlds.world_nether.enabled", false);
        world().spawn(Monster.class, 60);
        world().spawn(Villager.class, 3);
        world().spawn(ArmorStand.class, 2);
        ((StandInWorld) s.server.getWorld("world_nether")).spawn(Monster.class, 700);
        s.server.tick(201);

        // A total of 65 is 60 monsters + 3 villagers + 2 armor stands.
        assertEquals(List.of("world 60 3 2 65"),
                rows("SELECT CONCAT_WS(' ', world_name, monsters, villagers, armor_stands, total) FROM entity_metrics"));
        assertEquals(List.of("MONSTERS_CRITICAL/world"), alerts());
        String out = s.console("sp entities");
        // The entities output names the overworld "Oberwelt (world)" and leaves the disabled
        // nether out.
        assertTrue(out.contains("Oberwelt (world)") && !out.contains("world_nether"), out);
        assertTrue(s.console("sp world world").contains("Welt: Oberwelt"));
    }

    @Test
    void itemsCriticalClearsOnlyItemsAfterCountdown() throws Exception {
        // Ten items exceed items-critical 5. After the 201 ticks, another 3 × 20 ticks cover the
        // 3-second countdown.
        start("emergency-actions.item-clear.enabled", true, "emergency-actions.item-clear.countdown-seconds", 3,
                "thresholds.entities.items-critical", 5);
        world().spawn(Item.class, 10);
        world().spawn(Monster.class, 4);
        s.server.tick(201);
        s.server.tick(3 * 20);

        // Only the items are removed; the 4 monsters remain.
        assertEquals(4, world().getEntities().size());
        String chat = s.server.console.plainMessages();
        assertTrue(chat.contains("Item-Clear in 3s!") && chat.contains("Item-Clear in 1s!"), chat);
        assertTrue(chat.contains("Item-Clear abgeschlossen! 10 Items wurden entfernt."));
        assertEquals(List.of("ITEMS_CRITICAL/world", "ITEM_CLEAR_EXECUTED/world"), alerts());
    }

    // ── Trend-Analyse ─────────────────────────────────────────────────────────

    @Test
    void trendsAreFoundInTheStoredHistory() throws Exception {
        start("trend-analysis.data-points", 5);
        // Four history rows lie 4 to 1 minutes back. TPS 15+i gives 19, 18, 17, 16, MSPT 50-5i
        // gives 30, 35, 40, 45, and monsters and items 50-10i give 10, 20, 30, 40. The current TPS
        // 15, MSPT 50 and 50 of each entity kind continue each series.
        for (int i = 4; i >= 1; i--) {
            Hosts.sql("INSERT INTO server_metrics (recorded_at, tps, mspt, ram_used_mb, ram_max_mb, ram_percent, "
                    + "online_players, loaded_worlds, loaded_chunks) VALUES (NOW() - INTERVAL " + i + " MINUTE, "
                    + (15 + i) + ", " + (50 - 5 * i) + ", 1, 2, 50, 0, 2, 0)");
            Hosts.sql("INSERT INTO entity_metrics (recorded_at, world_name, monsters, items, total) VALUES "
                    + "(NOW() - INTERVAL " + i + " MINUTE, 'world', " + (50 - 10 * i) + ", " + (50 - 10 * i) + ", 0)");
        }
        s.server.setTps(15);
        s.server.setMspt(50);
        world().spawn(Monster.class, 50);
        world().spawn(Item.class, 50);
        s.server.tick(601);

        List<String> alerts = alerts();
        // containsAll is used because other alerts may be recorded besides the four trend alerts.
        assertTrue(alerts.containsAll(List.of("TPS_TREND_DECLINE/-", "MSPT_TREND_INCREASE/-",
                "MONSTER_TREND_INCREASE/world", "ITEMS_TREND_INCREASE/world")), alerts.toString());
    }

    @Test
    void noTrendWithoutContinuousDeclineOrEnoughHistory() throws Exception {
        start("trend-analysis.data-points", 5);
        // For i = 4 down to 1, TPS alternates 19, 17, 19, 17 and MSPT 20, 30, 20, 30, so neither
        // series moves steadily in one direction. The monsters have no stored history at all.
        for (int i = 4; i >= 1; i--) {
            Hosts.sql("INSERT INTO server_metrics (recorded_at, tps, mspt, ram_used_mb, ram_max_mb, ram_percent, "
                    + "online_players, loaded_worlds, loaded_chunks) VALUES (NOW() - INTERVAL " + i + " MINUTE, "
                    + (i % 2 == 0 ? 19 : 17) + ", " + (i % 2 == 0 ? 20 : 30) + ", 1, 2, 50, 0, 2, 0)");
        }
        world().spawn(Monster.class, 50);
        s.server.tick(601);
        // The current TPS and MSPT are never set here, so no alert of any kind may appear.
        assertEquals(List.of(), alerts());
    }

    // ── Alerts ────────────────────────────────────────────────────────────────

    @Test
    void gracePeriodSuppressesAlerts() throws Exception {
        // A five-minute startup delay covers the 100 ticks, so TPS 10 raises no alert, and debug
        // mode logs the suppression.
        start("general.startup-check-delay-minutes", 5, "general.debug", true);
        s.server.setTps(10);
        s.server.tick(100);
        assertEquals(List.of(), alerts());
        assertTrue(s.log().contains("Startup-Delay aktiv: Alert unterdrückt (TPS_CRITICAL)"));
    }

    @Test
    void cooldownHoldsRepeatsUntilReloadAndCriticalsTriggerDiagnosis() throws Exception {
        start("emergency-actions.auto-diagnosis.trigger-count", 2);
        s.server.setTps(10);
        s.server.tick(100);
        // A further 600 ticks with TPS still at 10 must add no second alert while the cooldown
        // holds.
        s.server.tick(600);
        assertEquals(List.of("TPS_CRITICAL/-"), alerts());

        assertTrue(s.console("sp reload").contains("Konfiguration neu geladen."));
        // After the reload, the same condition is recorded again, yet no report exists so far.
        s.server.tick(100);
        assertEquals(List.of("TPS_CRITICAL/-", "TPS_CRITICAL/-"), alerts());
        assertEquals(List.of(), rows("SELECT report_type FROM report_history"));

        // With MSPT 80 added and 600 more ticks under trigger-count 2, an AUTO_DIAGNOSIS report
        // must be stored whose content shows TPS 10.
        s.server.setMspt(80);
        s.server.tick(600);
        assertEquals(List.of("AUTO_DIAGNOSIS"), rows("SELECT report_type FROM report_history"));
        assertTrue(rows("SELECT content FROM report_history").get(0).contains("TPS: 10"));
    }

    // ── Befehle ───────────────────────────────────────────────────────────────

    @Test
    void consoleCommandsAnswer() throws Exception {
        start();
        assertTrue(s.console("sp status").contains("Noch keine Daten verfügbar"));
        assertTrue(s.console("sp entities").contains("Noch keine Entity-Daten verfügbar."));
        world().spawn(Monster.class, 7);
        s.server.tick(200);

        // After 200 ticks, the status line shows no players, the two worlds and 200 chunks.
        assertTrue(s.console("melvavo status").contains("Spieler: 0 | Welten: 2 | Chunks: 200"));
        // Even with the stored server rows deleted, the 15-minute average must still read 20.
        Hosts.sql("DELETE FROM server_metrics");
        assertTrue(s.console("sp status").contains("Ø TPS: 15min=20"));
        String report = s.console("sp report");
        assertTrue(report.contains("=== Warnungen (24h) ===") && report.contains("world: Gesamt=7 Monster=7"), report);
        // The report printed to the console is also stored, as MANUAL.
        assertEquals(List.of("MANUAL"), rows("SELECT report_type FROM report_history"));
        assertTrue(s.console("sp world").contains("Verfügbare Welten: world, world_nether"));
        assertTrue(s.console("sp world nirgends").contains("Welt nicht gefunden: nirgends"));
        assertTrue(s.console("sp world world_nether").contains("Typ: NETHER"));
        assertTrue(s.console("sp entities nirgends").contains("Keine Daten für Welt: nirgends"));
        assertTrue(s.console("sp debug").contains("Plugin-Version: 1.2.0"));
        // Clear with a type but no world prints the usage; an unknown world or an unknown type
        // each get their own message.
        assertTrue(s.console("sp clear items").contains("Benutzung: /sp clear <items|mobs> <weltname>"));
        assertTrue(s.console("sp clear items nirgends").contains("Welt nicht gefunden"));
        assertTrue(s.console("sp clear alles world").contains("Unbekannter Typ"));
        // An unknown subcommand falls back to the help.
        assertTrue(s.console("sp unbekannt").contains("MelvaVo Hilfe"));
    }

    @Test
    void clearCommandsRemoveTheirKindWithCountdown() throws Exception {
        start();
        world().spawn(Monster.class, 5);
        world().spawn(Item.class, 3);
        world().spawn(Villager.class, 2);
        // Mobs are cleared at once: the 5 monsters go, while the 3 items and 2 villagers remain.
        s.console("sp clear mobs world");
        assertEquals(5, world().getEntities().size());
        assertEquals(List.of("MOB_CLEAR_EXECUTED/world"), alerts());

        s.console("sp clear items world");
        // Items wait out a 30-second countdown announced at 30, 20, 10 and 5 down to 1 seconds;
        // afterwards only the 2 villagers are left.
        s.server.advanceSeconds(30);
        assertEquals(2, world().getEntities().size());
        String chat = s.server.console.plainMessages();
        for (String sec : new String[]{"30", "20", "10", "5", "4", "3", "2", "1"}) {
            assertTrue(chat.contains("Item-Clear in " + sec + "s!"), sec);
        }
        assertTrue(chat.contains("3 Items wurden entfernt."));
    }

    @Test
    void permissionsAreCheckedPerSubcommand() throws Exception {
        start();
        StandInPlayer alex = s.server.join("Alex");
        for (String sub : new String[]{"status", "report", "world world", "entities", "reload", "debug", "clear mobs world"}) {
            s.server.dispatch(alex, "sp " + sub);
        }
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals the
        // number of denial messages, one for each of the 7 subcommands.
        assertEquals(7, alex.plainMessages().split("Dazu fehlt dir die Berechtigung.", -1).length - 1);

        // Granting melvavo.status alone unlocks the status subcommand.
        alex.permissions.add("melvavo.status");
        alex.messages.clear();
        s.server.dispatch(alex, "sp status");
        assertTrue(alex.plainMessages().contains("MelvaVo Status"));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        var c = s.server.console;
        // Subcommands come back in a fixed order and are filtered by the typed prefix. Entities
        // completes world names, and clear completes items or mobs and then a world. A further
        // word after status gets nothing.
        assertEquals(List.of("status", "report", "world", "entities", "reload", "debug", "clear"), s.server.tabComplete(c, "sp "));
        assertEquals(List.of("report", "reload"), s.server.tabComplete(c, "sp re"));
        assertEquals(List.of("world_nether"), s.server.tabComplete(c, "sp entities world_"));
        assertEquals(List.of("items", "mobs"), s.server.tabComplete(c, "sp clear "));
        assertEquals(List.of("world", "world_nether"), s.server.tabComplete(c, "sp clear mobs w"));
        assertEquals(List.of(), s.server.tabComplete(c, "sp status x"));
    }

    // ── Discord ───────────────────────────────────────────────────────────────

    @Test
    void discordGetsAlertEmbedsAndDailyReport() throws Exception {
        try (WebhookReceiver receiver = new WebhookReceiver(0)) {
            // The daily report is set to the next whole minute as HH:mm, from the first five
            // characters of LocalTime's text, so it lies at most 60 seconds ahead.
            start("discord.enabled", true, "discord.webhook-url", receiver.url() + "/discord",
                    "discord.daily-report.time", LocalTime.now().plusMinutes(1).toString().substring(0, 5));
            s.server.setTps(10);
            s.server.setMspt(45);
            // 101 ticks with TPS 10 and MSPT 45 must give one critical and one warning embed, each
            // with its own colour value.
            s.server.tick(101);
            String posts = Hosts.posts(receiver);
            assertTrue(posts.contains("🔴 CRITICAL – TPS CRITICAL") && posts.contains("\"color\":16711680"), posts);
            assertTrue(posts.contains("🟡 WARNING – MSPT WARNING") && posts.contains("\"color\":16776960"), posts);
            assertTrue(posts.contains("\"username\":\"MelvaVo\""));

            // 125 seconds pass the report time with room to spare.
            s.server.advanceSeconds(125);
            assertTrue(Hosts.posts(receiver).contains("Täglicher Server-Statusbericht"));
            // The webhook is called at the configured path, /discord.
            assertEquals("/discord", receiver.received.get(0).uri());
        }
    }

    @Test
    void placeholderWebhookSendsNothing() throws Exception {
        try (WebhookReceiver receiver = new WebhookReceiver(0)) {
            // A URL containing YOUR_WEBHOOK must produce no request at all: neither for the alert,
            // which is still stored, nor for a direct sendInfo call.
            start("discord.enabled", true, "discord.webhook-url", receiver.url() + "/YOUR_WEBHOOK");
            s.server.setTps(10);
            s.server.tick(100);
            Object webhook = s.plugin.getClass().getMethod("getDiscordWebhook").invoke(s.plugin);
            webhook.getClass().getMethod("sendInfo", String.class, String.class).invoke(webhook, "Titel", "Text");
            s.server.tick(1);
            assertEquals(List.of("TPS_CRITICAL/-"), alerts());
            assertEquals(List.of(), receiver.received);
        }
    }

    // ── Spieler-Listener ──────────────────────────────────────────────────────

    @Test
    void joinAndQuitAreInTheDebugLog() throws Exception {
        // Join and quit appear in the log as debug lines, with general.debug switched on.
        start("general.debug", true);
        StandInPlayer alex = s.server.join("Alex");
        s.server.quit(alex);
        assertTrue(s.log().contains("[DEBUG] Spieler verbunden: Alex"));
        assertTrue(s.log().contains("[DEBUG] Spieler getrennt: Alex"));
    }
}
