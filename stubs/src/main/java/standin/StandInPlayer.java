// Stand-in server: a player who joined by name. It keeps and prints the messages it receives.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

public final class StandInPlayer extends StandInEntity implements Player {
    public final List<String> messages = new ArrayList<>();
    private final String name;
    /** Explicit grants and denials by lowercase node; other nodes fall back to the server. */
    private final Map<String, Boolean> permissions = new HashMap<>();
    /** Values by statistic name, or name and qualifier such as MINE_BLOCK:STONE. */
    private final Map<String, Integer> statistics = new HashMap<>();
    private boolean op;

    StandInPlayer(StandInWorld world, String name, Location location) {
        super(world, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), location, 0.3D, 1.8D);
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void sendMessage(String message) {
        this.messages.add(message);
        System.out.println("[" + this.name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return this.op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        this.permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = this.permissions.get(node.toLowerCase(Locale.ROOT));
        // An explicit grant reaches no child nodes, whereas Bukkit also grants the children that
        // plugin.yml lists under a node.
        return explicit != null ? explicit : this.world.server.permissionDefault(node, this.op);
    }

    @Override
    public Location getEyeLocation() {
        // The eyes sit at standing height whatever the pose, whereas Bukkit lowers them when
        // sneaking, swimming or sleeping.
        return getLocation().add(0.0D, 1.62D, 0.0D);
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        return this.world.rayTraceBlocks(getEyeLocation(), maxDistance);
    }

    @Override
    public boolean canSee(Entity entity) {
        return true;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistic(statistic, statistic.getType() == Statistic.Type.UNTYPED, "");
    }

    /** A block statistic takes only blocks and an item statistic only items. */
    @Override
    public int getStatistic(Statistic statistic, Material material) {
        boolean fits = statistic.getType() == Statistic.Type.BLOCK ? material.isBlock()
                : statistic.getType() == Statistic.Type.ITEM && material.isItem();
        return statistic(statistic, fits, ":" + material);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        return statistic(statistic, statistic.getType() == Statistic.Type.ENTITY, ":" + entityType);
    }

    private int statistic(Statistic statistic, boolean fits, String qualifier) {
        if (!fits) {
            throw new IllegalArgumentException("Wrong qualifier for " + statistic + qualifier);
        }
        return this.statistics.getOrDefault(statistic + qualifier, 0);
    }

    /** Sets a value by key, such as DEATHS or MINE_BLOCK:STONE. */
    public void setStatistic(String key, int value) {
        this.statistics.put(key.toUpperCase(Locale.ROOT), value);
    }

    /** The two time statistics count ticks. */
    void tick() {
        // Only these two count up here; a Bukkit player's TOTAL_WORLD_TIME and TIME_SINCE_REST
        // also grow each tick.
        this.statistics.merge(Statistic.PLAY_ONE_MINUTE.name(), 1, Integer::sum);
        this.statistics.merge(Statistic.TIME_SINCE_DEATH.name(), 1, Integer::sum);
    }
}
