// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): not a server to deploy.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
