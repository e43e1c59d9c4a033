/*
 * Keeps a pooled MySQL connection for the plugin and stores and reads monitoring data: server-wide
 * performance samples, per-world entity counts, alerts and reports. connect() has to run first,
 * because it builds the pool from the plugin's config, and every data method then borrows a
 * connection through getConnection and returns it when its try-with-resources block ends.
 * createTables sets up five tables if they are missing, the save methods insert rows, and the load
 * methods turn rows back into PerformanceSnapshot and EntitySnapshot objects through two private
 * mappers. cleanupOldData deletes rows older than the configured retention. From createTables
 * onward, SQL errors are logged and replaced by a default result (nothing, an empty or partial
 * list, null, 0 or 20.0) instead of being thrown.
 */
package de.melvavo.spigot.database;

import de.melvavo.libs.hikari.HikariConfig;
import de.melvavo.libs.hikari.HikariDataSource;
import de.melvavo.models.EntitySnapshot;
import de.melvavo.models.PerformanceSnapshot;
import de.melvavo.spigot.SpigotPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * One instance is bound to one plugin; the pool it opens is shared by all of its methods.
 */
public class DatabaseManager {

    private final SpigotPlugin plugin;
    /**
     * Stays null until connect() succeeds, and each successful connect() replaces it. disconnect()
     * closes the pool but keeps the reference, so isConnected() checks both null and closed.
     */
    private HikariDataSource dataSource;

