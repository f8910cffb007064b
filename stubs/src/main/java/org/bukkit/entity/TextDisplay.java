// Stand-in for the Bukkit API (org.bukkit.entity.TextDisplay).
package org.bukkit.entity;

public interface TextDisplay extends Display {
    String getText();

    void setText(String text);

    void setSeeThrough(boolean enable);

    void setShadowed(boolean shadow);
}
