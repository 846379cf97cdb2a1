import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game canvas: car movement and lap tracking, time and track-code formatting,
// storage of settings, state and replays, and input handling.
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public GameMidlet midlet;
    public int canvasWidth2;
    public int mode;
    boolean compact;
    public static int cursorBaseY;
    public static int bestRank;
    public static int cursorColor;
    static int cursorFrame;
    public int mode2;
    public int pendingCommandB;
    public int fireKey;
    public int downCommand;
    String[] labels;
    private List menuList;
    static boolean finished;
    long deadline;
    int cursor2;
    int playerCapacity;
    int playerCount;
    int maxActivePlayers;
    int activePlayers;
    long lastSoundTime;
    static int[] frameTable;
    static int carSpeed;
    static int carHeading;
    static int carSteer;
    static int carLateral;
    static int bufferStart;
    static int bufferEnd;
    static int[] hitBoxes;
    static byte[] trackData;
    static byte[] curveData;
    static int[] linkedList;
    static int[] sinTable;
    static int[] cosTable;
    static int cameraX;
    static int camZ;
    int bufferSize;
    static boolean creditsShown;
    long creditsTimer;
    static int[] config;
    int[] hudPositions;
    static int lapIndex;
    static int frameCounter;
    static int lapTarget;
    static int[] bestRecordBuffer;
    static int rankShake;
    static int rankPulse;
    static int[] rankIconsA;
    static int[] lapTimes;
    static int[] lapIds;
    static int carCount;
    static int frameTime;
    static int engineForce;
    static int endState;
    static int[] carStates;
    Vector lines;
    int bgColor2;
    int dataOffsetH;
    int backgroundRow;
    int colorA;
    int dataOffsetT;
    int dataOffsetU;

    /**
     * Advances every AI car one tick: follows the track segment list, steers toward hit-box
     * targets, avoids other cars, then moves along a unit direction scaled by speed. Any exception
     * ends the tick silently for all remaining cars.
     */
    private void updatePhysics() {
        int steered = 0;
        int turnRate = 0;
        int heading = 0;
        try {
            // Shift applied to random speed and lateral jitter, so a larger config[52] means less
            // variation between cars.
            int shiftBits = config[52];
            if (creditsShown) {
                return;
            }
            int carOffset = 0;
            int sliceOffset = 0;
            // each car occupies 23 ints in carStates
            while (carOffset < carCount * 23) {
                int dX = carStates[carOffset + 8] - carStates[carOffset + 0];
                int dZ = carStates[carOffset + 10] - carStates[carOffset + 2];
                // Only re-steers once the car is within 1024 plus its current speed of its target
                // point on both axes; otherwise it keeps its old direction vector.
                if (Math.abs(dX) <= 1024 + carStates[carOffset + 11] && Math.abs(dZ) <= 1024 + carStates[carOffset + 11]) {
                    // A negative hit-box index means no target is chosen yet; otherwise a new
                    // target is taken only when the car's curve position (slot 19, halved) has
                    // reached the current target.
                    if (carStates[carOffset + 20] < 0 || carStates[carOffset + 19] >> 1 == hitBoxes[carStates[carOffset + 20]]) {
                        if (carStates[carOffset + 20] < 0) {
                            carStates[carOffset + 20] = 0;
                        }
                        // hitBoxes holds triples, so the index steps by 3 and wraps by the array
                        // length to stay on a triple boundary.
                        carStates[carOffset + 20] += 3;
                        if (carStates[carOffset + 20] >= hitBoxes.length) {
                            carStates[carOffset + 20] -= hitBoxes.length;
                        }
                        // Only a target still ahead gets a lateral rate; gap is in halved curve
                        // steps, so slot 15 is the lateral change per step. For example, a span of
                        // 600 over a gap of 30 gives 20 per step.
                        if (hitBoxes[carStates[carOffset + 20]] > carStates[carOffset + 19] >> 1) {
                            int gap = hitBoxes[carStates[carOffset + 20]] - (carStates[carOffset + 19] >> 1);
                            int span = hitBoxes[carStates[carOffset + 20] + 1] - carStates[carOffset + 4];
                            carStates[carOffset + 15] = span / gap;
                            carStates[carOffset + 16] = hitBoxes[carStates[carOffset + 20] + 2] - (GameMidlet.nextRandom(512 + (carOffset << 4)) >> shiftBits);
                            int timeLeft;
                            // A car that has used more than three fewer frames than the reference
                            // time is ahead, so its target speed drops, but never below 1024.
                            if ((timeLeft = frameTime - carStates[carOffset + 22] + 3) < 0) {
                                int current;
                                int clamped;
                                if ((clamped = (current = carStates[carOffset + 16]) - (512 + (carOffset << 3) >> shiftBits)) < 1024) {
                                    clamped = 1024;
                                }
                                carStates[carOffset + 16] = clamped;
                            }
                        } else {
                            carStates[carOffset + 15] = 0;
                        }
                    }
                    // Segments in trackData are 8 bytes long: byte 1 is the step count and bytes 2
                    // to 3 are a signed little-endian turn rate; the high byte keeps its sign.
                    turnRate = trackData[carStates[carOffset + 17] + 2] & 0xff | trackData[carStates[carOffset + 17] + 2 + 1] << 8;
                    heading = carStates[carOffset + 3];
                    carStates[carOffset + 7] = turnRate;
                    carStates[carOffset + 18]++;
                    carStates[carOffset + 19] += 2;
                    carStates[carOffset + 22]++;
                    // Records timing only until the car passes the target lap, so finished cars
                    // keep their final entry.
                    if (carStates[carOffset + 21] <= lapTarget) {
                        lapTimes[1 + carOffset / 23] = carStates[carOffset + 22];
                        lapIds[1 + carOffset / 23] = frameCounter;
                    }
                    carStates[carOffset + 3] += turnRate;
                    // Heading is kept in [0, 262144), which is 1024 sectors of 256 units each.
                    if (carStates[carOffset + 3] >= 262144) {
                        carStates[carOffset + 3] -= 262144;
                    } else if (carStates[carOffset + 3] < 0) {
                        carStates[carOffset + 3] += 262144;
                    }
                    if (carStates[carOffset + 18] >= trackData[carStates[carOffset + 17] + 1]) {
                        carStates[carOffset + 18] = 0;
                        carStates[carOffset + 17] += 8;
                        // Past the last segment, the car restarts the lap at the origin with
                        // heading and curve index cleared and its lap count raised.
                        if (carStates[carOffset + 17] >= trackData.length) {
                            carStates[carOffset + 19] = 0;
                            carStates[carOffset + 17] = 0;
                            carStates[carOffset + 5] = 0;
                            carStates[carOffset + 6] = 0;
                            carStates[carOffset + 9] = 0;
                            carStates[carOffset + 3] = 0;
                            heading = 0;
                            carStates[carOffset + 21]++;
                            // Fires once, on the lap that completes the race; the two extra frames
                            // are added only to the finishing time.
                            if (carStates[carOffset + 21] == lapTarget + 1) {
                                lapTimes[1 + carOffset / 23] = carStates[carOffset + 22] + 2;
                                lapIds[1 + carOffset / 23] = frameCounter;
                                playSound(1, 246);
                            }
                        }
                    }
                    if (config[1] != 5) {
                        int dxRel = carStates[carOffset + 0] - cameraX;
                        int dzRel = carStates[carOffset + 2] - camZ;
                        int range = carStates[carOffset + 11] - engineForce;
                        // Overtaking logic runs unless the car is just ahead of the camera within
                        // its range; in that case it is steered to a fixed edge of the road
                        // instead.
                        if (dzRel >= 0 || Math.abs(dxRel) >= range || -dzRel >= range) {
                            int idx = 0;
                            while (true) {
                                if (idx >= carStates.length) {
                                    break;
                                }
                                int diff;
                                // The other car is a blocker when it is active, shares the same
                                // curve position and is within 512 laterally; the loop ends at the
                                // first such car.
                                if (carStates[idx + 20] >= 0 && carOffset != idx && carStates[carOffset + 19] == carStates[idx + 19]
                                        && Math.abs(diff = carStates[idx + 4] - carStates[carOffset + 4]) < 512) {
                                    int otherHeading;
                                    int targetHeading;
                                    // Near an edge the car passes on the inner side; otherwise the
                                    // side is chosen at random. The result is clamped to ±5376.
                                    if ((otherHeading = carStates[idx + 4]) > 4096) {
                                        targetHeading = otherHeading - 768;
                                    } else if (otherHeading < -4096) {
                                        targetHeading = otherHeading + 768;
                                    } else if (GameMidlet.nextRandom(1) == 1) {
                                        targetHeading = otherHeading - 768;
                                    } else {
                                        targetHeading = otherHeading + 768;
                                    }
                                    if (targetHeading > 5376) {
                                        targetHeading = 5376;
                                    } else if (targetHeading < -5376) {
                                        targetHeading = -5376;
                                    }
                                    int steerSpan;
                                    // Steering is skipped when one step or fewer remain, which
                                    // also avoids dividing by zero or by one.
                                    if ((steerSpan = hitBoxes[carStates[carOffset + 20]] - (carStates[carOffset + 19] >> 1)) > 1) {
                                        int steerDelta = targetHeading - carStates[carOffset + 4];
                                        carStates[carOffset + 15] = steerDelta / steerSpan;
                                    }
                                    break;
                                }
                                idx += 23;
                            }
                        } else {
                            int edgeHeading;
                            int edgeTarget;
                            if ((edgeHeading = carStates[carOffset + 4]) > 4096) {
                                edgeTarget = -4096;
                            } else if (edgeHeading < -4096) {
                                edgeTarget = 4096;
                            } else if (GameMidlet.nextRandom(1) == 1) {
                                edgeTarget = -4096;
                            } else {
                                edgeTarget = 4096;
                            }
                            if (edgeTarget > 5120) {
                                edgeTarget = 5120;
                            } else if (edgeTarget < -5120) {
                                edgeTarget = -5120;
                            }
                            int edgeSpan;
                            if ((edgeSpan = hitBoxes[carStates[carOffset + 20]] - (carStates[carOffset + 19] >> 1)) > 1) {
                                int edgeDelta = edgeTarget - carStates[carOffset + 4];
                                carStates[carOffset + 15] = edgeDelta / edgeSpan;
                            }
                        }
                    }
                    steered = 1;
                }
                if (steered != 0) {
                    steered = 0;
                    int sector;
                    int cosv;
                    int sinv;
                    // Maps the 1024-sector heading onto quarter-circle tables indexed 0 to 256,
                    // restoring signs for each quadrant; the tables must hold at least 257
                    // entries.
                    if ((sector = heading >> 8) >= 768) {
                        int k2 = 256 + (768 - sector);
                        cosv = cosTable[k2];
                        sinv = -sinTable[k2];
                    } else if (sector >= 512) {
                        int k2 = -(512 - sector);
                        cosv = -cosTable[k2];
                        sinv = -sinTable[k2];
                    } else if (sector >= 256) {
                        int k2 = 256 + (256 - sector);
                        cosv = -cosTable[k2];
                        sinv = sinTable[k2];
                    } else {
                        cosv = cosTable[sector];
                        sinv = sinTable[sector];
                    }
                    // Marks the turn direction for each car in a slice of 12 ints; the ±256 dead
                    // zone treats small turns as straight.
                    if (turnRate < -256) {
                        linkedList[sliceOffset + 4] = -1;
                    } else if (turnRate > 256) {
                        linkedList[sliceOffset + 4] = 1;
                    } else {
                        linkedList[sliceOffset + 4] = 0;
                    }
                    carStates[carOffset + 5] += sinv * 32;
                    // Height comes from curveData as a signed little-endian pair at the curve
                    // index, so curveData needs two bytes for each step of 2.
                    carStates[carOffset + 9] = curveData[carStates[carOffset + 19]] & 0xff | curveData[carStates[carOffset + 19] + 1] << 8;
                    carStates[carOffset + 6] -= cosv * 32;
                    // At the lap start, z is pinned to zero so lateral drift does not build up
                    // from one lap to the next.
                    if (carStates[carOffset + 18] == 0 && carStates[carOffset + 17] == 0) {
                        carStates[carOffset + 6] = 0;
                    }
                    carStates[carOffset + 4] += carStates[carOffset + 15];
                    // The target is the centre-line point offset perpendicular to the heading by
                    // the lateral value, using 8.8 fixed point.
                    carStates[carOffset + 8] = carStates[carOffset + 5] + (cosv * carStates[carOffset + 4] >> 8);
                    carStates[carOffset + 10] = carStates[carOffset + 6] + (sinv * carStates[carOffset + 4] >> 8);
                    int dx = carStates[carOffset + 8] - carStates[carOffset + 0];
                    int dy = carStates[carOffset + 9] - carStates[carOffset + 1];
                    int dz = carStates[carOffset + 10] - carStates[carOffset + 2];
                    // If the target equals the current x and z, dist is zero and the division
                    // throws; the catch then ends the tick.
                    int dist = isqrt(dx * dx + dz * dz);
                    // Direction components are scaled to 256 per unit of length, and the movement
                    // code shifts them back down by 9.
                    carStates[carOffset + 12] = (dx << 8) / dist;
                    carStates[carOffset + 14] = (dz << 8) / dist;
                    carStates[carOffset + 13] = (dy << 8) / dist;
                }
                int speedDelta;
                // Acceleration is capped at 40 per tick and reduced by the turn rate, so it never
                // goes negative; braking is capped at 148 per tick. Speed never exceeds 8100.
                if ((speedDelta = carStates[carOffset + 16] - carStates[carOffset + 11]) > 0) {
                    if (speedDelta > 40) {
                        speedDelta = 40;
                    }
                    if ((speedDelta -= carStates[carOffset + 7] * 268 >> 16) < 0) {
                        speedDelta = 0;
                    }
                } else if (speedDelta < -148) {
                    speedDelta = -148;
                }
                carStates[carOffset + 11] += speedDelta;
                if (carStates[carOffset + 11] > 8100) {
                    carStates[carOffset + 11] = 8100;
                }
                carStates[carOffset + 0] += carStates[carOffset + 12] * carStates[carOffset + 11] >> 9;
                carStates[carOffset + 1] += carStates[carOffset + 13] * carStates[carOffset + 11] >> 9;
                carStates[carOffset + 2] += carStates[carOffset + 14] * carStates[carOffset + 11] >> 9;
                carOffset += 23;
                sliceOffset += 12;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Restarts replay playback from the first record when a recording exists; otherwise it parks
     * the ghost with curve index -1.
     */
    private void resetRankShake() {
        rankShake = 0;
        if (bestRecordBuffer != null && rankShake < rankPulse) {
            setupLapState(0, 0, 0, 0, 0);
            return;
        }
        carStates[19] = -1;
    }

    /**
     * Replays car 0 as a ghost: each record is four ints (time, lateral, offset, and one more),
     * and the ghost interpolates linearly toward the next point until its time arrives. It does
     * nothing on lap index 1 or once playback has ended.
     */
    private static void advanceReplay(int time) {
        if (lapIndex != 1 && bestRecordBuffer != null && rankShake < rankPulse) {
            // A z of zero forces the first record to load at once; otherwise the ghost waits until
            // the time reaches the record time.
            if (carStates[2] == 0 || time >= bestRecordBuffer[rankShake + 0]) {
                rankShake += 4;
                int turnRate = trackData[carStates[17] + 2] & 0xff | trackData[carStates[17] + 2 + 1] << 8;
                int heading = carStates[3];
                carStates[7] = turnRate;
                carStates[18]++;
                carStates[19] += 2;
                carStates[3] += turnRate;
                if (carStates[3] >= 262144) {
                    carStates[3] -= 262144;
                } else if (carStates[3] < 0) {
                    carStates[3] += 262144;
                }
                if (carStates[18] >= trackData[carStates[17] + 1]) {
                    carStates[18] = 0;
                    carStates[17] += 8;
                    if (carStates[17] >= trackData.length) {
                        // Past the end of the track, MAX_VALUE stops later playback because the
                        // rankShake < rankPulse check fails.
                        rankShake = Integer.MAX_VALUE;
                        return;
                    }
                }
                int sector;
                int cosv;
                int sinv;
                if ((sector = heading >> 8) >= 768) {
                    int k2 = 256 + (768 - sector);
                    cosv = cosTable[k2];
                    sinv = -sinTable[k2];
                } else if (sector >= 512) {
                    int k2 = -(512 - sector);
                    cosv = -cosTable[k2];
                    sinv = -sinTable[k2];
                } else if (sector >= 256) {
                    int k2 = 256 + (256 - sector);
                    cosv = -cosTable[k2];
                    sinv = sinTable[k2];
                } else {
                    cosv = cosTable[sector];
                    sinv = sinTable[sector];
                }
                carStates[5] += sinv * 32;
                carStates[9] = curveData[carStates[19]] & 0xff | curveData[carStates[19] + 1] << 8;
                carStates[6] -= cosv * 32;
                carStates[4] = bestRecordBuffer[rankShake + 1];
                carStates[8] = carStates[5] - (cosv * carStates[4] >> 8) + (sinv * bestRecordBuffer[rankShake + 2] >> 8);
                carStates[10] = carStates[6] - (sinv * carStates[4] >> 8) - (cosv * bestRecordBuffer[rankShake + 2] >> 8);
                int dx = carStates[8] - carStates[0];
                int dy = carStates[9] - carStates[1];
                int dz = carStates[10] - carStates[2];
                int steps;
                // Keeps the divisor at least 1, so a late record jumps there in a single step.
                if ((steps = bestRecordBuffer[rankShake + 0] - time) < 1) {
                    steps = 1;
                }
                carStates[12] = dx / steps;
                carStates[14] = dz / steps;
                carStates[13] = dy / steps;
            }
            carStates[0] += carStates[12];
            carStates[1] += carStates[13];
            carStates[2] += carStates[14];
            return;
        }
    }

    /**
     * Formats milliseconds as m:ss.cc. The last field is hundredths even though the variable is
     * called tenths. For example, 83456 gives "1:23.45". Zero, negative values and values of
     * 999999 or more give "--".
     */
    private static String formatTime(int millis) {
        Object o = null;
        if (millis < 999999 && millis > 0) {
            int minutes = millis / 60000;
            int rest;
            int seconds = (rest = millis - minutes * 60000) / 1000;
            int hundredths;
            int tenths = (hundredths = rest - seconds * 1000) / 10;
            String s = new StringBuffer().append("").append(minutes).toString();
            String s1 = new StringBuffer().append(s).append(":").toString();
            if (seconds < 10) {
                s1 = new StringBuffer().append(s1).append("0").toString();
            }
            String s2 = new StringBuffer().append(s1).append(seconds).toString();
            String s3 = new StringBuffer().append(s2).append(".").toString();
            if (tenths < 10) {
                s3 = new StringBuffer().append(s3).append("0").toString();
            }
            String s4;
            return s4 = new StringBuffer().append(s3).append(tenths).toString();
        }
        return "--";
    }

    /**
     * Unpacks three 8-bit characters from the low 24 bits, high byte first. Non-positive codes
     * show "---".
     */
    private static String formatTrackCode(int code) {
        if (code <= 0) {
            return "---";
        }
        String s = new String();
        String s1 = new StringBuffer().append(s).append((char) (code >> 16 & 0xff)).toString();
        String s2 = new StringBuffer().append(s1).append((char) (code >> 8 & 0xff)).toString();
        String s3;
        return s3 = new StringBuffer().append(s2).append((char) (code >> 0 & 0xff)).toString();
    }

    private void saveSettings() {
        midlet.putString("u", Integer.toString(config[5]), true);
        midlet.putString("s", Integer.toString(config[7]), true);
        midlet.putString("g", Integer.toString(config[6]), true);
        midlet.putString("w", Integer.toString(config[8]), true);
    }

    /**
     * Each key is parsed only when present; a stored value that is not a number throws
     * NumberFormatException to the caller.
     */
    private void loadSettings() {
        String value5;
        if ((value5 = midlet.getString("u")) != null) {
            config[5] = Integer.parseInt(value5);
        }
        String value7;
        if ((value7 = midlet.getString("s")) != null) {
            config[7] = Integer.parseInt(value7);
        }
        String value6;
        if ((value6 = midlet.getString("g")) != null) {
            config[6] = Integer.parseInt(value6);
        }
        String value8;
        if ((value8 = midlet.getString("w")) != null) {
            config[8] = Integer.parseInt(value8);
        }
    }

    /**
     * Writes config[23..52] as 30 big-endian ints, 120 bytes in all. If a write fails, the shorter
     * bytes written so far are still stored.
     */
    private void saveState(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(120);
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 30; i++) {
                data.writeInt(config[23 + i]);
            }
        } catch (Exception ex) {
        }
        midlet.putIndexedBytes(slot, bytes.toByteArray(), true);
        try {
            data.close();
            bytes.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns true only when all 30 ints were read; a short record may leave config partly
     * overwritten.
     */
    private boolean loadState(int slot) {
        ByteArrayInputStream bytes = null;
        DataInputStream data = null;
        int count = 0;
        if (midlet.getIndexedBytes(slot) == null) {
            return false;
        }
        try {
            bytes = new ByteArrayInputStream(midlet.getIndexedBytes(slot));
            data = new DataInputStream(bytes);
            int i = 0;
            while (i < 30) {
                config[23 + i] = data.readInt();
                i++;
                count++;
            }
        } catch (Exception ex) {
        }
        try {
            data.close();
            bytes.close();
        } catch (Exception ex) {
        }
        if (count != 30) {
            return false;
        }
        return true;
    }

    private void saveReplayData(int slot) {
        // The shift binds looser than the addition, so this reserves (13 + rankPulse) * 4 bytes:
        // 12 icon ints, the count, and the records.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(13 + rankPulse << 2);
        DataOutputStream data = new DataOutputStream(bytes);
        // Nothing is stored when no icons exist, and the recording is left in place.
        if (rankIconsA == null) {
            return;
        }
        try {
            for (int i = 0; i < 12; i++) {
                data.writeInt(rankIconsA[i]);
            }
            data.writeInt(rankPulse);
            for (int i = 0; i < rankPulse; i++) {
                data.writeInt(bestRecordBuffer[i]);
            }
        } catch (Exception ex) {
        }
        midlet.putIndexedBytes(3 + slot, bytes.toByteArray(), true);
        try {
            data.close();
            bytes.close();
        } catch (Exception ex) {
        }
        // The recording is dropped after it is saved.
        bestRecordBuffer = null;
    }

    private void loadReplayData(int slot) {
        ByteArrayInputStream bytes = null;
        DataInputStream data = null;
        int count = 0;
        bestRecordBuffer = null;
        rankIconsA = null;
        rankIconsA = new int[12];
        try {
            // Slots are offset by 3 so that replays do not share indices with saved states. A
            // missing record fails here and falls back to the defaults below.
            bytes = new ByteArrayInputStream(midlet.getIndexedBytes(3 + slot));
            data = new DataInputStream(bytes);
            int i = 0;
            while (i < 12) {
                rankIconsA[i] = data.readInt();
                i++;
                count++;
            }
            int recordCount;
            bestRecordBuffer = new int[recordCount = data.readInt()];
            for (int j = 0; j < recordCount; j++) {
                bestRecordBuffer[j] = data.readInt();
            }
            rankPulse = recordCount;
        } catch (Exception ex) {
        }
        try {
            data.close();
            bytes.close();
        } catch (Exception ex) {
        }
        // Default icons are used only when the icon block was short; a truncated record list
        // leaves bestRecordBuffer partly zero and rankPulse unchanged.
        if (count < 12) {
            rankIconsA = GameMidlet.readIntArray(232);
        }
    }

    private void startNormalGame() {
        config[2] = 0;
        config[3] = 1;
        config[0] = 6;
        config[1] = 5;
        resetLayout();
        setPhaseIdle();
        beginSession(2);
    }

    private void startAltGame() {
        config[2] = 0;
        config[3] = 1;
        config[0] = 7;
        config[1] = 6;
        resetLayout();
        setPhaseIdle();
        beginSession(2);
    }

    private void handleAction(int action) {
        switch (action) {
            case 0:
                config[5] = 127;
                saveSettings();
                return;
            case 1:
                // The preset line-up is written only in compact mode for modes 1 and 2, and then
                // falls through so that the same condition also ends the session with state 6.
                if (compact && (config[1] == 1 || config[1] == 2)) {
                    config[23] = 11;
                    config[25] = 0;
                    config[31] = 99;
                    config[26] = 1;
                    config[32] = 0;
                    config[27] = 2;
                    config[33] = 0;
                    config[28] = 3;
                    config[34] = 0;
                    config[29] = 4;
                    config[35] = 0;
                    config[30] = 5;
                    config[36] = 0;
                }
                // falls through
            case 2:
                if (compact && (config[1] == 1 || config[1] == 2)) {
                    creditsShown = true;
                    endState = 6;
                }
                break;
            default:
                break;
        }
    }

    private void beginSession(int session) {
        if (session == 1 && !compact) {
            setPendingCommand(-1);
        }
        resetHistoryTo(session);
        creditsTimer = 0L;
        resetFrameTime();
    }

    public final void showNotify() {
        creditsTimer = 0L;
        resetFrameTime();
        resumeGame();
    }

    private synchronized int dispatchInput(int code, int arg, boolean pressed) {
        // Codes 200 and 164 clear the input history before they are queued.
        if (code == 200 || code == 164) {
            clearHistory();
        }
        return pushItem(code, arg, pressed);
    }

    /**
     * Each group of pressed bits clears its opposing direction keys, so opposite inputs do not
     * stay latched.
     */
    private void applyFlags(int flags) {
        if ((flags & 0x40000) != 0) {
            clearKeys(640);
        }
        if ((flags & 0x280) != 0) {
            clearKeys(262144);
        }
        if ((flags & 0x10010) != 0) {
            clearKeys(131136);
        }
        if ((flags & 0x20040) != 0) {
            clearKeys(65552);
        }
        if ((flags & 0x80100) != 0) {
            clearKeys(262148);
        }
        if ((flags & 0x40004) != 0) {
            clearKeys(524544);
        }
        if ((flags & 0x10010) != 0) {
            clearKeys(131136);
        }
        if ((flags & 0x20040) != 0) {
            clearKeys(65552);
        }
    }

    public GameScreen(GameMidlet midlet) throws IOException {
        super(false);
        int[] sizes = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        mode2 = -1;
        pendingCommandB = -1;
        fireKey = -1;
        downCommand = -1;
        lastSoundTime = 0L;
        bufferSize = 0;
        creditsTimer = 0L;
        hudPositions = new int[]{0, 0, 0};
        lines = new Vector();
        bgColor2 = 15790335;
        dataOffsetH = 0;
        backgroundRow = -1;
        colorA = 0;
        dataOffsetT = 0;
        dataOffsetU = 0;
        loadGameData(midlet);
    }
}
