/*
 * Drives the main menu of a single booted game through its submenus, help, about and quit, reading
 * the screen's fields by reflection to check each step. All tests share one emulator started once
 * in boot, and each test begins at the main menu where the previous one left it, so the
 * name-ordered run is required. The quit test ends the MIDlet, which is why it is named to run
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

/** The main menu and its history, help, about, and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by every test, so a test that fails away from the main menu can make the later ones
     * fail too.
     */
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        // The record store is kept in memory, so no "cfg" value should exist before the quit test
        // saves one.
        emu = Emu.boot().toMainMenu(Emu.LEFT_SOFT);
    }

    @Test
    public void a_aMenuItemOpensItsScreenAndBackStepsBackThroughTheHistory() throws Exception {
        emu.press(Emu.FIRE);
        Emu.waitFor("the game modes", 5000, () -> emu.getInt("currentScreen") == 0);
        assertEquals(12, emu.getInt("leftSoftLabel"));
        emu.press(Emu.FIRE);
        Emu.waitFor("the single race screen", 5000, () -> emu.getInt("currentScreen") == 40);
        emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the game modes again", 5000, () -> emu.getInt("currentScreen") == 0);
        emu.press(Emu.LEFT_SOFT);
        // The main menu is built as 65536 or 131072, both above 0xffff, while submenus such as 0
        // and 40 are below it.
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("currentScreen") > 0xffff);
        assertEquals(0, emu.getInt("historyTop"));
    }

    @Test
    public void b_atTheTopOfTheHistoryThereIsNoBack() throws Exception {
        int menu = emu.getInt("currentScreen");
        assertEquals(-1, emu.getInt("leftSoftLabel"));
        emu.press(Emu.LEFT_SOFT);
        // Calls popHistory directly with an empty history; the assertions check that this leaves
        // the screen and state as they were.
        emu.call("popHistory");
        assertEquals(0, emu.getInt("historyTop"));
        assertEquals(menu, emu.getInt("currentScreen"));
        assertEquals(1, emu.getInt("gameState"));
    }

    @Test
    public void c_helpScrollsToItsEndAndNoFurther() throws Exception {
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        Emu.waitFor("the help text", 5000, () -> emu.getInt("gameState") == 4 && emu.getInt("renderPhase") == 1);
        int end = emu.getInt("scrollMax");
        assertTrue(end > 0);
        assertEquals(0, emu.getInt("scrollOffset"));
        // Holds DOWN for up to 10 s until the offset reaches scrollMax, then 500 ms more; the next
        // assertion shows that scrolling stopped at the end.
        emu.hold(Emu.DOWN, 10000, 500, () -> emu.getInt("scrollOffset") == end);
        assertEquals(end, emu.getInt("scrollOffset"));
        emu.hold(Emu.UP, 10000, 500, () -> emu.getInt("scrollOffset") == 0);
        assertEquals(0, emu.getInt("scrollOffset"));
        emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("gameState") == 1);
    }

    @Test
    public void d_aboutShowsTheVersionFromTheDescriptor() throws Exception {
        // The README command gives the emulator the descriptor (--propertiesjad); so does this.
        JadProperties jad = (JadProperties) Emu.get(MIDletBridge.getMicroEmulator(), "jad");
        try (FileInputStream in = new FileInputStream("target/game.jad")) {
            // The build must have produced target/game.jad, or this throws before any key is
            // pressed.
            jad.read(in);
        }
        String version = jad.getProperty("MIDlet-Version");
        emu.press(Emu.LEFT);
        emu.press(Emu.LEFT);
        emu.press(Emu.FIRE);
        Emu.waitFor("the about text", 5000, () -> emu.getInt("gameState") == 5 && emu.getInt("renderPhase") == 1);
        assertTrue(emu.get("lines").toString(), ((Vector) emu.get("lines")).contains("Version: " + version));
        emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("gameState") == 1);
    }

    @Test
    public void e_quitAsksFirstThenSavesTheOptionsAndEnds() throws Exception {
        emu.press(Emu.LEFT);
        emu.press(Emu.FIRE);
        Emu.waitFor("the question", 5000, () -> emu.getInt("renderPhase") == 1);
        emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("renderPhase") == 0);
        // Declining the question must not save the options.
        assertNull(emu.callMidlet("getString", "cfg"));
        emu.press(Emu.LEFT);
        emu.press(Emu.FIRE);
        Emu.waitFor("the question", 5000, () -> emu.getInt("renderPhase") == 1);
        emu.press(Emu.RIGHT_SOFT);
        // Ending the MIDlet changes the bridge's current MIDlet; the old instance is still called
        // directly below.
        Emu.waitFor("the end", 5000, () -> MIDletBridge.getCurrentMIDlet() != emu.midlet);
        assertEquals("0", emu.callMidlet("getString", "cfg"));
        // ISO-8859-1 maps each byte to one char, so the raw record bytes can be searched for the
        // key text.
        assertTrue(new String((byte[]) emu.callMidlet("readRecord", "RSAD8"), "ISO-8859-1").contains("cfg"));
    }
}
