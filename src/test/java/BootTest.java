import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMidlet in MicroEmulator, headless and in-process, with the emulator's own MIDlet class
 * loader; the game's objects are reached by reflection on what the emulator hands back.
 */
public class BootTest {

    static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    @Test
    public void midletCreatesItsScreenAndStartsTheFrameThread() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        Object screen = null;
        Thread frames = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && (screen = get(midlet.getClass(), "screen")) != null
                    && (frames = (Thread) get(screen.getClass(), "gameThread")) != null) {
                break;
            }
        }
        assertNotNull("GameMidlet.screen", screen);
        assertEquals("GameScreen", screen.getClass().getName());
        assertNotNull("frame thread", frames);
        assertTrue(frames.isAlive());
    }
}
