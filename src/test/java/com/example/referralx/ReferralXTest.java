/*
 * Drives the compiled ReferralX plug-in end to end: each test builds a fresh Server over its own
 * temporary folder, loads the classes from target/classes, then makes players join, type commands
 * and wait ticks, and checks the lines each receiver got plus the commands the plug-in dispatched
 * as rewards. The server and plugin fields are shared with the helpers and are replaced when a
 * test calls start() again, which reuses the same folder so saved data carries over like a
 * restart. codeOf and refer issue real commands, so they add messages that later index-based
 * assertions count on.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.clip.placeholderapi.PlaceholderAPI;

/** Runs ReferralX in the stand-in server as it loads the plug-in: players join, run commands, ticks pass. */
class ReferralXTest {

    /**
     * JUnit gives each test method its own empty directory; a second start() within one test reads
     * the referralData.yml and usercache.yml the first server left there.
     */
    @TempDir
    File folder;
    Server server;
    JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder);
        plugin = server.load(new File("target/classes"));
        // Set after load, when onEnable has already run; with 0 the tests expect rewards to be
        // dispatched at once, and the delayed-reward test sets 2 again after each start().
        plugin.getConfig().set("requiredPlayTimeHours", 0);
    }

    @AfterEach
    void stop() throws Exception {
        // The placeholder test stops the server itself and then sets it to null, so this guard
        // keeps onDisable from running a second time.
        if (server != null) {
            server.stop();
        }
    }

    private void run(String name, String line) {
        // online() throws IllegalArgumentException when the name is not connected, so every helper
        // needs that player online.
        server.run(server.online(name), line);
    }

    private List<String> received(String name) {
        // Lines come back without their "[name] " prefix, in the order sent; "CONSOLE" selects
        // what the console received.
        return server.received(name);
    }

    private String last(String name) {
        List<String> messages = received(name);
        // Throws IndexOutOfBoundsException when the receiver has had no message yet.
        return messages.get(messages.size() - 1);
    }

    /**
     * Each /referral sends two lines, the code line and then either the share hint or the count,
     * so the code line is second from last and its last six characters are the code: "Your
     * referral code is ABC123" gives "ABC123". Calling it also creates the code on first use.
     */
    private String codeOf(String name) {
        run(name, "referral");
        List<String> messages = received(name);
        String line = messages.get(messages.size() - 2);
        return line.substring(line.length() - 6);
    }

    private void refer(String name, String referrer) {
        // The code is read before the new player joins, so the referrer must already be online.
        String code = codeOf(referrer);
        server.join(name, "127.0.0.1");
        run(name, "refer " + code);
    }

    @Test
    void joinAndReferralDataSurviveARestart() throws Exception {
        File data = new File(plugin.getDataFolder(), "referralData.yml");
        // The data file exists right after load, before anyone has joined.
        assertTrue(data.exists());
        String uuid = server.join("Alice", "127.0.0.1").getUniqueId().toString();
        long firstJoin = YamlConfiguration.loadConfiguration(data).getLong(uuid + ".firstJoin");
        assertTrue(firstJoin > 0);
        String code = codeOf("Alice");
        server.quit("Alice");
        // The pause makes the rejoin happen at a later clock time, so an overwritten firstJoin
        // would differ from the first value.
        Thread.sleep(5);
        server.join("Alice", "127.0.0.1");
        server.stop();
        // The value read after stop still equals the first join, so a rejoin keeps the original
        // timestamp.
        assertEquals(firstJoin, YamlConfiguration.loadConfiguration(data).getLong(uuid + ".firstJoin"));

        // A new Server over the same folder loads the plug-in again; Alice gets the same UUID
        // because it is derived from her name, so her stored code is found.
        start();
        server.join("Alice", "127.0.0.1");
        run("Alice", "referral");
        assertTrue(received("Alice").contains("Your referral code is " + code));
    }

    @Test
    void referralMakesACodeOnceThenShowsItWithTheCount() {
        server.join("Alice", "127.0.0.1");
        run("Alice", "referral");
        // The first call creates the code, so index 0 is the "new" line and index 1 the share
        // hint.
        assertTrue(received("Alice").get(0).matches("Your new referral code is [A-Z0-9]{6}"));
        assertEquals("Share it: new players type /refer <code>.", last("Alice"));
        String code = codeOf("Alice");
        assertEquals("Your referral code is " + code, received("Alice").get(2));
        assertEquals("Successful referrals: 0", last("Alice"));
        refer("Bob", "Alice");
        codeOf("Alice");
        assertEquals("Successful referrals: 1", last("Alice"));

        // Console messages are recorded under "[CONSOLE] ", which is why last("CONSOLE") finds the
        // refusal.
        server.run(server.console, "referral");
        assertEquals("[ReferralX] Only players can use this command.", last("CONSOLE"));
    }

    @Test
    void referRefusesEachCaseAndRecordsNothing() {
        ReferralX referralX = (ReferralX) plugin;
        server.join("Alice", "127.0.0.1");
        String alice = codeOf("Alice");
        server.join("Bob", "10.0.0.2");
        run("Bob", "refer");
        assertEquals("Usage: /refer <code>", last("Bob"));
        // A second argument is refused with the usage line too, so exactly one argument is
        // accepted.
        run("Bob", "refer " + alice + " extra");
        assertEquals("Usage: /refer <code>", last("Bob"));
        run("Bob", "refer ZZZZZZ9");
        assertEquals("[ReferralX] That referral code does not exist.", last("Bob"));
        run("Alice", "refer " + alice);
        assertEquals("[ReferralX] You cannot use your own referral code.", last("Alice"));

        // The argument is built first, so Bob runs /referral before Alice runs /refer; this first
        // use succeeds and the repeat on the next line is refused.
        run("Alice", "refer " + codeOf("Bob"));
        run("Alice", "refer " + codeOf("Bob"));
        assertEquals("[ReferralX] You have already been referred.", last("Alice"));
        // Alice was referred by Bob, so Bob using Alice's code is refused as a mutual referral.
        run("Bob", "refer " + alice);
        assertEquals("[ReferralX] You cannot refer each other.", last("Bob"));

        plugin.getConfig().set("enableIPCheck", true);
        server.join("Carol", "127.0.0.1");
        run("Carol", "refer " + alice);
        assertEquals("[ReferralX] You cannot use a code from a player on your own IP address.", last("Carol"));
        // Alice quits next, and Carol is still refused, so the IP check does not need the code
        // owner online.
        codeOf("Alice");
        server.quit("Alice");
        run("Carol", "refer " + alice);
        assertEquals("[ReferralX] You cannot use a code from a player on your own IP address.", last("Carol"));
        plugin.getConfig().set("enableIPCheck", false);

        // Bob already has one referral (Alice), so with a limit of 1 Carol's use of his code is
        // refused.
        plugin.getConfig().set("maxReferralsPerPlayer", 1);
        run("Carol", "refer " + codeOf("Bob"));
        assertEquals("[ReferralX] That player has reached the referral limit.", last("Carol"));
        assertFalse(referralX.hasPlayerBeenReferred(server.online("Bob")));
        assertFalse(referralX.hasPlayerBeenReferred(server.online("Carol")));
        // Only Alice's one accepted referral paid out: the referred Alice got 1 diamond and the
        // referrer Bob got 2; none of the refusals dispatched anything.
        assertEquals(List.of("give Alice diamond 1", "give Bob diamond 2"), server.dispatched);

        // A lowercase code is accepted, so codes match without regard to case; Alice has no
        // referrals yet, so the limit of 1 still lets this through.
        run("Carol", "refer " + alice.toLowerCase());
        assertEquals("[ReferralX] Referral accepted!", last("Carol"));
    }

    @Test
    void immediateRewardsGoToBothWithTierRewardsOnlyForHolders() {
        server.join("Alice", "127.0.0.1").addPermission("referralx.reward.vip");
        String code = codeOf("Alice");
        server.join("Bob", "127.0.0.1").addPermission("referralx.reward.1");
        run("Bob", "refer " + code);

        // The referred player's rewards are dispatched before the referrer's, each base reward
        // followed by the tier reward of the permission held: reward.1 gives Bob iron, reward.vip
        // gives Alice emeralds.
        assertEquals(List.of("give Bob diamond 1", "give Bob iron_ingot 5", "give Alice diamond 2", "give Alice emerald 10"),
                server.dispatched);
        assertEquals(List.of("Thanks for joining through a referral, Bob! You got 1 diamond.",
                "Tier 1 bonus: 5 iron ingots.", "[ReferralX] Referral accepted!"), received("Bob"));
        // Indexes 0 and 1 are the two lines from codeOf, so the reward lines start at index 2.
        assertEquals(List.of("Thanks for inviting a friend, Alice! You got 2 diamonds.", "VIP bonus: 10 emeralds.",
                "Bob used your referral code!"), received("Alice").subList(2, 5));
    }

    @Test
    void delayedRewardsArePaidOnceThePlayTimeIsReached() throws Exception {
        plugin.getConfig().set("requiredPlayTimeHours", 2);
        server.join("Alice", "127.0.0.1");
        String bob = server.join("Bob", "127.0.0.1").getUniqueId().toString();
        run("Bob", "refer " + codeOf("Alice"));
        // With a play-time requirement the referral is accepted but only a notice is sent, and
        // nothing is dispatched yet.
        assertEquals(List.of("[ReferralX] Referral accepted!", "Rewards are paid after 2 hours of play."), received("Bob"));
        // 1200 ticks is one minute at 20 ticks a second, far short of the 2 hours required.
        server.tick(1200);
        assertEquals(List.of(), server.dispatched);

        server.stop();
        File data = new File(plugin.getDataFolder(), "referralData.yml");
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(data);
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, so Bob's first join appears 3 hours ago, past the 2
        // hours required.
        stored.set(bob + ".firstJoin", System.currentTimeMillis() - 3 * 60 * 60 * 1000);
        stored.save(data);
        start();
        // start() reset the value to 0, so it is set to 2 again to test the delayed path.
        plugin.getConfig().set("requiredPlayTimeHours", 2);
        server.tick(1200);
        // Nobody is online yet, so a minute of ticks pays nothing.
        assertEquals(List.of(), server.dispatched);
        server.join("Alice", "127.0.0.1");
        server.join("Bob", "127.0.0.1");
        server.tick(1200);
        assertEquals(List.of("give Bob diamond 1", "give Alice diamond 2"), server.dispatched);
        assertEquals("[ReferralX] You received your pending referral rewards!", last("Bob"));
        server.tick(1200);
        // Still two commands after another minute, so the pending rewards are paid once only.
        assertEquals(2, server.dispatched.size());
    }

    @Test
    void offlineReferrerIsPaidOnJoinOrByGiveawards() {
        server.join("Alice", "127.0.0.1").addPermission("referralx.reward.2");
        String code = codeOf("Alice");
        server.quit("Alice");
        server.join("Bob", "127.0.0.1");
        run("Bob", "refer " + code);
        // The referrer was offline, so only the referred player is paid at once.
        assertEquals(List.of("give Bob diamond 1"), server.dispatched);

        server.join("Alice", "127.0.0.1");
        server.tick(19);
        // Nothing is paid at tick 19 after the join; the 20th tick pays Alice her base and tier-2
        // rewards.
        assertEquals(1, server.dispatched.size());
        server.tick(1);
        assertEquals(List.of("give Bob diamond 1", "give Alice diamond 2", "give Alice gold_ingot 10"), server.dispatched);
        assertEquals(List.of("Thanks for inviting a friend, Alice! You got 2 diamonds.", "Tier 2 bonus: 10 gold ingots.",
                "[ReferralX] You received your pending referral rewards!"), received("Alice").subList(2, 5));
        server.run(server.console, "referraladmin giveawards Alice");
        // After the join payment there is nothing left pending for Alice.
        assertEquals("[ReferralX] Alice has no pending rewards.", last("CONSOLE"));

        server.quit("Alice");
        server.join("Carol", "127.0.0.1");
        run("Carol", "refer " + code);
        // Carol's referral made new pending rewards for the offline Alice, but giveawards needs
        // her online.
        server.run(server.console, "referraladmin giveawards Alice");
        assertEquals("[ReferralX] That player is not online.", last("CONSOLE"));
        server.join("Alice", "127.0.0.1");
        // Runs before any tick after the join, so the payment comes from the command and not from
        // the join delay.
        server.run(server.console, "referraladmin giveawards Alice");
        assertEquals("[ReferralX] Gave Alice their pending rewards.", last("CONSOLE"));
        assertEquals("give Alice gold_ingot 10", server.dispatched.get(server.dispatched.size() - 1));
    }

    @Test
    void milestonesArePaidOnceEachAndKeptForAnOfflineReferrer() {
        plugin.getConfig().set("milestones.referralCounts", List.of(1, 2));
        // The command is run with %player% and %milestone% filled in, giving "milestone Alice 1".
        plugin.getConfig().set("milestoneRewards.1", List.of("milestone %player% %milestone%"));
        plugin.getConfig().set("milestoneRewards.2", List.of("milestone %player% %milestone%"));
        server.join("Alice", "127.0.0.1");
        refer("Bob", "Alice");
        assertTrue(server.dispatched.contains("milestone Alice 1"));
        assertEquals("Milestone reached: 1 referrals!", last("Alice"));

        String code = codeOf("Alice");
        server.quit("Alice");
        server.join("Carol", "127.0.0.1");
        run("Carol", "refer " + code);
        // Carol's referral brings Alice to 2 while she is offline, so that milestone is held back.
        assertFalse(server.dispatched.contains("milestone Alice 2"));
        server.join("Alice", "127.0.0.1");
        server.tick(20);
        // The join pays the held milestone 2 without paying milestone 1 a second time.
        assertEquals(1, server.dispatched.stream().filter("milestone Alice 1"::equals).count());
        assertTrue(server.dispatched.contains("milestone Alice 2"));
        assertTrue(received("Alice").contains("Milestone reached: 2 referrals!"));
    }

    @Test
    void leaderboardShowsTheTopTenWithMedals() {
        server.run(server.console, "referraltop");
        assertEquals(List.of("--- Top Referrers ---", "Nobody has referred anyone yet."), received("CONSOLE"));

        for (int i = 0; i < 11; i++) {
            server.join("Referrer" + i, "127.0.0.1");
            refer("New" + i, "Referrer" + i);
        }
        // Referrer7 ends with 2 referrals and every other referrer with 1.
        refer("Extra", "Referrer7");
        server.join("Viewer", "127.0.0.1");
        run("Viewer", "referraltop");
        List<String> top = received("Viewer");
        // A header plus ten rows, so the eleventh referrer is left out.
        assertEquals(11, top.size());
        assertEquals("--- Top Referrers ---", top.get(0));
        assertEquals("[1st] #1 Referrer7 - 2", top.get(1));
        // The ten tied referrers with 1 referral have no fixed order, so only the pattern is
        // checked.
        assertTrue(top.get(2).matches("\\[2nd] #2 Referrer\\d+ - 1"));
        // From fourth place on there is no medal, only a leading space before the rank.
        assertTrue(top.get(4).startsWith(" #4 Referrer"));
    }

    @Test
    void adminCommandsNeedThePermissionAndWork() {
        server.join("Alice", "127.0.0.1");
        run("Alice", "referraladmin stats");
        assertEquals("[ReferralX] You do not have permission to do that.", last("Alice"));
        server.online("Alice").addPermission("referralx.admin");
        run("Alice", "referraladmin");
        // Besides the earlier refusal, the bare command sent 7 help lines.
        assertEquals(7, received("Alice").size() - 1);
        run("Alice", "referraladmin nosuch");
        // Index 8 follows those 8 lines, so an unknown subcommand prints the same help header.
        assertEquals("--- ReferralX admin ---", received("Alice").get(8));

        refer("Bob", "Alice");
        run("Alice", "referraladmin info Bob");
        // Bob never ran /referral, so his code shows as None.
        assertEquals(List.of("--- Referral info of Bob ---", "Code: None", "Referrals made: 0", "Has been referred: true",
                "Referred by: Alice", "Has pending rewards: false"), lastLines("Alice", 6));
        run("Alice", "referraladmin stats");
        assertEquals(List.of("--- ReferralX stats ---", "Players: 2", "Players with a code: 1", "Referrals: 1",
                "Average referrals per code: 1"), lastLines("Alice", 5));
        run("Alice", "referraladmin reset Bob");
        assertEquals("[ReferralX] Referral data of Bob has been reset.", last("Alice"));
        // After the reset Bob counts as not referred, which lets him refer again below.
        assertFalse(((ReferralX) plugin).hasPlayerBeenReferred(server.online("Bob")));
        run("Alice", "referraladmin reset Nobody");
        assertEquals("[ReferralX] That player is not online.", last("Alice"));

        plugin.getConfig().set("maxReferralsPerPlayer", 1);
        run("Bob", "refer " + codeOf("Alice"));
        // Alice still counts one referral after Bob's reset, so the limit of 1 refuses Bob.
        assertEquals("[ReferralX] That player has reached the referral limit.", last("Bob"));
        run("Alice", "referraladmin reload");
        assertEquals("[ReferralX] Configuration reloaded.", last("Alice"));
        // The reload rereads the configuration, dropping the limit of 1 set in memory, so the same
        // referral is now accepted.
        run("Bob", "refer " + codeOf("Alice"));
        assertEquals("[ReferralX] Referral accepted!", last("Bob"));
    }

    private List<String> lastLines(String name, int count) {
        List<String> messages = received(name);
        // A view over the fresh list from received, holding the last count lines; it throws when
        // fewer lines exist.
        return messages.subList(messages.size() - count, messages.size());
    }

    @Test
    void placeholdersAnswerThroughTheRegisteredExpansion() throws Exception {
        server.join("Alice", "127.0.0.1");
        String code = codeOf("Alice");
        refer("Bob", "Alice");
        assertEquals("code=" + code + " n=1 %referralx_other%",
                PlaceholderAPI.setPlaceholders(server.online("Alice"), "code=%referralx_code% n=%referralx_referrals% %referralx_other%"));
        // Bob has no code, and the expected text for that is N/A.
        assertEquals("true N/A", PlaceholderAPI.setPlaceholders(server.online("Bob"), "%referralx_referred% %referralx_code%"));
        server.stop();
        server = null;
        // The expansion is expected to be gone once the plug-in is disabled, so the text comes
        // back unchanged.
        assertEquals("%referralx_code%", PlaceholderAPI.setPlaceholders(null, "%referralx_code%"));
    }
}
