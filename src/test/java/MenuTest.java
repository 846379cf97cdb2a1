import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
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
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emu.boot().toMainMenu(Emu.LEFT_SOFT);
    }

    @Test
    public void a_aMenuItemOpensItsScreenAndBackStepsBackThroughTheHistory() throws Throwable {
        press(Emu.FIRE);
        Emu.waitFor("the game modes", 5000, () -> emu.getInt("currentAction") == 0);
        assertEquals(12, emu.getInt("leftIcon"));
        press(Emu.FIRE);
        Emu.waitFor("the single race screen", 5000, () -> emu.getInt("currentAction") == 40);
        press(Emu.LEFT_SOFT);
        Emu.waitFor("the game modes again", 5000, () -> emu.getInt("currentAction") == 0);
        press(Emu.LEFT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("currentAction") > 0xffff);
        assertEquals(0, emu.getInt("historyTop"));
    }

    @Test
    public void b_atTheTopOfTheHistoryThereIsNoBack() throws Throwable {
        int menu = emu.getInt("currentAction");
        assertEquals(-1, emu.getInt("leftIcon"));
        press(Emu.LEFT_SOFT);
        call("popHistory");
        assertEquals(0, emu.getInt("historyTop"));
        assertEquals(menu, emu.getInt("currentAction"));
        assertEquals(1, emu.getInt("layoutMode"));
    }

    @Test
    public void c_helpScrollsToItsEndAndNoFurther() throws Throwable {
        press(Emu.RIGHT);
        press(Emu.FIRE);
        Emu.waitFor("the help text", 5000, () -> emu.getInt("layoutMode") == 4 && emu.getInt("renderPhase") == 1);
        int end = emu.getInt("dataOffsetF");
        assertTrue(end > 0);
        assertEquals(0, emu.getInt("dataOffsetE"));
        hold(Emu.DOWN, () -> emu.getInt("dataOffsetE") == end);
        assertEquals(end, emu.getInt("dataOffsetE"));
        hold(Emu.UP, () -> emu.getInt("dataOffsetE") == 0);
        assertEquals(0, emu.getInt("dataOffsetE"));
        press(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("layoutMode") == 1);
    }

    @Test
    public void d_aboutShowsTheVersionFromTheDescriptor() throws Throwable {
        // The README command gives the emulator the descriptor (--propertiesjad); so does this.
        JadProperties jad = (JadProperties) Emu.get(MIDletBridge.getMicroEmulator(), "jad");
        try (FileInputStream in = new FileInputStream("target/game.jad")) {
            jad.read(in);
        }
        String version = jad.getProperty("MIDlet-Version");
        press(Emu.LEFT);
        press(Emu.LEFT);
        press(Emu.FIRE);
        Emu.waitFor("the about text", 5000, () -> emu.getInt("layoutMode") == 5 && emu.getInt("renderPhase") == 1);
        assertTrue(emu.get("lines").toString(), ((Vector) emu.get("lines")).contains("Version: " + version));
        press(Emu.RIGHT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("layoutMode") == 1);
    }

    @Test
    public void e_quitAsksFirstThenSavesTheOptionsAndEnds() throws Throwable {
        press(Emu.LEFT);
        press(Emu.FIRE);
        Emu.waitFor("the question", 5000, () -> emu.getInt("renderPhase") == 1);
        press(Emu.LEFT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("renderPhase") == 0);
        assertNull(call(emu.midlet, "getString", "cfg"));
        press(Emu.LEFT);
        press(Emu.FIRE);
        Emu.waitFor("the question", 5000, () -> emu.getInt("renderPhase") == 1);
        press(Emu.RIGHT_SOFT);
        Emu.waitFor("the end", 5000, () -> MIDletBridge.getCurrentMIDlet() != emu.midlet);
        assertEquals("0", call(emu.midlet, "getString", "cfg"));
        Method readRecord = emu.midlet.getClass().getMethod("readRecord", String.class);
        assertTrue(new String((byte[]) readRecord.invoke(null, "RSAD8"), "ISO-8859-1").contains("cfg"));
    }

    /** Holds a key until the check holds, then a while longer. */
    static void hold(int key, Emu.Check check) throws Throwable {
        call("keyPressed", key);
        Emu.waitUntil(10000, check);
        Thread.sleep(500);
        call("keyReleased", key);
    }

    static void press(int key) throws Throwable {
        call("keyPressed", key);
        Thread.sleep(120);
        call("keyReleased", key);
        Thread.sleep(150);
    }

    static Object call(String name, Object... args) throws Throwable {
        return call(emu.screen, name, args);
    }

    // Method handles, not Method.invoke: after 15 reflective calls the JDK makes an accessor class,
    // which the emulator's MIDlet class loader cannot load.
    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return MethodHandles.lookup().unreflect(method).bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