    public DatabaseManager(SpigotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true once the HikariDataSource has been built. Any exception thrown while the config
     * is assembled or the pool starts is logged with its stack trace and gives false, and
     * dataSource then keeps its previous value.
     */
    public boolean connect() {
        try {
            HikariConfig hikariConfig = new HikariConfig();

            String jdbcUrl = "jdbc:mysql://" + plugin.getSpigotConfig().getDbHost()
                           + ":" + plugin.getSpigotConfig().getDbPort()
                           + "/" + plugin.getSpigotConfig().getDbName()
                           + "?useSSL=false&serverTimezone=UTC&characterEncoding=UTF-8";

            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setUsername(plugin.getSpigotConfig().getDbUser());
            hikariConfig.setPassword(plugin.getSpigotConfig().getDbPass());
            hikariConfig.setMaximumPoolSize(plugin.getSpigotConfig().getPoolMaxSize());
            hikariConfig.setMinimumIdle(plugin.getSpigotConfig().getPoolMinIdle());
            // HikariConfig reads these three timeouts in milliseconds, so the config values must
            // be given in that unit.
            hikariConfig.setConnectionTimeout(plugin.getSpigotConfig().getPoolConnTimeout());
            hikariConfig.setIdleTimeout(plugin.getSpigotConfig().getPoolIdleTimeout());
            hikariConfig.setMaxLifetime(plugin.getSpigotConfig().getPoolMaxLifetime());
            hikariConfig.setPoolName("MelvaVo-Pool");

            // MySQL Connector/J driver properties: cache prepared statements per connection, up to
            // 250 of them, for SQL texts up to 2048 characters, and use server-side prepared
            // statements.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            hikariConfig.addDataSourceProperty("useServerPrepStmts", "true");

            dataSource = new HikariDataSource(hikariConfig);
            plugin.getLogger().info("Datenbankverbindung erfolgreich hergestellt!");
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Datenbankverbindung fehlgeschlagen: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Does nothing when connect() never succeeded or the pool is already closed, so it can be
     * called more than once.
     */
    public void disconnect() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Datenbankverbindung getrennt.");
        }
    }

    /**
     * Whoever calls this must close the connection to hand it back to the pool. Each method below
     * does that through try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Only reports that a pool exists and is open; it sends nothing to the database.
     */
    public boolean isConnected() {
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * Because of IF NOT EXISTS, a table that already exists is left as it is, so changing a column
     * list here does not change tables already created. The statements run in order, and an
     * exception stops the rest of them.
     */
    public void createTables() {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {

            // The recorded_at index serves the newest-first queries, the AVG time window and the
            // retention deletes.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS server_metrics (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        recorded_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        tps DOUBLE NOT NULL,
                        mspt DOUBLE NOT NULL,
                        ram_used_mb BIGINT NOT NULL,
                        ram_max_mb BIGINT NOT NULL,
                        ram_percent DOUBLE NOT NULL,
                        online_players INT NOT NULL,
                        loaded_worlds INT NOT NULL,
                        loaded_chunks INT NOT NULL,
                        INDEX idx_recorded_at (recorded_at)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                    """);

            // Within this class only cleanupOldData touches world_metrics; no method here inserts
            // into it or reads from it.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS world_metrics (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        recorded_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        world_name VARCHAR(100) NOT NULL,
                        loaded_chunks INT NOT NULL,
                        total_entities INT NOT NULL,
                        online_players INT NOT NULL,
                        INDEX idx_recorded_at (recorded_at),
                        INDEX idx_world_name (world_name)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                    """);

            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS entity_metrics (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        recorded_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        world_name VARCHAR(100) NOT NULL,
                        monsters INT NOT NULL DEFAULT 0,
                        animals INT NOT NULL DEFAULT 0,
                        water_mobs INT NOT NULL DEFAULT 0,
                        villagers INT NOT NULL DEFAULT 0,
                        armor_stands INT NOT NULL DEFAULT 0,
                        hopper_minecarts INT NOT NULL DEFAULT 0,
                        items INT NOT NULL DEFAULT 0,
                        players INT NOT NULL DEFAULT 0,
                        other INT NOT NULL DEFAULT 0,
                        total INT NOT NULL DEFAULT 0,
                        INDEX idx_recorded_at (recorded_at),
                        INDEX idx_world_name (world_name)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                    """);

            // The time column here is created_at, which gets its value from the default because
            // saveAlert does not set it. The value columns accept NULL for alerts without a
            // measurement.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS alert_history (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        alert_type VARCHAR(50) NOT NULL,
                        severity VARCHAR(20) NOT NULL,
                        world_name VARCHAR(100),
                        message TEXT NOT NULL,
                        value_current DOUBLE,
                        value_threshold DOUBLE,
                        discord_sent BOOLEAN DEFAULT FALSE,
                        INDEX idx_created_at (created_at),
                        INDEX idx_severity (severity),
                        INDEX idx_alert_type (alert_type)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                    """);

            // report_history also uses created_at, and nothing here sets discord_sent, so it keeps
            // its FALSE default.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS report_history (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        report_type VARCHAR(50) NOT NULL,
                        generated_by VARCHAR(100) NOT NULL,
                        content TEXT,
                        discord_sent BOOLEAN DEFAULT FALSE,
                        INDEX idx_created_at (created_at)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
                    """);

            plugin.getLogger().info("Datenbanktabellen erfolgreich erstellt/verifiziert.");

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler beim Erstellen der Tabellen: " + e.getMessage(), e);
        }
    }

    //  Metriken speichern

    public void saveServerMetrics(PerformanceSnapshot snapshot) {
        // recorded_at comes from the snapshot, not from the database default, so the row keeps the
        // time the sample was taken.
        String sql = """
                INSERT INTO server_metrics
                (recorded_at, tps, mspt, ram_used_mb, ram_max_mb, ram_percent, online_players, loaded_worlds, loaded_chunks)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(snapshot.getRecordedAt()));
            ps.setDouble(2, snapshot.getTps());
            ps.setDouble(3, snapshot.getMspt());
            ps.setLong(4, snapshot.getRamUsedMb());
            ps.setLong(5, snapshot.getRamMaxMb());
            ps.setDouble(6, snapshot.getRamPercent());
            ps.setInt(7, snapshot.getOnlinePlayers());
            ps.setInt(8, snapshot.getLoadedWorlds());
            ps.setInt(9, snapshot.getLoadedChunks());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Speichern der Server-Metriken: " + e.getMessage());
        }
    }

    //  Metriken laden

