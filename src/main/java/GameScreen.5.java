import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    int canvasWidth;
    int canvasHeight;

    static boolean dirty;
    static int curSpriteY;
    static int clipMax;
    static int clipMargin;
    static int carSpeed;
    static int spanEnd;
    static int carSteer;
    public static boolean debugOverlay;
    static int carLateral;
    static int bufferStart;
    static int bufferEnd;
    static int carIndex2;
    static int carDrag;
    static int carBrake;
    static int[] buffer;
    static int roadCurve;
    static int colorId;
    static byte[] trackData;
    static byte[] curveData;
    static int[] objectData;
    static int[] modelData;
    static int[] digitGlyphs;
    static int[] linkedList;
    static int[] easingTable;
    static int hitType;
    static int hitX;
    static int hitIndex;
    static int[] sinTable;
    static int[] cosTable;
    static int camDirZ;
    static int bestLapTime;
    static int camDirX;
    static int cosPitch;
    static int dataOffset;
    static int posYAcc;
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
    static int camAngleY;
    static int centerLine;
    static int baseHeight;
    static int displayWidth;
    static int displayHeight;

    boolean helpVisible;

    /**
     * Builds one frame's draw list in the shared buffer without drawing anything. Commands are
     * written downward from bufferEnd, and a header goes at bufferStart. Before returning it also
     * stores the last segment seen behind the camera into the static position fields, so the next
     * frame starts from there.
     */
    private void renderFrame() {
        // Nothing can be walked before track data is loaded, so the frame is skipped and the
        // previous buffer contents are left unchanged.
        if (trackData == null) {
            return;
        }

        try {
            int heightIndex = countdownValue;
            int topRow = displayHeight;
            int cursor = bufferEnd;
            // minAngle holds the nearest negative depth and maxAngle the nearest non-negative
            // depth found this frame. Both must be reset every frame, or an old record would block
            // new ones.
            minAngle = -99999;
            maxAngle = 99999;
            hitType = 0;
            int leftEdge = 0;
            int texV = 0;
            int prevRow = -1;
            int spanActive = 0;
            // Starting span width is 400 pixels in 24.8 fixed point, since 102400 is 400 << 8.
            int spanWidth = 102400;
            int texAcc = 0;
            int segX = posX;
            int segY = posY;
            int segZ = posZ;
            int segHeading = accumX;
            int segPitch = accelAcc;
            int segIndex = dataOffset;

            // step back to the segment that holds the current position
            int segStep;
            // A negative step count means the start point lies before the stored segment. The loop
            // walks back 8 bytes at a time and adds each earlier segment's length until the count
            // is no longer negative. Going past index 0 wraps to the end of the data, so the track
            // is treated as a closed loop.
            for (segStep = posYAcc; segStep < 0; segStep += trackData[segIndex + 1]) {
                segIndex -= 8;
                if (segIndex < 0) {
                    segIndex += trackData.length;
                }
            }

            // Bytes 6 and 7 of a segment record give the range of its roadside objects in
            // objectData. They are masked with 255 because Java bytes are signed.
            int objStart = trackData[segIndex + 6] & 255;
            int objEnd = trackData[segIndex + 7] & 255;

            // Draws exactly 13 cross-sections per frame, one per track step, moving away from the
            // camera.
            for (int step = 13; step > 0; --step) {
                int visibleEnds = 0;
                int heading;
                // Headings are kept as 24.8 fixed point over a 262144 range, which gives 1024
                // units per turn after the shift. Values of 512 and above are mapped to negative,
                // so 700 becomes -324.
                if ((heading = segHeading >> 8) >= 512) {
                    heading = -1024 + heading;
                }

                // also reused below as the object index
                int camHeading;
                if ((camHeading = camAngleY >> 8) >= 512) {
                    camHeading = -1024 + camHeading;
                }

                int delta;
                // The difference is first wrapped into [-512, 512) and then into [0, 1024), so the
                // quadrant split below sees only 0..1023.
                if ((delta = heading - camHeading) >= 512) {
                    delta -= 1024;
                } else if (delta < -512) {
                    delta += 1024;
                }

                if (delta < 0) {
                    delta += 1024;
                }

                int dirX;
                int dirZ;
                // The sine and cosine tables cover one quarter turn, and each branch folds its
                // quadrant onto that range. For example, delta 300 uses index 256 + (256 - 300) =
                // 212, with the cosine negated.
                if (delta >= 768) {
                    int idx = 256 + (768 - delta);
                    dirX = cosTable[idx];
                    dirZ = -sinTable[idx];
                } else if (delta >= 512) {
                    int idx = -(512 - delta);
                    dirX = -cosTable[idx];
                    dirZ = -sinTable[idx];
                } else if (delta >= 256) {
                    int idx = 256 + (256 - delta);
                    dirX = -cosTable[idx];
                    dirZ = sinTable[idx];
                } else {
                    dirX = cosTable[delta];
                    dirZ = sinTable[delta];
                }

                // Offsets from the camera are scaled by 8 before rotation, so the later shifts by
                // 8 keep sub-unit precision.
                int relX = segX - cameraX << 3;
                int relY = segY - camY << 3;
                int relZ;
                int viewX = (relZ = segZ - camZ << 3) * bestLapTime + relX * cosPitch >> 8;
                int viewY = relY;
                int depth;
                // This rotates into view space with bestLapTime and cosPitch used as the sine and
                // cosine pair. The nearest point behind the camera becomes the next frame's
                // starting segment. Because minAngle starts at -99999, only points with depth
                // above -99999 can qualify.
                if ((depth = relZ * cosPitch - relX * bestLapTime >> 8) < 0 && depth > minAngle) {
                    minAngle = depth;
                    dataOffset = segIndex;
                    posYAcc = segStep;
                    posX = segX;
                    posY = segY;
                    posZ = segZ;
                    accumX = segHeading;
                    accelAcc = segPitch;
                    countdownValue = heightIndex;
                } else if (depth >= 0 && depth < maxAngle) {
                    lapCount2 = viewX >> 3;
                    maxAngle = depth;
                    angleAcc = segY;
                    angleY = segPitch;
                }

                // Only record type 0 produces geometry. Other types still advance the walk further
                // down.
                switch (trackData[segIndex + 0]) {
                    case 0: {
                        // left end of the road cross-section
                        int leftX = viewX - 200 * dirX;
                        int leftY = viewY;
                        int leftZ = depth - 200 * dirZ;
                        int leftProjY = leftY * camDirX - leftZ * camDirZ >> 8;
                        int leftDepth = leftY * camDirZ + leftZ * camDirX >> 8;
                        int leftScreenX;
                        int leftScreenY;
                        if (leftDepth >= 0) {
                            // Perspective scale is 89600 / (256 + depth/256). At depth 0 this
                            // gives 350, and at depth 65536 it gives 175. Ends that fall behind
                            // the camera are clamped to -200, so the divisor stays at or above 56
                            // and never reaches zero.
                            int scale = 89600 / (256 + (leftDepth >> 8));
                            leftScreenX = (centerLine << 8) + (leftX * scale >> 8);
                            leftScreenY = baseHeight + (leftProjY * scale >> 16);
                            visibleEnds++;
                        } else {
                            int clamped;
                            if ((clamped = leftDepth >> 8) < -200) {
                                clamped = -200;
                            }

                            int scale = 89600 / (256 + clamped);
                            leftScreenX = (centerLine << 8) + (leftX * scale >> 8);
                            leftScreenY = baseHeight + (leftProjY * scale >> 16);
                        }

                        // right end of the road cross-section
                        int rightX = viewX + 200 * dirX;
                        int rightY = viewY;
                        int rightZ = depth + 200 * dirZ;
                        int rightProjY = rightY * camDirX - rightZ * camDirZ >> 8;
                        int rightDepth = rightY * camDirZ + rightZ * camDirX >> 8;
                        int rightScreenX;
                        int rightScreenY;
                        if (rightDepth >= 0) {
                            int scale = 89600 / (256 + (rightDepth >> 8));
                            rightScreenX = (centerLine << 8) + (rightX * scale >> 8);
                            rightScreenY = baseHeight + (rightProjY * scale >> 16);
                            visibleEnds++;
                        } else {
                            // This branch overwrites rightDepth with its shifted and clamped
                            // value. The visibility test further down then reads that changed
                            // value.
                            if ((rightDepth >>= 8) < -200) {
                                rightDepth = -200;
                            }

                            int scale = 89600 / (256 + rightDepth);
                            rightScreenX = (centerLine << 8) + (rightX * scale >> 8);
                            rightScreenY = baseHeight + (rightProjY * scale >> 16);
                        }

                        // linkedList holds 12 ints per car. camHeading is reused here as the
                        // running offset, and it stays as the last offset when the loop ends. The
                        // span setup below divides by it, so that division depends on linkedList
                        // being non-null and non-empty.
                        if (linkedList != null) {
                            camHeading = 0;
                            int objNumber = 0;
                            while (camHeading < linkedList.length) {
                                int lane;
                                // Lane values above 1 are reduced by 2. Only cars whose result
                                // equals heightIndex are handled at this cross-section.
                                if ((lane = linkedList[camHeading + 10]) > 1) {
                                    lane -= 2;
                                }

                                if (lane == heightIndex) {
                                    int objX = linkedList[camHeading + 0] - cameraX << 3;
                                    int objY = linkedList[camHeading + 1] - camY << 3;
                                    int objZ;
                                    int objViewX = (objZ = linkedList[camHeading + 2] - camZ << 3) * bestLapTime
                                            + objX * cosPitch >> 8;
                                    int objViewY = objY;
                                    int objViewZ = objZ * cosPitch - objX * bestLapTime >> 8;
                                    int objProjY = objViewY * camDirX - objViewZ * camDirZ >> 8;
                                    int objDepth = objViewY * camDirZ + objViewZ * camDirX >> 8;
                                    // A car within 2 * carSteer of depth and within half its width
                                    // sideways is recorded as a hit of type 2. carSteer is cleared
                                    // at the end of every frame.
                                    if (objDepth > -carSteer << 1 && objDepth < carSteer << 1
                                            && objViewX > -(linkedList[camHeading + 6] << 7)
                                            && objViewX < linkedList[camHeading + 6] << 7) {
                                        hitType = 2;
                                        hitX = objViewX;
                                        hitIndex = objNumber;
                                    }

                                    // 720895 is the far limit used for every sprite and road row.
                                    // Anything deeper is not queued.
                                    if (objDepth >= 0 && objDepth < 720895) {
                                        int scale = 89600 / (256 + (objDepth >> 8));
                                        int screenOffsetX = objViewX * scale >> 16;
                                        int screenY = baseHeight + (objProjY * scale >> 16);
                                        int frame;
                                        // A zero value in field 4 picks the sprite frame from
                                        // screen side. An offset more than 32 pixels to the right
                                        // gives frame 0, more than 32 to the left gives frame 4,
                                        // and anything else gives frame 2. A non-zero value gives
                                        // 1 or 3 by its sign.
                                        if ((frame = linkedList[camHeading + 4]) == 0) {
                                            if (screenOffsetX > 32) {
                                                frame = 0;
                                            } else if (screenOffsetX < -32) {
                                                frame = 4;
                                            } else {
                                                frame = 2;
                                            }
                                        } else if (frame < 0) {
                                            frame = 1;
                                        } else if (frame > 0) {
                                            frame = 3;
                                        }

                                        if (linkedList[camHeading + 3] <= 0) {
                                            frame = 0;
                                        }

                                        int screenX = centerLine + screenOffsetX;
                                        // Each sprite command is 14 ints written in reverse order.
                                        // The draw side reads them back to front, so the count and
                                        // order of these writes must match what it expects.
                                        buffer[cursor--] = linkedList[camHeading + 5];
                                        buffer[cursor--] = 6;
                                        buffer[cursor--] = linkedList[camHeading + 7];
                                        buffer[cursor--] = linkedList[camHeading + 6];
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 6 * frame + easingTable[objDepth >> 14];
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 1;
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = screenY - linkedList[camHeading + 7];
                                        buffer[cursor--] = screenX - (linkedList[camHeading + 6] >> 1);
                                        buffer[cursor--] = 917761;
                                    }
                                }

                                camHeading += 12;
                                objNumber++;
                            }
                        }

                        int spanW;
                        // Span width is taken as an absolute value, and its left edge is the
                        // smaller of the two screen x values. This keeps the span correct when the
                        // projected ends swap sides.
                        if ((spanW = rightScreenX - leftScreenX >> 8) < 0) {
                            spanW = -spanW;
                        }

                        int spanLeft;
                        if (leftScreenX <= rightScreenX) {
                            spanLeft = leftScreenX >> 8;
                        } else {
                            spanLeft = rightScreenX >> 8;
                        }

                        int rowTop;
                        if (1 + rightScreenY - leftScreenY > 0) {
                            rowTop = leftScreenY;
                        } else {
                            rowTop = rightScreenY;
                        }

                        // The first cross-section that rises above the bottom of the display
                        // starts the fill. Its left and width are back-projected so the fill
                        // begins at the bottom row. Earlier cross-sections only prime the
                        // interpolation start.
                        if (spanActive == 0) {
                            if (rowTop < displayHeight) {
                                spanActive = 1;
                                carSpeed = spanLeft;
                                spanEnd = spanLeft + spanW;
                                if (prevRow < 0) {
                                    int rows = displayHeight - rowTop - 1;
                                    int stepLeft = ((spanLeft << 8) - leftEdge) / camHeading;
                                    int stepWidth = ((spanW << 8) - spanWidth) / camHeading;
                                    leftEdge = (spanLeft << 8) - stepLeft * rows;
                                    spanWidth = (spanW << 8) - stepWidth * rows;
                                    prevRow = displayHeight - 1;
                                    texV = 0;
                                }

                                texAcc = 0;
                            } else {
                                leftEdge = spanLeft << 8;
                                spanWidth = spanW << 8;
                                texV = 0;
                                prevRow = rowTop;
                            }
                        }

                        // texAcc grows by 16384 for each filled section, which is 64 in 8.8 fixed
                        // point. It is spread across the rows, so texV counts road bands for the
                        // digitGlyphs lookup.
                        if (rightDepth >= 0 && rightDepth < 720895 && spanActive == 1) {
                            texAcc += 16384;
                            int rows;
                            // The row gap is checked first because it is the divisor for the
                            // steps. A gap of zero or less, from overlapping or upturned sections,
                            // emits no rows.
                            if ((rows = prevRow - rowTop) > 0) {
                                int stepLeft = ((spanLeft << 8) - leftEdge) / rows;
                                int stepWidth = ((spanW << 8) - spanWidth) / rows;
                                int stepTex = (texAcc - texV) / rows;

                                // fill the rows between the previous and this cross-section
                                for (; prevRow > rowTop; --prevRow) {
                                    // Rows below the display are stepped through but not emitted.
                                    // topRow tracks the highest row drawn, which the fill above it
                                    // depends on.
                                    if (prevRow <= displayHeight) {
                                        if (prevRow < topRow) {
                                            topRow = prevRow;
                                        }

                                        if (segIndex == 0 && segStep == 0) {
                                            buffer[cursor--] = 1;
                                            buffer[cursor--] = spanWidth >> 8;
                                            if ((segStep & 1) == 0) {
                                                buffer[cursor--] = 14540253;
                                            } else {
                                                buffer[cursor--] = 10066329;
                                            }

                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = 1;
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = prevRow;
                                            buffer[cursor--] = leftEdge >> 8;
                                            buffer[cursor--] = 655618;
                                        } else {
                                            int shade;
                                            // Shade falls as the span widens: width 12 gives 44
                                            // and width 40 gives 40. A negative shade, meaning a
                                            // very wide span, switches to a command anchored at
                                            // the edge that is less off-screen.
                                            if ((shade = 45 - ((spanWidth >> 8) - 5) / 7) >= 45) {
                                                shade = 44;
                                            }

                                            if (shade < 0) {
                                                buffer[cursor--] = -1;
                                                buffer[cursor--] = curSpriteY;
                                                buffer[cursor--] = 45;
                                                buffer[cursor--] = digitGlyphs[texV >> 8 & 15];
                                                buffer[cursor--] = 1;
                                                buffer[cursor--] = 0;
                                                buffer[cursor--] = 0;
                                                int rightEnd;
                                                int overflowRight;
                                                if ((rightEnd = leftEdge + spanWidth >> 8) >= canvasWidth) {
                                                    overflowRight = rightEnd - canvasWidth;
                                                } else {
                                                    overflowRight = 0;
                                                }

                                                int leftEnd;
                                                int overflowLeft;
                                                if ((leftEnd = leftEdge >> 8) < 0) {
                                                    overflowLeft = -leftEnd;
                                                } else {
                                                    overflowLeft = 0;
                                                }

                                                int drawX;
                                                // The command is anchored on the side that overflows
                                                // less. drawX is then pulled in by clipMax -
                                                // clipMargin so the drawn piece still reaches the
                                                // far canvas edge.
                                                if (overflowLeft < overflowRight) {
                                                    drawX = leftEdge >> 8;
                                                    buffer[cursor--] = 9;
                                                    if (overflowRight > 0 && drawX + clipMax - clipMargin < canvasWidth) {
                                                        drawX = canvasWidth - clipMax + clipMargin;
                                                    }
                                                } else {
                                                    drawX = leftEdge + spanWidth >> 8;
                                                    buffer[cursor--] = 17;
                                                    if (overflowLeft > 0 && drawX - clipMax + clipMargin > 0) {
                                                        drawX = clipMax - clipMargin;
                                                    }
                                                }

                                                buffer[cursor--] = 0;
                                                buffer[cursor--] = prevRow;
                                                buffer[cursor--] = drawX << 8;
                                                buffer[cursor--] = 786720;
                                            } else {
                                                buffer[cursor--] = -1;
                                                buffer[cursor--] = curSpriteY;
                                                buffer[cursor--] = 45;
                                                buffer[cursor--] = digitGlyphs[texV >> 8 & 15];
                                                buffer[cursor--] = 1;
                                                buffer[cursor--] = 0;
                                                buffer[cursor--] = 0;
                                                buffer[cursor--] = 3;
                                                buffer[cursor--] = shade;
                                                buffer[cursor--] = prevRow;
                                                buffer[cursor--] = leftEdge + (spanWidth >> 1);
                                                buffer[cursor--] = 786720;
                                            }
                                        }
                                    }

                                    leftEdge += stepLeft;
                                    spanWidth += stepWidth;
                                    texV += stepTex;
                                }
                            }
                        }

                        // roadside objects, only when both road ends are in front of the camera
                        if (visibleEnds == 2) {
                            // Objects are stepped 4 ints at a time: a key, a lateral offset, a
                            // model index and a height. A key of -1 matches every step, -2 only
                            // even steps, -3 only odd steps, and a non-negative key only that
                            // exact step.
                            for (int obj = objStart; obj < objEnd; obj += 4) {
                                int key;
                                if ((key = objectData[obj]) < 0
                                        ? key == -2 ? (segStep & 1) != 1 : key == -3 ? (segStep & 1) != 0 : key == -1
                                        : key == segStep) {
                                    int model = objectData[obj + 2] << 2;
                                    // A negative fourth model field hides the model. Such objects
                                    // are skipped before both the hit test and the drawing.
                                    if (modelData[model + 3] >= 0) {
                                        int objX = viewX + objectData[obj + 1] * dirX;
                                        int objY = viewY + (objectData[obj + 3] << 8);
                                        int objZ;
                                        // Only objects at road height and within 8 * carSteer of
                                        // depth are hit-tested. A later hit overwrites an earlier
                                        // one, and hitIndex is left unchanged by this hit type.
                                        if ((objZ = depth + objectData[obj + 1] * dirZ) > -carSteer << 3 && objZ < carSteer << 3
                                                && objX > -(modelData[model + 1] << 7) && objX < modelData[model + 1] << 7
                                                && objY == viewY) {
                                            hitType = 1;
                                            hitX = objX;
                                        }

                                        int objProjY = objY * camDirX - objZ * camDirZ >> 8;
                                        int objDepth = objY * camDirZ + objZ * camDirX >> 8;
                                        if (objDepth >= 0 && objDepth < 720895) {
                                            int scale = 89600 / (256 + (objDepth >> 8));
                                            int modelBase = objectData[obj + 2] << 2;
                                            buffer[cursor--] = modelData[modelBase + 0];
                                            buffer[cursor--] = 8;
                                            buffer[cursor--] = modelData[modelBase + 2];
                                            buffer[cursor--] = modelData[modelBase + 1];
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = easingTable[objDepth >> 14];
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = 1;
                                            buffer[cursor--] = 0;
                                            buffer[cursor--] = baseHeight - modelData[modelBase + 2] + (objProjY * scale >> 16);
                                            buffer[cursor--] = centerLine - (modelData[modelBase + 1] >> 1) + (objX * scale >> 16);
                                            buffer[cursor--] = 917761;
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    }
                    default:
                        break;
                }

                // advance along the track in the segment's own heading
                int segAngle;
                int stepZ;
                int stepX;
                // Moves one step in world space, 32 times the unit direction, using the segment's
                // own heading. This is separate from the camera-relative direction used above.
                if ((segAngle = segHeading >> 8) >= 768) {
                    int idx = 256 + (768 - segAngle);
                    stepZ = cosTable[idx];
                    stepX = -sinTable[idx];
                } else if (segAngle >= 512) {
                    int idx = -(512 - segAngle);
                    stepZ = -cosTable[idx];
                    stepX = -sinTable[idx];
                } else if (segAngle >= 256) {
                    int idx = 256 + (256 - segAngle);
                    stepZ = -cosTable[idx];
                    stepX = sinTable[idx];
                } else {
                    stepZ = cosTable[segAngle];
                    stepX = sinTable[segAngle];
                }

                segX += stepX << 5;
                segZ += stepZ << 5;
                // Bytes 2-3 and 4-5 are signed little-endian heading and pitch deltas. The sums
                // are wrapped into the 262144 range that the >> 8 angle code expects.
                if ((segHeading += trackData[segIndex + 2] & 255 | trackData[segIndex + 2 + 1] << 8) > 262144) {
                    segHeading -= 262144;
                } else if (segHeading < 0) {
                    segHeading += 262144;
                }

                if ((segPitch += trackData[segIndex + 4] & 255 | trackData[segIndex + 4 + 1] << 8) > 262144) {
                    segPitch -= 262144;
                } else if (segPitch < 0) {
                    segPitch += 262144;
                }

                ++segStep;
                heightIndex += 2;
                if (segStep >= trackData[segIndex + 1]) {
                    segStep = 0;
                    segIndex += 8;
                    // Passing the end of the track restarts the position, heading, pitch and
                    // height index at zero, which makes the track data origin-relative.
                    if (segIndex >= trackData.length) {
                        segIndex -= trackData.length;
                        heightIndex = 0;
                        segX = 0;
                        segZ = 0;
                        segHeading = 0;
                        segPitch = 0;
                    }

                    objStart = trackData[segIndex + 6] & 255;
                    objEnd = trackData[segIndex + 7] & 255;
                }

                // Height comes from a little-endian pair in curveData, 2 bytes per step, so
                // heightIndex must stay within its length.
                segY = curveData[heightIndex] & 255 | curveData[heightIndex + 1] << 8;
            }

            if (helpVisible) {
                int farDepth = 720895;
                // Projects a point at the far limit straight ahead at ground level to find the
                // horizon row. Ground colour fills from topRow down, and the roadCurve colour
                // fills between the horizon and topRow when there is a gap.
                int horizonOffset = (-(camY << 3) * camDirX - farDepth * camDirZ >> 8)
                        * (89600 / (256 + (-(camY << 3) * camDirZ + farDepth * camDirX >> 8 >> 8))) >> 16;
                int horizon = baseHeight + horizonOffset;
                buffer[cursor--] = displayHeight - topRow;
                buffer[cursor--] = displayWidth;
                buffer[cursor--] = colorId;
                buffer[cursor--] = 0;
                buffer[cursor--] = 0;
                buffer[cursor--] = 1;
                buffer[cursor--] = 0;
                buffer[cursor--] = topRow;
                buffer[cursor--] = 0;
                buffer[cursor--] = 655618;
                if (topRow > horizon) {
                    buffer[cursor--] = topRow - horizon;
                    buffer[cursor--] = displayWidth;
                    buffer[cursor--] = roadCurve;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = 1;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = horizon;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = 655618;
                }

                // These writes patch commands already in the buffer at carIndex2, carBrake and
                // carDrag. Those offsets must point at commands that are laid out with the fields
                // used here.
                int carX = buffer[carIndex2 + 10] * (camAngleY >> 9);
                int carRow;
                int carRowFixed;
                if ((carRowFixed = (carRow = horizon - buffer[carIndex2 + 11]) << 8) <= carLateral) {
                    debugOverlay = true;
                }

                buffer[carIndex2 + 1] = carX;
                buffer[carIndex2 + 2] = carRowFixed;
                buffer[carBrake + 1] = 0;
                buffer[carBrake + 2] = (buffer[carIndex2 + 2] >> 8) - 16;
                debugOverlay = true;
                if (debugOverlay) {
                    buffer[carDrag + 1] = 0;
                    buffer[carDrag + 2] = 0;
                    buffer[carDrag + 9] = carRow;
                    buffer[carDrag + 4] = 1;
                } else {
                    buffer[carDrag + 1] = 0;
                    buffer[carDrag + 2] = carLateral >> 8;
                    buffer[carDrag + 9] = carRow - (carLateral >> 8);
                    buffer[carDrag + 4] = 1;
                }
            }

            // The header is written only when at least one command was added below it. Its count
            // field is the distance from the cursor to bufferStart.
            if (cursor > bufferStart) {
                buffer[bufferStart] = 327936;
                buffer[bufferStart + 5] = 0;
                buffer[bufferStart + 7] = cursor - bufferStart + 1;
            }

            // Both are cleared even if no frame content was produced. The catch keeps a single bad
            // frame from stopping the loop that calls this method.
            carSteer = 0;
            dirty = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
