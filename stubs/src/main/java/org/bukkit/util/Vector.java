// Stand-in for the Bukkit API (org.bukkit.util.Vector): normalize, multiply and subtract change it.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Vectors are equal only to themselves because neither equals nor hashCode is overridden, whereas
 * Bukkit compares coordinates within a small epsilon.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    public Vector normalize() {
        return multiply(1.0D / length());
    }

    public Vector multiply(double m) {
        this.x *= m;
        this.y *= m;
        this.z *= m;
        return this;
    }

    public Vector subtract(Vector vec) {
        this.x -= vec.x;
        this.y -= vec.y;
        this.z -= vec.z;
        return this;
    }

    public double dot(Vector other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    @Override
    public Vector clone() {
        return new Vector(this.x, this.y, this.z);
    }

    public Location toLocation(World world) {
        return new Location(world, this.x, this.y, this.z, 0.0F, 0.0F);
    }
}
