import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts App once per JVM under MicroEmulator's headless host and drives it as the host does.
 */
final class Game
{
    static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "App"});
        waitFor(() -> GameCanvas.screenState == 113, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The key code the device gives for a game action. */
    static int code(final int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    static void press(final int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(final int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A game action pressed and released, then time for the game to see it. */
    static void action(final int gameAction) throws Exception {
        key(code(gameAction));
    }

    static void key(final int keyCode) throws Exception {
        holdKey(keyCode, 90);
    }

    /** Holds a game action down for the given time. */
    static void hold(final int gameAction, final long ms) throws Exception {
        holdKey(code(gameAction), ms);
    }

    /** Holds a game action down until the condition holds. */
    static void holdUntil(final int gameAction, final Check condition, final long ms) throws Exception {
        press(code(gameAction));
        try {
            waitFor(condition, ms);
        } finally {
            release(code(gameAction));
            Thread.sleep(70);
        }
    }

    static void holdKey(final int keyCode, final long ms) throws Exception {
        press(keyCode);
        Thread.sleep(ms);
        release(keyCode);
        Thread.sleep(70);
    }

    static void digits(final String keys) throws Exception {
        for (final char c : keys.toCharArray()) {
            key(c);
        }
    }

    /** The soft commands: "<" (the back command) or ">". */
    static void command(final String label) throws Exception {
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (final Object c : (Vector<?>) commands.invoke(GameCanvas.instance)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, GameCanvas.instance);
            }
        }
        Thread.sleep(150);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor(final Check condition, final long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        while (!condition.ok()) {
            assertTrue("timed out: screen " + GameCanvas.screenState + " next " + GameCanvas.nextScreen + " pending "
                + GameCanvas.pendingAction + " level " + GameCanvas.levelIndex + " keys " + GameCanvas.keysLeft + " energy "
                + GameCanvas.energy + " paused " + GameCanvas.paused, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the screen has settled on the given state. */
    static void screen(final int state) throws Exception {
        waitFor(() -> GameCanvas.screenState == state && GameCanvas.nextScreen == 0 && GameCanvas.pendingAction == 0, 15000);
        Thread.sleep(100);
    }

    /** Opens main-menu entry n with LEFT/RIGHT and FIRE. */
    static void menu(final int entry) throws Exception {
        screen(113);
        for (int i = 0; i < 7 && GameCanvas.menuSel != entry; i++) {
            action(RIGHT);
        }
        waitFor(() -> GameCanvas.menuSel == entry, 100);
        action(FIRE);
    }

    /** A new game from the main menu, on its first chapter. */
    static void newGame() throws Exception {
        if (GameCanvas.paused) {
            command("<");
        }
        if (GameCanvas.screenState != 113) {
            GameCanvas.nextScreen = 113;
        }
        menu(1);
        waitFor(() -> GameCanvas.screenState != 113 && GameCanvas.nextScreen == 0 && GameCanvas.pendingAction == 0, 15000);
        if (GameCanvas.screenState != 112) {
            // the chapter select: its first row
            Thread.sleep(100);
            action(FIRE);
            screen(112);
        }
    }

    /** Loads level n the way the game does (pending action 1003). */
    static void load(final int n) throws Exception {
        GameCanvas.levelIndex = n;
        GameCanvas.nextScreen = 1003;
        waitFor(() -> GameCanvas.pendingAction == 1003, 5000);
        screen(112);
    }

    static int x() throws Exception {
        return get("playerX");
    }

    static int y() throws Exception {
        return get("playerY");
    }

    /** Puts the player, and the view, at x on the same level. */
    static void moveTo(final int x) throws Exception {
        synchronized (GameCanvas.instance) {
            call("setPlayerX", x);
            set("cameraX", Math.max(0, x - 32));
        }
        tick(2);
    }

    static int ticks() throws Exception {
        return get("frameCounter");
    }

    /** Waits for n game ticks. */
    static void tick(final int n) throws Exception {
        final int end = ticks() + n;
        waitFor(() -> ticks() >= end, 60L * n + 5000);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(final String name) throws Exception {
        final Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    /** Sets a field between two frames. */
    static void set(final String name, final Object value) throws Exception {
        final Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        synchronized (GameCanvas.instance) {
            f.set(null, value);
        }
    }

    /** Calls a method of the game between two frames. */
    static Object call(final String name, final Object... args) throws Exception {
        for (final Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (GameCanvas.instance) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte[] record(final String store) throws Exception {
        final RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static boolean exists(final String store) throws Exception {
        return (Boolean) call("recordExists", store);
    }
}
