import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas: draws the screens, builds the menu tables and manages the
 * sound players. It also receives the audio player events.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public GameMidlet midlet;

    public int mode;

    static boolean started = false;

    static boolean running;

    boolean paused;

    int layoutMode = 7;

    int delay = 7;
    boolean touchMode;

    public static int cellWidth;
    public static int cellHeight;
    public static int cursorBaseY;

    public static int bestRank;

    public static int buttonY;

    public static int cursorColor;

    static int originX;

    static int originY;

    public int mappedKey;

    public int actionKey;

    public int backKey;

    public int selected;

    String[] labels;

    public boolean[] flags2;

    private List menuList;

    long deadline;

    long elapsedTime;

    public static boolean isForeground;

    static long heldKeys;

    static long lastPlayStamp;

    int cursor2;

    private Alert alert;

    static final String[] mediaExtensions =
            {"mid", "wav", "amr", "mmf", "spf", "mp3" };

    Player[] players;

    InputStream[] streams;

    short[] offsets;

    short[] levelData;

    int playerCapacity;

    int playerCount;

    int maxActivePlayers;

    int activePlayers;

    int bufferedBytes;

    int cacheCapacity;

    boolean pauseFlag;

    int loopsRemaining;

    static boolean musicDisabled = false;

    public int renderPhase;

    public int[] actionTable;

    public static int[] colorTable;

    public static int historyTop;

    public static int currentAction;

    public static int actionArg;

    public int levelIndex;

    public int leftIcon;

    public int lapCount;

    public int carIndex;

    public int gridSize;

    static int activeIndex = -1;

    static final byte[] pngHeader = {
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
        0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x08, 0x03, 0x00, 0x00, 0x00 };

    static final byte[] pngTrailer = {
        0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae
        , 0x42, 0x60, (byte) 0x82 };

    static final byte[] pngTransChunk = {
        0x00, 0x00, 0x00, 0x01, 0x74, 0x52, 0x4e, 0x53,
        0x00, 0x40, (byte) 0xe6, (byte) 0xd8, 0x66 };

    static Font font;

    int canvasWidth;

    int canvasHeight;

    static int[] frameTable;

    static int frameCounter;
    static int lastFrame;
    static int frameLimit;

    private int findSoundIndex(int soundId) {
        int index;
        for (index = 0; index < playerCount && offsets[index] != soundId; index++) {}
        if (index < playerCount) {
            return index;
        }
        return -1;
    }

    private int allocateSoundIndex() {
        int index;
        // A slot whose id is zero or negative is free; with none free the table grows by 5 and the
        // count extends.
        for (index = 0; index < playerCount && offsets[index] > 0; index++) {}
        if (index == playerCount) {
            if (playerCount == playerCapacity) {
                growSoundTables(playerCapacity + 5);
            }
            playerCount++;
        }
        return index;
    }

    private void prefetchSound(int index) {
        int state;
        // Only players not yet prefetched or started need room made for them.
        if ((state = players[index].getState()) != Player.PREFETCHED && state != Player.STARTED) {
            // Free the lowest-priority players until there is room for this one
            while (activePlayers >= maxActivePlayers || cacheCapacity > bufferedBytes) {
                int victim = -1;
                int lowest = Integer.MAX_VALUE;
                for (int i = 0; i < playerCount; i++) {
                    int otherState;
                    // The victim is the lowest levelData entry among the other players still
                    // holding resources.
                    if (index != i && players[i] != null
                            && ((otherState = players[i].getState()) == Player.PREFETCHED
                                    || otherState == Player.STARTED || cacheCapacity > bufferedBytes)
                            && levelData[i] < lowest) {
                        victim = i;
                        lowest = levelData[i];
                    }
                }
                // If no other player qualifies, the prefetch is skipped rather than exceeding the
                // limit.
                if (victim == -1) {
                    return;
                }
                releaseSound(victim, pauseFlag);
            }
            try {
                players[index].prefetch();
                activePlayers++;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void releaseSound(int index, boolean keepPlayer) {
        int state;
        // Only prefetched or started players were counted as active, so only those are
        // decremented.
        if ((state = players[index].getState()) == Player.PREFETCHED || state == Player.STARTED) {
            activePlayers--;
        }
        // While cacheCapacity exceeds bufferedBytes the player is always closed and its stream
        // dropped.
        if (cacheCapacity > bufferedBytes) {
            keepPlayer = false;
        }
        // A kept player is only deallocated; otherwise it is closed and dropped
        if (keepPlayer) {
            try {
                players[index].stop();
                players[index].deallocate();
            } catch (Exception e) {}
        } else {
            try {
                players[index].stop();
            } catch (Exception e) {}
            try {
                players[index].deallocate();
            } catch (Exception e) {}
            try {
                players[index].close();
            } catch (Exception e) {}
            players[index] = null;
        }
        if (cacheCapacity > bufferedBytes) {
            try {
                // The stream is rewound so available() reports its full size before that size is
                // taken off cacheCapacity.
                streams[index].reset();
                cacheCapacity -= streams[index].available();
                streams[index] = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void reloadSounds() {
        resetSoundState();
        // Only slots that still hold a player are reloaded, by their stored sound id.
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                loadSound(offsets[i]);
            }
        }
    }

    private void applyScene(GameMidlet midlet) {
        initWithMidlet(midlet);
    }

    private void resetScene(GameMidlet midlet) {
        applyScene(midlet);
        colorTable = new int[8];
    }

    private void restoreView() {
        startGame();
    }

    private void setAnchors(
       int leftIconValue, int carValue,
       int lapValue, int gridValue) {
        leftIcon = leftIconValue;
        carIndex = carValue;
        lapCount = lapValue;
        gridSize = gridValue;
    }

    private synchronized int pushItem(int actionParam,
            int extra, boolean flag) {
        requestUpdate();
        setPhaseIdle();
        // A negative currentAction means there is nothing to save; larger values are saved as the
        // layout mode shifted into the upper 16 bits.
        if (currentAction >= 0) {
            if (currentAction <= 0xffff) {
                // colorTable holds 8 entries, so more than 8 nested pushes without a pop overflow
                // it.
                colorTable[historyTop++] = currentAction;
            } else {
                colorTable[historyTop++] = (layoutMode << 16);
            }
        }
        currentAction = actionParam;
        int[] sprite = getSpriteCopy(actionParam);
        int flagBits = sprite[1];
        int spriteCount = sprite[2];
        if ((flagBits & 1) != 0) {
            if (historyTop <= 0) {
                setAnchors(-1, 0, 44, 67108864);
            } else {
                setAnchors(12, 33554432, 44, 67108864);
            }
        } else if ((flagBits & 2) != 0) {
            // With flag 2 the anchors come from the two 4-int entries after the spriteCount
            // entries and the 4-int header.
            int offset1 = 4 + spriteCount * 4;
            int offset2 = offset1 + 4;
            setAnchors(sprite[offset1 + 0],
                   sprite[offset1 + 3],
                   sprite[offset2 + 0],
                   sprite[offset2 + 3]);
        }
        buildLayout(actionParam, sprite);
        renderPhase = 0;
        startMainLoop();
        return currentAction;
    }

    private synchronized int pushPending(
            int pendingAction, int pendingX, int pendingY) {

        if (currentAction >= 0) {
            if (currentAction <= 0xffff) {
                colorTable[historyTop++] = currentAction;
            } else {
                colorTable[historyTop++] = (layoutMode << 16);
            }
        }
        actionArg = pendingAction;
        showMessage(pendingX, pendingY);
        renderPhase = 1;
        return 0;
    }

    private void setPhaseIdle() {
        renderPhase = 2;
    }

    private void renderFrame(Graphics graphics) {
        if (!isForeground ||
            musicDisabled) {
            return;
        }
        // The flag blocks re-entrant drawing while a frame is being rendered.
        musicDisabled = true;

        switch (layoutMode) {
        case 2:
        case 7:
            drawBackground(graphics);
            break;
        default:
            switch (renderPhase) {
            case 0:
                drawGameScreen(graphics);
                break;
            case 1:
                drawScrollList(graphics);
                break;
            case 2:
                drawBackground(graphics);
                break;
            default:
                break;
            }
            break;
        }
        musicDisabled = false;
    }

    private void resetCurrentItem() {
        renderPhase = 2;
        currentAction = -1;
    }

    private void resetHistoryTo(int value) {
        currentAction = -1;
        historyTop = 0;
        changeState(value);
    }

    private void popHistory() {
        // The pop steps back twice: once to read the saved entry, and once more because the
        // restore call pushes the current entry again.
        historyTop--;
        if (historyTop < 0) {
            historyTop = 0;
            return;
        }
        // Entries above 0xffff hold a layout mode in the upper 16 bits
        if (colorTable[historyTop] > 0xffff) {
            beginSession(colorTable[historyTop] >> 16);
        } else {
            dispatchInput(colorTable[historyTop], 201, false);
        }
        if (historyTop > 0) {
            historyTop--;
        }
    }

    private static void clearHistory() {
        historyTop = 0;
    }

    // Each set bit of flags triggers one step of the action
    private void applyActions(int actionIndex, int flags) {
        // This bit cancels all other steps.
        if ((flags & 0x40000000) != 0) {
            return;
        }
        if ((flags & 0x40000) != 0) {
            resetCurrentItem();
        }
        // The selection and menu-update bits end processing before any later bits run.
        if ((flags & 0x4000000) != 0) {
            handleSelection(levelIndex);
            return;
        }
        if ((flags & 0x2000000) != 0) {
            updateMenu();
            return;
        }
        if ((flags & 0x20000) != 0) {
            // The low 16 bits of flags carry the argument for the session, touch and input steps.
            beginSession(flags & 0XFFFF);
        }
        if ((flags & 0x800000) != 0) {
            if (touchMode) {
                setTouchMode((flags & 0XFFFF) == 1);
            } else {
                beginSession(1);
            }
        }
        if ((flags & 0x400000) != 0) {
            dispatchInput(flags & 0XFFFF, 0, false);
        }
        if ((flags & 0x10000) != 0) {
            if (renderPhase != 1) {
                setupMainMenu();
            } else {
                destroyApp();
            }
        }
        if ((flags & 0x200000) != 0) {
            if (renderPhase == 1) {
                pauseTimers();
                beginSession(2);
            } else {
                setupOptionsMenu();
            }
        }
        if ((flags & 0x100000) != 0) {
            selectItem(actionIndex, !isOptionSet(actionIndex));
        }
        if ((flags & 0x80000) != 0) {
            getLabelText(
                    actionTable[(actionIndex << 2) + 0]);
        }
    }

    private void handleSelection(int index) {
        if (renderPhase != 0) {
            return;
        }
        handleEvent(index, actionTable[4 + (index << 2)
                                       + 3]);
    }

    private void activateTarget(int which) {
        int value = carIndex;

        if (which == 1) {
            value = gridSize;
        }
        handleEvent(0, value);
    }

    private void applyHomeMode() {
        dispatchInput(layoutMode ==
            1 ? 65536 :
                        131072, 201, false);
    }

    private void returnToMain() {
        renderPhase = 0;
        startMainLoop();
    }

    private void resetLayout() {
        dispatchInput(196608, 19, false);
        applyOptions(flags2);
        startMainLoop();
    }

    private void selectItem(int index, boolean selected) {
        setOption(index, selected);
    }

    // table[2] holds the number of 4-int entries that follow the 4-int header
    private static void appendEntry(int[] table, int a, int b,
            int c, int d) {
        // Entries start after the 4-int header, so entry n sits at 4 + 4n; the array must already
        // have room.
        int offset = 4 + 4 * table[2];
        table[offset++] = a;
        table[offset++] = b;
        table[offset++] = c;
        table[offset] = d;
        table[2]++;
    }

    private static void removeEntry(int[] table, int index) {
        int offset = 4 + index * 4;
        // Later entries shift down one slot and the last 4 ints keep their old values.
        System.arraycopy(table, offset + 4,
            table, offset, table.length - (offset + 4));
        table[2]--;
    }

    private static int findEntryIndex(int[] table, int value) {
        int offset = 4;
        int index = 0;
        // The whole array is searched, including slots beyond the counted entries.
        while (offset < table.length) {
            if (table[offset + 2] == value) {
                return index;
            }
            offset += 4;
            index++;
        }
        return -1;
    }

    private int[] buildTable(int id) {
        int[] result = null;
        switch (id) {
        case 65536:
        case 131072:
            Vector vector = createItemVector();
            // Nine slots are reserved although at most seven entries are appended; the result is
            // trimmed to the count.
            int count = 9;
            if (vector != null) {
                count = 9 + vector.size();
            }
            int[] table = new int[4 + count * 4];
            table[0] = -1;
            table[1] = 5;
            table[2] = 0;
            table[3] = 0;
            boolean wide = isWideScreen();
            if (touchMode || wide) {
                if (touchMode) {
                    appendEntry(table, 0, 2, 0,
                        393218);
                } else if (wide) {
                    appendEntry(table, 13, 2, 1,
                        393218);
                }
                appendEntry(table, 40, 2, 3,
                    2359296);
            } else {
                appendEntry(table, 31, 2, 2,
                    393218);
            }
            appendEntry(table, 2, 2, 4,
                131076);
            appendEntry(table, 19, 2, 5,
                131078);
            appendEntry(table, 1, 2, 6,
                16777216);
            appendEntry(table, 10, 2, 7,
                131077);
            appendEntry(table, 9, 2, 8,
                65536);
            // Copy just the header and the appended entries.
            result = new int[4 + table[2] * 4];
            System.arraycopy(table, 0, result, 0, result.length);
            break;
        case 196608:
            count = 7;
            if (labels != null) {
                count = 7 + labels.length;
            }
            // Eight spare ints allow the two trailing entries beyond the 7 fixed slots plus
            // labels.
            table = new int[4 + count * 4 + 8];
            table[0] = 19;
            table[1] = 6;
            table[2] = 0;
            table[3] = 0;
            int slot = 0;
            if (mappedKey != -1) {
                appendEntry(table, 3, 0x102,
                        slot, 1048576);
                slot++;
            }
            if (actionKey != -1) {
                appendEntry(table, 4, 0x102,
                        slot, 1048576);
                slot++;
            }
            if (backKey != -1) {
                appendEntry(table, 5, 0x102,
                        slot, 1048576);
                slot++;
            }
            if (selected != -1) {
                appendEntry(table, 6, 0x102,
                        slot, 1048576);
                slot++;
            }
            appendEntry(table, 347, 2, slot,
                4194320);
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    // Extra labels use the last slots of flags2, so flags2 must be at least as
                    // long as labels.
                    appendEntry(table, 2000 + i,
                            0x102, flags2.length -
                            labels.length + i, 1048576);
                }
            }
            appendEntry(table, 12, 0,
                    0, 131073);
            appendEntry(table, 44, 0,
                    0, 67108864);
            result = new int[4 + table[2] * 4];
            System.arraycopy(table, 0, result, 0, result.length);
            // the last two entries stay in the array but are not counted
            result[2] -= 2;
            break;
        default:
            break;
        }

        return result;
    }

    private static Vector createItemVector() {
        return null;
    }

    private void setupOptionsMenu() {
        delay = layoutMode;
        pushPending(1,
                40, 41);
        setAnchors(12, 131074,
                   35, 2097152);
    }

    private void setupMainMenu() {
        delay = layoutMode;
        pushPending(2,
                9, 41);
        setAnchors(12, 131073,
                   35, 65536);
    }

    private void setupStartMenu() {
        pushPending(0, 2, 200);
        setAnchors(-1, 0, 35, 131073);
        startMainLoop();
    }

    private void setupPauseMenu() {
        pushPending(0, 10,
                42);
        setAnchors(-1, 0, 35, 131073);
        startMainLoop();
    }

    // Ids from 2000 on index the extra labels
    private String labelFor(int id) {
      // An id of 2000 maps to labels[0].
      if (id >= 2000) {
            return labels[id - 2000];
      }
      return getLabel(id);
   }

    private static void setPendingCommand(int command) {
        activeIndex = command;
    }

    private void processPending() {
        if (!isSoundSupported()) {
            return;
        }
        running = true;
        // A pending command starts a session only in layout mode 2 with cursor2 at 2, and the
        // cursor is cleared so it runs once.
        if (activeIndex >= 0 &&
            layoutMode == 2 &&
            cursor2 == 2) {
            cursor2 = -1;
            beginSession(activeIndex);
        }
        updateLoop();
    }

    private static void resetTiming() {
        lastPlayStamp = 0L;
        heldKeys = 0L;
    }

    private void scheduleTiming(long time) {
        // Key timing is checked only while a command is pending.
        if (activeIndex < 0) {
            return;
        }
        checkKeyState(time);
    }

    private void refreshIfReady() {
        if (isForeground) {
            redrawBuffer();
        }
    }

    private void reloadScene(GameMidlet midlet) {
        resetScene(midlet);
    }

    private void preloadScene(GameMidlet midlet) {
        reloadScene(midlet);
    }

    /**
     * Builds an indexed-colour PNG in memory and decodes it.
     * With flag 1 the data is already compressed IDAT content, otherwise it
     * is stored uncompressed; flag 4 adds a tRNS chunk.
     */
    private synchronized Image createPngImage(
       int width, int height, int bits,
       byte[] data, int dataLen,
       byte[] palette, int flags) {
        // Bytes per row, rounded up to whole bytes: 10 pixels at 4 bits give (40 + 7) >> 3 = 5.
        int rowBytes = (width * bits + 7) >> 3;
        // Uncompressed data adds one filter byte per row, so 10 rows of 5 bytes take 60 bytes;
        // compressed data is used at its given length.
        int dataSize = (flags & 1) != 0 ? dataLen : ((rowBytes + 1) * height);
        // 80 bytes cover the fixed chunks, chunk headers, CRCs, zlib framing and trailer; 13 more
        // are reserved only when the tRNS chunk is written.
        byte[] png = new byte[80 + dataSize + palette.length + ((flags & 4) != 0 ? 13 : 0)];
        // The first 29 bytes are signature, IHDR length, type and fields; width, height and bit
        // depth are patched in next.
        System.arraycopy(pngHeader, 0, png, 0, 29);
        // Width and height are written as big-endian 32-bit values whose top two bytes stay zero,
        // so dimensions above 65535 do not fit.
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bits;
        int pos = 29;
        // IHDR CRC covers its type and 13 data bytes, the 17 bytes just before position 29.
        pos = writeInt(png, pos, crc32(png, 29, 17));
        pos = writeInt(png, pos, palette.length);
        pos = writeInt(png, pos, 0x504c5445);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        // PLTE CRC covers the chunk type and palette, which end at pos.
        pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));
        if ((flags & 4) != 0) {
            System.arraycopy(pngTransChunk, 0, png, pos, 13);
            pos += 13;
        }
        if ((flags & 1) != 0) {
            pos = writeInt(png, pos, dataLen);
            pos = writeInt(png, pos, 0x49444154);
            System.arraycopy(data, 0, png, pos, dataLen);
            pos += dataLen;
            // With compressed data dataSize equals dataLen, so the CRC spans the IDAT type plus
            // the data.
            pos = writeInt(png, pos, crc32(png, pos, 4 + dataSize));
        } else {
            // IDAT length is dataSize plus the 2-byte zlib header, 5-byte stored-block header and
            // 4-byte Adler-32, 11 bytes in all.
            pos = writeInt(png, pos, dataSize + 11);
            pos = writeInt(png, pos, 0x49444154);
            // zlib header and one stored deflate block
            png[pos++] = (byte) 0x78;
            png[pos++] = (byte) 0xda;
            // Final-block flag with stored type; LEN is little-endian followed by its one's
            // complement NLEN, and a stored block holds at most 65535 bytes.
            png[pos++] = 1;
            png[pos++] = (byte) dataSize;
            png[pos++] = (byte) (dataSize >> 8);
            png[pos++] = (byte) (~dataSize);
            png[pos++] = (byte) (~dataSize >> 8);
            for (int row = 0; row < height; row++) {
                // Filter type 0 (none) starts every row.
                png[pos++] = 0;
                // Source rows are packed back to back with no padding, so data must hold rowBytes
                // * height bytes.
                System.arraycopy(data, row * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }
            // Adler-32 runs over the raw filtered rows only, which end at pos.
            pos = writeInt(png, pos, adler32(png, pos, dataSize));
            // CRC spans type (4) + zlib header (2) + block header (5) + data + Adler (4) = 15 +
            // dataSize.
            pos = writeInt(png, pos, crc32(png, pos, 15 + dataSize));
        }
        // IEND chunk with its fixed CRC closes the file.
        System.arraycopy(pngTrailer, 0, png, pos, 12);
        Image image = null;
        image = Image.createImage(png, 0, png.length);
        return image;
    }

    // Adler-32 of the len bytes that end at p_adler
    private static int adler32(byte[] data, int p_adler, int len) {
        // Adler-32 starts with s1 = 1 and s2 = 0; 65521 is the largest prime below 65536.
        int i = 1;
        int s1 = i & 0xFFFF;
        int s2 = i >> 16;
        for (int index = p_adler - len; index < p_adler; index++) {
            s1 = (s1 + (data[index] & 0XFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    // CRC-32 of the len bytes that end at p_crc
    private static int crc32(byte[] data, int p_crc, int len) {
        // Bitwise reflected CRC-32 with no lookup table, starting from all ones and inverted at
        // the end.
        int crc = -1;
        for (int n = p_crc - len; n < p_crc; n++) {
            int c = (crc ^ data[n]) & 0XFF;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crc = c ^ (crc >>> 8);
        }
        return crc ^ 0XFFFFFFFF;
    }

    /**
     * Big-endian store of value at pos; returns the position after the four bytes.
     */
    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value >> 24);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) value;
        return pos;
    }

    private void prepareScene(GameMidlet midlet) {
        preloadScene(midlet);
    }

    private void initCanvas() {
        new Object();
        frameCounter = 0;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        allocateImageBanks(2000);
        frameTable = GameMidlet.readIntArray(
                249);
    }

    /**
     * Reserves a record at the free offset kept in table[0]; the record size
     * is taken from the upper 16 bits of header.
     */
    private static int allocateSlots(int[] table, int header) {
        // table[0] is the next free offset, so records are appended and never reclaimed here.
        int first = table[0];
        int end = first;
        table[end++] = header;
        // Header 655618 reserves 10 ints and 786692 reserves 12, counting the header itself.
        for (int i = 0; i < (header >> 16) - 1; i++) {
            table[end++] = 0;
        }
        table[0] = end;
        return first;
    }

    private int addSimpleItem(int[] table, int value1,
            int value2, int value3, int value4,
            int value5, int value6, int value7) {
        int base = allocateSlots(table, 655618);
        table[base + 1] = value1;
        table[base + 2] = value2;
        table[base + 5] = value3;
        table[base + 8] = value4;
        table[base + 9] = value5;
        table[base + 7] = value6;
        table[base + 4] = value7;
        return base;
    }

    private int addTextItem(int[] table, int value1, int value2,
            int value3, int value4, int value5,
            int value6, int value7) {
        int width = 0;
        int base = allocateSlots(table, 786692);
        table[base + 1] = value1;
        table[base + 2] = value2;
        table[base + 5] = value3;
        table[base + 8] = value4;
        table[base + 7] = value5;
        if (value6 <= 0) {
            // A size of zero or less falls back to 20.
            value6 = 20;
        }
        table[base + 10] = value6;
        table[base + 4] = value7;
        // The stored width is that of the trimmed label in the current font.
        width = font.stringWidth(getLabelText(value4).trim());
        table[base + 11] = width;
        return base;
    }

    private int copyItem(int[] table, int[] source, int index) {
        int start = table[0];
        // The record length comes from the upper 16 bits of its header, as written by
        // allocateSlots.
        System.arraycopy(source, index, table,
            start, (source[index] >> 16));
        table[0] += source[index] >> 16;
        switch (source[index]) {
        case 786720:
        case 917761:
        case 917762:
            updateItemState(source[index + 6]);
            break;
        default:
            break;
        }
        return start;
    }

    private void updateItemState(int index) {
        if (index < 0) {
            return;
        }
        // Frame entries are at least 10 ints: kind, argument, extra, flags, then bank slots at 7
        // and 8 and a use count at 9.
        int kind = frameTable[index];
        int arg = frameTable[index + 1];
        int flags = frameTable[index + 3];
        // The use count rises on every call, even for entries already loaded.
        frameTable[index + 9]++;
        // bit 1 of the flags marks an entry that is already loaded
        if ((flags & 1) != 0) {
            return;
        }
        switch (kind) {
        case 655872:
            int bank = loadImageBank(arg,
                frameTable[index + 2], flags);
            // The loaded bit is set so later calls only count the use.
            frameTable[index + 3] |= 1;
            frameTable[index + 7] = bank;
            frameTable[index + 8] = bank;
            break;
        default:
            break;
        }
    }

}
