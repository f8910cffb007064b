/*
 * Drives the built plugin through a test Server: each test starts a fresh server, loads the plugin
 * from target/classes, adds the player Alice and stops the server afterwards. Commands go through
 * run, which dispatches a line and reads back the newest chat message, while displays() and only()
 * read the text displays from the world to check position, billboard, text and stored data. The
 * expected points put the eyes 1.62 above the feet, with yaw 0 looking toward +Z. Time only moves
 * through server.tick, so placeholder refreshes are checked tick by tick.
 */
package PriveLix.textDisplay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Display.Billboard;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import standin.Server;
import standin.StandInPlayer;

/** Runs the plugin on the stand-in server, loaded from its plugin.yml as the console loads it. */
class TextDisplayTest {
    private static final String CREATED = "§aCreated and selected a text display.";
    private static final String SELECT_FIRST = "§cSelect or look at a text display first.";
    private static final String NOT_YOURS = "§cLook at one of your text displays and try again.";
    private Server server;
    private JavaPlugin plugin;
    private StandInPlayer alice;

    @BeforeEach
    void start() throws Exception {
        this.server = new Server();
        // Reads the compiled classes, so the plugin must be built before these tests run.
        this.plugin = this.server.load(Path.of("target/classes"));
        this.alice = this.server.player("Alice");
    }

    @AfterEach
    void stop() {
        this.server.stop();
    }

    /** Runs a command line as the player and returns the last message the player got. */
    private String run(StandInPlayer player, String line) {
        this.server.dispatch(player, line);
        // Throws if the player has never been messaged, and returns an older message when the
        // command sends none.
        return player.messages.get(player.messages.size() - 1);
    }

    private List<TextDisplay> displays() {
        return List.copyOf(this.server.world.getEntitiesByClass(TextDisplay.class));
    }

    private TextDisplay only() {
        // Fails unless exactly one display exists, so later checks cannot pick the wrong one.
        assertEquals(1, displays().size());
        return displays().get(0);
    }

    private Location at(double x, double y, double z, float yaw, float pitch) {
        return new Location(this.server.world, x, y, z, yaw, pitch);
    }

    private static void assertAt(Location location, double x, double y, double z, float yaw, float pitch) {
        // Yaw and pitch are widened to double so all five values share the 1e-9 tolerance.
        assertArrayEquals(new double[] {x, y, z, yaw, pitch}, new double[] {location.getX(), location.getY(),
            location.getZ(), location.getYaw(), location.getPitch()}, 1e-9);
    }

    @Test
    void enablesBothCommandsAndStopsRefreshingOnDisable() {
        assertTrue(this.plugin.isEnabled());
        assertEquals(CREATED, run(this.alice, "textdisplay {player}"));
        this.alice.teleport(at(40, 64, 40, 0, 0));
        // Stopping before ticking checks that the refresh task ends with the plugin: 40 ticks
        // cover two refresh periods, yet the text rendered for Alice stays as it was.
        this.server.stop();
        this.server.tick(40);
        assertFalse(this.plugin.isEnabled());
        assertEquals("Alice", only().getText());
    }

    @Test
    void createsATranslatedDisplayTwoBlocksBeforeTheEyes() {
        assertEquals(CREATED, run(this.alice, "td Hello &aworld"));
        TextDisplay display = only();
        // Feet at y 64 put the eyes at 65.62, and two blocks along +Z from z 0.5 gives z 2.5.
        assertAt(display.getLocation(), 0.5, 65.62, 2.5, 0, 0);
        assertEquals(Billboard.CENTER, display.getBillboard());
        assertEquals("Hello §aworld", display.getText());
        PersistentDataContainer data = display.getPersistentDataContainer();
        // Each created display carries a marker byte of 1, its creator's UUID as text and the raw
        // template.
        assertEquals((byte) 1, data.get(new NamespacedKey(this.plugin, "text_display"), PersistentDataType.BYTE));
        assertEquals(this.alice.getUniqueId().toString(),
                data.get(new NamespacedKey(this.plugin, "owner"), PersistentDataType.STRING));
        assertEquals("Hello §aworld", data.get(new NamespacedKey(this.plugin, "template"), PersistentDataType.STRING));
        // A bare td falls back to the default text instead of failing.
        run(this.alice, "td");
        assertEquals("Text Display", displays().get(1).getText());
    }

