import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The boot runs first: the pack reads share GameMidlet's static resource state with the game's
// own loading thread, so they wait until it is idle in the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    /**
     * One emulator is shared by every test in the class.
     */
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emu.boot();
    }

    @Test
    public void bootAsksForSoundThenPlaysTheDemoAndSoftKeyOpensTheMainMenu() throws Exception {
        assertEquals("GameScreen", emu.screen.getClass().getName());
        assertTrue(((Thread) emu.get("gameThread")).isAlive());
        // The loading bar (x progressBarX, y progressBarY, full width progressBarWidth, height progressBarHeight) lies
        // on the screen.
        Emu.waitFor("the canvas size", 10000, () -> emu.getInt("canvasHeight") > 0);
        int x = emu.getInt("progressBarX"), y = emu.getInt("progressBarY");
        assertTrue(x > 0 && x + emu.getInt("progressBarWidth") < emu.getInt("canvasWidth"));
        assertTrue(y > 0 && y + emu.getInt("progressBarHeight") < emu.getInt("canvasHeight"));
        emu.toMainMenu(Emu.LEFT_SOFT);
        assertFalse((Boolean) Emu.get(emu.midlet, "soundOn"));
        assertEquals(6, emu.config()[0]);
        assertEquals(0, emu.getInt("renderPhase"));
    }

    @Test
    public void packLookupFindsTheEntryAndMissesAnAbsentId() throws Exception {
        // Both are static methods on the midlet, so they are invoked with a null target.
        Method readIntArray = emu.midlet.getClass().getMethod("readIntArray", int.class);
        Method readBytes = emu.midlet.getClass().getMethod("readBytes", int.class);
        // Resource 231 holds 210 ints.
        int[] tracks = (int[]) readIntArray.invoke(null, 231);
        assertNotNull(tracks);
        assertEquals(6 * 35, tracks.length);
        // The frame table sits in the shared last pack, after other entries.
        assertNotNull(readIntArray.invoke(null, 249));
        // 127 is the last id that /res.raw can hold, and 250 falls in /res5.raw right after the
        // frame table. Both lookups must give null.
        assertNull(readBytes.invoke(null, 127));
        assertNull(readBytes.invoke(null, 250));
    }
}
