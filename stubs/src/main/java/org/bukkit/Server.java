// Stand-in for the Bukkit API (org.bukkit.Server): what Bukkit's static methods hand on to.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    List<World> getWorlds();

    Entity getEntity(UUID uuid);
}
