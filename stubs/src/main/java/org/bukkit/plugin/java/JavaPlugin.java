// Stand-in für die Bukkit/Spigot/Paper-API (kein Registry-Paket verfügbar): nur was MelvaVo aufruft.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Vom Host vor onEnable aufgerufen, wie es Bukkits PluginClassLoader tut. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable()  {}
    public void onDisable() {}

    public Logger getLogger()                       { return logger; }
    public Server getServer()                       { return server; }
    /**
     * Only lowercases the name and looks it up in the host's map, without Bukkit's check that the
     * command belongs to this plugin.
     */
    public PluginCommand getCommand(String name)    { return commands.get(name.toLowerCase()); }
    @Override
    public PluginDescriptionFile getDescription()   { return description; }

    /** Kopiert die config.yml aus dem Jar in den Datenordner, falls dort keine liegt. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try {
            // Loads the file alone, whereas Bukkit also sets the jar's config.yml as defaults, so
            // missing keys there take the bundled values.
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
