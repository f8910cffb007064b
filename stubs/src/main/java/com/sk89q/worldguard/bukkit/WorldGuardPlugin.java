// Stand-in for the WorldGuard plugin: enabled under the name WorldGuard, it holds protected
// cuboids and wraps players for region queries.
package com.sk89q.worldguard.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;

public final class WorldGuardPlugin extends JavaPlugin {
    private final List<Region> regions = new ArrayList<>();

    public RegionAssociable wrapPlayer(Player player) {
        return player::getName;
    }

    /** Adds a cuboid of whole blocks between two corners, x1 y1 z1 x2 y2 z2, both included. */
    public void addRegion(int[] corners, Set<String> members) {
        int[] low = new int[3];
        int[] high = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            low[axis] = Math.min(corners[axis], corners[axis + 3]);
            high[axis] = Math.max(corners[axis], corners[axis + 3]);
        }
        this.regions.add(new Region(low, high, members));
    }

    /** False when the location lies in a region that does not list the player as a member. */
    public boolean canBuild(String player, Location location) {
        double[] point = {Math.floor(location.x()), Math.floor(location.y()), Math.floor(location.z())};
        for (Region region : this.regions) {
            boolean inside = true;
            for (int axis = 0; axis < 3; axis++) {
                inside &= point[axis] >= region.low()[axis] && point[axis] <= region.high()[axis];
            }
            if (inside && !region.members().contains(player)) {
                return false;
            }
        }
        return true;
    }

    private record Region(int[] low, int[] high, Set<String> members) {
    }
}
