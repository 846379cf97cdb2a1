import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   public GameMidlet midlet;
   private Graphics graphics;
   public int viewWidth;
   public int viewHeight;
   static boolean iniLoaded = false;
   private static final int[] bitFlags = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
           131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
   static Thread gameThread;
   private int frameDelay;
   static boolean running;
   boolean assetsLoaded;
   int gameState = 7;
   int previousState = 7;
   boolean raceInProgress;
   public static int progressFrameColor;
   public static int progressBarColor;
   public static int progressBarX;
   public static int progressBarY;
   public static int progressBarWidth;
   public static int progressBarHeight;
   static int cursor;
   static int cursorFrame;
   private int[] keyTable = new int[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', KEY_STAR, KEY_POUND, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, KEY_STAR, KEY_NUM0, KEY_POUND};
   Command backCommand;
   Command backCommand2;
   public int soundOption;
   public int musicOption;
   public int vibrationOption;
   public int backlightOption;
   String[] labels;
   public boolean[] optionStates;
   private int keyBuffer;
   private int[] keyCodes;
   private int keyCount;
   private List menuList;
   static boolean finished = false;
   static boolean loopStartRequested = false;
   static boolean loopStopRequested = false;
   long totalFrameTime;
   long elapsedTime;
   public static boolean isForeground;
   static long heldKeys;
   static long pressedKeys;
   int stateWhenHidden;
   private Alert alert;
   static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
   static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
   Player[] players;
   InputStream[] streams;
   int[] formats;
   short[] soundIds;
   short[] playCounts;
   boolean[] releaseWhenDone;
   int playerCapacity;
   int playerCount;
   int maxActivePlayers;
   int activePlayers;
   int bufferLimit;
   int bufferedBytes;
   boolean keepEvictedPlayers;
   int loopsRemaining;
   long lastSoundTime;
   static boolean drawingFrame = false;
   public int renderPhase;
   public int[] actionTable;
   public static int[] historyStack;
   public static int historyTop;
   public static int currentScreen;
   public static int currentDialog;
   public int selectedItem;
   public int leftSoftLabel;
   public int rightSoftLabel;
   public int leftSoftAction;
   public int rightSoftAction;
   static int pendingSession = -1;
   static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
           8, 3, 0, 0, 0};
   static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   static final byte[] pngTransChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
   static Font font;
   int canvasWidth;
   int canvasHeight;
   static int frameParity;
   static Image[][] imageBanks;
   static int[][] imageOffsets;
   static int[] frameTable;
   static int paintCount;
   static boolean dirty;
   static int roadItem;
   static int roadBank;
   static int roadImageWidth;
   static int clipMargin;
   static int roadLeftX;
   static int trackWidth;
   static int frameTravel;
   public static boolean needsRefresh;
   static int sfxVolume;
   static int musicVolume;
   static int speedLimit;
   static int turnLimit;
   static int gripLevel;
   static int slipLevel;
   static int[] auxTable;
   static int tireWear;
   static int groundColor;
   static int[] aiTargets;
   static byte[] trackData;
   static byte[] curveData;
   static int segmentCount;
   static int[] objectData;
   static int[] modelData;
   static int[] roadRows;
   static int[] worldSprites;
   static int[] listNext;
   static int[] listPrev;
   static int modelDataSize;
   static int worldSpritesSize;
   static int hitType;
   static int hitX;
   static int hitIndex;
   static int hitY;
   static int[] sinTable;
   static int[] cosTable;
   static int pitchSin;
   static int yawSin;
   static int pitchCos;
   static int yawCos;
   static int roadSegment;
   static int roadStep;
   static int curveIndex;
   static int posX;
   static int posY;
   static int posZ;
   static int roadHeading;
   static int roadPitch;
   static int aheadPitch;
   static int aheadY;
   static int aheadViewX;
   static int depthBehind = -99999;
   static int depthAhead = 99999;
   static int cameraX;
   static int camY;
   static int camZ;
   static int camAngleX;
   static int camAngleY;
   static int centerLine;
   static int baseHeight;
   static int displayWidth;
   static int displayHeight;
   static int roadFrame;
   static int farHillsFrame;
   static int nearHillsFrame;
   int bufferSize;
   boolean groundVisible;
   static boolean skipPaint = false;
   static boolean hasWon = false;
   static boolean resultsForced = false;
   long frameOverrun;
   static int[] carFrames;
   static int gripLimit = 262144;
   static int skidLimit = 327680;
   public int cameraHeight;
   static int[] startGrid;
   static int[] gearRatios;
   static int[] brakeDrag;
   static int[] gearGains;
   static int[] steerGains;
   static int[] steerReturns;
   static int[] turnFactors;
   static int[] config;
   static int[] screenTable;
   static int[] menuFrames;
   static int backdropFrame;
   static final int[] optionCycles = {3, 321, 3, 4, 326, 3, 6, 335, 3, 7, 339, 3, 8, 343, 3};
   int[] slotNames;
   static final int[] lapCounts = {3, 5, 8};
   static final int[] steeringShifts = {8, 5, 2};
   static final int[] gripLimits = {204800, 262144, 294912};
   static final int[] gearShiftOffsets = {255, 0, -255};
   static int[] activeBuffer;
   static int[] spriteBuffer;
   static int[] drawList;
   static int bestTime;
   static int lapTicks;
   static int frameCounter;
   static int clockMinutes;
   static int clockTenSeconds;
   static int clockSeconds;
   static int clockTenths;
   static int clockHundredths;
   static int bestLap;
   static int lapTarget;
   static int lastLapTicks;
   static int distanceAccum;
   static int stoppedFrames;
   static int phaseCounter;
   static int crashProgress;
   static int sceneKind;
   static int checkpointIndex;
   static int checkpointCount;
   static int[] lapRecording;
   static int[] bestRecordBuffer;
   static int lapRecordingLength;
   static int replayPosition;
   static int replayLength;
   static int[] trackRecords;
   static int[] carProgress;
   static int[] progressTimes;
   static int carSprite;
   static int crashSmokeSprite;
   static int crashFlashSprite;
   static int exhaustSprite;
   static int dustSprite;
   static int skidSprite;
   static int hudPanelSprite;
   static int panelSprite;
   static int bestTimerSprite;
   static int lapDigitSprite;
   static int iconSprite;
   static int placeSprite;
   static int scrollLimit;
   static int arrowSprite;
   static int speedometerSprite;
   static int gearSprite;
   static int speedBarSprite;
   static int startLightsSprite;
   static int finishBannerSprite;
   static int targetGearSprite;
   static int sharpTurnSprite;
   static int tablePanel;
   static int dashSprite;
   static int buttonWidth;
   static int buttonGap;
   static int listTop;
   static int lineHeight;
   static int overtakeSoundTicks;
   static int offRoadSoundTicks;
   static int skidSoundTicks;
   static int carCount = 0;
   static int sharpTurnBlink;
   static int firstParticleSprite;
   static int[] particleColors = {15200767, 11193336, 11193336, 10071495};
   static int[] particleRespawnY;
   static int[] particleSpeed;
   static int[] particleDelay;
   static int championshipPlace = 0;
   static int selectionArrow;
   static int finishSprite;
   static int pictureItem;
   static int[] trackTable;
   static int mapScale;
   static int mapOriginX;
   static int mapOriginY;
   static int playerProgress;
   static int brakeForce;
   static int throttle;
   static int steering;
   static int lastTrackStep;
   static int racePhase;
   static int targetGear;
   static int gearPhase;
   static int gearLevel;
   static int flashTicks;
   static int ghostIndex = 0;
   static int lastDelta;
   static int cameraScrollX;
   static int cameraScrollY;
   static int scenePhase;
   static final int[] hitTimeLimits = {8, 8, 256, 4, 8, 6};
   static int frameCounter2 = 0;
   static int[] carStates;
   static int dataCursorA;
   static int slideStep;
   int[] dataBuffer;
   int pauseOffset;
   int explodeOffset;
   int highTimeOffset;
   int clipX;
   int clipY;
   int clipW;
   Vector pendingItems;
   int clipH;
   int selectOffset;
   int elapsedTimeOffset;
   int repeatOffset;
   int itemX;
   int itemY;
   int itemWidth;
   int itemHeight;
   int itemStep;
   int itemLimit;
   int itemCursor;
   int[] dataTable;
   int scrollX;
   int scrollY;
   int scrollWidth;
   int scrollHeight;
   static int finishedCount;
   static int tableRowsStart;
   static int trackBase;

    public int mode;
    static int horizonGroundColor;
    static int[] easingTable;
    static int[] cameraTable;
    static int trackLength;

    public static boolean  debugOverlay;

    static int     bufferStart;
    static int     bufferEnd;

    static int     farHillsItem;
    static int     skyItem;
    static int     skyBandItem;

    static int[]        buffer;
    static int roadRightX;
    static int hudPanelBottom;
	static int trackCount;
    static int lapIndex;
	static int playerSpeed;
    int scrollOffset, scrollMax, menuStyle, rowHighlight, firstRowItem, highlightWidth, leftRowItem, rightRowItem, cursorItem, textInsetY, screenItemsStart;
    int nameCaret, enteredName;
    Vector lines;
    int bgColor2;
    int contentRoot;
    int labelColumnX;
    int valueColumnX;
    static int tileRows;
    public int canvasWidth2;
    static int carHeading;

   static {
      String[] locales = {"EN", "FR", "IT", "DE", "ES"};
      String[] resourceNames = {"title", "menu", "results", "podium", "countdown", "go", "crashbig", "crashsmall", "finish",
              "record", "overtake", "win", "skid", "offroad"};
      int[] codes = {236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, -1, 248};
      carStates = new int[115];
      dataCursorA = 0;
      slideStep = 0;
   }

   private void attach(GameMidlet owner) {
      this.midlet = owner;
      this.setFullScreenMode(true);
      this.setViewport(0, 0, this.getWidth(), this.getHeight());
      this.graphics = this.getGraphics();
   }

   public final void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   /**
    * If drawing fails, the Graphics is fetched again so the next frame draws to a valid context.
    */
   private void redrawBuffer() {
      try {
         this.drawScreen(this.graphics);
         this.flushGraphics();
      } catch (Exception e) {
         this.graphics = this.getGraphics();
         // A frame that failed part-way left renderFrame's re-entry guard set.
         drawingFrame = false;
      }

   }

   public final void paint(Graphics g) {
      super.paint(g);
   }

   private void setViewport(int x, int y, int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public final int getWidth() {
      return super.getWidth();
   }

   // The layout is designed for a fixed logical height.
   public final int getHeight() {
      return 320;
   }

   private void vibrate(long duration) {
      try {
         // Vibration happens only when midlet.vibrationOn is on. setOption sets it from the vibrationOption
         // option.
         if(this.midlet.vibrationOn) {
            Display.getDisplay(this.midlet).vibrate((int)duration);
         }
      } catch (Exception e) {
         ;
      }

   }

   private void initGame(GameMidlet owner) {
      this.attach(owner);
      // The loading bar: x, y, full width and height, then its frame and fill colours, under
      // the names loadAssets and showLoadingProgress read them by.
      progressBarX = this.getWidth() / 3;
      progressBarY = 275;
      progressBarWidth = this.getWidth() / 3;
      progressBarHeight = 10;
      progressFrameColor = 120763;
      progressBarColor = 93021;
      cursor = 10;
      cursorFrame = 7;
      this.getWidth();
      Display.getDisplay(owner);
   }

   private void startGame() {
      this.refreshFrame(0);
      if(!this.midlet.initialize()) {
         return;
      }

      this.keyCount = 0;
      this.keyCodes = new int[10];
      this.keyCodes[this.keyCount++] = 222281;
      this.initMenuState();
      this.loadOptions();
      GameMidlet.readBytes(5);
      System.gc();
   }

   /**
    * optionStates gets one slot plus one per label, so it is never empty.
    */
   private int initMenuState() {
      int count = 0;
      count++;
      this.soundOption = 0;
      if(this.labels != null) {
         count = 1 + this.labels.length;
      }

      this.optionStates = new boolean[count];
      return count;
   }

   private void loadOptions() {
      String stored;
      // With no saved "cfg" value, the default turns the first four options on.
      if((stored = this.midlet.getString("cfg")) == null) {
         stored = "1111";
      }

      // A '1' character turns an option on. A stored string shorter than optionStates leaves the
      // remaining options false, and extra characters are ignored.
      for(int index = 0; index < Math.min(stored.length(), this.optionStates.length); ++index) {
         this.optionStates[index] = stored.charAt(index) == 49;
      }

      this.applyOptions(this.optionStates);
   }

   final void saveOptions() {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < this.optionStates.length; ++index) {
         buffer.append(this.optionStates[index]?'1':'0');
      }

      this.midlet.putString("cfg", buffer.toString(), true);
   }

   /**
    * Applied from the last index down, so index 0 is set last.
    */
   private void applyOptions(boolean[] options) {
      for(int index = options.length - 1; index >= 0; --index) {
         this.selectItem(index, options[index]);
      }

   }

   /**
    * The two sound flags exclude each other. Turning one on clears the other if it is active, and
    * turning either off stops all players.
    */
   private void setOption(int index, boolean value) {
      this.optionStates[index] = value;
      if(index == this.soundOption) {
         this.midlet.soundOn = value;
         if(value && this.musicOption != -1 && this.midlet.musicOn) {
            this.selectItem(this.musicOption, false);
         }

         if(!value) {
            this.stopAllPlayers();
            return;
         }
      } else if(index == this.musicOption) {
         this.midlet.musicOn = value;
         if(value && this.soundOption != -1 && this.midlet.soundOn) {
            this.selectItem(this.soundOption, false);
         }

         if(!value) {
            this.stopAllPlayers();
            return;
         }
      } else if(index == this.vibrationOption) {
         this.midlet.vibrationOn = value;
      }

   }

   private boolean isOptionSet(int index) {
      return this.optionStates[index];
   }

   /**
    * Tries the resource path first and falls back to the packed bytes for the same id. It throws
    * IOException only when both fail.
    */
   private static Image loadImage(int resourceId) throws IOException {
      try {
         Image image;
         if((image = Image.createImage(GameMidlet.buildResourcePath(resourceId, "png"))) != null) {
            return image;
         }
      } catch (Exception e) {
         ;
      }

      byte[] data;
      if((data = GameMidlet.readBytes(resourceId)) != null) {
         return Image.createImage(data, 0, data.length);
      } else {
         throw new IOException();
      }
   }

   private static boolean isSoundSupported() {
      return true;
   }

   /**
    * Background thread. Each time startMainLoop sets loopStartRequested while no frame loop is asked to
    * stop, it clears the flag and runs processPending once.
    */
   public final void run() {
      while(!finished) {
         if(loopStartRequested && !loopStopRequested) {
            loopStartRequested = false;
            this.processPending();
         } else {
            loopStopRequested = false;

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   private void updateLoop() {
      if(this.gameState != 9) {
         if(this.gameState ==  7) {
            if(!this.assetsLoaded) {
               System.gc();
               this.setupGame();
               System.gc();

               try {
                  this.loadAssets();
                  this.assetsLoaded = true;
               } catch (Exception e) {
                  ;
               }

               if(this.backCommand2 != null) {
                  this.addCommand(this.backCommand2);
               }
            }
         } else if(this.gameState ==  2) {
            // A stateWhenHidden of 2 means the game was hidden while in mode 2. The first pass after
            // return either starts session 8 or clears running.
            if(this.stateWhenHidden == 2) {
               this.stateWhenHidden = -1;
               if(!running) {
                  this.beginSession(8);
                  return;
               }

               running = false;
            }

            synchronized(this) {
               System.gc();
            }
         }
      }

      this.elapsedTime = System.currentTimeMillis();

      // requestLoopStop sets loopStopRequested, which ends this loop after the current frame.
      boolean keepRunning = !loopStopRequested;
      while(keepRunning) {
         keepRunning = !loopStopRequested;
         long now = System.currentTimeMillis();
         // Elapsed time is cut to int before use. totalFrameTime adds up all elapsed frame time.
         long delta = (int)(now - this.elapsedTime);
         this.elapsedTime = now;
         this.totalFrameTime += delta;

         try {
            this.onFrame(delta);
         } catch (Exception e) {
            break;
         }

         this.refreshIfReady();

         try {
            if(this.frameDelay > 0) {
               // Sleeps for what remains of frameDelay after this frame's work, but never less
               // than 5 ms. With frameDelay 0 the thread only yields.
               Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
            } else {
               Thread.yield();
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   private void refreshFrame(int frame) {
      this.refreshIfReady();
   }

   private void resetFrameTime() {
      this.elapsedTime = System.currentTimeMillis();
   }

   /**
    * Does nothing if the screen is already current, so isForeground is left alone.
    */
   private void showScreen(Displayable screen) {
      Display display;
      if((display = Display.getDisplay(this.midlet)).getCurrent() == screen) {
         return;
      }

      isForeground = screen == this;
      if(display != null) {
         display.setCurrent(screen);
      }

   }

   /**
    * previousState keeps the mode being left. Sound in cases 1 and 8 plays only when that mode was not 7.
    */
   private void changeState(int newState) {
      this.previousState = this.gameState;
      requestLoopStop();
      pressedKeys = 0L;
      heldKeys = 0L;
      switch(newState) {
      // Falls through into case 8 on purpose: after swapping the commands, it takes the same route
      // back to the main screen.
      case 1:
         if(this.backCommand2 != null) {
            this.removeCommand(this.backCommand2);
            this.addCommand(this.backCommand);
         }
      case 8:
         if(this.previousState !=  7) {
            this.playSound(0, 160);
         }

         this.applyHomeMode();
         this.returnToMain();
         break;
      case 2:
         this.stopAndReset();
         if(!this.raceInProgress && !isTrialMode()) {
            this.resetRace();
         }

         this.previousState = 8;
         this.raceInProgress = true;
         this.gameState = newState;
         this.startMainLoop();
         break;
      case 4:
         this.showHelp();
         break;
      case 5:
         this.showAbout();
         break;
      case 6:
         this.showOptions();
         break;
      // Falls through into case 7 on purpose, so the canvas is shown and the loop started.
      case 9:
         try {
            loadImage(-1);
         } catch (Exception e) {
            ;
         }

         this.gameState = newState;
         this.refreshIfReady();
      case 7:
         this.showScreen(this);
         this.startMainLoop();
         break;
      default:
         break;
      }

      // Set last so every case, including those that return early through helpers, ends in
      // newState.
      this.gameState = newState;
   }

   private void onKeyEffect(long keys) {
      this.scheduleFrame(keys);
   }

   private void checkKeyState(long keys) {
      if(this.gameState ==  7) {
         if(this.assetsLoaded) {
            this.beginSession(1);
         }
      } else if(this.gameState ==  2 && ((keys & 16384L) > 0L || (keys & 8192L) > 0L)) {
         this.beginSession(8);
      }

   }

   private static long getPendingKeys() {
      return heldKeys;
   }

   private static long takePressedKeys() {
      long pressed = pressedKeys;
      pressedKeys = 0L;
      return pressed;
   }

   /**
    * Every keyTable entry equal to keyCode adds its bit, so a code listed twice sets two bits. For
    * example, 42 sits at indexes 10 and 22, giving 1024 | 4194304.
    */
   private int keyMask(int keyCode) {
      int mask = 0;

      for(int index = 0; index < this.keyTable.length; ++index) {
         if(keyCode == this.keyTable[index]) {
            mask |= bitFlags[index];
         }
      }

      return mask;
   }

   /**
    * Number keys and '*' / '#' push a 4-bit digit into keyBuffer: '*' is 10, '#' is 11. Any other
    * key clears the buffer, then shifts in 0.
    */
   public final void keyPressed(int keyCode) {
      int digit = 0;
      switch(keyCode) {
      case KEY_POUND:
         digit = 11;
         break;
      case KEY_STAR:
         digit = 10;
         break;
      case KEY_NUM0:
         digit = 0;
         break;
      case KEY_NUM1:
         digit = 1;
         break;
      case KEY_NUM2:
         digit = 2;
         break;
      case KEY_NUM3:
         digit = 3;
         break;
      case KEY_NUM4:
         digit = 4;
         break;
      case KEY_NUM5:
         digit = 5;
         break;
      case KEY_NUM6:
         digit = 6;
         break;
      case KEY_NUM7:
         digit = 7;
         break;
      case KEY_NUM8:
         digit = 8;
         break;
      case KEY_NUM9:
         digit = 9;
         break;
      default:
         this.keyBuffer = 0;
      }

      // Typed keys are collected as hex digits, and the last five are matched against the known
      // key codes.
      this.keyBuffer = this.keyBuffer << 4 | digit;
      int code = this.keyBuffer & 0xFFFFF;

      // The first keyCodes entry equal to the buffer fires handleAction with that entry's index,
      // and the buffer starts over.
      for(int index = 0; index < this.keyCount; ++index) {
         if(this.keyCodes[index] == code) {
            this.handleAction(index);
            this.keyBuffer = 0;
            break;
         }
      }

      int mask = this.keyMask(keyCode);
      this.applyFlags(mask);
      // pressedKeys gathers presses until takePressedKeys reads and clears it. heldKeys keeps a
      // bit set until the key is released.
      pressedKeys |= mask;
      heldKeys |= mask;
      if(mask != 0) {
         this.onKeyEffect(mask);
      }

   }

   public final void keyReleased(int keyCode) {
      int mask = this.keyMask(keyCode);
      heldKeys &= ~mask;
   }

   public static void clearKeys(int mask) {
      heldKeys &= ~mask;
   }

   private void startMainLoop() {
      // The thread is created once and only while the canvas is visible. Later calls just set
      // loopStartRequested again.
      if(isForeground) {
         loopStartRequested = true;
         if(gameThread == null && !iniLoaded) {
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            gameThread.start();
         }
      }

   }

   public final void repaintState() {
      this.beginSession(this.previousState);
   }

   public static void requestLoopStop() {
      loopStopRequested = true;
   }

   private void destroyApp() {
      this.midlet.destroyApp(true);
   }

   private void resumeGame() {
      // 16777215 is the low 24 bits, clearing held keys for keyTable indexes 0 to 23.
      clearKeys(16777215);
      if(!isForeground) {
         isForeground = true;
         this.startMainLoop();
      }

   }

   /**
    * On going to the background, sound stops, the frame loop is told to exit, and the current mode
    * is saved in stateWhenHidden for updateLoop to check on return.
    */
   public final void hideNotify() {
      clearKeys(16777215);
      if(isForeground) {
         isForeground = false;
         requestLoopStop();
         this.stopAndReset();
         this.stateWhenHidden = this.gameState;
      }

   }

   private String getLabel(int id) {
      return this.midlet.lookupString(id);
   }

   private void resetToMenu() {
      this.raceInProgress = false;
      this.beginSession(1);
   }

   /**
    * Clearing menuList before notifyAll lets the thread waiting on this object see that the list
    * has been answered. An unselected first entry turns option 0 off.
    */
   public final synchronized void commandAction(Command command, Displayable displayable) {
      if(displayable == this.menuList) {
         boolean selected = this.menuList.isSelected(0);
         this.menuList = null;
         if(!selected) {
            this.optionStates[0] = false;
            this.applyOptions(this.optionStates);
         }

         this.notifyAll();
      } else if(displayable != this.alert) {
         // The back commands are handled as a press of the key with bit 16384.
         if(command == this.backCommand || command == this.backCommand2) {
            this.scheduleFrame(16384L);
         }

      }
   }

   private void initWithMidlet(GameMidlet owner) {
      this.initGame(owner);
      this.midlet = owner;
      this.resizePlayerSlots(5);
      this.maxActivePlayers = 1;
      this.keepEvictedPlayers = false;
      this.bufferLimit = 32000;
   }

   private void playSound(int channel, int soundId) {
      this.playSoundLoop(channel, soundId, 1, false);
   }

   /**
    * All sound goes through here. A 200 ms throttle applies, and every player is stopped before a
    * new one starts, so at most one sound plays at a time.
    */
   private void playSoundLoop(int channel, int soundId, int loops, boolean release) {
      this.playSoundFull(channel, soundId, loops, release, 100);
   }

   /**
    * Nothing plays while the canvas is in the background. A call within 200 ms of the last
    * successful start is dropped, not queued.
    */
   private void playSoundFull(int channel, int soundId, int loops, boolean release, int volume) {
      if(isForeground) {
         if(System.currentTimeMillis() - this.lastSoundTime < 200L) {
            return;
         }

         // Channel 0 plays only when midlet.musicOn is set. Channel 1 and above play only when
         // midlet.soundOn is set. Negative channels need either flag.
         if((channel !=  0 || this.midlet.musicOn) && (channel < 1 || this.midlet.soundOn) && (this.midlet.musicOn || this.midlet.soundOn)) {
            try {
               // Stopping everything first also resets loopsRemaining, so the loop count set below
               // belongs to this sound alone.
               this.stopAndReset();
               int slot = this.preparePlayer(soundId);
               // When release is true, playerUpdate frees this slot once its loops end. Otherwise
               // the slot and its buffered data stay cached for reuse.
               this.releaseWhenDone[slot] = release;
               this.loopsRemaining = loops;
               this.players[slot].setLoopCount(loops);
               // Volume 100 leaves the player at its current level. The control lookup is skipped
               // because not every player exposes a VolumeControl.
               if(volume < 100) {
                  try {
                     ((VolumeControl)this.players[slot].getControl("VolumeControl")).setLevel(volume);
                  } catch (Exception e) {
                     ;
                  }
               }

               try {
                  // Rewinding matters because a cached player may have stopped partway through.
                  this.players[slot].setMediaTime(0L);
               } catch (Exception e) {
                  ;
               }

               this.players[slot].start();
               this.lastSoundTime = System.currentTimeMillis();
               // Counts how many times the sound in this slot has started. preparePlayer resets it
               // to 0 when the slot gets a new sound.
               ++this.playCounts[slot];
            } catch (Exception e) {
               ;
            }

         }
      }
   }

   private void stopAllPlayers() {
      this.loopsRemaining = 0;

      for(int index = 0; index < this.playerCount; ++index) {
         if(this.players[index] != null) {
            try {
               this.players[index].stop();
               this.players[index].deallocate();
               this.players[index].close();
               this.players[index] = null;
            } catch (MediaException e) {
               ;
            }
         }
      }

   }

   private void stopAndReset() {
      this.stopAllPlayers();
   }

   /**
    * Any event that ends playback counts toward the loop budget. Players not found in the table,
    * or with release off, are ignored.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      if(event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
         int index;
         // Linear search. If no slot holds this player, index ends at playerCount and nothing
         // happens.
         for(index = 0; index < this.playerCount && this.players[index] != player; ++index) {
            ;
         }

         if(index < this.playerCount && this.releaseWhenDone[index]) {
            // A loop count of -1 means endless looping, so reaching the end of the media must not
            // release the slot.
            if(event.equals("endOfMedia") && this.loopsRemaining == -1) {
               return;
            }

            // Returns while loops remain. For example, loops = 3 releases the slot on the third
            // ending event.
            if(--this.loopsRemaining > 0) {
               return;
            }

            this.releaseWhenDone[index] = false;
            this.releasePlayer(this.soundIds[index]);
         }

      }
   }

   /**
    * Returns the slot holding soundId, loading and creating its player if needed. The byte data
    * stays cached in streams[slot] between plays.
    */
   private int preparePlayer(int soundId) throws MediaException, IOException {
      int slot;
      if((slot = this.findSoundIndex(soundId)) == -1) {
         slot = this.allocateSoundIndex();
         this.soundIds[slot] = (short)soundId;
         this.playCounts[slot] = 0;
      }

      if(this.streams[slot] == null) {
         byte[] data;
         int format;
         if((data = GameMidlet.readBytes(soundId)) != null) {
            // The format index is getResourceExtra() minus 3. It must land inside mimeTypes, which
            // is indexed with it below.
            format = GameMidlet.getResourceExtra() - 3;
         } else {
            // Tries each extension in the order of mediaExtensions and stops at the first resource
            // found. format then indexes the matching entry in mimeTypes.
            for(format = 0; format < mediaExtensions.length && (data = GameMidlet.readResource(GameMidlet.buildResourcePath(soundId, mediaExtensions[format]))) == null; ++format) {
               ;
            }

            if(data == null) {
               throw new IOException();
            }
         }

         // bufferedBytes tracks the total cached sound data. releasePlayer subtracts the same
         // amount.
         this.bufferedBytes += data.length;
         this.streams[slot] = new ByteArrayInputStream(data);
         this.formats[slot] = format;
      }

      // The shared stream is rewound so a newly created player reads the data from its first byte.
      this.streams[slot].reset();
      if(this.players[slot] == null) {
         this.players[slot] = Manager.createPlayer(this.streams[slot], mimeTypes[this.formats[slot]]);
         this.players[slot].addPlayerListener(this);
      }

      this.prefetchSound(slot);
      return slot;
   }

   /**
    * Frees the slot holding soundId. playerCount shrinks only when that slot is the last one, so
    * gaps in the middle remain until reused.
    */
   private void releasePlayer(int soundId) {
      int slot;
      if((slot = this.findSoundIndex(soundId)) != -1) {
         try {
            this.releaseSound(slot, false);

            try {
               if(this.streams[slot] != null) {
                  this.streams[slot].reset();
                  // After reset, available() equals the full buffer length, so this undoes exactly
                  // what preparePlayer added.
                  this.bufferedBytes -= this.streams[slot].available();

                  try {
                     this.streams[slot].close();
                  } catch (Exception e) {
                     ;
                  }

                  this.streams[slot] = null;
               }
            } catch (Exception e) {
               ;
            }

            this.soundIds[slot] = 0;
            if(slot == this.playerCount - 1) {
               --this.playerCount;
            }

         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Only the first playerCount entries are carried over, so capacity must not be smaller than
    * playerCount.
    */
   private void resizePlayerSlots(int capacity) {
      Player[] oldPlayers = this.players;
      boolean[] oldReleaseWhenDone = this.releaseWhenDone;
      short[] oldSoundIds = this.soundIds;
      short[] oldPlayCounts = this.playCounts;
      InputStream[] oldStreams = this.streams;
      int[] oldFormats = this.formats;
      this.players = new Player[capacity];
      this.soundIds = new short[capacity];
      this.releaseWhenDone = new boolean[capacity];
      this.playCounts = new short[capacity];
      this.streams = new InputStream[capacity];
      this.formats = new int[capacity];
      if(oldPlayers != null) {
         System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
         System.arraycopy(oldReleaseWhenDone, 0, this.releaseWhenDone, 0, this.playerCount);
         System.arraycopy(oldSoundIds, 0, this.soundIds, 0, this.playerCount);
         System.arraycopy(oldPlayCounts, 0, this.playCounts, 0, this.playerCount);
         System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
         System.arraycopy(oldFormats, 0, this.formats, 0, this.playerCount);
      }

      this.playerCapacity = capacity;
   }

    private int findSoundIndex(int soundId) {
        int index;
        for (index = 0; index < playerCount && soundIds[index] != soundId; index++) {}
        if (index < playerCount) {
            return index;
        }
        return -1;
    }

    private int allocateSoundIndex() {
        int index;
        // A slot whose id is zero or negative is free; with none free the table grows by 5 and the
        // count extends.
        for (index = 0; index < playerCount && soundIds[index] > 0; index++) {}
        if (index == playerCount) {
            if (playerCount == playerCapacity) {
                resizePlayerSlots(playerCapacity + 5);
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
            while (activePlayers >= maxActivePlayers || bufferedBytes > bufferLimit) {
                int victim = -1;
                int lowest = Integer.MAX_VALUE;
                for (int i = 0; i < playerCount; i++) {
                    int otherState;
                    // The victim is the lowest playCounts entry among the other players still
                    // holding resources.
                    if (index != i && players[i] != null
                            && ((otherState = players[i].getState()) == Player.PREFETCHED
                                    || otherState == Player.STARTED || bufferedBytes > bufferLimit)
                            && playCounts[i] < lowest) {
                        victim = i;
                        lowest = playCounts[i];
                    }
                }
                // If no other player qualifies, the prefetch is skipped rather than exceeding the
                // limit.
                if (victim == -1) {
                    return;
                }
                releaseSound(victim, keepEvictedPlayers);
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
        // While bufferedBytes exceeds bufferLimit the player is always closed and its stream
        // dropped.
        if (bufferedBytes > bufferLimit) {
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
        if (bufferedBytes > bufferLimit) {
            try {
                // The stream is rewound so available() reports its full size before that size is
                // taken off bufferedBytes.
                streams[index].reset();
                bufferedBytes -= streams[index].available();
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
                try {
                    preparePlayer(soundIds[i]);
                } catch (Exception e) {}
            }
        }
    }

    private void applyScene(GameMidlet midlet) {
        initWithMidlet(midlet);
    }

    private void resetScene(GameMidlet midlet) {
        applyScene(midlet);
        historyStack = new int[8];
    }

    private void restoreView() {
        startGame();
    }

    private void setSoftKeys(
       int leftLabel, int leftAction,
       int rightLabel, int rightAction) {
        leftSoftLabel = leftLabel;
        leftSoftAction = leftAction;
        rightSoftLabel = rightLabel;
        rightSoftAction = rightAction;
    }

    private synchronized int pushScreen(int actionParam,
            int extra, boolean flag) {
        requestLoopStop();
        setPhaseIdle();
        // A negative currentScreen means there is nothing to save; larger values are saved as the
        // game state shifted into the upper 16 bits.
        if (currentScreen >= 0) {
            if (currentScreen <= 0xffff) {
                // historyStack holds 8 entries, so more than 8 nested pushes without a pop overflow
                // it.
                historyStack[historyTop++] = currentScreen;
            } else {
                historyStack[historyTop++] = (gameState << 16);
            }
        }
        currentScreen = actionParam;
        int[] sprite = loadScreen(actionParam);
        int flagBits = sprite[1];
        int spriteCount = sprite[2];
        if ((flagBits & 1) != 0) {
            if (historyTop <= 0) {
                setSoftKeys(-1, 0, 44, 67108864);
            } else {
                setSoftKeys(12, 33554432, 44, 67108864);
            }
        } else if ((flagBits & 2) != 0) {
            // With flag 2 the anchors come from the two 4-int entries after the spriteCount
            // entries and the 4-int header.
            int offset1 = 4 + spriteCount * 4;
            int offset2 = offset1 + 4;
            setSoftKeys(sprite[offset1 + 0],
                   sprite[offset1 + 3],
                   sprite[offset2 + 0],
                   sprite[offset2 + 3]);
        }
        buildLayout(actionParam, sprite);
        renderPhase = 0;
        startMainLoop();
        return currentScreen;
    }

    private synchronized int openDialog(
            int pendingAction, int pendingX, int pendingY) {

        if (currentScreen >= 0) {
            if (currentScreen <= 0xffff) {
                historyStack[historyTop++] = currentScreen;
            } else {
                historyStack[historyTop++] = (gameState << 16);
            }
        }
        currentDialog = pendingAction;
        showMessage(pendingX, pendingY);
        renderPhase = 1;
        return 0;
    }

    private void setPhaseIdle() {
        renderPhase = 2;
    }

    private void renderFrame(Graphics graphics) {
        if (!isForeground ||
            drawingFrame) {
            return;
        }
        // The flag blocks re-entrant drawing while a frame is being rendered.
        drawingFrame = true;

        switch (gameState) {
        case 2:
        case 7:
            drawBackground(graphics);
            break;
        default:
            switch (renderPhase) {
            case 0:
                paintMenu(graphics);
                break;
            case 1:
                paintTextView(graphics);
                break;
            case 2:
                drawBackground(graphics);
                break;
            default:
                break;
            }
            break;
        }
        drawingFrame = false;
    }

    private void resetCurrentItem() {
        renderPhase = 2;
        currentScreen = -1;
    }

    private void resetHistoryTo(int value) {
        currentScreen = -1;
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
        // Entries above 0xffff hold a game state in the upper 16 bits
        if (historyStack[historyTop] > 0xffff) {
            beginSession(historyStack[historyTop] >> 16);
        } else {
            dispatchInput(historyStack[historyTop], 201, false);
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
            handleSelection(selectedItem);
            return;
        }
        if ((flags & 0x2000000) != 0) {
            onScreenDone();
            return;
        }
        if ((flags & 0x20000) != 0) {
            // The low 16 bits of flags carry the argument for the session, touch and input steps.
            beginSession(flags & 0XFFFF);
        }
        if ((flags & 0x800000) != 0) {
            if (raceInProgress) {
                finishLevel((flags & 0XFFFF) == 1);
            } else {
                beginSession(1);
            }
        }
        if ((flags & 0x400000) != 0) {
            dispatchInput(flags & 0XFFFF, 0, false);
        }
        if ((flags & 0x10000) != 0) {
            if (renderPhase != 1) {
                confirmExit();
            } else {
                destroyApp();
            }
        }
        if ((flags & 0x200000) != 0) {
            if (renderPhase == 1) {
                resetRace();
                beginSession(2);
            } else {
                confirmRestart();
            }
        }
        if ((flags & 0x100000) != 0) {
            selectItem(actionIndex, !isOptionSet(actionIndex));
        }
        if ((flags & 0x80000) != 0) {
            getLabelText(
                    actionTable[4 + (actionIndex << 2) + 0]);
        }
    }

    private void handleSelection(int index) {
        if (renderPhase != 0) {
            return;
        }
        onMenuSelect(index, actionTable[4 + (index << 2)
                                       + 3]);
    }

    private void activateTarget(int which) {
        int value = leftSoftAction;

        if (which == 1) {
            value = rightSoftAction;
        }
        onMenuSelect(0, value);
    }

    private void applyHomeMode() {
        dispatchInput(gameState ==
            1 ? 65536 :
                        131072, 201, false);
    }

    private void returnToMain() {
        renderPhase = 0;
        startMainLoop();
    }

    private void showOptions() {
        dispatchInput(196608, 19, false);
        applyOptions(optionStates);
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
            if (raceInProgress || wide) {
                if (raceInProgress) {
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
            if (soundOption != -1) {
                appendEntry(table, 3, 0x102,
                        slot, 1048576);
                slot++;
            }
            if (musicOption != -1) {
                appendEntry(table, 4, 0x102,
                        slot, 1048576);
                slot++;
            }
            if (vibrationOption != -1) {
                appendEntry(table, 5, 0x102,
                        slot, 1048576);
                slot++;
            }
            if (backlightOption != -1) {
                appendEntry(table, 6, 0x102,
                        slot, 1048576);
                slot++;
            }
            appendEntry(table, 347, 2, slot,
                4194320);
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    // Extra labels use the last slots of optionStates, so optionStates must be at least as
                    // long as labels.
                    appendEntry(table, 2000 + i,
                            0x102, optionStates.length -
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

    private void confirmRestart() {
        previousState = gameState;
        openDialog(1,
                40, 41);
        setSoftKeys(12, 131074,
                   35, 2097152);
    }

    private void confirmExit() {
        previousState = gameState;
        openDialog(2,
                9, 41);
        setSoftKeys(12, 131073,
                   35, 65536);
    }

    private void showHelp() {
        openDialog(0, 2, 200);
        setSoftKeys(-1, 0, 35, 131073);
        startMainLoop();
    }

    private void showAbout() {
        openDialog(0, 10,
                42);
        setSoftKeys(-1, 0, 35, 131073);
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

    private static void setPendingSession(int command) {
        pendingSession = command;
    }

    private void processPending() {
        if (!isSoundSupported()) {
            return;
        }
        running = true;
        // A pending command starts a session only in game state 2 with stateWhenHidden at 2, and the
        // cursor is cleared so it runs once.
        if (pendingSession >= 0 &&
            gameState == 2 &&
            stateWhenHidden == 2) {
            stateWhenHidden = -1;
            beginSession(pendingSession);
        }
        updateLoop();
    }

    private static void resetTiming() {
        pressedKeys = 0L;
        heldKeys = 0L;
    }

    private void scheduleTiming(long time) {
        // Key timing is checked only while a command is pending.
        if (pendingSession < 0) {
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
            png[pos++] = 0x78;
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
        return Image.createImage(png, 0, png.length);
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
            acquireFrame(source[index + 6]);
            break;
        default:
            break;
        }
        return start;
    }

    private void acquireFrame(int index) {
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
            int widthStep = imgStream.read() << 4;
            int heightStep = imgStream.read() << 4;
            imgStream.read();
            if (palSize > 0) {
                if (palBuf == null) {
                    palBuf = new byte[palSize * 3];
                    imgStream.read(palBuf, 0, palBuf.length);
                } else {
                    // The embedded palette is still skipped so the stream stays aligned on the
                    // frame records.
                    imgStream.skip(palSize * 3);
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
                imgStream.readFully(lastRgb, 0, len);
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
                    if (widthStep <= 0) {
                        // Default step shrinks the width by sw/variants per variant. Example:
                        // sw=64, variants=4 gives 16384/4=4096, that is 16 pixels less each time.
                        widthStep = (sw << 8) / variants;
                    }
                    if (heightStep <= 0) {
                        // The extra 1 keeps the height step non-zero when sh<<8 is smaller than
                        // variants.
                        heightStep = 1 + ((sh << 8) / variants);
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
                            stw -= widthStep;
                        }
                        if ((flags & 256) != 0) {
                            shh -= heightStep;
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
    private static void releaseFrame(int i, boolean closeNow) {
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
        acquireFrame(frameIndex);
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
                    releaseFrame(list[it + 6], closeFrames);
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
                    // Both ends of the list bump paintCount and flip the odd/even frame
                    // bit.
                    paintCount++;
                    frameParity ^= 1;
                    return;
                }
                int x = objectList[objectIndex++];
                int y = objectList[objectIndex++];
                prim = objectList[objectIndex++];
                int flags1 = objectList[objectIndex++];
                int parentIndex = objectList[objectIndex++] + 1;
                // A non-zero parent offset makes the position relative to the parent record's x
                // and y.
                if (parentIndex > 1) {
                    x += objectList[parentIndex++];
                    y += objectList[parentIndex];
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
                        int rectWidth = objectList[objectIndex++];
                        int rectHeight = objectList[objectIndex++];
                        // A rectangle with zero colour and zero width is not drawn.
                        if (rectColor + rectWidth > 0 && (flags1 & 1) != 0) {
                            g.setColor(rectColor);
                            if ((flags1 & 2) != 0) {
                                g.drawRect(x, y, rectWidth, rectHeight);
                                continue;
                            }
                            g.fillRect(x, y, rectWidth, rectHeight);
                        }
                        continue;
                    }
                    case 655619: {
                        int lineColor = objectList[objectIndex++];
                        int lineDx = objectList[objectIndex++];
                        int lineDy = objectList[objectIndex++];
                        if ((flags1 & 1) != 0) {
                            g.setColor(lineColor);
                            g.drawLine(x, y, x + lineDx, y + lineDy);
                        }
                        continue;
                    }
                    case 786692: {
                        int textColor = objectList[objectIndex++];
                        int labelId = objectList[objectIndex++];
                        objectIndex++;
                        int textAnchor = objectList[objectIndex++];
                        if ((flags1 & 1) != 0) {
                            String strText = getLabelText(labelId);
                            // Flag 256 draws a shadow one pixel down and right first, in a fixed
                            // dark grey, line by line as the text below.
                            g.setColor(5395026);
                            int mat = 0;
                            int start = 0;
                            int lineHeight = g.getFont().getHeight();
                            if ((flags1 & 256) != 0) {
                                int shadowY = y + 1;
                                while ((mat = strText.indexOf("\n", start)) != -1) {
                                    g.drawString(strText.substring(start, mat), x + 1, shadowY, textAnchor & 63);
                                    shadowY += lineHeight + 2;
                                    start = mat + 1;
                                }
                                g.drawString(strText.substring(start), x + 1, shadowY, textAnchor & 63);
                                start = 0;
                            }
                            g.setColor(textColor);
                            do {
                                mat = strText.indexOf("\n", start);
                                if (mat != -1) {
                                    // Text is split on newlines, each line two pixels below the
                                    // font height of the last.
                                    g.drawString(strText.substring(start, mat), x, y + 0, textAnchor & 63);
                                    y += lineHeight + 2;
                                    start = mat + 1;
                                } else if (strText.length() >= start) {
                                    g.drawString(strText.substring(start), x, y + 0, textAnchor & 63);
                                }
                            } while (mat != -1);
                            // Flag 64 underlines the text; anchor bits 1 and 8 centre or
                            // right-align the line to match the text.
                            if ((textAnchor & 64) != 0) {
                                int underlineY = g.getFont().getBaselinePosition() + y + 1;
                                int strWidth = g.getFont().stringWidth(strText);
                                if (strWidth <= 0) {
                                    strWidth = g.getFont().charWidth('x');
                                }
                                if ((textAnchor & 1) != 0) {
                                    g.drawLine(x - (strWidth >> 1), underlineY, x + (strWidth >> 1), underlineY);
                                } else if ((textAnchor & 8) != 0) {
                                    g.drawLine(x - strWidth, underlineY, x, underlineY);
                                } else {
                                    g.drawLine(x, underlineY, x + strWidth, underlineY);
                                }
                            }
                        }
                        objectIndex++;
                        continue;
                    }
                    case 786720: {
                        int imageId = prim;
                        int rowCount = objectList[objectIndex++];
                        int colOffset = objectList[objectIndex++];
                        int imageIndex = imageId + (colOffset * objectList[objectIndex++]);
                        int bankId = objectList[objectIndex++];
                        int fillColor = objectList[objectIndex++];
                        if ((flags1 & 1) != 0) {
                            if (fillColor >= 0) {
                                g.setColor(fillColor);
                                // A non-negative colour fills the full row band behind the strip
                                // first.
                                g.fillRect(0, y, canvasWidth, rowCount);
                            }
                            // Draws the same image once per row, from the bottom up, so it
                            // stretches to rowCount rows.
                            for (; rowCount > 0; rowCount--) {
                                g.drawImage(imageBanks[bankId][imageIndex], x >> 8, (y + rowCount) - 1, 16 | (flags1 >> 1));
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
                        paintCount++;
                        frameParity ^= 1;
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
        roadFrame = 0;
        farHillsFrame = 0;
        nearHillsFrame = 0;
        groundVisible = false;
    }

    private static void setOrigin(int centerLine2, int baseHeight2) {
        centerLine = centerLine2;
        baseHeight = baseHeight2;
    }

    private void setGroundColors(int horizonColor, int nearColor) {
        horizonGroundColor = horizonColor;
        groundColor = nearColor;
        groundVisible = true;
    }

    private void releaseSceneData() {
        // Each model record is four ints; its frame table entry is in the last one.
        for (int i = 0; i < modelDataSize; i += 4) {
            releaseFrame(modelData[i + 3], true);
        }
        modelDataSize = 0;
        releaseFrame(nearHillsFrame, true);
        releaseFrame(farHillsFrame, true);
        releaseFrame(roadFrame, true);
        if (worldSprites != null) {
            // Linked records are twelve ints with the frame entry in the last one.
            for (int i2 = 0; i2 < worldSpritesSize; i2 += 12) {
                releaseFrame(worldSprites[i2 + 11], true);
            }
        }
        worldSpritesSize = 0;
        aiTargets = null;
        trackData = null;
        curveData = null;
        objectData = null;
        modelData = null;
        roadRows = null;
        worldSprites = null;
    }

    private void loadCameraRecord(int laneIndex) {
        // Each lane record is thirteen ints read in fixed order; the trig values are rebuilt at
        // the end.
        int t = laneIndex * 13;
        int t2 = t + 1;
        cameraX = cameraTable[t];
        int t3 = t2 + 1;
        camY = cameraTable[t2];
        int t4 = t3 + 1;
        camZ = cameraTable[t3];
        int t5 = t4 + 1;
        camAngleY = cameraTable[t4];
        int t6 = t5 + 1;
        camAngleX = cameraTable[t5];
        int t7 = t6 + 1;
        posX = cameraTable[t6];
        int t8 = t7 + 1;
        posY = cameraTable[t7];
        int t9 = t8 + 1;
        posZ = cameraTable[t8];
        int t10 = t9 + 1;
        roadHeading = cameraTable[t9];
        int t11 = t10 + 1;
        roadPitch = cameraTable[t10];
        int t12 = t11 + 1;
        roadSegment = cameraTable[t11];
        int t13 = t12 + 1;
        roadStep = cameraTable[t12];
        curveIndex = cameraTable[t13];
        updateTrig();
    }

    private void loadSceneData(int segIndex, int objIndex) throws IOException {
        trackLength = 0;
        DataInputStream in = new DataInputStream(GameMidlet.openResource(segIndex));
        segmentCount = in.read() & 255;
        trackData = new byte[segmentCount * 8];
        in.read(trackData, 0, segmentCount * 8);
        int ic = 0;
        for (int i = 0; i < trackData.length; i += 8) {
            trackLength += trackData[i + 1];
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
        curveData = new byte[trackLength << 1];
        for (int i2 = 0; i2 < curveData.length; i2 += 2) {
            curveData[i2] = (byte) (255 & in.read());
            curveData[i2 + 1] = (byte) (255 & in.read());
        }
        int targetCount = in.readInt();
        if (targetCount > 0) {
            aiTargets = new int[targetCount * 3];
            for (int i3 = 0; i3 < aiTargets.length; i3 += 3) {
                aiTargets[i3 + 0] = in.readInt();
                // The y of each hit box is stored negated.
                aiTargets[i3 + 1] = -in.readInt();
                aiTargets[i3 + 2] = in.readInt();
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

    private static int[] readCameraTable(int resIndex) throws IOException {
        int count;
        if (resIndex <= 0) {
            return null;
        }
        DataInputStream in = new DataInputStream(GameMidlet.openResource(resIndex));
        count = in.readInt();
        // Also stores the table in cameraTable, which loadCameraRecord reads.
        cameraTable = new int[count * 13];
        for (int i = 0; i < count * 13; i++) {
            cameraTable[i] = in.readInt();
        }
        in.close();
        return cameraTable;
    }

    // === по сегментам трассы строим до 30 опорных точек (x, 0, z, 0), центрированных по габаритам трассы ===
    private static int[] buildTrackPoints() {
        int numCheckPoints = trackLength / 16;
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
        int segmentLength  = ( ( trackLength / numCheckPoints ) + 1 );

        int    minX        = Integer.MAX_VALUE;
        int    maxX        = Integer.MIN_VALUE;
        int    maxZ        = Integer.MIN_VALUE;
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

        skyItem = allocateSlots(buffer, 655618 );
        buffer[ skyItem + 8 ] = canvasWidth;
        buffer[ skyItem + 9 ] = canvasHeight;
        buffer[ skyItem + 7 ] = c1;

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

        skyBandItem = allocateSlots(buffer, 655618 );
        buffer[ skyBandItem + 7 ] = r >> 8 << 16 | g >> 8 << 8 | b >> 8;
        buffer[ skyBandItem + 1 ] = 0;
        buffer[ skyBandItem + 8 ] = canvasWidth;
        buffer[ skyBandItem + 9 ] = 16;
        buffer[ skyBandItem + 4 ] = 1;

        for ( int i = 1;i < 16;i++ ) {
            r += stepR;
            g += stepG;
            b += stepB;

            color = r >> 8 << 16 | g >> 8 << 8 | b >> 8;

            // Bands 1..15 are copies of the first band linked to it (slot 5), each one 16 pixels
            // higher.
            int slot = copyItem(buffer, buffer, skyBandItem );
            buffer[ slot + 1 ] = 0;
            buffer[ slot + 2 ] = -16 * i;
            buffer[ slot + 7 ] = color;
            buffer[ slot + 5 ] = skyBandItem;
        }
        // The background takes the colour of the last band.
        buffer[ skyItem + 7 ] = color;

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
            farHillsItem = addTypedObject(buffer, id1, 917762, 1 );
            // The first object is lifted so that its top meets baseHeight; the value is stored <<
            // 8 in fixed point.
            transform = baseHeight - buffer[ farHillsItem + 11 ];
            transform <<= 8;
            buffer[ farHillsItem + 2 ] = transform;

            buffer[ farHillsItem + 4 ] = 33;
            buffer[ farHillsItem + 9 ] = 8;
        }

        if ( id2 >= 0 ) {
            int slot = addTypedObject(buffer, id2, 917762, 1 );
            buffer[ slot + 5 ] = farHillsItem;
            // The second object is attached to the first (slot 5), and its offset is the height
            // difference between the two objects.
            transform = buffer[ farHillsItem + 11 ] - buffer[ slot + 11 ];
            transform <<= 8;
            buffer[ slot + 2 ] = transform;

            buffer[ slot + 4 ] = 33;
            buffer[ slot + 9 ] = 8;
        }

        bufferStart = buffer[ 0 ];
        buffer[ 0 ] += bufferSize;
        bufferEnd = buffer[ 0 ] - 1;

        nearHillsFrame = id2;
        farHillsFrame = id1;
    }

    private void setRoadSprite(int id, int maskIdx) {
        if ( id >= 0 ) {
            roadItem = addTypedObject(buffer, id, 786720, 0 );
            roadBank = buffer[ roadItem + 10 ];
            roadRows = GameMidlet.readIntArray(maskIdx );
            roadImageWidth = frameTable[ id + 4 ] & 65535;
            // clipMargin is about 7% of roadImageWidth (18/256). For example, 1000 gives 70.
            clipMargin = roadImageWidth * 18 >> 8;
        }
        roadFrame = id;
    }

    /** записывает 4 значения объекта в modelData; возвращает номер записи. */
    private int addRoadsideModel(int id) {
        int count = modelDataSize;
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
        modelDataSize += 4;
        return modelDataSize / 4 - 1;
    }

    /** записывает 12 значений объекта в worldSprites; возвращает номер записи. */
    private int addSprite(int id, int kind, int x, int y, int z, int segOffset, int segStep) {
        if ( worldSpritesSize == 0 ) {
            worldSprites = new int[ 60 ];
            for ( int i = 0;i < worldSprites.length;i += 12 ) {
                worldSprites[ i + 10 ] = -2;
            }
        }

        int[] parent = new int[ 15 ];
        parent[ 0 ] = 1;
        addTypedObject(parent, id, 917761, 0 );

        worldSprites[ worldSpritesSize + 0 ] = x;
        worldSprites[ worldSpritesSize + 1 ] = y;
        worldSprites[ worldSpritesSize + 2 ] = z;
        worldSprites[ worldSpritesSize + 3 ] = kind;
        worldSprites[ worldSpritesSize + 8 ] = segOffset;
        worldSprites[ worldSpritesSize + 9 ] = segStep;

        worldSprites[ worldSpritesSize + 10 ] = 0;
        worldSprites[ worldSpritesSize + 5 ] = parent[ 14 ];
        worldSprites[ worldSpritesSize + 6 ] = parent[ 11 ];
        worldSprites[ worldSpritesSize + 7 ] = parent[ 12 ];
        worldSprites[ worldSpritesSize + 11 ] = id;

        worldSpritesSize += 12;
        return worldSpritesSize / 12 - 1;
    }

    /** новая запись в worldSprites с данными объекта со смещения id и новой позицией. */
    private static int cloneSprite(int id, int x, int y, int z, int segOffset, int segStep) {

        worldSprites[ worldSpritesSize + 0 ] = x;
        worldSprites[ worldSpritesSize + 1 ] = y;
        worldSprites[ worldSpritesSize + 2 ] = z;
        worldSprites[ worldSpritesSize + 8 ] = segOffset;
        worldSprites[ worldSpritesSize + 9 ] = segStep;

        worldSprites[ worldSpritesSize + 3 ] = worldSprites[ id + 3 ];
        worldSprites[ worldSpritesSize + 5 ] = worldSprites[ id + 5 ];
        worldSprites[ worldSpritesSize + 6 ] = worldSprites[ id + 6 ];
        worldSprites[ worldSpritesSize + 7 ] = worldSprites[ id + 7 ];
        worldSprites[ worldSpritesSize + 11 ] = worldSprites[ id + 11 ];

        worldSpritesSize += 12;

        return worldSpritesSize / 12 - 1;
    }

    private void releaseResources() {
        releaseSceneData();
        modelData = null;
        modelDataSize = 0;
        trackData = null;
        curveData = null;
        cameraTable = null;
        objectData = null;
        roadRows = null;
        groundVisible = false;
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
        roadSegment          =
        roadStep      =
        curveIndex               =
        posX                = posY               =
        posZ                = roadHeading              =
        roadPitch         = aheadY             = frameTravel = 0;
        hitType             = 0;
        debugOverlay = true;

        frameParity = 0;

        updateTrig();
    }

    /** сдвигает камеру с учетом текущего угла поворота (yawCos / yawSin). */
    private static void moveForward(int speedX, int speedY, int speedZ) {
        // speedX/speedZ are rotated by the camera yaw. The sin/cos values are scaled by 256, hence
        // >> 8.
        frameTravel += speedZ;
        camY += speedY;

        cameraX += ( yawCos * speedX >> 8 ) - ( yawSin * speedZ >> 8 );
        camZ += ( yawCos * speedZ >> 8 ) + ( yawSin * speedX >> 8 );
    }

    private static void setPosition(int v1, int v2, int v3) {
        cameraX = v1;
        camY = v2;
        camZ = v3;
    }

    private void rotateCamera(int v1, int v2, int v3) {
        if ( v1 == 0 && v2 == 0 && v3 == 0 ) {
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
        // results are stored as yaw terms (yawCos/yawSin) and pitch terms
        // (pitchCos/pitchSin).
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
        yawCos = cosVal;
        yawSin = sinVal;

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
        pitchCos = cosVal;
        pitchSin = sinVal;
    }

    /** целочисленный квадратный корень методом Ньютона. */
    private static int isqrt(int v) {
        // Zero and negative inputs are returned unchanged. The loop stops once an estimate no
        // longer decreases; the last one that did is the floor root.
        int result = v;
        if ( v > 0 ) {
            int temp;
            do {
                temp = result;
                result = ( result + v / temp ) >> 1;
            } while ( result < temp && result > 0 );
            if ( result > temp ) {
                result = temp;
            }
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
            int heightIndex = curveIndex;
            int topRow = displayHeight;
            int cursor = bufferEnd;
            // depthBehind holds the nearest negative depth and depthAhead the nearest non-negative
            // depth found this frame. Both must be reset every frame, or an old record would block
            // new ones.
            depthBehind = -99999;
            depthAhead = 99999;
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
            int segHeading = roadHeading;
            int segPitch = roadPitch;
            int segIndex = roadSegment;

            // step back to the segment that holds the current position
            int segStep;
            // A negative step count means the start point lies before the stored segment. The loop
            // walks back 8 bytes at a time and adds each earlier segment's length until the count
            // is no longer negative. Going past index 0 wraps to the end of the data, so the track
            // is treated as a closed loop.
            for (segStep = roadStep; segStep < 0; segStep += trackData[segIndex + 1]) {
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
                int viewX = (relZ = segZ - camZ << 3) * yawSin + relX * yawCos >> 8;
                int viewY = relY;
                int depth;
                // This rotates into view space with yawSin and yawCos used as the sine and
                // cosine pair. The nearest point behind the camera becomes the next frame's
                // starting segment. Because depthBehind starts at -99999, only points with depth
                // above -99999 can qualify.
                if ((depth = relZ * yawCos - relX * yawSin >> 8) < 0 && depth > depthBehind) {
                    depthBehind = depth;
                    roadSegment = segIndex;
                    roadStep = segStep;
                    posX = segX;
                    posY = segY;
                    posZ = segZ;
                    roadHeading = segHeading;
                    roadPitch = segPitch;
                    curveIndex = heightIndex;
                } else if (depth >= 0 && depth < depthAhead) {
                    aheadViewX = viewX >> 3;
                    depthAhead = depth;
                    aheadY = segY;
                    aheadPitch = segPitch;
                }

                // Only record type 0 produces geometry. Other types still advance the walk further
                // down.
                switch (trackData[segIndex + 0]) {
                    case 0: {
                        // left end of the road cross-section
                        int leftX = viewX - 200 * dirX;
                        int leftY = viewY;
                        int leftZ = depth - 200 * dirZ;
                        int leftProjY = leftY * pitchCos - leftZ * pitchSin >> 8;
                        int leftDepth = leftY * pitchSin + leftZ * pitchCos >> 8;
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
                        int rightProjY = rightY * pitchCos - rightZ * pitchSin >> 8;
                        int rightDepth = rightY * pitchSin + rightZ * pitchCos >> 8;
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

                        // worldSprites holds 12 ints per car. camHeading is reused here as the
                        // running offset, and it stays as the last offset when the loop ends. The
                        // span setup below divides by it, so that division depends on worldSprites
                        // being non-null and non-empty.
                        if (worldSprites != null) {
                            camHeading = 0;
                            int objNumber = 0;
                            while (camHeading < worldSprites.length) {
                                int lane;
                                // Lane values above 1 are reduced by 2. Only cars whose result
                                // equals heightIndex are handled at this cross-section.
                                if ((lane = worldSprites[camHeading + 10]) > 1) {
                                    lane -= 2;
                                }

                                if (lane == heightIndex) {
                                    int objX = worldSprites[camHeading + 0] - cameraX << 3;
                                    int objY = worldSprites[camHeading + 1] - camY << 3;
                                    int objZ;
                                    int objViewX = (objZ = worldSprites[camHeading + 2] - camZ << 3) * yawSin
                                            + objX * yawCos >> 8;
                                    int objViewY = objY;
                                    int objViewZ = objZ * yawCos - objX * yawSin >> 8;
                                    int objProjY = objViewY * pitchCos - objViewZ * pitchSin >> 8;
                                    int objDepth = objViewY * pitchSin + objViewZ * pitchCos >> 8;
                                    // A car within 2 * frameTravel of depth and within half its width
                                    // sideways is recorded as a hit of type 2. frameTravel is cleared
                                    // at the end of every frame.
                                    if (objDepth > -frameTravel << 1 && objDepth < frameTravel << 1
                                            && objViewX > -(worldSprites[camHeading + 6] << 7)
                                            && objViewX < worldSprites[camHeading + 6] << 7) {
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
                                        if ((frame = worldSprites[camHeading + 4]) == 0) {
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

                                        if (worldSprites[camHeading + 3] <= 0) {
                                            frame = 0;
                                        }

                                        int screenX = centerLine + screenOffsetX;
                                        // Each sprite command is 14 ints written in reverse order.
                                        // The draw side reads them back to front, so the count and
                                        // order of these writes must match what it expects.
                                        buffer[cursor--] = worldSprites[camHeading + 5];
                                        buffer[cursor--] = 6;
                                        buffer[cursor--] = worldSprites[camHeading + 7];
                                        buffer[cursor--] = worldSprites[camHeading + 6];
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 6 * frame + easingTable[objDepth >> 14];
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = 1;
                                        buffer[cursor--] = 0;
                                        buffer[cursor--] = screenY - worldSprites[camHeading + 7];
                                        buffer[cursor--] = screenX - (worldSprites[camHeading + 6] >> 1);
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
                                roadLeftX = spanLeft;
                                roadRightX = spanLeft + spanW;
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
                        // roadRows lookup.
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
                                                buffer[cursor--] = roadBank;
                                                buffer[cursor--] = 45;
                                                buffer[cursor--] = roadRows[texV >> 8 & 15];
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
                                                // less. drawX is then pulled in by roadImageWidth -
                                                // clipMargin so the drawn piece still reaches the
                                                // far canvas edge.
                                                if (overflowLeft < overflowRight) {
                                                    drawX = leftEdge >> 8;
                                                    buffer[cursor--] = 9;
                                                    if (overflowRight > 0 && drawX + roadImageWidth - clipMargin < canvasWidth) {
                                                        drawX = canvasWidth - roadImageWidth + clipMargin;
                                                    }
                                                } else {
                                                    drawX = leftEdge + spanWidth >> 8;
                                                    buffer[cursor--] = 17;
                                                    if (overflowLeft > 0 && drawX - roadImageWidth + clipMargin > 0) {
                                                        drawX = roadImageWidth - clipMargin;
                                                    }
                                                }

                                                buffer[cursor--] = 0;
                                                buffer[cursor--] = prevRow;
                                                buffer[cursor--] = drawX << 8;
                                                buffer[cursor--] = 786720;
                                            } else {
                                                buffer[cursor--] = -1;
                                                buffer[cursor--] = roadBank;
                                                buffer[cursor--] = 45;
                                                buffer[cursor--] = roadRows[texV >> 8 & 15];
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
                                        // Only objects at road height and within 8 * frameTravel of
                                        // depth are hit-tested. A later hit overwrites an earlier
                                        // one, and hitIndex is left unchanged by this hit type.
                                        if ((objZ = depth + objectData[obj + 1] * dirZ) > -frameTravel << 3 && objZ < frameTravel << 3
                                                && objX > -(modelData[model + 1] << 7) && objX < modelData[model + 1] << 7
                                                && objY == viewY) {
                                            hitType = 1;
                                            hitX = objX;
                                        }

                                        int objProjY = objY * pitchCos - objZ * pitchSin >> 8;
                                        int objDepth = objY * pitchSin + objZ * pitchCos >> 8;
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

            if (groundVisible) {
                int farDepth = 720895;
                // Projects a point at the far limit straight ahead at ground level to find the
                // horizon row. Ground colour fills from topRow down, and the horizonGroundColor colour
                // fills between the horizon and topRow when there is a gap.
                int horizonOffset = (-(camY << 3) * pitchCos - farDepth * pitchSin >> 8)
                        * (89600 / (256 + (-(camY << 3) * pitchSin + farDepth * pitchCos >> 8 >> 8))) >> 16;
                int horizon = baseHeight + horizonOffset;
                buffer[cursor--] = displayHeight - topRow;
                buffer[cursor--] = displayWidth;
                buffer[cursor--] = groundColor;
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
                    buffer[cursor--] = horizonGroundColor;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = 1;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = horizon;
                    buffer[cursor--] = 0;
                    buffer[cursor--] = 655618;
                }

                // These writes patch commands already in the buffer at farHillsItem, skyBandItem and
                // skyItem. Those offsets must point at commands that are laid out with the fields
                // used here.
                int hillsX = buffer[farHillsItem + 10] * (camAngleY >> 9);
                int hillsTop;
                int hillsTopFixed;
                if ((hillsTopFixed = (hillsTop = horizon - buffer[farHillsItem + 11]) << 8) <= hudPanelBottom) {
                    debugOverlay = true;
                }

                buffer[farHillsItem + 1] = hillsX;
                buffer[farHillsItem + 2] = hillsTopFixed;
                buffer[skyBandItem + 1] = 0;
                buffer[skyBandItem + 2] = (buffer[farHillsItem + 2] >> 8) - 16;
                if (debugOverlay) {
                    buffer[skyItem + 1] = 0;
                    buffer[skyItem + 2] = 0;
                    buffer[skyItem + 9] = hillsTop;
                    buffer[skyItem + 4] = 1;
                } else {
                    buffer[skyItem + 1] = 0;
                    buffer[skyItem + 2] = hudPanelBottom >> 8;
                    buffer[skyItem + 9] = hillsTop - (hudPanelBottom >> 8);
                    buffer[skyItem + 4] = 1;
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
            frameTravel = 0;
            dirty = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Projects each group of four values (x, y, z, row) through the camera
	 * rotation and writes one sprite draw command per point into buffer,
	 * counting down from bufferEnd.
	 */
	private static void projectPoints(int[] values, int scale, int base) {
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

				int x1 = (z0 * yawSin + x0 * yawCos) >> 8;
				z0 = (z0 * yawCos - x0 * yawSin) >> 8;
				x0 = x1;

				int y1 = (y0 * pitchCos - z0 * pitchSin) >> 8;
				z0 = (y0 * pitchSin + z0 * pitchCos) >> 8;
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
	private static int projectY(int scale, int x, int y, int z) {
		x = (x * scale) >> 8;
		y = (y * scale) >> 8;
		z = (z * scale) >> 8;

		// Same 24-bit wrap as in projectPoints so both projections agree on overflowing input.
		x = x << 8 >> 8;
		y = y << 8 >> 8;
		z = z << 8 >> 8;

		// Only the rotated z is needed here; the rotated x is never used, since only the y offset
		// is returned.
		z = (z * yawCos - x * yawSin) >> 8;

		int y2 = (y * pitchCos - z * pitchSin) >> 8;
		z = (y * pitchSin + z * pitchCos) >> 8;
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

		midlet.initCache(196, 1024);

		midlet.selectIniFile();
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

		addSimpleItem(drawList, progressBarX - 2, progressBarY - 2, 0, progressBarWidth + 3, progressBarHeight + 2, progressFrameColor, 0x0003);

		int progressBar = addSimpleItem(drawList, progressBarX, progressBarY, 0, 1, progressBarHeight - 1, progressBarColor, 0x0001);

		activeBuffer = drawList;
		// showLoadingProgress is called with growing values (1, 16, 32 ... up to 256) as loading proceeds,
		// so the bar reflects progress between each group of reads.
		showLoadingProgress(progressBar, 0, 1);
		long start = System.currentTimeMillis();
		showLoadingProgress(progressBar, 0, 16);
		startGrid = GameMidlet.readIntArray(131);
		gearRatios = GameMidlet.readIntArray(132);
		brakeDrag = GameMidlet.readIntArray(133);
		gearGains = GameMidlet.readIntArray(130);
		steerGains = GameMidlet.readIntArray(134);
		steerReturns = GameMidlet.readIntArray(135);
		turnFactors = GameMidlet.readIntArray(136);
		config = GameMidlet.readIntArray(129);
		screenTable = GameMidlet.readIntArray(128);
		carFrames = GameMidlet.readIntArray(137);
		showLoadingProgress(progressBar, 0, 32);
		loadSettings();
		showLoadingProgress(progressBar, 0, 40);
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
		showLoadingProgress(progressBar, 0, 48);
		trackTable = GameMidlet.readIntArray(231);
		menuFrames = GameMidlet.readIntArray(233);

		for (int i = 0; i < menuFrames.length; i++) {
			acquireFrame(menuFrames[i]);
        }
        // Released before the next table is read into the same field, so both tables are never
        // held at once.
        menuFrames = null;
		showLoadingProgress(progressBar, 0, 64);
		menuFrames = GameMidlet.readIntArray(234);

		// Bit 64 of config[5] swaps backdrop 101 for 111 both here and in the loop below.
		if ((config[5] & 64) != 0) {
			backdropFrame = 111;
		} else {
			backdropFrame = 101;
		}

		for (int i = 0; i < menuFrames.length; i++) {
			if ((config[5] & 64) != 0 && menuFrames[i] == 101) {
				acquireFrame(111);
			} else {
				acquireFrame(menuFrames[i]);
			}

			// Progress runs from 64 up to nearly 256 over the table; with 8 entries each step is
			// 24.
			showLoadingProgress(progressBar, 0, 64 + (192 / menuFrames.length) * i);
		}

		listTop = (frameTable[125] >> 16) + 2;
		drawList[progressBar + 4] = 0;
		// progressBar - 10 + 4 is the visible flag of the item added just before progressBar, the cursor frame;
		// both are hidden once loading ends.
		drawList[progressBar - (3 + 7) + 4] = 0;
		startSoundQuestion();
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
		releaseFrame(1, true);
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
	private static void initCarState(int carIndex, int x, int z, int startStep, int startCurveIndex) {
		int baseIdx = carIndex * 23;

		for (int i = 0; i < 23; i++) {
			carStates[baseIdx + i] = 0;
        }

		carStates[baseIdx + 0] = x;
		carStates[baseIdx + 2] = z;
		carStates[baseIdx + 18] = startStep;
		carStates[baseIdx + 19] = startCurveIndex;
		carStates[baseIdx + 22] = startStep;
		carStates[baseIdx + 20] = -1;
		// Field 6 is the negated startStep in fixed point with 13 fractional bits.
		carStates[baseIdx + 6] = -startStep << 13;
		// Fields 8 to 10 start as a copy of the position in fields 0 to 2.
		carStates[baseIdx + 8] = carStates[baseIdx + 0];
		carStates[baseIdx + 9] = carStates[baseIdx + 1];
		carStates[baseIdx + 10] = carStates[baseIdx + 2];
		carStates[baseIdx + 21] = 1;
	}

	private void resetRace() {
		hasWon = false;
		resultsForced = false;
		distanceAccum = 0;
		phaseCounter = 0;
		crashProgress = 0;
		sceneKind = 0;
		playerSpeed = 0;
		throttle = 0;
		steering = 0;
		targetGear = -1;
		gearPhase = 0;
		gearLevel = 0;
		playerProgress = 0;
        resetState();
        rotateCamera(0, 0, 0);

		// Any earlier backdrop list is released before the index is cleared, so a restart does not
		// leak entries.
		if (tablePanel > 0) {
			releaseObjectList(spriteBuffer, tablePanel, false);
		}

		tablePanel = 0;

		for (int i = 0; i < carStates.length; i++) {
			carStates[i] = 0;
		}

		bestTime = 0;
		lastDelta = 0;
		bestLap = 0;

		switch (config[1]) {
		case 0x0001:
		case 0x0005:
			// Five cars, four values each from startGrid; entries 20 and 21 then give the camera
			// start.
			for (int i = 0; i < 20; i += 4) {
				initCarState(i >> 2, startGrid[i], startGrid[i + 1], startGrid[i + 2], startGrid[i + 3]);
			}

			cameraScrollX = startGrid[20];
			cameraScrollY = startGrid[21];
			lastDelta = 0x0005;
			bestRecordBuffer = null;
			break;
		case 0x0002:
			// Six slots; a config value of 0 marks the slot taken by the player, whose start sets
			// the camera and the progress, and any other value v puts car v - 1 there.
			for (int i = 0; i < 24; i += 4) {
				if (config[40 + (i >> 2)] == 0) {
					lastDelta = i >> 2;
					playerProgress = startGrid[i + 2];
					cameraScrollX = startGrid[i];
					cameraScrollY = startGrid[i + 1];
				} else {
					initCarState(config[40 + (i >> 2)] - 1, startGrid[i], startGrid[i + 1], startGrid[i + 2], startGrid[i + 3]);
				}
			}
			break;
		case 0x0003:
			bestTime = trackRecords[6];
			lapRecording = new int[trackLength * 4];
			lapRecordingLength = 0;
			restartReplay();
			// falls through: the camera start is cleared as in the default case
		default:
			cameraScrollX = 0;
			cameraScrollY = 0;
			break;
		}

		if (worldSprites != null) {
			// Copies each 23-int car record into a 12-int link record; z is negated to match the
			// sign used for the camera in setPosition.
			for (int i = 0, j = 0; i < carStates.length; i += 0x17, j += 0x0c) {
				worldSprites[j + 0] = carStates[i + 0];
				worldSprites[j + 1] = carStates[i + 1];
				worldSprites[j + 2] = -carStates[i + 2];
				worldSprites[j + 8] = carStates[i + 17];
				worldSprites[j + 9] = carStates[i + 18];
				worldSprites[j + 10] = carStates[i + 19];
			}
		}

		setPosition(cameraScrollX, -2048, -cameraScrollY);
		// Camera start row: the negated start z in units of 8192.
		roadStep = -cameraScrollY >> 13;
		roadSegment = 0;
		curveIndex = roadStep << 1;
		posX = 0;
		posY = 0;
		posZ = roadStep << 13;
		roadHeading = 0;
		roadPitch = 0;
		checkpointIndex = -1;
		lapTicks = 0;
		lapIndex = 0x0001;
		frameCounter = 0;
		finishedCount = 0;
		lastLapTicks = 0;
		clockMinutes = 0;
		clockTenSeconds = 0;
		clockSeconds = 0;
		clockTenths = 0;
		clockHundredths = 0;
		// config[4] must be 0..2 and picks a lap count of 3, 5 or 8.
		lapTarget = lapCounts[config[4]];
		lastTrackStep = 0;
		racePhase = 0;

		if (spriteBuffer != null) {
			spriteBuffer[startLightsSprite + 7] = 0;
			spriteBuffer[finishBannerSprite + 4] = 0;

			// Clears the seven-word flag in five panel entries spaced 14 ints apart.
			for (int i = 0; i < 70; i += 14) {
				spriteBuffer[panelSprite + i + 7] = 0;
			}

			spriteBuffer[lapDigitSprite + 7] = lapIndex;
			spriteBuffer[placeSprite + 7] = lastDelta;
		}

		if (!raceInProgress) {
			scenePhase = 0;
		}

		debugOverlay = true;
		resetFrameTime();
		frameOverrun = 0L;
	}

	/**
	 * Per-frame update: paces the frame against a 66 ms budget, then handles
	 * key input and the widgets of the current menu screen.
	 */
	private void onFrame(long now) {
		// frameOverrun is the time past the 66 ms budget.
		frameOverrun = now - 66;

		// When over budget, every other frame is flagged as skipped; when early, sleep away the
		// gap and restart timing.
		if (skipPaint) {
			skipPaint = false;
			debugOverlay = true;
		} else if (frameOverrun > 66) {
			skipPaint = true;
		} else if (frameOverrun < 0) {
			try {
				Thread.sleep(-frameOverrun);
			} catch (Exception ex) {

			}

			frameOverrun = 0;
			resetFrameTime();
		}

        // Input is ignored in layouts 7 and 2; layout 2 only updates the frame.
        if (gameState != 7 && gameState != 2) {
            long keys = getPendingKeys();
            long pressed = takePressedKeys();

            if (renderPhase == 1) {
                // Each mask combines two key codes, so both key forms move the same way.
                if ((keys & 0x40004L) != 0) {
                    scrollOffset -= 5;

                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else if ((keys & 0x80100L) != 0) {
                    scrollOffset += 5;

                    // Scroll offset is clamped to 0..scrollMax.
                    if (scrollOffset > scrollMax) {
                        scrollOffset = scrollMax;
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

                switch (menuStyle) {
                case 0:
                    if (pressed != 0) {
                        if ((pressed & 0x10010L) != 0) {
                            selectedItem--;

                            if (selectedItem < 0) {
                                // Wraps around, so moving left from the first entry selects the
                                // last.
                                selectedItem += numActions;
                            }
                        } else if ((pressed & 0x20040L) != 0) {
                            selectedItem++;

                            if (selectedItem >= numActions) {
                                selectedItem -= numActions;
                            }
                        } else if ((pressed & 0x104020L) != 0) {
                            {
                                // Snap all entries so the selected one is centred before
                                // activating.
                                int itemIndex = this.firstRowItem + selectedItem * 12;
                                int diffX = (canvasWidth >> 1) - drawList[itemIndex + 1];

                                for (int i = 0, targetIndex = this.firstRowItem; i < numActions; ++i, targetIndex += 12) {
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

                    if (menuStyle == 0 && drawList != null && actionTable != null) {
                        if (dataCursorA > 0) {
                            drawList[rowHighlight + 4] = (dataCursorA >> 4) & 1;
                        }

                        // smooth horizontal interpolation: quarter-step toward center per frame
                        {
                            int itemIndex = this.firstRowItem + selectedItem * 12;
                            int diffX = (canvasWidth >> 1) - drawList[itemIndex + 1];

                            if (diffX == 0) {
                                slideStep = 0;
                            } else if (diffX > 0) {
                                // Move a quarter of the remaining gap, at least one pixel, so the
                                // list settles exactly on centre, e.g. a gap of 40 moves 10.
                                slideStep = (3 + diffX) >> 2;
                            } else {
                                slideStep = (-1 + diffX) >> 2;
                            }

                            for (int i = 0, targetIndex = this.firstRowItem; i < numActions; ++i, targetIndex += 12) {
                                (drawList)[targetIndex + 1] += slideStep;
                            }
                        }

                        // scrolling
                        if (numActions > 3) {
                            {
                                // Items are 12 ints apart in a ring; when the leftmost item's left
                                // edge comes on screen, the rightmost moves to its left with a
                                // 20-pixel gap.
                                if (drawList[leftRowItem + 1] - (drawList[leftRowItem + 11] >> 1) > 0) {
                                    drawList[rightRowItem + 1] = drawList[leftRowItem + 1] - (drawList[leftRowItem + 11] >> 1) - 20 - (drawList[rightRowItem + 11] >> 1);
                                    leftRowItem = rightRowItem;
                                    rightRowItem -= 12;

                                    if (rightRowItem < this.firstRowItem) {
                                        rightRowItem += numActions * 12;
                                    }
                                }
                            }

                            if (slideStep < 0) {
                                // Mirror of the step above when moving left: the leftmost item
                                // wraps past the right edge.
                                if (drawList[rightRowItem + 1] + (drawList[rightRowItem + 11] >> 1) < (canvasWidth)) {
                                    drawList[leftRowItem + 1] = drawList[rightRowItem + 1] + (drawList[rightRowItem + 11] >> 1) + 20 + (drawList[leftRowItem + 11] >> 1);
                                    rightRowItem = leftRowItem;
                                    leftRowItem += 12;

                                    if (leftRowItem >= this.firstRowItem + numActions * 12) {
                                        leftRowItem -= numActions * 12;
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
                                selectedItem--;

                                if (selectedItem < 0) {
                                    selectedItem += numActions;
                                }
                            } else if ((pressed & 0x80100L) != 0) {
                                selectedItem++;

                                if (selectedItem >= numActions) {
                                    selectedItem -= numActions;
                                }
                            }
                        }

                        if (drawList != null && actionTable != null) {
                            int itemIndex = dataTable[selectedItem];
                            int diffY = drawList[itemIndex + 2] - drawList[cursorItem + 2] - textInsetY;

                            if (diffY == 0) {
                                slideStep = 0;
                            } else if (diffY > 0) {
                                // The at-least-one-pixel step guarantees the cursor reaches its
                                // target row.
                                slideStep = 1 + (diffY >> 2);
                            } else {
                                slideStep = -1 + (diffY >> 2);
                            }

                            drawList[cursorItem + 2] += slideStep;

                            // Entries with flag 0x300 align the cursor to their own x; others
                            // centre a cursor of width highlightWidth.
                            if ((actionTable[4 + (selectedItem << 2) + 1] & 0x300) != 0) {
                                drawList[cursorItem + 1] = drawList[dataTable[selectedItem] + 1];
                            } else {
                                drawList[cursorItem + 1] = (canvasWidth - highlightWidth) >> 1;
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

                if (dataBuffer != null && currentScreen != 104) {
                    rotateCamera(0, 3800, 0);
                }

                switch (currentScreen) {
                    case 104:
                        {
                            int objectOffset = 7 + screenItemsStart + nameCaret * 12;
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

                                    // Put the new character into byte nameCaret of enteredName,
                                    // counting from bits 16..23; e.g. slot 1 writes bits 8..15 and
                                    // keeps the rest.
                                    enteredName = ((~(0xFF0000 >> (nameCaret << 3))) & enteredName) | ((getLabelText(c).charAt(0) << 16) >> (nameCaret << 3));
                                    drawList[objectOffset + 462 + 8] = c;
                                } else if ((pressed & 0x50014L) != 0) {
                                    if (c == 900) {
                                        c = 926;
                                    } else {
                                        --c;
                                    }

                                    enteredName = ((~(0xFF0000 >> (nameCaret << 3))) & enteredName) | ((getLabelText(c).charAt(0) << 16) >> (nameCaret << 3));
                                    drawList[objectOffset + 462 + 8] = c;
                                }

                                objectOffset = 7 + screenItemsStart + nameCaret * 12;
                                c = drawList[objectOffset + 462 + 8];
                            }

                            {
                                // Turns the character slot into a target angle on a 0x3FFFF
                                // circle, then takes the shortest signed difference from
                                // camAngleY.
                                int turn = (26 - (c - 900) + 1) * 2485513;
                                turn >>= 8;
                                turn += (1 << 17);
                                turn &= 0x3FFFF;
                                turn -= camAngleY;

                                if (turn >= 0x1FFFF) {
                                    turn -= 0x3FFFF;
                                } else if (turn < -0x1FFFF) {
                                    turn += 0x3FFFF;
                                }

                                // Turn a quarter of the way each frame, with a small bias so the
                                // turn does not stall; within 256 of the target it turns onto it.
                                if (turn > 256) {
                                    turn = (256 + turn) >> 2;
                                } else if (turn < -256) {
                                    turn = (-256 + turn) >> 2;
                                }

                                rotateCamera(0, turn, 0);
                            }

                            if (nameCaret == 0) {
                                if (config[0] == 5) {
                                    setSoftKeys(-1, 0, 235, 1107296256);
                                } else {
                                    setSoftKeys(12, 1 << 25, 235, 1107296256);
                                }
                            } else if (nameCaret < 2) {
                                setSoftKeys(234, 1090519040, 235, 1107296256);
                            } else {
                                setSoftKeys(234, 1090519040, 223, 1074266112);
                            }
                        }
                        break;
                    case 108:
                        drawList[pictureItem + 7] = selectedItem;
                        drawList[+finishSprite + 8] = 400 + selectedItem;
                        break;
                    case 124:
                    case 136:
                    case 152:
                        drawList[pictureItem + 7] = selectedItem;
                        drawList[+finishSprite + 8] = 430 + selectedItem;
                        drawList[+finishSprite + 12 + 8] = trackTable[35 * actionTable[4 + (selectedItem << 2) + 2] + 27] + 1;

                        // An entry whose bit is not set in config[5] blinks every four frames.
                        if ((config[5] & (1 << actionTable[4 + (selectedItem << 2) + 2])) == 0) {
                            drawList[selectionArrow + 4] = (phaseCounter >> 2) & 1;
                        } else {
                            drawList[selectionArrow + 4] = 0;
                        }
                        break;
                    case 164:
                        if ((pressed & 0x40004L) != 0) {
                            selectedItem--;

                            if (selectedItem < 0) {
                                selectedItem += numActions;
                            }
                        } else if ((pressed & 0x80100L) != 0) {
                            selectedItem++;

                            if (selectedItem >= numActions) {
                                selectedItem -= numActions;
                            }
                        }

                        {
                            int base = 7 + screenItemsStart + 12;

                            for (int i = 0; i < 3; ++i) {
                                if (selectedItem == i) {
                                    drawList[base + i * 34 + 7] = 0xFF0000;
                                } else {
                                    drawList[base + i * 34 + 7] = 44444;
                                }
                            }
                        }

                        // check if current slot has content
                        if (selectedItem >= 3 || (slotNames[selectedItem] == 0)) {
                            setSoftKeys(-1, 0, 44, 1 << 26);
                        } else {
                            setSoftKeys(210, 1074003968, 44, 1 << 26);
                        }
                        break;
                }
            }

            ++phaseCounter;
        } else if (gameState == 2) {
		    updateFrame(now);
		}
	}

    private void drawBackground(Graphics graphics) {
        graphics.setFont(font);
        if (!skipPaint) {
            paintList(graphics, activeBuffer);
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
        if (raceInProgress) {
            debugOverlay = true;
            drawBackground(graphics);
        }
        if (dataBuffer != null) {
            projectPoints(dataBuffer, 8, scrollLimit);
        }
        paintList(graphics, drawList);
        drawSoftKeys(graphics);
    }

    private synchronized void paintTextView(Graphics graphics) {
        graphics.setFont(font);
        int x = this.clipX;
        int top = this.clipY;
        int rowHeight = lineHeight + 2;
        if (raceInProgress) {
            drawBackground(graphics);
        }
        paintList(graphics, drawList);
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
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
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
            graphics.fillRect(canvasWidth - 4, this.clipY, 4, clipH);
            graphics.setColor(16777215);
            graphics.fillRect(canvasWidth - 4, this.clipY + thumbY, 4, thumbHeight);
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
        setScaledColor(graphics, bgColor2, 128);
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y + 2 - 2, 20);
        graphics.setColor(-1);
        graphics.drawString(s, x, y + 1 - 2, 20);
    }

    private void drawSoftKeys(Graphics graphics) {
        int y = getHeight() - lineHeight - 1;
        if (leftSoftLabel >= 0) {
            drawShadowText(graphics, getLabelText(leftSoftLabel), 2, y, 20);
        }
        if (rightSoftLabel >= 0) {
            drawShadowText(graphics, getLabelText(rightSoftLabel), canvasWidth - 2, y, 24);
        }
    }

    private String getLabelText(int id) {
        switch (id) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
                // Ids in each block of six map in order to six consecutive values, e.g. id 1003
                // reads config[49].
                return formatTime(config[46 + id - 1000]);
            case 1006:
            case 1007:
            case 1008:
            case 1009:
            case 1010:
            case 1011:
                return Integer.toString(config[31 + id - 1006]);
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
                return formatTime(config[15 + id - 1012]);
            case 1020:
            case 1021:
            case 1022:
            case 1023:
            case 1024:
            case 1025:
                return formatName(trackRecords[0 + id - 1020]);
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:
            case 1045:
                // Stored high-score times are multiplied by 50 before formatting, so they are kept
                // in units 50 times larger than those formatTime takes.
                return formatTime(trackRecords[6 + id - 1040] * 50);
            case 1050:
            case 1051:
            case 1052:
                return formatName(slotNames[id - 1050]);
            case 1053:
                // Combines the track's name text, taken from value 27 of its 35-value record, with
                // the text for the current option config[3].
                return new StringBuffer().append(getLabelText(trackTable[config[2] * 35 + 27])).append(", ").append(getLabelText(321 + config[3]))
                        .toString();
            default:
                return labelFor(id);
        }
    }

    /**
     * Returns the longest line split on newlines; on ties the first one is kept, and for an empty
     * string it returns the empty string.
     */
    private static String longestLine(String s) {
        int maxLength = 0;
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

    private int[] loadScreen(int id) {
        int[] list = buildTable(id);
        // The ids 65536 and 131072 are shared lists that are patched in place instead of copied.
        if (id != 65536 && id != 131072) {
            if (list == null) {
                int flags = screenTable[id + 1];
                // Four header values plus four per sprite, with eight more when flag bit 1 is set;
                // e.g. 3 sprites with the flag gives 4 + 12 + 8 = 24.
                int length = 4 + 4 * screenTable[id + 2];
                if ((flags & 2) != 0) {
                    length += 8;
                }
                int[] copy = new int[length];
                System.arraycopy(screenTable, id, copy, 0, length);
                return copy;
            }
            return list;
        }
        if (!raceInProgress) {
            list[7] = 4194304;
        } else {
            removeEntry(list, findEntryIndex(list, 6));
            switch (config[1]) {
                case 2:
                    removeEntry(list, findEntryIndex(list, 3));
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    private void onMenuSelect(int index, int flags) {
        // Items without bit 30 only take the shortcuts below; everything not handled falls to
        // applyActions.
        if ((flags & 0x40000000) == 0) {
            if ((flags & 0x1000000) != 0) {
                config[0] = 4;
                dispatchInput(108, 0, false);
                return;
            }
            if ((flags & 0x10000) != 0) {
                if (renderPhase != 1) {
                    if (raceInProgress && config[1] == 2) {
                        openDialog(17, 302, 803);
                        setSoftKeys(222, 131073, 221, 1074790400);
                        return;
                    }
                } else if (raceInProgress) {
                    finishLevel(false);
                    return;
                }
            }
        } else {
            // Cycles an option to its next value.
            if ((flags & 0x40020000) == 1073872896) {
                // The option index in the upper half of the item word is an offset into
                // optionCycles, so it must be a multiple of three.
                int option = actionTable[4 + (index << 2) + 1] >> 16;
                int value = config[optionCycles[option + 0]];
                value++;
                // Wraps to zero after the last value, e.g. a count of 3 cycles 0, 1, 2, 0.
                if (value >= optionCycles[option + 2]) {
                    value = 0;
                }
                config[optionCycles[option + 0]] = value;
                // Shows the text for the new value, which is the first text id plus the value.
                drawList[dataTable[selectedItem] + 8] = optionCycles[option + 1] + value;
                return;
            }
            if ((flags & 0x40800000) == 1082130432) {
                config[52] = 1;
                dispatchInput(104, 0, false);
                return;
            }
            if ((flags & 0x40010000) == 1073807360) {
                runCommand(flags, index);
                return;
            }
            if ((flags & 0x40200000) == 1075838976) {
                startEndingScene();
                return;
            }
            if ((flags & 0x40100000) == 1074790400) {
                config[0] = 0;
                if (raceInProgress) {
                    finishLevel(false);
                    return;
                }
                beginSession(1);
                return;
            }
            // Clears the selected save slot.
            if ((flags & 0x40040000) == 1074003968) {
                // Outside a dialog this only asks for confirmation; the dialog returns the same
                // flags, so confirming comes back here with renderPhase 1 and clears the slot.
                if (renderPhase != 1) {
                    openDialog(18, 210, 217);
                    setSoftKeys(12, 33554432, 210, 1074003968);
                    return;
                }
                midlet.putIndexedBytes(selectedItem, null, false);
                slotNames[selectedItem] = 0;
                int base = screenItemsStart + 12 + 7 + 10 + 12;
                // Resets the slot's name sprite; 34 entries per slot row after the fixed offset
                // from screenItemsStart.
                drawList[base + selectedItem * 34 + 8] = 712;
                currentScreen = -1;
                historyTop = 0;
                dispatchInput(164, 0, false);
                return;
            }
            if ((flags & 0x40400000) == 1077936128) {
                openDialog(0, 330, 218);
                setSoftKeys(12, 33554432, -1, 0);
                return;
            }
            // Language choice.
            if ((flags & 0x44000000) == 1140850688) {
                int language;
                switch (language = actionTable[4 + (index << 2) + 1]) {
                    case 0:
                        midlet.iniPath = "/sr.ini";
                        break;
                    case 1:
                        midlet.iniPath = "/sr_fr.ini";
                        break;
                    case 2:
                        midlet.iniPath = "/sr_it.ini";
                        break;
                    case 3:
                        midlet.iniPath = "/sr_de.ini";
                        break;
                    case 4:
                        midlet.iniPath = "/sr_es.ini";
                        break;
                    default:
                        break;
                }
                midlet.putString("l", Integer.toString(language), true);
                // The next lookup drops the texts cached from the old language.
                midlet.languageChanged = 1;
                return;
            }
            // Moves the name entry caret left.
            if ((flags & 0x41000000) == 1090519040) {
                if (nameCaret > 0) {
                    nameCaret--;
                }
                int caretX = (canvasWidth >> 1) - (font.charWidth('x') << 1) + (nameCaret * font.charWidth('x') << 1);
                drawList[cursorItem + 1] = caretX - font.charWidth('x');
                return;
            }
            // Moves the name entry caret right, carrying the current letter over.
            if ((flags & 0x42000000) == 1107296256) {
                // Reads the letter under the caret from the packed name and shifts it down one
                // byte, so it lands in the next lower byte slot, the one the caret moves to.
                int letter = (enteredName & 16711680 >> (nameCaret << 3)) >> 8;
                if (nameCaret < 2) {
                    nameCaret++;
                }
                // Clears the byte for the new caret position before the carried letter is OR-ed
                // in, so the two letters never mix. At nameCaret 2 the caret does not move and the
                // same byte is rewritten.
                enteredName &= ~(16711680 >> (nameCaret << 3));
                enteredName |= letter;
                int row;
                int sprite = (row = screenItemsStart + 7 + nameCaret * 12) + 462;
                // The sprite for the new position copies the image of the one twelve entries
                // before it, matching the carried letter.
                drawList[sprite + 8] = drawList[sprite - 12 + 8];
                int caretX = (canvasWidth >> 1) - (font.charWidth('x') << 1) + (nameCaret * font.charWidth('x') << 1);
                drawList[cursorItem + 1] = caretX - font.charWidth('x');
                return;
            }
            // Confirms the entered name.
            if ((flags & 0x40080000) == 1074266112) {
                // A name whose low byte is empty gets a copy of the middle letter there, so no
                // position is left blank.
                if ((enteredName & 0xff) == 0) {
                    enteredName |= (enteredName & 0xff00) >> 8;
                }
                if (config[0] == 3) {
                    config[37] = enteredName;
                    slotNames[config[22]] = enteredName;
                    runCommand(8, 0);
                    return;
                }
                // Finds the first entry with a time greater than bestLap; equal times keep the
                // older entry ahead. If none is slower the list is left unchanged.
                int rank = 0;
                while (rank < 6) {
                    if (bestLap >= trackRecords[6 + rank]) {
                        rank++;
                        continue;
                    }
                    // Shifts lower entries down one place, dropping the sixth, to open the rank
                    // slot; names and times move together so pairs stay aligned.
                    for (int i = 5; i > rank; i--) {
                        trackRecords[6 + i] = trackRecords[6 + i - 1];
                        trackRecords[0 + i] = trackRecords[0 + i - 1];
                    }
                    trackRecords[0 + rank] = enteredName;
                    trackRecords[6 + rank] = bestLap;
                    break;
                }
                saveReplayData(config[2]);
                dispatchInput(100, 0, false);
                return;
            }
        }
        applyActions(index, flags);
    }

    private void onScreenDone() {
        if (renderPhase == 0) {
            switch (currentScreen) {
                case 72:
                    returnToMain();
                    break;
                case 92:
                    runCommand(8, 0);
                    return;
                case 96:
                    try {
                        preparePlayer(237);
                    } catch (Exception ignored) {}
                    playSoundLoop(1, 237, 1, false);
                    break;
                case 100:
                    if (config[0] == 5) {
                        config[0] = 0;
                        currentScreen = -1;
                        historyTop = 0;
                        playSoundLoop(1, 237, 1, false);
                        changeState(1);
                        return;
                    }
                    returnToMain();
                    break;
                case 164:
                    config[0] = 0;
                    beginSession(1);
                    break;
                case 184:
                case 200:
                    {
                        openDialog(17, 302, 803);
                        setSoftKeys(222, 33554432, 221, 1074790400);
                        return;
                    }
                default:
                    break;
            }
        }
        if (renderPhase == 1) {
            if (currentDialog == 17) {
                if (raceInProgress) {
                    closeDialog();
                    changeState(2);
                    return;
                }
                closeDialog();
                currentScreen = -1;
                historyTop = 0;
                runCommand(8, 0);
                return;
            }
            if (currentDialog == 18) {
                closeDialog();
                currentScreen = -1;
                historyTop = 0;
                dispatchInput(164, 0, false);
                return;
            }
        }
        popHistory();
    }

    private void runCommand(int command, int arg) {
        switch (command & 0xffff) {
            case 1:
                {
                    config[0] = 1;
                    config[1] = 1;
                    dispatchInput(40, 0, false);
                    return;
                }
            case 2:
                {
                    config[0] = 2;
                    config[1] = 3;
                    dispatchInput(108, 0, false);
                    return;
                }
            case 3:
                {
                    config[0] = 3;
                    config[1] = 0;
                    dispatchInput(164, 0, false);
                    return;
                }
            case 4:
                {
                    // Picks a random unlocked track.
                    int track;
                    do {
                        // Loops until it hits a track whose bit is set in config[5], so at least
                        // one of the low six bits must be set or this never ends.
                        track = GameMidlet.nextRandom(6);
                    } while ((config[5] & 1 << track) == 0);
                    config[2] = track;
                    // nextRandom(5) shifted right by one gives a value from 0 to 2.
                    config[3] = GameMidlet.nextRandom(5) >> 1;
                    changeState(2);
                    return;
                }
            case 5:
                {
                    if (config[0] != 1 && config[0] != 2 && config[0] != 4) {
                        break;
                    }
                    // Tracks whose bit is not set in config[5] are locked, and selecting one
                    // does nothing.
                    int trackBit = 1 << actionTable[4 + arg * 4 + 2];
                    if ((config[5] & trackBit) == 0) {
                        return;
                    }
                    config[2] = actionTable[4 + arg * 4 + 2];
                    loadReplayData(config[2]);
                    if (config[0] == 4) {
                        dispatchInput(100, 0, false);
                        return;
                    }
                    dispatchInput(52, 0, false);
                    return;
                }
            case 9:
                config[4] = 0;
                config[1] = 2;
                config[24] = 4;
                // falls through
            case 6:
                changeState(2);
                return;
            case 7:
                config[22] = arg;
                if (!loadState(arg)) {
                    // No saved slot: the championship values are zeroed and the running order is
                    // reset to 0..5 before new-game setup.
                    for (int i = 0; i < 30; i++) {
                        config[23 + i] = 0;
                    }
                    for (int i = 0; i < 6; i++) {
                        config[25 + i] = i;
                    }
                    if ((config[5] & 0x40) != 0) {
                        openDialog(20, 220, 219);
                        setSoftKeys(222, 4194408, 221, 1082130432);
                        return;
                    }
                    dispatchInput(104, 0, false);
                    return;
                }
                // Two rounds are run on each track, so the track is the round number divided by
                // two.
                config[2] = config[23] >> 1;
                runCommand(8, 0);
                return;
            case 8:
                {
                    // Steps the championship forward according to config[24].
                    switch (config[24]) {
                        case 0:
                            config[23] = 0;
                            config[24] = 1;
                            runCommand(8, 0);
                            return;
                        case 1:
                            {
                                config[24] = 7;
                                dispatchInput(184, 0, false);
                                return;
                            }
                        case 2:
                            break;
                        case 3:
                            {
                                config[24] = 2;
                                // Sorts the order in [40..45] by the times in [46..51].
                                int i = 0;
                                // Simple exchange sort that goes back to the start after every
                                // swap; it ends once a full pass makes no swap, leaving the
                                // fastest first.
                                do {
                                    if (config[46 + config[40 + i]] > config[46 + config[40 + i + 1]]) {
                                        int swap = config[40 + i];
                                        config[40 + i] = config[40 + i + 1];
                                        config[40 + i + 1] = swap;
                                        i = 0;
                                    } else {
                                        i++;
                                    }
                                } while (i < 5);
                                playSoundLoop(1, 238, 1, false);
                                dispatchInput(96, 0, false);
                                return;
                            }
                        case 4:
                            {
                                config[24] = 6;
                                playSoundLoop(1, 238, 1, false);
                                dispatchInput(92, 0, false);
                                return;
                            }
                        case 5:
                            return;
                        case 6:
                            playSoundLoop(1, 237, 1, false);
                            config[23]++;
                            // After twelve rounds the championship ends. If the first three places
                            // hold their starting entries a final dialog is shown; otherwise a
                            // second pass runs once, marked by config[52], and a later finish
                            // after that pass clears the slot.
                            if (config[23] >= 12) {
                                if (config[25] != 0 && config[26] != 0 && config[27] != 0) {
                                    config[0] = 0;
                                    midlet.putIndexedBytes(config[22], null, false);
                                    openDialog(0, 302, 801);
                                    setSoftKeys(-1, 0, 329, 1074790400);
                                    return;
                                }
                                if (config[52] == 1) {
                                    config[0] = 0;
                                    midlet.putIndexedBytes(config[22], null, false);
                                    openDialog(0, 302, 802);
                                } else {
                                    config[52] = 1;
                                    config[23] = 0;
                                    config[24] = 0;
                                    for (int i = 0; i < 6; i++) {
                                        if (config[25 + i] == 0) {
                                            // Records the place of entry 0, the player, before the order
                                            // is reset.
                                            championshipPlace = i;
                                        }
                                        config[25 + i] = i;
                                        config[31 + i] = 0;
                                    }
                                    saveState(config[22]);
                                    config[0] = 0;
                                    openDialog(0, 302, 800);
                                }
                                setSoftKeys(-1, 0, 329, 1075838976);
                                return;
                            }
                            // Every fourth round goes through screen 184 first; the other rounds
                            // go straight to the field setup.
                            if ((config[23] & 3) == 0) {
                                config[24] = 1;
                            } else {
                                config[24] = 7;
                            }
                            runCommand(8, 0);
                            return;
                        case 7:
                            {
                                // The player's own time starts at a value large enough that the
                                // player always sorts last until a real time is set.
                                config[46] = 999999;
                                config[40] = 0;
                                for (int i = 1; i < 6; i++) {
                                    // Rival times are the track's base time plus a nextRandom spread
                                    // that grows with the rival index; in the second pass
                                    // config[52] is 1, which halves that spread.
                                    config[46 + i] = trackTable[(config[23] >> 1) * 35 + 34] + GameMidlet.nextRandom(i * 1000 >> config[52]);
                                    config[40 + i] = i;
                                }
                                // Sorts the order in [40..45] by the times in [46..51].
                                int i = 0;
                                do {
                                    if (config[46 + config[40 + i]] > config[46 + config[40 + i + 1]]) {
                                        int swap = config[40 + i];
                                        config[40 + i] = config[40 + i + 1];
                                        config[40 + i + 1] = swap;
                                        i = 0;
                                    } else {
                                        i++;
                                    }
                                } while (i < 5);
                                config[2] = config[23] >> 1;
                                config[24] = 2;
                                saveState(config[22]);
                                break;
                            }
                        case 8:
                            {
                                config[24] = 6;
                                playSoundLoop(1, 238, 1, false);
                                dispatchInput(220, 0, false);
                                return;
                            }
                        default:
                            return;
                    }
                    config[4] = 0;
                    config[1] = 0;
                    config[3] = 0;
                    if ((config[23] & 1) == 0) {
                        config[3] = 1;
                    } else if (GameMidlet.nextRandom(2) == 2) {
                        config[3] = 2;
                    }
                    dispatchInput(200, 0, false);
                    return;
                }
            case 11:
                runCommand(8, 0);
                return;
            case 12:
                config[0] = 2;
                config[1] = 4;
                changeState(2);
                return;
            default:
                break;
        }
    }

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
        scrollOffset = 0;
        selectedItem = 0;
        actionTable = actions;
        // Bit 0x10000 in the flags, or screen 0x10000 or 0x20000, selects the horizontal row
        // layout; everything else gets the vertical list layout.
        if ((flags & 0x10000) == 0 && screen != 0x10000 && screen != 0x20000) {
            menuStyle = 1;
        } else {
            menuStyle = 0;
        }
        switch (menuStyle) {
            case 0:
                {
                    // The list is emptied from offset 0 here, unlike the screen cases below, which
                    // cut it back only to screenItemsStart and keep the shared frame.
                    releaseObjectList(drawList, 0, false);
                    // During a race, one sprite column is stacked down the screen, advancing by the
                    // height held in the high 16 bits of a frame entry, in place of a flat fill.
                    if (raceInProgress) {
                        int i2 = addSimpleObject(drawList, 0, 0);
                        int k = 0;
                        // A zero height in frameTable[465] would never advance k, so that entry
                        // must hold a positive height in its upper half.
                        while (k < canvasHeight) {
                            addLinkedObject(drawList, 0, k, i2, 461, 917761, 1);
                            k += frameTable[465] >> 16;
                        }
                    } else {
                        addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
                        addTypedObject(drawList, backdropFrame, 917761, 1);
                    }
                    // The footer sprite sits flush with the bottom edge: its height comes from the
                    // upper 16 bits of frameTable[215].
                    addLinkedObject(drawList, 0, canvasHeight - (frameTable[215] >> 16), 0, 211, 917761, 1);
                    addTypedObject(drawList, 121, 917762, 33);
                    rowHighlight = addTypedObject(drawList, 131, 917761, 1);
                    // Centres the bar horizontally and keeps its width in highlightWidth; mode 1
                    // reuses that width to centre the cursor on plain items.
                    drawList[rowHighlight + 1] = ((canvasWidth - (highlightWidth = drawList[rowHighlight + 10])) >> 1);

                    firstRowItem = drawList[0];
                    textInsetY = lineHeight;
                    // Vertical offset that centres one text line in the bar; for example a bar 24
                    // high with lineHeight 12 gives 6.
                    textInsetY = (drawList[rowHighlight + 11] - textInsetY) >> 1;
                    int x = 0;
                    int y = textInsetY;
                    leftRowItem = firstRowItem;
                    // Items are laid out left to right; each label is shifted right by half its
                    // width, and the next x starts past it with a 20 pixel gap.
                    for (int k = 0; k < count * 4; k += 4) {
                        rightRowItem = addTextItem(drawList, x, y, 0, actionTable[4 + k + 0], 0, 17, 1);
                        drawList[rightRowItem + 1] += (drawList[rightRowItem + 11] >> 1);
                        x = drawList[rightRowItem + 1] + (drawList[rightRowItem + 11] >> 1);
                        x += 20;
                    }

                    // Everything added after this offset belongs to the screen case below;
                    // releaseObjectList(drawList, screenItemsStart, ...) cuts back to it.
                    screenItemsStart = drawList[0];
                    // The first item whose flags have bit 2 set becomes the selection; if none has
                    // it, selectedItem stays 0.
                    for (n = 0; n < count; n++) {
                        if ((actionTable[4 + (n << 2) + 1] & 2) != 0) {
                            selectedItem = n;
                            break;
                        }
                    }

                    break;
                }

            case 1:
                {
                    releaseObjectList(drawList, 0, false);
                    if (raceInProgress) {
                        int i = addSimpleObject(drawList, 0, 0);
                        for (int k = 0; k < canvasHeight; k += (frameTable[465] >> 16)) {
                            addLinkedObject(drawList, 0, k, i, 461, 917761, 1);
                        }
                    } else {
                        addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
                        addTypedObject(drawList, backdropFrame, 917761, 1);
                    }
                    addLinkedObject(drawList, 0, canvasHeight - (frameTable[215] >> 16), 0, 211, 917761, 1);
                    int header = addTypedObject(drawList, 121, 917762, 33);

                    // Title-bar height; case 100 centres its own title in this height through n.
                    n = drawList[header + 11];

                    if (actionTable[0] > 0) {
                        addTextItem(drawList, canvasWidth >> 1, (n - lineHeight) >> 1, 0, actionTable[0], 0, 17, 1);
                    }

                    screenItemsStart = drawList[0];

                    // With no items there is nothing to select, so dataTable stays null and no
                    // cursor is built.
                    if (count <= 0) {
                        selectedItem = 0;
                        dataTable = null;
                        break;
                    }

                    dataTable = new int[count];
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    // The cursor sprite is centred using the width held in the low 16 bits of
                    // frameTable[135].
                    cursorItem = addLinkedObject(drawList, (canvasWidth - (frameTable[135] & 0xffff)) >> 1, 0, contentRoot, 131, 917761, 1);

                    int maxColW = 0;
                    int maxValueW = 0;
                    // First pass: the widest label and the widest value text among toggle (0x100)
                    // and choice (0x200) items, used to size the two columns.
                    for (int i1 = 0; i1 < count * 4; i1 += 4) {
                        if ((actionTable[4 + i1 + 1] & 0x200) != 0) {
                            int w1;
                            if ((w1 = font.stringWidth(getLabelText(actionTable[4 + i1 + 0]))) > maxColW) {
                                maxColW = w1;
                            }

                            // A choice item keeps its optionCycles offset in the upper 16 bits of
                            // its flags; each entry is three ints: config slot, first label id,
                            // label count.
                            int k3 = actionTable[4 + i1 + 1] >> 16;
                            int k4 = optionCycles[k3 + 2];
                            int l4 = optionCycles[k3 + 1];

                            // Walks every label the choice can show, so the value column fits the
                            // widest of them.
                            for (int i5 = l4 + k4; l4 < i5; l4++) {
                                if ((w1 = font.stringWidth(getLabelText(l4))) > maxValueW) {
                                    maxValueW = w1;
                                }
                            }
                        } else if ((actionTable[4 + i1 + 1] & 0x100) != 0) {
                            int w1;
                            if ((w1 = font.stringWidth(getLabelText(actionTable[4 + i1 + 0]))) > maxColW) {
                                maxColW = w1;
                            }
                            // Toggle items are measured against label 209, the label shown when
                            // the option is not set.
                            if ((w1 = font.stringWidth(getLabelText(209))) > maxValueW) {
                                maxValueW = w1;
                            }
                        }
                    }

                    int k1 = font.charWidth('M');
                    // Centres label column plus value column, with one 'M' width as the gap
                    // between them.
                    labelColumnX = (canvasWidth - (maxColW + maxValueW + k1)) >> 1;
                    valueColumnX = labelColumnX + maxColW + k1;
                    int y = 0;

                    // These states also draw a 3D track preview and leave six rows of space for it
                    // beneath the list.
                    if (currentScreen == 52 || currentScreen == 220) {
                        releaseResources();
                        resetState();
                        setBuffer(drawList, 448);
                        setPosition(0, 0, -32768);
                        // A failed scene load is ignored, and the track points are built from
                        // whatever state the loader left.
                        try {
                            loadSceneData(trackTable[(config[2] * 35) + 0x00], trackTable[(config[2] * 35) + 0x01]);
                        } catch (Exception ex) {
                        }
                        dataBuffer = buildTrackPoints();
                        scrollLimit = 171;
                        int l1 = listTop + lineHeight + 2;
                        y = canvasHeight - listTop - (lineHeight + 2) * 6;
                        // The preview is centred vertically between the top of the list and the
                        // start of the six reserved rows.
                        setOrigin(canvasWidth >> 1, l1 + ((y - l1) >> 1));
                        rotateCamera(-32768, 0, 0);
                        // State 52 adds a three-column header row at the current y before the
                        // items.
                        if (currentScreen == 52) {
                            int i3 = font.stringWidth(getLabelText(211)) + 2;
                            int k3 = font.stringWidth(getLabelText(1020)) + 2 + 2;
                            // The measured width is discarded; the third header column's position
                            // needs only the first two widths.
                            font.stringWidth(getLabelText(1040));
                            addTextItem(drawList, labelColumnX, y, contentRoot, 211, 61373, 20, 1);
                            addTextItem(drawList, labelColumnX + i3, y, contentRoot, 1020, 61373, 20, 1);
                            addTextItem(drawList, (labelColumnX + i3) + k3, y, contentRoot, 1040, 61373, 20, 1);
                            y += lineHeight + 2;
                        }
                    }

                    int maxLineW = 0;
                    // Second pass: the widest single line among selectable items; plain items with
                    // flags exactly 2 count as well.
                    for (int i1 = 0; i1 < count * 4; i1 += 4) {
                        int k2 = 0;
                        if ((actionTable[4 + i1 + 1] & 0x300) == 0 && actionTable[4 + i1 + 1] != 2) {
                            continue;
                        }

                        // The language item (label 347) is centred on its own and is left out.
                        if (actionTable[4 + i1 + 0] == 347) {
                            continue;
                        }

                        String s = getLabelText(actionTable[4 + i1 + 0]);
                        String s1 = longestLine(s);
                        if ((k2 = font.stringWidth(s1)) > maxLineW) {
                            maxLineW = k2;
                        }
                    }

                    // A quarter of the free width becomes the left margin; this overrides the
                    // centred labelColumnX from the first pass.
                    int colSpace = (canvasWidth - (maxLineW + maxValueW + 2)) >> 2;
                    valueColumnX = colSpace + maxLineW + font.charWidth('M');

                    int x = canvasWidth >> 1;
                    labelColumnX = colSpace;

                    for (n = 0; n < count * 4; n += 4) {
                        int sh = lineHeight + 2;

                        if ((actionTable[4 + n + 1] & 256) != 0) {
                            addTextItem(drawList, labelColumnX, y, contentRoot, actionTable[4 + n + 0], 0xffffff, 0, 1);
                            int valueLabel = 209;
                            // A set option shows label 208 in place of 209.
                            if (isOptionSet(actionTable[4 + n + 2])) {
                                valueLabel--;
                            }
                            dataTable[n >> 2] = addTextItem(drawList, valueColumnX, y, contentRoot, valueLabel, 0xffffff, 0, 1);
                        } else if ((actionTable[4 + n + 1] & 0x200) != 0) {
                            // A choice row grows to fit its multi-line label, and its value is
                            // centred vertically within that height.
                            sh = (lineHeight + 2) * countLines(getLabelText(actionTable[4 + n + 0])) + 2;
                            addTextItem(drawList, colSpace, y, contentRoot, actionTable[4 + n + 0], 0xffffff, 0, 1);
                            int j = actionTable[4 + n + 1] >> 16;
                            int valueY = y + ((sh - (lineHeight + 2) - 2) >> 1);
                            // The value label is the choice's first label id plus the current
                            // value in its config slot.
                            int idx = optionCycles[j + 1] + config[optionCycles[j + 0]];
                            dataTable[n >> 2] = addTextItem(drawList, valueColumnX, valueY, contentRoot, idx, 0xffffff, 0, 1);
                        } else {
                            dataTable[n >> 2] = addTextItem(drawList, x, y, contentRoot, actionTable[4 + n + 0], 0xffffff, 17, 1);
                        }

                        y += sh;
                    }

                    // The initial selection is taken from the action table as is; it must lie
                    // below count, or dataTable[selectedItem] fails.
                    selectedItem = actionTable[3];
                    // The cursor top is placed textInsetY pixels above the selected item's y.
                    drawList[cursorItem + 2] = drawList[dataTable[selectedItem] + 2] - textInsetY;
                    // Toggle and choice rows align the cursor with the item's x; other rows centre
                    // the cursor across the bar.
                    if ((actionTable[4 + (selectedItem << 2) + 1] & 0x300) != 0) {
                        drawList[cursorItem + 1] = drawList[dataTable[selectedItem] + 1];
                        break;
                    }
                    drawList[cursorItem + 1] = ((canvasWidth - highlightWidth) >> 1);

                    break;
                }

            default:
                break;
        }

        switch (screen) {
            case 92:
                {
                    releaseObjectList(drawList, screenItemsStart, false);

                    // Screens 92, 96 and 100 share a seven-row table: a header bar, six rows each
                    // showing a config value or index pair, then two framed columns drawn over
                    // them.
                    if (config[24] == 6) {
                        setSoftKeys(-1, 0, 329, 0x2000000);
                    } else {
                        setSoftKeys(12, 0x2000000, -1, 0);
                    }

                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    int k = buttonWidth + buttonGap;
                    int l = (lineHeight + 2) * 7;
                    tablePanel = addSimpleObject(drawList, (canvasWidth - k) >> 1, listTop);
                    //set.background
                    addSimpleItem(drawList, 0, 0, tablePanel, buttonWidth + buttonGap, lineHeight + 2, 29530, 1);
                    // Marks where the six rows begin, so that other code can find the row items.
                    tableRowsStart = drawList[0];
                    //set.list
                    int y = lineHeight + 2 + 2;
                    for (int i = 0; i < 6; i++) {
                        addSimpleItem(drawList, 0, y, tablePanel, buttonGap + buttonWidth, lineHeight, 1065257, 1);
                        addTextItem(drawList, 2, y, tablePanel, 420 + config[25 + i], 0xffffff, 0, 1);
                        addTextItem(drawList, 2 + buttonWidth, y, tablePanel, 1006 + config[25 + i], 0xffffff, 0, 1);
                        y += lineHeight + 2;
                    }
                    //menu.background
                    addSimpleItem(drawList, 0, 0, tablePanel, buttonWidth, l, 29530, 3);
                    addSimpleItem(drawList, buttonWidth, 0, tablePanel, buttonGap, l, 29530, 3);
                    addTextItem(drawList, 2, 1, tablePanel, 426, 0xffffff, 0, 1);
                    addTextItem(drawList, buttonWidth + 2, 1, tablePanel, 427, 0xffffff, 0, 1);

                    break;
                }

            case 96:
                {
                    releaseObjectList(drawList, screenItemsStart, false);

                    setSoftKeys(12, 0x4000c8, 331, 0x20002);

                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    int k = buttonWidth + buttonGap;
                    int l = (lineHeight + 2) * 7;
                    tablePanel = addSimpleObject(drawList, (canvasWidth - k) >> 1, listTop);
                    //set.background
                    addSimpleItem(drawList, 0, 0, tablePanel, buttonWidth + buttonGap, lineHeight + 2, 29530, 1);
                    tableRowsStart = drawList[0];
                    //set.list
                    int y = lineHeight + 2 + 2;
                    for (int i = 0; i < 6; i++) {
                        addSimpleItem(drawList, 0, y, tablePanel, buttonGap + buttonWidth, lineHeight, 1065257, 1);
                        addTextItem(drawList, 2, y, tablePanel, 420 + config[40 + i], 0xffffff, 0, 1);
                        addTextItem(drawList, 2 + buttonWidth, y, tablePanel, 1000 + config[40 + i], 0xffffff, 0, 1);
                        y += lineHeight + 2;
                    }
                    //menu.background
                    addSimpleItem(drawList, 0, 0, tablePanel, buttonWidth, l, 29530, 3);
                    addSimpleItem(drawList, buttonWidth, 0, tablePanel, buttonGap, l, 29530, 3);
                    addTextItem(drawList, 2, 1, tablePanel, 426, 0xffffff, 0, 1);
                    addTextItem(drawList, buttonWidth + 2, 1, tablePanel, 428, 0xffffff, 0, 1);
                    break;
                }

            case 100:
                {
                    releaseObjectList(drawList, screenItemsStart, false);

                    if (config[0] == 5) {
                        setSoftKeys(-1, 0, 329, 0x2000000);
                    } else if (bestRecordBuffer != null) {
                        setSoftKeys(12, 0x2000000, 212, 0x4001000c);
                    } else {
                        setSoftKeys(12, 0x2000000, -1, 0);
                    }

                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    //set.titlebar
                    addTextItem(drawList, canvasWidth >> 1, (n - lineHeight) >> 1, 0, 403 + (config[2] << 1), 0, 17, 1);

                    int k = buttonWidth + buttonGap;
                    int l = (lineHeight + 2) * 7;
                    tablePanel = addSimpleObject(drawList, (canvasWidth - k) >> 1, listTop);
                    //set.background
                    addSimpleItem(drawList, 0, 0, tablePanel, buttonWidth + buttonGap, lineHeight + 2, 29530, 1);
                    tableRowsStart = drawList[0];
                    //set.list
                    int y = lineHeight + 2 + 2;
                    for (int i = 0; i < 6; i++) {
                        addSimpleItem(drawList, 0, y, tablePanel, buttonGap + buttonWidth, lineHeight, 1065257, 1);
                        addTextItem(drawList, 2, y, tablePanel, 1020 + i, 0xffffff, 0, 1);
                        addTextItem(drawList, 2 + buttonWidth, y, tablePanel, 1040 + i, 0xffffff, 0, 1);
                        y += lineHeight + 2;
                    }
                    //menu.background
                    addSimpleItem(drawList, 0, 0, tablePanel, buttonWidth, l, 29530, 3);
                    addSimpleItem(drawList, buttonWidth, 0, tablePanel, buttonGap, l, 29530, 3);
                    addTextItem(drawList, 2, 1, tablePanel, 603, 0xffffff, 0, 1);
                    addTextItem(drawList, buttonWidth + 2, 1, tablePanel, 428, 0xffffff, 0, 1);
                    break;
                }

            case 104:
                {
                    contentRoot = addSimpleObject(drawList, 0, listTop);

                    int k = countLines(getLabelText(312));
                    int l = countLines(getLabelText(313));

                    // Height of the two instruction texts; the 3D rotation preview and the input
                    // row are placed beneath them.
                    int textY = (lineHeight + 2) * (k + l);

                    releaseResources();
                    resetState();
                    setBuffer(drawList, 448);
                    setPosition(0, 0, -32768);
                    dataBuffer = buildRotationTable();
                    scrollLimit = 181;
                    setOrigin(canvasWidth >> 1, textY + drawList[contentRoot + 2]);
                    setCameraAngles(61440 << 2, 0);
                    // Projected offsets of two points above and below the model; they shift the
                    // origin so the model sits tidily and the arrow sprite goes at the lower
                    // point.
                    int s = projectY(8, 0, 0, 0x100000);
                    int r = projectY(8, 0, 0, -0x100000);
                    int markerH = frameTable[185] >> 16;
                    int arrowH = frameTable[225] >> 16;
                    textY -= s - (markerH >> 2);
                    setOrigin(canvasWidth >> 1, textY + drawList[contentRoot + 2]);
                    addLinkedObject(drawList, (canvasWidth >> 1) - ((frameTable[225] & 0xffff) >> 1), textY + r - (arrowH >> 1), contentRoot, 221, 917761, 1);

                    textY -= (lineHeight >> 2);
                    // Three input slots, each two 'x' widths apart and centred around mid-screen;
                    // the red frame at cursorItem marks slot 0.
                    s = (canvasWidth >> 1) - (font.charWidth('x') << 1);
                    addTextItem(drawList, s, textY, contentRoot, 900, 0xffffff, 17, 1);
                    s += font.charWidth('x') << 1;
                    addTextItem(drawList, s, textY, contentRoot, 900, 0xffffff, 17, 1);
                    s += font.charWidth('x') << 1;
                    addTextItem(drawList, s, textY, contentRoot, 900, 0xffffff, 17, 1);
                    // The result is discarded and has no effect on the layout.
                    font.charWidth('x');

                    nameCaret = 0;
                    enteredName = 0x414141;
                    s = (canvasWidth >> 1) - (font.charWidth('x') << 1);
                    cursorItem = addSimpleItem(drawList, s - font.charWidth('x'), textY - 2, contentRoot, font.charWidth('x') << 1, lineHeight + 4, 0xff0000, 3);

                    addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 312, 0xffffff, 17, 1);
                    int temp1 = (lineHeight + 2) * k;
                    // The second instruction text shows only when config[0] is 5.
                    if (config[0] == 5) {
                        addTextItem(drawList, canvasWidth >> 1, temp1, contentRoot, 313, 0xffffff, 17, 1);
                    }
                    setSoftKeys(-1, 0, -1, 0);
                    break;
                }

            case 108:
                {
                    releaseObjectList(drawList, screenItemsStart, false);
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 400, 0xffffff, 17, 1);
                    int y = lineHeight + 8;
                    int z = addLinkedObject(drawList, 0, y, contentRoot, 21, 917761, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    pictureItem = z2 = addLinkedObject(drawList, 0, y, contentRoot, 31, 917761, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    selectionArrow = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), contentRoot, 201, 917761, 0);
                    break;
                }

            case 124:
                {
                    releaseObjectList(drawList, screenItemsStart, false);
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 430, 0xffffff, 17, 1);
                    int k = lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, k, contentRoot, 404, 0xffffff, 17, 1);
                    int y = k + (lineHeight + 8);
                    int z = addLinkedObject(drawList, 0, y, contentRoot, 41, 917761, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    pictureItem = z2 = addLinkedObject(drawList, 0, y, contentRoot, 71, 917761, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    selectionArrow = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), contentRoot, 201, 917761, 0);
                    break;
                }

            case 136:
                {
                    releaseObjectList(drawList, screenItemsStart, false);
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 430, 0xffffff, 17, 1);
                    int k = lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, k, contentRoot, 408, 0xffffff, 17, 1);
                    int y = k + (lineHeight + 8);
                    int z = addLinkedObject(drawList, 0, y, contentRoot, 51, 917761, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    pictureItem = z2 = addLinkedObject(drawList, 0, y, contentRoot, 81, 917761, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    selectionArrow = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), contentRoot, 201, 917761, 0);
                    break;
                }

            case 152:
                {
                    releaseObjectList(drawList, screenItemsStart, false);
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    finishSprite = addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 430, 0xffffff, 17, 1);
                    int k = lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, k, contentRoot, 412, 0xffffff, 17, 1);
                    int y = k + (lineHeight + 8);
                    int z = addLinkedObject(drawList, 0, y, contentRoot, 61, 917761, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2;
                    pictureItem = z2 = addLinkedObject(drawList, 0, y, contentRoot, 91, 917761, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    selectionArrow = addLinkedObject(drawList, (canvasWidth - (frameTable[205] & 0xffff)) >> 1,
                            drawList[z2 + 11] + ((canvasHeight - drawList[z2 + 11] - (frameTable[205] >> 16)) >> 1), contentRoot, 201, 917761, 0);
                    break;
                }

            case 164:
                {
                    setSoftKeys(210, 0x40040000, 44, 0x4000000);
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 600, 0xffffff, 17, 1);
                    int k = (lineHeight + 2) * countLines(getLabelText(600)) + lineHeight - 2;
                    // Three save slots; slotNames records each slot's name, or 0 when
                    // loadState fails.
                    for (int i = 0; i < 3; i++) {
                        addSimpleItem(drawList, 10, k - 2, contentRoot, canvasWidth - 20, lineHeight + 4, 44444, 3);
                        if (loadState(i)) {
                            slotNames[i] = config[0x25];
                            addTextItem(drawList, 12, k, contentRoot, i + 1050, 0xffffff, 0, 1);
                            addTextItem(drawList, canvasWidth - 12, k, contentRoot, config[0x17] + 700, 0xffffff, 24, 1);
                        } else {
                            slotNames[i] = 0;
                            addTextItem(drawList, 12, k, contentRoot, i + 1050, 0xffffff, 0, 1);
                            addTextItem(drawList, canvasWidth - 12, k, contentRoot, 712, 0xffffff, 24, 1);
                        }
                        k += lineHeight << 1;
                    }
                    break;
                }

            case 184:
                {
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    int z = addLinkedObject(drawList, 0, 0, contentRoot, 21, 917761, 1);
                    drawList[z + 1] = ((canvasWidth - drawList[z + 10]) >> 1);
                    int z2 = addLinkedObject(drawList, 0, 0, contentRoot, 31, 917761, 1);
                    drawList[z2 + 1] = ((canvasWidth - drawList[z2 + 10]) >> 1);
                    // Frame number of the second sprite taken from config[0x17] / 4, which matches
                    // the label id 400 + config[0x17] / 4 below.
                    drawList[z2 + 7] = config[0x17] >> 2;
                    int k = drawList[z2 + 11] + 8;
                    addTextItem(drawList, canvasWidth >> 1, k, contentRoot, 400 + (config[0x17] >> 2), 0xffffff, 17, 1);
                    break;
                }

            case 200:
                {
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 700 + config[0x17], 0xffffff, 17, 1);
                    int k = lineHeight + 4;

                    releaseResources();
                    resetState();
                    setBuffer(drawList, 448);
                    setPosition(0, 0, -32768);
                    try {
                        loadSceneData(trackTable[(config[2] * 35) + 0x00], trackTable[(config[2] * 35) + 0x01]);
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

                    // trackTable rows are 35 ints wide; the row comes from config[0x17] / 2, and
                    // column 0x1b holds a label id, one less than the id shown.
                    int idx = (config[0x17] >> 1) * 35;
                    addTextItem(drawList, canvasWidth >> 1, l2, contentRoot, trackTable[idx + 0x1b] + 1, 0xffffff, 17, 1);
                    int y = l2 + lineHeight;
                    addTextItem(drawList, canvasWidth >> 1, y, contentRoot, 321 + config[3], 0xffffff, 17, 1);
                    setSoftKeys(12, 0x2000000, 44, 0x4000000);
                    break;
                }

            case 220:
                {
                    setSoftKeys(-1, 0, 44, 0x4000000);
                    contentRoot = addSimpleObject(drawList, 0, listTop);
                    addTextItem(drawList, canvasWidth >> 1, 0, contentRoot, 720, 0xffffff, 17, 1);
                    int k = lineHeight + 8;
                    int sprite = trackTable[config[2] * 35 + 3];
                    int w = frameTable[sprite + 4] & 0xffff;
                    int x = (canvasWidth - w) >> 1;
                    addLinkedObject(drawList, x, k + 2 + 4, contentRoot, sprite, 917761, 1);
                    // A frame 4 pixels larger on each side is drawn around the sprite.
                    addSimpleItem(drawList, x - 4, k + 2, contentRoot, (frameTable[sprite + 4] & 0xffff) + 8, (frameTable[sprite + 4] >> 16) + 8, 0xffffff, 3);
                    int y = k + (frameTable[sprite + 4] >> 16);
                    y += 14;
                    int idx = (config[0x17] >> 1) * 35;
                    addTextItem(drawList, canvasWidth >> 1, y, contentRoot, trackTable[idx + 0x1b] + 1, 0xffffff, 17, 1);
                    break;
                }

            default:
                break;
        }

        // Runs only for the first screen of a history, and not during a race; historyTop is set to 1
        // so that it does not repeat.
        if (historyTop <= 0 && !raceInProgress) {
            if (config[0] == 3 && screen != 0xa4) {
                runCommand(8, 0);
                historyTop = 1;
            } else if (config[0] == 5) {
                playSoundLoop(1, 238, 1, false);
                // The bestLap test does not depend on i, so the loop either returns on its first
                // pass or falls through.
                for (int i = 0; i < 6; i++) {
                    if (bestLap > 0 && bestLap < trackRecords[6 + i]) {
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
        frameOverrun = 0L;
        resetFrameTime();
    }


	private void showMessage(int intro, int data) {

		String text = getLabelText(data);
		getLabelText(intro);

		// this text gets the application version and build date inserted after its first colon
		if (data == 42) {
			int versionIndex = text.indexOf(":") + 2;
			text = text.substring(0, versionIndex) + midlet.getAppProperty("MIDlet-Version")
					+ "\n(2006/03/14 12:30h)" + text.substring(versionIndex);
		}

		releaseObjectList(drawList, 0, false);

		if (raceInProgress) {
			final int modelIndex = addSimpleObject(drawList, 0, 0);
			// The upper half of frame 465's packed value is used as its height, so copies of it
			// are tiled down the whole canvas.
			for (int i = 0; i < canvasHeight; i += frameTable[465] >> 16) {
				addLinkedObject(drawList, 0, i, modelIndex, 461, 917761, 1);
			}

		} else {

			addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
			addTypedObject(drawList, backdropFrame, 917761, 1);

		}

		int t = canvasHeight - (frameTable[215] >> 16);
		addLinkedObject(drawList, 0, t, 0, 211, 917761, 1);


		t = addTypedObject(drawList, 121, 917762, 33);
		int tt = drawList[t + 11];
		addTextItem(drawList, canvasWidth >>  1, (tt - lineHeight) >> 1, 0, intro, 0, 17, 1);

		// split the text into lines that fit the text area
		lines.removeAllElements();

		clipW = canvasWidth - 16;
		clipH = canvasHeight - tt - 4;
		clipH -= (frameTable[215] >> 16);
		int leftBorder = 0;
		clipY = tt + 2 - leftBorder;
		clipX = 8;

		// Widest pixel width a line may reach before it is broken; the text starts two pixels
		// inside the clip rectangle.
		final int maxLine = clipW - 2 - leftBorder;

		int startLine = 0;
		int lastWhiteSpace = 0;
		char[] temp = new char[text.length()];
		text.getChars(0, temp.length, temp, 0);

		for (int i = 0; i < temp.length; ++i) {

			final int testLine = font.substringWidth(text, startLine, i - startLine + 1);

			// a space followed by punctuation does not count as a break point
			if (temp[i] == '\n' ||
							(temp[i] == ' ' && (i == temp.length - 1 || !(temp[i + 1] == '.' || temp[i + 1] == '!' || temp[i + 1] == '?' || temp[i + 1] == ':' || temp[i + 1] == ';' || temp[i + 1] == '/')))) {
				// At a break point, an overflowing line is cut just before the current character,
				// so the overflowing word stays on the same line.
				if (testLine > maxLine) {
					lines.addElement(text.substring(startLine, i));
					startLine = i + 1;
				} else {
					if (temp[i] == '\n') {
						final String aux = text.substring(startLine, i).replace('\n', ' ');
						lines.addElement(aux);
						startLine = i + 1;
					} else {
						lastWhiteSpace = i;
					}
				}

			} else {

				// A line that overflows with no break point since startLine is cut at the last
				// accepted space, so that space is dropped and the next line starts after it. With
				// no space accepted on the line, the word is cut before the current character.
				if (testLine > maxLine) {
					if (lastWhiteSpace <= startLine) {
						lines.addElement(text.substring(startLine, i));
						startLine = i;
					} else {
						lines.addElement(text.substring(startLine, lastWhiteSpace));
						startLine = lastWhiteSpace + 1;
					}
				}
			}
		}

		// Whatever follows the last break becomes the final line, unless the text ended on a
		// break.
		if (startLine < temp.length) {
			lines.addElement(text.substring(startLine));
		}

		// Scroll range in pixels: each line takes lineHeight plus two, and text that fits the clip
		// height gives zero, so no scrolling.
		scrollMax = lines.size() * (lineHeight + 2) - clipH;
		if (scrollMax < 0) {
			scrollMax = 0;
		}

		frameOverrun = 0;

		resetFrameTime();
	}

    private void updateFrame(long now) {
        int countTime = 1;
        int steerOut = 0;
        // gripLimit is reset from the config table at the start of every frame, so the
        // temporary braking adjustment made further down never carries over to the next frame.
        // skidLimit always stays exactly 65536 above it.
        gripLimit = gripLimits[config[7]];
        skidLimit = gripLimit + 65536;
        int raceType;
        // The race type decides the value of sceneKind, and sceneKind picks the per-frame branch
        // below. Types 4, 5 and 6 map to branches 3, 4 and 5. Any other type leaves sceneKind as it
        // already was.
        switch (raceType = config[1]) {
            case 0: {
                config[24] = 3;
                break;
            }
            case 4: {
                sceneKind = 3;
                break;
            }
            case 5: {
                sceneKind = 4;
                break;
            }
            case 6: {
                sceneKind = 5;
                break;
            }
            default:
            {
                break;
            }
        }
        // scenePhase is the scene phase. 0 builds the scene and returns without rendering, 1 runs
        // one frame, and 2 leaves the race.
        switch(scenePhase) {
            case 0: {
                buildScene();
                debugOverlay = true;
                frameOverrun = 0L;
                resetFrameTime();
                return;
            }
            case 1: {
                // shiftAmt is taken from the config table with entries 8, 5 or 2. A larger shift
                // weakens the steering penalty applied to acceleration below.
                int shiftAmt = steeringShifts[config[8]];
                // keys holds the keys currently held, while pressed holds the newly pressed keys
                // since the last call. The two are tested separately: steering and braking read
                // keys, and menu input reads pressed.
                long keys = getPendingKeys();
                long pressed = takePressedKeys();
                spriteBuffer[carSprite + 4] = 0;
                int skidSide = -1;
                switch(sceneKind) {
                    case 0: {
                        if (racePhase > 0 && raceType == 3) {
                            advanceReplay(lapTicks);
                            // Maps a world position to the minimap. X is (x>>8)*mapScale>>16 from
                            // mapOriginX, and Z is flipped and measured up from mapOriginY.
                            spriteBuffer[arrowSprite + 1] = mapOriginX + ((carStates[0] >> 8) * mapScale >> 16);
                            spriteBuffer[arrowSprite + 2] = mapOriginY - (((-carStates[2] >> 8) * mapScale) >> 16);
                            spriteBuffer[arrowSprite + 7] = 1;
                            spriteBuffer[arrowSprite + 4] = 1;
                        } else {
                            if (racePhase > 0 && raceType != 0 && raceType != 3) {
                                // The physics step runs while racing (racePhase 1), or in other
                                // states only when bit 0 of paintCount is clear.
                                if (racePhase == 1 || (paintCount & 1) == 0) {
                                    updateCars();
                                }
                                spriteBuffer[arrowSprite + 1] = mapOriginX + ((carStates[ghostIndex + 0] >> 8) * mapScale >> 16);
                                spriteBuffer[arrowSprite + 2] = mapOriginY - (((-carStates[ghostIndex + 2] >> 8) * mapScale) >> 16);
                                spriteBuffer[arrowSprite + 7] = 1;
                                spriteBuffer[arrowSprite + 4] = 1;
                            } else {
                                spriteBuffer[arrowSprite + 4] = 0;
                            }
                        }
                        if (worldSprites != null) {
                            int srcIdx = 0;
                            // Each car state has a stride of 23 ints, and each render entry has a
                            // stride of 12. Only position and the three values at offsets 17 to 19
                            // are copied, with Z negated to match the renderer's axis.
                            for (int dstIdx = 0; srcIdx < carCount * 23; srcIdx += 23, dstIdx += 12) {
                                worldSprites[dstIdx + 0] = carStates[srcIdx + 0];
                                worldSprites[dstIdx + 1] = carStates[srcIdx + 1];
                                worldSprites[dstIdx + 2] = -carStates[srcIdx + 2];
                                worldSprites[dstIdx + 8] = carStates[srcIdx + 17];
                                worldSprites[dstIdx + 9] = carStates[srcIdx + 18];
                                worldSprites[dstIdx + 10] = carStates[srcIdx + 19];
                            }
                        }
                        switch(racePhase) {
                            case 0: {
                                countTime = 0;
                                debugOverlay = true;
                                spriteBuffer[carSprite + 4] = 1;
                                spriteBuffer[carSprite + 1] = canvasWidth - spriteBuffer[carSprite + 10] >> 1;
                                spriteBuffer[carSprite + 2] = canvasHeight - spriteBuffer[carSprite + 11];
                                spriteBuffer[carSprite + 7] = carFrames[5];
                                spriteBuffer[crashFlashSprite + 4] = 0;
                                spriteBuffer[crashSmokeSprite + 4] = 0;
                                spriteBuffer[skidSprite + 4] = 0;
                                spriteBuffer[dustSprite + 4] = 0;
                                spriteBuffer[startLightsSprite + 4] = 1;
                                // The countdown flag is shown until its frame counter reaches 3,
                                // and then the race switches to the driving state.
                                if (spriteBuffer[startLightsSprite + 7] >= 3) {
                                    racePhase = 1;
                                    playSound(1, 241);
                                    overtakeSoundTicks = 0;
                                    offRoadSoundTicks = 0;
                                    skidSoundTicks = 0;
                                }
                                break;
                            }
                            case 1: {
                                int offRoad;
                                int offsetAmt;
                                // centerLine outside the band from roadLeftX to roadRightX counts as
                                // off road, and the distance outside the band is kept in
                                // offsetAmt. Going more than 200 past either limit ends driving
                                // through state 2.
                                if (roadLeftX > centerLine) {
                                    offRoad = 1;
                                    offsetAmt = roadLeftX - centerLine;
                                    if (roadLeftX > centerLine + 200) {
                                        racePhase = 2;
                                    }
                                } else if (roadRightX < centerLine) {
                                    offRoad = 1;
                                    offsetAmt = -(roadRightX - centerLine);
                                    if (roadRightX < centerLine - 200) {
                                        racePhase = 2;
                                    }
                                } else {
                                    offRoad = 0;
                                    offsetAmt = 0;
                                }
                                offRoadSoundTicks++;
                                if (offRoad == 1 && offRoadSoundTicks > 20) {
                                    playSound(1, 248);
                                    offRoadSoundTicks = 0;
                                }
                                // Mask 0x280 covers the two brake or downshift keys. Holding one
                                // steps targetGear down by one gear, then reloads a 640-tick
                                // delay. That delay only clears when the keys are released, so
                                // holding gives a single step.
                                if ((keys & 0x280L) != 0) {
                                    if (flashTicks == 0) {
                                        if (targetGear > 0) {
                                            targetGear--;
                                        } else {
                                            targetGear = gearLevel - 1;
                                        }
                                        flashTicks = 640;
                                    }
                                } else {
                                    flashTicks = 0;
                                }
                                // A target at or above the current gear is void. Otherwise the
                                // brake bits are cleared, so the target alone drives the braking
                                // below.
                                if (targetGear >= gearLevel) {
                                    targetGear = -1;
                                } else {
                                    keys = keys & ~0x280L;
                                }
                                // braking while a lower gear is selected or the brake keys are held
                                if (targetGear >= 0 && targetGear < gearLevel || (keys & 0x280L) != 0) {
                                    throttle -= 32;
                                    if (throttle < -256) {
                                        throttle = -256;
                                    } else if (throttle > 0) {
                                        throttle = 0;
                                    }
                                } else {
                                    int ccAbs = steering;
                                    if (ccAbs < 0) {
                                        ccAbs = -ccAbs;
                                    }
                                    // In gears 2 and below, steering does not reduce throttle.
                                    // During braking (throttle below 0) no reduction is applied,
                                    // and reaching the target gear resets the throttle to 0.
                                    if (gearLevel <= 2) {
                                        ccAbs = 0;
                                    }
                                    if (throttle < 0) {
                                        ccAbs = 0;
                                        if (targetGear == gearLevel) {
                                            throttle = 0;
                                        }
                                    }
                                    // Throttle gains up to 32 per frame, less the steering amount
                                    // shifted by shiftAmt, up to full throttle at 256. For example,
                                    // with steering 256 and shift 5, it gains 32-8=24.
                                    throttle += 32 - (ccAbs >> shiftAmt);
                                    if (throttle > 256) {
                                        throttle = 256;
                                    }
                                }
                                // Off road above a speed threshold, throttle is pulled toward zero
                                // by the distance plus 10. The threshold falls by 8 for each unit
                                // of distance.
                                if (offRoad != 0 && playerSpeed >= 2048 - (offsetAmt << 3)) {
                                    throttle += (throttle >= 0 ? -1 : 1) * (offsetAmt + 10);
                                    if (throttle < -256) {
                                        throttle = -256;
                                    }
                                }
                                if (throttle > 0) {
                                    // gearGains has 8 entries per gear. gearPhase>>13 picks
                                    // one of them across the 0 to 65535 phase range.
                                    int gearStep = gearGains[(gearLevel << 3) + (gearPhase >> 13)];
                                    // Early in races of type 1 or 2, the gain is halved while
                                    // curveIndex is below 64.
                                    if ((raceType == 2 || raceType == 1) && lapIndex <= 1 && curveIndex < 64) {
                                        gearStep >>= 1;
                                    }
                                    gearPhase += gearStep;
                                    int gearCap = throttle * 256;
                                    if (gearPhase > gearCap) {
                                        gearPhase -= 256;
                                    }
                                    // Phase is capped at 62975, the same value that triggers an
                                    // upshift below.
                                    if (gearPhase > 65535) {
                                        gearPhase = 62975;
                                    }
                                } else {
                                    gearPhase -= gearGains[(gearLevel << 3) + (gearPhase >> 13)] << 1;
                                    if (throttle < 0) {
                                        // Braking scales drag by the throttle. brakeDrag is
                                        // indexed by playerSpeed>>10, which is 0 to 7 under the
                                        // 7936 cap.
                                        playerSpeed += (brakeDrag[playerSpeed >> 10] * throttle) >> 8;
                                        if (playerSpeed <= 0) {
                                            playerSpeed = 0;
                                            gearPhase = 0;
                                        } else {
                                            int baseGear = gearRatios[gearLevel];
                                            // After braking, the phase is rebuilt from the reduced
                                            // force so that the force formula below reproduces it.
                                            gearPhase = (playerSpeed << 8) / (baseGear >> 8);
                                        }
                                    }
                                    if (gearPhase < 0) {
                                        gearPhase = 0;
                                    }
                                }
                                int speedCheck = playerSpeed;
                                // In config[0] mode 2, car-to-car contacts are ignored.
                                if (config[0] == 2 && hitType == 2) {
                                    hitType = 0;
                                }
                                if (hitType != 0) {
                                    if (hitType == 2) {
                                        // For a car hit, severity is the speed difference against
                                        // the other car's value at offset 11. It is capped to
                                        // 3840, so a car hit alone never crashes.
                                        speedCheck = Math.abs(playerSpeed - carStates[hitIndex * 23 + 11]);
                                        if (speedCheck >= 4096) {
                                            speedCheck = 3840;
                                        }
                                    }
                                    // Below 4096, a hit only bumps and slows the car: by 1/8 for
                                    // hitType 1 and by 1/16 otherwise. Otherwise it crashes into
                                    // state 3.
                                    if (speedCheck < 4096) {
                                        vibrate(800L);
                                        playSound(1, 243);
                                        int steerStep;
                                        if (hitType == 1) {
                                            if (hitX < 0) {
                                                steerStep = -256;
                                            } else {
                                                steerStep = 256;
                                            }
                                            steering = steerStep;
                                            playerSpeed -= playerSpeed >> 3;
                                        } else {
                                            steerStep = hitX >> 7;
                                            steering += steerStep;
                                            if (steering < -256) {
                                                steering = -256;
                                            } else if (steering > 256) {
                                                steering = 256;
                                            }
                                            playerSpeed -= playerSpeed >> 4;
                                        }
                                        // Pushes the car back and sideways away from the hit, and
                                        // drops the throttle.
                                        moveForward(-steerStep << 1, 0, -speedCheck);
                                        throttle = 0;
                                        if (playerSpeed < 0) {
                                            playerSpeed = 0;
                                            if (stoppedFrames < 0) {
                                                stoppedFrames = 0;
                                            }
                                        }
                                    } else {
                                        vibrate(1500L);
                                        playSound(1, 242);
                                        racePhase = 3;
                                        crashProgress = 0;
                                    }
                                }
                                // The car upshifts when leaving neutral, or at the phase cap below
                                // gear 6. The phase is rescaled so the speed stays continuous.
                                if (throttle > 0 && (gearLevel == 0 || (gearPhase >= 62975 && gearLevel < 6))) {
                                    gearLevel++;
                                    int nextGear = gearRatios[gearLevel] + gearShiftOffsets[config[6]];
                                    gearPhase = (playerSpeed << 8) / (nextGear >> 8);
                                } else if (gearLevel > 1 && throttle <= 0 && playerSpeed < gearRatios[gearLevel - 1] + gearShiftOffsets[config[6]]) {
                                    gearLevel--;
                                    gearPhase = (playerSpeed << 8) / (gearRatios[gearLevel] >> 8);
                                    gearPhase -= 2561;
                                    if (gearPhase < 0) {
                                        gearPhase = 0;
                                    }
                                } else if (gearLevel == 1 && gearPhase <= 256) {
                                    gearLevel = 0;
                                    gearPhase = 256;
                                }
                                if (targetGear == gearLevel) {
                                    targetGear = -1;
                                }
                                // Speed is the gear ratio times the phase, >>16, clamped to 0 to
                                // 7936. That cap keeps playerSpeed>>9 at 15 or less for
                                // turnFactors.
                                playerSpeed = (gearRatios[gearLevel] * gearPhase) >> 16;
                                if (playerSpeed < 0) {
                                    playerSpeed = 0;
                                } else if (playerSpeed >= 7936) {
                                    playerSpeed = 7936;
                                }
                                int steerIndex;
                                steerIndex = steering >> 4;
                                if (steerIndex < 0) {
                                    steerIndex = -steerIndex;
                                }
                                // step through the secret key sequence
                                if ((pressed & hitTimeLimits[frameCounter2]) > 0L) {
                                    if (frameCounter2 == 5) {
                                        if ((pressed & 2L) > 0L) {
                                            hasWon = true;
                                        }
                                        handleAction(2);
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
                                    steering += steerGains[steerIndex];
                                    if (steering < 0) {
                                        steering += steerGains[steerIndex];
                                    }
                                    // The operator precedence makes this (1 - config[7]) << 2, a
                                    // small bias that depends on the setting.
                                    steering -= 1 - config[7] << 2;
                                    if (steering > 256) {
                                        steering = 256;
                                    }
                                } else if ((keys & 0x20040L) > 0L) {
                                    steering -= steerGains[steerIndex];
                                    if (steering > 0) {
                                        steering -= steerGains[steerIndex];
                                    }
                                    steering += 1 - config[7] << 2;
                                    if (steering < -256) {
                                        steering = -256;
                                    }
                                } else if (steering > 0) {
                                    steering -= steerReturns[steerIndex];
                                    if (steering < 0) {
                                        steering = 0;
                                    }
                                } else if (steering < 0) {
                                    steering += steerReturns[steerIndex];
                                    if (steering > 0) {
                                        steering = 0;
                                    }
                                }
                                int curveIdx = playerSpeed >> 9;
                                // Turn rate is steering times turnFactors[speed>>9] times speed>>9.
                                // It is then limited by gripLimit, or by skidLimit for the
                                // skid indicator.
                                int rawSteer = steering * turnFactors[curveIdx];
                                int steerForce = rawSteer * playerSpeed >> 9;
                                if (throttle < 0) {
                                    // The turn limit is tightened while braking (throttle is
                                    // negative) and restored after the clamp. It is also reset
                                    // every frame at the top.
                                    gripLimit += throttle << 3;
                                }
                                if (steerForce >= 0) {
                                    if (steerForce > gripLimit) {
                                        if (steerForce > skidLimit) {
                                            // skidSide 1 or 0 marks a skid to one side. It is only set
                                            // when the limit is exceeded by more than the extra
                                            // 65536.
                                            skidSide = 1;
                                        }
                                        steerForce = gripLimit;
                                    }
                                    steerOut = -(steerForce >> 8);
                                } else {
                                    if (steerForce < -gripLimit) {
                                        if (-steerForce > skidLimit) {
                                            skidSide = 0;
                                        }
                                        steerForce = -gripLimit;
                                    }
                                    steerOut = -steerForce >> 8;
                                }
                                if (throttle < 0) {
                                    gripLimit -= throttle << 3;
                                }
                                int spriteIdx;
                                // The car sprite frame runs from 1 to 9 with 5 as straight. Each
                                // 32 units of steering moves it one frame. At speed 256 or less,
                                // it is limited to frames 4 to 6.
                                if (steering < 0) {
                                    spriteIdx = 5 + (-steering >> 5);
                                    if (spriteIdx > 9) {
                                        spriteIdx = 9;
                                    }
                                } else {
                                    spriteIdx = 5 - (steering >> 5);
                                    if (spriteIdx < 1) {
                                        spriteIdx = 1;
                                    }
                                }
                                if (playerSpeed <= 256) {
                                    if (spriteIdx < 4) {
                                        spriteIdx = 4;
                                    } else if (spriteIdx > 6) {
                                        spriteIdx = 6;
                                    }
                                }
                                spriteBuffer[carSprite + 7] = carFrames[spriteIdx];
                                distanceAccum += playerSpeed >> 8;
                                // stoppedFrames counts frames spent stopped and resets to -1 when
                                // moving. After 10 stopped frames, the idle frame 11 is shown.
                                stoppedFrames++;
                                if (playerSpeed == 0) {
                                    if (stoppedFrames >= 10) {
                                        spriteBuffer[carSprite + 7] = carFrames[11];
                                    }
                                } else {
                                    stoppedFrames = -1;
                                }
                                spriteBuffer[carSprite + 4] = 1;
                                spriteBuffer[carSprite + 1] = canvasWidth - spriteBuffer[carSprite + 10] >> 1;
                                spriteBuffer[carSprite + 2] = canvasHeight - spriteBuffer[carSprite + 11];
                                spriteBuffer[crashFlashSprite + 4] = 0;
                                spriteBuffer[crashSmokeSprite + 4] = 0;
                                spriteBuffer[skidSprite + 4] = 0;
                                if (playerSpeed > 0) {
                                    if (offRoad != 0) {
                                        spriteBuffer[dustSprite + 1] = canvasWidth - spriteBuffer[dustSprite + 10] >> 1;
                                        spriteBuffer[dustSprite + 2] = canvasHeight - spriteBuffer[dustSprite + 11];
                                        // Bits of distanceAccum drive the animation, so the
                                        // flicker and shake speed scale with distance travelled.
                                        spriteBuffer[dustSprite + 7] = distanceAccum >> 3 & 1;
                                        spriteBuffer[dustSprite + 4] = 1;
                                        if (((distanceAccum >> 2 & 1) == 1)) {
                                            --spriteBuffer[dustSprite + 2];
                                            --spriteBuffer[carSprite + 2];
                                        }
                                    } else {
                                        spriteBuffer[dustSprite + 4] = 0;
                                    }
                                    if ((distanceAccum >> 4 & 1) == 1) {
                                        spriteBuffer[exhaustSprite + 1] = spriteBuffer[carSprite + 1];
                                        spriteBuffer[exhaustSprite + 2] = spriteBuffer[carSprite + 2];
                                        spriteBuffer[exhaustSprite + 7] = spriteBuffer[carSprite + 7];
                                        spriteBuffer[exhaustSprite + 4] = 1;
                                    } else {
                                        spriteBuffer[exhaustSprite + 4] = 0;
                                    }
                                    if (skidSide >= 0) {
                                        spriteBuffer[skidSprite + 2] = canvasHeight - spriteBuffer[skidSprite + 11];
                                        spriteBuffer[skidSprite + 1] = canvasWidth >> 1;
                                        if (skidSide == 0) {
                                            spriteBuffer[skidSprite + 1] -= spriteBuffer[skidSprite + 10];
                                        }
                                        // The skid sprite frame is (phase&3)*2 plus the side.
                                        spriteBuffer[skidSprite + 7] = ((phaseCounter & 3) << 1) + skidSide;
                                        spriteBuffer[skidSprite + 4] = 1;
                                        skidSoundTicks++;
                                        if (skidSoundTicks > 20) {
                                            skidSoundTicks = 0;
                                        }
                                    }
                                }
                                moveForward(0, 0, playerSpeed >> 1);
                                break;
                            }
                            case 2: {
                                spriteBuffer[carSprite + 4] = 0;
                                spriteBuffer[exhaustSprite + 4] = 0;
                                spriteBuffer[dustSprite + 4] = 0;
                                distanceAccum = 0;
                                steerOut = 0;
                                steering = 0;
                                throttle = 0;
                                playerSpeed = 0;
                                gearPhase = 0;
                                gearLevel = 0;
                                // The camera is placed 2048 above the car. The state moves to 4
                                // only when the camera sits exactly over the car on X and Z.
                                cameraX = posX;
                                camY = posY - 2048;
                                camZ = posZ;
                                camAngleY = roadHeading;
                                updateTrig();
                                int dx = posX - cameraX;
                                int dz = posZ - camZ;
                                if ((dx == 0) && (dz == 0)) {
                                    racePhase = 4;
                                    phaseCounter = 0;
                                } else {
                                    cameraX = 0;
                                }
                                break;
                            }
                            case 3: {
                                spriteBuffer[carSprite + 4] = 0;
                                spriteBuffer[exhaustSprite + 4] = 0;
                                spriteBuffer[dustSprite + 4] = 0;
                                spriteBuffer[skidSprite + 4] = 0;
                                distanceAccum += playerSpeed >> 8;
                                steerOut = 0;
                                steering = 0;
                                throttle = 0;
                                spriteBuffer[crashFlashSprite + 1] = canvasWidth - spriteBuffer[crashFlashSprite + 10] >> 1;
                                spriteBuffer[crashFlashSprite + 2] = canvasHeight - spriteBuffer[crashFlashSprite + 11];
                                spriteBuffer[crashSmokeSprite + 1] = canvasWidth - spriteBuffer[crashSmokeSprite + 10] >> 1;
                                spriteBuffer[crashSmokeSprite + 2] = canvasHeight - spriteBuffer[crashSmokeSprite + 11];
                                // crashProgress runs from 0 to 1280. The first half shows the crash
                                // frames, then the second sprite advances. After the cap the car
                                // brakes by 512 per frame until it stops, then respawns through
                                // state 2.
                                if (crashProgress < 1024 + 256) {
                                    if (crashProgress < 1024 / 2) {
                                        spriteBuffer[crashFlashSprite + 4] = 1;
                                        spriteBuffer[crashFlashSprite + 7] = crashProgress >> 8;
                                        spriteBuffer[crashSmokeSprite + 4] = 1;
                                        spriteBuffer[crashSmokeSprite + 7] = 0;
                                    } else {
                                        spriteBuffer[crashFlashSprite + 4] = 0;
                                        spriteBuffer[crashSmokeSprite + 4] = 1;
                                        spriteBuffer[crashSmokeSprite + 7] = (crashProgress >> 8) - 2;
                                    }
                                    crashProgress += playerSpeed >> 6;
                                    if (crashProgress > 1024 + 256) {
                                        crashProgress = 1024 + 256;
                                    }
                                } else {
                                    playerSpeed -= 512;
                                    if ((distanceAccum >> 4 & 1) == 0) {
                                        --spriteBuffer[crashSmokeSprite + 2];
                                    }
                                }
                                moveForward(0, 0, playerSpeed >> 1);
                                if (playerSpeed <= 0) {
                                    playerSpeed = 0;
                                    racePhase = 2;
                                    spriteBuffer[crashFlashSprite + 4] = 0;
                                    spriteBuffer[crashSmokeSprite + 4] = 0;
                                }
                                break;
                            }
                            case 4: {
                                spriteBuffer[carSprite + 7] = carFrames[5];
                                // The car blinks every 4 frames for 10 frames before driving
                                // resumes.
                                spriteBuffer[carSprite + 4] = phaseCounter >> 2 & 1;
                                if (phaseCounter >= 10) {
                                    playSound(1, 241);
                                    racePhase = 1;
                                }
                                break;
                            }
                            case 5: {
                                countTime = 0;
                                ++frameCounter;
                                playerSpeed -= 512;
                                if (playerSpeed < 0) {
                                    playerSpeed = 0;
                                }
                                moveForward(0, 0, playerSpeed >> 1);
                                spriteBuffer[carSprite + 4] = 1;
                                spriteBuffer[carSprite + 7] = carFrames[5];
                                spriteBuffer[skidSprite + 4] = 0;
                                spriteBuffer[dustSprite + 4] = 0;
                                spriteBuffer[exhaustSprite + 4] = 0;
                                spriteBuffer[speedometerSprite + 4] = 0;
                                spriteBuffer[speedBarSprite + 4] = 0;
                                spriteBuffer[placeSprite + 4] = 0;
                                spriteBuffer[gearSprite + 4] = 0;
                                spriteBuffer[targetGearSprite + 4] = 0;
                                if (spriteBuffer[finishBannerSprite + 4] != 0) {
                                    int offset = (canvasWidth - spriteBuffer[finishBannerSprite + 10] >> 1) - spriteBuffer[finishBannerSprite + 1];
                                    if (offset < 0) {
                                        offset = -offset;
                                    }
                                    // The banner slides right at a speed that falls as it centres.
                                    // Once it is off screen, time trial types 0 and 3 exit and the
                                    // others show results.
                                    spriteBuffer[finishBannerSprite + 1] += 2 + (offset >> 2);
                                    if (spriteBuffer[finishBannerSprite + 1] > canvasWidth) {
                                        if (raceType == 0 || raceType == 3) {
                                            scenePhase = 2;
                                        } else {
                                            racePhase = 6;
                                        }
                                    }
                                    break;
                                } else {
                                    spriteBuffer[finishBannerSprite + 4] = 1;
                                }
                                break;
                            }
                            case 6: {
                                paintCount = 0;
                                debugOverlay = true;
                                countTime = 0;
                                ++frameCounter;
                                setPendingSession(-1);
                                int panelW = buttonWidth + buttonGap;
                                // The panel is 7 rows of lineHeight+2: one header and six result
                                // rows.
                                int panelH = (lineHeight + 2) * 7;
                                tablePanel = addSimpleObject(spriteBuffer, canvasWidth - panelW >> 1, canvasHeight - panelH >> 1);
                                addSimpleItem(spriteBuffer, 0, 0, tablePanel, buttonWidth + buttonGap, listTop + lineHeight + 2, 29530, 1);
                                addSimpleItem(spriteBuffer, 0, 0, tablePanel, buttonWidth + buttonGap, panelH, 29530, 1);
                                // tableRowsStart records the item count before the rows, so state 7
                                // can locate each row's cells.
                                tableRowsStart = spriteBuffer[0];
                                int row = 0;
                                int rowY = lineHeight + 2 + 2;
                                while (row < 6) {
                                    addSimpleItem(spriteBuffer, 0, rowY, tablePanel, buttonGap + buttonWidth, lineHeight, 1065257, 0);
                                    addTextItem(spriteBuffer, 2, rowY, tablePanel, 420, 16777215, 0, 0);
                                    addTextItem(spriteBuffer, 2 + buttonWidth, rowY, tablePanel, 1012 + row, 16777215, 0, 0);
                                    ++row;
                                    rowY += lineHeight + 2;
                                }
                                addSimpleItem(spriteBuffer, 0, 0, tablePanel, buttonWidth, panelH, 29530, 3);
                                addSimpleItem(spriteBuffer, buttonWidth, 0, tablePanel, buttonGap, panelH, 29530, 3);
                                addTextItem(spriteBuffer, 2, 1, tablePanel, 426, 16777215, 0, 1);
                                addTextItem(spriteBuffer, buttonWidth + 2, 1, tablePanel, 428, 16777215, 0, 1);
                                finishSprite = addTextItem(spriteBuffer, canvasWidth >> 1, canvasHeight - lineHeight - 2, 0, 215, 16777215, 17, 0);
                                racePhase = 7;
                                break;
                            }
                            case 7: {
                                ++phaseCounter;
                                spriteBuffer[skidSprite + 4] = 0;
                                spriteBuffer[dustSprite + 4] = 0;
                                spriteBuffer[exhaustSprite + 4] = 0;
                                spriteBuffer[speedometerSprite + 4] = 0;
                                spriteBuffer[speedBarSprite + 4] = 0;
                                spriteBuffer[placeSprite + 4] = 0;
                                spriteBuffer[gearSprite + 4] = 0;
                                spriteBuffer[targetGearSprite + 4] = 0;
                                countTime = 0;
                                ++frameCounter;
                                // Once the results are forced, every slot is marked finished, so
                                // the list fills and the exit prompt appears.
                                if (resultsForced) {
                                    for (int slot = 0; slot < 6; ++slot) {
                                        carProgress[slot] = trackLength * lapTarget;
                                    }
                                }
                                if (hasWon) {
                                    for (int slot = 0; slot < 6; ++slot) {
                                        carProgress[slot] = trackLength * lapTarget;
                                        progressTimes[slot] = slot;
                                    }
                                }
                                finishedCount = 0;
                                for (int slot = 0; slot < 6; ++slot) {
                                    // Only slots whose progress reached trackLength*lapTarget
                                    // are finished. Their slot and time*50 are stored at
                                    // config[9+] and config[15+].
                                    if (carProgress[slot] >= trackLength * lapTarget) {
                                        config[9 + finishedCount] = slot;
                                        config[15 + finishedCount] = progressTimes[slot] * 50;
                                        ++finishedCount;
                                    }
                                }
                                if (finishedCount > 0) {
                                    int sortPos = 0;
                                    if (finishedCount > 1) {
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
                                        } while (sortPos < finishedCount - 1);
                                    }
                                    int cellBase = tableRowsStart;
                                    // Each row uses cells with strides 10, 12 and 12 after
                                    // tableRowsStart, matching the three items added per row in state
                                    // 6.
                                    for (int r = 0; r < finishedCount; ++r) {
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
                                    if (finishedCount >= 6) {
                                        spriteBuffer[finishSprite + 4] = frameCounter >> 3 & 1;
                                        if ((pressed & 0x10c000L) != 0) {
                                            scenePhase = 2;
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
                                    } else if (paintCount > 80 || (pressed & 0x10c000L) != 0) {
                                        resultsForced = true;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // This is the race clock. clockHundredths adds 5 per frame and carries at 10,
                        // so 20 frames make 1 second. The digits are hundredths, tenths, seconds,
                        // tens of seconds (base 6) and minutes, with minutes capped at 9.
                        if (countTime != 0) {
                            clockHundredths += 5;
                            spriteBuffer[panelSprite + 14 + 14 + 14 + 14 + 4] = 1;
                            if (clockHundredths >= 10) {
                                clockHundredths -= 10;
                                ++clockTenths;
                                spriteBuffer[panelSprite + 14 + 14 + 14 + 4] = 1;
                                if (clockTenths >= 10) {
                                    clockTenths -= 10;
                                    ++clockSeconds;
                                    spriteBuffer[panelSprite + 14 + 14 + 4] = 1;
                                    if (clockSeconds >= 10) {
                                        clockSeconds -= 10;
                                        ++clockTenSeconds;
                                        spriteBuffer[panelSprite + 14 + 4] = 1;
                                        if (clockTenSeconds >= 6) {
                                            clockTenSeconds -= 6;
                                            ++clockMinutes;
                                            if (clockMinutes > 9) {
                                                clockMinutes = 9;
                                            }
                                            spriteBuffer[panelSprite + 4] = 1;
                                        }
                                    }
                                }
                            }
                            int panelY = panelSprite;
                            spriteBuffer[panelY + 7] = clockMinutes;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = clockTenSeconds;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = clockSeconds;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = clockTenths;
                            panelY += 14;
                            spriteBuffer[panelY + 7] = clockHundredths;
                            ++lapTicks;
                            ++frameCounter;
                            if (config[2] < 2 && sharpTurnBlink > 0) {
                                if (sharpTurnBlink == 1) {
                                    spriteBuffer[sharpTurnSprite + 7] = 16711680;
                                } else if (sharpTurnBlink == 4) {
                                    spriteBuffer[sharpTurnSprite + 7] = 16777215;
                                } else if (sharpTurnBlink == 7) {
                                    sharpTurnBlink = 0;
                                }
                                if (gearLevel > 3) {
                                    spriteBuffer[sharpTurnSprite + 4] = 1;
                                } else {
                                    spriteBuffer[sharpTurnSprite + 4] = 0;
                                }
                                ++sharpTurnBlink;
                            }
                            // This runs once each time curveIndex>>1 changes, meaning each new
                            // track step.
                            if (lapIndex <= lapTarget && lastTrackStep != curveIndex >> 1) {
                                if (config[2] < 2) {
                                    int turnRate;
                                    // Reads a 16-bit little-endian value from the track record and
                                    // multiplies it by 4. Above 6000 it starts the warning logo
                                    // blink.
                                    turnRate = (trackData[roadSegment + 2] & 255 | trackData[roadSegment + 2 + 1] << 8) << 2;
                                    if (turnRate > 6000) {
                                        if (sharpTurnBlink < 1) {
                                            sharpTurnBlink = 1;
                                        }
                                    } else {
                                        spriteBuffer[sharpTurnSprite + 4] = 0;
                                        sharpTurnBlink = 0;
                                    }
                                }
                                // In time trial, 4 ints are recorded per track step, bounded by
                                // trackLength*4.
                                if (raceType == 3 && lapRecordingLength < trackLength * 4) {
                                    lapRecording[lapRecordingLength++] = lapTicks;
                                    lapRecording[lapRecordingLength++] = aheadViewX;
                                    lapRecording[lapRecordingLength++] = -depthBehind >> 11;
                                    lapRecording[lapRecordingLength++] = 0;
                                }
                                ++playerProgress;
                                carProgress[0] = playerProgress;
                                progressTimes[0] = frameCounter;
                                // Crossing back to track step 0 after passing step 32 completes a
                                // lap.
                                if (lastTrackStep > 32 && roadSegment == 0) {
                                    if (raceType == 3) {
                                        // If the lap beats the stored best, or none is stored, the
                                        // buffer becomes the ghost and a fresh one is allocated.
                                        if (bestRecordBuffer == null || lapRecording[lapRecordingLength - 4 + 0] < bestRecordBuffer[replayLength - 4 + 0]) {
                                            bestRecordBuffer = null;
                                            bestRecordBuffer = lapRecording;
                                            lapRecording = null;
                                            replayLength = lapRecordingLength;
                                            lapRecording = new int[trackLength * 4];
                                        }
                                        lapRecordingLength = 0;
                                        restartReplay();
                                    }
                                    lastLapTicks = lapTicks;
                                    if (lapTicks < bestTime || bestTime <= 0) {
                                        playSound(1, 245);
                                        overtakeSoundTicks = 0;
                                        offRoadSoundTicks = 0;
                                        skidSoundTicks = 0;
                                        bestTime = lapTicks;
                                    }
                                    if (bestLap == 0 || lapTicks < bestLap) {
                                        bestLap = lapTicks;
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
                                        overtakeSoundTicks = 0;
                                        offRoadSoundTicks = 0;
                                        skidSoundTicks = 0;
                                        // Race type 0 keeps the best lap as time*50 in config[46],
                                        // where 0 means unset.
                                        if (config[1] == 0) {
                                            int bestScore = bestLap * 50;
                                            if (bestScore < config[46] || config[46] == 0) {
                                                config[46] = bestScore;
                                            }
                                        }
                                        racePhase = 5;
                                        carProgress[0] = trackLength * lapTarget;
                                        progressTimes[0] = frameCounter;
                                        spriteBuffer[crashFlashSprite + 4] = 0;
                                    } else {
                                        if (raceType == 3) {
                                            camZ = 0;
                                        }
                                        ++lapIndex;
                                        debugOverlay = true;
                                    }
                                    lapTicks = 0;
                                    clockMinutes = 0;
                                    clockTenSeconds = 0;
                                    clockSeconds = 0;
                                    clockTenths = 0;
                                    clockHundredths = 0;
                                    spriteBuffer[lapDigitSprite + 7] = lapIndex;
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
                        if (phaseCounter <= 52 && lastLapTicks == bestTime) {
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
                            spriteBuffer[placeSprite + 4] = 0;
                        } else {
                            int count = 0;
                            int sum = 0;
                            // Place is 1 plus the number of opponents ahead. A rival is ahead when
                            // its progress leads by more than 2, or leads by exactly 2 with an
                            // earlier progressTimes value.
                            for (int k = 1; k < 6; ++k) {
                                sum += carProgress[k];
                                if (carProgress[k] - 2 > carProgress[0]) {
                                    ++count;
                                    continue;
                                }
                                if (carProgress[k] - 2 != carProgress[0] || progressTimes[k] >= progressTimes[0]) {
                                    continue;
                                }
                                ++count;
                            }
                            if (sum > 0) {
                                debugOverlay = true;
                                spriteBuffer[placeSprite + 7] = count;
                                // A place-change sound plays at most once every 30 frames.
                                if (count != lastDelta && overtakeSoundTicks > 30) {
                                    playSound(1, 246);
                                    overtakeSoundTicks = 0;
                                }
                                lastDelta = count;
                            }
                        }
                        ++overtakeSoundTicks;
                        lastTrackStep = curveIndex >> 1;
                        if (spriteBuffer[startLightsSprite + 4] != 0) {
                            int off = (canvasWidth - spriteBuffer[startLightsSprite + 10] >> 1) - spriteBuffer[startLightsSprite + 1];
                            if (off < 0) {
                                off = -off;
                            }
                            if (off == 0 && spriteBuffer[startLightsSprite + 7] < 3) {
                                playSound(1, 240);
                            }
                            // The flag slides in and slows as it centres. Each pass off the right
                            // wraps it to the left and bumps its frame, and after frame 3 it
                            // hides.
                            spriteBuffer[startLightsSprite + 1] += 1 + (off >> 1);
                            if (spriteBuffer[startLightsSprite + 1] > canvasWidth) {
                                if (spriteBuffer[startLightsSprite + 7]++ >= 3) {
                                    spriteBuffer[startLightsSprite + 4] = 0;
                                }
                                spriteBuffer[startLightsSprite + 1] = -spriteBuffer[startLightsSprite + 10];
                            }
                        }
                        // Only used when both bounds were set. The camera height and pitch are
                        // interpolated between two samples by the ratio -depthBehind/span in 8.8
                        // fixed point.
                        if (depthBehind != -99999 && depthAhead != 99999) {
                            int span = -(depthBehind - depthAhead);
                            int scale = -depthBehind / (span >> 8);
                            int diffY = aheadY - posY;
                            int offY = diffY * scale >> 8;
                            camY = posY + offY - 2048;
                            int angleYv = aheadPitch;
                            // Angles use a full turn of 262144. Values from 131072 up are made
                            // negative so the difference takes the short way round.
                            if (angleYv >= 131072) {
                                angleYv -= 262144;
                            }
                            int accelVal = roadPitch;
                            if (accelVal >= 131072) {
                                accelVal -= 262144;
                            }
                            int diffAng = angleYv - accelVal;
                            int angOff = diffAng * scale >> 8;
                            int angNew = roadPitch + angOff;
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
                        spriteBuffer[speedometerSprite + 4] = 0;
                        spriteBuffer[speedBarSprite + 4] = 0;
                        spriteBuffer[gearSprite + 4] = 0;
                        spriteBuffer[targetGearSprite + 4] = 0;
                        spriteBuffer[placeSprite + 4] = 0;
                        lapIndex = 2;
                        advanceReplay(lapTicks++);
                        if (replayPosition >= replayLength) {
                            restartReplay();
                            checkpointIndex = -1;
                            lapTicks = 0;
                        }
                        spriteBuffer[arrowSprite + 1] = mapOriginX + ((carStates[0] >> 8) * mapScale >> 16);
                        spriteBuffer[arrowSprite + 2] = mapOriginY - (((-carStates[2] >> 8) * mapScale) >> 16);
                        spriteBuffer[arrowSprite + 7] = 1;
                        spriteBuffer[arrowSprite + 4] = 1;
                        worldSprites[0] = carStates[0];
                        worldSprites[1] = carStates[1];
                        worldSprites[2] = -carStates[2];
                        worldSprites[8] = carStates[17];
                        worldSprites[9] = carStates[18];
                        worldSprites[10] = carStates[19];
                        if (checkpointIndex < 0) {
                            loadCameraRecord(0);
                            checkpointIndex = 1;
                            debugOverlay = true;
                        }
                        long pressedNow = pressed;
                        // cameraTable has 13 ints per checkpoint, with the distance at offset 12.
                        // The previous entry wraps to the last checkpoint.
                        int dist = cameraTable[checkpointIndex * 13 + 12] - carStates[19];
                        int base = checkpointIndex * 13;
                        base -= 13;
                        if (base < 0) {
                            base += cameraTable.length;
                        }
                        int prevDist = cameraTable[base + 12] - carStates[19];
                        if (lastDelta > 0 && prevDist <= 0) {
                            playSound(1, 246);
                        }
                        lastDelta = prevDist;
                        // When the car is within 8 of the checkpoint, its scene state is loaded
                        // and the next one is targeted, stopping at the last. The key press is
                        // swallowed that frame.
                        if (dist < 0 || dist < 8) {
                            loadCameraRecord(checkpointIndex);
                            if (checkpointIndex < cameraTable.length / 13 - 1) {
                                ++checkpointIndex;
                            }
                            pressedNow = 0L;
                        }
                        spriteBuffer[finishSprite + 4] = phaseCounter >> 3 & 1;
                        // Mask 49152 (0xC000) holds the two exit keys.
                        if ((pressedNow & 49152L) != 0) {
                            scenePhase = 2;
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
                            scenePhase = 2;
                        }
                        int src = 0;
                        int dst = 0;
                        while (src < carStates.length) {
                            worldSprites[dst + 0] = carStates[src + 0];
                            worldSprites[dst + 1] = carStates[src + 1];
                            worldSprites[dst + 2] = -carStates[src + 2];
                            worldSprites[dst + 8] = carStates[src + 17];
                            worldSprites[dst + 9] = carStates[src + 18];
                            worldSprites[dst + 10] = carStates[src + 19];
                            src += 23;
                            dst += 12;
                        }
                        updateCars();
                        // Restarts the tour when it has not started yet, or when the car returns
                        // to distance 0 after passing checkpoint 1.
                        if (checkpointIndex < 0 || (checkpointIndex > 1 && carStates[19] == 0)) {
                            loadCameraRecord(0);
                            checkpointIndex = 1;
                        }
                        int dist = cameraTable[checkpointIndex * 13 + 12] - carStates[19];
                        int base = checkpointIndex * 13;
                        base -= 13;
                        if (base < 0) {
                            base += cameraTable.length;
                        }
                        lastDelta = cameraTable[base + 12] - carStates[19];
                        if (dist < 0 || dist < 2) {
                            loadCameraRecord(checkpointIndex);
                            if (checkpointIndex < cameraTable.length / 13 - 1) {
                                ++checkpointIndex;
                            }
                        }
                        break;
                    }
                    case 5: {
                        long pressedNow = pressed;
                        setPendingSession(-1);
                        if ((pressedNow & 49152L) != 0) {
                            scenePhase = 2;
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
                    spriteBuffer[scrollLimit + 1] = mapOriginX + ((cameraX >> 8) * mapScale >> 16);
                    spriteBuffer[scrollLimit + 2] = mapOriginY - (((camZ >> 8) * mapScale) >> 16);
                    int offset;
                    if (playerSpeed < 256) {
                        offset = 0;
                    } else {
                        // The speed bar height runs up to 68 pixels. For example, 7936/32*68>>8 =
                        // 65.
                        offset = playerSpeed / 32 * 68 >> 8;
                    }
                    spriteBuffer[speedBarSprite + 9] = offset;
                    spriteBuffer[speedBarSprite + 2] = 2 + (68 - offset);
                    spriteBuffer[gearSprite + 7] = gearLevel;
                    if (targetGear >= 0) {
                        spriteBuffer[targetGearSprite + 4] = 1;
                        spriteBuffer[targetGearSprite + 7] = targetGear;
                    } else {
                        spriteBuffer[targetGearSprite + 4] = 0;
                    }
                }
                if (firstParticleSprite > 0) {
                    debugOverlay = true;
                    int spriteRow = firstParticleSprite;
                    // 30 particles with 10-int sprite records. Each one falls at its own speed and
                    // respawns above the top after a random delay.
                    for (int idx = 0; idx < 30; ++idx) {
                        int y = spriteBuffer[spriteRow + 2];
                        int newY = y + particleSpeed[idx];
                        particleDelay[idx]--;
                        if (newY > particleRespawnY[idx] && particleDelay[idx] <= 0) {
                            int kind = GameMidlet.nextRandom(3);
                            particleDelay[idx] = GameMidlet.nextRandom(canvasHeight >> 3);
                            particleSpeed[idx] = 12 + (3 - kind);
                            particleRespawnY[idx] = kind << 3;
                            spriteBuffer[spriteRow + 7] = particleColors[kind];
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
                finishLevel(false);
                return;
            default:
                break;
        }
    }

    /**
     * Advances the loading indicator, with scale as progress out of 256. With count > 0 it touches
     * the first scale*count/256 records of 14 ints from start, e.g. count 20 and scale 128 touch
     * 10 records. With count 0 it sets the width of the bar item at start to progressBarWidth*scale/256. A
     * start of 0 or less changes nothing in drawList, but the timer reset and refresh still run.
     */
    private void showLoadingProgress(int start, int count, int scale) {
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
                    drawList[start + 8] = progressBarWidth * scale >> 8;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs on every call, even when the try failed, so each progress step also resets frame
        // timing and repaints.
        frameOverrun = 0L;
        resetFrameTime();
        refreshIfReady();
    }

    /**
     * Builds the scene for config[1] (kind) and the track config[2]. Each track owns 35
     * consecutive ints of trackTable starting at config[2]*35, and config[3] picks a variant
     * inside that record.
     */
    private void buildScene() {
        int kind = config[1];
        frameCounter2 = 0;
        // The base of the track's 35-int record in trackTable; every later trackTable read is
        // relative to it.
        trackBase = config[2] * 35;
        // The player's entry starts at its progress, as set by resetRace.
        carProgress = new int[] {playerProgress, 0, 0, 0, 0, 0};
        progressTimes = new int[6];
        // Buffers left from a previous race are freed before new ones are made.
        if (bestRecordBuffer != null) {
            releaseBuffers();
        }
        releaseObjectList(drawList, 0, false);
        for (int k2 = 0; k2 < menuFrames.length; k2++) {
            releaseFrame(menuFrames[k2], true);
        }
        reloadSounds();
        addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 1024, 1);
        activeBuffer = drawList;
        int idx = 0;
        int slot = 0;
        int slotCount = 0;
        // With start 0 this only resets timing and repaints, so the black screen appears before
        // the slow loading.
        showLoadingProgress(0, 0, 1);
        if (kind != 5) {
            // The loading panel covers two text lines plus 8 pixels at the bottom of the screen.
            int top = canvasHeight - (lineHeight << 1) - 8;
            // Band height is chosen so at most about 16 bands fill the panel. The +1 keeps the
            // step positive when the panel is shorter than 16 pixels.
            int step = 1 + (canvasHeight - top >> 4);
            int grad = 0;
            for (int y = top; y < canvasHeight; y += step) {
                addSimpleItem(drawList, 0, y, 0, canvasWidth, step, grad, 1);
                // Each band adds the same constant to the fill color, giving a stepped gradient.
                grad += 790028;
            }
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
                    trackTable[config[2] * 35 + 0],
                    trackTable[config[2] * 35 + 1]);
            } catch (Exception ex) {
            }
            dataBuffer = buildTrackPoints();
            scrollLimit = 171;
            setOrigin(canvasWidth >> 1, y2 >> 1);
            rotateCamera(65536, 0, 0);
            projectPoints(dataBuffer, 9, 171);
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
            dashSprite = addLinkedObject(drawList, 0, 0, 0, 11, 917761, 1);
            int top = canvasHeight - drawList[dashSprite + 11] >> 1;
            drawList[dashSprite + 2] = top;
            drawList[dashSprite + 1] = canvasWidth - drawList[dashSprite + 10] >> 1;
            int y3 = top + (drawList[dashSprite + 11] + 2);
            int first = drawList[0];
            addLinkedObject(drawList, 0, canvasHeight - (frameTable[215] >> 16), 0, 211, 917761, 1);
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
                // The first key answers yes for each pending selection (soundOption, musicOption)
                // that is not negative; the second key below answers no.
                if ((keys & 0x4000L) != 0L) {
                    if (soundOption >= 0) {
                        selectItem(soundOption, true);
                    }
                    if (musicOption >= 0) {
                        selectItem(musicOption, true);
                    }
                    break;
                } else if ((keys & 0x8000L) != 0L) {
                    if (soundOption >= 0) {
                        selectItem(soundOption, false);
                    }
                    if (musicOption >= 0) {
                        selectItem(musicOption, false);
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
        // side, then the bar itself. Its width starts at 1 and grows through showLoadingProgress.
        if (slot <= 0) {
            int baseY = progressBarY;
            // Only kind 5 uses progressBarY; all other kinds center the bar vertically.
            if (kind != 5) {
                baseY = canvasHeight >> 1;
            }
            addSimpleItem(
                drawList,
                progressBarX - 2,
                baseY - 2,
                0,
                progressBarWidth + 3,
                progressBarHeight + 2,
                progressFrameColor,
                3);
            slot = addSimpleItem(
                drawList,
                progressBarX,
                baseY,
                0,
                1,
                progressBarHeight - 1,
                progressBarColor,
                1);
        }
        showLoadingProgress(slot, slotCount, 2);
        try {
            // Track data is loaded here only if the preview step did not load it already.
            if (trackData == null) {
                loadSceneData(
                    trackTable[trackBase + 0],
                    trackTable[trackBase + 1]);
            }
            showLoadingProgress(slot, slotCount, 24);
        } catch (Exception ex) {}
        setBuffer(spriteBuffer, 0);
        setRoadSprite(trackTable[trackBase + 6], 185);
        // Each config[3] variant shifts the sprite base by 10.
        linkSprites(
            trackTable[trackBase + 4]
                + config[3] * 10,
            trackTable[trackBase + 5]);
        // Gradient colors are stored as pairs per variant, hence the offset of config[3]*2.
        buildGradient(
            trackTable[trackBase + 12 + (config[3] << 1)],
            trackTable[trackBase + 13 + (config[3] << 1)]);
        // The scroll pair is read in reverse order (19 before 18) and shares adjacent slots across
        // variants.
        setGroundColors(
            trackTable[trackBase + 19 + config[3]],
            trackTable[trackBase + 18 + config[3]]);
        // The object list is counted from zero again before the textures add to it.
        modelDataSize = 0;
        addRoadsideModel(trackTable[trackBase + 7]);
        showLoadingProgress(slot, slotCount, 40);
        addRoadsideModel(trackTable[trackBase + 8]);
        showLoadingProgress(slot, slotCount, 56);
        addRoadsideModel(trackTable[trackBase + 9]);
        showLoadingProgress(slot, slotCount, 72);
        addRoadsideModel(trackTable[trackBase + 10]);
        addRoadsideModel(trackTable[trackBase + 11]);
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
                    readCameraTable(
                        trackTable[trackBase + 2]);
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
                    readCameraTable(200);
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
                // first case adds championshipPlace to the text id.
                if (config[24] == 0) {
                    addTextItem(
                        spriteBuffer,
                        canvasWidth >> 1,
                        10 + (lineHeight << 1),
                        0,
                        806 + championshipPlace,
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
        carSprite = addTypedObject(spriteBuffer, 351, 917761, 0);
        crashSmokeSprite = addTypedObject(spriteBuffer, 381, 917761, 0);
        crashFlashSprite = addTypedObject(spriteBuffer, 371, 917761, 0);
        exhaustSprite = addTypedObject(spriteBuffer, 361, 917761, 0);
        dustSprite = addTypedObject(spriteBuffer, 441, 917761, 0);
        skidSprite = addTypedObject(spriteBuffer, 451, 917761, 0);
        showLoadingProgress(slot, slotCount, 96);
        // Variant 2 adds 30 falling particles, starting just below the screen. Their columns step
        // by width/10 and wrap back to the first column once past the right edge.
        if (config[3] == 2) {
            particleDelay = new int[30];
            particleRespawnY = new int[30];
            particleSpeed = new int[30];
            for (int n5 = 0; n5 < 30; n5++) {
                particleDelay[n5] = GameMidlet.nextRandom(20);
            }
            // Remembers where the particle items begin; 0 means no particles.
            firstParticleSprite = spriteBuffer[0];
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
                particleRespawnY[n6] = canvasHeight;
            }
        } else {
            firstParticleSprite = 0;
        }
        // The full HUD exists only for kinds below 5.
        if (kind < 5) {
            addSimpleItem(
                spriteBuffer,
                0,
                0,
                0,
                canvasWidth,
                16,
                0,
                0);
            addSimpleItem(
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
            int seg4 = copyItem(spriteBuffer, spriteBuffer, cameraHeight);
            spriteBuffer[seg4 + 1] +=
                spriteBuffer[cameraHeight + 10];
            int seg5 = copyItem(spriteBuffer, spriteBuffer, cameraHeight);
            spriteBuffer[seg5 + 1] =
                spriteBuffer[seg5 + 1]
                    + (spriteBuffer[cameraHeight + 10] << 1);
            showLoadingProgress(slot, slotCount, 128);
            int visible;
            // Kinds 4 and 5 create the rank and lap items hidden (flag 0); all other kinds show
            // them.
            if (config[1] == 5 || config[1] == 4) {
                visible = 0;
            } else {
                visible = 1;
            }
            hudPanelSprite =
                addTypedObject(spriteBuffer, 141, 917761, visible);
            spriteBuffer[hudPanelSprite + 1] =
                canvasWidth
                    - 4
                    - spriteBuffer[hudPanelSprite + 10];
            spriteBuffer[hudPanelSprite + 2] = 4;
            panelSprite =
                addTypedObject(spriteBuffer, 191, 917761, 0);
            int panelPos = panelSprite;
            // Field 5 parents the item to hudPanelSprite, so fields 1 and 2 are offsets from it.
            spriteBuffer[panelPos + 5] = hudPanelSprite;
            spriteBuffer[panelPos + 1] = 22;
            spriteBuffer[panelPos + 2] = 20;
            spriteBuffer[panelPos + 4] = visible;
            // Five digits are placed by adding the digit width plus a gap of 4, 1, 4, 1, which
            // gives the pattern m:ss.hh. The best-time row below copies this row at y 41.
            int seg6 = copyItem(spriteBuffer, spriteBuffer, panelPos);
            spriteBuffer[seg6 + 1] =
                spriteBuffer[seg6 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg7 = copyItem(spriteBuffer, spriteBuffer, seg6);
            spriteBuffer[seg7 + 1] =
                spriteBuffer[seg7 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg8 = copyItem(spriteBuffer, spriteBuffer, seg7);
            spriteBuffer[seg8 + 1] =
                spriteBuffer[seg8 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg9 = copyItem(spriteBuffer, spriteBuffer, seg8);
            spriteBuffer[seg9 + 1] =
                spriteBuffer[seg9 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg10;
            bestTimerSprite = seg10 =
                copyItem(spriteBuffer, spriteBuffer, panelSprite);
            spriteBuffer[seg10 + 2] = 41;
            int seg11 = copyItem(spriteBuffer, spriteBuffer, seg10);
            spriteBuffer[seg11 + 1] =
                spriteBuffer[seg11 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg12 = copyItem(spriteBuffer, spriteBuffer, seg11);
            spriteBuffer[seg12 + 1] =
                spriteBuffer[seg12 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg13 = copyItem(spriteBuffer, spriteBuffer, seg12);
            spriteBuffer[seg13 + 1] =
                spriteBuffer[seg13 + 1]
                    + (spriteBuffer[panelSprite + 10] + 4);
            int seg14 = copyItem(spriteBuffer, spriteBuffer, seg13);
            spriteBuffer[seg14 + 1] =
                spriteBuffer[seg14 + 1]
                    + (spriteBuffer[panelSprite + 10] + 1);
            int seg15;
            lapDigitSprite = seg15 =
                copyItem(spriteBuffer, spriteBuffer, panelSprite);
            spriteBuffer[seg15 + 1] = 49;
            spriteBuffer[seg15 + 2] = 1;
            // The lap counter digit starts at 1 and the total lap digit shows lapTarget.
            spriteBuffer[seg15 + 7] = 1;
            spriteBuffer[seg15 + 4] = visible;
            int seg16 = copyItem(spriteBuffer, spriteBuffer, seg15);
            spriteBuffer[seg16 + 1] = 65;
            spriteBuffer[seg16 + 2] = 1;
            spriteBuffer[seg16 + 7] = lapTarget;
            spriteBuffer[seg16 + 4] = visible;
            showLoadingProgress(slot, slotCount, 160);
            // Multiplying by 256 and shifting right by 8 returns the same value while the product
            // does not overflow.
            mapScale =
                trackTable[trackBase + 30] * 256
                    >> 8;
            mapOriginX =
                trackTable[trackBase + 28] * 256
                    >> 8;
            mapOriginY =
                trackTable[trackBase + 29] * 256
                    >> 8;
            iconSprite =
                addTypedObject(spriteBuffer,
                    trackTable[trackBase + 3], 917761, 1);
            spriteBuffer[iconSprite + 1] = 4;
            spriteBuffer[iconSprite + 2] =
                canvasHeight
                    - spriteBuffer[iconSprite + 11] - 4;
            scrollLimit =
                addTypedObject(spriteBuffer, 151, 917761, 1);
            spriteBuffer[scrollLimit + 5] = iconSprite;
            spriteBuffer[scrollLimit + 1] = mapOriginX;
            spriteBuffer[scrollLimit + 2] = mapOriginY;
            // The arrow is a copy of the scroll item and shares its place and parent.
            arrowSprite = copyItem(spriteBuffer, spriteBuffer, scrollLimit);
            placeSprite =
                addTypedObject(spriteBuffer, 161, 917761, 0);
            spriteBuffer[placeSprite + 1] = 4;
            spriteBuffer[placeSprite + 2] = 4;
            spriteBuffer[placeSprite + 7] = lastDelta;
            showLoadingProgress(slot, slotCount, 192);
            speedometerSprite =
                addTypedObject(spriteBuffer, 431, 917761, 1);
            spriteBuffer[speedometerSprite + 1] =
                canvasWidth
                    - spriteBuffer[speedometerSprite + 10] - 4;
            spriteBuffer[speedometerSprite + 2] =
                canvasHeight
                    - spriteBuffer[speedometerSprite + 11] - 4;
            gearSprite =
                addTypedObject(spriteBuffer, 421, 917761, 1);
            spriteBuffer[gearSprite + 5] = speedometerSprite;
            spriteBuffer[gearSprite + 1] = 19;
            spriteBuffer[gearSprite + 2] = 77;
            speedBarSprite =
                addSimpleItem(spriteBuffer, 27, 2, 0, 6, 68, 6153228, 1);
            spriteBuffer[speedBarSprite + 5] = speedometerSprite;
            targetGearSprite =
                copyItem(spriteBuffer, spriteBuffer, panelSprite);
            spriteBuffer[targetGearSprite + 5] = speedometerSprite;
            spriteBuffer[targetGearSprite + 1] =
                19 - spriteBuffer[targetGearSprite + 10] - 2;
            spriteBuffer[targetGearSprite + 2] = 77;
            startLightsSprite =
                addTypedObject(spriteBuffer, 241, 917761, 0);
            // Both banners start one full width off the left edge, centered vertically, so they
            // can slide in.
            spriteBuffer[startLightsSprite + 1] =
                -spriteBuffer[startLightsSprite + 10];
            spriteBuffer[startLightsSprite + 2] =
                canvasHeight
                    - spriteBuffer[startLightsSprite + 11] >> 1;
            finishBannerSprite =
                addTypedObject(spriteBuffer, 251, 917761, 0);
            spriteBuffer[finishBannerSprite + 1] =
                -spriteBuffer[finishBannerSprite + 10];
            spriteBuffer[finishBannerSprite + 2] =
                canvasHeight
                    - spriteBuffer[finishBannerSprite + 11] >> 1;
            sharpTurnSprite =
                addTextItem(
                    spriteBuffer,
                    canvasWidth >> 1,
                    canvasHeight / 3,
                    0,
                    236,
                    16711680,
                    17,
                    0);
            sharpTurnBlink = 0;
        }
        showLoadingProgress(slot, slotCount, 256);
        // Clears the loading screen once the scene is complete.
        activeBuffer = null;
        releaseObjectList(drawList, 0, false);
        resetState();
        setOrigin(canvasWidth >> 1, canvasHeight - 87);
        setPosition(cameraScrollX, -2048, -cameraScrollY);
        // The start row is the camera's depth in units of 8192. posZ is that row snapped back to a
        // multiple of 8192, and the countdown starts at twice the row.
        roadStep = -cameraScrollY >> 13;
        roadSegment = 0;
        curveIndex = roadStep << 1;
        posX = 0;
        posY = 0;
        posZ = roadStep << 13;
        roadHeading = 0;
        roadPitch = 0;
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
                        spriteBuffer[placeSprite + 4] = 1;
                        break;
                    case 4:
                        setPendingSession(-1);
                        preparePlayer(246);
                        break guard;
                    case 5:
                        dashSprite = addLinkedObject(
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
            hudPanelBottom = spriteBuffer[hudPanelSprite + 2]
                + spriteBuffer[hudPanelSprite + 11] << 8;
        } else {
            hudPanelBottom = 0;
        }
        // Collects garbage before the first frame so the loading objects are freed before play
        // starts.
        GameMidlet.collectGarbage();
        renderFrame();
        activeBuffer = spriteBuffer;
        scenePhase = 1;
        resetTiming();
        switch (kind) {
            case 4:
            case 5:
            case 6:
                setPendingSession(-1);
                break;
            default:
                // Only racing kinds below 4 queue command 8 on start.
                setPendingSession(8);
                break;
        }
    }

    /**
     * Tears the race down, showing the loading screen while the stage data and sprites are freed.
     */
    private void resetStage() {
        setPendingSession(-1);
        reloadSounds();
        skipPaint = false;
        releaseObjectList(drawList, 0, false);
        addSimpleItem(drawList, 0, 0, 0, canvasWidth, canvasHeight, 0, 1);
        addTextItem(drawList, canvasWidth >> 1, canvasHeight - lineHeight >> 1, 0, 204, 16777215, 17, 1);
        activeBuffer = drawList;
        releaseStageData();
        releaseSceneData();
        refreshIfReady();
        scenePhase = 3;
        lapRecording = null;
        lapRecordingLength = 0;
        particleDelay = null;
        particleRespawnY = null;
        particleSpeed = null;
        releaseResources();
        releaseObjectList(spriteBuffer, 0, false);
        // Flag 0x40 in config[5] swaps state 101 for 111, both for the background and for each HUD
        // entry equal to 101.
        if ((config[5] & 0x40) != 0) {
            backdropFrame = 111;
        } else {
            backdropFrame = 101;
        }
        for (int i1 = 0; i1 < menuFrames.length; i1++) {
            if ((config[5] & 0x40) != 0 && menuFrames[i1] == 101) {
                acquireFrame(111);
            } else {
                acquireFrame(menuFrames[i1]);
            }
        }
        System.gc();
        activeBuffer = null;
        resetTiming();
    }

    /**
     * Advances every AI car one tick: follows the track segment list, steers toward hit-box
     * targets, avoids other cars, then moves along a unit direction scaled by speed. Any exception
     * ends the tick silently for all remaining cars.
     */
    private void updateCars() {
        int steered = 0;
        int turnRate = 0;
        int heading = 0;
        try {
            // Shift applied to random speed and lateral jitter, so a larger config[52] means less
            // variation between cars.
            int shiftBits = config[52];
            if (resultsForced) {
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
                    if (carStates[carOffset + 20] < 0 || carStates[carOffset + 19] >> 1 == aiTargets[carStates[carOffset + 20]]) {
                        if (carStates[carOffset + 20] < 0) {
                            carStates[carOffset + 20] = 0;
                        }
                        // aiTargets holds triples, so the index steps by 3 and wraps by the array
                        // length to stay on a triple boundary.
                        carStates[carOffset + 20] += 3;
                        if (carStates[carOffset + 20] >= aiTargets.length) {
                            carStates[carOffset + 20] -= aiTargets.length;
                        }
                        // Only a target still ahead gets a lateral rate; gap is in halved curve
                        // steps, so slot 15 is the lateral change per step. For example, a span of
                        // 600 over a gap of 30 gives 20 per step.
                        if (aiTargets[carStates[carOffset + 20]] > carStates[carOffset + 19] >> 1) {
                            int gap = aiTargets[carStates[carOffset + 20]] - (carStates[carOffset + 19] >> 1);
                            int span = aiTargets[carStates[carOffset + 20] + 1] - carStates[carOffset + 4];
                            carStates[carOffset + 15] = span / gap;
                            carStates[carOffset + 16] = aiTargets[carStates[carOffset + 20] + 2] - (GameMidlet.nextRandom(512 + (carOffset << 4)) >> shiftBits);
                            int timeLeft;
                            // A car that has used more than three fewer frames than the reference
                            // time is ahead, so its target speed drops, but never below 1024.
                            if ((timeLeft = playerProgress - carStates[carOffset + 22] + 3) < 0) {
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
                        carProgress[1 + carOffset / 23] = carStates[carOffset + 22];
                        progressTimes[1 + carOffset / 23] = frameCounter;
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
                                carProgress[1 + carOffset / 23] = carStates[carOffset + 22] + 2;
                                progressTimes[1 + carOffset / 23] = frameCounter;
                                playSound(1, 246);
                            }
                        }
                    }
                    if (config[1] != 5) {
                        int dxRel = carStates[carOffset + 0] - cameraX;
                        int dzRel = carStates[carOffset + 2] - camZ;
                        int range = carStates[carOffset + 11] - playerSpeed;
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
                                    int otherLateral;
                                    int targetLateral;
                                    // Near an edge the car passes on the inner side; otherwise the
                                    // side is chosen at random. The result is clamped to ±5376.
                                    if ((otherLateral = carStates[idx + 4]) > 4096) {
                                        targetLateral = otherLateral - 768;
                                    } else if (otherLateral < -4096) {
                                        targetLateral = otherLateral + 768;
                                    } else if (GameMidlet.nextRandom(1) == 1) {
                                        targetLateral = otherLateral - 768;
                                    } else {
                                        targetLateral = otherLateral + 768;
                                    }
                                    if (targetLateral > 5376) {
                                        targetLateral = 5376;
                                    } else if (targetLateral < -5376) {
                                        targetLateral = -5376;
                                    }
                                    int steerSpan;
                                    // Steering is skipped when one step or fewer remain, which
                                    // also avoids dividing by zero or by one.
                                    if ((steerSpan = aiTargets[carStates[carOffset + 20]] - (carStates[carOffset + 19] >> 1)) > 1) {
                                        int steerDelta = targetLateral - carStates[carOffset + 4];
                                        carStates[carOffset + 15] = steerDelta / steerSpan;
                                    }
                                    break;
                                }
                                idx += 23;
                            }
                        } else {
                            int ownLateral;
                            int edgeTarget;
                            if ((ownLateral = carStates[carOffset + 4]) > 4096) {
                                edgeTarget = -4096;
                            } else if (ownLateral < -4096) {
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
                            if ((edgeSpan = aiTargets[carStates[carOffset + 20]] - (carStates[carOffset + 19] >> 1)) > 1) {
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
                        worldSprites[sliceOffset + 4] = -1;
                    } else if (turnRate > 256) {
                        worldSprites[sliceOffset + 4] = 1;
                    } else {
                        worldSprites[sliceOffset + 4] = 0;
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
    private void restartReplay() {
        replayPosition = 0;
        if (bestRecordBuffer != null && replayPosition < replayLength) {
            initCarState(0, 0, 0, 0, 0);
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
        if (lapIndex != 1 && bestRecordBuffer != null && replayPosition < replayLength) {
            // A z of zero forces the first record to load at once; otherwise the ghost waits until
            // the time reaches the record time.
            if (carStates[2] == 0 || time >= bestRecordBuffer[replayPosition + 0]) {
                replayPosition += 4;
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
                        // replayPosition < replayLength check fails.
                        replayPosition = Integer.MAX_VALUE;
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
                carStates[4] = bestRecordBuffer[replayPosition + 1];
                carStates[8] = carStates[5] - (cosv * carStates[4] >> 8) + (sinv * bestRecordBuffer[replayPosition + 2] >> 8);
                carStates[10] = carStates[6] - (sinv * carStates[4] >> 8) - (cosv * bestRecordBuffer[replayPosition + 2] >> 8);
                int dx = carStates[8] - carStates[0];
                int dy = carStates[9] - carStates[1];
                int dz = carStates[10] - carStates[2];
                int steps;
                // Keeps the divisor at least 1, so a late record jumps there in a single step.
                if ((steps = bestRecordBuffer[replayPosition + 0] - time) < 1) {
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
     * Formats milliseconds as m:ss.cc, the last field in hundredths. For example, 83456 gives
     * "1:23.45". Zero, negative values and values of 999999 or more give "--".
     */
    private static String formatTime(int millis) {
        if (millis < 999999 && millis > 0) {
            int minutes = millis / 60000;
            int rest;
            int seconds = (rest = millis - minutes * 60000) / 1000;
            int restMillis;
            int hundredths = (restMillis = rest - seconds * 1000) / 10;
            String s = new StringBuffer().append("").append(minutes).toString();
            String s1 = new StringBuffer().append(s).append(":").toString();
            if (seconds < 10) {
                s1 = new StringBuffer().append(s1).append("0").toString();
            }
            String s2 = new StringBuffer().append(s1).append(seconds).toString();
            String s3 = new StringBuffer().append(s2).append(".").toString();
            if (hundredths < 10) {
                s3 = new StringBuffer().append(s3).append("0").toString();
            }
            return new StringBuffer().append(s3).append(hundredths).toString();
        }
        return "--";
    }

    /**
     * Unpacks three 8-bit characters from the low 24 bits, high byte first. Non-positive codes
     * show "---".
     */
    private static String formatName(int code) {
        if (code <= 0) {
            return "---";
        }
        String s = new String();
        String s1 = new StringBuffer().append(s).append((char) (code >> 16 & 0xff)).toString();
        String s2 = new StringBuffer().append(s1).append((char) (code >> 8 & 0xff)).toString();
        return new StringBuffer().append(s2).append((char) (code >> 0 & 0xff)).toString();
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
        // The shift binds looser than the addition, so this reserves (13 + replayLength) * 4 bytes:
        // 12 record ints, the count, and the records.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(13 + replayLength << 2);
        DataOutputStream data = new DataOutputStream(bytes);
        // Nothing is stored when no records table exists, and the recording is left in place.
        if (trackRecords == null) {
            return;
        }
        try {
            for (int i = 0; i < 12; i++) {
                data.writeInt(trackRecords[i]);
            }
            data.writeInt(replayLength);
            for (int i = 0; i < replayLength; i++) {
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
        trackRecords = null;
        trackRecords = new int[12];
        try {
            // Slots are offset by 3 so that replays do not share indices with saved states. A
            // missing record fails here and falls back to the defaults below.
            bytes = new ByteArrayInputStream(midlet.getIndexedBytes(3 + slot));
            data = new DataInputStream(bytes);
            int i = 0;
            while (i < 12) {
                trackRecords[i] = data.readInt();
                i++;
                count++;
            }
            int recordCount;
            bestRecordBuffer = new int[recordCount = data.readInt()];
            for (int j = 0; j < recordCount; j++) {
                bestRecordBuffer[j] = data.readInt();
            }
            replayLength = recordCount;
        } catch (Exception ex) {
        }
        try {
            data.close();
            bytes.close();
        } catch (Exception ex) {
        }
        // Default records are used only when the records block was short; a truncated record list
        // leaves bestRecordBuffer partly zero and replayLength unchanged.
        if (count < 12) {
            trackRecords = GameMidlet.readIntArray(232);
        }
    }

    private void startSoundQuestion() {
        config[2] = 0;
        config[3] = 1;
        config[0] = 6;
        config[1] = 5;
        showOptions();
        setPhaseIdle();
        beginSession(2);
    }

    private void startEndingScene() {
        config[2] = 0;
        config[3] = 1;
        config[0] = 7;
        config[1] = 6;
        showOptions();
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
                // The preset line-up is written only during a race of kind 1 or 2, and then
                // falls through so that the same condition also ends the session with state 6.
                if (raceInProgress && (config[1] == 1 || config[1] == 2)) {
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
                if (raceInProgress && (config[1] == 1 || config[1] == 2)) {
                    resultsForced = true;
                    racePhase = 6;
                }
                break;
            default:
                break;
        }
    }

    private void beginSession(int session) {
        if (session == 1 && !raceInProgress) {
            setPendingSession(-1);
        }
        resetHistoryTo(session);
        frameOverrun = 0L;
        resetFrameTime();
    }

    public final void showNotify() {
        frameOverrun = 0L;
        resetFrameTime();
        resumeGame();
    }

    private synchronized int dispatchInput(int code, int arg, boolean pressed) {
        // Codes 200 and 164 clear the input history before they are queued.
        if (code == 200 || code == 164) {
            clearHistory();
        }
        return pushScreen(code, arg, pressed);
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
        soundOption = -1;
        musicOption = -1;
        vibrationOption = -1;
        backlightOption = -1;
        lastSoundTime = 0L;
        bufferSize = 0;
        frameOverrun = 0L;
        slotNames = new int[]{0, 0, 0};
        lines = new Vector();
        bgColor2 = 15790335;
        menuStyle = 0;
        contentRoot = -1;
        enteredName = 0;
        labelColumnX = 0;
        valueColumnX = 0;
        prepareResources(midlet);
    }

    // Every player drops back to realized, so the reload in reloadSounds prefetches and counts it
    // again.
    private void resetSoundState() {
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                    players[i].deallocate();
                } catch (Exception e) {}
            }
        }
        activePlayers = 0;
    }

    // A screen wider than the layout's fixed height.
    private boolean isWideScreen() {
        return canvasWidth > canvasHeight;
    }

    // Closes the dialog that openDialog opened: the history entry it saved is dropped and the
    // dialog phase ends.
    private void closeDialog() {
        if (historyTop > 0) {
            historyTop--;
        }
        setPhaseIdle();
    }

    // Frees the cached sound data, players and streams, so the new race has room for the ghost
    // recording; each sound is loaded again when it is next played.
    private void releaseBuffers() {
        for (int i = playerCount - 1; i >= 0; i--) {
            if (soundIds[i] > 0) {
                releasePlayer(soundIds[i]);
            }
        }
    }

    // Drops the per-race lap tables that buildScene makes.
    private void releaseStageData() {
        carProgress = null;
        progressTimes = null;
    }
}
