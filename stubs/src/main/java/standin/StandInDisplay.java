// Stand-in server: a text display entity, holding what the plugin sets on it.
package standin;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

final class StandInDisplay extends StandInEntity implements TextDisplay {
    private String text = "";
    private Billboard billboard = Billboard.FIXED;
    /**
     * Bukkit's TextDisplay also offers isSeeThrough and isShadowed; here these two flags are read
     * only by toString.
     */
    private boolean seeThrough;
    private boolean shadowed;

    StandInDisplay(StandInWorld world, Location location) {
        super(world, UUID.randomUUID(), location, 0.0D, 0.0D);
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Billboard getBillboard() {
        return this.billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    @Override
    public void setSeeThrough(boolean enable) {
        this.seeThrough = enable;
    }

    @Override
    public void setShadowed(boolean shadow) {
        this.shadowed = shadow;
    }

    /** One line of the console's list; adding 0.0 shows a negative zero as 0. */
    @Override
    public String toString() {
        Location at = getLocation();
        return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f yaw %.1f pitch %.1f %s see-through=%s shadowed=%s"
                + " text \"%s\" data %s", getUniqueId(), at.getX() + 0.0D, at.getY() + 0.0D, at.getZ() + 0.0D,
                at.getYaw() + 0.0F, at.getPitch() + 0.0F, this.billboard, this.seeThrough, this.shadowed,
                this.text, getPersistentDataContainer());
    }
}
