/*
 * Runs the game's application lifecycle and provides its shared services: localized strings, a
 * persistent key–value store, packed resource loading and a pseudo-random generator. On first
 * start the lifecycle methods create one GameScreen, kept in a static field. Later they show it
 * again, hide it on pause, and have it save its options on destroy. Localized strings come from an
 * .ini table chosen by selectIniFile and read a page at a time into a small ring cache by
 * lookupString. Settings live in recordCache, which loadStore fills from a single record-store
 * record and saveStore rewrites whole. Resources are found by id in packed .raw files through
 * openResource, which leaves the found length and extra byte in static fields for readBytes and
 * getResourceExtra.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet implements CommandListener {
    /**
     * Maps each setting key to its raw bytes; every entry is persisted together as one record,
     * never one entry at a time.
     */
    private Hashtable recordCache;
    public String[] dataStore;
    public static GameScreen screen;
    public String iniPath;
    public boolean friends;
    public boolean ready;
    int cacheSize;
    int pageSize;
    String[] cachedStrings;
    /**
     * Key held by each cache slot, with -1 marking an empty slot; slot i here pairs with slot i of
     * cachedStrings.
     */
    short[] cachedKeys;
    int cachedCount;
    /**
     * Ring position where lookupString writes the next loaded string; it wraps to 0 at cacheSize,
     * so the oldest entries are overwritten first.
     */
    int nextSlot;
    String locale = "";
    private String storeName;
    public byte languageChanged;
    public boolean musicOn;
    // Sound on channels 1 and up, and vibration; both set by GameScreen.setOption.
    public boolean soundOn;
    public boolean vibrationOn;
    static String currentResource;
    /**
     * Length of the resource last found by openResource; readBytes reads it right after that call,
     * so the two share this static state.
     */
    static int resourceLength;
    static int resourceExtra;
    /**
     * State of the linear congruential generator behind nextRandom, seeded from the clock in the
     * static initializer.
     */
    static long seed;

    public GameMidlet() {
        super();
        this.recordCache = new Hashtable();
    }

    static {
        System.gc();
        GameMidlet.seed = System.currentTimeMillis();
    }

    public final void commandAction(final Command cmd, final Displayable displayable) {
    }

    /**
     * Writes the index in upper-case hex, so index 26 with suffix "png" gives "/_1A.png".
     */
    public static final String buildResourcePath(final int index, final String suffix) {
        return new StringBuffer().append("/_").append(Integer.toHexString(index).toUpperCase()).append(".").append(suffix).toString();
    }

    /**
     * Returns the path itself when it opens as a resource, else null, so callers can assign and
     * test in one expression.
     */
    final String resourceExists(final String path) {
        return this.getClass().getResourceAsStream(path) != null ? path : null;
    }

    /**
     * Sets iniPath to the first string file that exists. It tries the language saved under key "l"
     * first; that value must be a number from 0 to 4, and 0 gives "/sr.ini". Next come the full
     * device locale, such as "/sr_fr-fr.ini", then its first two letters, such as "/sr_fr.ini",
     * and finally "/sr.ini". If none exists, iniPath stays null. When the saved choice wins, the
     * locale field is not read from the system here.
     */
    public final void selectIniFile() {
        final String[] locales = {"", "_fr", "_it", "_de", "_es"};
        final String tmp = this.getString("l");
        if (tmp != null) {
            final int item = Integer.parseInt(tmp);
            if ((this.iniPath = this.resourceExists(new StringBuffer().append("/sr").append(locales[item]).append(".ini").toString())) != null) {
                return;
            }
        }
        if ((this.locale = System.getProperty("microedition.locale")) == null) {
            this.locale = "";
        }
        this.locale = this.locale.toLowerCase();
        if ((this.iniPath = this.resourceExists(new StringBuffer().append("/sr_").append(this.locale).append(".ini").toString())) != null) {
            return;
        }
        if (this.locale.length() > 2 && (this.iniPath = this.resourceExists(new StringBuffer().append("/sr_").append(this.locale.substring(0, 2)).append(".ini").toString())) != null) {
            return;
        }
        if ((this.iniPath = this.resourceExists("/sr.ini")) != null) {
            return;
        }
    }

    /**
     * Sizes both cache arrays and marks every slot empty. lookupString uses 50 slots and 25-string
     * pages, so two full pages fit before the ring overwrites.
     */
    public final void initCache(final int cacheSize, final int pageSize) {
        this.cacheSize = cacheSize;
        this.pageSize = pageSize;
        this.cachedStrings = new String[cacheSize];
        this.cachedKeys = new short[cacheSize];
        for (int i = 0; i < this.cachedKeys.length; ++i) {
            this.cachedKeys[i] = -1;
        }
        this.nextSlot = 0;
        this.cachedCount = 0;
    }

    /**
     * Returns the string for index from the cache, or else reads the file again from its start.
     * The first call picks the file and sets up the cache. Any exception, including a missing
     * file, closes the stream if it can and returns null. An index with no entry in the file also
     * returns null.
     */
    public final String lookupString(final int index) {
        if (this.iniPath == null) {
            this.initCache(50, 25);
            this.selectIniFile();
        }
        final int length = this.cachedKeys.length;
        // languageChanged 1 (a new language) empties the cache and reloads from the file, and is cleared
        // so later calls use the cache again.
        if (this.languageChanged != 1) {
            for (int i = 0; i < length; ++i) {
                if (this.cachedKeys[i] == index) {
                    return this.cachedStrings[i];
                }
            }
        } else {
            this.initCache(this.cacheSize, this.pageSize);
            this.languageChanged = 0;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(this.iniPath));
            final int languageCount = in.readInt();
            int offset = 4;
            int languageIndex = 0;
            String language;
            int languageOffset;
            // header: language tags with the offset of their string table
            do {
                language = in.readUTF();
                languageOffset = in.readInt();
                // Counts the bytes read so far: 4 for the count, then, per tag, 4 for its offset
                // plus the 2-byte UTF length prefix and the tag's characters. The character count
                // equals the byte length only for single-byte characters.
                offset += 4 + language.length() + 2;
            } while (++languageIndex < languageCount && !this.locale.startsWith(language));
            // Table offsets count from the start of the file, so skipping the difference lands on
            // the chosen table.
            in.skip(languageOffset - offset);
            final int entryCount = in.readInt();
            // This header int is read only to move past it.
            in.readInt();
            // load the whole page of strings containing the requested index
            final int pageStart = index / this.pageSize * this.pageSize;
            final int pageEnd = pageStart + this.pageSize - 1;
            int found = -1;
            for (int i = 0; i < entryCount; ++i) {
                final int key;
                // Breaking at the first key past the page relies on the table listing keys in
                // ascending order.
                if ((key = in.readInt()) > pageEnd) {
                    break;
                }
                final String text = in.readUTF();
                if (key >= pageStart) {
                    this.cachedStrings[this.nextSlot] = text;
                    this.cachedKeys[this.nextSlot] = (short)key;
                    if (key == index) {
                        found = this.nextSlot;
                    }
                    if (++this.nextSlot == this.cacheSize) {
                        this.nextSlot = 0;
                    }
                    // cachedCount counts filled slots and stays at cacheSize once the ring has
                    // wrapped.
                    if (this.cachedCount < this.cacheSize) {
                        ++this.cachedCount;
                    }
                }
            }
            in.close();
            if (found != -1) {
                return this.cachedStrings[found];
            }
            return null;
        }
        catch (Exception ex) {
            try {
                in.close();
            }
            catch (Exception closeEx) {
            }
            return null;
        }
    }

    /**
     * Points the resource path at the base pack and names the record store. It loads saved
     * settings only while dataStore is null, and always returns true.
     */
    public final boolean initialize() {
        setResourcePath("/res.raw");
        this.storeName = "RSAD8";
        if (this.dataStore == null) {
            this.loadStore();
        }
        return true;
    }

    public final void putString(final String key, final String value, final boolean writeNow) {
        // Stores the string's bytes in the platform default encoding, which getString decodes the
        // same way.
        this.putBytes(key, value.getBytes(), writeNow);
    }

    /**
     * A null value deletes the key. With writeNow set, every entry is rewritten to the record
     * store, not only this one.
     */
    private void putBytes(final String key, final byte[] value, final boolean writeNow) {
        if (value == null) {
            this.recordCache.remove(key);
        }
        else {
            this.recordCache.put(key, value);
        }
        if (writeNow) {
            this.saveStore();
        }
    }

    public final String getString(final String key) {
        final byte[] bytes = (byte[])this.recordCache.get(key);
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

    /**
     * Indexed entries share the same table under the key "_" plus the index, for example "_3".
     */
    public final void putIndexedBytes(final int index, final byte[] value, final boolean writeNow) {
        this.putBytes(new StringBuffer().append("_").append(index).toString(), value, writeNow);
    }

    public final byte[] getIndexedBytes(final int index) {
        return (byte[])this.recordCache.get(new StringBuffer().append("_").append(index).toString());
    }

    /**
     * Cuts the store name to 32 characters, as writeRecord does. Returns the first record found,
     * or null when the store is absent or empty or any step throws.
     */
    public static byte[] readRecord(final String name) {
        String substring = name;
        if (name.length() > 32) {
            substring = name.substring(0, 32);
        }
        try {
            final RecordStore open;
            final RecordEnumeration enumerateRecords;
            if ((enumerateRecords = (open = RecordStore.openRecordStore(substring, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                final byte[] nextRecord = enumerateRecords.nextRecord();
                open.closeRecordStore();
                return nextRecord;
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
        return null;
    }

    public final DataInputStream openRecordStream(final String s) {
        final byte[] record;
        if ((record = readRecord(s)) != null) {
            return new DataInputStream(new ByteArrayInputStream(record));
        }
        return null;
    }

    /**
     * Reads the layout saveStore writes: an entry count, then for each entry a UTF key, a short
     * byte length and the bytes. A missing store leaves the cache unchanged. An error partway
     * keeps the entries read so far.
     */
    protected final void loadStore() {
        try {
            final DataInputStream in;
            if ((in = this.openRecordStream(this.storeName)) != null) {
                for (int count = in.readInt(), i = 0; i < count; ++i) {
                    final String key = in.readUTF();
                    final byte[] array = new byte[in.readShort()];
                    in.readFully(array);
                    this.recordCache.put(key, array);
                }
            }
        }
        catch (Exception ex) {}
    }

    public final void writeRecord(final String name, final byte[] data) {
        String substring = name;
        if (name.length() > 32) {
            substring = name.substring(0, 32);
        }
        RecordStore open = null;
        try {
            final RecordStore store;
            // Opening with create set to true makes the store when it does not exist yet.
            open = (store = RecordStore.openRecordStore(substring, true));
            int oldRecordId = -1;
            // the new record is added before the old one is deleted
            if (store.getNumRecords() > 0) {
                final RecordEnumeration enumerateRecords;
                oldRecordId = (enumerateRecords = store.enumerateRecords(null, null, false)).nextRecordId();
                enumerateRecords.destroy();
            }
            store.addRecord(data, 0, data.length);
            // If addRecord throws, control reaches the catch before this delete, so the previous
            // record stays in the store.
            if (oldRecordId != -1) {
                store.deleteRecord(oldRecordId);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
    }

    /**
     * Serializes every cache entry into one byte array and replaces the store's single record with
     * it; any failure is dropped silently. keys() and elements() of the same unchanged Hashtable
     * walk entries in matching order, which keeps each key next to its value.
     */
    public final void saveStore() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final int size;
            dataOutputStream.writeInt((size = this.recordCache.size()));
            if (size != 0) {
                final Enumeration keys = this.recordCache.keys();
                final Enumeration elements = this.recordCache.elements();
                while (keys.hasMoreElements()) {
                    dataOutputStream.writeUTF((String)keys.nextElement());
                    final byte[] source;
                    dataOutputStream.writeShort((source = (byte[])elements.nextElement()).length);
                    dataOutputStream.write(source);
                }
            }
            this.writeRecord(this.storeName, byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
    }

    /**
     * Reads a whole resource into memory one byte at a time; any failure, including a missing
     * resource, returns null.
     */
    public static byte[] readResource(final String str) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(str));
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Throwable t) {
            return null;
        }
    }

    public static int getResourceExtra() {
        return GameMidlet.resourceExtra;
    }

    public static void setResourcePath(final String s) {
        collectGarbage();
        GameMidlet.currentResource = s;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Picks the pack by id. Ids below 128 are in "/res.raw", and higher ids go sixteen to a file:
     * 128 to 143 use "/res1.raw", 144 to 159 use "/res2.raw", and any id from 192 up uses
     * "/res5.raw". Returns the stream positioned at the resource's data, or null when the id is
     * absent or reading fails.
     */
    public static InputStream openResource(final int id) {
        if (id < 128) {
            setResourcePath("/res.raw");
        }
        else {
            int fileNumber;
            if ((fileNumber = 1 + (id - 128) / 16) > 5) {
                fileNumber = 5;
            }
            setResourcePath(new StringBuffer().append("/res").append(fileNumber).append(".raw").toString());
        }
        try {
            setResourcePath(GameMidlet.currentResource);
            final DataInputStream dataInputStream = new DataInputStream(GameMidlet.currentResource.getClass().getResourceAsStream(GameMidlet.currentResource));
            // Skips a 4-byte header before the one-byte entry count.
            dataInputStream.skip(4L);
            final int entryCount = dataInputStream.read() & 0xFF;
            int entryIndex = 0;
            int entryId;
            int extra;
            int offset;
            int length;
            // table entries: id, extra byte, data offset, data length (10 bytes each)
            do {
                entryId = dataInputStream.readByte() & 0xFF;
                extra = dataInputStream.readByte() & 0xFF;
                offset = dataInputStream.readInt();
                length = dataInputStream.readInt();
            } while (++entryIndex < entryCount && id != entryId);
            if (id != entryId) {
                dataInputStream.close();
                return null;
            }
            // Skips the table entries not yet read, then the data offset, so offsets count from
            // the end of the table. With 3 entries and a match on the second, this skips 10 bytes
            // plus the offset.
            dataInputStream.skip((entryCount - entryIndex) * 10 + offset);
            GameMidlet.resourceLength = length;
            GameMidlet.resourceExtra = extra;
            return dataInputStream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static synchronized int[] readIntArray(final int id) {
        final byte[] bytes;
        if ((bytes = readBytes(id)) == null) {
            return null;
        }
        // Packs every four bytes big-endian into one int, so 00 00 01 02 becomes 258. Bytes beyond
        // the last multiple of four are dropped.
        final int[] array = new int[bytes.length / 4];
        int pos = 0;
        for (int i = 0; i < array.length; ++i, pos += 4) {
            array[i] = ((bytes[pos] & 0xFF) << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | (bytes[pos + 3] & 0xFF));
        }
        return array;
    }

    /**
     * Reads exactly resourceLength bytes, as set by openResource just before. A null stream or a
     * short read lands in the catch and returns null.
     */
    public static synchronized byte[] readBytes(final int id) {
        try {
            final DataInputStream dataInputStream = (DataInputStream)openResource(id);
            final byte[] array = new byte[GameMidlet.resourceLength];
            dataInputStream.readFully(array);
            dataInputStream.close();
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Advances the generator, then scales bits 16 to 31 of the state into 0 to range-1. For
     * example, a bits value of 32768 with range 10 gives 32768*10/65536 = 5. The mask with ~0L
     * keeps all 64 bits.
     */
    public static int nextRandom(final int range) {
        GameMidlet.seed = GameMidlet.seed * 1091289595L + 2542161L & ~0L;
        return (int)((GameMidlet.seed >> 16 & 0xFFFFL) * range / 65536L);
    }

    /**
     * The first call builds the screen. Later calls show the existing screen again and clear held
     * keys.
     */
    public final void startApp() {
        if (GameMidlet.screen != null) {
            // The host answers setCurrent of the screen already shown with showNotify and then
            // hideNotify, which left the game hidden; that screen is told it is shown instead.
            if (Display.getDisplay(this).getCurrent() == GameMidlet.screen) {
                GameMidlet.screen.showNotify();
            } else {
                Display.getDisplay(this).setCurrent(GameMidlet.screen);
            }
            GameScreen.clearKeys(16777215);
            return;
        }
        try {
            // If creation fails, startApp returns with no screen, and destroyApp skips saving.
            GameMidlet.screen = this.createScreen();
        }
        catch (Exception ex) {
            return;
        }
        GameMidlet.screen.repaintState();
    }

    /**
     * Hides the screen and clears keys before telling the host the app is paused.
     */
    public final void pauseApp() {
        if (GameMidlet.screen != null) {
            GameMidlet.screen.hideNotify();
            GameScreen.clearKeys(-1);
        }
        this.notifyPaused();
    }

    /**
     * Stops the game loop, lets an existing screen save its options, then tells the host the app
     * has finished.
     */
    public final void destroyApp(final boolean b) {
        GameScreen.requestLoopStop();
        if (GameMidlet.screen != null) {
            GameMidlet.screen.saveOptions();
        }
        this.notifyDestroyed();
    }

    /**
     * The screen receives this midlet, through which it reaches the strings, the store and the
     * resources.
     */
    public final GameScreen createScreen() throws IOException {
        return new GameScreen(this);
    }
}
