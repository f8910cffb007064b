// Stand-in for the Bukkit API (org.bukkit.entity.Player).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.util.RayTraceResult;

/**
 * Bukkit's Player reaches Entity through LivingEntity and HumanEntity; this stub extends Entity
 * directly.
 */
public interface Player extends Entity, CommandSender {
    Location getEyeLocation();

    RayTraceResult rayTraceBlocks(double maxDistance);

    boolean canSee(Entity entity);

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType entityType);
}
