import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/** Options (the sound toggle), and the language choice with its fallback chain at start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        emu = Emu.bootWithStore(Files.createTempDirectory("options").toFile()).toMainMenu(Emu.RIGHT_SOFT);
    }

    @Test
    public void a_soundToggleStopsThePlayersGatesTheMenuSoundAndIsKeptAsCfg() throws Throwable {
        openOptions();
        // The options list shows sound and the language entry; the other toggles stay hidden.
        int[] items = (int[]) emu.get("actionTable");
        assertEquals(2, items[2]);
        assertEquals(3, items[4]);
        assertEquals(347, items[8]);
        // This host has no audio line, so players stand in for the ones Manager would make.
        List<String> first = probe();
        press(Emu.FIRE);
        assertFalse((Boolean) Emu.get(emu.midlet, "soundOn"));
        assertTrue(first.contains("stop") && first.contains("close"));
        assertNull(((Object[]) emu.get("players"))[0]);
        // With sound off the main menu's sound does not reach the players; with it on, it does
        // (playing stops every player first).
        List<String> gated = probe();
        press(Emu.LEFT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("layoutMode") == 1);
        Thread.sleep(300);
        assertTrue(gated.isEmpty());
        openOptions();
        press(Emu.FIRE);
        assertTrue((Boolean) Emu.get(emu.midlet, "soundOn"));
        List<String> played = probe();
        press(Emu.LEFT_SOFT);
        Emu.waitFor("the menu sound", 5000, () -> played.contains("stop"));
        // Off again, then the host ends and restarts the MIDlet: "cfg" keeps it (the default is on).
        openOptions();
        press(Emu.FIRE);
        emu = restart();
        Emu.waitFor("the sound question", 20000, () -> emu.getInt("layoutMode") == 2 && emu.config()[1] == 5);
        assertEquals("0", call(emu.midlet, "getString", "cfg"));
        assertFalse(((boolean[]) emu.get("flags2"))[0]);
        assertFalse((Boolean) Emu.get(emu.midlet, "soundOn"));
        emu.toMainMenu(Emu.LEFT_SOFT);
    }

    @Test
    public void b_chosenLanguageGivesTheNextTextsAndIsUsedAtStart() throws Throwable {
        openOptions();
        press(Emu.DOWN);
        press(Emu.FIRE);
        Emu.waitFor("the language list", 5000, () -> emu.getInt("currentAction") == 16);
        // Picks French, Italian, German, Spanish, then French again: no text cached from an
        // earlier table may come back.
        for (int i = 0; i < 4; i++) {
            press(Emu.DOWN);
            press(Emu.FIRE);
        }
        press(Emu.UP);
        press(Emu.UP);
        press(Emu.UP);
        press(Emu.FIRE);
        assertEquals("/sr_fr.ini", Emu.get(emu.midlet, "iniPath"));
        assertEquals("1", call(emu.midlet, "getString", "l"));
        Map<Integer, String> french = table("/sr_fr.ini");
        for (Map.Entry<Integer, String> text : french.entrySet()) {
            assertEquals("text " + text.getKey(), text.getValue(), call(emu.midlet, "lookupString", text.getKey()));
        }
        emu = restart();
        Emu.waitFor("the sound question", 20000, () -> emu.getInt("layoutMode") == 2 && emu.config()[1] == 5);
        assertEquals("/sr_fr.ini", Emu.get(emu.midlet, "iniPath"));
        assertEquals(french.get(214), call(emu.midlet, "lookupString", 214));
    }

    @Test
    public void c_anIdMissingFromTheTableGivesNothingAndTheTableStillReads() throws Throwable {
        Map<Integer, String> texts = table((String) Emu.get(emu.midlet, "iniPath"));
        assertFalse(texts.containsKey(7));
        assertNull(call(emu.midlet, "lookupString", 7));
        assertEquals(texts.get(9), call(emu.midlet, "lookupString", 9));
    }

    @Test
    public void d_atStartTheStoredLanguageWinsThenTheLocaleThenItsLanguageThenTheDefault() throws Throwable {
        MIDletSystemProperties.setProperty("microedition.locale", "fr");
        assertEquals("/sr_de.ini", selectIniFile("3"));
        MIDletSystemProperties.setProperty("microedition.locale", "it");
        assertEquals("/sr_it.ini", selectIniFile(null));
        MIDletSystemProperties.setProperty("microedition.locale", "ES-mx");
        assertEquals("/sr_es.ini", selectIniFile(null));
        MIDletSystemProperties.setProperty("microedition.locale", "pt-br");
        assertEquals("/sr.ini", selectIniFile(null));
    }

    /**
     * Emu.restart, which gives up when the emulator's launcher is the current MIDlet for a moment
     * after the exit; the game's MIDlet still starts, and is waited for here.
     */
    static Emu restart() throws Exception {
        MIDlet previous = emu.midlet;
        try {
            return emu.restart();
        } catch (NoSuchFieldException launcherWasCurrent) {
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                Object screen = midlet == null || midlet == previous || !midlet.getClass().getName().equals("GameMidlet") ? null : Emu.get(midlet.getClass(), "screen");
                if (screen != null && Emu.get(screen.getClass(), "gameThread") != null) {
                    Constructor<Emu> made = Emu.class.getDeclaredConstructor(MIDlet.class, Object.class);
                    made.setAccessible(true);
                    return made.newInstance(midlet, screen);
                }
            }
            throw launcherWasCurrent;
        }
    }

    /** From the main menu, moves to Options (third item) and opens it. */
    static void openOptions() throws Throwable {
        press(Emu.RIGHT);
        press(Emu.RIGHT);
        press(Emu.FIRE);
        Emu.waitFor("the options menu", 5000, () -> emu.getInt("currentAction") == 196608);
    }

    /** Puts a player that records its calls into the first player slot. */
    static List<String> probe() throws Exception {
        List<String> calls = new ArrayList<>();
        ((Object[]) emu.get("players"))[0] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("getState") ? Player.REALIZED : null;
                });
        return calls;
    }

    static String selectIniFile(String stored) throws Throwable {
        Hashtable store = (Hashtable) Emu.get(emu.midlet, "recordCache");
        if (stored == null) {
            store.remove("l");
        } else {
            store.put("l", stored.getBytes());
        }
        call(emu.midlet, "selectIniFile");
        return (String) Emu.get(emu.midlet, "iniPath");
    }

    /** Reads a packed string table as the build wrote it: one language, then {id, text} by id. */
    static Map<Integer, String> table(String path) throws Exception {
        Map<Integer, String> texts = new TreeMap<>();
        try (DataInputStream in = new DataInputStream(OptionsTest.class.getResourceAsStream(path))) {
            in.readInt();
            in.readUTF();
            in.readInt();
            int count = in.readInt();
            in.readInt();
            for (int i = 0; i < count; i++) {
                texts.put(in.readInt(), in.readUTF());
            }
        }
        return texts;
    }

    // Method handles, not Method.invoke: after 15 reflective calls the JDK makes an accessor class,
    // which the emulator's MIDlet class loader cannot load.
    static Object call(Object target, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                MethodHandle handle = MethodHandles.lookup().unreflect(method).bindTo(target);
                return handle.invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Throwable {
        call(emu.screen, "keyPressed", key);
        Thread.sleep(120);
        call(emu.screen, "keyReleased", key);
        Thread.sleep(150);
    }
}
