// Stand-in for the Bukkit API (org.bukkit.command.CommandSender).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    boolean hasPermission(String name);

    String getName();
}
