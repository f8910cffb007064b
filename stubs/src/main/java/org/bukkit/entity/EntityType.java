// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): the types the plugin and console use.
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    TEXT_DISPLAY, PLAYER, ZOMBIE;

    /** Finds a type by its lowercase name, such as "text_display". */
    public static EntityType fromName(String name) {
        for (EntityType type : values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(name)) {
                return type;
            }
        }
        return null;
    }
}
