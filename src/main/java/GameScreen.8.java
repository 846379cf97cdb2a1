import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, CommandListener {

    public GameData gameData;
    public int status;
    boolean active;
    int speed = 7;
    boolean busy;
    public static int inputFlags;
    public static int pressedKeys;
    public static int releasedKeys;
    static int frameCount;
    Player[] players;
    short[] soundIds;
    boolean[] soundLoaded;
    public int[] actionTable;
    public static int[] textOffsets;
    public static int historyTop;
    public static int gameState;
    public int levelIndex;
    public int selection;
    static int pendingScreen = -1;

    static final byte[] pngHeader = {
        -119,
        80,
        78,
        71,
        13,
        10,
        26,
        10,
        0,
        0,
        0,
        13,
        73,
        72,
        68,
        82,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        8,
        3,
        0,
        0,
        0
    };

    static final byte[] pngTrailer = {
        0,
        0,
        0,
        0,
        73,
        69,
        78,
        68,
        -82,
        66,
        96,
        -126
    };

    static Font font;
    int canvasWidth;
    int canvasHeight;
    static int[] frameTable;
    long creditsTimer;
    static int[] config;
    static int bgColor;
    static final int[] DATA_CONFIG = {3, 321, 3, 4, 326, 3, 6, 335, 3, 7, 339, 3, 8, 343, 3};

    int hudPositions[];

    static int drawList[];

    static int bestLap;

    static int bestRecordBuffer[];
    static int rankIconsA[];

    static int scrollLimit;
    static int backdropIndex;
    static int buttonWidth;
    static int buttonGap;

    static int rankTroughB;
    static int lineHeight;

    static int cursorSprite;
    static int finishSprite;
    static int menuPress;

    static int layoutTable[];

    int[] dataBuffer;
    int framePtr;
    int layoutMode;
    int dataOffsetI;
    int dataOffsetJ;
    int dataOffsetK;
    int dataOffsetL;
    int dataOffsetM;
    int backgroundRow;
    int cursorRow2;
    int cursorRow;
    int dataOffsetQ;
    int[] dataTable;
    int inputCursor;
    int inputColor;
    int labelColumn;
    int dataOffsetS;
    static int dataOffsetR;

    // Fills the draw list with the items of the given screen, laid out from the action table.
    private void buildLayout(int screen, int actions[]) {
        // Cleared first; only the 52/220 branch of the list layout, screen 104 and screen 200 set
        // it again, so every other screen leaves it null.
        dataBuffer = null;
        // The action table holds a title label id, a flags word, an item count and the initially
        // selected item, then four ints per item starting at index 4.
        int flags = actions[1];
        int count = actions[2];
        // n is reused below; case 100 reads the value left in it
        int n;
        if ((n = actions[0]) > 0) {
            getLabelText(n);
        }
        framePtr = 0;
        levelIndex = 0;
        actionTable = actions;
        // Bit 0x10000 in the flags, or screen 0x10000 or 0x20000, selects the horizontal row
        // layout; everything else gets the vertical list layout.
        if ((flags & 0x10000) == 0 && screen != 0x10000 && screen != 0x20000) {
            layoutMode = 1;
        } else {
            layoutMode = 0;
        }
        switch (layoutMode) {
            case 0: // '\0'
                {
                    // The list is emptied from offset 0 here, unlike the screen cases below, which
                    // cut it back only to dataOffsetQ and keep the shared frame.
                    releaseObjectList(drawList, 0, false);
                    // When busy, one sprite column is stacked down the screen, advancing by the
                    // height held in the high 16 bits of a frame entry, in place of a flat fill.
                    if (busy) {
                        int i2 = addSimpleObject(drawList, 0, 0);
                        int k = 0;
                        // A zero height in frameTable[465] would never advance k, so that entry
                        // must hold a positive height in its upper half.
                        while (k < canvasHeight) {
                            addLinkedObject(drawList, 0, k, i2, 461, 0xe0001, 1);
                            k += frameTable[465] >> 16;
                        }
                    } else {
                        addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
                        addTypedObject(drawList, bgColor, 0xe0001, 1);
                    }
                    // The footer sprite sits flush with the bottom edge: its height comes from the
                    // upper 16 bits of frameTable[215].
                    addLinkedObject(drawList, 0, canvasHeight - (frameTable[215] >> 16), 0, 211, 0xe0001, 1);
                    addTypedObject(drawList, 121, 0xe0002, 33);
                    dataOffsetI = addTypedObject(drawList, 131, 0xe0001, 1);
                    // Centres the bar horizontally and keeps its width in dataOffsetK; mode 1
                    // reuses that width to centre the cursor on plain items.
                    drawList[dataOffsetI + 1] = ((canvasWidth - (dataOffsetK = drawList[dataOffsetI + 10])) >> 1);

                    dataOffsetJ = drawList[0];
                    cursorRow = lineHeight;
                    // Vertical offset that centres one text line in the bar; for example a bar 24
                    // high with lineHeight 12 gives 6.
                    cursorRow = (drawList[dataOffsetI + 11] - cursorRow) >> 1;
                    int x = 0;
                    int y = cursorRow;
                    dataOffsetL = dataOffsetJ;
                    // Items are laid out left to right; each label is shifted right by half its
                    // width, and the next x starts past it with a 20 pixel gap.
                    for (int k = 0; k < count * 4; k += 4) {
                        dataOffsetM = addTextItem(drawList, x, y, 0, actionTable[4 + k + 0], 0, 17, 1);
                        drawList[dataOffsetM + 1] += (drawList[dataOffsetM + 11] >> 1);
                        x = drawList[dataOffsetM + 1] + (drawList[dataOffsetM + 11] >> 1);
                        x += 20;
                    }

                    // Everything added after this offset belongs to the screen case below;
                    // releaseObjectList(drawList, dataOffsetQ, ...) cuts back to it.
                    dataOffsetQ = drawList[0];
                    // The first item whose flags have bit 2 set becomes the selection; if none has
                    // it, levelIndex stays 0.
                    for (n = 0; n < count; n++) {
                        if ((actionTable[4 + (n << 2) + 1] & 2) != 0) {
                            levelIndex = n;
                            break;
                        }
                    }

                    break;
                }

            case 1: // '\001'
                {
                    releaseObjectList(drawList, 0, false);
                    if (busy) {
                        int i = addSimpleObject(drawList, 0, 0);
                        for (int k = 0; k < canvasHeight; k += (frameTable[465] >> 16)) {
                            addLinkedObject(drawList, 0, k, i, 461, 0xe0001, 1);
                        }
                    } else {
                        addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
                        addTypedObject(drawList, bgColor, 0xe0001, 1);
                    }
                    addLinkedObject(drawList, 0, canvasHeight - (frameTable[215] >> 16), 0, 211, 0xe0001, 1);
                    int header = addTypedObject(drawList, 121, 0xe0002, 33);

                    // Title-bar height; case 100 centres its own title in this height through n.
                    n = drawList[header + 11];

                    if (actionTable[0] > 0) {
                        addTextItem(drawList, canvasWidth >> 1, (n - lineHeight) >> 1, 0, actionTable[0], 0, 17, 1);
                    }

                    dataOffsetQ = drawList[0];

                    // With no items there is nothing to select, so dataTable stays null and no
                    // cursor is built.
                    if (count <= 0) {
                        levelIndex = 0;
                        dataTable = null;
                        break;
                    }

                    dataTable = new int[count];
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    // The cursor sprite is centred using the width held in the low 16 bits of
                    // frameTable[135].
                    cursorRow2 = addLinkedObject(drawList, (canvasWidth - (frameTable[135] & 0xffff)) >> 1, 0, backgroundRow, 131, 0xe0001, 1);

                    int maxColW = 0;
                    int maxCornW = 0;
                    // First pass: the widest label and the widest value text among toggle (0x100)
                    // and choice (0x200) items, used to size the two columns.
                    for (int i1 = 0; i1 < count * 4; i1 += 4) {
                        if ((actionTable[4 + i1 + 1] & 0x200) != 0) {
                            int w1;
                            if ((w1 = font.stringWidth(getLabelText(actionTable[4 + i1 + 0]))) > maxColW) {
                                maxColW = w1;
                            }

                            // A choice item keeps its DATA_CONFIG offset in the upper 16 bits of
                            // its flags; each entry is three ints: config slot, first label id,
                            // label count.
                            int k3 = actionTable[4 + i1 + 1] >> 16;
                            int k4 = DATA_CONFIG[k3 + 2];
                            int l4 = DATA_CONFIG[k3 + 1];

                            // Walks every label the choice can show, so the value column fits the
                            // widest of them.
                            for (int i5 = l4 + k4; l4 < i5; l4++) {
                                if ((w1 = font.stringWidth(getLabelText(l4))) > maxCornW) {
                                    maxCornW = w1;
                                }
                            }
                        } else if ((actionTable[4 + i1 + 1] & 0x100) != 0) {
                            int w1;
                            if ((w1 = font.stringWidth(getLabelText(actionTable[4 + i1 + 0]))) > maxColW) {
                                maxColW = w1;
                            }
                            // Toggle items are measured against label 209, the label shown when
                            // the option is not set.
                            if ((w1 = font.stringWidth(getLabelText(209))) > maxCornW) {
                                maxCornW = w1;
                            }
                        }
                    }

                    int k1 = font.charWidth('M');
                    // Centres label column plus value column, with one 'M' width as the gap
                    // between them.
                    labelColumn = (canvasWidth - (maxColW + maxCornW + k1)) >> 1;
                    dataOffsetS = labelColumn + maxColW + k1;
                    int y = 0;

                    // These states also draw a 3D track preview and leave six rows of space for it
                    // beneath the list.
                    if (gameState == 52 || gameState == 220) {
                        releaseResources();
                        resetState();
                        setBuffer(drawList, 448);
                        setPosition(0, 0, -32768);
                        // A failed scene load is ignored, and the track points are built from
                        // whatever state the loader left.
                        try {
                            loadSceneData(layoutTable[(config[2] * 35) + 0x00], layoutTable[(config[2] * 35) + 0x01]);
                        } catch (Exception ex) {
                        }
                        dataBuffer = buildTrackPoints();
                        scrollLimit = 171;
                        int l1 = rankTroughB + lineHeight + 2;
                        y = canvasHeight - rankTroughB - (lineHeight + 2) * 6;
                        // The preview is centred vertically between the top of the list and the
                        // start of the six reserved rows.
                        setOrigin(canvasWidth >> 1, l1 + ((y - l1) >> 1));
                        rotateCamera(-32768, 0, 0);
                        // State 52 adds a three-column header row at the current y before the
                        // items.
                        if (gameState == 52) {
                            int i3 = font.stringWidth(getLabelText(211)) + 2;
                            int k3 = font.stringWidth(getLabelText(1020)) + 2 + 2;
                            // The measured width is discarded; the third header column's position
                            // needs only the first two widths.
                            font.stringWidth(getLabelText(1040));
                            addTextItem(drawList, labelColumn, y, backgroundRow, 211, 61373, 20, 1);
                            addTextItem(drawList, labelColumn + i3, y, backgroundRow, 1020, 61373, 20, 1);
                            addTextItem(drawList, (labelColumn + i3) + k3, y, backgroundRow, 1040, 61373, 20, 1);
                            y += lineHeight + 2;
                        }
                    }

                    int windowSize = 0;
                    // Second pass: the widest single line among selectable items; plain items with
                    // flags exactly 2 count as well.
                    for (int i1 = 0; i1 < count * 4; i1 += 4) {
                        int k2 = 0;
                        if ((actionTable[4 + i1 + 1] & 0x300) == 0 && actionTable[4 + i1 + 1] != 2) {
                            continue;
                        }

                        // This compares an array index with 347, so it skips only the item whose
                        // label id sits at index 347 of the action table.
                        if ((4 + i1 + 0) == 347) {
                            continue;
                        }

                        String s = getLabelText(actionTable[4 + i1 + 0]);
                        String s1 = longestLine(s);
                        if ((k2 = font.stringWidth(s1)) > windowSize) {
                            windowSize = k2;
                        }
                    }

                    // A quarter of the free width becomes the left margin; this overrides the
                    // centred labelColumn from the first pass.
                    int colSpace = (canvasWidth - (windowSize + maxCornW + 2)) >> 2;
                    dataOffsetS = colSpace + windowSize + font.charWidth('M');

                    int x = canvasWidth >> 1;
                    labelColumn = colSpace;

                    for (n = 0; n < count * 4; n += 4) {
                        int sh = lineHeight + 2;

                        if ((actionTable[4 + n + 1] & 256) != 0) {
                            addTextItem(drawList, labelColumn, y, backgroundRow, actionTable[4 + n + 0], 0xffffff, 0, 1);
                            int dataPtr1 = 209;
                            // A set option shows label 208 in place of 209.
                            if (isOptionSet(actionTable[4 + n + 2])) {
                                dataPtr1--;
                            }
                            dataTable[n >> 2] = addTextItem(drawList, dataOffsetS, y, backgroundRow, dataPtr1, 0xffffff, 0, 1);
                        } else if ((actionTable[4 + n + 1] & 0x200) != 0) {
                            // A choice row grows to fit its multi-line label, and its value is
                            // centred vertically within that height.
                            sh = (lineHeight + 2) * countLines(getLabelText(actionTable[4 + n + 0])) + 2;
                            addTextItem(drawList, colSpace, y, backgroundRow, actionTable[4 + n + 0], 0xffffff, 0, 1);
                            int j = actionTable[4 + n + 1] >> 16;
                            int valueY = y + ((sh - (lineHeight + 2) - 2) >> 1);
                            // The value label is the choice's first label id plus the current
                            // value in its config slot.
                            int idx = DATA_CONFIG[j + 1] + config[DATA_CONFIG[j + 0]];
                            dataTable[n >> 2] = addTextItem(drawList, dataOffsetS, valueY, backgroundRow, idx, 0xffffff, 0, 1);
                        } else {
                            dataTable[n >> 2] = addTextItem(drawList, x, y, backgroundRow, actionTable[4 + n + 0], 0xffffff, 17, 1);
                        }

                        y += sh;
                    }

                    // The initial selection is taken from the action table as is; it must lie
                    // below count, or dataTable[levelIndex] fails.
                    levelIndex = actionTable[3];
                    // The cursor top is placed cursorRow pixels above the selected item's y.
                    drawList[cursorRow2 + 2] = drawList[dataTable[levelIndex] + 2] - cursorRow;
                    // Toggle and choice rows align the cursor with the item's x; other rows centre
                    // the cursor across the bar.
                    if ((actionTable[4 + (levelIndex << 2) + 1] & 0x300) != 0) {
                        drawList[cursorRow2 + 1] = drawList[dataTable[levelIndex] + 1];
                        break;
                    }
                    drawList[cursorRow2 + 1] = ((canvasWidth - dataOffsetK) >> 1);

                    break;
                }

            default:
                break;
        }

        switch (screen) {
            case 92: // '\\'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);

                    // Screens 92, 96 and 100 share a seven-row table: a header bar, six rows each
                    // showing a config value or index pair, then two framed columns drawn over
                    // them.
                    if (config[24] == 6) {
                        setAnchors(-1, 0, 329, 0x2000000);
                    } else {
                        setAnchors(12, 0x2000000, -1, 0);
                    }

                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    int k = buttonWidth + buttonGap;
                    int l = (lineHeight + 2) * 7;
                    backdropIndex = addSimpleObject(drawList, (canvasWidth - k) >> 1, rankTroughB);
                    //set.background
                    addSimpleItem(drawList, 0, 0, backdropIndex, buttonWidth + buttonGap, lineHeight + 2, 29530, 1);
                    // Marks where the six rows begin, so that other code can find the row items.
                    dataOffsetR = drawList[0];
                    //set.list
                    int y = lineHeight + 2 + 2;
                    for (int i = 0; i < 6; i++) {
                        addSimpleItem(drawList, 0, y, backdropIndex, buttonGap + buttonWidth, lineHeight, 1065257, 1);
                        addTextItem(drawList, 2, y, backdropIndex, 420 + config[25 + i], 0xffffff, 0, 1);
                        addTextItem(drawList, 2 + buttonWidth, y, backdropIndex, 1006 + config[25 + i], 0xffffff, 0, 1);
                        y += lineHeight + 2;
                    }
                    //menu.background
                    addSimpleItem(drawList, 0, 0, backdropIndex, buttonWidth, l, 29530, 3);
                    addSimpleItem(drawList, buttonWidth, 0, backdropIndex, buttonGap, l, 29530, 3);
                    addTextItem(drawList, 2, 1, backdropIndex, 426, 0xffffff, 0, 1);
                    addTextItem(drawList, buttonWidth + 2, 1, backdropIndex, 427, 0xffffff, 0, 1);

                    break;
                }

            case 96: // '`'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);

                    setAnchors(12, 0x4000c8, 331, 0x20002);

                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    int k = buttonWidth + buttonGap;
                    int l = (lineHeight + 2) * 7;
                    backdropIndex = addSimpleObject(drawList, (canvasWidth - k) >> 1, rankTroughB);
                    //set.background
                    addSimpleItem(drawList, 0, 0, backdropIndex, buttonWidth + buttonGap, lineHeight + 2, 29530, 1);
                    dataOffsetR = drawList[0];
                    //set.list
                    int y = lineHeight + 2 + 2;
                    for (int i = 0; i < 6; i++) {
                        addSimpleItem(drawList, 0, y, backdropIndex, buttonGap + buttonWidth, lineHeight, 1065257, 1);
                        addTextItem(drawList, 2, y, backdropIndex, 420 + config[40 + i], 0xffffff, 0, 1);
                        addTextItem(drawList, 2 + buttonWidth, y, backdropIndex, 1000 + config[40 + i], 0xffffff, 0, 1);
                        y += lineHeight + 2;
                    }
                    //menu.background
                    addSimpleItem(drawList, 0, 0, backdropIndex, buttonWidth, l, 29530, 3);
                    addSimpleItem(drawList, buttonWidth, 0, backdropIndex, buttonGap, l, 29530, 3);
                    addTextItem(drawList, 2, 1, backdropIndex, 426, 0xffffff, 0, 1);
                    addTextItem(drawList, buttonWidth + 2, 1, backdropIndex, 428, 0xffffff, 0, 1);
                    break;
                }

            case 100: // 'd'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);

                    if (config[0] == 5) {
                        setAnchors(-1, 0, 329, 0x2000000);
                    } else if (bestRecordBuffer != null) {
                        setAnchors(12, 0x2000000, 212, 0x4001000c);
                    } else {
                        setAnchors(12, 0x2000000, -1, 0);
                    }

                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    //set.titlebar
                    addTextItem(drawList, canvasWidth >> 1, (n - lineHeight) >> 1, 0, 403 + (config[2] << 1), 0, 17, 1);

                    int k = buttonWidth + buttonGap;
                    int l = (lineHeight + 2) * 7;
                    backdropIndex = addSimpleObject(drawList, (canvasWidth - k) >> 1, rankTroughB);
                    //set.background
                    addSimpleItem(drawList, 0, 0, backdropIndex, buttonWidth + buttonGap, lineHeight + 2, 29530, 1);
                    dataOffsetR = drawList[0];
                    //set.list
                    int y = lineHeight + 2 + 2;
                    for (int i = 0; i < 6; i++) {
                        addSimpleItem(drawList, 0, y, backdropIndex, buttonGap + buttonWidth, lineHeight, 1065257, 1);
                        addTextItem(drawList, 2, y, backdropIndex, 1020 + i, 0xffffff, 0, 1);
                        addTextItem(drawList, 2 + buttonWidth, y, backdropIndex, 1040 + i, 0xffffff, 0, 1);
                        y += lineHeight + 2;
                    }
                    //menu.background
                    addSimpleItem(drawList, 0, 0, backdropIndex, buttonWidth, l, 29530, 3);
                    addSimpleItem(drawList, buttonWidth, 0, backdropIndex, buttonGap, l, 29530, 3);
                    addTextItem(drawList, 2, 1, backdropIndex, 603, 0xffffff, 0, 1);
                    addTextItem(drawList, buttonWidth + 2, 1, backdropIndex, 428, 0xffffff, 0, 1);
                    break;
                }

            case 104: // 'h'
                {
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);

                    int k = countLines(getLabelText(312));
                    int l = countLines(getLabelText(313));

                    // Height of the two instruction texts; the 3D rotation preview and the input
                    // row are placed beneath them.
                    int xTemp = (lineHeight + 2) * (k + l);

                    releaseResources();
                    resetState();
                    setBuffer(drawList, 448);
                    setPosition(0, 0, -32768);
                    dataBuffer = buildRotationTable();
                    scrollLimit = 181;
                    setOrigin(canvasWidth >> 1, xTemp + drawList[backgroundRow + 2]);
                    setCameraAngles(61440 << 2, 0);
                    // Projected offsets of two points above and below the model; they shift the
                    // origin so the model sits tidily and the arrow sprite goes at the lower
                    // point.
                    int s = measureOffset(8, 0, 0, 0x100000);
                    int r = measureOffset(8, 0, 0, -0x100000);
                    int markerH = frameTable[185] >> 16;
                    int arrowH = frameTable[225] >> 16;
                    xTemp -= s - (markerH >> 2);
                    setOrigin(canvasWidth >> 1, xTemp + drawList[backgroundRow + 2]);
                    addLinkedObject(drawList, (canvasWidth >> 1) - ((frameTable[225] & 0xffff) >> 1), xTemp + r - (arrowH >> 1), backgroundRow, 221, 0xe0001, 1);

                    xTemp -= (lineHeight >> 2);
                    // Three input slots, each two 'x' widths apart and centred around mid-screen;
                    // the red frame at cursorRow2 marks slot 0.
                    s = (canvasWidth >> 1) - (font.charWidth('x') << 1);
                    addTextItem(drawList, s, xTemp, backgroundRow, 900, 0xffffff, 17, 1);
                    s += font.charWidth('x') << 1;
                    addTextItem(drawList, s, xTemp, backgroundRow, 900, 0xffffff, 17, 1);
                    s += font.charWidth('x') << 1;
                    addTextItem(drawList, s, xTemp, backgroundRow, 900, 0xffffff, 17, 1);
                    // The result is discarded and has no effect on the layout.
                    font.charWidth('x');

                    inputCursor = 0;
                    inputColor = 0x414141;
                    s = (canvasWidth >> 1) - (font.charWidth('x') << 1);
                    cursorRow2 = addSimpleItem(drawList, s - font.charWidth('x'), xTemp - 2, backgroundRow, font.charWidth('x') << 1, lineHeight + 4, 0xff0000, 3);

                    addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 312, 0xffffff, 17, 1);
                    int temp1 = (lineHeight + 2) * k;
                    // The second instruction text shows only when config[0] is 5.
                    if (config[0] == 5) {
                        addTextItem(drawList, canvasWidth >> 1, temp1, backgroundRow, 313, 0xffffff, 17, 1);
                    }
                    setAnchors(-1, 0, -1, 0);
                    break;
                }

            case 108: // 'l'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 400, 0xffffff, 17, 1);
                    int y = lineHeight + 8;
                    int z = addLinkedObject(drawList, 0, y, backgroundRow, 21, 0xe0001, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    menuPress = z2 = addLinkedObject(drawList, 0, y, backgroundRow, 31, 0xe0001, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    cursorSprite = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), backgroundRow, 201, 0xe0001, 0);
                    break;
                }

            case 124: // '|'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 430, 0xffffff, 17, 1);
                    int k = lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, k, backgroundRow, 404, 0xffffff, 17, 1);
                    int y = k + (lineHeight + 8);
                    int z = addLinkedObject(drawList, 0, y, backgroundRow, 41, 0xe0001, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    menuPress = z2 = addLinkedObject(drawList, 0, y, backgroundRow, 71, 0xe0001, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    cursorSprite = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), backgroundRow, 201, 0xe0001, 0);
                    break;
                }

            case 136: // '\210'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 430, 0xffffff, 17, 1);
                    int k = lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, k, backgroundRow, 408, 0xffffff, 17, 1);
                    int y = k + (lineHeight + 8);
                    int z = addLinkedObject(drawList, 0, y, backgroundRow, 51, 0xe0001, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    menuPress = z2 = addLinkedObject(drawList, 0, y, backgroundRow, 81, 0xe0001, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    cursorSprite = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), backgroundRow, 201, 0xe0001, 0);
                    break;
                }

            case 152: // '\230'
                {
                    releaseObjectList(drawList, dataOffsetQ, false);
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 430, 0xffffff, 17, 1);
                    int k = lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, k, backgroundRow, 412, 0xffffff, 17, 1);
                    int y = k + (lineHeight + 8);
                    int z = addLinkedObject(drawList, 0, y, backgroundRow, 61, 0xe0001, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    menuPress = z2 = addLinkedObject(drawList, 0, y, backgroundRow, 91, 0xe0001, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    cursorSprite = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), backgroundRow, 201, 0xe0001, 0);
                    break;
                }

            case 164: // '\244'
                {
                    setAnchors(210, 0x40040000, 44, 0x4000000);
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 600, 0xffffff, 17, 1);
                    int k = (lineHeight + 2) * countLines(getLabelText(600)) + lineHeight - 2;
                    // Three save slots; hudPositions records each slot's value, or 0 when
                    // loadState fails.
                    for (int i = 0; i < 3; i++) {
                        addSimpleItem(drawList, 10, k - 2, backgroundRow, canvasWidth - 20, lineHeight + 4, 44444, 3);
                        if (loadState(i)) {
                            hudPositions[i] = config[0x25];
                            addTextItem(drawList, 12, k, backgroundRow, i + 1050, 0xffffff, 0, 1);
                            addTextItem(drawList, canvasWidth - 12, k, backgroundRow, config[0x17] + 700, 0xffffff, 24, 1);
                        } else {
                            hudPositions[i] = 0;
                            addTextItem(drawList, 12, k, backgroundRow, i + 1050, 0xffffff, 0, 1);
                            addTextItem(drawList, canvasWidth - 12, k, backgroundRow, 712, 0xffffff, 24, 1);
                        }
                        k += lineHeight << 1;
                    }
                    break;
                }

            case 184: // '\270'
                {
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    int z = addLinkedObject(drawList, 0, 0, backgroundRow, 21, 0xe0001, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2 = addLinkedObject(drawList, 0, 0, backgroundRow, 31, 0xe0001, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    // Frame number of the second sprite taken from config[0x17] / 4, which matches
                    // the label id 400 + config[0x17] / 4 below.
                    drawList[z2 + 7] = config[0x17] >> 2;
                    int k = drawList[z2 + 11] + 8;
                    addTextItem(drawList, canvasWidth >> 1, k, backgroundRow, 400 + (config[0x17] >> 2), 0xffffff, 17, 1);
                    break;
                }

            case 200: // '\310'
                {
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 700 + config[0x17], 0xffffff, 17, 1);
                    int k = lineHeight + 4;

                    releaseResources();
                    resetState();
                    setBuffer(drawList, 448);
                    setPosition(0, 0, -32768);
                    try {
                        loadSceneData(layoutTable[(config[2] * 35) + 0x00], layoutTable[(config[2] * 35) + 0x01]);
                    } catch (Exception ex) {
                    }
                    dataBuffer = buildTrackPoints();
                    scrollLimit = 171;

                    // Preview origin sits midway between a point 30 pixels under the title and the
                    // label placed at l2.
                    int l1 = 30 + k + lineHeight + 4;
                    int l2 = k + ((canvasHeight - 30) >> 1);

                    setOrigin(canvasWidth >> 1, l1 + ((l2 - l1) >> 1));
                    rotateCamera(-32768, 0, 0);

                    // layoutTable rows are 35 ints wide; the row comes from config[0x17] / 2, and
                    // column 0x1b holds a label id, one less than the id shown.
                    int idx = (config[0x17] >> 1) * 35;
                    addTextItem(drawList, canvasWidth >> 1, l2, backgroundRow, layoutTable[idx + 0x1b] + 1, 0xffffff, 17, 1);
                    int y = l2 + lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, y, backgroundRow, 321 + config[3], 0xffffff, 17, 1);
                    setAnchors(12, 0x2000000, 44, 0x4000000);
                    break;
                }

            case 220: // '\334'
                {
                    setAnchors(-1, 0, 44, 0x4000000);
                    backgroundRow = addSimpleObject(drawList, 0, rankTroughB);
                    addTextItem(drawList, canvasWidth >> 1, 0, backgroundRow, 720, 0xffffff, 17, 1);
                    int k = lineHeight + 8;
                    int sprite = layoutTable[config[2] * 35 + 3];
                    int w = frameTable[sprite + 4] & 0xffff;
                    int x = (canvasWidth - w) >> 1;
                    addLinkedObject(drawList, x, k + 2 + 4, backgroundRow, sprite, 0xe0001, 1);
                    // A frame 4 pixels larger on each side is drawn around the sprite.
                    addSimpleItem(drawList, x - 4, k + 2, backgroundRow, (frameTable[sprite + 4] & 0xffff) + 8, (frameTable[sprite + 4] >> 16) + 8, 0xffffff, 3);
                    int y = k + (frameTable[sprite + 4] >> 16);
                    y += 14;
                    int idx = (config[0x17] >> 1) * 35;
                    addTextItem(drawList, canvasWidth >> 1, y, backgroundRow, layoutTable[idx + 0x1b] + 1, 0xffffff, 17, 1);
                    break;
                }

            default:
                break;
        }

        // Runs only for the first screen of a history, and not while busy; historyTop is set to 1
        // so that it does not repeat.
        if (historyTop <= 0 && !busy) {
            if (config[0] == 3 && screen != 0xa4) {
                processAction(8, 0);
                historyTop = 1;
            } else if (config[0] == 5) {
                playSoundLoop(1, 238, 1, false);
                // The bestLap test does not depend on i, so the loop either returns on its first
                // pass or falls through.
                for (int i = 0; i < 6; i++) {
                    if (bestLap > 0 && bestLap < rankIconsA[6 + i]) {
                        dispatchInput(104, 0, false);
                        historyTop = 1;
                        // Returning here skips the timer and frame-time reset at the end of the
                        // method.
                        return;
                    }
                }
                dispatchInput(0x64, 0, false);
                historyTop = 1;
            } else {
                playSoundLoop(1, 237, 1, false);
            }
        }
        // Ordinary exits reset the timer and frame time so the new screen starts its timing from
        // zero.
        creditsTimer = 0L;
        resetFrameTime();
    }
}
