// Stand-in for the Paper API: a YAML file read and written through dotted paths such as pack.port.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> root;
    private FileConfiguration defaults;

    private FileConfiguration(Map<String, Object> root) { this.root = root; }

    /** An empty configuration when the file is absent or empty. */
    public static FileConfiguration load(Path file) throws IOException {
        if (!Files.exists(file)) return load(Reader.nullReader());
        try (Reader in = Files.newBufferedReader(file)) { return load(in); }
    }
    public static FileConfiguration load(Reader in) {
        Map<String, Object> root = new Yaml().load(in);
        return new FileConfiguration(root == null ? new LinkedHashMap<>() : root);
    }
    /** Where getString without a fallback looks for a path that this configuration lacks. */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public void save(Path file) throws IOException {
        DumperOptions options = new DumperOptions(); options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file)) { new Yaml(options).dump(root, out); }
    }

    /**
     * Only this configuration is read here. Bukkit's get also falls back to the defaults, but in
     * this stub only getString without a fallback uses them.
     */
    public Object get(String path) {
        Object at = root;
        for (String key : path.split("\\.")) { if (!(at instanceof Map<?, ?> section)) return null; at = section.get(key); }
        return at;
    }
    public String getString(String path) { return getString(path, defaults == null ? null : defaults.getString(path)); }
    public String getString(String path, String fallback) { Object value = get(path); return value == null ? fallback : value.toString(); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }
    public int getInt(String path, int fallback) { return get(path) instanceof Number value ? value.intValue() : fallback; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // A null value is stored under the key and then saved, whereas Bukkit removes the entry.
        section.put(keys[keys.length - 1], value);
    }
}
