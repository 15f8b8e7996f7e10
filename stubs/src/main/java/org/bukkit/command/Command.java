// Stand-in for the Bukkit API (org.bukkit.command.Command): not a server to deploy.
package org.bukkit.command;

public class Command {
}
