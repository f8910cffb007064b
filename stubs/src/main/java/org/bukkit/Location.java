// Stand-in for the Bukkit API (org.bukkit.Location): a mutable position with yaw and pitch.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return this.world;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getPitch() {
        return this.pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location add(Vector vec) {
        return add(vec.getX(), vec.getY(), vec.getZ());
    }

    /** Yaw 0 looks toward +Z and -90 toward +X; a negative pitch looks up. */
    public Vector getDirection() {
        double yawRadians = Math.toRadians(this.yaw);
        double pitchRadians = Math.toRadians(this.pitch);
        double horizontal = Math.cos(pitchRadians);
        return new Vector(-horizontal * Math.sin(yawRadians), -Math.sin(pitchRadians),
                horizontal * Math.cos(yawRadians));
    }

    public Vector toVector() {
        return new Vector(this.x, this.y, this.z);
    }

    /**
     * Ignores the worlds, unlike Bukkit, which throws IllegalArgumentException for locations in
     * different worlds.
     */
    public double distanceSquared(Location o) {
        double dx = this.x - o.x;
        double dy = this.y - o.y;
        double dz = this.z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
