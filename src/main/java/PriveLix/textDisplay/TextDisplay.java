/*
 * Runs a Bukkit plugin that lets players spawn, select, edit, move, pin to block faces and remove
 * text display entities through the td and textdisplay commands. Each spawned display carries
 * persistent-data markers for plugin origin, owner UUID and raw template text. Ownership checks,
 * selection and statistics read those markers back. A per-player selection map, kept only in
 * memory, lets later subcommands act on a display without aiming at it, and falls back to a ray
 * trace when the entry is empty or stale. A repeating task re-renders templates containing
 * {player} or {stat:...} once a second for the nearest player looking at each display, and every
 * world-changing action, unless the player is an admin, first asks WorldGuard, reached by
 * reflection, whether building is allowed there.
 */
package PriveLix.textDisplay;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Acts as both the plugin entry point and the executor and tab completer for both command names,
 * so every command path runs on this single instance and shares its fields.
 */
public final class TextDisplay extends JavaPlugin implements TabExecutor {


    /**
     * The user permissions grant access to the commands, while the admin ones also bypass
     * ownership and WorldGuard checks; the legacy names are accepted alongside the current ones in
     * canUsePlugin and isAdmin.
     */
    private static final String PERMISSION_USER = "PriveLix.textdisplay.use";
    private static final String PERMISSION_ADMIN = "PriveLix.textdisplay.admin";
    private static final String LEGACY_PERMISSION_USER = "PriveLix.textdisplay";
    private static final String LEGACY_PERMISSION_ADMIN = "PriveLix.textdisplayadmin";
    /**
     * Reach in blocks for the entity and block ray traces, and the half-size of the nearby-entity
     * box in findTargetDisplay.
     */
    private static final double SELECT_DISTANCE = 8.0D;
    /**
     * Matches {stat:NAME} or {stat:NAME:QUALIFIER}: for {stat:MINE_BLOCK:STONE}, group 1 is
     * MINE_BLOCK and group 2 is STONE, while for {stat:DEATHS} group 2 is null.
     */
    private static final Pattern STAT_PLACEHOLDER =
            Pattern.compile("\\{stat:([A-Za-z0-9_]+)(?::([A-Za-z0-9_]+))?}");
    /**
     * Offered in edit tab completion ahead of the generated one-per-Statistic list; the qualified
     * forms here are the only block and entity examples suggested.
     */
    private static final List<String> COMMON_STAT_PLACEHOLDERS = List.of(
            "{player}",
            "{stat:PLAY_ONE_MINUTE}",
            "{stat:TIME_SINCE_DEATH}",
            "{stat:DEATHS}",
            "{stat:MOB_KILLS}",
            "{stat:PLAYER_KILLS}",
            "{stat:WALK_ONE_CM}",
            "{stat:JUMP}",
            "{stat:MINE_BLOCK:STONE}",
            "{stat:KILL_ENTITY:ZOMBIE}");

    /**
     * Maps a player's UUID to the UUID of the display they last created, selected, moved, attached
     * or locked; entries are dropped on disable or when found stale.
     */
    private final Map<UUID, UUID> selectedDisplays = new ConcurrentHashMap<>();
    /**
     * Ensures the WorldGuard reflection failure is logged once rather than on every check.
     */
    private boolean worldGuardWarningLogged;
    /**
     * These keys stay null until onEnable assigns them, and the command handlers are registered
     * only afterwards, so handlers always see them set.
     */
    private NamespacedKey ownerKey;
    private NamespacedKey pluginKey;
    private NamespacedKey templateKey;
    /**
     * Holds the scheduler task id, or -1 when nothing was scheduled, so onDisable cancels only a
     * real task.
     */
    private int statisticUpdateTask = -1;

