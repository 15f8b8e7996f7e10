// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): not a server to deploy.
package org.bukkit;

public interface OfflinePlayer {

    /** The name, or null for a player this server never saw. */
    String getName();
}
