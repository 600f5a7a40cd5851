// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit;

/**
 * A few statistics of each kind.
 */
public enum Statistic {
    DEATHS,
    JUMP,
    PLAY_ONE_MINUTE,
    MOB_KILLS,
    MINE_BLOCK(Type.BLOCK),
    USE_ITEM(Type.ITEM),
    KILL_ENTITY(Type.ENTITY);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        UNTYPED,
        ITEM,
        BLOCK,
        ENTITY
    }
}
