// Stand-in for the Bukkit API (org.bukkit.NamespacedKey): a key in a plugin's namespace.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Accepts any key, unlike Bukkit, which throws IllegalArgumentException on characters outside
     * its allowed set.
     */
    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && this.namespace.equals(that.namespace)
                && this.key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.namespace, this.key);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.key;
    }
}
