import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts UfoMIDlet in MicroEmulator's headless host, in this JVM, and sends it keys the way the
 * phone does (through the display, so they reach the current canvas).
 */
final class GameHarness {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = '*', POUND = '#';

    private GameHarness() {
    }

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "UfoMIDlet"});
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
    }

    /** A press and release, handled by the event thread, then two game ticks so the game thread sees it. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            java.util.concurrent.atomic.AtomicBoolean handled = new java.util.concurrent.atomic.AtomicBoolean();
            display().getDisplay().callSerially(() -> handled.set(true)); // runs after the key events
            await("the key handled", handled::get, 20000);
            sleep(150);
        }
    }

    static GameScreen screen() {
        return UfoGameCanvas.instance.menu;
    }

    /** The menu GameScreen shows now, compared with one of its named menus (mainMenu, confirmMenu, ...). */
    static boolean showing(String menuField) {
        GameScreen gs = UfoGameCanvas.instance == null ? null : screen();
        return gs != null && get(gs, "currentMenu") != null && get(gs, "currentMenu") == get(gs, menuField);
    }

    /** Starts the game and answers the start-up sound question, which leads to the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        await("the logo", () -> UfoGameCanvas.instance != null && UfoGameCanvas.instance.running, 10000);
        press('0'); // any key ends the logo
        await("the sound question", () -> showing("confirmMenu"), 20000);
        press(sound ? FIRE : SOFT_RIGHT);
        await("the main menu", () -> showing("mainMenu"), 5000);
    }

    /** A field of the object, or a static field where the target is a Class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
