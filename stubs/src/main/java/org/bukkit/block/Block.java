// Stand-in for the Bukkit API (org.bukkit.block.Block).
package org.bukkit.block;

import org.bukkit.Location;

public interface Block {
    /** A new location at the block's lowest corner each call. */
    Location getLocation();
}
