// Stand-in for WorldGuard's entry point: the platform, region container and query that the
// plugin reaches through reflection. The regions live in the running WorldGuardPlugin stand-in.
package com.sk89q.worldguard;

import java.util.List;

import org.bukkit.Bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public Platform getPlatform() {
        return new Platform();
    }

    /** Stand-in for the platform, which hands out the region container. */
    public static final class Platform {
        public RegionContainer getRegionContainer() {
            return new RegionContainer();
        }
    }

    /** Stand-in for the region container, which creates queries. */
    public static final class RegionContainer {
        public RegionQuery createQuery() {
            return new RegionQuery();
        }
    }

    /** Stand-in for a region query. */
    public static final class RegionQuery {
        /** BUILD is false inside a region whose members do not hold the player; other flags pass. */
        public boolean testState(Location location, RegionAssociable associable, StateFlag... flags) {
            WorldGuardPlugin plugin = (WorldGuardPlugin) Bukkit.getPluginManager().getPlugin("WorldGuard");
            return !List.of(flags).contains(Flags.BUILD) || plugin.canBuild(associable.getName(), location);
        }
    }
}