    @Override
    public void onEnable() {
        // Keys are assigned before the executors are registered, since every handler reads or
        // writes them.
        this.ownerKey = new NamespacedKey(this, "owner");
        this.pluginKey = new NamespacedKey(this, "text_display");
        this.templateKey = new NamespacedKey(this, "template");
        // requireNonNull makes enabling fail with a clear message when a command is not declared
        // in plugin.yml.
        Objects.requireNonNull(getCommand("td"), "Command td is missing from plugin.yml").setExecutor(this);
        Objects.requireNonNull(getCommand("td"), "Command td is missing from plugin.yml").setTabCompleter(this);
        Objects.requireNonNull(getCommand("textdisplay"), "Command textdisplay is missing from plugin.yml")
                .setExecutor(this);
        Objects.requireNonNull(getCommand("textdisplay"), "Command textdisplay is missing from plugin.yml")
                .setTabCompleter(this);
        // Repeats every 20 ticks after a 20-tick delay, one second at the normal tick rate, on the
        // main thread, so the refresh may touch entities directly.
        this.statisticUpdateTask = Bukkit.getScheduler()
                .scheduleSyncRepeatingTask(this, this::updateStatisticDisplays, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Stops the placeholder refresh; selections are cleared because they exist only in memory.
        if (this.statisticUpdateTask != -1) {
            Bukkit.getScheduler().cancelTask(this.statisticUpdateTask);
        }
        this.selectedDisplays.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true so Bukkit never prints usage text; non-player senders are
        // rejected because every action depends on a player's position and view.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        if (!canUsePlugin(player)) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use text displays.");
            return true;
        }

        // A bare command spawns a display with default text.
        if (args.length == 0) {
            createDisplay(player, "Text Display");
            return true;
        }

        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "remove" -> removeDisplay(player);
            case "edit" -> editDisplay(player, args);
            case "select" -> selectDisplay(player);
            case "move" -> moveDisplay(player, args);
            case "attach" -> attachDisplay(player);
            case "lock" -> lockDisplay(player);
            case "statistic", "statistics", "stats" -> sendStatistics(player);
            // Any unrecognised first word is treated as text: all arguments, including that word,
            // are joined with spaces and & color codes translated, so /td &aHello world makes a
            // green display reading Hello world.
            default -> createDisplay(player, ChatColor.translateAlternateColorCodes('&', String.join(" ", args)));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders who may not use the plugin get no suggestions at all.
        if (!canUsePlugin(sender)) {
            return Collections.emptyList();
        }

        // For move, each coordinate argument is offered the matching coordinate of the target
        // display or player: args length 2 picks x, 3 picks y, 4 picks z, suggested only if it
        // starts with what was typed.
        if (args.length >= 2 && args.length <= 4 && args[0].equalsIgnoreCase("move")) {
            if (!(sender instanceof Player player)) {
                return Collections.emptyList();
            }

            Location location = getMoveTabLocation(player);
            List<String> coordinates = List.of(
                    formatCoordinate(location.getX()),
                    formatCoordinate(location.getY()),
                    formatCoordinate(location.getZ()));
            String current = args[args.length - 1].toLowerCase();
            String coordinate = coordinates.get(args.length - 2);
            return coordinate.toLowerCase().startsWith(current) ? List.of(coordinate) : Collections.emptyList();
        }

        // Edit completion applies to every word after edit, so placeholders can be completed
        // anywhere in the new text.
        if (args.length >= 2 && args[0].equalsIgnoreCase("edit") && sender instanceof Player player) {
            return completeEdit(player, args);
        }

        if (args.length != 1) {
            return Collections.emptyList();
        }

        // Only the first word gets subcommand suggestions; the stats and statistics aliases work
        // but are not suggested.
        String current = args[0].toLowerCase();
        List<String> completions = new ArrayList<>();
        for (String option : List.of("remove", "edit", "select", "move", "attach", "lock", "statistic")) {
            if (option.startsWith(current)) {
                completions.add(option);
            }
        }
        return completions;
    }

    /**
     * Spawns two blocks ahead of the eyes along the look direction, after the WorldGuard check, so
     * a rejected spot spawns nothing.
     */
    private void createDisplay(Player player, String text) {
        Location location = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(2.0D));
        if (!canBuildWithWorldGuard(player, location)) {
            player.sendMessage(ChatColor.RED + "You cannot create a text display in this WorldGuard region.");
            return;
        }

        org.bukkit.entity.TextDisplay display = (org.bukkit.entity.TextDisplay) player.getWorld()
                .spawnEntity(location, EntityType.TEXT_DISPLAY);
        display.setBillboard(Display.Billboard.CENTER);
        display.setSeeThrough(false);
        display.setShadowed(true);
        // The visible text is rendered once with the creator as viewer, while the raw template
        // stored below is what later refreshes render from.
        display.setText(renderTemplate(text, player));

