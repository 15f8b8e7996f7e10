/*
 * Keeps referral codes and referral links between players in a YAML file, and runs configured
 * reward commands and messages when one player redeems another's code. All persistent state sits
 * in one configuration keyed by player UUID string, with sub-keys such as code, referralsMade,
 * referredBy, firstJoin and the pendingRewards/pendingMessages queues; the join listener, the
 * repeating task and every command executor read and change it, then call saveReferralData.
 * Redeeming a code either pays out at once or sets pendingRewardCheck, which a once-a-minute task
 * clears after the configured hours since first join, provided the player is online. Rewards for
 * an offline player are queued as strings and replayed on their next join or through the admin
 * giveawards subcommand, and milestone rewards fire as a referrer's count passes configured
 * thresholds.
 */
package com.example.referralx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin entry point and its own event listener, because onEnable registers this
 * same instance for events; the command executors are inner classes so they share referralData and
 * the helper methods.
 */
public class ReferralX extends JavaPlugin implements Listener {

    /**
     * Points at referralData.yml inside the plugin's data folder, and every saveReferralData call
     * writes the whole configuration back to this file.
     */
    private File referralDataFile;
    /**
     * In-memory copy of the referral data, with one top-level section per player UUID string;
     * changes take effect here at once and reach disk only when saveReferralData runs.
     */
    private FileConfiguration referralData;
    /**
     * Source of the characters chosen by generateReferralCode.
     */
    private Random random = new Random();
    private Map<String, Long> playerJoinTimes = new HashMap<>();
    /**
     * Stays null unless PlaceholderAPI was found at enable time, which is why onDisable checks it
     * before unregistering.
     */
    private ReferralXPlaceholders placeholderExpansion;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when no copy exists yet, so an
        // edited server config is left as it is.
        saveDefaultConfig();

        referralDataFile = new File(getDataFolder(), "referralData.yml");
        // When the file cannot be created the error is only logged; loadConfiguration then yields
        // an empty configuration, so the plugin still runs but starts with no stored data.
        if (!referralDataFile.exists()) {
            try {
                referralDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create referralData.yml!");
                e.printStackTrace();
            }
        }
        referralData = YamlConfiguration.loadConfiguration(referralDataFile);

        // Registers onPlayerJoin; without this, firstJoin would never be written and queued
        // rewards would only be delivered through the admin command.
        getServer().getPluginManager().registerEvents(this, this);
        // Each command name must be declared in plugin.yml for getCommand to find it.
        getCommand("referral").setExecutor(new ReferralCommand());
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        // Starts the one-minute scan for delayed referral rewards, with its first run straight
        // away.
        startRewardCheckTask();

