// Stand-in for the Bukkit API (org.bukkit.entity.Player): not a server to deploy.
// A player that the stand-in server joins; it holds only the permissions granted to it.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {

    private final UUID uuid;
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private InetSocketAddress address;
    private boolean online;

    public Player(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public void connect(String ip) {
        address = new InetSocketAddress(ip, 25565);
        online = true;
    }

    public void disconnect() {
        online = false;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions added here count, unlike Bukkit, which also weighs operator status and
        // permission defaults.
        return permissions.contains(permission);
    }

    public boolean isOnline() {
        return online;
    }

    public InetSocketAddress getAddress() {
        return address;
    }
}
