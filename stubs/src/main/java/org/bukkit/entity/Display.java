// Stand-in for the Bukkit API (org.bukkit.entity.Display).
package org.bukkit.entity;

public interface Display extends Entity {
    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    /** How a display turns toward its viewers; FIXED keeps its own yaw and pitch. */
    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
