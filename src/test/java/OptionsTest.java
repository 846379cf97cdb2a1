import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;

/** Options (the sound toggle), and the language choice with its fallback chain at start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static Emu emu;

    @BeforeClass
    public static void boot() throws Exception {
        // The right soft key turns sound on, so the first toggle in this class turns it off.
        emu = Emu.bootWithStore(Files.createTempDirectory("options").toFile()).toMainMenu(Emu.RIGHT_SOFT);
    }

    @Test
    public void a_soundToggleStopsThePlayersGatesTheMenuSoundAndIsKeptAsCfg() throws Exception {
        openOptions();
        // The options list shows sound and the language entry; the other toggles stay hidden.
        int[] items = (int[]) emu.get("actionTable");
        // Index 2 is the entry count, and entry i's label sits at 4 + 4*i: two entries, labelled 3
        // and 347.
        assertEquals(2, items[2]);
        assertEquals(3, items[4]);
        assertEquals(347, items[8]);
        // This host has no audio line, so players stand in for the ones Manager would make.
        List<String> first = probe();
        emu.press(Emu.FIRE);
        assertFalse((Boolean) Emu.get(emu.midlet, "soundOn"));
        assertTrue(first.contains("stop") && first.contains("close"));
        assertNull(((Object[]) emu.get("players"))[0]);
        // With sound off the main menu's sound does not reach the players; with it on, it does
        // (playing stops every player first).
        List<String> gated = probe();
        emu.press(Emu.LEFT_SOFT);
        Emu.waitFor("the main menu", 5000, () -> emu.getInt("gameState") == 1);
        // This gives the menu sound time to play, so an empty list means it was held back.
        Thread.sleep(300);
        assertTrue(gated.isEmpty());
        openOptions();
        emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get(emu.midlet, "soundOn"));
        List<String> played = probe();
        emu.press(Emu.LEFT_SOFT);
        // Playing stops every player first, so "stop" shows the sound reached the player.
        Emu.waitFor("the menu sound", 5000, () -> played.contains("stop"));
        // Off again, then the host ends and restarts the MIDlet: "cfg" keeps it (the default is on).
        openOptions();
        emu.press(Emu.FIRE);
        emu = emu.restart();
        // State is read before answering the question, because the answer sets the sound again.
        Emu.waitFor("the sound question", 20000, () -> emu.getInt("gameState") == 2 && emu.config()[1] == 5);
        assertEquals("0", emu.callMidlet("getString", "cfg"));
        assertFalse(((boolean[]) emu.get("optionStates"))[0]);
        assertFalse((Boolean) Emu.get(emu.midlet, "soundOn"));
        emu.toMainMenu(Emu.LEFT_SOFT);
    }

    @Test
    public void b_chosenLanguageGivesTheNextTextsAndIsUsedAtStart() throws Exception {
        openOptions();
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        Emu.waitFor("the language list", 5000, () -> emu.getInt("currentScreen") == 16);
        // Picks French, Italian, German, Spanish, then French again: no text cached from an
        // earlier table may come back.
        for (int i = 0; i < 4; i++) {
            // Each DOWN and FIRE picks the next language, while the list stays open.
            emu.press(Emu.DOWN);
            emu.press(Emu.FIRE);
        }
        emu.press(Emu.UP);
        emu.press(Emu.UP);
        emu.press(Emu.UP);
        emu.press(Emu.FIRE);
        assertEquals("/sr_fr.ini", Emu.get(emu.midlet, "iniPath"));
        assertEquals("1", emu.callMidlet("getString", "l"));
        Map<Integer, String> french = table("/sr_fr.ini");
        for (Map.Entry<Integer, String> text : french.entrySet()) {
            // Every id in the French table must give French text, with nothing left from earlier
            // tables.
            assertEquals("text " + text.getKey(), text.getValue(), emu.callMidlet("lookupString", text.getKey()));
        }
        emu = emu.restart();
        Emu.waitFor("the sound question", 20000, () -> emu.getInt("gameState") == 2 && emu.config()[1] == 5);
        assertEquals("/sr_fr.ini", Emu.get(emu.midlet, "iniPath"));
        assertEquals(french.get(214), emu.callMidlet("lookupString", 214));
    }

    @Test
    public void c_anIdMissingFromTheTableGivesNothingAndTheTableStillReads() throws Exception {
        Map<Integer, String> texts = table((String) Emu.get(emu.midlet, "iniPath"));
        // Id 7 is absent, yet id 9 after the gap still reads from the same table.
        assertFalse(texts.containsKey(7));
        assertNull(emu.callMidlet("lookupString", 7));
        assertEquals(texts.get(9), emu.callMidlet("lookupString", 9));
    }

    @Test
    public void d_atStartTheStoredLanguageWinsThenTheLocaleThenItsLanguageThenTheDefault() throws Exception {
        MIDletSystemProperties.setProperty("microedition.locale", "fr");
        // A stored "3" wins over the locale, giving German.
        assertEquals("/sr_de.ini", selectIniFile("3"));
        MIDletSystemProperties.setProperty("microedition.locale", "it");
        assertEquals("/sr_it.ini", selectIniFile(null));
        MIDletSystemProperties.setProperty("microedition.locale", "ES-mx");
        // The locale matches regardless of case, and its region falls back to the language.
        assertEquals("/sr_es.ini", selectIniFile(null));
        MIDletSystemProperties.setProperty("microedition.locale", "pt-br");
        // Portuguese has no table, so the default is used.
        assertEquals("/sr.ini", selectIniFile(null));
    }

    /** From the main menu, moves to Options (third item) and opens it. */
    static void openOptions() throws Exception {
        emu.press(Emu.RIGHT);
        emu.press(Emu.RIGHT);
        emu.press(Emu.FIRE);
        Emu.waitFor("the options menu", 5000, () -> emu.getInt("currentScreen") == 196608);
    }

    /** Puts a player that records its calls into the first player slot. */
    static List<String> probe() throws Exception {
        List<String> calls = new ArrayList<>();
        ((Object[]) emu.get("players"))[0] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // getState answers REALIZED, and every other call answers null, which suits
                    // only void or object returns. A primitive return would throw.
                    return method.getName().equals("getState") ? Player.REALIZED : null;
                });
        return calls;
    }

    static String selectIniFile(String stored) throws Exception {
        Hashtable store = (Hashtable) Emu.get(emu.midlet, "recordCache");
        if (stored == null) {
            // recordCache backs getString, so removing "l" acts as if no language were stored.
            store.remove("l");
        } else {
            store.put("l", stored.getBytes());
        }
        emu.callMidlet("selectIniFile");
        return (String) Emu.get(emu.midlet, "iniPath");
    }

    /** Reads a packed string table as the build wrote it: one language, then {id, text} by id. */
    static Map<Integer, String> table(String path) throws Exception {
        Map<Integer, String> texts = new TreeMap<>();
        try (DataInputStream in = new DataInputStream(OptionsTest.class.getResourceAsStream(path))) {
            // The header is skipped unread: an int, the language, an int, the count, and an int.
            // Only the count is used.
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
}
