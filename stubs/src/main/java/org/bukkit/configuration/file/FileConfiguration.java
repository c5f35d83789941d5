// Stand-in for the Bukkit API: a plug-in's YAML settings, read by dotted paths.
package org.bukkit.configuration.file;

import java.util.Map;
import java.util.Objects;

public class FileConfiguration {
    private final Object root;

    public FileConfiguration(Object root) { this.root = root; }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    /**
     * Unlike Bukkit, jar defaults are never consulted, so a missing key gives null.
     */
    public String getString(String path) { return Objects.toString(get(path), null); }
}
