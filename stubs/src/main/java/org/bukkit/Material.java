// Stand-in for the Bukkit API (org.bukkit.Material): a few blocks and items.
package org.bukkit;

public enum Material {
    STONE(true, true), WATER(true, false), DIAMOND(false, true);

    private final boolean block;
    private final boolean item;

    Material(boolean block, boolean item) {
        this.block = block;
        this.item = item;
    }

    public boolean isBlock() {
        return this.block;
    }

    public boolean isItem() {
        return this.item;
    }

    /**
     * Compares names ignoring case only; Bukkit's also strips a minecraft: prefix.
     */
    public static Material matchMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equalsIgnoreCase(name)) {
                return material;
            }
        }
        return null;
    }
}
