// Stand-in for the Minecraft server that loads a Bukkit plug-in: not a server to deploy.
// It loads one plug-in through its plugin.yml, joins players, runs their commands and
// ticks the scheduler, from its console (standard input) or from a test in-process.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import me.clip.placeholderapi.PlaceholderAPI;

public class Server {

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long currentTick;
    private JavaPlugin plugin;

    /** What was sent to players and to the console, as "[receiver] message", in order. */
    private final List<String> output = new ArrayList<>();
    /** Commands dispatched that no plug-in handles, such as rewards. */
    public final List<String> dispatched = new ArrayList<>();

    public final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public void sendMessage(String message) { print("[CONSOLE] " + message); }
        public boolean hasPermission(String permission) { return true; }
    };

    public Server(File folder) throws IOException {
        this.folder = folder;
        Bukkit.server = this;
        // PlaceholderAPI is listed as installed; its stand-in keeps the expansions itself.
        pluginManager.addPlugin("PlaceholderAPI", new Plugin() { });
        File cache = new File(folder, "usercache.yml");
        if (cache.exists()) {
            try (FileReader reader = new FileReader(cache, StandardCharsets.UTF_8)) {
                Map<String, String> names = new Yaml().load(reader);
                names.forEach((uuid, name) -> players.put(UUID.fromString(uuid), new Player(UUID.fromString(uuid), name)));
            }
        }
    }

    public JavaPlugin load(File path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        File dataFolder = new File(folder, "plugins/" + name);
        dataFolder.mkdirs();
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(command.toString(), new PluginCommand());
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, dataFolder, loader);
        pluginManager.addPlugin(name, plugin);
        plugin.onEnable();
        return plugin;
    }

    public void stop() throws IOException {
        plugin.onDisable();
        tasks.clear();
        Map<String, String> names = new LinkedHashMap<>();
        players.forEach((uuid, player) -> names.put(uuid.toString(), player.getName()));
        try (FileWriter writer = new FileWriter(new File(folder, "usercache.yml"), StandardCharsets.UTF_8)) {
            new Yaml().dump(names, writer);
        }
    }

    public Player join(String name, String ip) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = players.computeIfAbsent(uuid, id -> new Player(id, name));
        player.connect(ip);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        online(name).disconnect();
        print(name + " left the game");
    }

    public Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Runs a command line as the sender typed it; false when no plug-in has that command. */
    public boolean run(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        // Looked up by the lowercased name only: aliases declared in plugin.yml and the
        // pluginname:command form that Bukkit also accepts are not registered here.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        // The executor's return value is ignored and no command permission is checked; Bukkit's
        // PluginCommand tests the permission from plugin.yml first and sends the usage text when
        // onCommand returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        if (!run(sender, line)) {
            dispatched.add(line);
            print(sender.getName() + " ran: " + line);
        }
        return true;
    }

    public void schedule(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + Math.max(1, delay), period});
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
                long[] at = task.getValue();
                if (at[0] <= currentTick) {
                    if (at[1] > 0) {
                        at[0] += at[1];
                    } else {
                        tasks.remove(task.getKey());
                    }
                    task.getKey().run();
                }
            }
        }
    }

    /** Messages that the named player (or CONSOLE) received, in order. */
    public List<String> received(String name) {
        List<String> messages = new ArrayList<>();
        for (String line : output) {
            if (line.startsWith("[" + name + "] ")) {
                messages.add(line.substring(name.length() + 3));
            }
        }
        return messages;
    }

    public void print(String line) {
        line = line.replaceAll("\u00a7.", "");
        output.add(line);
        System.out.println(line);
    }

    /** One console line; false on stop. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "stop":
                return false;
            case "join":
                join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                break;
            case "quit":
                quit(words[1]);
                break;
            case "perm":
                online(words[1]).addPermission(words[2]);
                break;
            case "tick":
                tick(Integer.parseInt(words[1]));
                break;
            case "papi":
                print(PlaceholderAPI.setPlaceholders(online(words[1]), words.length > 2 ? words[2] : ""));
                break;
            default:
                if (words[0].endsWith(":")) {
                    Player player = online(words[0].substring(0, words[0].length() - 1));
                    String command = line.substring(line.indexOf(':') + 1);
                    if (!run(player, command)) {
                        player.sendMessage("Unknown command: " + command.trim());
                    }
                } else if (!words[0].isEmpty()) {
                    dispatchCommand(console, line);
                }
        }
        return true;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public Player getPlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Only a case-insensitive full-name match among online players; Bukkit's server also falls
     * back to the online player whose name best starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.isOnline() && player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        OfflinePlayer player = players.get(uuid);
        return player != null ? player : () -> null;
    }

    public static void main(String[] args) throws Exception {
        System.setErr(System.out);
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; console lines run between ticks on this one thread.
        for (long next = System.currentTimeMillis(); ; ) {
            String line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            try {
                if (line != null && !server.console(line)) {
                    break;
                }
                if (System.currentTimeMillis() >= next) {
                    next += 50;
                    server.tick(1);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }
}