    @Test
    void selectsOnlyOwnDisplayInSight() {
        run(this.alice, "td Hello");
        // Bob is refused with NOT_YOURS rather than SELECT_FIRST, since the display in sight is
        // Alice's.
        assertEquals(NOT_YOURS, run(this.server.player("Bob"), "td select"));
        assertEquals("§aSelected text display: §fHello", run(this.alice, "td select"));
    }

    @Test
    void editsTheTemplateAndRendersItForTheEditor() {
        run(this.alice, "td Hello");
        assertEquals("§cUsage: /td edit <new text>", run(this.alice, "td edit"));
        // The template keeps {player} while the shown text renders it for the editor, Alice.
        assertEquals("§aUpdated text display.", run(this.alice, "td edit Line &b{player}"));
        assertEquals("Line §bAlice", only().getText());
        assertEquals("Line §b{player}", only().getPersistentDataContainer()
                .get(new NamespacedKey(this.plugin, "template"), PersistentDataType.STRING));
    }

    @Test
    void removesTheSelectedDisplayOfItsOwnerOnly() {
        run(this.alice, "td Hello");
        // Without a selection and without a display of his own, Bob gets SELECT_FIRST.
        assertEquals(SELECT_FIRST, run(this.server.player("Bob"), "td remove"));
        // Far from the display, Alice can only reach it through the selection that creating it
        // made.
        this.alice.teleport(at(40, 64, 40, 0, 0));
        assertEquals("§aRemoved text display.", run(this.alice, "td remove"));
        assertTrue(displays().isEmpty());
    }

    @Test
    void attachesToTheCentreOfTheFaceInSight() {
        run(this.alice, "td Hello");
        this.server.world.setBlock(10, 64, -3);
        // Eyes at 62.88 + 1.62 = 64.5 looking along +Z meet the north face of the block at z -3 in
        // its middle, x 10.5 and y 64.5; the display sits 0.01 out at z -3.01 and turns to yaw
        // -180, facing back toward the viewer.
        this.alice.teleport(at(10.5, 62.88, -6, 0, 0));
        assertEquals("§aAttached text display to the block face.", run(this.alice, "td attach"));
        assertAt(only().getLocation(), 10.5, 64.5, -3.01, -180, 0);
        assertEquals(Billboard.FIXED, only().getBillboard());
        // Yaw 180 looks toward -Z, away from the block, so no face is in sight.
        this.alice.teleport(at(10.5, 62.88, -6, 180, 0));
        assertEquals("§cLook at the block face you want to attach the display to.", run(this.alice, "td attach"));
    }

    @Test
    void locksAtThePointInSight() {
        run(this.alice, "td Hello");
        this.server.world.setBlock(10, 64, -3);
        // Eyes at 63.18 + 1.62 = 64.8 hit the face at x 10.2, y 64.8; lock keeps that exact point
        // instead of the face centre, again 0.01 off the face.
        this.alice.teleport(at(10.2, 63.18, -6, 0, 0));
        assertEquals("§aLocked text display position.", run(this.alice, "td lock"));
        assertAt(only().getLocation(), 10.2, 64.8, -3.01, -180, 0);
        // Pitch -60 looks up: over the 3 blocks to z -3 the ray rises about 5.2 to y 70, above the
        // block's top at 65, so it hits nothing.
        this.alice.teleport(at(10.2, 63.18, -6, 0, -60));
        assertEquals("§cLook at the block position where you want to lock the display.", run(this.alice, "td lock"));
    }

    @Test
    void movesKeepingTheRotationOrBackBeforeTheEyes() {
        run(this.alice, "td Hello");
        this.server.world.setBlock(10, 64, -3);
        this.alice.teleport(at(10.5, 62.88, -6, 0, 0));
        run(this.alice, "td attach");
        // An explicit move keeps the attached yaw of -180 but returns the billboard to CENTER.
        assertEquals("§aMoved text display.", run(this.alice, "td move 1 70 2"));
        assertAt(only().getLocation(), 1, 70, 2, -180, 0);
        assertEquals(Billboard.CENTER, only().getBillboard());
        // Coordinates that are not numbers, or fewer than three, give the usage line.
        assertEquals("§cUsage: /td move <x> <y> <z>", run(this.alice, "td move a b c"));
        assertEquals("§cUsage: /td move <x> <y> <z>", run(this.alice, "td move 1 2"));
        run(this.alice, "td move");
        // A bare move goes back two blocks before the eyes: 10.5, 64.5 and -6 + 2 = -4, taking
        // Alice's yaw 0.
        assertAt(only().getLocation(), 10.5, 64.5, -4, 0, 0);
    }

