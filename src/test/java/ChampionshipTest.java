import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The championship: save slots, qualifying, races, points, standings, unlocks
 * and the ending. Races are ended with the game's own in-race key code 3 3 8 2 3 1 once they run.
 * Rule cases start from a state written into a slot, as the game saves it (config[23..52]).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    static final int PLAYER = 0;
    /**
     * Test a_ replaces this field when it restarts, and later tests use the new one.
     */
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        // A fresh store directory, so test a_ starts with three empty slots.
        File home = Files.createTempDirectory("championship").toFile();
        emu = Emu.bootWithStore(home).toMainMenu(Emu.LEFT_SOFT);
    }

    @Test
    public void a_newUserPlaysARoundInASlotAndContinuesItAfterARestart() throws Exception {
        toSlots();
        // A slot name of 0 means the slot is empty.
        assertArrayEquals("three empty slots", new int[3], slice((int[]) emu.get("slotNames"), 0, 3));
        assertEquals("---", label(1050));
        emu.press(Emu.RIGHT_SOFT);
        screen(104);
        // B, carried on and raised to C, then to D.
        emu.press(Emu.DOWN);
        emu.press(Emu.RIGHT_SOFT);
        emu.press(Emu.DOWN);
        emu.press(Emu.RIGHT_SOFT);
        emu.press(Emu.DOWN);
        emu.press(Emu.RIGHT_SOFT);
        // Three letters packed one per byte, giving 0x424344.
        int name = 'B' << 16 | 'C' << 8 | 'D';
        assertEquals(name, emu.config()[37]);
        screen(184);
        emu.press(Emu.RIGHT_SOFT);
        screen(200);
        assertEquals(0, emu.config()[23]);

        // Qualifying: the rivals' times are the track's base time plus a spread; the user leaves
        // the qualifying race from the in-race menu and so starts from the back.
        emu.press(Emu.RIGHT_SOFT);
        driving(0);
        int[] config = emu.config();
        int base = ((int[]) emu.get("trackTable"))[34];
        for (int car = 1; car < 6; car++) {
            // Rival car times, indexed by car number, lie in [base, base + car * 1000).
            assertTrue(config[46 + car] >= base && config[46 + car] < base + car * 1000);
        }
        emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("the in-race menu", 5000, () -> emu.getInt("gameState") == 8);
        emu.press(Emu.LEFT);
        emu.press(Emu.FIRE);
        emu.press(Emu.RIGHT_SOFT);
        screen(96);
        // config[40..45] is the grid, car numbers ordered by time, so the player is last.
        assertEquals(PLAYER, config[45]);
        for (int i = 0; i < 4; i++) {
            assertTrue(config[46 + config[40 + i]] <= config[46 + config[41 + i]]);
        }

        // Back to the round, then the race itself from the grid of the qualifying.
        emu.press(Emu.LEFT_SOFT);
        screen(200);
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT_SOFT);
        driving(2);
        win();
        screen(92);
        // Points indexed by car in config[31..36] and the standings order in config[25..30].
        assertArrayEquals(new int[] {10, 6, 4, 2, 1, 0}, slice(emu.config(), 31, 6));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, slice(emu.config(), 25, 6));
        emu.press(Emu.RIGHT_SOFT);
        screen(200);
        assertEquals(1, emu.config()[23]);

        // Leaving asks first; then the emulator is restarted and the slot continued.
        emu.press(Emu.LEFT_SOFT);
        emu.dialog(17);
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
        assertEquals("no way back into the championship left", -1, emu.getInt("leftSoftLabel"));
        // The new emulator reads the same store directory, so the slot survives.
        emu = emu.restart().toMainMenu(Emu.LEFT_SOFT);
        toSlots();
        assertEquals("BCD", label(1050));
        assertEquals(name, ((int[]) emu.get("slotNames"))[0]);
        emu.press(Emu.RIGHT_SOFT);
        screen(200);
        config = emu.config();
        assertEquals(3, config[0]);
        assertEquals(1, config[23]);
        assertEquals(name, config[37]);
        assertArrayEquals(new int[] {10, 6, 4, 2, 1, 0}, slice(config, 31, 6));

        // "No" keeps the championship going; "Yes" leaves it.
        emu.press(Emu.LEFT_SOFT);
        emu.dialog(17);
        emu.press(Emu.LEFT_SOFT);
        screen(200);
        assertEquals(3, emu.config()[0]);
        emu.press(Emu.LEFT_SOFT);
        emu.dialog(17);
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
        assertEquals(0, emu.config()[0]);
    }

    @Test
    public void b_deletingASlotAsksFirstAndTheListHasABackItem() throws Exception {
        // Arguments: slot, 0-based round, step, standings order, points by car, name, pass flag.
        putSlot(1, 3, 2, new int[] {1, 0, 2, 3, 4, 5}, new int[] {9, 12, 4, 2, 1, 0}, 'X' << 16 | 'Y' << 8 | 'Z', 0);
        toSlots();
        assertEquals("XYZ", label(1051));
        emu.press(Emu.DOWN);
        emu.press(Emu.LEFT_SOFT);
        emu.dialog(18);
        emu.press(Emu.LEFT_SOFT);
        screen(164);
        assertNotNull(slot(1));
        emu.press(Emu.DOWN);
        emu.press(Emu.LEFT_SOFT);
        emu.dialog(18);
        emu.press(Emu.RIGHT_SOFT);
        screen(164);
        assertNull(slot(1));
        assertEquals(0, ((int[]) emu.get("slotNames"))[1]);
        // The fourth item, after the three slots, leads back to the main menu.
        emu.press(Emu.LEFT);
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
        assertEquals(0, emu.config()[0]);
    }

    @Test
    public void c_fromPoleTheRaceStartsFirstAndATopThreeFinishAddsPointsResortsTheStandingsAndUnlocksTheTrack() throws Exception {
        assertEquals("track 2 starts locked", 0, emu.config()[5] & 4);
        // Round 5 of 12 is the first on track 2; rival 5 leads, rival 3 is second.
        putSlot(2, 4, 2, new int[] {5, 3, 0, 1, 2, 4}, new int[] {0, 0, 0, 9, 0, 12}, 'P' << 16 | 'Q' << 8 | 'R', 0);
        toSlots();
        emu.press(Emu.DOWN);
        emu.press(Emu.DOWN);
        emu.press(Emu.RIGHT_SOFT);
        screen(200);
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT_SOFT);
        driving(2);
        // The player starts from pole (config[40] == 0), ahead of the rivals: first place.
        assertEquals(0, ((int[]) emu.get("spriteBuffer"))[emu.getInt("placeSprite") + 7]);
        win();
        screen(220);
        assertEquals(4, emu.config()[5] & 4);
        assertEquals(Integer.toString(emu.config()[5]), emu.callMidlet("getString", "u"));
        emu.press(Emu.RIGHT_SOFT);
        screen(200);
        int[] saved = slot(2);
        assertEquals(5, saved[23]);
        // Each car gains the points for its finishing place: car 3 goes 9 + 2 = 11 and car 5 stays
        // 12, so the order is by points, 5 3 0 1 2 4.
        assertArrayEquals(new int[] {10, 6, 4, 11, 1, 12}, slice(saved, 31, 6));
        assertArrayEquals(new int[] {5, 3, 0, 1, 2, 4}, slice(saved, 25, 6));
        emu.press(Emu.LEFT_SOFT);
        emu.dialog(17);
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
    }

    @Test
    public void d_aPodiumAfterTheLastRoundOpensTheExpertPassAndShowsTheEnding() throws Exception {
        // The last round, on locked track 5, with the player second in the standings.
        putSlot(0, 11, 2, new int[] {1, 0, 2, 3, 4, 5}, new int[] {40, 45, 30, 20, 10, 0}, 'E' << 16 | 'N' << 8 | 'D', 0);
        toSlots();
        emu.press(Emu.RIGHT_SOFT);
        screen(200);
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT_SOFT);
        driving(2);
        win();
        // The standings come before the unlock notice in the last round.
        screen(92);
        // 40 + 10 = 50 for the player and 45 + 6 = 51 for car 1, so the player is second.
        assertArrayEquals(new int[] {1, 0, 2, 3, 4, 5}, slice(emu.config(), 25, 6));
        assertEquals(0x60, emu.config()[5] & 0x60);
        emu.press(Emu.RIGHT_SOFT);
        emu.dialog(0);
        assertEquals(label(800), text());
        int[] saved = slot(0);
        // The pass is kept in the slot while round and points are reset.
        assertEquals(1, saved[52]);
        assertEquals(0, saved[23]);
        assertArrayEquals(new int[6], slice(saved, 31, 6));
        emu.press(Emu.RIGHT_SOFT);
        ending(807);

        // With the championship won once, a new game offers the expert pass.
        toSlots();
        emu.press(Emu.DOWN);
        emu.press(Emu.RIGHT_SOFT);
        emu.dialog(20);
        emu.press(Emu.RIGHT_SOFT);
        screen(104);
        assertEquals(1, emu.config()[52]);
        emu.press(Emu.LEFT_SOFT);
        screen(164);
        emu.press(Emu.LEFT);
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
    }

    @Test
    public void e_theEndTextFollowsTheFinalPlaceAndThePass() throws Exception {
        int name = 'L' << 16 | 'A' << 8 | 'S';
        // Fourth after the last round: the championship is over and the slot is cleared.
        putSlot(0, 11, 6, new int[] {1, 2, 3, 0, 4, 5}, new int[] {60, 50, 40, 30, 20, 10}, name, 0);
        toSlots();
        emu.press(Emu.RIGHT_SOFT);
        emu.dialog(0);
        assertEquals(label(801), text());
        assertNull(slot(0));
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
        assertEquals(0, emu.config()[0]);

        // First after the expert pass: the slot is cleared and the ending names the champion.
        putSlot(1, 11, 6, new int[] {0, 2, 3, 1, 4, 5}, new int[] {60, 50, 40, 30, 20, 10}, name, 1);
        toSlots();
        emu.press(Emu.DOWN);
        emu.press(Emu.RIGHT_SOFT);
        emu.dialog(0);
        assertEquals(label(802), text());
        assertNull(slot(1));
        emu.press(Emu.RIGHT_SOFT);
        ending(806);
    }

    // ---- helpers

    /** The ending scene (race kind 6) with its caption, left with a soft key for the main menu. */
    static void ending(int caption) throws Exception {
        // gameState 2 with race kind 6 is the ending; screen() waits for gameState to differ from
        // 2 for the same reason.
        Emu.waitFor("the ending scene", 20000, () -> emu.getInt("gameState") == 2 && emu.config()[1] == 6
                && emu.getInt("scenePhase") == 1);
        assertEquals(7, emu.config()[0]);
        int[] sprites = (int[]) emu.get("spriteBuffer");
        int captionItem = emu.getInt("finishSprite") + 12;
        Emu.waitFor("the caption", 20000, () -> sprites[captionItem + 4] == 1);
        assertEquals(caption, sprites[captionItem + 8]);
        emu.press(Emu.RIGHT_SOFT);
        mainMenu();
    }

    static void mainMenu() throws Exception {
        Emu.waitFor("the main menu", 10000, () -> emu.atMainMenu() && emu.getInt("renderPhase") == 0);
    }

    /** The text of the dialog on screen. */
    static String text() throws Exception {
        StringBuffer text = new StringBuffer();
        for (Object line : (Vector) emu.get("lines")) {
            text.append(text.length() > 0 ? " " : "").append(line);
        }
        return text.toString();
    }

    static void screen(int id) throws Exception {
        // renderPhase 0 means the screen's transition has finished, and input now acts on it.
        Emu.waitFor("screen " + id, 20000, () -> emu.getInt("currentScreen") == id && emu.getInt("renderPhase") == 0
                && emu.getInt("gameState") != 2);
    }

    /** Main menu -> Play -> mode list -> Championship: the save slots. */
    static void toSlots() throws Exception {
        emu.press(Emu.FIRE);
        screen(0);
        emu.press(Emu.DOWN);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        screen(164);
    }

    /** Waits until the race of the given kind is past its countdown, and lets it run a while. */
    static void driving(int kind) throws Exception {
        emu.waitForRace();
        assertEquals(kind, emu.config()[1]);
        // Lets the race run so the key code is taken while driving.
        Thread.sleep(1500);
    }

    /** The in-race key code for a win, then the results panel and its continue key. */
    static void win() throws Exception {
        emu.keys('3', '3', '8', '2', '3', '1');
        // All six cars must have finished before the results accept a key.
        Emu.waitFor("the results", 10000, () -> emu.getInt("finishedCount") >= 6);
        assertEquals(PLAYER, emu.config()[9]);
        emu.press(Emu.FIRE);
    }

    static String label(int id) throws Exception {
        return (String) emu.call("getLabelText", id);
    }

    static int[] slice(int[] values, int from, int count) {
        int[] part = new int[count];
        System.arraycopy(values, from, part, 0, count);
        return part;
    }

    /** Writes a championship slot as saveState does: config[23..52], 30 ints. */
    static void putSlot(int slot, int round, int step, int[] order, int[] points, int name, int pass) throws Exception {
        int[] state = new int[53];
        state[23] = round;
        state[24] = step;
        System.arraycopy(order, 0, state, 25, 6);
        System.arraycopy(points, 0, state, 31, 6);
        state[37] = name;
        for (int i = 0; i < 6; i++) {
            state[40 + i] = i;
            state[46 + i] = 30000 + i;
        }
        state[52] = pass;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int i = 23; i < 53; i++) {
            data.writeInt(state[i]);
        }
        emu.callMidlet("putIndexedBytes", slot, bytes.toByteArray(), true);
    }

    /** The slot as stored, laid out at its config indexes, or null when there is none. */
    static int[] slot(int slot) throws Exception {
        byte[] bytes = (byte[]) emu.callMidlet("getIndexedBytes", slot);
        if (bytes == null) {
            return null;
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        int[] state = new int[53];
        for (int i = 23; i < 53; i++) {
            state[i] = data.readInt();
        }
        return state;
    }
}
