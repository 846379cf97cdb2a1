import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    public int mode;
    static Thread gameThread;
    boolean paused;
    public static int cursorBaseY;
    public static int bestRank;
    public static int cursorColor;
    public int mode2;
    public int fireKey;
    long deadline;
    InputStream[] streams;
    int playerCount;
    int canvasWidth;
    int canvasHeight;
    static int flags;
    static int clipMax;
    static int carSpeed;
    static int carSpeedAlt;
    static int carSteer;
    public static boolean debugOverlay;
    static byte[] trackData;
    static int[] linkedList;
    static int[] laneTable;
    static int hitType;
    static int hitX;
    static int hitIndex;
    static int opponentProgress;
    static int dataOffset;
    static int countdownValue;
    static int posX;
    static int posY;
    static int posZ;
    static int accumX;
    static int accelAcc;
    static int angleY;
    static int angleAcc;
    static int lapCount2;
    static int minAngle = -99999;
    static int maxAngle = 99999;
    static int cameraX;
    static int camY;
    static int camZ;
    static int camAngleX;
    static int camAngleY;
    static int centerLine;
    static boolean hasWon = false;
    static boolean creditsShown = false;
    long creditsTimer;
    static int[] creditsOffsets;
    static int horizonScale = 262144;
    static int cameraDepth = 327680;
    static int[] gearRatios;
    static int[] dragTable;
    static int[] frictionTable;
    static int[] hudColorsE;
    static int[] hudColorsF;
    static int[] curveTable;
    static int[] config;
    static final int[] gearIndexLookup = {8, 5, 2};
    static final int[] hudScales = {204800, 262144, 294912};
    static final int[] hudShifts = {255, 0, -255};
    static int[] spriteBuffer;
    static int lapIndex;
    static int bestTime;
    static int rankDelta;
    static int frameCounter;
    static int rankLimit;
    static int rankFrame;
    static int rankOffset;
    static int rankWidth;
    static int rankHeight;
    static int bestLap;
    static int lapTarget;
    static int lastRecord;
    static int distanceAccum;
    static int rankStreak;
    static int phaseCounter;
    static int gateProgress;
    static int rankNext;
    static int checkpointIndex;
    static int[] itemList;
    static int[] bestRecordBuffer;
    static int itemCount;
    static int rankShake;
    static int rankPulse;
    static int[] lapTimes;
    static int[] lapIds;
    static int buttonSpriteA;
    static int buttonSpriteB;
    static int buttonSpriteC;
    static int buttonSpriteD;
    static int brakeSprite;
    static int buttonSpriteF;
    static int panelSprite;
    static int bestTimerSprite;
    static int highlightSprite;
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
    static int backdropIndex;
    static int dashSprite;
    static int buttonWidth;
    static int buttonGap;
    static int rankTroughB;
    static int lineHeight;
    static int idleTicks;
    static int idleTicksB;
    static int blinkTicks;
    static int carCount = 0;
    static int rankLevelD;
    static int firstSprite;
    static int[] menuColors = {15200767, 11193336, 11193336, 10071495};
    static int[] menuColorsA;
    static int[] menuColorsB;
    static int[] menuColorsC;
    static int finishSprite;
    static int marginTop;
    static int marginLeft;
    static int marginRight;
    static int frameTime;
    static int engineForce;
    static int menuGap;
    static int menuPadding;
    static int lastSpeedCode;
    static int endState;
    static int checkpointTarget;
    static int gearPhase;
    static int gearLevel;
    static int flashTicks;
    static int ghostIndex = 0;
    static int lastDelta;
    static int menuIndexD;
    static final int[] hitTimeLimits = {8, 8, 256, 4, 8, 6};
    static int frameCounter2 = 0;
    static int[] carStates;
    static int dataCountA;
    static int dataCountB;

    private void updateFrame(long now) {
        int countTime = 1;
        int steerOut = 0;
        // horizonScale is reset from the config table at the start of every frame, so the
        // temporary braking adjustment made further down never carries over to the next frame.
        // cameraDepth always stays exactly 65536 above it.
        horizonScale = hudScales[config[7]];
        cameraDepth = horizonScale + 65536;
        int raceType;
        // The race type decides the value of rankNext, and rankNext picks the per-frame branch
        // below. Types 4, 5 and 6 map to branches 3, 4 and 5. Any other type leaves rankNext as it
        // already was.
        switch (raceType = config[1]) {
            case 0: {
                config[24] = 3;
                break;
            }
            case 4: {
                rankNext = 3;
                break;
            }
            case 5: {
                rankNext = 4;
                break;
            }
            case 6: {
                rankNext = 5;
                break;
            }
            default:
            {
                break;
            }
        }
        // menuIndexD is the scene phase. 0 builds the scene and returns without rendering, 1 runs
        // one frame, and 2 leaves the race.
        switch(menuIndexD) {
            case 0: {
                initRaceScene();
                debugOverlay = true;
                creditsTimer = 0L;
                resetFrameTime();
                return;
            }
            case 1: {
                // shiftAmt is taken from the config table with entries 8, 5 or 2. A larger shift
                // weakens the steering penalty applied to acceleration below.
                int shiftAmt = gearIndexLookup[config[8]];
                // keys holds the keys currently held, while pressed holds the newly pressed keys
                // since the last call. The two are tested separately: steering and braking read
                // keys, and menu input reads pressed.
                long keys = getPendingKeys();
                long pressed = takePressedKeys();
                spriteBuffer[buttonSpriteA + 4] = 0;
                int lane = -1;
                switch(rankNext) {
                    case 0: {
                        if (endState > 0 && raceType == 3) {
                            advanceReplay(rankDelta);
                            // Maps a world position to the minimap. X is (x>>8)*marginTop>>16 from
                            // marginLeft, and Z is flipped and measured up from marginRight.
                            spriteBuffer[arrowSprite + 1] = marginLeft + ((carStates[0] >> 8) * marginTop >> 16);
                            spriteBuffer[arrowSprite + 2] = marginRight - (((-carStates[2] >> 8) * marginTop) >> 16);
                            spriteBuffer[arrowSprite + 7] = 1;
                            spriteBuffer[arrowSprite + 4] = 1;
                        } else {
                            if (endState > 0 && raceType != 0 && raceType != 3) {
                                // The physics step runs while racing (endState 1), or in other
                                // states only when bit 0 of flags is clear.
                                if (endState == 1 || (flags & 1) == 0) {
                                    updatePhysics();
                                }
                                spriteBuffer[arrowSprite + 1] = marginLeft + ((carStates[ghostIndex + 0] >> 8) * marginTop >> 16);
                                spriteBuffer[arrowSprite + 2] = marginRight - (((-carStates[ghostIndex + 2] >> 8) * marginTop) >> 16);
                                spriteBuffer[arrowSprite + 7] = 1;
                                spriteBuffer[arrowSprite + 4] = 1;
                            } else {
                                spriteBuffer[arrowSprite + 4] = 0;
                            }
                        }
                        if (linkedList != null) {
                            int srcIdx = 0;
                            // Each car state has a stride of 23 ints, and each render entry has a
                            // stride of 12. Only position and the three values at offsets 17 to 19
                            // are copied, with Z negated to match the renderer's axis.
                            for (int dstIdx = 0; srcIdx < carCount * 23; srcIdx += 23, dstIdx += 12) {
                                linkedList[dstIdx + 0] = carStates[srcIdx + 0];
                                linkedList[dstIdx + 1] = carStates[srcIdx + 1];
                                linkedList[dstIdx + 2] = -carStates[srcIdx + 2];
                                linkedList[dstIdx + 8] = carStates[srcIdx + 17];
                                linkedList[dstIdx + 9] = carStates[srcIdx + 18];
                                linkedList[dstIdx + 10] = carStates[srcIdx + 19];
                            }
                        }
                        switch(endState) {
                            case 0: {
                                countTime = 0;
                                debugOverlay = true;
                                spriteBuffer[buttonSpriteA + 4] = 1;
                                spriteBuffer[buttonSpriteA + 1] = canvasWidth - spriteBuffer[buttonSpriteA + 10] >> 1;
                                spriteBuffer[buttonSpriteA + 2] = canvasHeight - spriteBuffer[buttonSpriteA + 11];
                                spriteBuffer[buttonSpriteA + 7] = creditsOffsets[5];
                                spriteBuffer[buttonSpriteC + 4] = 0;
                                spriteBuffer[buttonSpriteB + 4] = 0;
                                spriteBuffer[buttonSpriteF + 4] = 0;
                                spriteBuffer[brakeSprite + 4] = 0;
                                spriteBuffer[flagSprite + 4] = 1;
                                // The countdown flag is shown until its frame counter reaches 3,
                                // and then the race switches to the driving state.
                                if (spriteBuffer[flagSprite + 7] >= 3) {
                                    endState = 1;
                                    playSound(1, 241);
                                    idleTicks = 0;
                                    idleTicksB = 0;
                                    blinkTicks = 0;
                                }
                                break;
                            }
                            case 1: {
                                int offRoad;
                                int offsetAmt;
                                // Leaving the band between carSpeedAlt and centerLine counts as
                                // off road, and the distance outside the band is kept in
                                // offsetAmt. Going more than 200 past either limit ends driving
                                // through state 2.
                                if (carSpeed > centerLine) {
                                    offRoad = 1;
                                    offsetAmt = carSpeed - centerLine;
                                    if (carSpeed > centerLine + 200) {
                                        endState = 2;
                                    }
                                } else if (carSpeedAlt < centerLine) {
                                    offRoad = 1;
                                    offsetAmt = -(carSpeedAlt - centerLine);
                                    if (carSpeedAlt < -200) {
                                        endState = 2;
                                    }
                                } else {
                                    offRoad = 0;
                                    offsetAmt = 0;
                                }
                                idleTicksB++;
                                if (offRoad == 1 && idleTicksB > 20) {
                                    playSound(1, 248);
                                    idleTicksB = 0;
                                }
                                // Mask 0x280 covers the two brake or downshift keys. Holding one
                                // steps checkpointTarget down by one gear, then reloads a 640-tick
                                // delay. That delay only clears when the keys are released, so
                                // holding gives a single step.
                                if ((keys & 0x280L) != 0) {
                                    if (flashTicks == 0) {
                                        if (checkpointTarget > 0) {
                                            checkpointTarget--;
                                        } else {
                                            checkpointTarget = gearLevel - 1;
                                        }
                                        flashTicks = 640;
                                    }
                                } else {
                                    flashTicks = 0;
                                }
                                // A target at or above the current gear is void. Otherwise the
                                // brake bits are cleared, so the target alone drives the braking
                                // below.
                                if (checkpointTarget >= gearLevel) {
                                    checkpointTarget = -1;
                                } else {
                                    keys = keys & ~0x280L;
                                }
                                // braking while a lower gear is selected or the brake keys are held
                                if (checkpointTarget >= 0 && checkpointTarget < gearLevel || (keys & 0x280L) != 0) {
                                    menuGap -= 32;
                                    if (menuGap < -256) {
                                        menuGap = -256;
                                    } else if (menuGap > 0) {
                                        menuGap = 0;
                                    }
                                } else {
                                    int ccAbs = menuPadding;
                                    if (ccAbs < 0) {
                                        ccAbs = -ccAbs;
                                    }
                                    // In gears 2 and below, steering does not reduce throttle.
                                    // During braking (menuGap below 0) no reduction is applied,
                                    // and reaching the target gear resets the throttle to 0.
                                    if (gearLevel <= 2) {
                                        ccAbs = 0;
                                    }
                                    if (menuGap < 0) {
                                        ccAbs = 0;
                                        if (checkpointTarget == gearLevel) {
                                            menuGap = 0;
                                        }
                                    }
                                    // Throttle gains up to 32 per frame, less the steering amount
                                    // shifted by shiftAmt. For example, with steering 256 and
                                    // shift 5, it gains 32-8=24.
                                    menuGap += 32 - (ccAbs >> shiftAmt);
                                }
                                // Off road above a speed threshold, throttle is pulled toward zero
                                // by the distance plus 10. The threshold falls by 8 for each unit
                                // of distance.
                                if (offRoad != 0 && engineForce >= 2048 - (offsetAmt << 3)) {
                                    menuGap += (menuGap >= 0 ? -1 : 1) * (offsetAmt + 10);
                                    if (menuGap < -256) {
                                        menuGap = -256;
                                    }
                                }
                                if (menuGap > 0) {
                                    // frictionTable has 8 entries per gear. gearPhase>>13 picks
                                    // one of them across the 0 to 65535 phase range.
                                    int gearStep = frictionTable[(gearLevel << 3) + (gearPhase >> 13)];
                                    // Early in races of type 1 or 2, the gain is halved while
                                    // countdownValue is below 64.
                                    if ((raceType == 2 || raceType == 1) && lapIndex <= 1 && countdownValue < 64) {
                                        gearStep >>= 1;
                                    }
                                    gearPhase += gearStep;
                                    int gearCap = menuGap * 256;
                                    if (gearPhase > gearCap) {
                                        gearPhase -= 256;
                                    }
                                    // Phase is capped at 62975, the same value that triggers an
                                    // upshift below.
                                    if (gearPhase > 65535) {
                                        gearPhase = 62975;
                                    }
                                } else {
                                    gearPhase -= frictionTable[(gearLevel << 3) + (gearPhase >> 13)] << 1;
                                    if (menuGap < 0) {
                                        // Braking scales drag by the throttle. dragTable is
                                        // indexed by engineForce>>10, which is 0 to 7 under the
                                        // 7936 cap.
                                        engineForce += (dragTable[engineForce >> 10] * menuGap) >> 8;
                                        if (engineForce <= 0) {
                                            engineForce = 0;
                                            gearPhase = 0;
                                        } else {
                                            int baseGear = gearRatios[gearLevel];
                                            // After braking, the phase is rebuilt from the reduced
                                            // force so that the force formula below reproduces it.
                                            gearPhase = (engineForce << 8) / (baseGear >> 8);
                                        }
                                    }
                                    if (gearPhase < 0) {
                                        gearPhase = 0;
                                    }
                                }
                                int speedCheck = engineForce;
                                // In config[0] mode 2, car-to-car contacts are ignored.
                                if (config[0] == 2 && hitType == 2) {
                                    hitType = 0;
                                }
                                if (hitType != 0) {
                                    if (hitType == 2) {
                                        // For a car hit, severity is the speed difference against
                                        // the other car's value at offset 11. It is capped to
                                        // 3840, so a car hit alone never crashes.
                                        speedCheck = Math.abs(engineForce - carStates[hitIndex * 23 + 11]);
                                        if (speedCheck >= 4096) {
                                            speedCheck = 3840;
                                        }
                                    }
                                    // Below 4096, a hit only bumps and slows the car: by 1/8 for
                                    // hitType 1 and by 1/16 otherwise. Otherwise it crashes into
                                    // state 3.
                                    if (speedCheck < 4096) {
                                        vibrate2(800L);
                                        playSound(1, 243);
                                        int steerStep;
                                        if (hitType == 1) {
                                            if (hitX < 0) {
                                                steerStep = -256;
                                            } else {
                                                steerStep = 256;
                                            }
                                            menuPadding = steerStep;
                                            engineForce -= engineForce >> 3;
                                        } else {
                                            steerStep = hitX >> 7;
                                            menuPadding += steerStep;
                                            if (menuPadding < -256) {
                                                menuPadding = -256;
                                            } else if (menuPadding > 256) {
                                                menuPadding = 256;
                                            }
                                            engineForce -= engineForce >> 4;
                                        }
                                        // Pushes the car back and sideways away from the hit, and
                                        // drops the throttle.
                                        moveForward(-steerStep << 1, 0, -speedCheck);
                                        menuGap = 0;
                                        if (engineForce < 0) {
                                            engineForce = 0;
                                            if (rankStreak < 0) {
                                                rankStreak = 0;
                                            }
                                        }
                                    } else {
                                        vibrate2(1500L);
                                        playSound(1, 242);
                                        endState = 3;
                                        gateProgress = 0;
                                    }
                                }
                                // The car upshifts when leaving neutral, or at the phase cap below
                                // gear 6. The phase is rescaled so the speed stays continuous.
                                if (menuGap > 0 && (gearLevel == 0 || (gearPhase >= 62975 && gearLevel < 6))) {
                                    gearLevel++;
                                    int nextGear = gearRatios[gearLevel] + hudShifts[config[6]];
                                    gearPhase = (engineForce << 8) / (nextGear >> 8);
                                } else if (gearLevel > 1 && menuGap <= 0 && engineForce < gearRatios[gearLevel - 1] + hudShifts[config[6]]) {
                                    gearLevel--;
                                    gearPhase = (engineForce << 8) / (gearRatios[gearLevel] >> 8);
                                    gearPhase -= 2561;
                                    if (gearPhase < 0) {
                                        gearPhase = 0;
                                    }
                                } else if (gearLevel == 1 && gearPhase <= 256) {
                                    gearLevel = 0;
                                    gearPhase = 256;
                                }
                                if (checkpointTarget == gearLevel) {
                                    checkpointTarget = -1;
                                }
                                // Speed is the gear ratio times the phase, >>16, clamped to 0 to
                                // 7936. That cap keeps engineForce>>9 at 15 or less for
                                // curveTable.
                                engineForce = (gearRatios[gearLevel] * gearPhase) >> 16;
                                if (engineForce < 0) {
                                    engineForce = 0;
                                } else if (engineForce >= 7936) {
                                    engineForce = 7936;
                                }
                                int steerIndex;
                                steerIndex = menuPadding >> 4;
                                if (steerIndex < 0) {
                                    steerIndex = -steerIndex;
                                }
                                // step through the secret key sequence
                                if ((pressed & hitTimeLimits[frameCounter2]) > 0L) {
                                    if (frameCounter2 == 5) {
                                        if ((pressed & 2L) > 0L) {
                                            hasWon = true;
                                        }
                                        onSecretCode(2);
                                    } else {
                                        frameCounter2++;
                                    }
                                } else if (pressed > 0L) {
                                    frameCounter2 = 0;
                                }
                                // Masks 0x10010 and 0x20040 are the two steering directions.
                                // Steering against the current lean adds the step twice, so
                                // reversing direction is faster.
                                if ((keys & 0x10010L) > 0L) {
                                    menuPadding += hudColorsE[steerIndex];
                                    if (menuPadding < 0) {
                                        menuPadding += hudColorsE[steerIndex];
                                    }
                                    // The operator precedence makes this (1 - config[7]) << 2, a
                                    // small bias that depends on the setting.
                                    menuPadding -= 1 - config[7] << 2;
                                    if (menuPadding > 256) {
                                        menuPadding = 256;
                                    }
                                } else if ((keys & 0x20040L) > 0L) {
                                    menuPadding -= hudColorsE[steerIndex];
                                    if (menuPadding > 0) {
                                        menuPadding -= hudColorsE[steerIndex];
                                    }
                                    menuPadding += 1 - config[7] << 2;
                                    if (menuPadding < -256) {
                                        menuPadding = -256;
                                    }
                                } else if (menuPadding > 0) {
                                    menuPadding -= hudColorsF[steerIndex];
                                    if (menuPadding < 0) {
                                        menuPadding = 0;
                                    }
                                } else if (menuPadding < 0) {
                                    menuPadding += hudColorsF[steerIndex];
                                    if (menuPadding > 0) {
                                        menuPadding = 0;
                                    }
                                }
                                int curveIdx = engineForce >> 9;
                                // Turn rate is steering times curveTable[speed>>9] times speed>>9.
                                // It is then limited by horizonScale, or by cameraDepth for the
                                // skid indicator.
                                int rawSteer = menuPadding * curveTable[curveIdx];
                                int steerForce = rawSteer * engineForce >> 9;
                                if (menuGap < 0) {
                                    // The turn limit is tightened while braking (menuGap is
                                    // negative) and restored after the clamp. It is also reset
                                    // every frame at the top.
                                    horizonScale += menuGap << 3;
                                }
                                if (steerForce >= 0) {
                                    if (steerForce > horizonScale) {
                                        if (steerForce > cameraDepth) {
                                            // lane 1 or 0 marks a skid to one side. It is only set
                                            // when the limit is exceeded by more than the extra
                                            // 65536.
                                            lane = 1;
                                        }
                                        steerForce = horizonScale;
                                    }
                                    steerOut = -(steerForce >> 8);
                                } else {
                                    if (steerForce < -horizonScale) {
                                        if (-steerForce > cameraDepth) {
                                            lane = 0;
                                        }
                                        steerForce = -horizonScale;
                                    }
                                    steerOut = -steerForce >> 8;
                                }
                                if (menuGap < 0) {
                                    horizonScale -= menuGap << 3;
                                }
                                int spriteIdx;
                                // The car sprite frame runs from 1 to 9 with 5 as straight. Each
                                // 32 units of steering moves it one frame. At speed 256 or less,
                                // it is limited to frames 4 to 6.
                                if (menuPadding < 0) {
                                    spriteIdx = 5 + (-menuPadding >> 5);
                                    if (spriteIdx > 9) {
                                        spriteIdx = 9;
                                    }
                                } else {
                                    spriteIdx = 5 - (menuPadding >> 5);
                                    if (spriteIdx < 1) {
                                        spriteIdx = 1;
                                    }
                                }
                                if (engineForce <= 256) {
                                    if (spriteIdx < 4) {
                                        spriteIdx = 4;
                                    } else if (spriteIdx > 6) {
                                        spriteIdx = 6;
                                    }
                                }
                                spriteBuffer[buttonSpriteA + 7] = creditsOffsets[spriteIdx];
                                distanceAccum += engineForce >> 8;
                                // rankStreak counts frames spent stopped and resets to -1 when
                                // moving. After 10 stopped frames, the idle frame 11 is shown.
                                rankStreak++;
                                if (engineForce == 0) {
                                    if (rankStreak >= 10) {
                                        spriteBuffer[buttonSpriteA + 7] = creditsOffsets[11];
                                    }
                                } else {
                                    rankStreak = -1;
                                }
                                spriteBuffer[buttonSpriteA + 4] = 1;
                                spriteBuffer[buttonSpriteA + 1] = canvasWidth - spriteBuffer[buttonSpriteA + 10] >> 1;
                                spriteBuffer[buttonSpriteA + 2] = canvasHeight - spriteBuffer[buttonSpriteA + 11];
                                spriteBuffer[buttonSpriteC + 4] = 0;
                                spriteBuffer[buttonSpriteB + 4] = 0;
                                spriteBuffer[buttonSpriteF + 4] = 0;
                                if (engineForce > 0) {
                                    if (offRoad != 0) {
                                        spriteBuffer[brakeSprite + 1] = canvasWidth - spriteBuffer[brakeSprite + 10] >> 1;
                                        spriteBuffer[brakeSprite + 2] = canvasHeight - spriteBuffer[brakeSprite + 11];
                                        // Bits of distanceAccum drive the animation, so the
                                        // flicker and shake speed scale with distance travelled.
                                        spriteBuffer[brakeSprite + 7] = distanceAccum >> 3 & 1;
                                        spriteBuffer[brakeSprite + 4] = 1;
                                        if (((distanceAccum >> 2 & 1) == 1)) {
                                            --spriteBuffer[brakeSprite + 2];
                                            --spriteBuffer[buttonSpriteA + 2];
                                        }
                                    } else {
                                        spriteBuffer[brakeSprite + 4] = 0;
                                    }
                                    if ((distanceAccum >> 4 & 1) == 1) {
                                        spriteBuffer[buttonSpriteD + 1] = spriteBuffer[buttonSpriteA + 1];
                                        spriteBuffer[buttonSpriteD + 2] = spriteBuffer[buttonSpriteA + 2];
                                        spriteBuffer[buttonSpriteD + 7] = spriteBuffer[buttonSpriteA + 7];
                                        spriteBuffer[buttonSpriteD + 4] = 1;
                                    } else {
                                        spriteBuffer[buttonSpriteD + 4] = 0;
                                    }
                                    if (lane >= 0) {
                                        spriteBuffer[buttonSpriteF + 2] = canvasHeight - spriteBuffer[buttonSpriteF + 11];
                                        spriteBuffer[buttonSpriteF + 1] = canvasWidth >> 1;
                                        if (lane == 0) {
                                            spriteBuffer[buttonSpriteF + 1] -= spriteBuffer[buttonSpriteF + 10];
                                        }
                                        // The skid sprite frame is (phase&3)*2 plus the side.
                                        spriteBuffer[buttonSpriteF + 7] = ((phaseCounter & 3) << 1) + lane;
                                        spriteBuffer[buttonSpriteF + 4] = 1;
                                        blinkTicks++;
                                        if (blinkTicks > 20) {
                                            blinkTicks = 0;
                                        }
                                    }
                                }
                                moveForward(0, 0, engineForce >> 1);
                                break;
                            }
                            case 2: {
                                spriteBuffer[buttonSpriteA + 4] = 0;
                                spriteBuffer[buttonSpriteD + 4] = 0;
                                spriteBuffer[brakeSprite + 4] = 0;
                                distanceAccum = 0;
                                steerOut = 0;
                                menuPadding = 0;
                                menuGap = 0;
                                engineForce = 0;
                                gearPhase = 0;
                                gearLevel = 0;
                                // The camera is placed 2048 above the car. The state moves to 4
                                // only when the camera sits exactly over the car on X and Z.
                                cameraX = posX;
                                camY = posY - 2048;
                                camZ = posZ;
                                camAngleY = accumX;
                                updateTrig();
                                int dx = posX - cameraX;
                                int dz = posZ - camZ;
                                if ((dx == 0) && (dz == 0)) {
                                    endState = 4;
                                    phaseCounter = 0;
                                } else {
                                    cameraX = 0;
                                }
                                break;
                            }
                            case 3: {
                                spriteBuffer[buttonSpriteA + 4] = 0;
                                spriteBuffer[buttonSpriteD + 4] = 0;
                                spriteBuffer[brakeSprite + 4] = 0;
                                spriteBuffer[buttonSpriteF + 4] = 0;
                                distanceAccum += engineForce >> 8;
                                steerOut = 0;
                                menuPadding = 0;
                                menuGap = 0;
                                spriteBuffer[buttonSpriteC + 1] = canvasWidth - spriteBuffer[buttonSpriteC + 10] >> 1;
                                spriteBuffer[buttonSpriteC + 2] = canvasHeight - spriteBuffer[buttonSpriteC + 11];
                                spriteBuffer[buttonSpriteB + 1] = canvasWidth - spriteBuffer[buttonSpriteB + 10] >> 1;
                                spriteBuffer[buttonSpriteB + 2] = canvasHeight - spriteBuffer[buttonSpriteB + 11];
                                // gateProgress runs from 0 to 1280. The first half shows the crash
                                // frames, then the second sprite advances. After the cap the car
                                // brakes by 512 per frame until it stops, then respawns through
                                // state 2.
                                if (gateProgress < 1024 + 256) {
                                    if (gateProgress < 1024 / 2) {
                                        spriteBuffer[buttonSpriteC + 4] = 1;
                                        spriteBuffer[buttonSpriteC + 7] = gateProgress >> 8;
                                        spriteBuffer[buttonSpriteB + 4] = 1;
                                        spriteBuffer[buttonSpriteB + 7] = 0;
                                    } else {
                                        spriteBuffer[buttonSpriteC + 4] = 0;
                                        spriteBuffer[buttonSpriteB + 4] = 1;
                                        spriteBuffer[buttonSpriteB + 7] = (gateProgress >> 8) - 2;
                                    }
                                    gateProgress += engineForce >> 6;
                                    if (gateProgress > 1024 + 256) {
                                        gateProgress = 1024 + 256;
                                    }
                                } else {
                                    engineForce -= 512;
                                    if ((distanceAccum >> 4 & 1) == 0) {
                                        --spriteBuffer[buttonSpriteB + 2];
                                    }
                                }
                                moveForward(0, 0, engineForce >> 1);
                                if (engineForce <= 0) {
                                    engineForce = 0;
                                    endState = 2;
                                    spriteBuffer[buttonSpriteC + 4] = 0;
                                    spriteBuffer[buttonSpriteB + 4] = 0;
                                }
                                break;
                            }
                            case 4: {
                                spriteBuffer[buttonSpriteA + 7] = creditsOffsets[5];
                                // The car blinks every 4 frames for 10 frames before driving
                                // resumes.
                                spriteBuffer[buttonSpriteA + 4] = phaseCounter >> 2 & 1;
                                if (phaseCounter >= 10) {
                                    playSound(1, 241);
                                    endState = 1;
                                }
                                break;
                            }
                            case 5: {
                                countTime = 0;
                                ++frameCounter;
                                engineForce -= 512;
                                if (engineForce < 0) {
                                    engineForce = 0;
                                }
                                moveForward(0, 0, engineForce >> 1);
                                spriteBuffer[buttonSpriteA + 4] = 1;
                                spriteBuffer[buttonSpriteA + 7] = creditsOffsets[5];
                                spriteBuffer[buttonSpriteF + 4] = 0;
                                spriteBuffer[brakeSprite + 4] = 0;
                                spriteBuffer[buttonSpriteD + 4] = 0;
                                spriteBuffer[bottomBarSprite + 4] = 0;
                                spriteBuffer[bannerSprite + 4] = 0;
                                spriteBuffer[rankDrift + 4] = 0;
                                spriteBuffer[gearSprite + 4] = 0;
                                spriteBuffer[counterSprite + 4] = 0;
                                if (spriteBuffer[bannerSprite2 + 4] != 0) {
                                    int offset = (canvasWidth - spriteBuffer[bannerSprite2 + 10] >> 1) - spriteBuffer[bannerSprite2 + 1];
                                    if (offset < 0) {
                                        offset = -offset;
                                    }
                                    // The banner slides right at a speed that falls as it centres.
                                    // Once it is off screen, time trial types 0 and 3 exit and the
                                    // others show results.
                                    spriteBuffer[bannerSprite2 + 1] += 2 + (offset >> 2);
                                    if (spriteBuffer[bannerSprite2 + 1] > canvasWidth) {
                                        if (raceType == 0 || raceType == 3) {
                                            menuIndexD = 2;
                                        } else {
                                            endState = 6;
                                        }
                                    }
                                    break;
                                } else {
                                    spriteBuffer[bannerSprite2 + 4] = 1;
                                }
                                break;
                            }
                            case 6: {
                                flags = 0;
                                debugOverlay = true;
                                countTime = 0;
                                ++frameCounter;
                                setPendingCommand(-1);
                                int panelW = buttonWidth + buttonGap;
                                // The panel is 7 rows of lineHeight+2: one header and six result
                                // rows.
                                int panelH = (lineHeight + 2) * 7;
                                backdropIndex = addSimpleObject(spriteBuffer, canvasWidth - panelW >> 1, canvasHeight - panelH >> 1);
                                addSimpleItem(spriteBuffer, 0, 0, backdropIndex, buttonWidth + buttonGap, rankTroughB + lineHeight + 2, 29530, 1);
                                addSimpleItem(spriteBuffer, 0, 0, backdropIndex, buttonWidth + buttonGap, panelH, 29530, 1);
                                // dataCountB records the item count before the rows, so state 7
                                // can locate each row's cells.
                                dataCountB = spriteBuffer[0];
                                int row = 0;
                                int rowY = lineHeight + 2 + 2;
                                while (row < 6) {
                                    addSimpleItem(spriteBuffer, 0, rowY, backdropIndex, buttonGap + buttonWidth, lineHeight, 1065257, 0);
                                    addTextItem(spriteBuffer, 2, rowY, backdropIndex, 420, 16777215, 0, 0);
                                    addTextItem(spriteBuffer, 2 + buttonWidth, rowY, backdropIndex, 1012 + row, 16777215, 0, 0);
                                    ++row;
                                    rowY += lineHeight + 2;
                                }
                                addSimpleItem(spriteBuffer, 0, 0, backdropIndex, buttonWidth, panelH, 29530, 3);
                                addSimpleItem(spriteBuffer, buttonWidth, 0, backdropIndex, buttonGap, panelH, 29530, 3);
                                addTextItem(spriteBuffer, 2, 1, backdropIndex, 426, 16777215, 0, 1);
                                addTextItem(spriteBuffer, buttonWidth + 2, 1, backdropIndex, 428, 16777215, 0, 1);
                                finishSprite = addTextItem(spriteBuffer, canvasWidth >> 1, canvasHeight - lineHeight - 2, 0, 215, 16777215, 17, 0);
                                endState = 7;
                                break;
                            }
                            case 7: {
                                ++phaseCounter;
                                spriteBuffer[buttonSpriteF + 4] = 0;
                                spriteBuffer[brakeSprite + 4] = 0;
                                spriteBuffer[buttonSpriteD + 4] = 0;
                                spriteBuffer[bottomBarSprite + 4] = 0;
                                spriteBuffer[bannerSprite + 4] = 0;
                                spriteBuffer[rankDrift + 4] = 0;
                                spriteBuffer[gearSprite + 4] = 0;
                                spriteBuffer[counterSprite + 4] = 0;
                                countTime = 0;
                                ++frameCounter;
                                // Once the results are forced, every slot is marked finished, so
                                // the list fills and the exit prompt appears.
                                if (creditsShown) {
                                    for (int slot = 0; slot < 6; ++slot) {
                                        lapTimes[slot] = opponentProgress * lapTarget;
                                    }
                                }
                                if (hasWon) {
                                    for (int slot = 0; slot < 6; ++slot) {
                                        lapTimes[slot] = opponentProgress * lapTarget;
                                        lapIds[slot] = slot;
                                    }
                                }
                                dataCountA = 0;
                                for (int slot = 0; slot < 6; ++slot) {
                                    // Only slots whose progress reached opponentProgress*lapTarget
                                    // are finished. Their slot and time*50 are stored at
                                    // config[9+] and config[15+].
                                    if (lapTimes[slot] >= opponentProgress * lapTarget) {
                                        config[9 + dataCountA] = slot;
                                        config[15 + dataCountA] = lapIds[slot] * 50;
                                        ++dataCountA;
                                    }
                                }
                                if (dataCountA > 0) {
                                    int sortPos = 0;
                                    if (dataCountA > 1) {
                                        // This bubble sort restarts from 0 after every swap,
                                        // giving ascending time order. It terminates because each
                                        // swap removes an inversion.
                                        do {
                                            int keyA = config[15 + sortPos];
                                            int keyB = config[15 + sortPos + 1];
                                            if (keyA > keyB) {
                                                int swapTmp = config[9 + sortPos];
                                                config[9 + sortPos] = config[9 + sortPos + 1];
                                                config[9 + sortPos + 1] = swapTmp;
                                                config[15 + sortPos] = keyB;
                                                config[15 + sortPos + 1] = keyA;
                                                sortPos = 0;
                                                continue;
                                            }
                                            ++sortPos;
                                        } while (sortPos < dataCountA - 1);
                                    }
                                    int cellBase = dataCountB;
                                    // Each row uses cells with strides 10, 12 and 12 after
                                    // dataCountB, matching the three items added per row in state
                                    // 6.
                                    for (int r = 0; r < dataCountA; ++r) {
                                        spriteBuffer[cellBase + 4] = 1;
                                        cellBase += 10;
                                        spriteBuffer[cellBase + 8] = 420 + config[9 + r];
                                        spriteBuffer[cellBase + 4] = 1;
                                        // Slot 0 is the player's car, and its name blinks every 4
                                        // frames.
                                        if (config[9 + r] == 0) {
                                            if ((phaseCounter >> 2 & 1) == 0) {
                                                spriteBuffer[cellBase + 7] = 44444;
                                            } else {
                                                spriteBuffer[cellBase + 7] = 16777215;
                                            }
                                        }
                                        cellBase += 12;
                                        spriteBuffer[cellBase + 8] = 1012 + r;
                                        spriteBuffer[cellBase + 4] = 1;
                                        cellBase += 12;
                                    }
                                    if (dataCountA >= 6) {
                                        spriteBuffer[finishSprite + 4] = frameCounter >> 3 & 1;
                                        if ((pressed & 0x10c000L) != 0) {
                                            menuIndexD = 2;
                                            if (config[1] == 2) {
                                                // Championship points for places 1 to 6 are 10, 6,
                                                // 4, 2, 1 and 0, added to config[31+slot].
                                                config[31 + config[9]] = config[31 + config[9]] + 10;
                                                config[31 + config[10]] = config[31 + config[10]] + 6;
                                                config[31 + config[11]] = config[31 + config[11]] + 4;
                                                config[31 + config[12]] = config[31 + config[12]] + 2;
                                                config[31 + config[13]] = config[31 + config[13]] + 1;
                                                config[31 + config[14]] = config[31 + config[14]] + 0;
                                                int pos = 0;
                                                // This sorts the six-entry standings at
                                                // config[25..30] by descending points, with the same
                                                // restart-on-swap bubble sort.
                                                do {
                                                    if (config[31 + config[25 + pos]] < config[31 + config[25 + pos + 1]]) {
                                                        int tmp = config[25 + pos];
                                                        config[25 + pos] = config[25 + pos + 1];
                                                        config[25 + pos + 1] = tmp;
                                                        pos = 0;
                                                        continue;
                                                    }
                                                    ++pos;
                                                } while (pos < 5);
                                                int bit = 1 << config[2];
                                                // Finishing in the top 3 unlocks the bit for
                                                // config[2] once and saves. The bit test stops a
                                                // repeat.
                                                if ((config[5] & bit) == 0) {
                                                    if (config[9] == 0 || config[10] == 0 || config[11] == 0) {
                                                        config[24] = 8;
                                                        config[5] = config[5] | bit;
                                                        saveSettings();
                                                    }
                                                }
                                                // From round 11, a player in the top 3 of the
                                                // standings sets bit 6.
                                                if (config[23] >= 11 && (config[25] == 0 || config[26] == 0 || config[27] == 0)) {
                                                    config[5] = config[5] | 1 << 6;
                                                    saveSettings();
                                                    config[24] = 4;
                                                }
                                            }
                                        }
                                    } else if (flags > 80 || (pressed & 0x10c000L) != 0) {
                                        creditsShown = true;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // This is the race clock. rankHeight adds 5 per frame and carries at 10,
                        // so 20 frames make 1 second. The digits are hundredths, tenths, seconds,
                        // tens of seconds (base 6) and minutes, with minutes capped at 9.
                        if (countTime != 0) {
                            rankHeight += 5;
                            spriteBuffer[panelSprite + 14 + 14 + 14 + 14 + 4] = 1;
                            if (rankHeight >= 10) {
                                rankHeight -= 10;
                                ++rankWidth;
                                spriteBuffer[panelSprite + 14 + 14 + 14 + 4] = 1;
                                if (rankWidth >= 10) {
                                    rankWidth -= 10;
                                    ++rankOffset;
                                    spriteBuffer[panelSprite + 14 + 14 + 4] = 1;
                                    if (rankOffset >= 10) {
                                        rankOffset -= 10;
                                        ++rankFrame;
                                        spriteBuffer[panelSprite + 14 + 4] = 1;
                                        if (rankFrame >= 6) {
                                            rankFrame -= 6;
                                            ++rankLimit;
                                            if (rankLimit > 9) {
                                                rankLimit = 9;
                                            }
                                            spriteBuffer[panelSprite + 4] = 1;
                                        }
                                    }
                                }
                            }
                            int panelY = panelSprite;
                            spriteBuffer[panelY + 7] = rankLimit;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = rankFrame;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = rankOffset;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = rankWidth;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = rankHeight;
                            ++rankDelta;
                            ++frameCounter;
                            if (config[2] < 2 && rankLevelD > 0) {
                                if (rankLevelD == 1) {
                                    spriteBuffer[logoSprite + 7] = 16711680;
                                } else if (rankLevelD == 4) {
                                    spriteBuffer[logoSprite + 7] = 16777215;
                                } else if (rankLevelD == 7) {
                                    rankLevelD = 0;
                                }
                                if (gearLevel > 3) {
                                    spriteBuffer[logoSprite + 4] = 1;
                                } else {
                                    spriteBuffer[logoSprite + 4] = 0;
                                }
                                ++rankLevelD;
                            }
                            // This runs once each time countdownValue>>1 changes, meaning each new
                            // track step.
                            if (lapIndex <= lapTarget && lastSpeedCode != countdownValue >> 1) {
                                if (config[2] < 2) {
                                    int speed;
                                    // Reads a 16-bit little-endian value from the track record and
                                    // multiplies it by 4. Above 6000 it starts the warning logo
                                    // blink.
                                    speed = (trackData[dataOffset + 2] & 255 | trackData[dataOffset + 2 + 1] << 8) << 2;
                                    if (speed > 6000) {
                                        if (rankLevelD < 1) {
                                            rankLevelD = 1;
                                        }
                                    } else {
                                        spriteBuffer[logoSprite + 4] = 0;
                                        rankLevelD = 0;
                                    }
                                }
                                // In time trial, 4 ints are recorded per track step, bounded by
                                // opponentProgress*4.
                                if (raceType == 3 && itemCount < opponentProgress * 4) {
                                    itemList[itemCount++] = rankDelta;
                                    itemList[itemCount++] = lapCount2;
                                    itemList[itemCount++] = -minAngle >> 11;
                                    itemList[itemCount++] = 0;
                                }
                                ++frameTime;
                                lapTimes[0] = frameTime;
                                lapIds[0] = frameCounter;
                                // Crossing back to track step 0 after passing step 32 completes a
                                // lap.
                                if (lastSpeedCode > 32 && dataOffset == 0) {
                                    if (raceType == 3) {
                                        // If the lap beats the stored best, or none is stored, the
                                        // buffer becomes the ghost and a fresh one is allocated.
                                        if (bestRecordBuffer == null || itemList[itemCount - 4 + 0] < bestRecordBuffer[rankPulse - 4 + 0]) {
                                            bestRecordBuffer = null;
                                            bestRecordBuffer = itemList;
                                            itemList = null;
                                            rankPulse = itemCount;
                                            itemList = new int[opponentProgress * 4];
                                        }
                                        itemCount = 0;
                                        restartReplay();
                                    }
                                    lastRecord = rankDelta;
                                    if (rankDelta < bestTime || bestTime <= 0) {
                                        playSound(1, 245);
                                        idleTicks = 0;
                                        idleTicksB = 0;
                                        blinkTicks = 0;
                                        bestTime = rankDelta;
                                    }
                                    if (bestLap == 0 || rankDelta < bestLap) {
                                        bestLap = rankDelta;
                                    }
                                    int timerBase = bestTimerSprite;
                                    int bestNow = bestTime;
                                    // Converts 20-tick-per-second time to M:SS.hh. For example,
                                    // 2567 gives 2 minutes, 0 tens, 8 seconds and rem3 7, and
                                    // 7*5=35, so 2:08.35.
                                    int minutes = bestNow / 1200;
                                    spriteBuffer[timerBase + 7] = minutes;
                                    spriteBuffer[timerBase + 4] = 1;
                                    timerBase += 14;
                                    int rem1 = bestNow - minutes * 1200;
                                    int part1 = rem1 / 200;
                                    spriteBuffer[timerBase + 7] = part1;
                                    spriteBuffer[timerBase + 4] = 1;
                                    timerBase += 14;
                                    int rem2 = rem1 - part1 * 200;
                                    int part2 = rem2 / 20;
                                    spriteBuffer[timerBase + 7] = part2;
                                    spriteBuffer[timerBase + 4] = 1;
                                    timerBase += 14;
                                    int rem3 = rem2 - part2 * 20;
                                    int scaled = rem3 * 5;
                                    spriteBuffer[timerBase + 7] = scaled / 10;
                                    spriteBuffer[timerBase + 4] = 1;
                                    timerBase += 14;
                                    int part3 = scaled - scaled / 10 * 10;
                                    spriteBuffer[timerBase + 7] = part3;
                                    spriteBuffer[timerBase + 4] = 1;
                                    if (lapIndex >= lapTarget) {
                                        playSound(1, 244);
                                        idleTicks = 0;
                                        idleTicksB = 0;
                                        blinkTicks = 0;
                                        // Race type 0 keeps the best lap as time*50 in config[46],
                                        // where 0 means unset.
                                        if (config[1] == 0) {
                                            int bestScore = bestLap * 50;
                                            if (bestScore < config[46] || config[46] == 0) {
                                                config[46] = bestScore;
                                            }
                                        }
                                        endState = 5;
                                        lapTimes[0] = opponentProgress * lapTarget;
                                        lapIds[0] = frameCounter;
                                        spriteBuffer[buttonSpriteC + 4] = 0;
                                    } else {
                                        if (raceType == 3) {
                                            camZ = 0;
                                        }
                                        ++lapIndex;
                                        debugOverlay = true;
                                    }
                                    rankDelta = 0;
                                    rankLimit = 0;
                                    rankFrame = 0;
                                    rankOffset = 0;
                                    rankWidth = 0;
                                    rankHeight = 0;
                                    spriteBuffer[highlightSprite + 7] = lapIndex;
                                    spriteBuffer[panelSprite + 14 + 14 + 14 + 14 + 4] = 1;
                                    spriteBuffer[panelSprite + 14 + 14 + 14 + 4] = 1;
                                    spriteBuffer[panelSprite + 14 + 14 + 4] = 1;
                                    spriteBuffer[panelSprite + 14 + 4] = 1;
                                    spriteBuffer[panelSprite + 4] = 1;
                                    spriteBuffer[panelSprite + 14 + 14 + 14 + 14 + 7] = 0;
                                    spriteBuffer[panelSprite + 14 + 14 + 14 + 7] = 0;
                                    spriteBuffer[panelSprite + 14 + 14 + 7] = 0;
                                    spriteBuffer[panelSprite + 14 + 7] = 0;
                                    spriteBuffer[panelSprite + 7] = 0;
                                    phaseCounter = 0;
                                }
                            }
                        }
                        if (phaseCounter <= 52 && lastRecord == bestTime) {
                            int timerBase = bestTimerSprite;
                            spriteBuffer[timerBase + 4] = phaseCounter >> 2 & 1;
                            timerBase += 14;
                            spriteBuffer[timerBase + 4] = phaseCounter >> 2 & 1;
                            timerBase += 14;
                            spriteBuffer[timerBase + 4] = phaseCounter >> 2 & 1;
                            timerBase += 14;
                            spriteBuffer[timerBase + 4] = phaseCounter >> 2 & 1;
                            timerBase += 14;
                            spriteBuffer[timerBase + 4] = phaseCounter >> 2 & 1;
                        }
                        if (raceType != 1 && raceType != 2) {
                            spriteBuffer[rankDrift + 4] = 0;
                        } else {
                            int count = 0;
                            int sum = 0;
                            // Place is 1 plus the number of opponents ahead. A rival is ahead when
                            // its progress leads by more than 2, or leads by exactly 2 with an
                            // earlier lapIds value.
                            for (int k = 1; k < 6; ++k) {
                                sum += lapTimes[k];
                                if (lapTimes[k] - 2 > lapTimes[0]) {
                                    ++count;
                                    continue;
                                }
                                if (lapTimes[k] - 2 != lapTimes[0] || lapIds[k] >= lapIds[0]) {
                                    continue;
                                }
                                ++count;
                            }
                            if (sum > 0) {
                                debugOverlay = true;
                                spriteBuffer[rankDrift + 7] = count;
                                // A place-change sound plays at most once every 30 frames.
                                if (count != lastDelta && idleTicks > 30) {
                                    playSound(1, 246);
                                    idleTicks = 0;
                                }
                                lastDelta = count;
                            }
                        }
                        ++idleTicks;
                        lastSpeedCode = countdownValue >> 1;
                        if (spriteBuffer[flagSprite + 4] != 0) {
                            int off = (canvasWidth - spriteBuffer[flagSprite + 10] >> 1) - spriteBuffer[flagSprite + 1];
                            if (off < 0) {
                                off = -off;
                            }
                            if (off == 0 && spriteBuffer[flagSprite + 7] < 3) {
                                playSound(1, 240);
                            }
                            // The flag slides in and slows as it centres. Each pass off the right
                            // wraps it to the left and bumps its frame, and after frame 3 it
                            // hides.
                            spriteBuffer[flagSprite + 1] += 1 + (off >> 1);
                            if (spriteBuffer[flagSprite + 1] > canvasWidth) {
                                if (spriteBuffer[flagSprite + 7]++ >= 3) {
                                    spriteBuffer[flagSprite + 4] = 0;
                                }
                                spriteBuffer[flagSprite + 1] = -spriteBuffer[flagSprite + 10];
                            }
                        }
                        // Only used when both bounds were set. The camera height and pitch are
                        // interpolated between two samples by the ratio -minAngle/span in 8.8
                        // fixed point.
                        if (minAngle != -99999 && maxAngle != 99999) {
                            int span = -(minAngle - maxAngle);
                            int scale = -minAngle / (span >> 8);
                            int diffY = angleAcc - posY;
                            int offY = diffY * scale >> 8;
                            camY = posY + offY - 2048;
                            int angleYv = angleY;
                            // Angles use a full turn of 262144. Values from 131072 up are made
                            // negative so the difference takes the short way round.
                            if (angleYv >= 131072) {
                                angleYv -= 262144;
                            }
                            int accelVal = accelAcc;
                            if (accelVal >= 131072) {
                                accelVal -= 262144;
                            }
                            int diffAng = angleYv - accelVal;
                            int angOff = diffAng * scale >> 8;
                            int angNew = accelAcc + angOff;
                            if (angNew < 0) {
                                angNew += 262144;
                            } else if (angNew > 262144) {
                                angNew -= 262144;
                            }
                            camAngleX = angNew;
                        }
                        rotateCamera(0, steerOut, 0);
                        updateTrig();
                        break;
                    }
                    case 2:
                    case 3: {
                        spriteBuffer[bottomBarSprite + 4] = 0;
                        spriteBuffer[bannerSprite + 4] = 0;
                        spriteBuffer[gearSprite + 4] = 0;
                        spriteBuffer[counterSprite + 4] = 0;
                        spriteBuffer[rankDrift + 4] = 0;
                        lapIndex = 2;
                        advanceReplay(rankDelta++);
                        if (rankShake >= rankPulse) {
                            restartReplay();
                            checkpointIndex = -1;
                            rankDelta = 0;
                        }
                        spriteBuffer[arrowSprite + 1] = marginLeft + ((carStates[0] >> 8) * marginTop >> 16);
                        spriteBuffer[arrowSprite + 2] = marginRight - (((-carStates[2] >> 8) * marginTop) >> 16);
                        spriteBuffer[arrowSprite + 7] = 1;
                        spriteBuffer[arrowSprite + 4] = 1;
                        linkedList[0] = carStates[0];
                        linkedList[1] = carStates[1];
                        linkedList[2] = -carStates[2];
                        linkedList[8] = carStates[17];
                        linkedList[9] = carStates[18];
                        linkedList[10] = carStates[19];
                        if (checkpointIndex < 0) {
                            loadSceneState(0);
                            checkpointIndex = 1;
                            debugOverlay = true;
                        }
                        long pressedNow = pressed;
                        // laneTable has 13 ints per checkpoint, with the distance at offset 12.
                        // The previous entry wraps to the last checkpoint.
                        int dist = laneTable[checkpointIndex * 13 + 12] - carStates[19];
                        int base = checkpointIndex * 13;
                        base -= 13;
                        if (base < 0) {
                            base += laneTable.length;
                        }
                        int prevDist = laneTable[base + 12] - carStates[19];
                        if (lastDelta > 0 && prevDist <= 0) {
                            playSound(1, 246);
                        }
                        lastDelta = prevDist;
                        // When the car is within 8 of the checkpoint, its scene state is loaded
                        // and the next one is targeted, stopping at the last. The key press is
                        // swallowed that frame.
                        if (dist < 0 || dist < 8) {
                            loadSceneState(checkpointIndex);
                            if (checkpointIndex < laneTable.length / 13 - 1) {
                                ++checkpointIndex;
                            }
                            pressedNow = 0L;
                        }
                        spriteBuffer[finishSprite + 4] = phaseCounter >> 3 & 1;
                        // Mask 49152 (0xC000) holds the two exit keys.
                        if ((pressedNow & 49152L) != 0) {
                            menuIndexD = 2;
                        }
                        break;
                    }
                    case 4: {
                        long pressedNow = pressed;
                        spriteBuffer[dashSprite + 1] = canvasWidth - spriteBuffer[dashSprite + 10] >> 1;
                        spriteBuffer[dashSprite + 2] = canvasHeight - spriteBuffer[dashSprite + 11] >> 2;
                        spriteBuffer[dashSprite + 4] = 1;
                        spriteBuffer[dashSprite + 14 + 4] = phaseCounter >> 3 & 1;
                        if ((pressedNow & 49152L) != 0) {
                            menuIndexD = 2;
                        }
                        int src = 0;
                        int dst = 0;
                        while (src < carStates.length) {
                            linkedList[dst + 0] = carStates[src + 0];
                            linkedList[dst + 1] = carStates[src + 1];
                            linkedList[dst + 2] = -carStates[src + 2];
                            linkedList[dst + 8] = carStates[src + 17];
                            linkedList[dst + 9] = carStates[src + 18];
                            linkedList[dst + 10] = carStates[src + 19];
                            src += 23;
                            dst += 12;
                        }
                        updatePhysics();
                        // Restarts the tour when it has not started yet, or when the car returns
                        // to distance 0 after passing checkpoint 1.
                        if (checkpointIndex < 0 || (checkpointIndex > 1 && carStates[19] == 0)) {
                            loadSceneState(0);
                            checkpointIndex = 1;
                        }
                        int dist = laneTable[checkpointIndex * 13 + 12] - carStates[19];
                        int base = checkpointIndex * 13;
                        base -= 13;
                        if (base < 0) {
                            base += laneTable.length;
                        }
                        lastDelta = laneTable[base + 12] - carStates[19];
                        if (dist < 0 || dist < 2) {
                            loadSceneState(checkpointIndex);
                            if (checkpointIndex < laneTable.length / 13 - 1) {
                                ++checkpointIndex;
                            }
                        }
                        break;
                    }
                    case 5: {
                        long pressedNow = pressed;
                        setPendingCommand(-1);
                        if ((pressedNow & 49152L) != 0) {
                            menuIndexD = 2;
                        }
                        if (cameraX < 0) {
                            moveForward(78, 0, 0);
                        } else {
                            spriteBuffer[finishSprite + 4] = 256 + 1;
                            spriteBuffer[finishSprite + 12 + 4] = 1;
                            spriteBuffer[finishSprite + 12 + 12 + 4] = phaseCounter >> 3 & 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                ++phaseCounter;
                if (raceType < 5) {
                    spriteBuffer[scrollLimit + 1] = marginLeft + ((cameraX >> 8) * marginTop >> 16);
                    spriteBuffer[scrollLimit + 2] = marginRight - (((camZ >> 8) * marginTop) >> 16);
                    int offset;
                    if (engineForce < 256) {
                        offset = 0;
                    } else {
                        // The speed bar height runs up to 68 pixels. For example, 7936/32*68>>8 =
                        // 65.
                        offset = engineForce / 32 * 68 >> 8;
                    }
                    spriteBuffer[bannerSprite + 9] = offset;
                    spriteBuffer[bannerSprite + 2] = 2 + (68 - offset);
                    spriteBuffer[gearSprite + 7] = gearLevel;
                    if (checkpointTarget >= 0) {
                        spriteBuffer[counterSprite + 4] = 1;
                        spriteBuffer[counterSprite + 7] = checkpointTarget;
                    } else {
                        spriteBuffer[counterSprite + 4] = 0;
                    }
                }
                if (firstSprite > 0) {
                    debugOverlay = true;
                    int spriteRow = firstSprite;
                    // 30 particles with 10-int sprite records. Each one falls at its own speed and
                    // respawns above the top after a random delay.
                    for (int idx = 0; idx < 30; ++idx) {
                        int y = spriteBuffer[spriteRow + 2];
                        int newY = y + menuColorsB[idx];
                        menuColorsC[idx]--;
                        if (newY > menuColorsA[idx] && menuColorsC[idx] <= 0) {
                            int kind = GameMidlet.nextRandom(3);
                            menuColorsC[idx] = GameMidlet.nextRandom(canvasHeight >> 3);
                            menuColorsB[idx] = 12 + (3 - kind);
                            menuColorsA[idx] = kind << 3;
                            spriteBuffer[spriteRow + 7] = menuColors[kind];
                            spriteBuffer[spriteRow + 9] = 12 + (3 - kind << 1);
                            spriteBuffer[spriteRow + 2] = -16;
                        } else {
                            spriteBuffer[spriteRow + 2] = newY;
                        }
                        spriteRow += 10;
                    }
                }
                renderFrame();
                debugOverlay = false;
                break;
            }
            case 2:
                leaveRace(false);
                return;
            default:
                break;
        }
    }

}
