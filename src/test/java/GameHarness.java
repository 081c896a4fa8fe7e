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

    /** A press and release, then two game ticks so the game thread sees it. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            sleep(150);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
