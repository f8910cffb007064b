// Stand-in server's console, the start: loads the built plugin jar as a server would, then reads
// lines from standard input that act as players, change the world or advance the clock.
package standin;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

public final class Console implements org.bukkit.command.CommandSender {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server();
        server.load(Path.of(args[0]));
        Console console = new Console();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                console.run(server, line.stripLeading());
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception);
            }
        }
        server.stop();
    }

    private void run(Server server, String line) {
        String[] words = line.split(" +");
        String command = line.substring(line.indexOf('/') + 1);
        if (line.startsWith("/")) {
            server.dispatch(this, command);
            return;
        }
        switch (words[0]) {
            case "" -> {
            }
            case "tab" -> System.out.println(server.complete(server.player(words[1]), command));
            case "tp" -> server.player(words[1]).teleport(new Location(server.world, number(words[2]),
                    number(words[3]), number(words[4]), (float) number(words[5]), (float) number(words[6])));
            case "op", "deop" -> server.player(words[1]).setOp(words[0].equals("op"));
            case "perm" -> server.player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "setblock" -> server.world.setBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]));
            case "stat" -> server.player(words[1]).setStatistic(words[2], Integer.parseInt(words[3]));
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 20);
            case "list" -> server.world.getEntitiesByClass(TextDisplay.class).forEach(System.out::println);
            case "region" -> region(server, words);
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    server.dispatch(server.player(words[0]), command);
                } else {
                    System.out.println("Unknown line: " + line);
                }
            }
        }
    }

    /** Installs the WorldGuard stand-in on first use, then adds a protected cuboid. */
    private static void region(Server server, String[] words) {
        WorldGuardPlugin worldGuard = (WorldGuardPlugin) server.getPlugin("WorldGuard");
        if (worldGuard == null) {
            worldGuard = new WorldGuardPlugin();
            server.install(worldGuard, "WorldGuard", Map.of());
        }
        int[] corners = new int[6];
        for (int i = 0; i < 6; i++) {
            corners[i] = Integer.parseInt(words[i + 1]);
        }
        worldGuard.addRegion(corners, new HashSet<>(List.of(words).subList(7, words.length)));
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + getName() + "] " + message);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        // Grants every node, even one whose plugin.yml default is false, which a Bukkit console
        // holds only when it is given that node.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
