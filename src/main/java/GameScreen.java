import java.io.ByteArrayInputStream;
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
import javax.microedition.media.Controllable;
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
   boolean paused;
   int layoutMode = 7;
   int delay = 7;
   boolean hasStarted;
   public static int cursorColor;
   public static int cellWidth;
   public static int cellHeight;
   public static int cursorBaseY;
   public static int bestRank;
   public static int buttonY;
   static int cursor;
   static int cursorFrame;
   private int[] keyTable = new int[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35};
   Command backCommand;
   Command backCommand2;
   public int mode2;
   public int pendingCommandB;
   public int fireKey;
   public int downCommand;
   String[] labels;
   public boolean[] flags2;
   private int keyBuffer;
   private int[] keyCodes;
   private int keyCount;
   private List menuList;
   static boolean finished = false;
   static boolean musicMuted = false;
   static boolean musicPlaying = false;
   long deadline;
   long elapsedTime;
   public static boolean isForeground;
   static long heldKeys;
   static long lastPlayStamp;
   int cursor2;
   private Alert alert;
   static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
   static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
   Player[] players;
   InputStream[] streams;
   int[] animFrames;
   short[] offsets;
   short[] levelData;
   boolean[] enabled;
   int playerCapacity;
   int playerCount;
   int maxActivePlayers;
   int activePlayers;
   int bufferLimit;
   int bufferedBytes;
   boolean pauseFlag;
   int loopsRemaining;
   long lastSoundTime;
   static boolean musicDisabled = false;
   public int renderPhase;
   public int[] actionTable;
   public static int[] colorTable;
   public static int historyTop;
   public static int currentAction;
   public static int actionArg;
   public int levelIndex;
   public int leftIcon;
   public int lapCount;
   public int carIndex;
   public int gridSize;
   static int activeIndex = -1;
   static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
           8, 3, 0, 0, 0};
   static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   static final byte[] pngTransChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
   static Font font;
   int canvasWidth;
   int canvasHeight;
   static int frameCount;
   static Image[][] imageBanks;
   static int[][] imageOffsets;
   static int[] frameTable;
   static int flags;
   static boolean dirty;
   static int curSprite;
   static int curSpriteY;
   static int clipMax;
   static int clipMargin;
   static int carSpeed;
   static int trackWidth;
   static int carSteer;
   public static boolean needsRefresh;
   static int sfxVolume;
   static int musicVolume;
   static int speedLimit;
   static int turnLimit;
   static int gripLevel;
   static int slipLevel;
   static int[] auxTable;
   static int tireWear;
   static int colorId;
   static int[] hitBoxes;
   static byte[] trackData;
   static byte[] curveData;
   static int segmentIndex;
   static int[] objectData;
   static int[] modelData;
   static int[] digitGlyphs;
   static int[] linkedList;
   static int[] listNext;
   static int[] listPrev;
   static int objectListSize;
   static int linkedListSize;
   static int hitType;
   static int hitX;
   static int hitIndex;
   static int hitY;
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
   static int camAngleX;
   static int camAngleY;
   static int centerLine;
   static int baseHeight;
   static int displayWidth;
   static int displayHeight;
   static int lastEffect;
   static int lastSpriteA;
   static int lastSpriteB;
   int bufferSize;
   boolean helpVisible;
   static boolean isLoaded = false;
   static boolean hasWon = false;
   static boolean creditsShown = false;
   long creditsTimer;
   static int[] creditsOffsets;
   static int horizonScale = 262144;
   static int cameraDepth = 327680;
   public int cameraHeight;
   static int[] hudColorsA;
   static int[] gearRatios;
   static int[] dragTable;
   static int[] frictionTable;
   static int[] hudColorsE;
   static int[] hudColorsF;
   static int[] curveTable;
   static int[] config;
   static int[] hudColorsI;
   static int[] hudColorsJ;
   static int bgColor;
   static final int[] hudLayout = {3, 321, 3, 4, 326, 3, 6, 335, 3, 7, 339, 3, 8, 343, 3};
   int[] hudPositions;
   static final int[] hudWidths = {3, 5, 8};
   static final int[] gearIndexLookup = {8, 5, 2};
   static final int[] hudScales = {204800, 262144, 294912};
   static final int[] hudShifts = {255, 0, -255};
   static int[] activeBuffer;
   static int[] spriteBuffer;
   static int[] drawList;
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
   static int checkpointCount;
   static int[] itemList;
   static int[] bestRecordBuffer;
   static int itemCount;
   static int rankShake;
   static int rankPulse;
   static int[] rankIconsA;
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
   static int lastSlot = 0;
   static int cursorRow;
   static int finishSprite;
   static int menuPress;
   static int[] layoutTable;
   static int marginTop;
   static int marginLeft;
   static int marginRight;
   static int frameTime;
   static int brakeForce;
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
   static int cameraScrollX;
   static int cameraScrollY;
   static int menuIndexD;
   static final int[] hitTimeLimits = {8, 8, 256, 4, 8, 6};
   static int frameCounter2 = 0;
   static int[] carStates;
   static int dataCursorA;
   static int dataCursorB;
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
   static int dataCountA;
   static int dataCountB;
   static int dataCountC;

   static {
      String[] locales = {"EN", "FR", "IT", "DE", "ES"};
      String[] resourceNames = {"title", "menu", "results", "podium", "countdown", "go", "crashbig", "crashsmall", "finish",
              "record", "overtake", "win", "skid", "offroad"};
      int[] codes = {236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, -1, 248};
      carStates = new int[115];
      dataCursorA = 0;
      dataCursorB = 0;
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
         this.drawFrame(this.graphics);
         this.flushGraphics();
      } catch (Exception e) {
         this.graphics = this.getGraphics();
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
         // Vibration happens only when midlet.mode is on. setOption sets it from the fireKey
         // option.
         if(this.midlet.mode) {
            Display.getDisplay(this.midlet).vibrate((int)duration);
         }
      } catch (Exception e) {
         ;
      }

   }

   private void initGame(GameMidlet owner) {
      this.attach(owner);
      cellWidth = this.getWidth() / 3;
      cellHeight = 275;
      cursorBaseY = this.getWidth() / 3;
      bestRank = 10;
      cursorColor = 120763;
      buttonY = 93021;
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
    * flags2 gets one slot plus one per label, so it is never empty.
    */
   private int initMenuState() {
      int count = 0;
      count++;
      this.mode2 = 0;
      if(this.labels != null) {
         count = 1 + this.labels.length;
      }

      this.flags2 = new boolean[count];
      return count;
   }

   private void loadOptions() {
      String stored;
      // With no saved "cfg" value, the default turns the first four options on.
      if((stored = this.midlet.getString("cfg")) == null) {
         stored = "1111";
      }

      // A '1' character turns an option on. A stored string shorter than flags2 leaves the
      // remaining options false, and extra characters are ignored.
      for(int index = 0; index < Math.min(stored.length(), this.flags2.length); ++index) {
         this.flags2[index] = stored.charAt(index) == 49;
      }

      this.applyOptions(this.flags2);
   }

   final void saveOptions() {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < this.flags2.length; ++index) {
         buffer.append(this.flags2[index]?'1':'0');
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
      this.flags2[index] = value;
      if(index == this.mode2) {
         this.midlet.soundOn = value;
         if(value && this.pendingCommandB != -1 && this.midlet.modified) {
            this.selectItem(this.pendingCommandB, false);
         }

         if(!value) {
            this.stopAllPlayers();
            return;
         }
      } else if(index == this.pendingCommandB) {
         this.midlet.modified = value;
         if(value && this.mode2 != -1 && this.midlet.soundOn) {
            this.selectItem(this.mode2, false);
         }

         if(!value) {
            this.stopAllPlayers();
            return;
         }
      } else if(index == this.fireKey) {
         this.midlet.mode = value;
      }

   }

   private boolean isOptionSet(int index) {
      return this.flags2[index];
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
    * Background thread. Each time startMainLoop sets musicMuted while no frame loop is asked to
    * stop, it clears the flag and runs processPending once.
    */
   public final void run() {
      while(!finished) {
         if(musicMuted && !musicPlaying) {
            musicMuted = false;
            this.processPending();
         } else {
            musicPlaying = false;

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   private void updateLoop() {
      if(this.layoutMode != 9) {
         if(this.layoutMode ==  7) {
            if(!this.paused) {
               System.gc();
               this.initRenderer();
               System.gc();

               try {
                  this.loadLevelData();
                  this.paused = true;
               } catch (Exception e) {
                  ;
               }

               if(this.backCommand2 != null) {
                  this.addCommand(this.backCommand2);
               }
            }
         } else if(this.layoutMode ==  2) {
            // A cursor2 of 2 means the game was hidden while in mode 2. The first pass after
            // return either starts session 8 or clears running.
            if(this.cursor2 == 2) {
               this.cursor2 = -1;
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

      // requestUpdate sets musicPlaying, which ends this loop after the current frame.
      boolean keepRunning = !musicPlaying;
      while(keepRunning) {
         keepRunning = !musicPlaying;
         long now = System.currentTimeMillis();
         // Elapsed time is cut to int before use. deadline adds up all elapsed frame time.
         long delta = (long)((int)(now - this.elapsedTime));
         this.elapsedTime = now;
         this.deadline += delta;

         try {
            this.stepFrame(delta);
         } catch (Exception e) {
            break;
         }

         this.renderTick();

         try {
            if(this.frameDelay > 0) {
               // Sleeps for what remains of frameDelay after this frame's work, but never less
               // than 5 ms. With frameDelay 0 the thread only yields.
               Thread.sleep(Math.max(5L, (long)this.frameDelay - (System.currentTimeMillis() - now)));
            } else {
               Thread.yield();
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   private void refreshFrame(int frame) {
      this.renderTick();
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
    * delay keeps the mode being left. Sound in cases 1 and 8 plays only when that mode was not 7.
    */
   private void changeState(int newState) {
      this.delay = this.layoutMode;
      requestUpdate();
      lastPlayStamp = 0L;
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
         if(this.delay !=  7) {
            this.playSound(0, 160);
         }

         this.applyHomeMode();
         this.returnToMain();
         break;
      case 2:
         this.stopAndReset();
         if(!this.hasStarted && !canResume()) {
            this.loadAssets();
         }

         this.delay = 8;
         this.hasStarted = true;
         this.layoutMode = newState;
         this.startMainLoop();
         break;
      case 4:
         this.setupStartMenu();
         break;
      case 5:
         this.setupScoreMenu();
         break;
      case 6:
         this.resetLayout();
         break;
      // Falls through into case 7 on purpose, so the canvas is shown and the loop started.
      case 9:
         try {
            loadImage(-1);
         } catch (Exception e) {
            ;
         }

         this.layoutMode = newState;
         this.renderTick();
      case 7:
         this.showScreen(this);
         this.startMainLoop();
         break;
      default:
         break;
      }

      // Set last so every case, including those that return early through helpers, ends in
      // newState.
      this.layoutMode = newState;
   }

   private void onKeyEffect(long keys) {
      this.dispatchKey(keys);
   }

   private void checkKeyState(long keys) {
      if(this.layoutMode ==  7) {
         if(this.paused) {
            this.beginSession(1);
         }
      } else if(this.layoutMode ==  2 && ((keys & 16384L) > 0L || (keys & 8192L) > 0L)) {
         this.beginSession(8);
      }

   }

   private static long getPendingKeys() {
      return heldKeys;
   }

   private static long takePressedKeys() {
      long pressed = lastPlayStamp;
      lastPlayStamp = 0L;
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
      case 35:
         digit = 11;
         break;
      case 42:
         digit = 10;
         break;
      case 48:
         digit = 0;
         break;
      case 49:
         digit = 1;
         break;
      case 50:
         digit = 2;
         break;
      case 51:
         digit = 3;
         break;
      case 52:
         digit = 4;
         break;
      case 53:
         digit = 5;
         break;
      case 54:
         digit = 6;
         break;
      case 55:
         digit = 7;
         break;
      case 56:
         digit = 8;
         break;
      case 57:
         digit = 9;
         break;
      default:
         this.keyBuffer = 0;
      }

      // Typed keys are collected as hex digits and matched against the known key codes.
      this.keyBuffer = this.keyBuffer << 4 | digit;
      int code = this.keyBuffer & ~0;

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
      // lastPlayStamp gathers presses until takePressedKeys reads and clears it. heldKeys keeps a
      // bit set until the key is released.
      lastPlayStamp |= (long)mask;
      heldKeys |= (long)mask;
      if(mask != 0) {
         this.onKeyEffect((long)mask);
      }

   }

   public final void keyReleased(int keyCode) {
      int mask = this.keyMask(keyCode);
      heldKeys &= (long)(~mask);
   }

   public static void clearKeys(int mask) {
      heldKeys &= (long)(~mask);
   }

   private void startMainLoop() {
      // The thread is created once and only while the canvas is visible. Later calls just set
      // musicMuted again.
      if(isForeground) {
         musicMuted = true;
         if(gameThread == null && !iniLoaded) {
            gameThread = new Thread(this);
            gameThread.setPriority(1);
            gameThread.start();
         }
      }

   }

   public final void repaintState() {
      this.beginSession(this.delay);
   }

   public static void requestUpdate() {
      musicPlaying = true;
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
    * is saved in cursor2 for updateLoop to check on return.
    */
   public final void hideNotify() {
      clearKeys(16777215);
      if(isForeground) {
         isForeground = false;
         requestUpdate();
         this.stopAndReset();
         this.cursor2 = this.layoutMode;
      }

   }

   private String getLabel(int id) {
      return this.midlet.lookupString(id);
   }

   private void resetToMenu() {
      this.hasStarted = false;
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
            this.flags2[0] = false;
            this.applyOptions(this.flags2);
         }

         this.notifyAll();
      } else if(displayable != this.alert) {
         // The back commands are handled as a press of the key with bit 16384.
         if(command == this.backCommand || command == this.backCommand2) {
            this.dispatchKey(16384L);
         }

      }
   }

   private void initWithMidlet(GameMidlet owner) {
      this.initGame(owner);
      this.midlet = owner;
      this.resizePlayerSlots(5);
      this.maxActivePlayers = 1;
      this.pauseFlag = false;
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

         // Channel 0 plays only when midlet.modified is set. Channel 1 and above play only when
         // midlet.soundOn is set. Negative channels need either flag.
         if((channel !=  0 || this.midlet.modified) && (channel < 1 || this.midlet.soundOn) && (this.midlet.modified || this.midlet.soundOn)) {
            try {
               // Stopping everything first also resets loopsRemaining, so the loop count set below
               // belongs to this sound alone.
               this.stopAndReset();
               int slot = this.preparePlayer(soundId);
               // When release is true, playerUpdate frees this slot once its loops end. Otherwise
               // the slot and its buffered data stay cached for reuse.
               this.enabled[slot] = release;
               this.loopsRemaining = loops;
               this.players[slot].setLoopCount(loops);
               // Volume 100 leaves the player at its current level. The control lookup is skipped
               // because not every player exposes a VolumeControl.
               if(volume < 100) {
                  try {
                     ((VolumeControl)((Controllable)this.players[slot]).getControl("VolumeControl")).setLevel(volume);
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
               ++this.levelData[slot];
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

         if(index < this.playerCount && this.enabled[index]) {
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

            this.enabled[index] = false;
            this.releasePlayer(this.offsets[index]);
         }

      }
   }

   /**
    * Returns the slot holding soundId, loading and creating its player if needed. The byte data
    * stays cached in streams[slot] between plays.
    */
   private int preparePlayer(int soundId) throws MediaException, IOException {
      int slot;
      if((slot = this.indexOfPlayerId(soundId)) == -1) {
         slot = this.allocatePlayerSlot();
         this.offsets[slot] = (short)soundId;
         this.levelData[slot] = 0;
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
         this.animFrames[slot] = format;
      }

      // The shared stream is rewound so a newly created player reads the data from its first byte.
      this.streams[slot].reset();
      if(this.players[slot] == null) {
         this.players[slot] = Manager.createPlayer(this.streams[slot], mimeTypes[this.animFrames[slot]]);
         this.players[slot].addPlayerListener(this);
      }

      this.prefetchPlayer(slot);
      return slot;
   }

   /**
    * Frees the slot holding soundId. playerCount shrinks only when that slot is the last one, so
    * gaps in the middle remain until reused.
    */
   private void releasePlayer(int soundId) {
      int slot;
      if((slot = this.indexOfPlayerId(soundId)) != -1) {
         try {
            this.closePlayer(slot, false);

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

            this.offsets[slot] = 0;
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
      boolean[] oldEnabled = this.enabled;
      short[] oldOffsets = this.offsets;
      short[] oldLevelData = this.levelData;
      InputStream[] oldStreams = this.streams;
      int[] oldFormats = this.animFrames;
      this.players = new Player[capacity];
      this.offsets = new short[capacity];
      this.enabled = new boolean[capacity];
      this.levelData = new short[capacity];
      this.streams = new InputStream[capacity];
      this.animFrames = new int[capacity];
      if(oldPlayers != null) {
         System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
         System.arraycopy(oldEnabled, 0, this.enabled, 0, this.playerCount);
         System.arraycopy(oldOffsets, 0, this.offsets, 0, this.playerCount);
         System.arraycopy(oldLevelData, 0, this.levelData, 0, this.playerCount);
         System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
         System.arraycopy(oldFormats, 0, this.animFrames, 0, this.playerCount);
      }

      this.playerCapacity = capacity;
   }
}
