import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pausing a race and the in-race menu (continue, restart, quit), and the host's suspend/resume.
 * Each test starts from the main menu and ends there.
 */
public class PauseTest {
    /**
     * There is no fixed order: each test starts and ends at the main menu.
     */
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emu.boot().toMainMenu(Emu.LEFT_SOFT);
    }

    /** Presses a key that leads to another screen, and waits for it. */
    static void next(int keyCode) throws Exception {
        // The screen is read before the key, so the wait sees the change.
        int screen = emu.getInt("currentScreen");
        emu.press(keyCode);
        Emu.waitFor("the screen after " + screen, 5000, () -> emu.getInt("currentScreen") != screen);
    }

    /** From the main menu: Play, then the given choice in the mode list; waits for the first screen after it. */
    static void playMode(int downs) throws Exception {
        next(Emu.FIRE);
        for (int i = 0; i < downs; i++) {
            emu.press(Emu.DOWN);
        }
        next(Emu.FIRE);
    }

    static void waitForRace() throws Exception {
        emu.waitForRace();
        // The race runs a while before the test goes on.
        emu.press(Emu.UP, 1500);
    }

    /** Single race on a random track. */
    static void startSingleRace() throws Exception {
        playMode(0);
        emu.press(Emu.FIRE);
        waitForRace();
    }

    /** Championship: first slot, the offered name, the first cup, and the race of round 1. */
    static void startChampionshipRace() throws Exception {
        playMode(2);
        next(Emu.FIRE);
        emu.press(Emu.RIGHT_SOFT);
        emu.press(Emu.RIGHT_SOFT);
        next(Emu.RIGHT_SOFT);
        next(Emu.RIGHT_SOFT);
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        waitForRace();
        // config[1] is 2 in a championship and 1 in a single race.
        assertEquals(2, emu.config()[1]);
    }

    /** Pauses with the right soft key and returns the labels of the in-race menu. */
    static int[] pause() throws Exception {
        emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("the in-race menu", 5000, () -> emu.getInt("gameState") == 8 && emu.getInt("renderPhase") == 0);
        return menuLabels();
    }

    static int[] menuLabels() throws Exception {
        int[] table = (int[]) emu.get("actionTable");
        // Index 2 is the entry count, and labels sit every 4 ints from index 4.
        int[] labels = new int[table[2]];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = table[4 + 4 * i];
        }
        return labels;
    }

    static int[] raceState() throws Exception {
        int[] cars = (int[]) emu.get("carStates");
        // Two extra slots hold the lap clock and posZ, so one array comparison covers the cars,
        // the clock and the position.
        int[] state = Arrays.copyOf(cars, cars.length + 2);
        state[cars.length] = emu.getInt("lapTicks");
        state[cars.length + 1] = emu.getInt("posZ");
        return state;
    }

    /** Moves from Resume to Exit and asks; the question is then open. */
    static void askToQuit(int question) throws Exception {
        emu.press(Emu.LEFT);
        emu.press(Emu.FIRE);
        emu.dialog(question);
    }

    /** The main menu, built outside a race: its first entry is Play again. */
    static void waitForMainMenu() throws Exception {
        // raceInProgress false and a first label of 31 tell this menu apart from one built after a
        // race.
        Emu.waitFor("the main menu", 15000, () -> emu.getInt("gameState") == 1 && !(Boolean) emu.get("raceInProgress")
                && emu.getInt("renderPhase") == 0 && menuLabels()[0] == 31);
    }

    @Test
    public void pauseFreezesTheRaceContinueGoesOnAndExitAsksThenLeaves() throws Exception {
        startSingleRace();
        // 40 is the Restart entry; the championship list lacks it.
        assertArrayEquals(new int[] {0, 40, 2, 19, 10, 9}, pause());
        int[] paused = raceState();
        Thread.sleep(1000);
        assertArrayEquals(paused, raceState());

        emu.press(Emu.FIRE);
        Emu.waitFor("the race again", 5000, () -> emu.getInt("gameState") == 2);
        // The clock gained less than 10 ticks across a second of pause, so the pause did not
        // count.
        int ticks = emu.getInt("lapTicks") - paused[paused.length - 2];
        assertTrue("the race clock went on by " + ticks, ticks >= 0 && ticks < 10);

        pause();
        // Dialog 2 asks to quit a single race; in a championship it is dialog 17.
        askToQuit(2);
        emu.press(Emu.RIGHT_SOFT);
        waitForMainMenu();
    }

    @Test
    public void restartAsksThenStartsTheRaceOver() throws Exception {
        startSingleRace();
        pause();
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        emu.dialog(1);
        emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("the race again", 5000, () -> emu.getInt("gameState") == 2);
        // racePhase 0 is the countdown again.
        assertEquals(0, emu.getInt("racePhase"));
        assertTrue(emu.getInt("lapTicks") < 10);

        pause();
        askToQuit(2);
        emu.press(Emu.RIGHT_SOFT);
        waitForMainMenu();
    }

    @Test
    public void championshipRaceOffersNoRestartAndQuitAsksAboutTheChampionship() throws Exception {
        startChampionshipRace();
        assertArrayEquals(new int[] {0, 2, 19, 10, 9}, pause());
        askToQuit(17);
        // The left soft key declines and goes back to the in-race menu.
        emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the in-race menu", 5000, () -> emu.getInt("renderPhase") == 0 && (Boolean) emu.get("raceInProgress"));
        askToQuit(17);
        emu.press(Emu.RIGHT_SOFT);
        waitForMainMenu();
        // Quitting ends the championship: config[0] is 0.
        assertEquals(0, emu.config()[0]);
    }

    @Test
    public void suspendDuringARaceResumesIntoTheInRaceMenu() throws Exception {
        startSingleRace();
        MIDletAccess access = MIDletBridge.getMIDletAccess(emu.midlet);
        access.pauseApp();
        Emu.waitFor("the frame loop to stop", 2000, () -> !(Boolean) emu.get("isForeground"));
        // This lets a frame already under way finish before the state is sampled.
        Thread.sleep(300);
        int[] away = raceState();
        Thread.sleep(1000);
        assertArrayEquals(away, raceState());

        access.startApp();
        // Resuming lands in the in-race menu, not in the running race.
        Emu.waitFor("the in-race menu", 5000, () -> emu.getInt("gameState") == 8 && emu.getInt("renderPhase") == 0);
        Thread.sleep(1000);
        assertTrue("the screen is shown", (Boolean) emu.get("isForeground"));
        assertArrayEquals(away, raceState());
        askToQuit(2);
        emu.press(Emu.RIGHT_SOFT);
        waitForMainMenu();
    }
}
