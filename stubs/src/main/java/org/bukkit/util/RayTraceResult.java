// Stand-in for the Bukkit API (org.bukkit.util.RayTraceResult): what a ray hit, and where.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() {
        // Returns the stored vector itself, where Bukkit returns a clone; changing it changes this
        // result.
        return this.hitPosition;
    }

    public Block getHitBlock() {
        return this.hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return this.hitBlockFace;
    }

    public Entity getHitEntity() {
        return this.hitEntity;
    }
}
