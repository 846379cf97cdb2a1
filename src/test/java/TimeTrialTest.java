import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Time trial against the ghost, a name for the new record, the records table and the replay. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeTrialTest {
    static Emu emu;
    static int[] defaults;

    @BeforeClass
    public static void boot() throws Exception {
        File home = new File("target/timetrial-home");
        // Starting from an empty store is what makes the first records screen show only the
        // default table.
        deleteTree(home);
        emu = Emu.bootWithStore(home).toMainMenu(Emu.LEFT_SOFT);
        defaults = (int[]) emu.midlet.getClass().getMethod("readIntArray", int.class).invoke(null, 232);
    }

    @Test
    public void a_timeTrialLapBecomesANamedRecordThatIsStoredAndReplaysAfterARestart() throws Throwable {
        openRecordsOfTheFirstTrack();
        // An empty record store shows the default table, with no ghost to replay.
        assertArrayEquals(defaults, (int[]) emu.get("trackRecords"));
        assertNull(emu.get("bestRecordBuffer"));
        assertEquals(-1, emu.getInt("rightSoftLabel"));
        emu.keys(Emu.LEFT_SOFT, Emu.LEFT_SOFT, Emu.LEFT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("currentScreen") == 65536);

        emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.FIRE);
        assertEquals(2, emu.config()[0]);
        assertEquals(3, emu.config()[1]);
        int ghostSteps = drive();
        assertEquals(5, emu.config()[0]);
        // Each lap was recorded, four ints a track step; the first became the ghost, which the
        // later laps played back, and the best lap replaced it: its last step is the best time.
        int lap = emu.getInt("bestLap");
        int[] ghost = (int[]) emu.get("bestRecordBuffer");
        assertEquals(192 * 4, emu.getInt("replayLength"));
        assertTrue(ghostSteps > 100);
        // The stored lap may exceed the ghost's last time by up to 4.
        assertTrue(lap - ghost[192 * 4 - 4] >= 0 && lap - ghost[192 * 4 - 4] < 5);
        Emu.waitFor("the name entry", 5000, () -> emu.getInt("currentScreen") == 104 && emu.getInt("rightSoftLabel") == 235);

        // B, carried to the second box and turned to D, carried to the third and turned back to C.
        emu.keys(Emu.DOWN, Emu.RIGHT_SOFT, Emu.DOWN, Emu.DOWN, Emu.RIGHT_SOFT, Emu.UP);
        // One character a byte: 0x42 'B', 0x44 'D', 0x43 'C'.
        assertEquals(0x424443, emu.getInt("enteredName"));
        emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("the records", 5000, () -> emu.getInt("currentScreen") == 100);
        int[] table = insert(defaults, 0x424443, lap);
        assertArrayEquals(table, (int[]) emu.get("trackRecords"));
        assertNotNull(emu.midlet.getClass().getMethod("getIndexedBytes", int.class).invoke(emu.midlet, 3));
        emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("currentScreen") == 65536);

        emu = emu.restart().toMainMenu(Emu.LEFT_SOFT);
        openRecordsOfTheFirstTrack();
        assertArrayEquals(table, (int[]) emu.get("trackRecords"));
        assertEquals(192 * 4, ((int[]) emu.get("bestRecordBuffer")).length);
        assertEquals(212, emu.getInt("rightSoftLabel"));

        emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("the replay", 10000, () -> emu.getInt("gameState") == 2 && emu.config()[1] == 4
                && emu.getInt("replayPosition") > 40 && emu.getInt("checkpointIndex") > 1);
        emu.keys(Emu.LEFT_SOFT);
        Emu.waitFor("the records after the replay", 10000, () -> emu.getInt("gameState") == 1 && emu.getInt("currentScreen") == 100);
        assertEquals(5, emu.config()[0]);
        emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("currentScreen") == 65536);
        assertEquals(0, emu.config()[0]);
        // A fresh history: no Back key leads into the records again.
        assertEquals(0, emu.getInt("historyTop"));
        assertEquals(-1, emu.getInt("leftSoftLabel"));
    }

    @Test
    public void b_formatsTimesAndPackedNames() throws Exception {
        assertEquals("1:23.45", emu.call("formatTime", 83456));
        assertEquals("0:26.00", emu.call("formatTime", 520 * 50));
        assertEquals("--", emu.call("formatTime", 0));
        assertEquals("--", emu.call("formatTime", 999999));
        assertEquals("BDC", emu.call("formatName", 0x424443));
        assertEquals("---", emu.call("formatName", 0));
    }

    @Test
    public void c_aLapEqualToTheSixthIsNotEnteredAndOneEqualToAnEntryGoesAfterIt() throws Throwable {
        // Another track, whose table the store does not hold.
        emu.config()[2] = 5;
        emu.call("loadReplayData", 5);
        assertArrayEquals(defaults, (int[]) emu.get("trackRecords"));

        // A time equal to the sixth does not make the table, so no name entry follows.
        endTimeTrial(defaults[11]);
        Emu.waitFor("the records", 5000, () -> emu.getInt("currentScreen") == 100);
        assertArrayEquals(defaults, (int[]) emu.get("trackRecords"));
        emu.keys(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("currentScreen") == 65536);

        endTimeTrial(defaults[7]);
        Emu.waitFor("the name entry", 5000, () -> emu.getInt("currentScreen") == 104 && emu.getInt("rightSoftLabel") == 235);
        emu.keys(Emu.RIGHT_SOFT, Emu.RIGHT_SOFT, Emu.RIGHT_SOFT);
        Emu.waitFor("the records", 5000, () -> emu.getInt("currentScreen") == 100);
        int[] d = defaults;
        // A lap equal to d[7] ranks after both d[6] and d[7], at index 2.
        assertArrayEquals(new int[] {d[0], d[1], 0x414141, d[2], d[3], d[4], d[6], d[7], d[7], d[8], d[9], d[10]},
                (int[]) emu.get("trackRecords"));
    }

    /** Ends a time trial as its last lap does, with the given best lap. */
    static void endTimeTrial(int bestLap) throws Exception {
        emu.config()[0] = 2;
        Emu.field(emu.screen, "bestLap").setInt(null, bestLap);
        emu.call("finishLevel", false);
    }

    static int[] insert(int[] table, int name, int time) {
        int[] result = table.clone();
        int rank = 0;
        // Names sit at 0..5 and times at 6..11. Using <= puts a tied time after the equal entries.
        while (rank < 6 && table[6 + rank] <= time) {
            rank++;
        }
        assertTrue("the lap makes the table", rank < 6);
        // Shifting from the bottom up drops the sixth entry.
        for (int i = 5; i > rank; i--) {
            result[i] = table[i - 1];
            result[6 + i] = table[6 + i - 1];
        }
        result[rank] = name;
        result[6 + rank] = time;
        return result;
    }

    /** Main menu -> records -> first cup -> first track. */
    static void openRecordsOfTheFirstTrack() throws Throwable {
        emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.FIRE, Emu.FIRE);
        Emu.waitFor("the records", 5000, () -> emu.getInt("currentScreen") == 100);
        assertEquals(4, emu.config()[0]);
    }

    /**
     * Drives the race to its end as a user does, at full throttle: steers into the bends of the
     * track (four right-hand quarter turns), keeps the car's heading along the road and the car
     * between the road's edges as drawn at the car, and brakes one gear down in a bend when the car
     * runs wide. Returns the furthest record the ghost played in the laps after the first.
     */
    static int drive() throws Throwable {
        int held = 0, ghost = 0;
        boolean braking = false;
        Emu.waitFor("the race", 20000, () -> emu.getInt("gameState") == 2 && emu.getInt("racePhase") == 1);
        for (long end = System.currentTimeMillis() + 150000; emu.getInt("gameState") == 2; Thread.sleep(15)) {
            assertTrue("the race ends", System.currentTimeMillis() < end);
            int left = emu.getInt("roadLeftX"), right = emu.getInt("roadRightX");
            // The road's middle relative to the car, in 1/256 of the road's width.
            int offset = ((left + right) / 2 - emu.getInt("centerLine")) * 256 / Math.max(1, right - left);
            int step = (emu.getInt("curveIndex") >> 1) % 192;
            int heading = 0;
            for (int start : new int[] {24, 64, 120, 160}) {
                // Each bend adds 2048 a step for 32 steps, which is a quarter turn of 65536. After
                // all four bends the heading is 262144, a full turn.
                heading += 2048 * Math.min(Math.max(step - start, 0), 32);
            }
            // A full turn is 262144. Adding three half turns keeps the left side non-negative, so
            // Java's signed % still wraps the error into [-131072, 131072).
            int yawError = (emu.getInt("camAngleY") - heading + 3 * 131072) % 262144 - 131072;
            int ahead = (step + 2) % 192;
            // Looking two steps ahead starts the turn before the bend. Each range is start to
            // start + 32, and the last one runs to the end of the lap.
            boolean bend = ahead >= 24 && ahead < 56 || ahead >= 64 && ahead < 96 || ahead >= 120 && ahead < 152 || ahead >= 160;
            // The -171 bias turns into the right-hand bends. The heading error and the offset pull
            // the car back on line.
            int steering = (bend ? -171 : 0) + yawError / 16 - offset * 3 / 2;
            int pad = emu.getInt("steering");
            // The 16-unit dead band keeps the key from flipping on every poll.
            int want = pad > steering + 16 ? Emu.RIGHT : pad < steering - 16 ? Emu.LEFT : 0;
            if (want != held) {
                // The old key is released first, so at most one direction is held.
                key(false, held);
                key(true, want);
                held = want;
            }
            // This is true only on a poll where the brake is not yet held, so the brake is pressed
            // for a single poll and then released.
            boolean brake = !braking && bend && emu.getInt("gearLevel") == 6 && (offset > 85 || yawError < -3000);
            if (brake != braking) {
                key(brake, '7');
                braking = brake;
            }
            // The first lap has no ghost yet to play.
            if (emu.getInt("lapIndex") > 1) {
                ghost = Math.max(ghost, emu.getInt("replayPosition") / 4);
            }
        }
        // Keys still held would carry over into the next screens.
        key(false, held);
        key(false, '7');
        return ghost;
    }

    static void key(boolean down, int code) throws Exception {
        if (code != 0) {
            emu.call(down ? "keyPressed" : "keyReleased", code);
        }
    }

    static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
