// Stand-in for the Bukkit API (org.bukkit.event.Listener): not a server to deploy.
package org.bukkit.event;

public interface Listener {
}