    @Test
    void countsOwnDisplaysAndShowsAdminsTheTotal() {
        run(this.alice, "td One");
        run(this.server.player("Bob"), "td Two");
        // stats and statistic both show the player's own count; the server total, here 2 with
        // Bob's, appears only once Alice is an operator.
        run(this.alice, "td stats");
        assertTrue(this.alice.messages.contains("§eOwned by you: §f1"));
        assertFalse(this.alice.messages.contains("§eServer total: §f2"));
        this.alice.setOp(true);
        run(this.alice, "td statistic");
        assertTrue(this.alice.messages.contains("§eServer total: §f2"));
    }

    @Test
    void completesSubcommandsCoordinatesAndPlaceholders() {
        run(this.alice, "td Hello");
        assertEquals(List.of("remove", "edit", "select", "move", "attach", "lock", "statistic"),
                this.server.complete(this.alice, "td "));
        // Each coordinate suggests the selected display's current value filtered by the typed
        // prefix: 6 keeps 65.62, while 7 does not match z 2.5.
        assertEquals(List.of("0.5"), this.server.complete(this.alice, "td move "));
        assertEquals(List.of("65.62"), this.server.complete(this.alice, "td move 0.5 6"));
        assertEquals(List.of(), this.server.complete(this.alice, "td move 0.5 65.62 7"));
        List<String> edit = this.server.complete(this.alice, "td edit ");
        // The current template comes first, followed by the placeholders.
        assertEquals("Hello", edit.get(0));
        assertTrue(edit.containsAll(List.of("{stat:KILL_ENTITY:ZOMBIE}", "{stat:USE_ITEM}")));
    }

    @Test
    void refreshesPlaceholdersEverySecondForTheViewer() {
        run(this.alice, "td {player} {stat:DEATHS}");
        this.alice.setStatistic("DEATHS", 3);
        // 19 ticks leave the first render with 0 deaths; the 20th tick refreshes, so updates come
        // every 20 ticks.
        this.server.tick(19);
        assertEquals("Alice 0", only().getText());
        this.server.tick(1);
        assertEquals("Alice 3", only().getText());
        // Turned to yaw 180, Alice faces away from the display at z 2.5, and the text falls back
        // to the raw {player} with - for the statistic.
        this.alice.teleport(at(0.5, 64, 0.5, 180, 0));
        this.server.tick(20);
        assertEquals("{player} -", only().getText());
    }

    @Test
    void refusesTheConsoleAndPlayersWithoutPermission() {
        List<String> got = new ArrayList<>();
        // Operator with every permission, yet not a player, so it is still refused.
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                got.add(message);
            }

            public boolean isOp() {
                return true;
            }

            public boolean hasPermission(String name) {
                return true;
            }

