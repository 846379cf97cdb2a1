import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// This class is both the gameplay scene and the UI screen.
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameData data;
    public int status;
    static boolean iniLoaded = false;
    static Thread gameThread;
    boolean active;
    int delay = 7;
    boolean inGame;
    public static int cellWidth;
    public static int cellHeight;
    static int pendingX;
    static int pendingY;
    Command backCommand;
    public int selection;
    private List menuList;
    long lastTime;
    static long startTime;
    int tick;
    static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    int[] workBuffer;
    int markerX;
    int markerY;
    int markerFrame;
    long keyTime;
    public int screenMode;
    public int[] menuItems;
    public static int[] hudValues;
    public static int historyTop;
    public static int currentAction;
    public static int dialogId;
    public int selectedSlot;
    public int leftSoftKey;
    public int rightSoftKey;
    static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    static Font font;
    int screenWidth;
    int screenHeight;
    static int[] levelData;
    static int frameCount;
    static int soundState;
    public static boolean overlayMode;
    static int volume;
    static boolean backgroundHidden = false;
    static int[] gameVars;
    static int[] spriteDefs;
    // Triples of {game variable, first text id, value count} for options cycled from a menu.
    static final int[] optionCycles = {3, 321, 3, 4, 326, 3, 6, 335, 3, 7, 339, 3, 8, 343, 3};
    int[] slotNames;
    static int[] backgroundList;
    static int[] hudList;
    static int finalTime;
    // [0..5] packed names, [6..11] times, best first.
    static int[] highScores;
    static int blinkFrame;
    static int lineHeight;
    static int lastSlot = 0;
    // 35 values per track.
    static int[] trackData;
    int[] blinkList;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int scrollOffset;
    int scrollMax;
    Vector lines;
    int textColor;
    int caretSprite;
    int nameEntryBase;
    int[] slotSprites;
    int caretPos;
    int enteredName;

    private void drawBackground(Graphics graphics) {
        graphics.setFont(font);
        if (!backgroundHidden) {
            drawSprites(graphics, backgroundList);
        }
    }

    // Scales the red, green and blue channels of the color by factor / 256.
    private static void setScaledColor(Graphics graphics, int color, int factor) {
        // Red and blue are masked together so one multiply scales both; with factor 128 each
        // channel is halved, e.g. 0xFF8040 becomes 0x7F4020. The shift and re-mask drop the bits
        // that spill into the neighbouring channel.
        graphics.setColor((color & 0xff00ff) * factor >> 8 & 0xff00ff | (color & 0xff00) * factor >> 8 & 0xff00);
    }

    private synchronized void paintMenu(Graphics graphics) {
        graphics.setFont(font);
        if (inGame) {
            overlayMode = true;
            drawBackground(graphics);
        }
        if (blinkList != null) {
            animateList(blinkList, 8, blinkFrame);
        }
        drawSprites(graphics, hudList);
        drawSoftKeys(graphics);
    }

    private synchronized void paintTextView(Graphics graphics) {
        graphics.setFont(font);
        int x = this.clipX;
        int top = this.clipY;
        int rowHeight = lineHeight + 2;
        if (inGame) {
            drawBackground(graphics);
        }
        drawSprites(graphics, hudList);
        int y = top - scrollOffset;
        graphics.setClip(x, this.clipY, clipW, clipH);
        graphics.setColor(16777215);
        // Stops at the first row below the clip area, so only visible rows and the ones above them
        // are walked.
        for (int row = 0; row < lines.size() && y < this.clipY + clipH; row++, y += rowHeight) {
            // Skips rows that end above the clip top; their text would be clipped anyway.
            if (y + 2 + lineHeight > this.clipY) {
                graphics.drawString((String) lines.elementAt(row), x, y, 20);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Scroll bar.
        if (scrollMax > 0) {
            // With more lines than pixels of clipH the thumb height becomes zero; scrollMax is
            // checked above, so lines is not empty here.
            int thumbHeight = clipH / lines.size();
            int travel;
            // Offset is turned into an 8-bit fraction of scrollMax before scaling the free travel;
            // e.g. clipH 100, thumb 20, offset at half of scrollMax gives 128, so thumbY is 80 *
            // 128 >> 8 = 40.
            int thumbY = (travel = clipH - thumbHeight) * ((scrollOffset << 8) / scrollMax) >> 8;
            graphics.setColor(2716506);
            graphics.fillRect(screenWidth - 4, this.clipY, 4, clipH);
            graphics.setColor(16777215);
            graphics.fillRect(screenWidth - 4, this.clipY + thumbY, 4, thumbHeight);
        }
        drawSoftKeys(graphics);
    }

    private void drawShadowText(Graphics graphics, String s, int x, int y, int anchor) {
        int stringWidth = font.stringWidth(s);
        int rowHeight = lineHeight + 1;
        if ((anchor & 1) != 0) {
            x -= stringWidth / 2;
        } else if ((anchor & 8) != 0) {
            x -= stringWidth;
        }
        if ((anchor & 0x20) != 0) {
            y -= rowHeight;
        }
        setScaledColor(graphics, textColor, 128);
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y + 2 - 2, 20);
        graphics.setColor(-1);
        graphics.drawString(s, x, y + 1 - 2, 20);
    }

    private void drawSoftKeys(Graphics graphics) {
        int y = getHeight() - lineHeight - 1;
        if (leftSoftKey >= 0) {
            drawShadowText(graphics, getLabel(leftSoftKey), 2, y, 20);
        }
        if (rightSoftKey >= 0) {
            drawShadowText(graphics, getLabel(rightSoftKey), screenWidth - 2, y, 24);
        }
    }

    private String getLabel(int id) {
        switch (id) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
                // Ids in each block of six map in order to six consecutive values, e.g. id 1003
                // reads gameVars[49].
                return formatTime(gameVars[46 + id - 1000]);
            case 1006:
            case 1007:
            case 1008:
            case 1009:
            case 1010:
            case 1011:
                return Integer.toString(gameVars[31 + id - 1006]);
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
                return formatTime(gameVars[15 + id - 1012]);
            case 1020:
            case 1021:
            case 1022:
            case 1023:
            case 1024:
            case 1025:
                return formatName(highScores[0 + id - 1020]);
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:
            case 1045:
                // Stored high-score times are multiplied by 50 before formatting, so they are kept
                // in units 50 times larger than those formatTime takes.
                return formatTime(highScores[6 + id - 1040] * 50);
            case 1050:
            case 1051:
            case 1052:
                return formatName(slotNames[id - 1050]);
            case 1053:
                // Combines the track's name text, taken from value 27 of its 35-value record, with
                // the text for the current option gameVars[3].
                return new StringBuffer().append(getLabel(trackData[gameVars[2] * 35 + 27])).append(", ").append(getLabel(321 + gameVars[3]))
                        .toString();
            default:
                return getText(id);
        }
    }

    /**
     * Returns the longest line split on newlines; on ties the first one is kept, and for an empty
     * string it returns the empty string.
     */
    private static String longestLine(String s) {
        int maxLength = 0;
        int lineIndex = 0;
        int start = 0;
        int end = 0;
        String longest = "";
        while (end != -1) {
            String line;
            if ((end = s.indexOf("\n", start)) != -1) {
                line = s.substring(start, end);
            } else {
                line = s.substring(start, s.length());
            }
            int length;
            if ((length = line.length()) > maxLength) {
                maxLength = length;
                longest = line;
            }
            start = end + 1;
        }
        return longest;
    }

    /**
     * Counts newline-separated lines; an empty string or one with no newline counts as one line.
     */
    private static int countLines(String s) {
        int count = 1;
        int index = 0;
        int start = 0;
        while (index != -1) {
            if ((index = s.indexOf("\n", start)) != -1) {
                count++;
            }
            start = index + 1;
        }
        return count;
    }

    private int[] loadSpriteList(int id) {
        int[] list = findSpriteList(id);
        // The ids 65536 and 131072 are shared lists that are patched in place instead of copied.
        if (id != 65536 && id != 131072) {
            if (list == null) {
                int flags = spriteDefs[id + 1];
                // Four header values plus four per sprite, with eight more when flag bit 1 is set;
                // e.g. 3 sprites with the flag gives 4 + 12 + 8 = 24.
                int length = 4 + 4 * spriteDefs[id + 2];
                if ((flags & 2) != 0) {
                    length += 8;
                }
                int[] copy = new int[length];
                System.arraycopy(spriteDefs, id, copy, 0, length);
                return copy;
            }
            return list;
        }
        if (!inGame) {
            list[7] = 4194304;
        } else {
            disableEntry(list, findEntry(list, 6));
            switch (gameVars[1]) {
                case 2:
                    disableEntry(list, findEntry(list, 3));
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    private void onMenuSelect(int index, int flags) {
        // Items without bit 30 only take the shortcuts below; everything not handled falls to
        // handleSelect.
        if ((flags & 0x40000000) == 0) {
            if ((flags & 0x1000000) != 0) {
                gameVars[0] = 4;
                showScreen(108, 0, false);
                return;
            }
            if ((flags & 0x10000) != 0) {
                if (screenMode != 1) {
                    if (inGame && gameVars[1] == 2) {
                        prepareDialog(17, 302, 803);
                        showDialog(222, 131073, 221, 1074790400);
                        return;
                    }
                } else if (inGame) {
                    endGame(false);
                    return;
                }
            }
        } else {
            // Cycles an option to its next value.
            if ((flags & 0x40020000) == 1073872896) {
                // The option index in the upper half of the item word is an offset into
                // optionCycles, so it must be a multiple of three.
                int option = menuItems[4 + (index << 2) + 1] >> 16;
                int value = gameVars[optionCycles[option + 0]];
                value++;
                // Wraps to zero after the last value, e.g. a count of 3 cycles 0, 1, 2, 0.
                if (value >= optionCycles[option + 2]) {
                    value = 0;
                }
                gameVars[optionCycles[option + 0]] = value;
                // Shows the text for the new value, which is the first text id plus the value.
                hudList[slotSprites[selectedSlot] + 8] = optionCycles[option + 1] + value;
                return;
            }
            if ((flags & 0x40800000) == 1082130432) {
                gameVars[52] = 1;
                showScreen(104, 0, false);
                return;
            }
            if ((flags & 0x40010000) == 1073807360) {
                runCommand(flags, index);
                return;
            }
            if ((flags & 0x40200000) == 1075838976) {
                resumeRace();
                return;
            }
            if ((flags & 0x40100000) == 1074790400) {
                gameVars[0] = 0;
                if (inGame) {
                    endGame(false);
                    return;
                }
                changeState(1);
                return;
            }
            // Clears the selected save slot.
            if ((flags & 0x40040000) == 1074003968) {
                // Outside a dialog this only asks for confirmation; the dialog returns the same
                // flags, so confirming comes back here with screenMode 1 and clears the slot.
                if (screenMode != 1) {
                    prepareDialog(18, 210, 217);
                    showDialog(12, 33554432, 210, 1074003968);
                    return;
                }
                data.writeSlot(selectedSlot, null, false);
                slotNames[selectedSlot] = 0;
                int base = nameEntryBase + 12 + 7 + 10 + 12;
                // Resets the slot's name sprite; 34 entries per slot row after the fixed offset
                // from nameEntryBase.
                hudList[base + selectedSlot * 34 + 8] = 712;
                currentAction = -1;
                historyTop = 0;
                showScreen(164, 0, false);
                return;
            }
            if ((flags & 0x40400000) == 1077936128) {
                prepareDialog(0, 330, 218);
                showDialog(12, 33554432, -1, 0);
                return;
            }
            // Language choice.
            if ((flags & 0x44000000) == 1140850688) {
                int language;
                switch (language = menuItems[4 + (index << 2) + 1]) {
                    case 0:
                        data.iniPath = "/sr.ini";
                        break;
                    case 1:
                        data.iniPath = "/sr_fr.ini";
                        break;
                    case 2:
                        data.iniPath = "/sr_it.ini";
                        break;
                    case 3:
                        data.iniPath = "/sr_de.ini";
                        break;
                    case 4:
                        data.iniPath = "/sr_es.ini";
                        break;
                    default:
                        break;
                }
                data.writeSetting("l", Integer.toString(language), true);
                // The new language path only takes effect after a restart, which is flagged here.
                data.pendingRestart = 1;
                return;
            }
            // Moves the name entry caret left.
            if ((flags & 0x41000000) == 1090519040) {
                if (caretPos > 0) {
                    caretPos--;
                }
                int caretX = (screenWidth >> 1) - (font.charWidth('x') << 1) + (caretPos * font.charWidth('x') << 1);
                hudList[caretSprite + 1] = caretX - font.charWidth('x');
                return;
            }
            // Moves the name entry caret right, carrying the current letter over.
            if ((flags & 0x42000000) == 1107296256) {
                // Reads the letter under the caret from the packed name and shifts it down one
                // byte, so it lands in the next lower byte slot, the one the caret moves to.
                int letter = (enteredName & 16711680 >> (caretPos << 3)) >> 8;
                if (caretPos < 2) {
                    caretPos++;
                }
                // Clears the byte for the new caret position before the carried letter is OR-ed
                // in, so the two letters never mix. At caretPos 2 the caret does not move and the
                // same byte is rewritten.
                enteredName &= ~(16711680 >> (caretPos << 3));
                enteredName |= letter;
                int row;
                int sprite = (row = nameEntryBase + 7 + caretPos * 12) + 462;
                // The sprite for the new position copies the image of the one twelve entries
                // before it, matching the carried letter.
                hudList[sprite + 8] = hudList[sprite - 12 + 8];
                int caretX = (screenWidth >> 1) - (font.charWidth('x') << 1) + (caretPos * font.charWidth('x') << 1);
                hudList[caretSprite + 1] = caretX - font.charWidth('x');
                return;
            }
            // Confirms the entered name.
            if ((flags & 0x40080000) == 1074266112) {
                // A name whose low byte is empty gets a copy of the middle letter there, so no
                // position is left blank.
                if ((enteredName & 0xff) == 0) {
                    enteredName |= (enteredName & 0xff00) >> 8;
                }
                if (gameVars[0] == 3) {
                    gameVars[37] = enteredName;
                    slotNames[gameVars[22]] = enteredName;
                    runCommand(8, 0);
                    return;
                }
                // Finds the first entry with a time greater than finalTime; equal times keep the
                // older entry ahead. If none is slower the list is left unchanged.
                int rank = 0;
                while (rank < 6) {
                    if (finalTime >= highScores[6 + rank]) {
                        rank++;
                        continue;
                    }
                    // Shifts lower entries down one place, dropping the sixth, to open the rank
                    // slot; names and times move together so pairs stay aligned.
                    for (int i = 5; i > rank; i--) {
                        highScores[6 + i] = highScores[6 + i - 1];
                        highScores[0 + i] = highScores[0 + i - 1];
                    }
                    highScores[0 + rank] = enteredName;
                    highScores[6 + rank] = finalTime;
                    break;
                }
                saveTrack(gameVars[2]);
                showScreen(100, 0, false);
                return;
            }
        }
        handleSelect(index, flags);
    }

    private void onScreenDone() {
        if (screenMode == 0) {
            switch (currentAction) {
                case 72:
                    returnToMenu();
                    break;
                case 92:
                    runCommand(8, 0);
                    return;
                case 96:
                    try {
                        loadSound(237);
                    } catch (Exception ignored) {}
                    playSound(1, 237, 1, false);
                    break;
                case 100:
                    if (gameVars[0] == 5) {
                        gameVars[0] = 0;
                        historyTop = 0;
                        playSound(1, 237, 1, false);
                        changeState(1);
                        return;
                    }
                    returnToMenu();
                    break;
                case 164:
                    gameVars[0] = 0;
                    changeState(1);
                    break;
                case 184:
                case 200:
                    {
                        prepareDialog(17, 302, 803);
                        gameVars[0] = 0;
                        showDialog(222, 33554432, 221, 1074790400);
                        return;
                    }
                default:
                    break;
            }
        }
        if (screenMode == 1) {
            if (dialogId == 17) {
                if (inGame) {
                    closeDialog();
                    changeState(2);
                    return;
                }
                closeDialog();
                currentAction = -1;
                historyTop = 0;
                runCommand(8, 0);
                return;
            }
            if (dialogId == 18) {
                closeDialog();
                currentAction = -1;
                historyTop = 0;
                showScreen(164, 0, false);
                return;
            }
        }
        goBack();
    }

    private void runCommand(int command, int arg) {
        switch (command & 0xffff) {
            case 1:
                {
                    gameVars[0] = 1;
                    gameVars[1] = 1;
                    showScreen(40, 0, false);
                    return;
                }
            case 2:
                {
                    gameVars[0] = 2;
                    gameVars[1] = 3;
                    showScreen(108, 0, false);
                    return;
                }
            case 3:
                {
                    gameVars[0] = 3;
                    gameVars[1] = 0;
                    showScreen(164, 0, false);
                    return;
                }
            case 4:
                {
                    // Picks a random unlocked track.
                    int track;
                    do {
                        // Loops until it hits a track whose bit is set in gameVars[5], so at least
                        // one of the low six bits must be set or this never ends.
                        track = GameData.random(6);
                    } while ((gameVars[5] & 1 << track) == 0);
                    gameVars[2] = track;
                    // random(5) shifted right by one gives a value from 0 to 2.
                    gameVars[3] = GameData.random(5) >> 1;
                    changeState(2);
                    return;
                }
            case 5:
                {
                    if (gameVars[0] != 1 && gameVars[0] != 2 && gameVars[0] != 4) {
                        break;
                    }
                    // Tracks whose bit is not set in gameVars[5] are locked, and selecting one
                    // does nothing.
                    int trackBit = 1 << menuItems[4 + arg * 4 + 2];
                    if ((gameVars[5] & trackBit) == 0) {
                        return;
                    }
                    gameVars[2] = menuItems[4 + arg * 4 + 2];
                    selectTrack(gameVars[2]);
                    if (gameVars[0] == 4) {
                        showScreen(100, 0, false);
                        return;
                    }
                    showScreen(52, 0, false);
                    return;
                }
            case 9:
                gameVars[4] = 0;
                gameVars[1] = 2;
                gameVars[24] = 4;
                // falls through
            case 6:
                changeState(2);
                return;
            case 7:
                gameVars[22] = arg;
                if (!loadSlot(arg)) {
                    // No saved slot: the championship values are zeroed and the running order is
                    // reset to 0..5 before new-game setup.
                    for (int i = 0; i < 30; i++) {
                        gameVars[23 + i] = 0;
                    }
                    for (int i = 0; i < 6; i++) {
                        gameVars[25 + i] = i;
                    }
                    if ((gameVars[5] & 0x40) != 0) {
                        prepareDialog(20, 220, 219);
                        showDialog(222, 4194408, 221, 1082130432);
                        return;
                    }
                    showScreen(104, 0, false);
                    return;
                }
                // Two rounds are run on each track, so the track is the round number divided by
                // two.
                gameVars[2] = gameVars[23] >> 1;
                runCommand(8, 0);
                return;
            case 8:
                {
                    // Steps the championship forward according to gameVars[24].
                    switch (gameVars[24]) {
                        case 0:
                            gameVars[23] = 0;
                            gameVars[24] = 1;
                            runCommand(8, 0);
                            return;
                        case 1:
                            {
                                gameVars[24] = 7;
                                showScreen(184, 0, false);
                                return;
                            }
                        case 2:
                            break;
                        case 3:
                            {
                                gameVars[24] = 2;
                                // Sorts the order in [40..45] by the times in [46..51].
                                int i = 0;
                                // Simple exchange sort that goes back to the start after every
                                // swap; it ends once a full pass makes no swap, leaving the
                                // fastest first.
                                do {
                                    if (gameVars[46 + gameVars[40 + i]] > gameVars[46 + gameVars[40 + i + 1]]) {
                                        int swap = gameVars[40 + i];
                                        gameVars[40 + i] = gameVars[40 + i + 1];
                                        gameVars[40 + i + 1] = swap;
                                        i = 0;
                                    } else {
                                        i++;
                                    }
                                } while (i < 5);
                                playSound(1, 238, 1, false);
                                showScreen(96, 0, false);
                                return;
                            }
                        case 4:
                            {
                                gameVars[24] = 6;
                                playSound(1, 238, 1, false);
                                showScreen(92, 0, false);
                                return;
                            }
                        case 5:
                            return;
                        case 6:
                            playSound(1, 237, 1, false);
                            gameVars[23]++;
                            // After twelve rounds the championship ends. If the first three places
                            // hold their starting entries a final dialog is shown; otherwise a
                            // second pass runs once, marked by gameVars[52], and a later finish
                            // after that pass clears the slot.
                            if (gameVars[23] >= 12) {
                                if (gameVars[25] != 0 && gameVars[26] != 0 && gameVars[27] != 0) {
                                    gameVars[0] = 0;
                                    data.writeSlot(gameVars[22], null, false);
                                    prepareDialog(0, 302, 801);
                                    showDialog(-1, 0, 329, 1074790400);
                                    return;
                                }
                                if (gameVars[52] == 1) {
                                    gameVars[0] = 0;
                                    data.writeSlot(gameVars[22], null, false);
                                    prepareDialog(0, 302, 802);
                                } else {
                                    gameVars[52] = 1;
                                    gameVars[23] = 0;
                                    gameVars[24] = 0;
                                    for (int i = 0; i < 6; i++) {
                                        if (gameVars[25 + i] == 0) {
                                            // Records which entry finished first before the order
                                            // is reset.
                                            lastSlot = i;
                                        }
                                        gameVars[25 + i] = i;
                                        gameVars[31 + i] = 0;
                                    }
                                    saveSlot(gameVars[22]);
                                    gameVars[0] = 0;
                                    prepareDialog(0, 302, 800);
                                }
                                showDialog(-1, 0, 329, 1075838976);
                                return;
                            }
                            // Every fourth round goes through screen 184 first; the other rounds
                            // go straight to the field setup.
                            if ((gameVars[23] & 3) == 0) {
                                gameVars[24] = 1;
                            } else {
                                gameVars[24] = 7;
                            }
                            runCommand(8, 0);
                            return;
                        case 7:
                            {
                                // The player's own time starts at a value large enough that the
                                // player always sorts last until a real time is set.
                                gameVars[46] = 999999;
                                gameVars[40] = 0;
                                for (int i = 1; i < 6; i++) {
                                    // Rival times are the track's base time plus a random spread
                                    // that grows with the rival index; in the second pass
                                    // gameVars[52] is 1, which halves that spread.
                                    gameVars[46 + i] = trackData[(gameVars[23] >> 1) * 35 + 34] + GameData.random(i * 1000 >> gameVars[52]);
                                    gameVars[40 + i] = i;
                                }
                                // Sorts the order in [40..45] by the times in [46..51].
                                int i = 0;
                                do {
                                    if (gameVars[46 + gameVars[40 + i]] > gameVars[46 + gameVars[40 + i + 1]]) {
                                        int swap = gameVars[40 + i];
                                        gameVars[40 + i] = gameVars[40 + i + 1];
                                        gameVars[40 + i + 1] = swap;
                                        i = 0;
                                    } else {
                                        i++;
                                    }
                                } while (i < 5);
                                gameVars[2] = gameVars[23] >> 1;
                                gameVars[24] = 2;
                                saveSlot(gameVars[22]);
                                break;
                            }
                        case 8:
                            {
                                gameVars[24] = 6;
                                playSound(1, 238, 1, false);
                                showScreen(220, 0, false);
                                return;
                            }
                        default:
                            return;
                    }
                    gameVars[4] = 0;
                    gameVars[1] = 0;
                    gameVars[3] = 0;
                    if ((gameVars[23] & 1) == 0) {
                        gameVars[3] = 1;
                    } else if (GameData.random(2) == 2) {
                        gameVars[3] = 2;
                    }
                    showScreen(200, 0, false);
                    return;
                }
            case 11:
                runCommand(8, 0);
                return;
            case 12:
                gameVars[0] = 2;
                gameVars[1] = 4;
                changeState(2);
                return;
            default:
                break;
        }
    }
}
