// Stand-in for a Paper server: loads plugins, runs their commands, events and tasks, and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Paper's Server is an interface; here one class serves as server, plugin manager and scheduler,
 * and getPluginManager and getScheduler return it.
 */
public class Server implements PluginManager, BukkitScheduler {
    /** Where everything that the server's people would see is printed. */
    public final PrintStream out;
    private final Path root;
    private final World world = new World(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { out.println("[console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** A server whose plugins keep their data under root/plugins. */
    public Server(Path root, PrintStream out) { this.root = root; this.out = out; Bukkit.server = this; }

    /** Starts in the working folder with every plugins/*.jar, then reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("").toAbsolutePath(), System.out);
        Files.createDirectories(Path.of("plugins"));
        try (Stream<Path> jars = Files.list(Path.of("plugins"))) {
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) server.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) server.line(line);
        server.stop();
    }

    /** Loads the plugin that the loader's plugin.yml names and enables it; a plugin that fails to enable is disabled. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new Yaml().load(in); }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description); plugins.add(plugin);
        try { plugin.setEnabled(true); }
        catch (RuntimeException e) { out.println("Error occurred while enabling " + plugin.getName() + ": " + e); disablePlugin(plugin); }
        return plugin;
    }

    /** Disables every plugin, the last loaded first. */
    public void stop() { for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i)); }

    public Path getRoot() { return root; }
    public World getWorld() { return world; }
    public PluginManager getPluginManager() { return this; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name); }
    public boolean isOp(String name) { return ops.contains(name); }

    @Override public void registerEvents(Listener listener, Plugin plugin) { listeners.put(listener, plugin); }
    /**
     * The plugin's queued tasks stay in the queue here, while Bukkit cancels a disabled plugin's
     * tasks.
     */
    @Override public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); listeners.values().remove(plugin); }
    /**
     * The plugin argument is ignored, so a disabled plugin can still queue a task; Bukkit refuses
     * tasks from a disabled plugin and returns a BukkitTask.
     */
    @Override public void runTask(Plugin plugin, Runnable task) { tasks.add(task); }

    /** Calls each @EventHandler method of an enabled plugin's listener that takes this kind of event. */
    @Override public void callEvent(Object event) {
        for (Map.Entry<Listener, Plugin> listener : List.copyOf(listeners.entrySet())) {
            if (!listener.getValue().isEnabled()) continue;
            for (Method method : listener.getKey().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(event)) continue;
                try { method.setAccessible(true); method.invoke(listener.getKey(), event); }
                catch (ReflectiveOperationException e) { out.println("Could not pass " + event.getClass().getSimpleName() + " to " + listener.getValue().getName() + ": " + (e.getCause() == null ? e : e.getCause())); }
            }
        }
    }

    /** Runs the tasks scheduled before this tick; those they schedule wait for the next. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            try { tasks.poll().run(); } catch (RuntimeException e) { out.println("Task failed: " + e); }
        }
    }

    /** Runs a command line, with or without a leading slash, as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        Command command = command(words[0]);
        if (command == null) { sender.sendMessage("Unknown command: " + words[0]); return false; }
        // A false result sends nothing here, while Bukkit sends the command's usage text from
        // plugin.yml when one is set.
        try { return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)); }
        catch (RuntimeException e) { sender.sendMessage("An internal error occurred: " + e); return false; }
    }

    /** The completions for the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        Command command = command(words[0]);
        // With no tab completer this gives no completions, while Bukkit falls back to online
        // player names.
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command command(String label) {
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(label.toLowerCase(Locale.ROOT));
            if (plugin.isEnabled() && command != null && command.getExecutor() != null) return command;
        }
        return null;
    }

    /** Reads one console line: a verb that stands in for players and their clients, or else a console command; then a tick. */
    public void line(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        try {
            switch (words[0]) {
                case "" -> {}
                case "join" -> { Player player = new Player(this, words[1]); players.put(words[1], player); out.println(words[1] + " joined the game"); callEvent(new PlayerJoinEvent(player)); }
                case "quit" -> { callEvent(new PlayerQuitEvent(player(words[1]))); players.remove(words[1]); out.println(words[1] + " left the game"); }
                case "op" -> { ops.add(words[1]); out.println("Made " + words[1] + " a server operator"); }
                case "deop" -> { ops.remove(words[1]); out.println("Made " + words[1] + " no longer a server operator"); }
                case "as" -> player(words[1]).performCommand(words[2]);
                case "click", "drag" -> {
                    InventoryView view = player(words[1]).getOpenInventory();
                    if (view == null) throw new IllegalArgumentException(words[1] + " has no inventory open");
                    InventoryInteractEvent event = words[0].equals("drag") ? new InventoryDragEvent(view) : new InventoryClickEvent(view, slot(words[2], view.getTopInventory().getSize() + 36));
                    callEvent(event); out.println(words[0] + (event.isCancelled() ? " cancelled" : " allowed"));
                }
                case "pack" -> {
                    Player player = player(words[1]);
                    if (player.getLastResourcePack() == null) throw new IllegalArgumentException(words[1] + " was offered no resource pack");
                    callEvent(new PlayerResourcePackStatusEvent(player, player.getLastResourcePack(), PlayerResourcePackStatusEvent.Status.valueOf(words[2].toUpperCase(Locale.ROOT))));
                }
                case "hold" -> {
                    Material material = Material.matchMaterial(words[2]);
                    if (material == null) throw new IllegalArgumentException("Unknown material " + words[2]);
                    player(words[1]).getInventory().setItemInMainHand(new ItemStack(material));
                }
                case "inv" -> { PlayerInventory inventory = player(words[1]).getInventory(); out.println("main hand: " + inventory.getItemInMainHand()); out.print(inventory); }
                case "tab" -> out.println("completions: " + tabComplete(words[1].equals("console") ? console : player(words[1]), words[2]));
                default -> dispatch(console, line);
            }
        } catch (RuntimeException e) { out.println("Bad line: " + (e instanceof ArrayIndexOutOfBoundsException ? "missing argument" : e.getMessage())); }
        tick();
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    private static int slot(String text, int size) {
        int slot = Integer.parseInt(text);
        if (slot < 0 || slot >= size) throw new IllegalArgumentException("Slot " + slot + " is outside 0.." + (size - 1));
        return slot;
    }
}