        // These three markers are what isPluginDisplay, getOwner and getTemplate read; without the
        // byte marker, canControl denies every non-admin.
        PersistentDataContainer container = display.getPersistentDataContainer();
        container.set(this.pluginKey, PersistentDataType.BYTE, (byte) 1);
        container.set(this.ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
        container.set(this.templateKey, PersistentDataType.STRING, text);

        this.selectedDisplays.put(player.getUniqueId(), display.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Created and selected a text display.");
    }

    /**
     * Selects only by aiming, never from the stored selection, so this is how a player switches to
     * another display; findTargetDisplay already limits hits to displays the player controls.
     */
    private void selectDisplay(Player player) {
        org.bukkit.entity.TextDisplay display = findTargetDisplay(player);
        if (display == null) {
            player.sendMessage(ChatColor.RED + "Look at one of your text displays and try again.");
            return;
        }
        if (!canControl(player, display)) {
            player.sendMessage(ChatColor.RED + "You can only select text displays that you own.");
            return;
        }

        this.selectedDisplays.put(player.getUniqueId(), display.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Selected text display: " + ChatColor.WHITE + getTemplate(display));
    }

    /**
     * Checks run in order: a target exists, the player controls it, and WorldGuard allows building
     * at its current position; the selection entry is dropped afterwards so later commands do not
     * look up a removed entity.
     */
    private void removeDisplay(Player player) {
        org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
        if (display == null) {
            player.sendMessage(ChatColor.RED + "Select or look at a text display first.");
            return;
        }
        if (!canControl(player, display)) {
            player.sendMessage(ChatColor.RED + "You can only remove text displays that you own.");
            return;
        }
        if (!canBuildWithWorldGuard(player, display.getLocation())) {
            player.sendMessage(ChatColor.RED + "You cannot remove a text display in this WorldGuard region.");
            return;
        }

        display.remove();
        this.selectedDisplays.remove(player.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Removed text display.");
    }

    /**
     * Replaces the template with the words after edit, color codes translated, and renders it at
     * once with the editor as viewer; if it holds placeholders, the one-second task re-renders it
     * for whoever is looking.
     */
    private void editDisplay(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /td edit <new text>");
            return;
        }

        org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
        if (display == null) {
            player.sendMessage(ChatColor.RED + "Select or look at a text display first.");
            return;
        }
        if (!canControl(player, display)) {
            player.sendMessage(ChatColor.RED + "You can only edit text displays that you own.");
            return;
        }
        if (!canBuildWithWorldGuard(player, display.getLocation())) {
            player.sendMessage(ChatColor.RED + "You cannot edit a text display in this WorldGuard region.");
            return;
        }

        String newText = ChatColor.translateAlternateColorCodes('&',
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        // The template is saved before rendering so the periodic refresh and select messages see
        // the new raw text, not the rendered one.
        display.getPersistentDataContainer().set(this.templateKey, PersistentDataType.STRING, newText);
        display.setText(renderTemplate(newText, player));
        player.sendMessage(ChatColor.GREEN + "Updated text display.");
    }

    /**
     * With no coordinates the display goes two blocks ahead of the eyes; with exactly three
     * numbers it goes to those absolute coordinates in its current world, keeping its yaw and
     * pitch; any other count prints usage.
     */
    private void moveDisplay(Player player, String[] args) {
        org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
        if (display == null) {
            player.sendMessage(ChatColor.RED + "Select or look at a text display first.");
            return;
        }
        if (!canControl(player, display)) {
            player.sendMessage(ChatColor.RED + "You can only move text displays that you own.");
            return;
        }

        Location newLocation;
        if (args.length == 1) {
            newLocation = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(2.0D));
        } else if (args.length == 4) {
            Double x = parseCoordinate(args[1]);
            Double y = parseCoordinate(args[2]);
            Double z = parseCoordinate(args[3]);
            if (x == null || y == null || z == null) {
                player.sendMessage(ChatColor.RED + "Usage: /td move <x> <y> <z>");
                return;
            }

            Location currentLocation = display.getLocation();
            newLocation = new Location(currentLocation.getWorld(), x, y, z, currentLocation.getYaw(),
                    currentLocation.getPitch());
        } else {
            player.sendMessage(ChatColor.RED + "Usage: /td move <x> <y> <z>");
            return;
        }

        if (!canBuildWithWorldGuard(player, newLocation)) {
            player.sendMessage(ChatColor.RED + "You cannot move a text display into this WorldGuard region.");
            return;
        }

        // Setting CENTER again undoes the FIXED orientation left by attach or lock, so a moved
        // display turns toward viewers again.
        display.teleport(newLocation);
        display.setBillboard(Display.Billboard.CENTER);
        this.selectedDisplays.put(player.getUniqueId(), display.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Moved text display.");
    }

    /**
     * Returns null for text Double.parseDouble rejects or a non-finite result, and moveDisplay
     * turns any null into a usage message.
     */
    private Double parseCoordinate(String value) {
        try {
            double coordinate = Double.parseDouble(value);
            // NaN and overflowing values such as 1e999 parse, but no entity can be moved there.
            return Double.isFinite(coordinate) ? coordinate : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Coordinate suggestions come from the selected or aimed-at display when the player controls
     * it, otherwise from the player's own position.
     */
    private Location getMoveTabLocation(Player player) {
        org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
        if (display != null && canControl(player, display)) {
            return display.getLocation();
        }
        return player.getLocation();
    }

    /**
     * Prints two decimals with a dot regardless of locale, then strips trailing zeros and a bare
     * dot: 12.50 becomes 12.5 and 10.00 becomes 10. Because %.2f always ends in two decimals, the
     * leftmost match starts after the integer part, so its zeros survive.
     */
    private String formatCoordinate(double value) {
        String formatted = String.format(Locale.ROOT, "%.2f", value);
        return formatted.replaceAll("\\.?0+$", "");
    }

    /**
     * Places the display against the block face being looked at, centered on that face, rotated to
     * face outward and fixed so it no longer turns toward viewers.
     */
    private void attachDisplay(Player player) {
        org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
        if (display == null) {
            player.sendMessage(ChatColor.RED + "Select or look at a text display first.");
            return;
        }
        if (!canControl(player, display)) {
            player.sendMessage(ChatColor.RED + "You can only attach text displays that you own.");
            return;
        }

        RayTraceResult result = player.rayTraceBlocks(SELECT_DISTANCE);
        if (result == null || result.getHitBlock() == null || result.getHitBlockFace() == null) {
            player.sendMessage(ChatColor.RED + "Look at the block face you want to attach the display to.");
            return;
        }

        BlockFace face = result.getHitBlockFace();
        Vector normal = face.getDirection();
        // The block center plus 0.51 along the normal lands just outside the face, since half a
        // block reaches the surface; for the top face of a block at y 64, y becomes 64.5 + 0.51 =
        // 65.01.
        Location blockCenter = result.getHitBlock().getLocation().add(0.5D, 0.5D, 0.5D);
        Location attachedLocation = blockCenter.add(normal.clone().multiply(0.51D));
        float[] rotation = getRotationForFace(face);
        // Only the position matters to WorldGuard, so the rotation is applied after the check
        // passes.
        if (!canBuildWithWorldGuard(player, attachedLocation)) {
            player.sendMessage(ChatColor.RED + "You cannot attach a text display to this WorldGuard region.");
            return;
        }

        attachedLocation.setYaw(rotation[0]);
        attachedLocation.setPitch(rotation[1]);
        display.teleport(attachedLocation);
        display.setBillboard(Display.Billboard.FIXED);
        this.selectedDisplays.put(player.getUniqueId(), display.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Attached text display to the block face.");
    }

    /**
     * Unlike attach, keeps the exact point hit on the face rather than its center, nudged 0.01
     * outward along the normal so the text sits just off the block surface.
     */
    private void lockDisplay(Player player) {
        org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
        if (display == null) {
            player.sendMessage(ChatColor.RED + "Select or look at a text display first.");
            return;
        }
        if (!canControl(player, display)) {
            player.sendMessage(ChatColor.RED + "You can only lock text displays that you own.");
            return;
        }

        RayTraceResult result = player.rayTraceBlocks(SELECT_DISTANCE);
        // The hit position is required because the display is placed at it, and the hit face
        // supplies both the outward normal and the rotation.
        if (result == null || result.getHitPosition() == null || result.getHitBlockFace() == null) {
            player.sendMessage(ChatColor.RED + "Look at the block position where you want to lock the display.");
            return;
        }

        BlockFace face = result.getHitBlockFace();
        Vector normal = face.getDirection();
        Location lockedLocation = result.getHitPosition().toLocation(player.getWorld())
                .add(normal.clone().multiply(0.01D));
        float[] rotation = getRotationForFace(face);
        if (!canBuildWithWorldGuard(player, lockedLocation)) {
            player.sendMessage(ChatColor.RED + "You cannot lock a text display in this WorldGuard region.");
            return;
        }

        lockedLocation.setYaw(rotation[0]);
        lockedLocation.setPitch(rotation[1]);
        display.teleport(lockedLocation);
        display.setBillboard(Display.Billboard.FIXED);
        this.selectedDisplays.put(player.getUniqueId(), display.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Locked text display position.");
    }

    /**
     * Counts plugin-marked displays among the loaded entities of every world. Each player sees
     * their own count, and only admins see the server total.
     */
    private void sendStatistics(Player player) {
        int owned = 0;
        int total = 0;

        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.TextDisplay display : world.getEntitiesByClass(org.bukkit.entity.TextDisplay.class)) {
                if (!isPluginDisplay(display)) {
                    continue;
                }
                total++;
                UUID owner = getOwner(display);
                if (player.getUniqueId().equals(owner)) {
                    owned++;
                }
            }
        }

        player.sendMessage(ChatColor.GOLD + "Text Display Statistics");
        player.sendMessage(ChatColor.YELLOW + "Owned by you: " + ChatColor.WHITE + owned);
        if (isAdmin(player)) {
            player.sendMessage(ChatColor.YELLOW + "Server total: " + ChatColor.WHITE + total);
        }
        player.sendMessage(ChatColor.YELLOW + "Player stat placeholders: " + ChatColor.WHITE
                + "{player}, {stat:PLAY_ONE_MINUTE}, {stat:DEATHS}");
        player.sendMessage(ChatColor.YELLOW + "Block/entity stats: " + ChatColor.WHITE
                + "{stat:MINE_BLOCK:STONE}, {stat:KILL_ENTITY:ZOMBIE}");
    }

    /**
     * Uses the stored selection only while that entity still exists, is valid and is controllable
     * by the player; otherwise the entry is dropped, for example after removal or unloading, and
     * the aimed-at display is used instead.
     */
    private org.bukkit.entity.TextDisplay getSelectedOrTargetDisplay(Player player) {
        UUID selectedId = this.selectedDisplays.get(player.getUniqueId());
        if (selectedId != null) {
            Entity selected = Bukkit.getEntity(selectedId);
            if (selected instanceof org.bukkit.entity.TextDisplay display && display.isValid()
                    && canControl(player, display)) {
                return display;
            }
            this.selectedDisplays.remove(player.getUniqueId());
        }

        return findTargetDisplay(player);
    }

    private org.bukkit.entity.TextDisplay findTargetDisplay(Player player) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        // Ray traces entities up to 8 blocks with a 0.6 ray size, and the filter keeps displays
        // the player cannot control from blocking or being hit.
        RayTraceResult result = player.getWorld().rayTraceEntities(eye, direction, SELECT_DISTANCE, 0.60D,
                entity -> entity instanceof org.bukkit.entity.TextDisplay display && canControl(player, display));

        if (result != null && result.getHitEntity() instanceof org.bukkit.entity.TextDisplay display) {
            return display;
        }

        // Fall back to the nearby display closest to the line of sight.
        org.bukkit.entity.TextDisplay closest = null;
        double closestScore = Double.MAX_VALUE;

        // The cubic search box reaches corners beyond 8 blocks, hence the distance recheck; a
        // display exactly at the eye is skipped because it has no direction.
        for (Entity entity : player.getNearbyEntities(SELECT_DISTANCE, SELECT_DISTANCE, SELECT_DISTANCE)) {
            if (!(entity instanceof org.bukkit.entity.TextDisplay display) || !canControl(player, display)) {
                continue;
            }

            Vector toDisplay = display.getLocation().toVector().subtract(eye.toVector());
            double distance = toDisplay.length();
            if (distance > SELECT_DISTANCE || distance == 0.0D) {
                continue;
            }

            Vector normalized = toDisplay.normalize();
            // angleScore is 1 minus the cosine of the angle from the look direction, so 0 is dead
            // center and the 0.08 limit allows about 23 degrees off.
            double angleScore = 1.0D - normalized.dot(direction);
            if (angleScore > 0.08D) {
                continue;
            }

            // Distance adds a small penalty: a display 5 blocks away at angleScore 0.02 scores
            // 0.07 and beats one 2 blocks away at 0.06, which scores 0.08.
            double score = angleScore + (distance * 0.01D);
            if (score < closestScore) {
                closestScore = score;
                closest = display;
            }
        }

        return closest;
    }

    /**
     * Plugin origin is judged only by whether the byte marker is present, not by its value.
     */
    private boolean isPluginDisplay(org.bukkit.entity.TextDisplay display) {
        return display.getPersistentDataContainer().has(this.pluginKey, PersistentDataType.BYTE);
    }

    /**
     * Displays without a stored template, such as ones spawned by other means, fall back to their
     * current visible text.
     */
    private String getTemplate(org.bukkit.entity.TextDisplay display) {
        String template = display.getPersistentDataContainer().get(this.templateKey, PersistentDataType.STRING);
        return template == null ? display.getText() : template;
    }

    /**
     * Returns null when the owner marker is missing or not a UUID string, which makes canControl
     * deny non-admins.
     */
    private UUID getOwner(org.bukkit.entity.TextDisplay display) {
        String owner = display.getPersistentDataContainer().get(this.ownerKey, PersistentDataType.STRING);
        if (owner == null) {
            return null;
        }
        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Admins may control any text display, even one without the plugin markers; everyone else
     * needs the marker and a matching owner.
     */
    private boolean canControl(Player player, org.bukkit.entity.TextDisplay display) {
        if (isAdmin(player)) {
            return true;
        }
        return isPluginDisplay(display) && player.getUniqueId().equals(getOwner(display));
    }

    /**
     * Operators and holders of any of the four permissions may use the commands.
     */
    private boolean canUsePlugin(CommandSender sender) {
        return sender.isOp()
                || sender.hasPermission(PERMISSION_USER)
                || sender.hasPermission(PERMISSION_ADMIN)
                || sender.hasPermission(LEGACY_PERMISSION_USER)
                || sender.hasPermission(LEGACY_PERMISSION_ADMIN);
    }

    /**
     * Admin rights come from operator status or either admin permission.
     */
    private boolean isAdmin(CommandSender sender) {
        return sender.isOp()
                || sender.hasPermission(PERMISSION_ADMIN)
                || sender.hasPermission(LEGACY_PERMISSION_ADMIN);
    }

    /**
     * Allows the action for admins, when WorldGuard is absent or disabled, and when the reflective
     * lookup fails; otherwise returns WorldGuard's BUILD state test for this player at this
     * location.
     */
    private boolean canBuildWithWorldGuard(Player player, Location location) {
        if (isAdmin(player)) {
            return true;
        }

        Plugin worldGuardPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (worldGuardPlugin == null || !worldGuardPlugin.isEnabled()) {
            return true;
        }

        // WorldGuard is accessed through reflection, so it is not needed at compile time.
        try {
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object worldGuard = worldGuardClass.getMethod("getInstance").invoke(null);
            Object platform = worldGuardClass.getMethod("getPlatform").invoke(worldGuard);
            Object regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object regionQuery = regionContainer.getClass().getMethod("createQuery").invoke(regionContainer);

            // BukkitAdapter converts the Bukkit location to WorldEdit's form, and wrapPlayer
            // yields the region-associable player that testState expects.
            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object adaptedLocation = bukkitAdapterClass.getMethod("adapt", Location.class).invoke(null, location);
            Method wrapPlayer = worldGuardPlugin.getClass().getMethod("wrapPlayer", Player.class);
            Object localPlayer = wrapPlayer.invoke(worldGuardPlugin, player);

            Class<?> regionAssociableClass = Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable");
            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            Object buildFlag = flagsClass.getField("BUILD").get(null);
            // testState takes StateFlag varargs, so BUILD is passed as a one-element StateFlag
            // array and the method is looked up with that array type.
            Object flagArray = Array.newInstance(stateFlagClass, 1);
            Array.set(flagArray, 0, buildFlag);

            Method testState = regionQuery.getClass().getMethod("testState",
                    adaptedLocation.getClass(), regionAssociableClass, flagArray.getClass());
            Object allowed = testState.invoke(regionQuery, adaptedLocation, localPlayer, flagArray);
            // Any result other than Boolean.TRUE, including null, counts as denied.
            return Boolean.TRUE.equals(allowed);
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (!this.worldGuardWarningLogged) {
                getLogger().warning("WorldGuard was found, but the build-region check could not be used: "
                        + exception.getMessage());
                this.worldGuardWarningLogged = true;
            }
            return true;
        }
    }

    /**
     * Turns the face's outward normal into yaw and pitch so the display looks out of the face:
     * EAST (1, 0, 0) gives yaw atan2(-1, 0) = -90 and pitch 0, while UP (0, 1, 0) gives pitch
     * asin(-1) = -90.
     */
    private float[] getRotationForFace(BlockFace face) {
        Vector direction = face.getDirection();
        double x = direction.getX();
        double y = direction.getY();
        double z = direction.getZ();

        float yaw = (float) Math.toDegrees(Math.atan2(-x, z));
        float pitch = (float) Math.toDegrees(Math.asin(-y));
        return new float[]{yaw, pitch};
    }

    /**
     * Offers the display's current template only for the first word after edit so it can be
     * retyped and altered, then the common placeholders and one {stat:NAME} per Statistic
     * constant, each matched case-insensitively against the word being typed.
     */
    private List<String> completeEdit(Player player, String[] args) {
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> completions = new ArrayList<>();

        if (args.length == 2) {
            org.bukkit.entity.TextDisplay display = getSelectedOrTargetDisplay(player);
            if (display != null) {
                String template = getTemplate(display);
                if (template != null && template.toLowerCase(Locale.ROOT).startsWith(current)) {
                    completions.add(template);
                }
            }
        }

        for (String placeholder : COMMON_STAT_PLACEHOLDERS) {
            if (placeholder.toLowerCase(Locale.ROOT).startsWith(current)) {
                completions.add(placeholder);
            }
        }

        for (Statistic statistic : Statistic.values()) {
            String placeholder = "{stat:" + statistic.name() + "}";
            if (placeholder.toLowerCase(Locale.ROOT).startsWith(current)) {
                completions.add(placeholder);
            }
        }

        return completions;
    }

    /**
     * Runs once a second, re-rendering each plugin display whose template holds placeholders for
     * the nearest player looking at it; templates without placeholders are skipped so their text
     * stays as set.
     */
    private void updateStatisticDisplays() {
        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.TextDisplay display : world.getEntitiesByClass(org.bukkit.entity.TextDisplay.class)) {
                if (!isPluginDisplay(display)) {
                    continue;
                }

                String template = getTemplate(display);
                if (!usesDynamicPlaceholders(template)) {
                    continue;
                }

                // With no viewer, stat placeholders show - and {player} stays literal until
                // someone looks again.
                Player viewer = findPlayerLookingAt(display);
                display.setText(renderTemplate(template, viewer));
            }
        }
    }

    /**
     * A literal {player} or any match of the stat pattern marks a template for periodic refresh; a
     * null template never is.
     */
    private boolean usesDynamicPlaceholders(String template) {
        return template != null
                && (template.contains("{player}") || STAT_PLACEHOLDER.matcher(template).find());
    }

    /**
     * Among players who can see the display and stand within 8 blocks of it (64 squared), picks
     * the one nearest by eye distance whose view lies within about 16 degrees (cosine 0.96) of it;
     * returns null if none qualify.
     */
    private Player findPlayerLookingAt(org.bukkit.entity.TextDisplay display) {
        Location displayLocation = display.getLocation();
        Player closest = null;
        double closestDistance = Double.MAX_VALUE;

        for (Player player : display.getWorld().getPlayers()) {
            if (!player.canSee(display) || player.getLocation().distanceSquared(displayLocation) > 64.0D) {
                continue;
            }

            Location eye = player.getEyeLocation();
            Vector toDisplay = displayLocation.toVector().subtract(eye.toVector());
            double distance = toDisplay.length();
            if (distance == 0.0D) {
                continue;
            }

            double dot = toDisplay.normalize().dot(eye.getDirection().normalize());
            if (dot < 0.96D || distance >= closestDistance) {
                continue;
            }

            closest = player;
            closestDistance = distance;
        }

        return closest;
    }

    /**
     * Returns an empty string for a null template; otherwise replaces {player} when a viewer is
     * known, then each stat placeholder through renderStatistic, or with - when there is no
     * viewer.
     */
    private String renderTemplate(String template, Player viewer) {
        if (template == null) {
            return "";
        }

        String rendered = template;
        if (viewer != null) {
            rendered = rendered.replace("{player}", viewer.getName());
        }

        Matcher matcher = STAT_PLACEHOLDER.matcher(rendered);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String replacement = viewer == null ? "-" : renderStatistic(viewer, matcher.group(1), matcher.group(2));
            // quoteReplacement keeps $ and backslashes in the rendered value from being read as
            // group references by appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        // appendTail copies the text after the last placeholder, or the whole string when there
        // was none.
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Returns a short marker instead of throwing: invalid-stat for an unknown name,
     * missing-material or missing-entity when the qualifier is absent or unknown, and
     * invalid-target when the statistic lookup throws IllegalArgumentException. Untyped statistics
     * ignore any qualifier.
     */
    private String renderStatistic(Player player, String statisticName, String qualifierName) {
        Statistic statistic;
        try {
            statistic = Statistic.valueOf(statisticName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return "invalid-stat";
        }

        try {
            return switch (statistic.getType()) {
                case UNTYPED -> formatStatistic(statistic, player.getStatistic(statistic));
                case BLOCK, ITEM -> {
                    Material material = qualifierName == null ? null : Material.matchMaterial(qualifierName);
                    if (material == null) {
                        yield "missing-material";
                    }
                    yield formatStatistic(statistic, player.getStatistic(statistic, material));
                }
                case ENTITY -> {
                    // Entity qualifiers are tried by lowercase name first and then as an enum
                    // constant; with no qualifier, toUpperCase throws a NullPointerException that
                    // is caught, so {stat:KILL_ENTITY} yields missing-entity.
                    EntityType entityType = qualifierName == null ? null
                            : EntityType.fromName(qualifierName.toLowerCase(Locale.ROOT));
                    if (entityType == null) {
                        try {
                            entityType = EntityType.valueOf(qualifierName.toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException | NullPointerException ignored) {
                            entityType = null;
                        }
                    }
                    if (entityType == null) {
                        yield "missing-entity";
                    }
                    yield formatStatistic(statistic, player.getStatistic(statistic, entityType));
                }
            };
        } catch (IllegalArgumentException exception) {
            return "invalid-target";
        }
    }

    private String formatStatistic(Statistic statistic, int value) {
        // Time statistics are counted in ticks.
        if (statistic == Statistic.PLAY_ONE_MINUTE
                || statistic == Statistic.TIME_SINCE_DEATH
                || statistic == Statistic.TIME_SINCE_REST) {
            // At 20 ticks per second, 90,000 ticks is 4,500 seconds, shown as 1h 15m 00s; hours
            // are never rolled into days.
            long seconds = value / 20L;
            long hours = seconds / 3600L;
            long minutes = (seconds % 3600L) / 60L;
            long remainingSeconds = seconds % 60L;
            return String.format(Locale.ROOT, "%dh %02dm %02ds", hours, minutes, remainingSeconds);
        }

        // Distance statistics are in centimeters, so 12345 is shown as 123.45 m.
        if (statistic.name().endsWith("_ONE_CM")) {
            return String.format(Locale.ROOT, "%.2f m", value / 100.0D);
        }

        // All other statistics are shown as the raw count.
        return Integer.toString(value);
    }

}
