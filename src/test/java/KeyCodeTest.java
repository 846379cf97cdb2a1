import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The keypad code 3 6 4 4 9 unlocks every track for good. The in-race code is in RaceTest. */
public class KeyCodeTest {
    @Test
    public void unlockCodeOpensEveryTrackAndStaysAfterARestartWhileAWrongKeyResetsIt() throws Exception {
        File home = Files.createTempDirectory("keycode").toFile();
        Emu emu = Emu.bootWithStore(home).toMainMenu(Emu.LEFT_SOFT);
        // config[5] holds unlocked tracks as bits: 3 is the first two, and 127 is all seven.
        assertEquals(3, emu.config()[5]);

        // A key other than a digit, '*' or '#' in the middle starts the buffer over.
        emu.keys('3', '6', '4', Emu.RIGHT, '4', '9');
        assertEquals(3, emu.config()[5]);
        // Nothing has been stored under "u" yet.
        assertNull(emu.callMidlet("getString", "u"));

        // LEFT clears the '4', '9' left in the buffer from the attempt above.
        emu.keys(Emu.LEFT, '3', '6', '4', '4', '9');
        assertEquals(127, emu.config()[5]);
        assertEquals("127", emu.callMidlet("getString", "u"));

        emu = emu.restart().toMainMenu(Emu.LEFT_SOFT);
        assertEquals(127, emu.config()[5]);
        // Play -> single race -> choose a track -> gold cup -> its second track, locked at first.
        emu.toCups();
        emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        emu.waitScreen(152);
        emu.keys(Emu.RIGHT, Emu.FIRE);
        emu.waitScreen(52);
        // The setup opens on track 5, which was locked before the code.
        assertEquals(5, emu.config()[2]);
    }
}
