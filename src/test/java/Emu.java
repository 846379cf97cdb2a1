import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in headless MicroEmulator, in-process and with the emulator's own MIDlet class
 * loader, and reaches the game's objects by reflection on what the emulator hands back. Keys go
 * to the screen as the emulator sends them: keyPressed, then keyReleased.
 */
class Emu {
    /**
     * Game keys come as negative codes; digit keys are sent as their characters, so '3' arrives as
     * 51.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;
    final Object screen;

    private Emu(MIDlet midlet, Object screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /** Boots the MIDlet with a record store in memory, and waits until its frame thread runs. */
    static Emu boot() throws Exception {
        // Each boot with the memory store starts with nothing stored.
        return start(null, "--rms", "memory");
    }

    /** Boots with the record store kept in files under home, so a later boot finds what it stored. */
    static Emu bootWithStore(File home) throws Exception {
        // The file store is kept under user.home, so each fresh home directory starts empty and a
        // restart on the same home reads back what was stored.
        System.setProperty("user.home", home.getPath());
        return start(null, "--rms", "file");
    }

    /** Ends the MIDlet as the host does on exit, then starts it again on the same record store. */
    Emu restart() throws Exception {
        // The old instance is passed to start so the wait skips it until the new MIDlet is
        // current.
        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        return start(midlet, "--rms", "file");
    }

    private static Emu start(MIDlet previous, String... args) throws Exception {
        // Only args[0] and args[1] are passed on. The thread is a daemon so a running emulator
        // never keeps the test JVM alive.
        Thread host = new Thread(() -> Headless.main(new String[] {args[0], args[1], "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Between two runs the emulator's own launcher is briefly the current MIDlet.
            Object screen = midlet == null || midlet == previous || !midlet.getClass().getName().equals("GameMidlet")
                    ? null : get(midlet.getClass(), "screen");
            // Waiting for gameThread as well means keys sent right after boot reach a running
            // frame loop.
            if (screen != null && get(screen.getClass(), "gameThread") != null) {
                return new Emu(midlet, screen);
            }
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static Field field(Object target, String name) throws Exception {
        // A Class target looks up a static field from that class upward. The NoSuchFieldException
        // comes from the topmost class once no class declares the name.
        for (Class type = target instanceof Class ? (Class) target : target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Object get(Object target, String name) throws Exception {
        // For a Class target the field is static and is read with no instance.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    Object get(String name) throws Exception {
        return get(screen, name);
    }

    int getInt(String name) throws Exception {
        // Casting to Number also lets byte, short and long fields read as int.
        return ((Number) get(name)).intValue();
    }

    int[] config() throws Exception {
        return (int[]) get("config");
    }

    Object call(String name, Object... args) throws Exception {
        return invoke(screen, name, args);
    }

    /** Calls a method of the MIDlet, or a static one of its class. */
    Object callMidlet(String name, Object... args) throws Exception {
        return invoke(midlet, name, args);
    }

    /**
     * Methods match by name and parameter count only, subclass first. Among overloads with the
     * same count, the first one declared wins. Static methods are found too.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A key pressed and held for the given time, as a user presses it. */
    void press(int keyCode, long holdMillis) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(holdMillis);
        call("keyReleased", keyCode);
        // The pause after release keeps the next key a separate press.
        Thread.sleep(150);
    }

    void press(int keyCode) throws Exception {
        press(keyCode, 120);
    }

    /** Keys pressed one after the other, such as a digit code. */
    void keys(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /**
     * Holds a key down until the check holds or the time is up, then for moreMillis longer, and
     * lets it go. Tells whether the check held.
     */
    boolean hold(int keyCode, long millis, long moreMillis, Check check) throws Exception {
        call("keyPressed", keyCode);
        boolean held = waitUntil(millis, check);
        Thread.sleep(moreMillis);
        call("keyReleased", keyCode);
        return held;
    }

    void waitScreen(int screen) throws Exception {
        // The message reads currentScreen once, before waiting, so it names the screen shown when
        // the wait began.
        waitFor("screen " + screen + " (at " + getInt("currentScreen") + ")", 5000, () -> getInt("currentScreen") == screen);
    }

    /** Waits for the question dialog with the given id. */
    void dialog(int id) throws Exception {
        waitFor("dialog " + id, 5000, () -> getInt("renderPhase") == 1 && getInt("currentDialog") == id);
    }

    /** Main menu -> Play -> Single race -> Choose a track: the cup list (screen 108). */
    Emu toCups() throws Exception {
        press(FIRE);
        waitScreen(0);
        keys(FIRE, DOWN, FIRE);
        waitScreen(108);
        return this;
    }

    /** Waits until a race is past its countdown. */
    void waitForRace() throws Exception {
        waitFor("the race", 20000, () -> getInt("gameState") == 2 && getInt("racePhase") == 1);
    }

    /**
     * Answers the boot sound question with the given soft key, waits for the attract demo, and
     * leaves it with a soft key for the main menu.
     */
    Emu toMainMenu(int soundAnswer) throws Exception {
        // The question is up while gameState is 2 and config[1] is 5.
        waitFor("the sound question", 20000, () -> getInt("gameState") == 2 && config()[1] == 5);
        // The question takes keys once it is drawn: the user answers again until it goes.
        waitFor("the attract demo", 20000, () -> {
            press(soundAnswer);
            // Each round presses once and gives the demo 3 s to start. waitFor repeats the rounds
            // until its 20 s run out.
            return waitUntil(3000, () -> getInt("scenePhase") == 1);
        });
        Thread.sleep(1000);
        press(RIGHT_SOFT);
        waitFor("the main menu", 15000, this::atMainMenu);
        return this;
    }

    /** The main menu: its list is built as 65536, or as 131072 when coming from a race. */
    boolean atMainMenu() throws Exception {
        return getInt("gameState") == 1 && (getInt("currentScreen") == 65536 || getInt("currentScreen") == 131072);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static boolean waitUntil(long millis, Check check) throws Exception {
        // The check runs before the first sleep. With millis at 0 or below it never runs, and the
        // result is false.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (check.holds()) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        if (!waitUntil(millis, check)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
