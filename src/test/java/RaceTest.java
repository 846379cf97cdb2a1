import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A single race against the AI cars: track choice, setup, countdown, driving, laps, place, results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * NAME_ASCENDING runs a_ first; b_ starts from the menu that a_ ends on.
     */
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emu.boot().toMainMenu(Emu.LEFT_SOFT);
    }

    static int step() throws Exception {
        // A track step is two curve entries: curveIndex 6 is step 3.
        return emu.getInt("curveIndex") >> 1;
    }

    @Test
    public void a_singleRaceFromTrackChoiceThroughCountdownAndDrivingToResultsAndMenu() throws Exception {
        emu.toCups();
        assertEquals(1, emu.config()[0]);
        assertEquals(1, emu.config()[1]);
        // The silver cup's first track is locked: choosing it leaves the user on the track list.
        emu.keys(Emu.RIGHT, Emu.FIRE);
        emu.waitScreen(136);
        emu.press(Emu.FIRE);
        Thread.sleep(500);
        assertEquals(136, emu.getInt("currentScreen"));
        // Bit 2 of config[5], the silver cup's first track, is clear.
        assertEquals(0, emu.config()[5] & 1 << 2);
        emu.press(Emu.LEFT_SOFT);
        emu.waitScreen(108);
        emu.press(Emu.FIRE);
        emu.waitScreen(124);
        emu.press(Emu.FIRE);
        emu.waitScreen(52);
        assertEquals(0, emu.config()[2]);

        emu.press(Emu.FIRE);
        Emu.waitFor("the race scene", 10000, () -> emu.getInt("gameState") == 2 && emu.getInt("scenePhase") == 1);
        int[] sprites = (int[]) emu.get("spriteBuffer");
        int flag = emu.getInt("startLightsSprite");
        // The countdown flag is up before the car may move.
        Emu.waitFor("the countdown", 5000, () -> emu.getInt("racePhase") == 0 && sprites[flag + 4] == 1);
        assertEquals(0, emu.getInt("playerSpeed"));
        Emu.waitFor("the start", 15000, () -> emu.getInt("racePhase") == 1);
        int[] progress = ((int[]) emu.get("carProgress")).clone();
        // Each frame paints the whole screen: nothing left from an earlier one shows through.
        Image shown = (Image) emu.get("offscreenBuffer");
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        Graphics leftover = shown.getGraphics();
        leftover.setColor(0xff00ff);
        leftover.fillRect(0, 0, shown.getWidth(), shown.getHeight());
        Thread.sleep(500);
        shown.getRGB(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        for (int pixel : pixels) {
            assertTrue("a pixel left from before", (pixel & 0xffffff) != 0xff00ff);
        }

        // The car drives itself; the user steers with the arrow keys.
        assertTrue("steering left", emu.hold(Emu.LEFT, 2000, 0, () -> emu.getInt("steering") > 0));
        Emu.waitFor("a few track steps", 10000, () -> step() >= 3);
        assertTrue(emu.getInt("playerSpeed") > 0);
        int[] now = (int[]) emu.get("carProgress");
        // Index 0 of carProgress is the player; cars 1 to 5 are the AI.
        for (int car = 1; car < 6; car++) {
            assertTrue("AI car " + car + " moves", now[car] > progress[car]);
        }
        assertEquals(1, emu.getInt("lapIndex"));

        // The game's own code ends the race with the player first.
        emu.keys('3', '3', '8', '2', '3', '1');
        Emu.waitFor("the results", 10000, () -> emu.getInt("racePhase") == 7 && emu.getInt("finishedCount") == 6);
        // config[9..14] is the finishing order and config[15..20] the times, fastest first.
        int[] order = Arrays.copyOfRange(emu.config(), 9, 15);
        int[] times = Arrays.copyOfRange(emu.config(), 15, 21);
        assertEquals(0, order[0]);
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        assertEquals("[0, 1, 2, 3, 4, 5]", Arrays.toString(sorted));
        for (int row = 1; row < 6; row++) {
            assertTrue(times[row] >= times[row - 1]);
        }

        emu.press(Emu.FIRE);
        Emu.waitFor("the main menu", 10000, emu::atMainMenu);
        assertFalse((Boolean) emu.get("raceInProgress"));
    }

    @Test
    public void b_offRoadCutsTheThrottleLapCountsOnStepWrapAndPlaceCountsRivalsAhead() throws Exception {
        emu.toCups();
        emu.press(Emu.FIRE);
        emu.waitScreen(124);
        emu.press(Emu.FIRE);
        emu.waitScreen(52);
        emu.press(Emu.FIRE);
        emu.waitForRace();

        // On the road the throttle builds up by 32 a frame to full, 256, and no further.
        Thread.sleep(2500);
        int centre = emu.getInt("centerLine");
        assertTrue(emu.getInt("roadLeftX") <= centre && centre <= emu.getInt("roadRightX"));
        assertEquals(256, emu.getInt("throttle"));
        // Off road to the right of the straight: the road's right edge is left of the car, and
        // the throttle is pulled to zero so the car stops gaining speed.
        Emu.field(emu.screen, "cameraX").setInt(null, 9000);
        Thread.sleep(4000);
        assertTrue(emu.getInt("roadRightX") < centre);
        // Off road the speed swings by some 250 as the car bumps along: it is averaged over a second.
        int speed = meanPlayerSpeed();
        assertTrue(Math.abs(emu.getInt("throttle")) < 200);
        // The mean may not rise more than 200 above the first one.
        assertTrue(meanPlayerSpeed() < speed + 200);

        // Back on the first straight's segment after the last step: a lap is done.
        assertEquals(1, emu.getInt("lapIndex"));
        assertTrue(step() < 24);
        Emu.waitFor("the lap", 3000, () -> {
            // Step 191 is the last step. It is set again each round until the lap counts.
            Emu.field(emu.screen, "lastTrackStep").setInt(null, 191);
            Thread.sleep(100);
            return emu.getInt("lapIndex") == 2;
        });
        assertTrue(emu.getInt("bestLap") > 0);
        // With one lap done, the best lap is that lap.
        assertEquals(emu.getInt("bestLap"), emu.getInt("lastLapTicks"));

        // Two rivals far ahead on the track, three far behind: third place.
        int[] cars = (int[]) emu.get("carStates");
        int mine = emu.getInt("playerProgress");
        for (int car = 0; car < 5; car++) {
            // carStates holds the five rivals at 23 ints each, with progress in slot 22. Two are
            // put 60 ahead and three at 0.
            cars[car * 23 + 22] = car < 2 ? mine + 60 : 0;
        }
        // lastDelta counts the rivals ahead: 2 means third place.
        Emu.waitFor("third place", 5000, () -> emu.getInt("lastDelta") == 2);
        int[] sprites = (int[]) emu.get("spriteBuffer");
        assertEquals(2, sprites[emu.getInt("placeSprite") + 7]);
    }

    static int meanPlayerSpeed() throws Exception {
        int sum = 0;
        for (int i = 0; i < 10; i++, Thread.sleep(100)) {
            sum += emu.getInt("playerSpeed");
        }
        // Integer division truncates: a sum of 1234 gives 123.
        return sum / 10;
    }
}
