// Stand-in for the Bukkit API (org.bukkit.World).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Bukkit's World declares many more methods; this stub keeps only these five.
 */
public interface World {
    List<Player> getPlayers();

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter);
}
