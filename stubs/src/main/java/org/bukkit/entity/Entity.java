// Stand-in for the Bukkit API (org.bukkit.entity.Entity).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    UUID getUniqueId();

    /** A new location each call. */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    List<Entity> getNearbyEntities(double x, double y, double z);

    PersistentDataContainer getPersistentDataContainer();
}
