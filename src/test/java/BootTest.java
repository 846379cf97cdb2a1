import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest {
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emu.boot();
    }

    @Test
    public void bootAsksForSoundThenPlaysTheDemoAndSoftKeyOpensTheMainMenu() throws Exception {
        assertEquals("GameScreen", emu.screen.getClass().getName());
        assertTrue(((Thread) emu.get("gameThread")).isAlive());
        // The loading screen gives way to the sound question of race kind 5.
        Emu.waitFor("the sound question", 20000, () -> emu.getInt("layoutMode") == 2 && emu.config()[1] == 5);
        // The question takes keys once it is drawn: the user answers "no" again until it goes.
        Emu.waitFor("the attract demo", 20000, () -> {
            emu.press(Emu.LEFT_SOFT);
            return Emu.waitUntil(3000, () -> emu.getInt("menuIndexD") == 1);
        });
        assertFalse((Boolean) Emu.get(emu.midlet, "soundOn"));
        Thread.sleep(1500);
        assertEquals(6, emu.config()[0]);
        emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 15000, () -> emu.getInt("layoutMode") == 1);
        Emu.waitFor("the menu table", 5000, () -> emu.getInt("currentAction") == 65536 || emu.getInt("currentAction") == 131072);
        assertEquals(0, emu.getInt("renderPhase"));
    }

    @Test
    public void packLookupFindsTheEntryAndMissesAnAbsentId() throws Exception {
        Method readIntArray = emu.midlet.getClass().getMethod("readIntArray", int.class);
        Method readBytes = emu.midlet.getClass().getMethod("readBytes", int.class);
        int[] tracks = (int[]) readIntArray.invoke(null, 231);
        assertNotNull(tracks);
        assertEquals(6 * 35, tracks.length);
        // The frame table sits in the shared last pack, after other entries.
        assertNotNull(readIntArray.invoke(null, 249));
        assertNull(readBytes.invoke(null, 127));
        assertNull(readBytes.invoke(null, 250));
    }
}
