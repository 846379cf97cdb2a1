import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that builds the race scene and HUD in flat int item lists (drawList, spriteBuffer)
 * and tears them down again; one loading screen is shown meanwhile.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public GameMidlet midlet;
    public int mode;
    boolean paused;
    int delay = 7;
    boolean compact;
    public static int cellWidth;
    public static int cellHeight;
    public static int cursorBaseY;
    public static int bestRank;
    public static int buttonY;
    public static int cursorColor;
    static int cursorFrame;
    Command backCommand2;
    public int mode2;
    public int pendingCommandB;
    public int fireKey;
    long deadline;
    public static boolean isForeground;
    int cursor2;
    static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };
    Player[] players;
    int[] animFrames;
    int playerCapacity;
    public int[] actionTable;
    public int levelIndex;
    public int leftIcon;
    public int gridSize;
    static int activeIndex = -1;
    static final byte[] pngTrailer = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    int canvasWidth;
    int canvasHeight;
    static int[] frameTable;
    static int clipMax;
    static int clipMargin;
    static int tileRows;
    static int carLateral;
    static int bufferStart;
    static byte[] trackData;
    static int objectListSize;
    static int dataOffset;
    static int posYAcc;
    static int countdownValue;
    static int posX;
    static int posY;
    static int posZ;
    static int accumX;
    static int accelAcc;
    static boolean isLoaded = false;
    long creditsTimer;
    public int cameraHeight;
    static int[] config;
    static int[] hudColorsJ;
    static int bgColor;
    static int[] activeBuffer;
    static int[] spriteBuffer;
    static int[] drawList;
    static int bestTime;
    static int lapTarget;
    static int checkpointIndex;
    static int[] itemList;
    static int[] bestRecordBuffer;
    static int itemCount;
    static int[] lapTimes;
    static int[] lapIds;
    static int buttonSpriteA;
    static int buttonSpriteB;
    static int buttonSpriteC;
    static int buttonSpriteD;
    static int brakeSprite;
    static int buttonSpriteF;
    static int rankWobble;
    static int panelSprite;
    static int bestTimerSprite;
    static int highlightSprite;
    static int iconSprite;
    static int rankDrift;
    static int scrollLimit;
    static int arrowSprite;
    static int bottomBarSprite;
    static int gearSprite;
    static int bannerSprite;
    static int flagSprite;
    static int bannerSprite2;
    static int counterSprite;
    static int logoSprite;
    static int dashSprite;
    static int lineHeight;
    static int carCount = 0;
    static int rankLevelD;
    static int firstSprite;
    static int[] menuColorsA;
    static int[] menuColorsB;
    static int[] menuColorsC;
    static int lastSlot = 0;
    static int finishSprite;
    static int[] layoutTable;
    static int marginTop;
    static int marginLeft;
    static int marginRight;
    static int lastDelta;
    static int cameraScrollX;
    static int cameraScrollY;
    static int menuIndexD;
    static int frameCounter2 = 0;
    int[] dataBuffer;
    static int dataCountC;

    /**
     * Advances the loading indicator, with scale as progress out of 256. With count > 0 it touches
     * the first scale*count/256 records of 14 ints from start, e.g. count 20 and scale 128 touch
     * 10 records. With count 0 it sets the width of the bar item at start to bestRank*scale/256. A
     * start of 0 or less changes nothing in drawList, but the timer reset and refresh still run.
     */
    private void scaleFrames(int start, int count, int scale) {
        int index = start;
        try {
            if (start > 0) {
                if (count > 0) {
                    int limit = scale * count >> 8;
                    int step = 0;
                    while (step < limit) {
                        // Only raises field 7 to 7 when it is below 6, so a record already at 6 or
                        // above is left as it is.
                        if (drawList[index + 7] < 6) {
                            drawList[index + 7] = 7;
                        }
                        step++;
                        index += 14;
                    }
                } else {
                    drawList[start + 8] = bestRank * scale >> 8;
                }
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        // Runs on every call, even when the try failed, so each progress step also resets frame
        // timing and repaints.
        creditsTimer = 0L;
        resetFrameTime();
        refreshIfReady();
    }

    /**
     * Builds the scene for config[1] (kind) and the track config[2]. Each track owns 35
     * consecutive ints of layoutTable starting at config[2]*35, and config[3] picks a variant
     * inside that record.
     */
    private void buildScene() {
        int kind = config[1];
        frameCounter2 = 0;
        // The base of the track's 35-int record in layoutTable; every later layoutTable read is
        // relative to it.
        dataCountC = config[2] * 35;
        lapTimes = new int[6];
        lapIds = new int[6];
        // Buffers left from a previous race are freed before new ones are made.
        if (bestRecordBuffer != null) {
            releaseBuffers();
        }
        releaseObjectList(drawList, 0, false);
        for (int k2 = 0; k2 < hudColorsJ.length; k2++) {
            tickObject(hudColorsJ[k2], true);
        }
        restartPlayers();
        addSimpleObject(drawList, 0, 0, 0, canvasWidth, canvasHeight, 1024, 1);
        activeBuffer = drawList;
        int idx = 0;
        int slot = 0;
        int slotCount = 0;
        // With start 0 this only resets timing and repaints, so the black screen appears before
        // the slow loading.
        scaleFrames(0, 0, 1);
        if (kind != 5) {
            // The loading panel covers two text lines plus 8 pixels at the bottom of the screen.
            int top = canvasHeight - (lineHeight << 1) - 8;
            // Band height is chosen so at most about 16 bands fill the panel. The +1 keeps the
            // step positive when the panel is shorter than 16 pixels.
            int step = 1 + (canvasHeight - top >> 4);
            int grad = 0;
            for (int y = top; y < canvasHeight; y += step) {
                addSimpleObject(drawList, 0, y, 0, canvasWidth, step, grad, 1);
                // Each band adds the same constant to the fill color, giving a stepped gradient.
                grad += 790028;
            }
            int yPos = 0;
            addTextItem(drawList, canvasWidth >> 1, top, 0, 204, 16777215, 17, 1);
            int y2 = top + (lineHeight + 2 + 2);
            addTextItem(drawList, canvasWidth >> 1, y2, 0, 1053, 0, 17, 1);
            releaseResources();
            resetState();
            setBuffer(drawList, 448);
            setPosition(0, 0, -32768);
            try {
                // Track preview data; a failure here is ignored and the preview is simply missing.
                loadSceneData(
                    layoutTable[config[2] * 35 + 0],
                    layoutTable[config[2] * 35 + 1]);
            } catch (Exception ex) {
            }
            dataBuffer = buildTrackPoints();
            scrollLimit = 171;
            setOrigin(canvasWidth >> 1, y2 >> 1);
            rotateCamera(65536, 0, 0);
            applyAnimation(dataBuffer, 9, 171);
            slot = bufferStart;
            // An item of this type at bufferStart is a header whose length is at field 7. The bar
            // then starts after it.
            if (drawList[slot] == 327936) {
                slot += drawList[slot + 7];
            }
            // Four ints per point, so this counts the preview points the progress bar walks over.
            slotCount = dataBuffer.length >> 2;
            dataBuffer = null;
        }
        spriteBuffer = new int[4000];
        releaseObjectList(spriteBuffer, 0, false);
        // Kind 5 shows a prompt and blocks until one of two keys is pressed or the app leaves the
        // foreground. Polling sleeps 100 ms per turn.
        if (kind == 5) {
            dashSprite = addSimpleItem(drawList, 0, 0, 0, 11, 917761, 1);
            int top = canvasHeight - drawList[dashSprite + 11] >> 1;
            drawList[dashSprite + 2] = top;
            drawList[dashSprite + 1] = canvasWidth - drawList[dashSprite + 10] >> 1;
            int y3 = top + (drawList[dashSprite + 11] + 2);
            int first = drawList[0];
            addSimpleItem(drawList, 0, canvasHeight - (frameTable[215] >> 16), 0, 211, 917761, 1);
            addTextItem(drawList, canvasWidth >> 1, y3, 0, 214, 10282974, 17, 257);
            addTextItem(drawList, 2, canvasHeight - lineHeight, y3, 222, 16777215, 20, 257);
            addTextItem(drawList, canvasWidth - 2, canvasHeight - lineHeight, y3, 221, 16777215, 24, 257);
            resetTiming();
            do {
                long keys = takePressedKeys();
                refreshIfReady();
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                // The first key answers yes for each pending selection (mode2, pendingCommandB)
                // that is not negative; the second key below answers no.
                if ((keys & 0x4000L) != 0L) {
                    if (mode2 >= 0) {
                        selectItem(mode2, true);
                    }
                    if (pendingCommandB >= 0) {
                        selectItem(pendingCommandB, true);
                    }
                    break;
                } else if ((keys & 0x8000L) != 0L) {
                    if (mode2 >= 0) {
                        selectItem(mode2, false);
                    }
                    if (pendingCommandB >= 0) {
                        selectItem(pendingCommandB, false);
                    }
                    break;
                }
            } while (isForeground);
            // Hides the four items added after the prompt image. They are found by their sizes:
            // the first is 14 ints and the next two are 12 each.
            drawList[first + 4] = 0;
            first += 14;
            drawList[first + 4] = 0;
            first += 12;
            drawList[first + 4] = 0;
            first += 12;
            drawList[first + 4] = 0;
        }
        // With no preview header, a plain progress bar is used: a frame 2 pixels larger on each
        // side, then the bar itself. Its width starts at 1 and grows through scaleFrames.
        if (slot <= 0) {
            int baseY = cursorBaseY;
            // Only kind 5 uses cursorBaseY; all other kinds center the bar vertically.
            if (kind != 5) {
                baseY = canvasHeight >> 1;
            }
            addSimpleObject(
                drawList,
                cellHeight - 2,
                baseY - 2,
                0,
                bestRank + 3,
                buttonY + 2,
                cursorColor,
                3);
            slot = addSimpleObject(
                drawList,
                cellHeight,
                baseY,
                0,
                1,
                buttonY - 1,
                cellWidth,
                1);
        }
        scaleFrames(slot, slotCount, 2);
        try {
            // Track data is loaded here only if the preview step did not load it already.
            if (trackData == null) {
                loadSceneData(
                    layoutTable[dataCountC + 0],
                    layoutTable[dataCountC + 1]);
            }
            scaleFrames(slot, slotCount, 24);
        } catch (Exception ex) {}
        setBuffer(spriteBuffer, 0);
        setSprite(layoutTable[dataCountC + 6], 185);
        // Each config[3] variant shifts the sprite base by 10.
        linkSprites(
            layoutTable[dataCountC + 4]
                + config[3] * 10,
            layoutTable[dataCountC + 5]);
        // Gradient colors are stored as pairs per variant, hence the offset of config[3]*2.
        buildGradient(
            layoutTable[dataCountC + 12 + (config[3] << 1)],
            layoutTable[dataCountC + 13 + (config[3] << 1)]);
        // The scroll pair is read in reverse order (19 before 18) and shares adjacent slots across
        // variants.
        setPendingScroll(
            layoutTable[dataCountC + 19 + config[3]],
            layoutTable[dataCountC + 18 + config[3]]);
        // The object list is counted from zero again before the textures add to it.
        objectListSize = 0;
        addTexture(layoutTable[dataCountC + 7]);
        scaleFrames(slot, slotCount, 40);
        addTexture(layoutTable[dataCountC + 8]);
        scaleFrames(slot, slotCount, 56);
        addTexture(layoutTable[dataCountC + 9]);
        scaleFrames(slot, slotCount, 72);
        addTexture(layoutTable[dataCountC + 10]);
        addTexture(layoutTable[dataCountC + 11]);
        // Kinds 1, 2 and 5 place five cars in lanes to the left and right, spaced 4096 apart in
        // depth. Kinds 3 and 4 use one car and kind 6 uses none.
        switch (config[1]) {
            case 1:
            case 2:
                addSprite(311, 3, -2560, 0, 20480, 0, 3);
                cloneSprite(0, 2560, 0, 16384, 0, 2);
                cloneSprite(0, -2560, 0, 12288, 0, 2);
                cloneSprite(0, 2560, 0, 8192, 0, 1);
                cloneSprite(0, -2560, 0, 4096, 0, 1);
                carCount = 5;
                break;
            case 3:
                addSprite(311, 3, 0, 0, 0, 0, 0);
                carCount = 1;
                break;
            case 4:
                addSprite(311, 3, 0, 0, 0, 0, 0);
                carCount = 1;
                try {
                    readSceneTable(
                        layoutTable[dataCountC + 2]);
                } catch (Exception ex) {
                }
                checkpointIndex = -1;
                finishSprite = addTextItem(
                    spriteBuffer,
                    canvasWidth >> 1,
                    canvasHeight - lineHeight - 2,
                    0,
                    215,
                    16777215,
                    17,
                    0);
                break;
            case 5:
                addSprite(311, 3, -2560, 0, 20480, 0, 3);
                cloneSprite(0, 2560, 0, 16384, 0, 2);
                cloneSprite(0, -2560, 0, 12288, 0, 2);
                cloneSprite(0, 2560, 0, 8192, 0, 1);
                cloneSprite(0, -2560, 0, 4096, 0, 1);
                carCount = 5;
                try {
                    readSceneTable(200);
                } catch (Exception ex) {
                }
                checkpointIndex = -1;
                break;
            case 6:
                cameraScrollX = -8192;
                cameraScrollY = 0;
                carCount = 0;
                addSprite(331, 0, 0, 0, 2048, 0, 0);
                finishSprite = addTextItem(
                    spriteBuffer,
                    canvasWidth >> 1,
                    10,
                    0,
                    805,
                    16777215,
                    17,
                    256);
                // Kind 6 picks its caption from the first of config[24..26] that is zero. Only the
                // first case adds lastSlot to the text id.
                if (config[24] == 0) {
                    addTextItem(
                        spriteBuffer,
                        canvasWidth >> 1,
                        10 + (lineHeight << 1),
                        0,
                        806 + lastSlot,
                        16777215,
                        17,
                        0);
                } else if (config[25] == 0) {
                    addTextItem(
                        spriteBuffer,
                        canvasWidth >> 1,
                        10 + (lineHeight << 1),
                        0,
                        806,
                        16777215,
                        17,
                        0);
                } else if (config[26] == 0) {
                    addTextItem(
                        spriteBuffer,
                        canvasWidth >> 1,
                        10 + (lineHeight << 1),
                        0,
                        807,
                        16777215,
                        17,
                        0);
                } else {
                    addTextItem(
                        spriteBuffer,
                        canvasWidth >> 1,
                        10 + (lineHeight << 1),
                        0,
                        808,
                        16777215,
                        17,
                        0);
                }
                addTextItem(
                    spriteBuffer,
                    canvasWidth >> 1,
                    canvasHeight - lineHeight - 2,
                    0,
                    215,
                    16777215,
                    17,
                    0);
                break;
            default:
                carCount = 0;
                break;
        }
        buttonSpriteA = addTypedObject(spriteBuffer, 351, 917761, 0);
        buttonSpriteB = addTypedObject(spriteBuffer, 381, 917761, 0);
        buttonSpriteC = addTypedObject(spriteBuffer, 371, 917761, 0);
        buttonSpriteD = addTypedObject(spriteBuffer, 361, 917761, 0);
        brakeSprite = addTypedObject(spriteBuffer, 441, 917761, 0);
        buttonSpriteF = addTypedObject(spriteBuffer, 451, 917761, 0);
        scaleFrames(slot, slotCount, 96);
        // Variant 2 adds 30 falling particles, starting just below the screen. Their columns step
        // by width/10 and wrap back to the first column once past the right edge.
        if (config[3] == 2) {
            menuColorsC = new int[30];
            menuColorsA = new int[30];
            menuColorsB = new int[30];
            for (int n5 = 0; n5 < 30; n5++) {
                menuColorsC[n5] = GameMidlet.nextRandom(20);
            }
            // Remembers where the particle items begin; 0 means no particles.
            firstSprite = spriteBuffer[0];
            int lane = canvasWidth / 10;
            for (int n6 = 0; n6 < 30; n6++) {
                int slotItem =
                    allocateSlots(spriteBuffer, 655619);
                spriteBuffer[slotItem + 8] = 0;
                spriteBuffer[slotItem + 2] = canvasHeight + 1;
                spriteBuffer[slotItem + 1] = lane;
                spriteBuffer[slotItem + 4] = 1;
                if ((lane += canvasWidth / 10) > canvasWidth) {
                    lane = canvasWidth / 10;
                }
                menuColorsA[n6] = canvasHeight;
            }
        } else {
            firstSprite = 0;
        }
        // The full HUD exists only for kinds below 5.
        if (kind < 5) {
            addSimpleObject(
                spriteBuffer,
                0,
                0,
                0,
                canvasWidth,
                16,
                0,
                0);
            addSimpleObject(
                spriteBuffer,
                0,
                0,
                0,
                canvasWidth,
                16,
                8421504,
                0);
            // Two copies of this item are laid out to its right, one and two widths away.
            cameraHeight =
                addTypedObject(spriteBuffer, 191, 917761, 0);
            spriteBuffer[cameraHeight + 1] = 2;
            spriteBuffer[cameraHeight + 2] = 2;
            int seg4 = copyItemRef(spriteBuffer, spriteBuffer, cameraHeight);
            spriteBuffer[seg4 + 1] +=
                spriteBuffer[cameraHeight + 10];
            int seg5 = copyItemRef(spriteBuffer, spriteBuffer, cameraHeight);
            spriteBuffer[seg5 + 1] =
                spriteBuffer[seg5 + 1]
                    + (spriteBuffer[cameraHeight + 10] << 1);
            scaleFrames(slot, slotCount, 128);
            int hide;
            // Kinds 4 and 5 create the rank and lap items hidden (flag 0); all other kinds show
            // them.
            if (config[1] == 5 || config[1] == 4) {
                hide = 0;
            } else {
                hide = 1;
            }
            rankWobble =
                addTypedObject(spriteBuffer, 141, 917761, hide);
            spriteBuffer[rankWobble + 1] =
                canvasWidth
                    - 4
                    - spriteBuffer[rankWobble + 10];
            spriteBuffer[rankWobble + 2] = 4;
            panelSprite =
                addTypedObject(spriteBuffer, 191, 917761, 0);
            int panelPos = panelSprite;
            // Field 5 parents the item to rankWobble, so fields 1 and 2 are offsets from it.
            spriteBuffer[panelPos + 5] = rankWobble;
            spriteBuffer[panelPos + 1] = 22;
            spriteBuffer[panelPos + 2] = 20;
            spriteBuffer[panelPos + 4] = hide;
            // Five digits are placed by adding the digit width plus a gap of 4, 1, 4, 1, which
            // gives the pattern m:ss.hh. The best-time row below copies this row at y 41.
            int seg6 = copyItemRef(spriteBuffer, spriteBuffer, panelPos);
            spriteBuffer[seg6 + 1] =
                spriteBuffer[seg6 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg7 = copyItemRef(spriteBuffer, spriteBuffer, seg6);
            spriteBuffer[seg7 + 1] =
                spriteBuffer[seg7 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg8 = copyItemRef(spriteBuffer, spriteBuffer, seg7);
            spriteBuffer[seg8 + 1] =
                spriteBuffer[seg8 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg9 = copyItemRef(spriteBuffer, spriteBuffer, seg8);
            spriteBuffer[seg9 + 1] =
                spriteBuffer[seg9 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg10;
            bestTimerSprite = seg10 =
                copyItemRef(spriteBuffer, spriteBuffer, panelSprite);
            spriteBuffer[seg10 + 2] = 41;
            int seg11 = copyItemRef(spriteBuffer, spriteBuffer, seg10);
            spriteBuffer[seg11 + 1] =
                spriteBuffer[seg11 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg12 = copyItemRef(spriteBuffer, spriteBuffer, seg11);
            spriteBuffer[seg12 + 1] =
                spriteBuffer[seg12 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg13 = copyItemRef(spriteBuffer, spriteBuffer, seg12);
            spriteBuffer[seg13 + 1] =
                spriteBuffer[seg13 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg14 = copyItemRef(spriteBuffer, spriteBuffer, seg13);
            spriteBuffer[seg14 + 1] =
                spriteBuffer[seg14 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg15;
            highlightSprite = seg15 =
                copyItemRef(spriteBuffer, spriteBuffer, panelSprite);
            spriteBuffer[seg15 + 1] = 49;
            spriteBuffer[seg15 + 2] = 1;
            // The lap counter digit starts at 1 and the total lap digit shows lapTarget.
            spriteBuffer[seg15 + 7] = 1;
            spriteBuffer[seg15 + 4] = hide;
            int seg16 = copyItemRef(spriteBuffer, spriteBuffer, seg15);
            spriteBuffer[seg16 + 1] = 65;
            spriteBuffer[seg16 + 2] = 1;
            spriteBuffer[seg16 + 7] = lapTarget;
            spriteBuffer[seg16 + 4] = hide;
            scaleFrames(slot, slotCount, 160);
            // Multiplying by 256 and shifting right by 8 returns the same value while the product
            // does not overflow.
            marginTop =
                layoutTable[dataCountC + 30] * 256
                    >> 8;
            marginLeft =
                layoutTable[dataCountC + 28] * 256
                    >> 8;
            marginRight =
                layoutTable[dataCountC + 29] * 256
                    >> 8;
            iconSprite =
                addTypedObject(spriteBuffer,
                    layoutTable[dataCountC + 3], 917761, 1);
            spriteBuffer[iconSprite + 1] = 4;
            spriteBuffer[iconSprite + 2] =
                canvasHeight
                    - spriteBuffer[iconSprite + 11] - 4;
            scrollLimit =
                addTypedObject(spriteBuffer, 151, 917761, 1);
            spriteBuffer[scrollLimit + 5] = iconSprite;
            spriteBuffer[scrollLimit + 1] = marginLeft;
            spriteBuffer[scrollLimit + 2] = marginRight;
            // The arrow is a copy of the scroll item and shares its place and parent.
            arrowSprite = copyItemRef(spriteBuffer, spriteBuffer, scrollLimit);
            rankDrift =
                addTypedObject(spriteBuffer, 161, 917761, 0);
            spriteBuffer[rankDrift + 1] = 4;
            spriteBuffer[rankDrift + 2] = 4;
            spriteBuffer[rankDrift + 7] = lastDelta;
            scaleFrames(slot, slotCount, 192);
            bottomBarSprite =
                addTypedObject(spriteBuffer, 431, 917761, 1);
            spriteBuffer[bottomBarSprite + 1] =
                canvasWidth
                    - spriteBuffer[bottomBarSprite + 10] - 4;
            spriteBuffer[bottomBarSprite + 2] =
                canvasHeight
                    - spriteBuffer[bottomBarSprite + 11] - 4;
            gearSprite =
                addTypedObject(spriteBuffer, 421, 917761, 1);
            spriteBuffer[gearSprite + 5] = bottomBarSprite;
            spriteBuffer[gearSprite + 1] = 19;
            spriteBuffer[gearSprite + 2] = 77;
            bannerSprite =
                addSimpleObject(spriteBuffer, 27, 2, 0, 6, 68, 6153228, 1);
            spriteBuffer[bannerSprite + 5] = bottomBarSprite;
            counterSprite =
                copyItemRef(spriteBuffer, spriteBuffer, panelSprite);
            spriteBuffer[counterSprite + 5] = bottomBarSprite;
            spriteBuffer[counterSprite + 1] =
                19 - spriteBuffer[counterSprite + 10] - 2;
            spriteBuffer[counterSprite + 2] = 77;
            flagSprite =
                addTypedObject(spriteBuffer, 241, 917761, 0);
            // Both banners start one full width off the left edge, centered vertically, so they
            // can slide in.
            spriteBuffer[flagSprite + 1] =
                -spriteBuffer[flagSprite + 10];
            spriteBuffer[flagSprite + 2] =
                canvasHeight
                    - spriteBuffer[flagSprite + 11] >> 1;
            bannerSprite2 =
                addTypedObject(spriteBuffer, 251, 917761, 0);
            spriteBuffer[bannerSprite2 + 1] =
                -spriteBuffer[bannerSprite2 + 10];
            spriteBuffer[bannerSprite2 + 2] =
                canvasHeight
                    - spriteBuffer[bannerSprite2 + 11] >> 1;
            logoSprite =
                addTextItem(
                    spriteBuffer,
                    canvasWidth >> 1,
                    canvasHeight / 3,
                    0,
                    236,
                    16711680,
                    17,
                    0);
            rankLevelD = 0;
        }
        scaleFrames(slot, slotCount, 256);
        // Clears the loading screen once the scene is complete.
        activeBuffer = null;
        releaseObjectList(drawList, 0, false);
        int zero = 0;
        resetState();
        setOrigin(canvasWidth >> 1, canvasHeight - 87);
        setPosition(cameraScrollX, -2048, -cameraScrollY);
        // The start row is the camera's depth in units of 8192. posZ is that row snapped back to a
        // multiple of 8192, and the countdown starts at twice the row.
        posYAcc = -cameraScrollY >> 13;
        dataOffset = 0;
        countdownValue = posYAcc << 1;
        posX = 0;
        posY = 0;
        posZ = posYAcc << 13;
        accumX = 0;
        accelAcc = 0;
        // Fills the five best-time digits from bestTime, counted in 1/20 s ticks. For example 1507
        // gives minutes 1 (1200 ticks), tens of seconds 1 (200), ones 5 (100), a remainder of 7
        // ticks turned into hundredths 35, so the display reads 1:15.35.
        if (kind < 5 && config[1] != 4) {
            int tPos = bestTimerSprite;
            int best1, mins = (best1 = bestTime) / 1200;
            spriteBuffer[tPos + 7] = mins;
            spriteBuffer[tPos + 4] = 1;
            tPos += 14;
            int secs, secsTens = (secs = best1 - mins * 1200) / 200;
            spriteBuffer[tPos + 7] = secsTens;
            spriteBuffer[tPos + 4] = 1;
            tPos += 14;
            int rest, ones = (rest = secs - secsTens * 200) / 20;
            spriteBuffer[tPos + 7] = ones;
            spriteBuffer[tPos + 4] = 1;
            tPos += 14;
            int frac, fracScaled = (frac = rest - ones * 20) * 5;
            spriteBuffer[tPos + 7] = fracScaled / 10;
            spriteBuffer[tPos + 4] = 1;
            tPos += 14;
            // This is fracScaled mod 10, the hundredths digit.
            int fracDigit = fracScaled - fracScaled / 10 * 10;
            spriteBuffer[tPos + 7] = fracDigit;
            spriteBuffer[tPos + 4] = 1;
        }
        // Kinds 4, 5 and 6 leave the block early, so the eight sound players below are prepared
        // only for the other kinds. Failures while preparing are ignored.
        guard:
        {
            try {
                switch (kind) {
                    case 1:
                    case 2:
                        spriteBuffer[rankDrift + 4] = 1;
                        break;
                    case 4:
                        setPendingCommand(-1);
                        preparePlayer(246);
                        break guard;
                    case 5:
                        dashSprite = addSimpleItem(
                            spriteBuffer,
                            0,
                            0,
                            0,
                            11,
                            917761,
                            0);
                        spriteBuffer[dashSprite + 2] =
                            canvasHeight
                                - spriteBuffer[dashSprite + 11]
                                >> 1;
                        addTextItem(
                            spriteBuffer,
                            canvasWidth >> 1,
                            canvasHeight - lineHeight - 2,
                            0,
                            215,
                            16777215,
                            17,
                            0);
                        playSound(1, 236);
                        break guard;
                    case 6:
                        playSound(1, 239);
                        break guard;
                }
                preparePlayer(244);
                preparePlayer(245);
                preparePlayer(248);
                preparePlayer(242);
                preparePlayer(243);
                preparePlayer(246);
                preparePlayer(241);
                preparePlayer(240);
            } catch (Exception ex) {}
        }
        if (kind < 5) {
            // The bottom edge of the rank item in 8.8 fixed point; the addition happens before the
            // shift.
            carLateral = spriteBuffer[rankWobble + 2]
                + spriteBuffer[rankWobble + 11] << 8;
        } else {
            carLateral = 0;
        }
        // Collects garbage before the first frame so the loading objects are freed before play
        // starts.
        GameMidlet.collectGarbage();
        renderFrame();
        activeBuffer = spriteBuffer;
        menuIndexD = 1;
        resetTiming();
        switch (kind) {
            case 4:
            case 5:
            case 6:
                setPendingCommand(-1);
                break;
            default:
                // Only racing kinds below 4 queue command 8 on start.
                setPendingCommand(8);
                break;
        }
    }

    /**
     * Tears the race down, showing the loading screen while the stage data and sprites are freed.
     */
    private void resetStage() {
        setPendingCommand(-1);
        restartPlayers();
        isLoaded = false;
        releaseObjectList(drawList, 0, false);
        addSimpleObject(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
        addTextItem(drawList, canvasWidth >> 1, canvasHeight - lineHeight >> 1, 0, 204, 16777215, 17, 1);
        activeBuffer = drawList;
        releaseStageData();
        releaseSceneData();
        refreshIfReady();
        menuIndexD = 3;
        itemList = null;
        itemCount = 0;
        menuColorsC = null;
        menuColorsA = null;
        menuColorsB = null;
        releaseResources();
        releaseObjectList(spriteBuffer, 0, false);
        // Flag 0x40 in config[5] swaps state 101 for 111, both for the background and for each HUD
        // entry equal to 101.
        if ((config[5] & 0x40) != 0) {
            bgColor = 111;
        } else {
            bgColor = 101;
        }
        for (int i1 = 0; i1 < hudColorsJ.length; i1++) {
            if ((config[5] & 0x40) != 0 && hudColorsJ[i1] == 101) {
                updateItemState(111);
            } else {
                updateItemState(hudColorsJ[i1]);
            }
        }
        System.gc();
        activeBuffer = null;
        resetTiming();
    }
}
