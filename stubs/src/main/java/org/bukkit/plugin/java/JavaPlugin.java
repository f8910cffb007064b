// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): the base of a plugin's main class.
package org.bukkit.plugin.java;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Map<String, PluginCommand> commands;
    private boolean enabled;

    /** The host hands on the name and the commands that plugin.yml declares before enabling. */
    public final void init(String name, Map<String, PluginCommand> commands) {
        this.name = name;
        this.commands = commands;
    }

    /** Called by the host; enabling runs onEnable and disabling onDisable. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    public PluginCommand getCommand(String name) {
        return this.commands.get(name);
    }

    public Logger getLogger() {
        return Logger.getLogger(this.name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
