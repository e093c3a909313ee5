// Stand-in for the Paper API: a namespace:key pair.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    /** "ns:key", or "key" in the minecraft namespace; null when either part has characters a key may not hold. */
    public static NamespacedKey fromString(String value) {
        String[] parts = value.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 1 || parts[0].isEmpty() ? "minecraft" : parts[0], key = parts[parts.length - 1];
        return namespace.matches("[a-z0-9._-]+") && key.matches("[a-z0-9/._-]+") ? new NamespacedKey(namespace, key) : null;
    }

    @Override public String toString() { return namespace + ":" + key; }
}
