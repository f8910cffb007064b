// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** True only when a value of that type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}