    public List<PerformanceSnapshot> getRecentServerMetrics(int limit) {
        List<PerformanceSnapshot> results = new ArrayList<>();
        // Returns rows newest first. A caller that wants chronological order has to reverse the
        // list, and a limit of 0 gives an empty list.
        String sql = "SELECT * FROM server_metrics ORDER BY recorded_at DESC LIMIT ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, limit);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                results.add(mapServerMetrics(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Laden der Server-Metriken: " + e.getMessage());
        }
        // If an error happens while rows are being read, the snapshots mapped before it are still
        // returned.
        return results;
    }

    public double getAverageTps(int minutes) {
        // The time window is measured on the database server's clock. For example, with minutes =
        // 5 and two rows in that window with tps 19.8 and 20.0, the result is 19.9.
        String sql = "SELECT AVG(tps) FROM server_metrics WHERE recorded_at >= NOW() - INTERVAL ? MINUTE";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, minutes);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // When no rows match, AVG gives SQL NULL and getDouble turns it into 0.0.
                // wasNull() is what stops a quiet period from being reported as 0 TPS.
                double avg = rs.getDouble(1);
                if (!rs.wasNull()) return avg; // ohne Messungen im Zeitraum: Fallback
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Berechnen der Durchschnitts-TPS: " + e.getMessage());
        }
        // Both an empty window and a database error end up here with 20.0.
        return 20.0;
    }

    //  Entity-Metriken

    public void saveEntityMetrics(EntitySnapshot snapshot) {
        // One row per world per snapshot; total is stored as the snapshot gives it and is not
        // summed from the category columns.
        String sql = """
                INSERT INTO entity_metrics
                (recorded_at, world_name, monsters, animals, water_mobs, villagers,
                 armor_stands, hopper_minecarts, items, players, other, total)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(snapshot.getRecordedAt()));
            ps.setString(2, snapshot.getWorldName());
            ps.setInt(3, snapshot.getMonsters());
            ps.setInt(4, snapshot.getAnimals());
            ps.setInt(5, snapshot.getWaterMobs());
            ps.setInt(6, snapshot.getVillagers());
            ps.setInt(7, snapshot.getArmorStands());
            ps.setInt(8, snapshot.getHopperMinecarts());
            ps.setInt(9, snapshot.getItems());
            ps.setInt(10, snapshot.getPlayers());
            ps.setInt(11, snapshot.getOther());
            ps.setInt(12, snapshot.getTotal());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Speichern der Entity-Metriken: " + e.getMessage());
        }
    }

    public EntitySnapshot getLatestEntityMetrics(String worldName) {
        // Matches world_name exactly and takes the single newest row. Returns null when that world
        // has no rows or the query fails.
        String sql = "SELECT * FROM entity_metrics WHERE world_name = ? ORDER BY recorded_at DESC LIMIT 1";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, worldName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return mapEntityMetrics(rs);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Laden der Entity-Metriken: " + e.getMessage());
        }
        return null;
    }

    public List<EntitySnapshot> getEntityHistory(String worldName, int dataPoints) {
        List<EntitySnapshot> results = new ArrayList<>();
        // Newest first, at most dataPoints rows. An unknown world or an error gives an empty list,
        // or a partial one if the error comes during reading.
        String sql = "SELECT * FROM entity_metrics WHERE world_name = ? ORDER BY recorded_at DESC LIMIT ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, worldName);
            ps.setInt(2, dataPoints);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) results.add(mapEntityMetrics(rs));
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Laden der Entity-Historie: " + e.getMessage());
        }
        return results;
    }

    //  Warnungen

    public void saveAlert(String alertType, String severity, String worldName,
                          String message, Double currentValue, Double threshold) {
        // No timestamp is bound, so the alert's time is the moment the database inserts the row.
        String sql = """
                INSERT INTO alert_history (alert_type, severity, world_name, message, value_current, value_threshold)
                VALUES (?, ?, ?, ?, ?, ?)
                """;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, alertType);
            ps.setString(2, severity);
            ps.setString(3, worldName);
            ps.setString(4, message);
            // setDouble takes a primitive, so unboxing a null Double would throw. A null is stored
            // as SQL NULL instead.
            if (currentValue != null) ps.setDouble(5, currentValue);
            else ps.setNull(5, Types.DOUBLE);
            if (threshold != null) ps.setDouble(6, threshold);
            else ps.setNull(6, Types.DOUBLE);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Speichern der Warnung: " + e.getMessage());
        }
    }

    public int getAlertCount(int hours, String severity) {
        // Counts alerts whose severity equals the given string exactly and that were created in
        // the last hours hours by database time. For example, hours = 24 counts the past day.
        // Gives 0 on error.
        String sql = "SELECT COUNT(*) FROM alert_history WHERE created_at >= NOW() - INTERVAL ? HOUR AND severity = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, hours);
            ps.setString(2, severity);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Zählen der Warnungen: " + e.getMessage());
        }
        return 0;
    }

    //  Reports

    public void saveReport(String reportType, String generatedBy, String content) {
        // content may be null because the column allows it. report_type and generated_by are NOT
        // NULL, so a null there makes the insert fail, and that failure is only logged.
        String sql = "INSERT INTO report_history (report_type, generated_by, content) VALUES (?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, reportType);
            ps.setString(2, generatedBy);
            ps.setString(3, content);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Speichern des Reports: " + e.getMessage());
        }
    }

    //  Datenbereinigung

    public void cleanupOldData() {
        int days = plugin.getSpigotConfig().getDataRetentionDays();
        // A retention of zero or less turns cleanup off completely.
        if (days <= 0) return;

        // Table names cannot be bound as parameters, so they come from this fixed array and are
        // concatenated into the SQL. All deletes share one connection, and an error on one table
        // skips the tables after it.
        String[] tables = {"server_metrics", "world_metrics", "entity_metrics", "alert_history", "report_history"};
        try (Connection conn = getConnection()) {
            for (String table : tables) {
                // History tables store their timestamp in created_at, metric tables in recorded_at
                String timeColumn = table.endsWith("_history") ? "created_at" : "recorded_at";
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM " + table + " WHERE " + timeColumn + " < NOW() - INTERVAL ? DAY")) {
                    ps.setInt(1, days);
                    // With days = 30, a row whose timestamp is more than 30 days before the
                    // database's current time is deleted.
                    int deleted = ps.executeUpdate();
                    if (deleted > 0) {
                        // Only logs tables that actually had rows removed.
                        plugin.debug("Bereinigt: " + deleted + " Zeilen aus " + table);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Fehler bei der Datenbereinigung: " + e.getMessage());
        }
    }

    //  Mapping

    private PerformanceSnapshot mapServerMetrics(ResultSet rs) throws SQLException {
        // Column names must match the server_metrics definition in createTables, and the argument
        // order must match the PerformanceSnapshot constructor. recorded_at is NOT NULL, so
        // toLocalDateTime always has a timestamp to convert.
        return new PerformanceSnapshot(
                rs.getTimestamp("recorded_at").toLocalDateTime(),
                rs.getDouble("tps"),
                rs.getDouble("mspt"),
                rs.getLong("ram_used_mb"),
                rs.getLong("ram_max_mb"),
                rs.getDouble("ram_percent"),
                rs.getInt("online_players"),
                rs.getInt("loaded_worlds"),
                rs.getInt("loaded_chunks")
        );
    }

    /**
     * Reads one entity_metrics row into a snapshot; the argument order follows the INSERT column
     * order used in saveEntityMetrics.
     */
    private EntitySnapshot mapEntityMetrics(ResultSet rs) throws SQLException {
        return new EntitySnapshot(
                rs.getTimestamp("recorded_at").toLocalDateTime(),
                rs.getString("world_name"),
                rs.getInt("monsters"),
                rs.getInt("animals"),
                rs.getInt("water_mobs"),
                rs.getInt("villagers"),
                rs.getInt("armor_stands"),
                rs.getInt("hopper_minecarts"),
                rs.getInt("items"),
                rs.getInt("players"),
                rs.getInt("other"),
                rs.getInt("total")
        );
    }
}
