// Stand-in for the Bukkit API (org.bukkit.Statistic): the statistics the plugin names.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, TIME_SINCE_DEATH, TIME_SINCE_REST, DEATHS, MOB_KILLS, PLAYER_KILLS, WALK_ONE_CM, JUMP,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), KILL_ENTITY(Type.ENTITY);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    /** The kind of qualifier a statistic is counted by. */
    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }
}
