import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The keypad code 3 6 4 4 9 unlocks every track for good. The in-race code is in RaceTest. */
public class KeyCodeTest {
    static void keys(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(120);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            Thread.sleep(300);
        }
    }

    static String stored(Emu emu, String key) throws Exception {
        return (String) emu.midlet.getClass().getMethod("getString", String.class).invoke(emu.midlet, key);
    }

    /**
     * Emu.restart as the host does it, but waiting past the launcher MIDlet that the host shows
     * between the two runs (Emu.restart stops on it: it has no "screen").
     */
    static Emu restart(Emu emu) throws Exception {
        emu.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(emu.midlet, true);
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "file", "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        MIDlet[] game = new MIDlet[1];
        Emu.waitFor("the game again", 30000, () -> {
            game[0] = MIDletBridge.getCurrentMIDlet();
            return game[0] != null && game[0] != emu.midlet && game[0].getClass().getName().equals("GameMidlet")
                    && Emu.get(game[0].getClass(), "screen") != null
                    && Emu.get(Emu.get(game[0].getClass(), "screen"), "gameThread") != null;
        });
        java.lang.reflect.Constructor<Emu> make = Emu.class.getDeclaredConstructor(MIDlet.class, Object.class);
        make.setAccessible(true);
        return make.newInstance(game[0], Emu.get(game[0].getClass(), "screen"));
    }

    static void waitScreen(Emu emu, int screen) throws Exception {
        Emu.waitFor("screen " + screen, 5000, () -> emu.getInt("currentAction") == screen);
    }

    @Test
    public void unlockCodeOpensEveryTrackAndStaysAfterARestartWhileAWrongKeyResetsIt() throws Exception {
        File home = Files.createTempDirectory("keycode").toFile();
        Emu emu = Emu.bootWithStore(home).toMainMenu(Emu.LEFT_SOFT);
        assertEquals(3, emu.config()[5]);

        // A key other than a digit, '*' or '#' in the middle starts the buffer over.
        keys('3', '6', '4', Emu.RIGHT, '4', '9');
        assertEquals(3, emu.config()[5]);
        assertNull(stored(emu, "u"));

        keys(Emu.LEFT, '3', '6', '4', '4', '9');
        assertEquals(127, emu.config()[5]);
        assertEquals("127", stored(emu, "u"));

        emu = restart(emu).toMainMenu(Emu.LEFT_SOFT);
        assertEquals(127, emu.config()[5]);
        // Play -> single race -> choose a track -> gold cup -> its second track, locked at first.
        keys(Emu.FIRE);
        waitScreen(emu, 0);
        keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        waitScreen(emu, 108);
        keys(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        waitScreen(emu, 152);
        keys(Emu.RIGHT, Emu.FIRE);
        waitScreen(emu, 52);
        assertEquals(5, emu.config()[2]);
    }
}
