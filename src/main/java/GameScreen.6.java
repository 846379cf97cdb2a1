import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	public GameMidlet midlet;

	public int mode;

	static Thread gameThread;

	boolean paused;

	int layoutMode = 7;

	int delay = 7;

	boolean compact;

	public static int cellWidth;

	public static int cellHeight;

	public static int cursorBaseY;

	public static int bestRank;

	public static int buttonY;

	public static int cursorColor;

	static int cursorFrame;

	static int cursor;

	public int pendingCommandB;

	public int downCommand;

	private List menuList;

	int[] animFrames;

	short[] offsets;

	public int renderPhase;

	public int[] actionTable;

	public static int[] colorTable;

	public static int currentAction;

	public int levelIndex;

	public int leftIcon;

	public int lapCount;

	static int activeIndex = -1;

	/** Last 12 bytes of a PNG file: length-0 IEND chunk plus CRC. */
	static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

	static Font font;

	int canvasWidth, canvasHeight;
	static int frameCount;
	static int[] frameTable;
	static int flags;

	static int curSprite;
	static int clipMargin;
	static int trackCount;
	public static boolean debugOverlay;
	static int carLateral;
	static int bufferStart;
	static int bufferEnd;
	static int[] buffer;
	static int[] linkedList;

	static int opponentProgress;

	static int camDirZ, bestLapTime, camDirX, cosPitch, dataOffset;
	static int posYAcc, countdownValue;
	static int posX, posY, posZ, accumX, accelAcc, camAngleY, centerLine, baseHeight;
	static boolean isLoaded = false;
	static boolean hasWon = false,
	creditsShown = false;

	long creditsTimer;

    static int[] creditsOffsets;
	static int[] hudColorsA, gearRatios, dragTable, frictionTable, hudColorsE, hudColorsF, curveTable, config, hudColorsI, hudColorsJ;
	static int bgColor;

	int[] hudPositions;
	static final int[] hudWidths = {3, 5, 8};
    static int[] activeBuffer, spriteBuffer, drawList;
	static int lapIndex,
	bestTime = 0,
	rankDelta = 0,
	frameCounter = 0;

	static int rankLimit;

	static int rankOffset;

	static int rankFrame;

	static int rankWidth;
	static int rankHeight;

	static int bestLap;
	static int lapTarget;
	static int lastRecord;

	static int distanceAccum;

	static int phaseCounter;

	static int gateProgress;

	static int rankNext;
	static int checkpointIndex;
	static int[] itemList;

	static int[] bestRecordBuffer;

	static int itemCount;
	static int[] rankIconsA;
	static int panelSprite;

	static int highlightSprite;

	static int rankDrift;
    static int flagSprite;
	static int bannerSprite2;

    static int backdropIndex,
	dashSprite,
	buttonWidth,
	buttonGap,
	rankTroughB,
	lineHeight,
	cursorRow;

    static int finishSprite;

	static int menuPress;
    static int[] layoutTable;
    static int frameTime;
	static int engineForce;
	static int menuGap;
	static int menuPadding;

	static int lastSpeedCode;

	static int endState;
	static int checkpointTarget;
	static int gearPhase;
	static int gearLevel;
	static int lastDelta;
    static int cameraScrollX, cameraScrollY;
	static int menuIndexD;
	static int[] carStates;
	static int dataCursorA, dataCursorB;

	int[] dataBuffer;
    int dataOffsetE, dataOffsetF, dataOffsetH, dataOffsetI, dataOffsetJ, dataOffsetK, dataOffsetL, dataOffsetM, cursorRow2, columnX, dataOffsetQ;
    int[] dataTable;
    int dataOffsetR, colorA;
	static int dataCountA;

	/**
	 * Projects each group of four values (x, y, z, row) through the camera
	 * rotation and writes one sprite draw command per point into buffer,
	 * counting down from bufferEnd.
	 */
	private static void addSimpleObject(int[] values, int scale, int base) {
		int surf = 0;

		int iw = frameTable[base + 4] & 0xFFFF;

		try {
			// Commands are filled from the top end of the buffer down, so chn ends one below the
			// last word written.
			int chn = bufferEnd;
			for (int i = 0; i < values.length; i += 4) {
				int x0 = (values[i + 0] * scale) >> 8;
				int y0 = (values[i + 1] * scale) >> 8;
				int z0 = (values[i + 2] * scale) >> 8;

				// Keep only the low 24 bits, sign-extended: shifting left then arithmetic-right by
				// 8 wraps any overflow of the scaled value into the signed 24-bit range.
				x0 = x0 << 8 >> 8;
				y0 = y0 << 8 >> 8;
				z0 = z0 << 8 >> 8;

				int x1 = (z0 * bestLapTime + x0 * cosPitch) >> 8;
				z0 = (z0 * cosPitch - x0 * bestLapTime) >> 8;
				x0 = x1;

				int y1 = (y0 * camDirX - z0 * camDirZ) >> 8;
				z0 = (y0 * camDirZ + z0 * camDirX) >> 8;
				y0 = y1;

				// Perspective divisor: 256 plus depth in 1/256 units, so 65536 / surf gives a
				// scale of 256 at depth 0, e.g. z0 = 25600 gives surf 356 and a scale of 184. A
				// depth near -65536 makes surf zero and the division throws, which the catch below
				// absorbs.
				surf = 256 + (z0 >> 8);
				surf = 65536 / surf;

				buffer[chn--] = frameTable[base + 7];
				buffer[chn--] = frameTable[base + 5];
				buffer[chn--] = frameTable[base + 4] >> 16;
				buffer[chn--] = iw;
				buffer[chn--] = 0;
				buffer[chn--] = 0;
				// Map the perspective scale to one of six size steps, nearer points getting lower
				// steps; scale 256 gives 6 - 3 = 3. The result is clamped to 0..5, then offset by
				// six per row value.
				int mode = (6 * surf) >> 9;
				mode = 6 - mode;
				if (mode < 0) {
					mode = 0;
				} else if (mode >= 6) {
					mode = 5;
				}
				mode += values[i + 3] * 6;
				buffer[chn--] = mode;
				buffer[chn--] = 0;
				buffer[chn--] = 0;
				buffer[chn--] = 1;
				buffer[chn--] = 0;
				// Screen position is the centre plus the projected offset, shifted back by half
				// the sprite width so the sprite is centred on the point.
				buffer[chn--] = baseHeight - (iw >> 1) + ((y0 * surf) >> 16);
				buffer[chn--] = centerLine - (iw >> 1) + ((x0 * surf) >> 16);
				// Each point writes fourteen words going downwards, so buffer must have room for
				// 14 words per four input values below bufferEnd.
				buffer[chn--] = 917761;
			}

			// When any command was written, the header at bufferStart records how many words
			// follow it.
			if (chn > bufferStart) {
				buffer[bufferStart] = 327936;
				buffer[bufferStart + 5] = 0;
				buffer[bufferStart + 7] = chn - bufferStart + 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Scales a point, rotates it with the camera and returns its projected
	 * y offset.
	 */
	private static int projectScale(int scale, int x, int y, int z) {
		x = (x * scale) >> 8;
		y = (y * scale) >> 8;
		z = (z * scale) >> 8;

		// Same 24-bit wrap as in addSimpleObject so both projections agree on overflowing input.
		x = x << 8 >> 8;
		y = y << 8 >> 8;
		z = z << 8 >> 8;

		// Only the rotated z is needed here; the rotated x is never used, since only the y offset
		// is returned.
		z = (z * cosPitch - x * bestLapTime) >> 8;

		int y2 = (y * camDirX - z * camDirZ) >> 8;
		z = (y * camDirZ + z * camDirX) >> 8;
		y = y2;

		// A depth of -65536 makes persp zero and this division throws ArithmeticException; there
		// is no catch here.
		int persp = 256 + (z >> 8);
		persp = 65536 / persp;

		return (y * persp) >> 16;
	}

	private void prepareResources(GameMidlet lz) throws IOException {
		initResources(lz);
	}

	private void activate(int i1) {
		activateTarget(i1);
	}

	private void drawScreen(Graphics graphics) {
		renderFrame(graphics);
	}

	private void scheduleFrame(long l1) {
		scheduleTiming(l1);
	}

	private static boolean isTrialMode() {
		return false;
	}

	private void setupGame() {
		restoreView();

		midlet.playSound(196, 1024);

		midlet.initMenuState();
		initCanvas();
		initScreen(canvasWidth, canvasHeight);
		drawList = new int[768];
		drawList[0] = 0x0001;
	}

	private void loadAssets() throws IOException {
		addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0x00FFFFFF, 0x0001);

		dashSprite = addLinkedObject(drawList, 0, 0, 0, 1, 917761, 0x0001);
		// Place the loading sprite at about 220/512 of the free height, so it sits a little above
		// the middle.
		drawList[dashSprite + 2] = (((220 * (canvasHeight - drawList[dashSprite + 11])) >> 1) >> 8);
		drawList[dashSprite + 1] = (canvasWidth - drawList[dashSprite + 10]) >> 1;

		addSimpleItem(drawList, cellHeight - 2, cursorBaseY - 2, 0, bestRank + 3, buttonY + 2, cursorColor, 0x0003);

		int skip = addSimpleItem(drawList, cellHeight, cursorBaseY, 0, 1, buttonY - 1, cellWidth, 0x0001);

		activeBuffer = drawList;
		// scaleFrames is called with growing values (1, 16, 32 ... up to 256) as loading proceeds,
		// so the bar reflects progress between each group of reads.
		scaleFrames(skip, 0, 1);
		long start = System.currentTimeMillis();
		scaleFrames(skip, 0, 16);
		hudColorsA = GameMidlet.readIntArray(131);
		gearRatios = GameMidlet.readIntArray(132);
		dragTable = GameMidlet.readIntArray(133);
		frictionTable = GameMidlet.readIntArray(130);
		hudColorsE = GameMidlet.readIntArray(134);
		hudColorsF = GameMidlet.readIntArray(135);
		curveTable = GameMidlet.readIntArray(136);
		config = GameMidlet.readIntArray(129);
		hudColorsI = GameMidlet.readIntArray(128);
		creditsOffsets = GameMidlet.readIntArray(137);
		scaleFrames(skip, 0, 32);
		loadSettings();
		scaleFrames(skip, 0, 40);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		buttonWidth = font.stringWidth(getLabelText(421));
		buttonWidth += 4;
		buttonGap = font.stringWidth("0:00.00");
		buttonGap += 4;
		// Starts at -1 so the font height is always used.
		lineHeight = -1;
		if (lineHeight <= 0) {
			lineHeight = font.getHeight();
        }
		scaleFrames(skip, 0, 48);
		layoutTable = GameMidlet.readIntArray(231);
		hudColorsJ = GameMidlet.readIntArray(233);

		for (int i = 0; i < hudColorsJ.length; i++) {
			updateItemState(hudColorsJ[i]);
        }
        // Released before the next table is read into the same field, so both tables are never
        // held at once.
        hudColorsJ = null;
		scaleFrames(skip, 0, 64);
		hudColorsJ = GameMidlet.readIntArray(234);

		// Bit 64 of config[5] swaps backdrop 101 for 111 both here and in the loop below.
		if ((config[5] & 64) != 0) {
			bgColor = 111;
		} else {
			bgColor = 101;
		}

		for (int i = 0; i < hudColorsJ.length; i++) {
			if ((config[5] & 64) != 0 && hudColorsJ[i] == 101) {
				updateItemState(111);
			} else {
				updateItemState(hudColorsJ[i]);
			}

			// Progress runs from 64 up to nearly 256 over the table; with 8 entries each step is
			// 24.
			scaleFrames(skip, 0, 64 + (192 / hudColorsJ.length) * i);
		}

		rankTroughB = (frameTable[125] >> 16) + 2;
		drawList[skip + 4] = 0;
		// skip - 10 + 4 is the visible flag of the item added just before skip, the cursor frame;
		// both are hidden once loading ends.
		drawList[skip - (3 + 7) + 4] = 0;
		startNormalGame();
		long elapsed = System.currentTimeMillis() - start;
		// Pads the loading time so the screen shows for at least four seconds; a load that already
		// took longer skips the sleep.
		long wait = 4000L - elapsed;

		// keep the loading screen up for at least four seconds
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (Exception ex) {

			}
		}

		// Drops the loading draw list so progress drawing stops before the first game frame.
		activeBuffer = null;
		tickObject(1, true);
		refreshIfReady();
		System.gc();
	}

	private void finishLevel(boolean flag) {
		stopAndReset();

		// State 2 moves on to 5 when a level ends; every other state is left unchanged.
		switch (config[0]) {
		case 0x0002:
			config[0] = 0x0005;
			break;
		}

		resetStage();
		resetToMenu();
	}

	/**
	 * Each car takes 23 ints in carStates, so carIndex must be below carStates.length / 23.
	 */
	private static void initCarState(int carIndex, int x, int z, int speed, int grip) {
		int baseIdx = carIndex * 23;

		for (int i = 0; i < 23; i++) {
			carStates[baseIdx + i] = 0;
        }

		carStates[baseIdx + 0] = x;
		carStates[baseIdx + 2] = z;
		carStates[baseIdx + 18] = speed;
		carStates[baseIdx + 19] = grip;
		carStates[baseIdx + 22] = speed;
		carStates[baseIdx + 20] = -1;
		// Field 6 is the negated speed in fixed point with 13 fractional bits.
		carStates[baseIdx + 6] = -speed << 13;
		// Fields 8 to 10 start as a copy of the position in fields 0 to 2.
		carStates[baseIdx + 8] = carStates[baseIdx + 0];
		carStates[baseIdx + 9] = carStates[baseIdx + 1];
		carStates[baseIdx + 10] = carStates[baseIdx + 2];
		carStates[baseIdx + 21] = 1;
	}

	private void resetRace() {
		hasWon = false;
		creditsShown = false;
		distanceAccum = 0;
		phaseCounter = 0;
		gateProgress = 0;
		rankNext = 0;
		engineForce = 0;
		menuGap = 0;
		menuPadding = 0;
		checkpointTarget = -1;
		gearPhase = 0;
		gearLevel = 0;
		frameTime = 0;
        resetState();
        rotateCamera(0, 0, 0);

		// Any earlier backdrop list is released before the index is cleared, so a restart does not
		// leak entries.
		if (backdropIndex > 0) {
			releaseObjectList(spriteBuffer, backdropIndex, false);
		}

		backdropIndex = 0;

		for (int i = 0; i < carStates.length; i++) {
			carStates[i] = 0;
		}

		bestTime = 0;
		lastDelta = 0;
		bestLap = 0;

		switch (config[1]) {
		case 0x0001:
		case 0x0005:
			// Five cars, four values each from hudColorsA; entries 20 and 21 then give the camera
			// start.
			for (int i = 0; i < 20; i += 4) {
				initCarState(i >> 2, hudColorsA[i], hudColorsA[i + 1], hudColorsA[i + 2], hudColorsA[i + 3]);
			}

			cameraScrollX = hudColorsA[20];
			cameraScrollY = hudColorsA[21];
			lastDelta = 0x0005;
			bestRecordBuffer = null;
			break;
		case 0x0002:
			// Six slots; a config value of 0 marks the slot taken by the player, whose start sets
			// the camera, and any other value v puts car v - 1 there.
			for (int i = 0; i < 24; i += 4) {
				if (config[40 + (i >> 2)] == 0) {
					lastDelta = i >> 2;
					cameraScrollX = hudColorsA[i];
					cameraScrollY = hudColorsA[i + 1];
				} else {
					initCarState(config[40 + (i >> 2)] - 1, hudColorsA[i], hudColorsA[i + 1], hudColorsA[i + 2], hudColorsA[i + 3]);
				}
			}
			break;
		case 0x0003:
			bestTime = rankIconsA[6];
			itemList = new int[opponentProgress * 4];
			itemCount = 0;
			setupItems();
			// falls through: the camera start is cleared as in the default case
		default:
			cameraScrollX = 0;
			cameraScrollY = 0;
			break;
		}

		if (linkedList != null) {
			// Copies each 23-int car record into a 12-int link record; z is negated to match the
			// sign used for the camera in setPosition.
			for (int i = 0, j = 0; i < carStates.length; i += 0x17, j += 0x0c) {
				linkedList[j + 0] = carStates[i + 0];
				linkedList[j + 1] = carStates[i + 1];
				linkedList[j + 2] = -carStates[i + 2];
				linkedList[j + 8] = carStates[i + 17];
				linkedList[j + 9] = carStates[i + 18];
				linkedList[j + 10] = carStates[i + 19];
			}
		}

		setPosition(cameraScrollX, -2048, -cameraScrollY);
		// Camera start row: the negated start z in units of 8192.
		posYAcc = -cameraScrollY >> 13;
		dataOffset = 0;
		countdownValue = posYAcc << 1;
		posX = 0;
		posY = 0;
		posZ = posYAcc << 13;
		accumX = 0;
		accelAcc = 0;
		checkpointIndex = -1;
		rankDelta = 0;
		lapIndex = 0x0001;
		frameCounter = 0;
		dataCountA = 0;
		lastRecord = 0;
		rankLimit = 0;
		rankFrame = 0;
		rankOffset = 0;
		rankWidth = 0;
		rankHeight = 0;
		// config[4] must be 0..2 and picks a lap count of 3, 5 or 8.
		lapTarget = hudWidths[config[4]];
		lastSpeedCode = 0;
		endState = 0;

		if (spriteBuffer != null) {
			spriteBuffer[flagSprite + 7] = 0;
			spriteBuffer[bannerSprite2 + 4] = 0;

			// Clears the seven-word flag in five panel entries spaced 14 ints apart.
			for (int i = 0; i < 70; i += 14) {
				spriteBuffer[panelSprite + i + 7] = 0;
			}

			spriteBuffer[highlightSprite + 7] = lapIndex;
			spriteBuffer[rankDrift + 7] = lastDelta;
		}

		if (!compact) {
			menuIndexD = 0;
		}

		debugOverlay = true;
		resetFrameTime();
		creditsTimer = 0L;
	}

	/**
	 * Per-frame update: paces the frame against a 66 ms budget, then handles
	 * key input and the widgets of the current menu screen.
	 */
	private void onFrame(long now) {
		// creditsTimer is reused here as time left over the 66 ms budget.
		creditsTimer = now - 66;

		// When over budget, every other frame is flagged as skipped; when early, sleep away the
		// gap and restart timing.
		if (isLoaded) {
			isLoaded = false;
			debugOverlay = true;
		} else if (creditsTimer > 66) {
			isLoaded = true;
		} else if (creditsTimer < 0) {
			try {
				Thread.sleep(-creditsTimer);
			} catch (Exception ex) {

			}

			creditsTimer = 0;
			resetFrameTime();
		}

        // Input is ignored in layouts 7 and 2; layout 2 only updates the frame.
        if (layoutMode != 7 && layoutMode != 2) {
            long keys = getPendingKeys();
            long pressed = takePressedKeys();

            if (renderPhase == 1) {
                // Each mask combines two key codes, so both key forms move the same way.
                if ((keys & 0x40004L) != 0) {
                    dataOffsetE -= 5;

                    if (dataOffsetE < 0) {
                        dataOffsetE = 0;
                    }
                } else if ((keys & 0x80100L) != 0) {
                    dataOffsetE += 5;

                    // Scroll offset is clamped to 0..dataOffsetF.
                    if (dataOffsetE > dataOffsetF) {
                        dataOffsetE = dataOffsetF;
                    }
                }

                if ((pressed & 0x8000) != 0) {
                    activate(0);
                    return;
                }

                if ((pressed & 0x104020L) != 0) {
                    activate(1);
                    return;
                }
            } else {
                int numActions = actionTable[2];

                switch (dataOffsetH) {
                case 0:
                    if (pressed != 0) {
                        if ((pressed & 0x10010L) != 0) {
                            levelIndex--;

                            if (levelIndex < 0) {
                                // Wraps around, so moving left from the first entry selects the
                                // last.
                                levelIndex += numActions;
                            }
                        } else if ((pressed & 0x20040L) != 0) {
                            levelIndex++;

                            if (levelIndex >= numActions) {
                                levelIndex -= numActions;
                            }
                        } else if ((pressed & 0x104020L) != 0) {
                            {
                                // Snap all entries so the selected one is centred before
                                // activating.
                                int itemIndex = this.dataOffsetJ + levelIndex * 12;
                                int diffX = (canvasWidth >> 1) - drawList[itemIndex + 1];

                                for (int i = 0, targetIndex = this.dataOffsetJ; i < numActions; ++i, targetIndex += 12) {
                                    (drawList)[targetIndex + 1] += diffX;
                                }
                            }

                            activate(1);
                            return;
                        } else if ((pressed & (0x8000)) != 0) {
                            activate(0);
                            return;
                        }
                    }

                    if (dataOffsetH == 0 && drawList != null && actionTable != null) {
                        if (dataCursorA > 0) {
                            drawList[dataOffsetI + 4] = (dataCursorA >> 4) & 1;
                        }

                        // smooth horizontal interpolation: quarter-step toward center per frame
                        {
                            int itemIndex = this.dataOffsetJ + levelIndex * 12;
                            int diffX = (canvasWidth >> 1) - drawList[itemIndex + 1];

                            if (diffX == 0) {
                                dataCursorB = 0;
                            } else if (diffX > 0) {
                                // Move a quarter of the remaining gap, at least one pixel, so the
                                // list settles exactly on centre, e.g. a gap of 40 moves 10.
                                dataCursorB = (1 + diffX) >> 2;
                            } else {
                                dataCursorB = (-1 + diffX) >> 2;
                            }

                            for (int i = 0, targetIndex = this.dataOffsetJ; i < numActions; ++i, targetIndex += 12) {
                                (drawList)[targetIndex + 1] += dataCursorB;
                            }
                        }

                        // scrolling
                        if (numActions > 3) {
                            {
                                // Items are 12 ints apart in a ring; when the leftmost item's left
                                // edge comes on screen, the rightmost moves to its left with a
                                // 20-pixel gap.
                                if (drawList[dataOffsetL + 1] - (drawList[dataOffsetL + 11] >> 1) > 0) {
                                    drawList[dataOffsetM + 1] = drawList[dataOffsetL + 1] - (drawList[dataOffsetL + 11] >> 1) - 20 - (drawList[dataOffsetM + 11] >> 1);
                                    dataOffsetL = dataOffsetM;
                                    dataOffsetM -= 12;

                                    if (dataOffsetM < this.dataOffsetJ) {
                                        dataOffsetM += numActions * 12;
                                    }
                                }
                            }

                            if (dataCursorB < 0) {
                                // Mirror of the step above when moving left: the leftmost item
                                // wraps past the right edge.
                                if (drawList[dataOffsetM + 1] + (drawList[dataOffsetM + 11] >> 1) < (canvasWidth)) {
                                    drawList[dataOffsetL + 1] = drawList[dataOffsetM + 1] + (drawList[dataOffsetM + 11] >> 1) + 20 + (drawList[dataOffsetL + 11] >> 1);
                                    dataOffsetM = dataOffsetL;
                                    dataOffsetL += 12;

                                    if (dataOffsetL >= this.dataOffsetJ + numActions * 12) {
                                        dataOffsetL -= numActions * 12;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (numActions > 0) {
                        // mark locked entries with one of two icons depending on the option state
                        for (int j = 0; j < numActions * 4; j += 4) {
                            if ((actionTable[4 + j + 1] & 0x100) != 0) {
                                int itemIndex = dataTable[j >> 2];

                                if (isOptionSet(actionTable[4 + j + 2])) {
                                    drawList[itemIndex + 8] = 208;
                                } else {
                                    drawList[itemIndex + 8] = 209;
                                }
                            }
                        }

                        if (pressed != 0) {
                            if ((pressed & 0x40004L) != 0) {
                                levelIndex--;

                                if (levelIndex < 0) {
                                    levelIndex += numActions;
                                }
                            } else if ((pressed & 0x80100L) != 0) {
                                levelIndex++;

                                if (levelIndex >= numActions) {
                                    levelIndex -= numActions;
                                }
                            }
                        }

                        if (drawList != null && actionTable != null) {
                            int itemIndex = dataTable[levelIndex];
                            int diffY = drawList[itemIndex + 2] - drawList[cursorRow2 + 2] - columnX;

                            if (diffY == 0) {
                                dataCursorB = 0;
                            } else if (diffY > 0) {
                                // The at-least-one-pixel step guarantees the cursor reaches its
                                // target row.
                                dataCursorB = 1 + (diffY >> 2);
                            } else {
                                dataCursorB = -1 + (diffY >> 2);
                            }

                            drawList[cursorRow2 + 2] += dataCursorB;

                            // Entries with flag 0x300 align the cursor to their own x; others
                            // centre a cursor of width dataOffsetK.
                            if ((actionTable[4 + (levelIndex << 2) + 1] & 0x300) != 0) {
                                drawList[cursorRow2 + 1] = drawList[dataTable[levelIndex] + 1];
                            } else {
                                drawList[cursorRow2 + 1] = (canvasWidth - dataOffsetK) >> 1;
                            }
                        }
                    }

                    if ((pressed & (0x8000)) != 0) {
                        activate(0);
                        return;
                    } else if ((pressed & 0x104020L) != 0) {
                        activate(1);
                        return;
                    }
                    break;
                }

                if (dataBuffer != null && currentAction != 104) {
                    rotateCamera(0, 3800, 0);
                }

                switch (currentAction) {
                    case 104:
                        {
                            int objectOffset = 7 + dataOffsetQ + dataOffsetR * 12;
                            int c = drawList[objectOffset + 462 + 8];

                            if (pressed != 0) {
                                if ((pressed & 0xa0140L) != 0) {
                                    // Character codes 900..926 cycle, so stepping past either end
                                    // wraps around.
                                    if (c == 926) {
                                        c = 900;
                                    } else {
                                        ++c;
                                    }

                                    // Put the new character into byte dataOffsetR of colorA,
                                    // counting from bits 16..23; e.g. slot 1 writes bits 8..15 and
                                    // keeps the rest.
                                    colorA = ((~(0xFF0000 >> (dataOffsetR << 3))) & colorA) | ((getLabelText(c).charAt(0) << 16) >> (dataOffsetR << 3));
                                    drawList[objectOffset + 462 + 8] = c;
                                } else if ((pressed & 0x50014L) != 0) {
                                    if (c == 900) {
                                        c = 926;
                                    } else {
                                        --c;
                                    }

                                    colorA = ((~(0xFF0000 >> (dataOffsetR << 3))) & colorA) | ((getLabelText(c).charAt(0) << 16) >> (dataOffsetR << 3));
                                    drawList[objectOffset + 462 + 8] = c;
                                }

                                objectOffset = 7 + dataOffsetQ + dataOffsetR * 12;
                                c = drawList[objectOffset + 462 + 8];
                            }

                            {
                                // Turns the character slot into a target angle on a 0x3FFFF
                                // circle, then takes the shortest signed difference from
                                // camAngleY.
                                int line = (26 - (c - 900) + 1) * 2485513;
                                line >>= 8;
                                line += (1 << 17);
                                line &= 0x3FFFF;
                                line -= camAngleY;

                                if (line >= 0x1FFFF) {
                                    line -= 0x3FFFF;
                                } else if (line < -0x1FFFF) {
                                    line += 0x3FFFF;
                                }

                                // Turn a quarter of the way each frame, with a small bias so the
                                // turn does not stall near the target.
                                if (line > 256) {
                                    line = (256 + line) >> 2;
                                } else {
                                    line = (-256 + line) >> 2;
                                }

                                rotateCamera(0, line, 0);
                            }

                            if (dataOffsetR == 0) {
                                if (config[0] == 5) {
                                    setAnchors(-1, 0, 235, 1107296256);
                                } else {
                                    setAnchors(12, 1 << 25, 235, 1107296256);
                                }
                            } else if (dataOffsetR < 2) {
                                setAnchors(234, 1090519040, 235, 1107296256);
                            } else {
                                setAnchors(234, 1090519040, 223, 1074266112);
                            }
                        }
                        break;
                    case 108:
                        drawList[menuPress + 7] = levelIndex;
                        drawList[+finishSprite + 8] = 400 + levelIndex;
                        break;
                    case 124:
                    case 136:
                    case 152:
                        drawList[menuPress + 7] = levelIndex;
                        drawList[+finishSprite + 8] = 430 + levelIndex;
                        drawList[+finishSprite + 12 + 8] = layoutTable[35 * actionTable[4 + (levelIndex << 2) + 2] + 27] + 1;

                        // An entry whose bit is not set in config[5] blinks every four frames.
                        if ((config[5] & (1 << actionTable[4 + (levelIndex << 2) + 2])) == 0) {
                            drawList[cursorRow + 4] = (phaseCounter >> 2) & 1;
                        } else {
                            drawList[cursorRow + 4] = 0;
                        }
                        break;
                    case 164:
                        if ((pressed & 0x40004L) != 0) {
                            levelIndex--;

                            if (levelIndex < 0) {
                                levelIndex += numActions;
                            }
                        } else if ((pressed & 0x80100L) != 0) {
                            levelIndex++;

                            if (levelIndex >= numActions) {
                                levelIndex -= numActions;
                            }
                        }

                        {
                            int base = 7 + dataOffsetQ + 12;

                            for (int i = 0; i < 3; ++i) {
                                if (levelIndex == i) {
                                    drawList[base + i * 34 + 7] = 0xFF0000;
                                } else {
                                    drawList[base + i * 34 + 7] = 44444;
                                }
                            }
                        }

                        // check if current slot has content
                        if (levelIndex >= 3 || (hudPositions[levelIndex] == 0)) {
                            setAnchors(-1, 0, 44, 1 << 26);
                        } else {
                            setAnchors(210, 1074003968, 44, 1 << 26);
                        }
                        break;
                }
            }

            ++phaseCounter;
        } else if (layoutMode == 2) {
		    updateFrame(now);
		}
	}

}
