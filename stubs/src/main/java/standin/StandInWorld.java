// Stand-in server: its one world, holding the entities and the solid blocks placed from the console.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandInWorld implements World {
    /** Per axis X, Y, Z: the face a ray enters through when it travels toward + and toward -. */
    private static final BlockFace[][] ENTERED_FACES = {
        {BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
    final Server server;
    private final List<StandInEntity> entities = new ArrayList<>();
    private final Set<List<Integer>> blocks = new HashSet<>();

    StandInWorld(Server server) {
        this.server = server;
    }

    /** Places a solid unit cube whose lowest corner is x, y, z. */
    public void setBlock(int x, int y, int z) {
        this.blocks.add(List.of(x, y, z));
    }

    void add(StandInEntity entity) {
        this.entities.add(entity);
    }

    void remove(StandInEntity entity) {
        this.entities.remove(entity);
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(getEntitiesByClass(Player.class));
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (type != EntityType.TEXT_DISPLAY) {
            throw new IllegalArgumentException("The stand-in server spawns only text displays, not " + type);
        }
        StandInDisplay display = new StandInDisplay(this, location);
        add(display);
        return display;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (StandInEntity entity : this.entities) {
            if (cls.isInstance(entity)) {
                found.add(cls.cast(entity));
            }
        }
        return found;
    }

    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter) {
        double[] origin = coordinates(start.toVector());
        // A zero direction is not rejected here: it becomes NaN steps that hit nothing, whereas
        // Bukkit throws IllegalArgumentException.
        double[] step = coordinates(direction.clone().normalize());
        StandInEntity hit = null;
        double nearest = maxDistance;
        for (StandInEntity entity : this.entities) {
            if (filter.test(entity)) {
                double[][] box = entity.box(raySize);
                double distance = enter(origin, step, box[0], box[1], nearest, new int[1]);
                if (distance >= 0.0D) {
                    nearest = distance;
                    hit = entity;
                }
            }
        }
        // Gives no hit face, whereas Bukkit reports the face of the entity box that the ray
        // entered.
        return hit == null ? null : new RayTraceResult(point(origin, step, nearest), null, null, hit);
    }

    /** Walks from the eyes along their look direction to the nearest solid block within reach. */
    RayTraceResult rayTraceBlocks(Location eye, double maxDistance) {
        double[] origin = coordinates(eye.toVector());
        double[] step = coordinates(eye.getDirection());
        List<Integer> hit = null;
        int hitAxis = -1;
        double nearest = maxDistance;
        int[] axis = new int[1];
        // Only blocks set from the console exist, each a full cube; a Bukkit world traces every
        // block by that block's own shape.
        for (List<Integer> block : this.blocks) {
            double[] low = {block.get(0), block.get(1), block.get(2)};
            double distance = enter(origin, step, low, new double[] {low[0] + 1, low[1] + 1, low[2] + 1}, nearest, axis);
            if (distance >= 0.0D) {
                nearest = distance;
                hit = block;
                hitAxis = axis[0];
            }
        }
        if (hit == null) {
            return null;
        }
        List<Integer> corner = hit;
        Block block = () -> new Location(this, corner.get(0), corner.get(1), corner.get(2), 0.0F, 0.0F);
        BlockFace face = hitAxis < 0 ? null : ENTERED_FACES[hitAxis][step[hitAxis] > 0 ? 0 : 1];
        return new RayTraceResult(point(origin, step, nearest), block, face, null);
    }

    /**
     * Slab test of a ray against a box: the distance along the ray where it enters, or -1 when it
     * misses within max. axis[0] gets the axis it entered through, or -1 when it starts inside.
     */
    private static double enter(double[] origin, double[] step, double[] low, double[] high, double max, int[] axis) {
        double near = 0.0D;
        double far = max;
        axis[0] = -1;
        for (int a = 0; a < 3; a++) {
            if (step[a] == 0.0D) {
                if (origin[a] < low[a] || origin[a] > high[a]) {
                    return -1.0D;
                }
                continue;
            }
            double first = (low[a] - origin[a]) / step[a];
            double second = (high[a] - origin[a]) / step[a];
            if (Math.min(first, second) > near) {
                near = Math.min(first, second);
                axis[0] = a;
            }
            far = Math.min(far, Math.max(first, second));
        }
        return near <= far ? near : -1.0D;
    }

    private static double[] coordinates(Vector vector) {
        return new double[] {vector.getX(), vector.getY(), vector.getZ()};
    }

    private static Vector point(double[] origin, double[] step, double distance) {
        return new Vector(origin[0] + step[0] * distance, origin[1] + step[1] * distance,
                origin[2] + step[2] * distance);
    }
}
