import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
    extends GameCanvas
    implements PlayerListener,Runnable,CommandListener {

    public GameMidlet      midlet;
    public int             mode;

    boolean                paused;
    boolean                compact;
    public static int      cursorBaseY;
    public static int      buttonY;
    public static int      cursorColor;
    private List           menuList;
    public static int      bestRank;
    static    boolean      finished                     = false;

    static boolean         musicMuted                   = false;
    static boolean         musicPlaying                 = false;

    Player[]               players;
    InputStream[]          streams;
    boolean[]              enabled;

    public int[]           actionTable;
    public int             carIndex;
    public int             gridSize;
    static int             activeIndex                  = -1;

    static final byte[]    pngTrailer                  // PNG IEND chunk: zero length, type and CRC
                                                       = { 0, 0, 0, 0, 73, 69, 78, 68, (byte) 0xAE, 66, 96, (byte) 0x82 };

    int                    canvasWidth;
    int                    canvasHeight;

    static int frameCount;
    static int[] frameTable;

    static int             curSprite;
    static int             curSpriteY;
    static int             clipMax;
    static int             clipMargin;

    static int             carSteer;

    public static boolean  debugOverlay;

    static int     bufferStart;
    static int     bufferEnd;

    static int     carIndex2;
    static int     carDrag;
    static int     carBrake;

    static int[]        buffer;

    static byte[]    trackData;
    static byte[]    curveData;
    static int[]        objectData;
    static int[]        modelData;
    static int[]        digitGlyphs;
    static int[]        linkedList;
    static int[]        laneTable;

    static int   objectListSize;
    static int   linkedListSize;

    static int   hitType;
    static int   opponentProgress;
    
    static int   sinTable[];
    static int   cosTable[];
    
    static int   camDirZ;
    static int   bestLapTime;
    static int   camDirX;
    static int   cosPitch;


    static int   dataOffset;
    static int   posYAcc;
    static int   countdownValue;

    static int   posX;
    static int   posY;
    static int   posZ;
    static int   accumX;
    static int   accelAcc;
    static int   angleAcc;

    static int   cameraX;
    static int   camY;
    static int   camZ;

    static int   camAngleX;
    static int   camAngleY;
    static int   baseHeight;

    static int   lastEffect;
    static int   lastSpriteA;
    static int   lastSpriteB;
    
    int bufferSize;
    boolean helpVisible;

    // === по сегментам трассы строим до 30 опорных точек (x, 0, z, 0), центрированных по габаритам трассы ===
    private static int[] buildTrackPoints() {
        int numCheckPoints = opponentProgress / 16;
        if ( numCheckPoints > 30 ) {
            numCheckPoints = 30;
        }
        int[] trackPoints = new int[ numCheckPoints * 4 ] ;
        int angle          = 0;
        int tX             = 0;
        int tZ             = 0;
        int i              = 0;
        int curSegment     = 0;
        // The +1 keeps the number of emitted points at or below numCheckPoints, so trackPoints is
        // not overrun.
        int segmentLength  = ( ( opponentProgress / numCheckPoints ) + 1 );

        int    minX        = Integer.MAX_VALUE;
        int    maxX        = 0;
        int    maxZ        = 0;
        int    minZ        = Integer.MAX_VALUE;

        int    curIndex = 0;
        int    temp;
        for ( ;i < trackData.length;i += 8 ) {
            for ( int j = 0;j < trackData[ i + 1 ];j++ ) {
                // A point is stored before the step is applied, so each point is the position at
                // the start of the step.
                if ( curSegment >= segmentLength ) {
                    curSegment = 0;

                    trackPoints[ curIndex ++ ] = tX;
                    if ( tX > maxX ) {
                        maxX = tX;
                    }
                    if ( tX < minX ) {
                        minX = tX;
                    }

                    trackPoints[ curIndex ++ ] = 0;

                    trackPoints[ curIndex ++ ] = tZ;
                    if ( tZ > maxZ ) {
                        maxZ = tZ;
                    }
                    if ( tZ < minZ ) {
                        minZ = tZ;
                    }

                    trackPoints[ curIndex ++ ] = 0;
                }
                int cosV;
                int sinV;
                // These four branches fold the 0..1023 table angle into one quadrant (0..256) and
                // fix the signs, because sinTable/cosTable cover only a quarter circle.
                temp = angle >> 8;
                if ( temp >= 768 ) {
                    temp = 256 + ( 768 - temp );
                    cosV = -cosTable[ temp ];
                    sinV = -sinTable[ temp ];
                }
                else {
                    if ( temp >= 512 ) {
                        temp = -( 512 - temp );
                        cosV = cosTable[ temp ];
                        sinV = -sinTable[ temp ];
                    }
                    else {
                        if ( temp >= 256 ) {
                            temp = 256 + ( 256 - temp );
                            cosV = cosTable[ temp ];
                            sinV = sinTable[ temp ];
                        }
                        else {
                            cosV = -cosTable[ temp ];
                            sinV = sinTable[ temp ];
                        }
                    }
                }
                tX += ( sinV << 5 );
                tZ += ( cosV << 5 );

                // The high byte keeps its sign, so turns of -32768..32767 are possible.
                temp = trackData[ i + 2 ] & 255 | trackData[ i + 2 + 1 ]
                    << 8;
                if ( ( angle += temp ) > 262144 ) {
                    angle -= 262144;
                }
                else if ( angle < 0 ) {
                    angle += 262144;
                }
                curSegment++;
            }
        }
        // The points are shifted so that the track's bounding box is centred on 0. For example, x
        // in [-100, 300] becomes [0, 400] after minX and [-200, 200] after half the span.
        temp = maxX - minX;
        int spanZ = maxZ - minZ;
        for ( int i2 = 0;i2 < trackPoints.length;i2 += 4 ) {
            trackPoints[ i2 + 0 ] -= minX;
            trackPoints[ i2 + 2 ] -= minZ;

            trackPoints[ i2 + 0 ] -= temp >> 1;
            trackPoints[ i2 + 2 ] -= spanZ >> 1;
        }

        // The fourth value of the first point is set to 1; all other points keep 0 there.
        trackPoints[ 3 ] = 1;

        return trackPoints;
    }

    /** таблица из 26 направлений (x, 0, z, номер), равномерно разложенных по кругу. */
    private static int[] buildRotationTable() {
        int[] rotationTable = new int[104];
        int j, k = 0;
        for ( int i = 0;i < rotationTable.length;i += 4, k++ ) {
            j = 1024 - ( 2485513 * k >> 16 );
            int cosV;
            int sinV;
            if ( j >= 768 ) {
                j = 256 + ( 768 - j );
                cosV = -cosTable[ j ];
                sinV = -sinTable[ j ];
            }
            else {
                if ( j >= 512 ) {
                    j = -( 512 - j );
                    cosV = cosTable[ j ];
                    sinV = -sinTable[ j ];
                }
                else {
                    if ( j >= 256 ) {
                        j = 256 + ( 256 - j );
                        cosV = cosTable[ j ];
                        sinV = sinTable[ j ];
                    }
                    else {
                        cosV = -cosTable[ j ];
                        sinV = sinTable[ j ];
                    }
                }
            }
            // The direction is scaled by << 12, and z is negated relative to sinV/cosV.
            rotationTable[ i + 0 ] = sinV << 12;
            rotationTable[ i + 1 ] = 0;
            rotationTable[ i + 2 ] = -cosV << 12;
            rotationTable[ i + 3 ] = k;
        }

        return rotationTable;
    }

    /** установить первый массив динамических данных для дальнейшего использования.*/
    private void setBuffer(int[] data, int len) {
        if ( len == 0 ) {
            len = 1472;
        }
        bufferSize = len;

        bufferStart     = data[ 0 ];
        data[ 0 ]      += len;
        bufferEnd     = data[ 0 ] - 1;
        buffer             = data;

    }

    /** создаем градиентный фон размером canvasWidth x canvasHeight из 16 полос высотой 16. */
    private void buildGradient(int c1, int c2) {
        // Rewinding to bufferStart makes a rebuild reuse the same region instead of growing the
        // buffer. The last lines reserve bufferSize again after that start.
        buffer[ 0 ] = bufferStart;

        carDrag = allocateSlots(buffer, 655618 );
        buffer[ carDrag + 8 ] = canvasWidth;
        buffer[ carDrag + 9 ] = canvasHeight;
        buffer[ carDrag + 7 ] = c1;

        int    color              = c1;
        int    packed             = c2;
        int    stepR;
        // Each step is the channel difference << 4, while r/g/b hold the channel << 8, so every
        // band moves by 1/16 of the difference. For example, red 0 -> 160 changes red by 10 per
        // band.
        stepR = ( packed >> 16 ) - ( color >> 16 );
        stepR <<= 4;
        int    stepG;
        stepG = ( packed >> 8 & 255 ) - ( color >> 8 & 255 );
        stepG <<= 4;
        int    stepB;
        stepB = ( packed & 255 ) - ( color & 255 );
        stepB <<= 4;
        int    r                = ( color & 16711680 ) >> 8;
        int    g                = color & 65280;
        int    b                = ( color & 255 ) << 8;
        // The first band is already one step past c1.
        r += stepR;
        g += stepG;
        b += stepB;

        carBrake = allocateSlots(buffer, 655618 );
        buffer[ carBrake + 7 ] = r >> 8 << 16 | g >> 8 << 8 | b >> 8;
        buffer[ carBrake + 1 ] = 0;
        buffer[ carBrake + 8 ] = canvasWidth;
        buffer[ carBrake + 9 ] = 16;
        buffer[ carBrake + 4 ] = 1;

        for ( int i = 1;i < 16;i++ ) {
            r += stepR;
            g += stepG;
            b += stepB;

            color = r >> 8 << 16 | g >> 8 << 8 | b >> 8;

            // Bands 1..15 are copies of the first band linked to it (slot 5), each one 16 pixels
            // higher.
            int slot = copyItem(buffer, buffer, carBrake );
            buffer[ slot + 1 ] = 0;
            buffer[ slot + 2 ] = -16 * i;
            buffer[ slot + 7 ] = color;
            buffer[ slot + 5 ] = carBrake;
        }
        // The background takes the colour of the last band.
        buffer[ carDrag + 7 ] = color;

        bufferStart     = buffer[ 0 ];
        buffer[ 0 ]    += bufferSize;
        bufferEnd     = buffer[ 0 ] - 1;
    }

    /** добавляет в буфер два связанных объекта; второй крепится к первому. */
    private void linkSprites(int id1, int id2) {
        // This rewinds to reuse the region reserved for this scene, then reserves bufferSize again
        // at the end.
        buffer[ 0 ] = bufferStart;

        int transform;

        if ( id1 >= 0 ) {
            carIndex2 = addTypedObject(buffer, id1, 917762, 1 );
            // The first object is lifted so that its top meets baseHeight; the value is stored <<
            // 8 in fixed point.
            transform = baseHeight - buffer[ carIndex2 + 11 ];
            transform <<= 8;
            buffer[ carIndex2 + 2 ] = transform;

            buffer[ carIndex2 + 4 ] = 33;
            buffer[ carIndex2 + 9 ] = 8;
        }

        if ( id2 >= 0 ) {
            int slot = addTypedObject(buffer, id2, 917762, 1 );
            buffer[ slot + 5 ] = carIndex2;
            // The second object is attached to the first (slot 5), and its offset is the height
            // difference between the two objects.
            transform = buffer[ carIndex2 + 11 ] - buffer[ slot + 11 ];
            transform <<= 8;
            buffer[ slot + 2 ] = transform;

            buffer[ slot + 4 ] = 33;
            buffer[ slot + 9 ] = 8;
        }

        bufferStart = buffer[ 0 ];
        buffer[ 0 ] += bufferSize;
        bufferEnd = buffer[ 0 ] - 1;

        lastSpriteB = id2;
        lastSpriteA = id1;
    }

    private void setSprite(int id, int maskIdx) {
        if ( id >= 0 ) {
            curSprite = addTypedObject(buffer, id, 786720, 0 );
            curSpriteY = buffer[ curSprite + 10 ];
            digitGlyphs = GameMidlet.readIntArray(maskIdx );
            clipMax = frameTable[ id + 4 ] & 65535;
            // clipMargin is about 7% of clipMax (18/256). For example, 1000 gives 70.
            clipMargin = clipMax * 18 >> 8;
        }
        lastEffect = id;
    }

    /** записывает 4 значения объекта в modelData; возвращает номер записи. */
    private int addTexture(int id) {
        int count = objectListSize;
        if ( count == 0 ) {
            modelData = new int[ 20 ];
        }

        if ( id >= 0 ) {
            int[] parent = new int[ 15 ];
            parent[ 0 ] = 1;
            addTypedObject(parent, id, 917761, 0 );
            modelData[ count + 0 ] = parent[ 14 ];
            modelData[ count + 1 ] = parent[ 11 ];
            modelData[ count + 2 ] = parent[ 12 ];
            modelData[ count + 3 ] = id;
        }
        else {
            modelData[ count + 3 ] = -1;
        }
        objectListSize += 4;
        return objectListSize / 4 - 1;
    }

    /** записывает 12 значений объекта в linkedList; возвращает номер записи. */
    private int addSprite(int id, int kind, int laneX, int laneY, int laneZ, int v1, int v2) {
        if ( linkedListSize == 0 ) {
            linkedList = new int[ 60 ];
            for ( int i = 0;i < linkedList.length;i += 12 ) {
                linkedList[ i + 10 ] = -2;
            }
        }

        int[] parent = new int[ 15 ];
        parent[ 0 ] = 1;
        addTypedObject(parent, id, 917761, 0 );

        linkedList[ linkedListSize + 0 ] = laneX;
        linkedList[ linkedListSize + 1 ] = laneY;
        linkedList[ linkedListSize + 2 ] = laneZ;
        linkedList[ linkedListSize + 3 ] = kind;
        linkedList[ linkedListSize + 8 ] = v1;
        linkedList[ linkedListSize + 9 ] = v2;

        linkedList[ linkedListSize + 10 ] = 0;
        linkedList[ linkedListSize + 5 ] = parent[ 14 ];
        linkedList[ linkedListSize + 6 ] = parent[ 11 ];
        linkedList[ linkedListSize + 7 ] = parent[ 12 ];
        linkedList[ linkedListSize + 11 ] = id;

        linkedListSize += 12;
        return linkedListSize / 12 - 1;
    }

    /** новая запись в linkedList с данными объекта со смещения id и новой позицией. */
    private static int cloneSprite(int id, int v, int laneX, int laneY, int laneZ, int texX) {

        linkedList[ linkedListSize + 0 ] = v;
        linkedList[ linkedListSize + 1 ] = laneX;
        linkedList[ linkedListSize + 2 ] = laneY;
        linkedList[ linkedListSize + 8 ] = laneZ;
        linkedList[ linkedListSize + 9 ] = texX;

        linkedList[ linkedListSize + 3 ] = linkedList[ id + 3 ];
        linkedList[ linkedListSize + 5 ] = linkedList[ id + 5 ];
        linkedList[ linkedListSize + 6 ] = linkedList[ id + 6 ];
        linkedList[ linkedListSize + 7 ] = linkedList[ id + 7 ];
        linkedList[ linkedListSize + 11 ] = linkedList[ id + 11 ];

        linkedListSize += 12;

        return linkedListSize / 12 - 1;
    }

    private void releaseResources() {
        releaseSceneData();
        modelData = null;
        objectListSize = 0;
        trackData = null;
        curveData = null;
        laneTable = null;
        objectData = null;
        digitGlyphs = null;
        helpVisible = false;
    }

    private void resetState() {
        // Without the trig tables, the updateTrig call below would fail, so the reset is skipped.
        if ( sinTable == null ) {
            return;
        }

        cameraX = 0;
        camZ    =
        camAngleX             =
        camAngleY             = 0;
        dataOffset          =
        posYAcc      =
        countdownValue               =
        posX                = posY               =
        posZ                = accumX              =
        accelAcc         = angleAcc             = carSteer = 0;
        hitType             = 0;
        debugOverlay = true;

        frameCount = 0;

        updateTrig();
    }

    /** сдвигает камеру с учетом текущего угла поворота (cosPitch / bestLapTime). */
    private static void moveForward(int speedX, int speedY, int speedZ) {
        // speedX/speedZ are rotated by the camera yaw. The sin/cos values are scaled by 256, hence
        // >> 8.
        carSteer += speedZ;
        camY += speedY;

        cameraX += ( cosPitch * speedX >> 8 ) - ( bestLapTime * speedZ >> 8 );
        camZ += ( cosPitch * speedZ >> 8 ) + ( bestLapTime * speedX >> 8 );
    }

    private static void setPosition(int v1, int v2, int v3) {
        cameraX = v1;
        camY = v2;
        camZ = v3;
    }

    private void rotateCamera(int v1, int v2, int v3) {
        if ( v1 + v2 + v3 == 0 ) {
            return;
        }

        camAngleX += v1;
        // The pitch is clamped at the top of its range, while the yaw below wraps around.
        if ( camAngleX < 0 ) {
            camAngleX += 262144;
        }
        else if ( camAngleX > 262144 ) {
            camAngleX = 262144;
        }

        camAngleY += v2;
        if ( camAngleY < 0 ) {
            camAngleY += 262144;
        }
        else if ( camAngleY >= 262144 ) {
            camAngleY -= 262144;
        }

        updateTrig();
    }

    private void setCameraAngles(int rotX, int rotY) {
        camAngleX = rotX;
        camAngleY = rotY;
        updateTrig();
    }

    /** пересчитывает синусы и косинусы углов камеры по таблицам (четверть круга = 256). */
    private static void updateTrig() {
        // The angle is reversed (1024 - a) before folding into the quarter-circle tables. The
        // results are stored as yaw terms (cosPitch/bestLapTime) and pitch terms
        // (camDirX/camDirZ).
        int angle = 1024 - ( camAngleY >> 8 );
        int cosVal;
        int sinVal;
        if ( angle >= 768 ) {
            angle = 256 + ( 768 - angle );
            cosVal = cosTable[ angle ];
            sinVal = -sinTable[ angle ];
        }
        else if ( angle >= 512 ) {
            angle = -( 512 - angle );
            cosVal = -cosTable[ angle ];
            sinVal = -sinTable[ angle ];
        }
        else if ( angle >= 256 ) {
            angle = 256 + ( 256 - angle );
            cosVal = -cosTable[ angle ];
            sinVal = sinTable[ angle ];
        }
        else {
            cosVal = cosTable[ angle ];
            sinVal = sinTable[ angle ];
        }
        cosPitch = cosVal;
        bestLapTime = sinVal;

        angle = 1024 - ( camAngleX >> 8 );
        if ( angle >= 768 ) {
            angle = 256 + ( 768 - angle );
            cosVal = cosTable[ angle ];
            sinVal = -sinTable[ angle ];
        }
        else if ( angle >= 512 ) {
            angle = -( 512 - angle );
            cosVal = -cosTable[ angle ];
            sinVal = -sinTable[ angle ];
        }
        else if ( angle >= 256 ) {
            angle = 256 + ( 256 - angle );
            cosVal = -cosTable[ angle ];
            sinVal = sinTable[ angle ];
        }
        else {
            cosVal = cosTable[ angle ];
            sinVal = sinTable[ angle ];
        }
        camDirX = cosVal;
        camDirZ = sinVal;
    }

    /** целочисленный квадратный корень методом Ньютона. */
    private static int isqrt(int v) {
        // Zero and negative inputs are returned unchanged. The loop stops once an estimate no
        // longer decreases.
        int result = v;
        if ( v > 0 ) {
            int temp;
            do {
                temp = result;
                result = ( result + v / temp ) >> 1;
            } while ( result < temp && result > 0 );
        }
        return result;
    }

    /** синус в фиксированной точке (полный круг = 5760, результат * 1024), ряд Тейлора. */
    private int sin(int angle) {
        int result = 0;

        // 5760 units make a full circle (16 per degree), so 1440 is 90°. The angle is first
        // brought into [-2880, 2880], then folded into [-720, 720] using sin/cos identities.
        while ( angle > 2880 ) {
            angle -= 5760;
        }
        while ( angle < -2880 ) {
            angle += 5760;
        }

        if ( angle > 2160 ) {
            angle = 2880 - angle;
            return sin(angle );
        }
        if ( angle > 720 ) {
            angle = angle - 1440;
            return cos(angle );
        }
        if ( angle < -2160 ) {
            angle = angle + 2880;
            return -sin(angle );
        }
        if ( angle < -720 ) {
            angle = angle + 1440;
            return -cos(angle );
        }
        
        // * 143 >> 7 (about 1.117 = 1024·π/2880) converts to radians * 1024. For example, 720
        // (45°) gives 804, about 0.785 * 1024.
        int scaledAngle = angle * 143 >> 7;
        int term = scaledAngle;
        result += term;

        // The shifts split each division by 1024² to keep the intermediate products within int.
        term = term * scaledAngle >> 11;
        term = term * scaledAngle / 3 >> 10;
        result -= term;

        term = term * scaledAngle >> 12;
        term = term * scaledAngle / 5 >> 10;
        result += term;

        term = term * scaledAngle / 6 >> 10;
        term = term * scaledAngle / 7 >> 10;
        result -= term;
        return result;
    }

    /** косинус в фиксированной точке (полный круг = 5760, результат * 1024), ряд Тейлора. */
    private int cos(int angle) {
        int result = 0;

        while ( angle > 2880 ) {
            angle -= 5760;
        }
        while ( angle < -2880 ) {
            angle += 5760;
        }

        if ( angle > 2160 ) {
            angle = 2880 - angle;
            return -cos(angle );
        }
        if ( angle > 720 ) {
            angle = 1440 - angle;
            return sin(angle );
        }
        if ( angle < -2160 ) {
            angle = angle + 2880;
            return -cos(angle );
        }
        if ( angle < -720 ) {
            angle += 1440;
            return sin(angle);
        }

        // This is the same radian conversion as in sin. At angle 0 the result is 1024.
        int scaledAngle = angle * 143 >> 7;
        int term = scaledAngle * scaledAngle >> 11;
        result = 1024 - term;

        term = term * scaledAngle / 3 >> 10;
        term = term * scaledAngle >> 12;
        result += term;

        term = term * scaledAngle / 5 >> 10;
        term = term * scaledAngle / 6 >> 10;
        result -= term;
        return result;
    }

}
