// Stand-in for the Bukkit API (org.bukkit.command.Command): what an executor is handed.
package org.bukkit.command;

public abstract class Command {
}
