// Stand-in for WorldGuard's RegionAssociable: who a region query asks about.
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
    String getName();
}
