// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** YAML-Konfiguration mit Punkt-Pfaden ("general.debug"), gelesen mit SnakeYAML. */
public class FileConfiguration {

    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) { this.root = root == null ? Map.of() : root; }

    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) return new FileConfiguration(null);
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new FileConfiguration(new Yaml().load(in));
        }
    }

    /**
     * No defaults are consulted here, so an absent path gives null, whereas Bukkit's get falls
     * back to the configuration's defaults.
     */
    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int     getInt(String path, int def)         { return get(path) instanceof Number n ? n.intValue() : def; }
    public long    getLong(String path, long def)       { return get(path) instanceof Number n ? n.longValue() : def; }
    public double  getDouble(String path, double def)   { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public String  getString(String path, String def)   { Object v = get(path); return v != null ? v.toString() : def; }
}
