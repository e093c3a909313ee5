// Stand-in for the Paper API: a plugin's data folder, bundled resources, config.yml, logger and plugin.yml commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, Command> commands = new HashMap<>();
    private boolean enabled;

    /** Called once by the server with the plugin's parsed plugin.yml. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, Map<String, Object> description) {
        this.server = server; name = (String) description.get("name");
        dataFolder = server.getRoot().resolve("plugins").resolve(name);
        logger = Logger.getAnonymousLogger(); logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { server.out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, entry) -> {
            List<String> aliases = entry == null ? List.of() : (List<String>) entry.getOrDefault("aliases", List.of());
            Command command = new Command();
            // Names are kept as written and getCommand matches them exactly, whereas Bukkit
            // lowercases the name and also accepts the plugin-prefixed form.
            commands.put(label, command); aliases.forEach(alias -> commands.put(alias, command));
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return name; }
    @Override public boolean isEnabled() { return enabled; }
    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder.toFile(); }
    public Logger getLogger() { return logger; }
    /** The command declared in plugin.yml under this name or one of its aliases. */
    public Command getCommand(String name) { return commands.get(name); }
    /** A file bundled in the plugin's own jar, or null. */
    public InputStream getResource(String file) { return getClass().getClassLoader().getResourceAsStream(file); }

    /** Writes the bundled config.yml when the data folder holds none yet. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        // With no bundled config.yml, Files.copy throws NullPointerException here, where Bukkit
        // throws IllegalArgumentException.
        try (InputStream in = getResource("config.yml")) { Files.createDirectories(dataFolder); Files.copy(in, file); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml: " + e.getMessage()); }
    }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /** Reads config.yml, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        // An unreadable file throws IllegalStateException here, whereas Bukkit logs the error and
        // leaves an empty configuration.
        try (InputStream bundled = getResource("config.yml")) {
            config = FileConfiguration.load(dataFolder.resolve("config.yml"));
            if (bundled != null) config.setDefaults(FileConfiguration.load(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        } catch (IOException e) { throw new IllegalStateException("Could not load config.yml", e); }
    }
    public void saveConfig() {
        try { Files.createDirectories(dataFolder); getConfig().save(dataFolder.resolve("config.yml")); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml: " + e.getMessage()); }
    }
}
