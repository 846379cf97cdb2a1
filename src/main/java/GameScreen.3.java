import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    public int mode;
    boolean paused;
    int delay = 7;
    public static int cellWidth;
    public static int cellHeight;
    public static int bestRank;
    public static int buttonY;
    static int cursorFrame;
    static int cursor;
    public int mode2;
    public boolean[] flags2;
    static boolean musicMuted = false;
    static boolean musicPlaying = false;
    static long heldKeys;
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    short[] levelData;
    int playerCount;
    public static int[] colorTable;
    public int carIndex;
    static int activeIndex = -1;
    int canvasWidth;
    static int frameCount;
    static Image[][] imageBanks;
    static int[][] imageOffsets;
    static int[] frameTable;
    static int flags;
    static boolean dirty;
    static int roadCurve;
    static int colorId;
    static int[] hitBoxes;
    static byte[] trackData;
    static byte[] curveData;
    static int segmentIndex;
    static int[] objectData;
    static int[] modelData;
    static int[] digitGlyphs;
    static int[] linkedList;
    static int[] easingTable;
    static int[] laneTable;
    static int objectListSize;
    static int linkedListSize;
    static int opponentProgress;
    static int[] sinTable;
    static int[] cosTable;
    static int dataOffset;
    static int posYAcc;
    static int countdownValue;
    static int posX;
    static int posY;
    static int posZ;
    static int accumX;
    static int accelAcc;
    static int cameraX;
    static int camY;
    static int camZ;
    static int camAngleX;
    static int camAngleY;
    static int centerLine;
    static int baseHeight;
    static int displayWidth;
    static int displayHeight;
    static int lastEffect;
    static int lastSpriteA;
    static int lastSpriteB;
    boolean helpVisible;

    private int loadImageBank(int resId, int paletteId, int colorAdjust) {
        int destIdx = 0;
        byte[] palBuf = null;
        byte[] lastRgb = null;
        // Resource ids below zero mean "no bank"; the caller gets -1 and no slot is taken.
        byte[] tmpRgb = null;
        if (resId < 0) {
            return -1;
        }
        // An external palette file, when given, wins over the palette embedded in the image
        // resource; its first byte holds the colour count minus one, then three bytes per colour.
        if (paletteId >= 0) {
            DataInputStream palStream = new DataInputStream(GameMidlet.openResource(paletteId));
            try {
                palBuf = new byte[(palStream.read() + 1) * 3];
                palStream.read(palBuf, 0, palBuf.length);
            } catch (Exception e) {
            }
            try {
                palStream.close();
            } catch (Exception e) {
            }
        }
        DataInputStream imgStream = new DataInputStream(GameMidlet.openResource(resId));
        int destInd;
        Image[] images;
        int[] offsets;
        try {
            // Header fields are big-endian 16-bit values read byte by byte, so a truncated stream
            // yields -1 parts and garbage sizes rather than an exception.
            int flags = imgStream.read() << 8 | imgStream.read();
            int sw = imgStream.read() << 8 | imgStream.read();
            int sh = imgStream.read() << 8 | imgStream.read();
            imgStream.read();
            int palSize = imgStream.read() + 1;
            int images2 = imgStream.read();
            int variants = imgStream.read();
            // Per-variant shrink steps are stored in 1/16 pixel units and shifted to 8.8 fixed
            // point; zero means derive them from the frame size below.
            int colorAdjustInc = imgStream.read() << 4;
            int colorAdjustInc2 = imgStream.read() << 4;
            imgStream.read();
            if (palSize > 0) {
                if (palBuf == null) {
                    palBuf = new byte[palSize * 3];
                    imgStream.read(palBuf, 0, palBuf.length);
                } else {
                    // The embedded palette is still skipped so the stream stays aligned on the
                    // frame records.
                    imgStream.skip((long) (palSize * 3));
                }
            }
            // Each source frame yields one image per variant, and offsets holds an x,y pair per
            // image, so offsets is twice as long.
            images = new Image[images2 * variants];
            offsets = new int[images.length << 1];
            byte[] tmpRgb2 = new byte[sw * sh];
            if (variants > 1) {
                tmpRgb = new byte[sw * sh];
            }
            for (int i = 0; i < images2; i++) {
                int fx = imgStream.read();
                int fy = imgStream.read();
                int fw = sw - imgStream.read();
                int fh = sh - imgStream.read();
                int dup = imgStream.read();
                imgStream.read();
                int len = imgStream.read() << 8 | imgStream.read();
                // The compressed buffer is reused across frames and only grows, never shrinks.
                if (lastRgb == null || lastRgb.length < len) {
                    lastRgb = new byte[len];
                }
                imgStream.read(lastRgb, 0, len);
                decodeRle(tmpRgb2, lastRgb);
                int alphaBase = 0;
                if (variants > 1) {
                    // Each variant gets its own palette copy, because later variants darken it in
                    // place and the next frame must start from the original colours.
                    byte[] palCopy = new byte[palBuf.length];
                    System.arraycopy(palBuf, 0, palCopy, 0, palBuf.length);
                    int sy2 = sw * sh << 8;
                    int stw = sw << 8;
                    int shh = sh << 8;
                    if (colorAdjustInc <= 0) {
                        // Default step shrinks the width by sw/variants per variant. Example:
                        // sw=64, variants=4 gives 16384/4=4096, that is 16 pixels less each time.
                        colorAdjustInc = (sw << 8) / variants;
                    }
                    if (colorAdjustInc2 <= 0) {
                        // The extra 1 keeps the height step non-zero when sh<<8 is smaller than
                        // variants.
                        colorAdjustInc2 = 1 + ((sh << 8) / variants);
                    }
                    int j = 0;
                    while (j < variants) {
                        // Scale the decoded frame down to stw x shh (8.8 fixed point).
                        int sx = (sw << 16) / stw;
                        int sfy = (sh << 16) / shh;
                        int ity = 0;
                        int iys = 0;
                        int idx2 = 0;
                        int iti = sw << 8;
                        do {
                            // Sampling starts half a step in, plus 127 for rounding, so picked
                            // pixels sit near the centres of source cells.
                            int itx = iys + (127 + (sx >> 1));
                            for (int k = 0; k < stw >> 8; k++) {
                                tmpRgb[idx2] = tmpRgb2[itx >> 8];
                                idx2++;
                                itx += sx;
                            }
                            int ity2 = ity + sfy;
                            // Advances the source row start by whole rows whenever the fractional
                            // y step crosses 256; the masked value times sw moves in 8.8 pixel
                            // units.
                            int iti2 = iti + ((ity2 - 256) & -256) * sw;
                            ity = ity2 & 255;
                            iys = iti2;
                            iti = iti2 + (sw << 8);
                        } while (iys < sy2);
                        // Flag 512 centres the shrunk variant horizontally; otherwise it is
                        // aligned right by the full width difference.
                        if ((flags & 512) != 0) {
                            offsets[destIdx << 1] = (sw - (stw >> 8)) >> 1;
                        } else {
                            offsets[destIdx << 1] = sw - (stw >> 8);
                        }
                        // Flag 1024 does the same vertically; otherwise the shrunk image is
                        // bottom-aligned.
                        if ((flags & 1024) != 0) {
                            offsets[(destIdx << 1) + 1] = (sh - (shh >> 8)) >> 1;
                        } else {
                            offsets[(destIdx << 1) + 1] = sh - (shh >> 8);
                        }
                        // idx2 is the count of scaled pixels actually written, passed as the data
                        // length.
                        images[destIdx] = decodeImage(stw >> 8, shh >> 8, 8, tmpRgb, idx2, palCopy, flags);
                        int destIdx2 = destIdx + 1;
                        // Width and height shrink only when flags 128 and 256 are set, so without
                        // them every variant has the full size.
                        if ((flags & 128) != 0) {
                            stw -= colorAdjustInc;
                        }
                        if ((flags & 256) != 0) {
                            shh -= colorAdjustInc2;
                        }
                        // Sizes are clamped to one pixel in 8.8, which still gives a zero pixel
                        // width after the shift.
                        if (stw < 1) {
                            stw = 1;
                        }
                        if (shh < 1) {
                            shh = 1;
                        }
                        // Keeps the 8.8 width even.
                        stw &= -2;
                        // Darken the palette for the later variants.
                        if (j > (variants >> 2)) {
                            int k2 = 0;
                            do {
                                // Colour bytes are scaled by (256-alphaBase)/256; the three lines
                                // handle the r, g and b of one palette entry.
                                palCopy[k2] = (byte) (((palBuf[k2] & 255) * (256 - alphaBase)) >> 8);
                                int k2a = k2 + 1;
                                palCopy[k2a] = (byte) (((palBuf[k2a] & 255) * (256 - alphaBase)) >> 8);
                                k2 = k2a + 1;
                                palCopy[k2] = (byte) (((palBuf[k2] & 255) * (256 - alphaBase)) >> 8);
                                k2++;
                            } while (k2 < palBuf.length);
                            alphaBase += 140 / (variants - (variants >> 2));
                        }
                        j++;
                        destIdx = destIdx2;
                    }
                } else {
                    offsets[destIdx << 1] = fx;
                    offsets[(destIdx << 1) + 1] = fy;
                    // Only the frame whose dup byte equals its own index is decoded; other frames
                    // keep a null image but still get offsets, so drawing them needs a matching
                    // image elsewhere.
                    if (dup == i) {
                        images[destIdx] = decodeImage(fw, fh, 8, tmpRgb2, fw * fh, palBuf, flags);
                    }
                    destIdx++;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            // On a read error the stream is left open and no slot is filled; callers see -2.
            return -2;
        }
        try {
            imgStream.close();
        } catch (Exception e3) {
        }
        // If every bank is in use this gives -1 and the next line throws.
        destInd = findFreeImageSlot();
        imageBanks[destInd] = images;
        imageOffsets[destInd] = offsets;
        return destInd;
    }

    /**
     * Counts down the reference in slot 9 of a frame table entry; when it reaches zero, and flag 1
     * is set and flag 4 is clear, the entry's image bank is freed. Index 0 is never ticked.
     */
    private static void tickObject(int i, boolean closeNow) {
        if (i > 0) {
            int type = frameTable[i];
            int flags = frameTable[i + 3];
            if (frameTable[i + 9] < 1) {
                return;
            }
            int ttl = frameTable[i + 9] - 1;
            frameTable[i + 9] = ttl;
            // closeNow forces the count to zero so the release happens at once.
            if (closeNow) {
                ttl = 0;
                frameTable[i + 9] = 0;
            }
            if (ttl <= 0 && (flags & 1) != 0 && (flags & 4) == 0) {
                switch (type) {
                    case 655872:
                        int imageId = frameTable[i + 7];
                        Image[] images = imageBanks[imageId];
                        for (int j = 0; j < images.length; j++) {
                            images[j] = null;
                        }
                        imageBanks[imageId] = null;
                        imageOffsets[imageId] = null;
                        frameTable[i + 7] = 0;
                        frameTable[i + 8] = 0;
                        // Clearing flag 1 stops a second release of the same entry.
                        frameTable[i + 3] &= -2;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private static int findFreeImageSlot() {
        for (int i = 0; i < imageBanks.length; i++) {
            if (imageBanks[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private int addSimpleObject(int[] list, int i, int i2) {
        // Every record's first word holds its type, whose high half is the record length used to
        // step through the list.
        int i3 = allocateSlots(list, 459008);
        list[i3 + 1] = i;
        list[i3 + 2] = i2;
        return i3;
    }

    private int addTypedObject(int[] objectList, int frameIndex, int type, int w) {
        // Must run before the frame fields are copied, so the record reflects the current frame
        // state.
        updateItemState(frameIndex);
        int index = allocateSlots(objectList, type);
        objectList[index + 6] = frameIndex;
        switch (type) {
            case 786720:
                objectList[index] = 786720;
                objectList[index + 4] = w;
                // High halves of the frame words carry positions or sizes, low halves carry frame
                // numbers.
                objectList[index + 7] = frameTable[frameIndex + 4] >> 16;
                objectList[index + 9] = frameTable[frameIndex + 6] >> 16;
                objectList[index + 10] = frameTable[frameIndex + 7];
                break;
            case 917761:
            case 917762:
                objectList[index] = type;
                objectList[index + 4] = w;
                objectList[index + 10] = frameTable[frameIndex + 4] & 65535;
                objectList[index + 11] = frameTable[frameIndex + 4] >> 16;
                objectList[index + 12] = frameTable[frameIndex + 5];
                objectList[index + 13] = frameTable[frameIndex + 7];
                break;
        }
        return index;
    }

    private int addLinkedObject(int[] list, int i, int i2, int i3, int frameIndex, int type, int w) {
        int idx = addTypedObject(list, frameIndex, type, w);
        list[idx + 1] = i;
        list[idx + 2] = i2;
        list[idx + 5] = i3;
        return idx;
    }

    /**
     * Clears every record from position i onward and resets the list's end marker in slot 0 to i,
     * so earlier records stay. A start below 1 is raised to 1 because slot 0 is the marker.
     */
    private void releaseObjectList(int[] list, int i, boolean closeFrames) {
        int ttl;
        if (list == null) {
            return;
        }
        if (i < 1) {
            i = 1;
        }
        // The walk stops at the first zero type, which marks the end of the list.
        for (int it = i; it < list.length && (ttl = list[it] >> 16) > 0; it += ttl) {
            switch (list[it]) {
                case 327936:
                    // A group record stores its own total length in slot 7, which covers its child
                    // records too.
                    ttl = list[it + 7];
                    break;
                case 786720:
                case 917761:
                case 917762:
                    // Image records drop their reference to the frame table entry before they are
                    // wiped.
                    tickObject(list[it + 6], closeFrames);
                    break;
            }
            while (ttl > 0) {
                int it2 = it;
                it++;
                list[it2] = 0;
                ttl--;
            }
        }
        list[0] = i;
    }

    // Draws a display list; each record starts with its type, position, frame,
    // flags and parent offset, and a zero type ends the list.
    private void paintList(Graphics g, int[] objectList) {
        try {
            if (objectList == null) {
                return;
            }
            int objectIndex = 0 + 1;
            int prim = 0;
            while (true) {
                int type = objectList[objectIndex++];
                if (type == 0) {
                    // Both ends of the list bump the frame counter and flip the odd/even frame
                    // bit.
                    flags++;
                    frameCount ^= 1;
                    return;
                }
                int x = objectList[objectIndex++];
                int y = objectList[objectIndex++];
                prim = objectList[objectIndex++];
                int flags1 = objectList[objectIndex++];
                int flagsLen = objectList[objectIndex++] + 1;
                // A non-zero parent offset makes the position relative to the parent record's x
                // and y.
                if (flagsLen > 1) {
                    x += objectList[flagsLen++];
                    y += objectList[flagsLen];
                }
                objectIndex++;
                switch (type) {
                    case 327936:
                        // A group record is skipped as a whole, using its stored length minus the
                        // seven words already read.
                        objectIndex += objectList[objectIndex] - 7;
                        continue;
                    case 328000:
                    case 459008:
                        continue;
                    case 655618: {
                        int rectColor = objectList[objectIndex++];
                        int anchor = objectList[objectIndex++];
                        int frameY = objectList[objectIndex++];
                        // A rectangle with zero colour and zero width is not drawn.
                        if (rectColor + anchor > 0 && (flags1 & 1) != 0) {
                            g.setColor(rectColor);
                            if ((flags1 & 2) != 0) {
                                g.drawRect(x, y, anchor, frameY);
                                continue;
                            }
                            g.fillRect(x, y, anchor, frameY);
                        }
                        continue;
                    }
                    case 655619: {
                        int lineColor = objectList[objectIndex++];
                        int anchor2 = objectList[objectIndex++];
                        int anchor3 = objectList[objectIndex++];
                        if ((flags1 & 1) != 0) {
                            g.setColor(lineColor);
                            g.drawLine(x, y, x + anchor2, y + anchor3);
                        }
                        continue;
                    }
                    case 786692: {
                        int textColor = objectList[objectIndex++];
                        int anchor4 = objectList[objectIndex++];
                        objectIndex++;
                        int frameX = objectList[objectIndex++];
                        if ((flags1 & 1) != 0) {
                            String strText = getLabelText(anchor4);
                            // Flag 256 draws a shadow one pixel down and right first, in a fixed
                            // dark grey.
                            g.setColor(5395026);
                            int mat = 0;
                            if ((flags1 & 256) != 0) {
                                g.drawString(strText, x + 1, y + 1 + 0, frameX & 63);
                            }
                            g.setColor(textColor);
                            int start = 0;
                            int lineHeight = g.getFont().getHeight();
                            do {
                                mat = strText.indexOf("\n", start);
                                if (mat != -1) {
                                    // Text is split on newlines, each line two pixels below the
                                    // font height of the last.
                                    g.drawString(strText.substring(start, mat), x, y + 0, frameX & 63);
                                    y += lineHeight + 2;
                                    start = mat + 1;
                                } else if (strText.length() >= start) {
                                    g.drawString(strText.substring(start), x, y + 0, frameX & 63);
                                }
                            } while (mat != -1);
                            // Flag 64 underlines the text; anchor bits 1 and 8 centre or
                            // right-align the line to match the text.
                            if ((frameX & 64) != 0) {
                                int stringWidth = g.getFont().getBaselinePosition() + y + 1;
                                int strWidth = g.getFont().stringWidth(strText);
                                if (strWidth <= 0) {
                                    strWidth = g.getFont().charWidth('x');
                                }
                                if ((frameX & 1) != 0) {
                                    g.drawLine(x - (strWidth >> 1), stringWidth, x + (strWidth >> 1), stringWidth);
                                } else if ((frameX & 8) != 0) {
                                    g.drawLine(x - strWidth, stringWidth, x, stringWidth);
                                } else {
                                    g.drawLine(x, stringWidth, x + strWidth, stringWidth);
                                }
                            }
                        }
                        objectIndex++;
                        continue;
                    }
                    case 786720: {
                        int imageId = prim;
                        int colId = objectList[objectIndex++];
                        int colOffset = objectList[objectIndex++];
                        int colCount = imageId + (colOffset * objectList[objectIndex++]);
                        int bankId = objectList[objectIndex++];
                        int anchor5 = objectList[objectIndex++];
                        if ((flags1 & 1) != 0) {
                            if (anchor5 >= 0) {
                                g.setColor(anchor5);
                                // A non-negative colour fills the full row band behind the strip
                                // first.
                                g.fillRect(0, y, canvasWidth, colId);
                            }
                            // Draws the same image once per row, from the bottom up, so it
                            // stretches to colId rows.
                            for (; colId > 0; colId--) {
                                g.drawImage(imageBanks[bankId][colCount], x >> 8, (y + colId) - 1, 16 | (flags1 >> 1));
                            }
                        }
                        continue;
                    }
                    case 917761:
                        try {
                            int frameNums = objectList[objectIndex++];
                            objectIndex++;
                            int frameScale = objectList[objectIndex++];
                            objectIndex += 3;
                            int imageId1 = objectList[objectIndex++];
                            // Positions are stored in fixed point; frameScale is the shift back to
                            // pixels.
                            int frameX2 = x >> frameScale;
                            int frameY2 = y >> frameScale;
                            if ((flags1 & 1) != 0) {
                                g.drawImage(imageBanks[imageId1][frameNums], frameX2 + imageOffsets[imageId1][frameNums << 1], frameY2 + imageOffsets[imageId1][(frameNums << 1) + 1], 20);
                            }
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    case 917762: {
                        int frameNums2 = objectList[objectIndex++];
                        objectIndex++;
                        int frameScale2 = objectList[objectIndex++];
                        int itFrameScale2 = objectList[objectIndex++];
                        objectIndex += 2;
                        int imageId2 = objectList[objectIndex++];
                        int frameX3 = x >> frameScale2;
                        int frameY3 = y >> frameScale2;
                        if ((flags1 & 1) != 0) {
                            if ((flags1 & 32) != 0) {
                                // Tile the image across the canvas width.
                                int absFrameX = -frameX3;
                                // The start is forced to zero or below so the tiles cover the left
                                // edge.
                                if (absFrameX > 0) {
                                    absFrameX = 0 - absFrameX;
                                }
                                do {
                                    g.drawImage(imageBanks[imageId2][frameNums2], absFrameX + imageOffsets[imageId2][frameNums2 << 1], frameY3 + imageOffsets[imageId2][(frameNums2 << 1) + 1], 20);
                                } while ((absFrameX += itFrameScale2) < canvasWidth);
                                continue;
                            }
                            g.drawImage(imageBanks[imageId2][frameNums2], frameX3 + imageOffsets[imageId2][frameNums2 << 1], frameY3 + imageOffsets[imageId2][(frameNums2 << 1) + 1], 20);
                        }
                        continue;
                    }
                    default:
                        // An unknown type ends the list just like a zero type.
                        flags++;
                        frameCount ^= 1;
                        return;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Expands run-length data: a command stream, a count stream and a value stream.
    private static void decodeRle(byte[] out, byte[] in) {
        int c;
        int ir = 0;
        int ii = 2;
        // The first two bytes give the command stream length; the count stream follows it and the
        // value stream follows that, assuming both streams have the same length.
        int io = 2 + ((255 & in[0]) << 8 | 255 & in[1]);
        int iio = io + ((255 & in[0]) << 8 | 255 & in[1]);
        do {
            int command = in[ii] & 255;
            ii++;
            int repeatCount = in[io] & 255;
            io++;
            c = repeatCount;
            // A zero count ends decoding, so the data must end in one.
            if (repeatCount <= 0) {
                return;
            }
            switch (command) {
                case 0:
                    int ir2 = ir;
                    // Command 0 copies the next c bytes as they are; command 1 repeats one byte c
                    // times. Other commands consume a count but write nothing.
                    for (int j = 0; j < c; j++) {
                        out[ir2] = (byte) (in[iio] & 255);
                        iio++;
                        ir2++;
                    }
                    ir = ir2;
                    break;
                case 1:
                    int d = in[iio] & 255;
                    iio++;
                    int ir3 = ir;
                    for (int j2 = 0; j2 < c; j2++) {
                        out[ir3] = (byte) d;
                        ir3++;
                    }
                    ir = ir3;
                    break;
            }
        } while (c > 0);
    }

    private Image decodeImage(int width, int height, int bitPlanes, byte[] data, int colors, byte[] palette, int flags) {
        return createPngImage(width, height, bitPlanes, data, colors, palette, flags);
    }

    private static void allocateImageBanks(int maxBanks) {
        imageBanks = new Image[maxBanks][];
        imageOffsets = new int[maxBanks][];
    }

    private void initResources(GameMidlet app) {
        prepareScene(app);
    }

    private void initScreen(int screenWidth, int screenHeight) {
        dirty = false;
        // Tables have 257 entries so index 256 can be read without wrapping; it is set to the
        // quarter-turn values.
        sinTable = new int[257];
        cosTable = new int[257];
        int angle = 0;
        for (int i = 0; i < 256; i++) {
            // Angles step 90 per entry and are passed as angle>>4 to the helpers, then scaled down
            // by four.
            sinTable[i] = sin(angle >> 4) >> 2;
            cosTable[i] = cos(angle >> 4) >> 2;
            angle += 90;
        }
        sinTable[256] = 256;
        cosTable[256] = 0;
        displayWidth = screenWidth;
        displayHeight = screenHeight;
        centerLine = screenWidth >> 1;
        // The scene origin sits 64 pixels above the bottom edge.
        baseHeight = screenHeight - 64;
        easingTable = new int[44];
        int cur = 0;
        for (int i2 = 0; i2 < easingTable.length; i2++) {
            // The easing values fall from 5 toward 0 as cur grows; each entry is clamped to 0..5.
            int t = 65536 / (256 + (cur >> 8));
            int acc = (t * 6) >> 8;
            if (acc >= 6) {
                acc = 5;
            }
            easingTable[i2] = 5 - acc;
            cur += 720895 / easingTable.length;
        }
        lastEffect = 0;
        lastSpriteA = 0;
        lastSpriteB = 0;
        helpVisible = false;
    }

    private static void setOrigin(int centerLine2, int baseHeight2) {
        centerLine = centerLine2;
        baseHeight = baseHeight2;
    }

    private void setPendingScroll(int roadCurve2, int colorId2) {
        roadCurve = roadCurve2;
        colorId = colorId2;
        helpVisible = true;
    }

    private void releaseSceneData() {
        // Each model record is four ints; its frame table entry is in the last one.
        for (int i = 0; i < objectListSize; i += 4) {
            tickObject(modelData[i + 3], true);
        }
        objectListSize = 0;
        tickObject(lastSpriteB, true);
        tickObject(lastSpriteA, true);
        tickObject(lastEffect, true);
        if (linkedList != null) {
            // Linked records are twelve ints with the frame entry in the last one.
            for (int i2 = 0; i2 < linkedListSize; i2 += 12) {
                tickObject(linkedList[i2 + 11], true);
            }
        }
        linkedListSize = 0;
        hitBoxes = null;
        trackData = null;
        curveData = null;
        objectData = null;
        modelData = null;
        digitGlyphs = null;
        linkedList = null;
    }

    private void loadSceneState(int laneIndex) {
        // Each lane record is thirteen ints read in fixed order; the trig values are rebuilt at
        // the end.
        int t = laneIndex * 13;
        int t2 = t + 1;
        cameraX = laneTable[t];
        int t3 = t2 + 1;
        camY = laneTable[t2];
        int t4 = t3 + 1;
        camZ = laneTable[t3];
        int t5 = t4 + 1;
        camAngleY = laneTable[t4];
        int t6 = t5 + 1;
        camAngleX = laneTable[t5];
        int t7 = t6 + 1;
        posX = laneTable[t6];
        int t8 = t7 + 1;
        posY = laneTable[t7];
        int t9 = t8 + 1;
        posZ = laneTable[t8];
        int t10 = t9 + 1;
        accumX = laneTable[t9];
        int t11 = t10 + 1;
        accelAcc = laneTable[t10];
        int t12 = t11 + 1;
        dataOffset = laneTable[t11];
        int t13 = t12 + 1;
        posYAcc = laneTable[t12];
        countdownValue = laneTable[t13];
        updateTrig();
    }

    private void loadSceneData(int segIndex, int objIndex) throws IOException {
        opponentProgress = 0;
        DataInputStream in = new DataInputStream(GameMidlet.openResource(segIndex));
        segmentIndex = in.read() & 255;
        trackData = new byte[segmentIndex * 8];
        in.read(trackData, 0, segmentIndex * 8);
        int ic = 0;
        for (int i = 0; i < trackData.length; i += 8) {
            opponentProgress += trackData[i + 1];
            // Two little-endian 16-bit values per eight-byte segment are divided by the segment
            // length in place; byte 1 is that length and must not be zero.
            int curveA = (trackData[i + 2] & 255) | (trackData[i + 2 + 1] << 8);
            int curveA2 = (curveA << 2) / trackData[i + 1];
            trackData[i + 2] = (byte) (curveA2 & 255);
            trackData[i + 2 + 1] = (byte) (curveA2 >> 8);
            int curveB = (trackData[i + 4] & 255) | (trackData[i + 4 + 1] << 8);
            int curveB2 = curveB / trackData[i + 1];
            trackData[i + 4] = (byte) (curveB2 & 255);
            trackData[i + 4 + 1] = (byte) (curveB2 >> 8);
        }
        // The curve table has two bytes for each unit of the summed segment lengths.
        curveData = new byte[opponentProgress << 1];
        for (int i2 = 0; i2 < curveData.length; i2 += 2) {
            curveData[i2] = (byte) (255 & in.read());
            curveData[i2 + 1] = (byte) (255 & in.read());
        }
        int hbc = in.readInt();
        if (hbc > 0) {
            hitBoxes = new int[hbc * 3];
            for (int i3 = 0; i3 < hitBoxes.length; i3 += 3) {
                hitBoxes[i3 + 0] = in.readInt();
                // The y of each hit box is stored negated.
                hitBoxes[i3 + 1] = -in.readInt();
                hitBoxes[i3 + 2] = in.readInt();
            }
        }
        in.close();
        objectData = readIntTable(objIndex);
        resetState();
    }

    private static int[] readIntTable(int resIndex) throws IOException {
        int count;
        if (resIndex <= 0) {
            return null;
        }
        DataInputStream in = new DataInputStream(GameMidlet.openResource(resIndex));
        count = in.readInt();
        // Each table entry is four ints.
        int[] table = new int[count * 4];
        for (int i = 0; i < count * 4; i++) {
            table[i] = in.readInt();
        }
        in.close();
        return table;
    }

    private static int[] readSceneTable(int resIndex) throws IOException {
        int count;
        if (resIndex <= 0) {
            return null;
        }
        DataInputStream in = new DataInputStream(GameMidlet.openResource(resIndex));
        count = in.readInt();
        // Also stores the table in laneTable, which loadSceneState reads.
        laneTable = new int[count * 13];
        for (int i = 0; i < count * 13; i++) {
            laneTable[i] = in.readInt();
        }
        in.close();
        return laneTable;
    }
}
