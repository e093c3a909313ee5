// Stand-in for the Paper API: tagged values kept on an item.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Cloneable {
    private Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The type argument is ignored here, while Paper converts the value through it.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    @Override public PersistentDataContainer clone() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values = new LinkedHashMap<>(values);
        return copy;
    }
    /** Each tag as " key=value". */
    @Override public String toString() {
        StringBuilder tags = new StringBuilder();
        values.forEach((key, value) -> tags.append(' ').append(key).append('=').append(value));
        return tags.toString();
    }
}