        // The expansion class is only built when PlaceholderAPI is loaded, so the plugin still
        // enables on servers without it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new ReferralXPlaceholders(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI support enabled!");
        }

        getLogger().info("ReferralX has been enabled!");
    }

    @Override
    public void onDisable() {
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }

        // Flushes changes that were made in memory but not yet saved, such as a lastIP written by
        // the referral command for a player who already had a code.
        saveReferralData();
        getLogger().info("ReferralX has been disabled!");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        // Only the very first join is stored. checkPendingRewards measures the required play time
        // from this moment, so what counts is wall-clock time since first join, not time spent
        // online.
        if (!referralData.contains(uuid + ".firstJoin")) {
            referralData.set(uuid + ".firstJoin", System.currentTimeMillis());
            saveReferralData();
        }

        // Runs on every join, so rewards queued while the player was offline are delivered on the
        // next login.
        checkAndGivePendingRewards(player);
    }

    private void checkAndGivePendingRewards(Player player) {
        String uuid = player.getUniqueId().toString();
        List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");
        List<String> pendingMessages = referralData.getStringList(uuid + ".pendingMessages");

        // The lists read here only decide whether to schedule the task; processPendingRewards
        // reads them again from referralData when it runs.
        if (!pendingRewards.isEmpty() || !pendingMessages.isEmpty()) {
            // Delays delivery by 20 ticks, which is about one second at the normal rate of 20
            // ticks per second, so the player is fully in the game before commands target them.
            new BukkitRunnable() {
                @Override
                public void run() {
                    processPendingRewards(player);
                    // Uses the command list captured at join time, so a queue holding only
                    // messages is delivered without the extra notice.
                    if (!pendingRewards.isEmpty()) {
                        player.sendMessage(getMessage("pendingRewardsReceived"));
                    }
                }
            }.runTaskLater(this, 20L);
        }
    }

    /**
     * Repeats every 1200 ticks, which is 60 seconds at 20 ticks per second.
     */
    private void startRewardCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                checkPendingRewards();
            }
        }.runTaskTimer(this, 0L, 1200L);
    }

    /**
     * Looks at every top-level entry but only acts on players who still have the
     * pendingRewardCheck flag that ReferCommand sets when rewards are delayed. A player who is
     * offline keeps the flag and is checked again on the next run.
     */
    private void checkPendingRewards() {
        for (String uuid : referralData.getKeys(false)) {
            if (referralData.contains(uuid + ".pendingRewardCheck")) {
                // A missing firstJoin falls back to now, which makes the elapsed time 0, so such a
                // player only qualifies when the required time is zero or less.
                long firstJoin = referralData.getLong(uuid + ".firstJoin", System.currentTimeMillis());
                // Turns hours into milliseconds in long arithmetic, e.g. 2 hours gives 2 × 60 × 60
                // × 1000 = 7,200,000 ms.
                long requiredTime = getConfig().getLong("requiredPlayTimeHours", 1) * 60 * 60 * 1000;

                // Both the elapsed time and being online are required. A player who first joined 3
                // hours ago with 2 required hours passes once they are online.
                if (System.currentTimeMillis() - firstJoin >= requiredTime && Bukkit.getPlayer(UUID.fromString(uuid)) != null) {
                    String referrerUUID = referralData.getString(uuid + ".referredBy");
                    if (referrerUUID != null) {
                        processDelayedRewards(uuid, referrerUUID);
                    }
                    // Setting the key to null removes it, so the rewards are not granted a second
                    // time on the next scan; this happens even when no referredBy was stored.
                    referralData.set(uuid + ".pendingRewardCheck", null);
                    saveReferralData();
                }
            }
        }
    }

    /**
     * Gives the delayed share of a referral once the wait is over. The referred player is paid
     * only when online, while executeRewardCommands queues the referrer's share if they are
     * offline. Milestones are checked whether or not either player is online.
     */
    private void processDelayedRewards(String referredUUID, String referrerUUID) {
        Player referred = Bukkit.getPlayer(UUID.fromString(referredUUID));
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

        if (referred != null && referred.isOnline()) {
            executeRewardCommands(referred, referrer, referrerUUID);
            referred.sendMessage(getMessage("pendingRewardsReceived"));
        }

        if (referrer != null && referrer.isOnline()) {
            // Falls back to the text Unknown when the referred player is not online at this point.
            referrer.sendMessage(getColoredMessage("referralReceived").replace("%player%", referred != null ? referred.getName() : "Unknown"));
        }

        checkMilestoneRewards(referrerUUID);
    }

    /**
     * Grants every configured milestone that the referrer's count has reached but that is not yet
     * in completedMilestones. For example, with milestones [5, 10], referralsMade 10 and completed
     * ["5"], only milestone 10 fires. Milestones are stored as strings and compared through
     * String.valueOf.
     */
    private void checkMilestoneRewards(String referrerUUID) {
        int referralsMade = referralData.getInt(referrerUUID + ".referralsMade", 0);
        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        List<String> completedMilestones = referralData.getStringList(referrerUUID + ".completedMilestones");

        for (int milestone : milestones) {
            if (referralsMade >= milestone && !completedMilestones.contains(String.valueOf(milestone))) {
                // Reads commands and messages from the sections milestoneRewards.<count> and
                // milestoneMessages.<count>; a section that is missing yields an empty list, and
                // the milestone is still marked complete.
                List<String> milestoneCommands = getConfig().getStringList("milestoneRewards." + milestone);
                List<String> milestoneMessages = getConfig().getStringList("milestoneMessages." + milestone);

                // An online referrer gets the commands run and the messages sent now. Otherwise
                // the same lines are queued, with placeholders already filled in using the stored
                // offline name.
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                if (referrer != null && referrer.isOnline()) {
                    for (String cmd : milestoneCommands) {
                        cmd = cmd.replace("%player%", referrer.getName()).replace("%milestone%", String.valueOf(milestone));
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                    for (String message : milestoneMessages) {
                        message = message.replace("%player%", referrer.getName()).replace("%milestone%", String.valueOf(milestone));
                        referrer.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                    }
                    referrer.sendMessage(getColoredMessage("milestoneReached").replace("%milestone%", String.valueOf(milestone)));
                } else {
                    List<String> pendingRewards = referralData.getStringList(referrerUUID + ".pendingRewards");
                    List<String> pendingMessages = referralData.getStringList(referrerUUID + ".pendingMessages");
                    String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                    for (String cmd : milestoneCommands) {
                        cmd = cmd.replace("%player%", referrerName).replace("%milestone%", String.valueOf(milestone));
                        pendingRewards.add(cmd);
                    }
                    for (String message : milestoneMessages) {
                        message = message.replace("%player%", referrerName).replace("%milestone%", String.valueOf(milestone));
                        pendingMessages.add(message);
                    }
                    // The queued milestone notice is already colour-translated without a prefix;
                    // processPendingRewards translates it again, which leaves it unchanged.
                    pendingMessages.add(getColoredMessage("milestoneReached").replace("%milestone%", String.valueOf(milestone)));
                    referralData.set(referrerUUID + ".pendingRewards", pendingRewards);
                    referralData.set(referrerUUID + ".pendingMessages", pendingMessages);
                }

                // Recorded as complete whether the milestone was given live or queued, so a later
                // check cannot queue it twice.
                completedMilestones.add(String.valueOf(milestone));
                referralData.set(referrerUUID + ".completedMilestones", completedMilestones);
                saveReferralData();
            }
        }
    }

    /**
     * Writes the entire configuration to disk. If that fails it only logs, and the in-memory data
     * stays unchanged, so the next save tries again.
     */
    private void saveReferralData() {
        try {
            referralData.save(referralDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save referralData.yml!");
            e.printStackTrace();
        }
    }

    /**
     * Puts the configured prefix before the message and translates & colour codes. A missing key
     * falls back to the key name itself, e.g. a missing invalidCode shows the prefix followed by
     * the word invalidCode.
     */
    private String getMessage(String key) {
        String prefix = getConfig().getString("messages.prefix", "&6[ReferralX] &r");
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    /**
     * Same lookup and fallback as getMessage but with no prefix; used for lines that get
     * placeholders filled in or that form part of larger output.
     */
    private String getColoredMessage(String key) {
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Pays the referral rewards: the referred player, who must not be null because their name is
     * read directly, gets commands, messages and permission tiers now. The referrer gets the same
     * now if online, or has them queued in the data file. Every command runs as the console, and
     * %player% is the only placeholder filled in.
     */
    private void executeRewardCommands(Player referred, Player referrer, String referrerUUID) {
        getLogger().info("=== EXECUTING REWARDS ===");
        getLogger().info("Referred: " + referred.getName());
        getLogger().info("Referrer: " + (referrer != null ? referrer.getName() : "offline"));

        List<String> referredCommands = getConfig().getStringList("rewards.referredPlayer");
        List<String> referrerCommands = getConfig().getStringList("rewards.referrer");
        List<String> referredMessages = getConfig().getStringList("messages.referredPlayer");
        List<String> referrerMessages = getConfig().getStringList("messages.referrer");

        // Execute rewards for referred player
        for (String cmd : referredCommands) {
            cmd = cmd.replace("%player%", referred.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
        for (String message : referredMessages) {
            message = message.replace("%player%", referred.getName());
            referred.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }

        // The referred player is online here, so permission tiers are checked against their
        // current permissions right away.
        givePermissionRewards(referred, "referredPlayer");

        // Execute rewards for referrer
        if (referrer != null && referrer.isOnline()) {
            for (String cmd : referrerCommands) {
                cmd = cmd.replace("%player%", referrer.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }
            for (String message : referrerMessages) {
                message = message.replace("%player%", referrer.getName());
                referrer.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }

            givePermissionRewards(referrer, "referrer");
        } else {
            // Adds to any queue already stored instead of replacing it, so earlier undelivered
            // rewards are kept.
            List<String> pendingRewards = referralData.getStringList(referrerUUID + ".pendingRewards");
            List<String> pendingMessages = referralData.getStringList(referrerUUID + ".pendingMessages");
            String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();

            for (String cmd : referrerCommands) {
                cmd = cmd.replace("%player%", referrerName);
                pendingRewards.add(cmd);
            }
            for (String message : referrerMessages) {
                message = message.replace("%player%", referrerName);
                pendingMessages.add(message);
            }

            // Permission-tier rewards are queued for every tier with a PERMCHECK tag, because the
            // referrer's permissions can only be tested once they are online.
            storeOfflinePermissionRewards(referrerUUID, referrerName, pendingRewards, pendingMessages, "referrer");

            referralData.set(referrerUUID + ".pendingRewards", pendingRewards);
            referralData.set(referrerUUID + ".pendingMessages", pendingMessages);
            // Only this branch saves; the online branch changes no stored data.
            saveReferralData();
        }

        getLogger().info("=== FINISHED REWARDS ===");
    }

    /**
     * Each tier is a separate if, not else-if, so a player who holds several reward permissions
     * gets every matching tier. Paths use dots, so
     * permissionRewards.referralx.reward.1.referrer.commands is read as nested sections; an empty
     * or missing section makes that tier do nothing.
     */
    private void givePermissionRewards(Player player, String playerType) {
        getLogger().info("Checking " + playerType + " permission rewards for: " + player.getName());

        if (player.hasPermission("referralx.reward.1")) {
            getLogger().info(player.getName() + " has referralx.reward.1 - giving tier 1 " + playerType + " rewards");
            List<String> commands = getConfig().getStringList("permissionRewards.referralx.reward.1." + playerType + ".commands");
            List<String> messages = getConfig().getStringList("permissionRewards.referralx.reward.1." + playerType + ".messages");

            for (String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
            }
            for (String msg : messages) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
            }
        }

        // Tier 2 is tested on its own, so holding it does not depend on holding tier 1.
        if (player.hasPermission("referralx.reward.2")) {
            getLogger().info(player.getName() + " has referralx.reward.2 - giving tier 2 " + playerType + " rewards");
            List<String> commands = getConfig().getStringList("permissionRewards.referralx.reward.2." + playerType + ".commands");
            List<String> messages = getConfig().getStringList("permissionRewards.referralx.reward.2." + playerType + ".messages");

            for (String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
            }
            for (String msg : messages) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
            }
        }

        if (player.hasPermission("referralx.reward.3")) {
            getLogger().info(player.getName() + " has referralx.reward.3 - giving tier 3 " + playerType + " rewards");
            List<String> commands = getConfig().getStringList("permissionRewards.referralx.reward.3." + playerType + ".commands");
            List<String> messages = getConfig().getStringList("permissionRewards.referralx.reward.3." + playerType + ".messages");

            for (String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
            }
            for (String msg : messages) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
            }
        }

        // The vip and premium tiers follow the same path layout as the numbered tiers.
        if (player.hasPermission("referralx.reward.vip")) {
            getLogger().info(player.getName() + " has referralx.reward.vip - giving VIP " + playerType + " rewards");
            List<String> commands = getConfig().getStringList("permissionRewards.referralx.reward.vip." + playerType + ".commands");
            List<String> messages = getConfig().getStringList("permissionRewards.referralx.reward.vip." + playerType + ".messages");

            for (String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
            }
            for (String msg : messages) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
            }
        }

        if (player.hasPermission("referralx.reward.premium")) {
            getLogger().info(player.getName() + " has referralx.reward.premium - giving Premium " + playerType + " rewards");
            List<String> commands = getConfig().getStringList("permissionRewards.referralx.reward.premium." + playerType + ".commands");
            List<String> messages = getConfig().getStringList("permissionRewards.referralx.reward.premium." + playerType + ".messages");

            for (String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
            }
            for (String msg : messages) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%player%", player.getName())));
            }
        }
    }

    /**
     * Mirrors the tier list in givePermissionRewards but skips the permission test and tags each
     * line instead. For example, a tier 2 command "give %player% diamond 1" for Steve is stored as
     * "PERMCHECK:referralx.reward.2:give Steve diamond 1". The caller owns the lists and writes
     * them back.
     */
    private void storeOfflinePermissionRewards(String playerUUID, String playerName, List<String> pendingRewards, List<String> pendingMessages, String playerType) {
        List<String> tier1Commands = getConfig().getStringList("permissionRewards.referralx.reward.1." + playerType + ".commands");
        List<String> tier1Messages = getConfig().getStringList("permissionRewards.referralx.reward.1." + playerType + ".messages");
        for (String cmd : tier1Commands) {
            pendingRewards.add("PERMCHECK:referralx.reward.1:" + cmd.replace("%player%", playerName));
        }
        for (String msg : tier1Messages) {
            pendingMessages.add("PERMCHECK:referralx.reward.1:" + msg.replace("%player%", playerName));
        }

        List<String> tier2Commands = getConfig().getStringList("permissionRewards.referralx.reward.2." + playerType + ".commands");
        List<String> tier2Messages = getConfig().getStringList("permissionRewards.referralx.reward.2." + playerType + ".messages");
        for (String cmd : tier2Commands) {
            pendingRewards.add("PERMCHECK:referralx.reward.2:" + cmd.replace("%player%", playerName));
        }
        for (String msg : tier2Messages) {
            pendingMessages.add("PERMCHECK:referralx.reward.2:" + msg.replace("%player%", playerName));
        }

        List<String> tier3Commands = getConfig().getStringList("permissionRewards.referralx.reward.3." + playerType + ".commands");
        List<String> tier3Messages = getConfig().getStringList("permissionRewards.referralx.reward.3." + playerType + ".messages");
        for (String cmd : tier3Commands) {
            pendingRewards.add("PERMCHECK:referralx.reward.3:" + cmd.replace("%player%", playerName));
        }
        for (String msg : tier3Messages) {
            pendingMessages.add("PERMCHECK:referralx.reward.3:" + msg.replace("%player%", playerName));
        }

        List<String> vipCommands = getConfig().getStringList("permissionRewards.referralx.reward.vip." + playerType + ".commands");
        List<String> vipMessages = getConfig().getStringList("permissionRewards.referralx.reward.vip." + playerType + ".messages");
        for (String cmd : vipCommands) {
            pendingRewards.add("PERMCHECK:referralx.reward.vip:" + cmd.replace("%player%", playerName));
        }
        for (String msg : vipMessages) {
            pendingMessages.add("PERMCHECK:referralx.reward.vip:" + msg.replace("%player%", playerName));
        }

        List<String> premiumCommands = getConfig().getStringList("permissionRewards.referralx.reward.premium." + playerType + ".commands");
        List<String> premiumMessages = getConfig().getStringList("permissionRewards.referralx.reward.premium." + playerType + ".messages");
        for (String cmd : premiumCommands) {
            pendingRewards.add("PERMCHECK:referralx.reward.premium:" + cmd.replace("%player%", playerName));
        }
        for (String msg : premiumMessages) {
            pendingMessages.add("PERMCHECK:referralx.reward.premium:" + msg.replace("%player%", playerName));
        }
    }

    /**
     * Replays a player's queues: plain entries always run, and PERMCHECK entries run only if the
     * player now holds the tagged permission. Commands are dispatched before any message is sent.
     */
    private void processPendingRewards(Player player) {
        String uuid = player.getUniqueId().toString();
        List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");
        List<String> pendingMessages = referralData.getStringList(uuid + ".pendingMessages");

        for (String reward : pendingRewards) {
            if (reward.startsWith("PERMCHECK:")) {
                // The limit of 3 keeps colons inside the payload, e.g.
                // "PERMCHECK:referralx.reward.vip:say a:b" splits into the tag, the permission and
                // "say a:b".
                String[] parts = reward.split(":", 3);
                // A tagged entry with fewer than three parts is skipped without a message.
                if (parts.length == 3) {
                    String permission = parts[1];
                    String command = parts[2];
                    if (player.hasPermission(permission)) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    }
                }
            } else {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), reward);
            }
        }

        for (String message : pendingMessages) {
            if (message.startsWith("PERMCHECK:")) {
                String[] parts = message.split(":", 3);
                if (parts.length == 3) {
                    String permission = parts[1];
                    String msg = parts[2];
                    if (player.hasPermission(permission)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                    }
                }
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }

        // Both queues are cleared after a single pass, including tagged entries skipped for a
        // missing permission, so those are not tried again at a later join.
        referralData.set(uuid + ".pendingRewards", null);
        referralData.set(uuid + ".pendingMessages", null);
        saveReferralData();
    }

    /**
     * Read-only accessors that accept null and return defaults (0, N/A, false) for players with no
     * stored data.
     */
    public int getPlayerReferrals(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return referralData.getInt(uuid + ".referralsMade", 0);
    }

    public String getPlayerReferralCode(Player player) {
        if (player == null) return "N/A";
        String uuid = player.getUniqueId().toString();
        return referralData.getString(uuid + ".code", "N/A");
    }

    public boolean hasPlayerBeenReferred(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        return referralData.getBoolean(uuid + ".hasBeenReferred", false);
    }

    /**
     * Builds 6-character codes from 36 uppercase letters and digits, giving 36^6 = 2,176,782,336
     * possible codes, and redraws until no stored entry has the same code. Each attempt scans
     * every entry, so the cost grows with the number of players.
     */
    private String generateReferralCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        boolean isUnique = false;

        while (!isUnique) {
            code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(chars.charAt(random.nextInt(chars.length())));
            }

            isUnique = true;
            for (String uuid : referralData.getKeys(false)) {
                if (referralData.isSet(uuid + ".code") && 
                    referralData.getString(uuid + ".code").equals(code.toString())) {
                    isUnique = false;
                    break;
                }
            }
        }

        return code.toString();
    }

    /**
     * True if either player was referred by the other. In ReferCommand uuid1 is the redeemer, who
     * has already passed the hasBeenReferred check, so in practice this blocks redeeming the code
     * of someone you referred.
     */
    private boolean areMutuallyReferred(String uuid1, String uuid2) {
        String referredBy1 = referralData.getString(uuid1 + ".referredBy");
        String referredBy2 = referralData.getString(uuid2 + ".referredBy");

        return (referredBy1 != null && referredBy1.equals(uuid2)) || 
               (referredBy2 != null && referredBy2.equals(uuid1));
    }

    /**
     * Returns true to allow the referral. It always allows when enableIPCheck is off; otherwise it
     * compares with the referrer's live address if they are online, or with the lastIP stored by
     * the referral command, allowing when none is stored.
     */
    private boolean checkIPRestriction(Player player, String referrerUUID) {
        if (!getConfig().getBoolean("enableIPCheck", false)) {
            return true;
        }

        String playerIP = player.getAddress().getAddress().getHostAddress();
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

        if (referrer != null && referrer.isOnline()) {
            String referrerIP = referrer.getAddress().getAddress().getHostAddress();
            return !playerIP.equals(referrerIP);
        } else {
            String storedIP = referralData.getString(referrerUUID + ".lastIP");
            return storedIP == null || !playerIP.equals(storedIP);
        }
    }

    /**
     * Shows the sender's existing code and referral count, or creates and stores a new code. Only
     * players may use it.
     */
    private class ReferralCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Records the address used by the offline branch of checkIPRestriction. In the
            // existing-code branch nothing saves, so it reaches disk at the next save.
            if (getConfig().getBoolean("enableIPCheck", false)) {
                referralData.set(uuid + ".lastIP", player.getAddress().getAddress().getHostAddress());
            }

            if (referralData.isSet(uuid + ".code")) {
                String code = referralData.getString(uuid + ".code");
                int referralsMade = referralData.getInt(uuid + ".referralsMade", 0);

                player.sendMessage(getColoredMessage("existingCode").replace("%code%", code));
                // The count is appended to the text directly rather than through a placeholder.
                player.sendMessage(getColoredMessage("successfulReferralsText") + referralsMade);
            } else {
                String code = generateReferralCode();
                referralData.set(uuid + ".code", code);
                // Starts the counters at zero so the code can be found by ReferCommand's lookup
                // and the limit check has a value.
                referralData.set(uuid + ".referralsMade", 0);
                referralData.set(uuid + ".hasBeenReferred", false);
                saveReferralData();

                player.sendMessage(getColoredMessage("newCode").replace("%code%", code));
                player.sendMessage(getColoredMessage("shareCodeText"));
            }

            return true;
        }
    }

    /**
     * Redeems another player's code. The checks run in order: already referred, argument count,
     * code lookup, self-use, mutual referral, IP restriction and the referrer's cap. Each failure
     * sends a message and returns true, so Bukkit shows no usage text.
     */
    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            if (referralData.getBoolean(uuid + ".hasBeenReferred", false)) {
                player.sendMessage(getMessage("alreadyReferred"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(getColoredMessage("referUsageText"));
                return true;
            }

            // Codes are generated in uppercase, so uppercasing the input lets lowercase entries
            // match.
            String code = args[0].toUpperCase();
            String referrerUUID = null;

            // A linear scan of every entry; the first entry whose code matches is used.
            for (String id : referralData.getKeys(false)) {
                if (referralData.isSet(id + ".code") && 
                    referralData.getString(id + ".code").equals(code)) {
                    referrerUUID = id;
                    break;
                }
            }

            if (referrerUUID == null) {
                player.sendMessage(getMessage("invalidCode"));
                return true;
            }

            if (referrerUUID.equals(uuid)) {
                player.sendMessage(getMessage("cannotUseSelf"));
                return true;
            }

            if (areMutuallyReferred(uuid, referrerUUID)) {
                player.sendMessage(getMessage("mutualReferralBlocked"));
                return true;
            }

            if (!checkIPRestriction(player, referrerUUID)) {
                player.sendMessage(getMessage("ipRestriction"));
                return true;
            }

            // The cap counts the referrals the referrer has already made: with the default of 10,
            // a referrer at 9 is accepted and goes to 10, and one at 10 is refused.
            int maxReferrals = getConfig().getInt("maxReferralsPerPlayer", 10);
            int referralsMade = referralData.getInt(referrerUUID + ".referralsMade", 0);
            if (referralsMade >= maxReferrals) {
                player.sendMessage(getMessage("maxReferralsReached"));
                return true;
            }

            // The link and the referrer's count are stored at once even when rewards are delayed,
            // so the cap applies to later redemptions straight away.
            referralData.set(uuid + ".hasBeenReferred", true);
            referralData.set(uuid + ".referredBy", referrerUUID);
            referralData.set(referrerUUID + ".referralsMade", referralsMade + 1);

            List<String> referred = referralData.getStringList(referrerUUID + ".referredPlayers");
            referred.add(uuid);
            referralData.set(referrerUUID + ".referredPlayers", referred);

            // Any value above zero delays rewards until checkPendingRewards finds the time has
            // passed; zero or a negative value pays at once.
            long requiredHours = getConfig().getLong("requiredPlayTimeHours", 1);
            if (requiredHours > 0) {
                // checkPendingRewards only tests whether this key exists and measures time from
                // firstJoin, not from the timestamp stored here.
                referralData.set(uuid + ".pendingRewardCheck", System.currentTimeMillis());
                player.sendMessage(getMessage("referralSuccess"));
                player.sendMessage(getColoredMessage("rewardsDelayed").replace("%hours%", String.valueOf(requiredHours)));

                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                if (referrer != null && referrer.isOnline()) {
                    referrer.sendMessage(getColoredMessage("referralReceived").replace("%player%", player.getName()));
                    referrer.sendMessage(getColoredMessage("rewardsDelayed").replace("%hours%", String.valueOf(requiredHours)));
                }
            } else {
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                executeRewardCommands(player, referrer, referrerUUID);

                player.sendMessage(getMessage("referralSuccess"));

                if (referrer != null && referrer.isOnline()) {
                    referrer.sendMessage(getColoredMessage("referralReceived").replace("%player%", player.getName()));
                }

                // Milestones are only checked on the immediate path here; on the delayed path
                // processDelayedRewards checks them once the wait ends.
                checkMilestoneRewards(referrerUUID);
            }

            // One save covers every change made above on both paths.
            saveReferralData();
            return true;
        }
    }

    /**
     * Lists up to ten players with the most referrals, highest first. Counts are keyed by the
     * player's last known name, and the order among equal counts is not fixed because the map is a
     * HashMap.
     */
    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            Map<String, Integer> referralCounts = new HashMap<>();

            for (String uuid : referralData.getKeys(false)) {
                int referrals = referralData.getInt(uuid + ".referralsMade", 0);
                if (referrals > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
                    referralCounts.put(playerName, referrals);
                }
            }

            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .collect(Collectors.toList());

            sender.sendMessage(getColoredMessage("leaderboardHeader"));

            if (sortedList.isEmpty()) {
                sender.sendMessage(getColoredMessage("noReferralsYet"));
                return true;
            }

            int position = 1;
            // Shows at most ten entries, or fewer when fewer players have made referrals.
            int maxDisplay = Math.min(10, sortedList.size());
            for (int i = 0; i < maxDisplay; i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                String medal = "";
                // Only the first three positions get a medal from config, falling back to the
                // built-in defaults; the rest get an empty string.
                if (position == 1) {
                    medal = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.firstPlaceMedal", "\ud83e\udd47"));
                } else if (position == 2) {
                    medal = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.secondPlaceMedal", "\ud83e\udd48"));
                } else if (position == 3) {
                    medal = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.thirdPlaceMedal", "\ud83e\udd49"));
                }

                String leaderboardEntry = getColoredMessage("leaderboardEntry")
                        .replace("%medal%", medal)
                        .replace("%position%", String.valueOf(position))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));

                sender.sendMessage(leaderboardEntry);
                position++;
            }

            return true;
        }
    }

    /**
     * Admin commands that need referralx.admin. A known subcommand with the wrong number of
     * arguments breaks out of the switch and shows the help text.
     */
    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("referralx.admin")) {
                sender.sendMessage(getMessage("noPermission"));
                return true;
            }

            if (args.length < 1) {
                sendAdminHelp(sender);
                return true;
            }

            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "reset":
                    if (args.length == 2) {
                        return handleReset(sender, args[1]);
                    }
                    break;
                case "info":
                    if (args.length == 2) {
                        return handleInfo(sender, args[1]);
                    }
                    break;
                case "giveawards":
                    if (args.length == 2) {
                        return handleGiveAwards(sender, args[1]);
                    }
                    break;
                case "reload":
                    // Re-reads config.yml only; referralData is not reloaded from disk.
                    reloadConfig();
                    sender.sendMessage(getMessage("configReloaded"));
                    return true;
                case "stats":
                    return handleStats(sender);
                default:
                    sendAdminHelp(sender);
                    return true;
            }

            sendAdminHelp(sender);
            return true;
        }

        private void sendAdminHelp(CommandSender sender) {
            sender.sendMessage(getColoredMessage("adminHelpHeader"));
            sender.sendMessage(getColoredMessage("adminHelpReset"));
            sender.sendMessage(getColoredMessage("adminHelpInfo"));
            sender.sendMessage(getColoredMessage("adminHelpGiveAwards"));
            sender.sendMessage(getColoredMessage("adminHelpReload"));
            sender.sendMessage(getColoredMessage("adminHelpStats"));
            sender.sendMessage(getColoredMessage("adminHelpFooter"));
        }

        private boolean handleReset(CommandSender sender, String playerName) {
            // Bukkit.getPlayer(String) looks among online players, so an offline target gets
            // playerNotFound.
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(getMessage("playerNotFound"));
                return true;
            }

            String uuid = target.getUniqueId().toString();
            // Removes the player's whole section, including code, counts, queued rewards and
            // firstJoin; the count and referredPlayers list of whoever referred them stay as they
            // are.
            referralData.set(uuid, null);
            saveReferralData();

            sender.sendMessage(getMessage("resetSuccess").replace("%player%", target.getName()));
            return true;
        }

        private boolean handleInfo(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(getMessage("playerNotFound"));
                return true;
            }

            String uuid = target.getUniqueId().toString();
            // The translated noneValue text is the default, and the check below compares against
            // the same text to decide whether a referrer is stored.
            String code = referralData.getString(uuid + ".code", getColoredMessage("noneValue"));
            int referralsMade = referralData.getInt(uuid + ".referralsMade", 0);
            boolean hasBeenReferred = referralData.getBoolean(uuid + ".hasBeenReferred", false);
            String referredBy = referralData.getString(uuid + ".referredBy", getColoredMessage("noneValue"));
            // True only while a queue is stored, since processPendingRewards removes the key after
            // delivery.
            boolean hasPendingRewards = referralData.contains(uuid + ".pendingRewards");

            sender.sendMessage(getColoredMessage("infoHeader").replace("%player%", target.getName()));
            sender.sendMessage(getColoredMessage("infoReferralCode").replace("%code%", code));
            sender.sendMessage(getColoredMessage("infoReferralsMade").replace("%count%", String.valueOf(referralsMade)));
            sender.sendMessage(getColoredMessage("infoHasBeenReferred").replace("%status%", String.valueOf(hasBeenReferred)));
            if (!referredBy.equals(getColoredMessage("noneValue"))) {
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
                sender.sendMessage(getColoredMessage("infoReferredBy").replace("%referrer%", referrerName));
            }
            sender.sendMessage(getColoredMessage("infoHasPendingRewards").replace("%status%", String.valueOf(hasPendingRewards)));

            return true;
        }

        /**
         * Delivers an online player's queued rewards at once through the same
         * processPendingRewards used on join, but with no delay.
         */
        private boolean handleGiveAwards(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(getMessage("playerNotFound"));
                return true;
            }

            String uuid = target.getUniqueId().toString();
            List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");
            List<String> pendingMessages = referralData.getStringList(uuid + ".pendingMessages");

            if (pendingRewards.isEmpty() && pendingMessages.isEmpty()) {
                sender.sendMessage(getMessage("noPendingRewards").replace("%player%", target.getName()));
                return true;
            }

            processPendingRewards(target);
            sender.sendMessage(getMessage("gavePendingRewards").replace("%player%", target.getName()));
            return true;
        }

        /**
         * totalPlayers counts every stored entry, including players who only joined and never took
         * a code.
         */
        private boolean handleStats(CommandSender sender) {
            int totalPlayers = 0;
            int totalReferrals = 0;
            int playersWithCodes = 0;

            for (String uuid : referralData.getKeys(false)) {
                totalPlayers++;
                if (referralData.contains(uuid + ".code")) {
                    playersWithCodes++;
                }
                totalReferrals += referralData.getInt(uuid + ".referralsMade", 0);
            }

            sender.sendMessage(getColoredMessage("statsHeader"));
            sender.sendMessage(getColoredMessage("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers)));
            sender.sendMessage(getColoredMessage("statsPlayersWithCodes").replace("%count%", String.valueOf(playersWithCodes)));
            sender.sendMessage(getColoredMessage("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals)));
            // The average uses integer division over players with codes, e.g. 7 referrals across 3
            // codes shows 2, and 0 when no one has a code.
            sender.sendMessage(getColoredMessage("statsAverageReferrals").replace("%average%", String.valueOf(playersWithCodes > 0 ? totalReferrals / playersWithCodes : 0)));
            return true;
        }
    }
}
