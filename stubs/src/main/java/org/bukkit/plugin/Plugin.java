// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): not a server to deploy.
package org.bukkit.plugin;

/**
 * Declares no methods, unlike Bukkit's Plugin.
 */
public interface Plugin {
}
