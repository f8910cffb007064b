// Stand-in server: plays the host's part for a plugin built against the Bukkit API. It loads the
// plugin from its plugin.yml, keeps one world, dispatches commands and runs scheduled tasks on tick.
package standin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server implements org.bukkit.Server, PluginManager, BukkitScheduler {
    public final StandInWorld world = new StandInWorld(this);
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission node, lowercase, to the default its plugin.yml gives: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private long currentTick;
    private int nextTaskId = 1;

    public Server() {
        Bukkit.setServer(this);
    }

    /** Loads and enables the plugin in a jar or class folder, as its plugin.yml describes it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(Path path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Map<String, PluginCommand> declared = new HashMap<>();
        for (Object name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            declared.put(name.toString(), new PluginCommand());
        }
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, settings) -> this.permissionDefaults.put(node.toLowerCase(Locale.ROOT),
                String.valueOf(settings.get("default"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        install(plugin, (String) description.get("name"), declared);
        return plugin;
    }

    /** Registers a plugin under a name with its commands, and enables it. */
    public void install(JavaPlugin plugin, String name, Map<String, PluginCommand> declared) {
        plugin.init(name, declared);
        this.commands.putAll(declared);
        this.plugins.put(name, plugin);
        plugin.setEnabled(true);
    }

    public void stop() {
        for (JavaPlugin plugin : this.plugins.values()) {
            if (plugin.isEnabled()) {
                plugin.setEnabled(false);
            }
        }
    }

    /**
     * Runs a command line without its slash. Words are split on single spaces as a server splits
     * chat, so a trailing space gives a last empty argument.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = this.commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = this.commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The player of that name, joining at the spawn point on first use. */
    public StandInPlayer player(String name) {
        for (StandInPlayer player : this.world.getEntitiesByClass(StandInPlayer.class)) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        StandInPlayer player = new StandInPlayer(this.world, name,
                new Location(this.world, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        this.world.add(player);
        return player;
    }

    boolean permissionDefault(String node, boolean op) {
        String value = this.permissionDefaults.get(node.toLowerCase(Locale.ROOT));
        if (value == null) {
            return op;
        }
        return switch (value) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    /** Advances the clock: player statistics first, then the tasks that are due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.currentTick++;
            this.world.getEntitiesByClass(StandInPlayer.class).forEach(StandInPlayer::tick);
            for (Task task : new ArrayList<>(this.tasks.values())) {
                // A task that an earlier one cancelled in this tick no longer runs.
                if (this.tasks.containsValue(task) && task.next <= this.currentTick) {
                    task.next += task.period;
                    task.body.run();
                }
            }
        }
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        int id = this.nextTaskId++;
        this.tasks.put(id, new Task(task, this.currentTick + delay, period));
        return id;
    }

    @Override
    public void cancelTask(int taskId) {
        this.tasks.remove(taskId);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return this.plugins.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return List.of(this.world);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (Entity entity : this.world.getEntitiesByClass(Entity.class)) {
            if (entity.getUniqueId().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** A repeating task: its body, the tick it next runs at and its period. */
    private static final class Task {
        private final Runnable body;
        private final long period;
        private long next;

        private Task(Runnable body, long next, long period) {
            this.body = body;
            this.next = next;
            this.period = period;
        }
    }
}
