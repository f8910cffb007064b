// Stand-in server: what players and text displays share as entities of its world.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

abstract class StandInEntity implements Entity {
    final StandInWorld world;
    private final UUID uniqueId;
    private final DataContainer data = new DataContainer();
    private final double halfWidth;
    private final double height;
    private Location location;
    private boolean valid = true;

    StandInEntity(StandInWorld world, UUID uniqueId, Location location, double halfWidth, double height) {
        this.world = world;
        this.uniqueId = uniqueId;
        this.location = copy(location);
        this.halfWidth = halfWidth;
        this.height = height;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public Location getLocation() {
        return copy(this.location);
    }

    @Override
    public World getWorld() {
        return this.world;
    }

    @Override
    public boolean teleport(Location location) {
        // Always moves and reports success, whereas Bukkit refuses and returns false for an entity
        // that carries passengers or has been removed.
        this.location = copy(location);
        return true;
    }

    @Override
    public void remove() {
        this.valid = false;
        this.world.remove(this);
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : this.world.getEntitiesByClass(Entity.class)) {
            Location at = other.getLocation();
            // Compares locations only, whereas Bukkit grows this entity's bounding box by x, y and
            // z and takes the entities whose boxes touch it.
            if (other != this && Math.abs(at.getX() - this.location.getX()) <= x
                    && Math.abs(at.getY() - this.location.getY()) <= y
                    && Math.abs(at.getZ() - this.location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this.data;
    }

    /** Lowest and highest corner of the entity's box, grown by grow on every side. */
    double[][] box(double grow) {
        double x = this.location.getX();
        double y = this.location.getY();
        double z = this.location.getZ();
        double side = this.halfWidth + grow;
        return new double[][] {{x - side, y - grow, z - side}, {x + side, y + this.height + grow, z + side}};
    }

    private static Location copy(Location location) {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }
}