            public String getName() {
                return "CONSOLE";
            }
        };
        this.server.dispatch(console, "td");
        assertEquals(List.of("§cOnly players can use this command."), got);
        StandInPlayer carol = this.server.player("Carol");
        // Denying the use node also empties tab completion and creates nothing.
        carol.setPermission("PriveLix.textdisplay.use", false);
        assertEquals("§cYou do not have permission to use text displays.", run(carol, "td"));
        assertEquals(List.of(), this.server.complete(carol, "td "));
        assertTrue(displays().isEmpty());
    }

    @Test
    void rendersEachStatisticOutcome() {
        // 90000 ticks / 20 = 4500 s = 1h 15m 00s; 12345 cm = 123.45 m; stone matches ignoring
        // case; DIAMOND, not a block, and WATER, not an item, give invalid-target; an unknown
        // GHOST gives missing-entity; DEATHS ignores its qualifier and gives 0; {stat:a-b} stays
        // as typed.
        this.alice.setStatistic("PLAY_ONE_MINUTE", 90000);
        this.alice.setStatistic("WALK_ONE_CM", 12345);
        this.alice.setStatistic("MINE_BLOCK:STONE", 7);
        this.alice.setStatistic("KILL_ENTITY:ZOMBIE", 2);
        run(this.alice, "td {stat:PLAY_ONE_MINUTE} {stat:WALK_ONE_CM} {stat:MINE_BLOCK:stone} {stat:KILL_ENTITY:ZOMBIE}"
                + " {stat:NOPE} {stat:MINE_BLOCK} {stat:MINE_BLOCK:DIAMOND} {stat:USE_ITEM:WATER} {stat:KILL_ENTITY}"
                + " {stat:KILL_ENTITY:GHOST} {stat:DEATHS:STONE} {stat:a-b}");
        assertEquals("1h 15m 00s 123.45 m 7 2 invalid-stat missing-material invalid-target invalid-target"
                + " missing-entity missing-entity 0 {stat:a-b}", only().getText());
    }

    @Test
    void adminsControlAnyDisplayOthersOnlyTheirOwn() {
        run(this.alice, "td Hello");
        StandInPlayer bob = this.server.player("Bob");
        // Not yet an operator, Bob cannot edit Alice's display.
        assertEquals(SELECT_FIRST, run(bob, "td edit Mine"));
        bob.setOp(true);
        // As an operator, Bob removes it without selecting it first.
        assertEquals("§aRemoved text display.", run(bob, "td remove"));
        // A display the plugin did not spawn has no owner, so only an admin may take it.
        this.server.world.spawnEntity(at(0.5, 65.62, 2.5, 0, 0), EntityType.TEXT_DISPLAY);
        assertEquals(NOT_YOURS, run(this.alice, "td select"));
        assertEquals("§aSelected text display: §f", run(bob, "td select"));
    }

    @Test
    void legacyNodesStillGrantUseAndAdmin() {
        StandInPlayer carol = this.server.player("Carol");
        carol.setPermission("PriveLix.textdisplay.use", false);
        carol.setPermission("PriveLix.textdisplay", true);
        // The legacy node PriveLix.textdisplay grants use even when the use node is denied.
        assertEquals(CREATED, run(carol, "td Hi"));
        carol.setPermission("PriveLix.textdisplay", false);
        // The legacy admin node alone shows the server total.
        carol.setPermission("PriveLix.textdisplayadmin", true);
        run(carol, "td stats");
        assertTrue(carol.messages.contains("§eServer total: §f1"));
    }

    @Test
    void dropsASelectionWhoseDisplayIsGoneForTheOneInSight() {
        run(this.alice, "td First");
        // First moves to z 6.5, still along Alice's line of sight, and Second is then created and
        // selected at z 2.5.
        run(this.alice, "td move 0.5 65.62 6.5");
        run(this.alice, "td Second");
        TextDisplay first = displays().get(0);
        // Removing Second leaves a selection pointing at a gone display, so edit must fall back to
        // First, the one in sight.
        displays().get(1).remove();
        assertEquals("§aUpdated text display.", run(this.alice, "td edit Again"));
        assertEquals("Again", first.getText());
    }

    @Test
    void worldGuardRegionRefusesNonMembersOnly() {
        WorldGuardPlugin worldGuard = new WorldGuardPlugin();
        this.server.install(worldGuard, "WorldGuard", Map.of());
        // The cuboid from -5 60 -5 to 5 80 5 covers the creation point, and only Bob is a member.
        worldGuard.addRegion(new int[] {-5, 60, -5, 5, 80, 5}, Set.of("Bob"));
        assertEquals("§cYou cannot create a text display in this WorldGuard region.", run(this.alice, "td Hi"));
        assertTrue(displays().isEmpty());
        assertEquals(CREATED, run(this.server.player("Bob"), "td Hi"));
        // Operators pass the region check as well.
        this.alice.setOp(true);
        assertEquals(CREATED, run(this.alice, "td Hi"));
    }

    @Test
    void worldGuardWithoutItsApiAllowsAndWarnsOnce() {
        List<LogRecord> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = this.plugin.getLogger();
        logger.addHandler(handler);
        // A plain plugin under the name WorldGuard lacks its API: both creations go through and a
        // single warning is logged for the two.
        this.server.install(new JavaPlugin() { }, "WorldGuard", Map.of());
        run(this.alice, "td One");
        run(this.alice, "td Two");
        logger.removeHandler(handler);
        assertEquals(2, displays().size());
        assertEquals(1, warnings.size());
    }
}
