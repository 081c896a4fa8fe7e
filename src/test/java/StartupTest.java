/*
 * Checks that the splash screen is shown first, then replaced by the game canvas, and that the
 * game thread then starts.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartupTest {
    @Test
    public void splashHandsOverToTheGameCanvas() {
        GameHarness.start();
        GameHarness.await("the splash", () -> GameHarness.current() instanceof SplashCanvas, 5000);
        GameHarness.await("the game canvas", () -> UfoGameCanvas.instance != null
                && GameHarness.current() == UfoGameCanvas.instance, 15000);
        // The splash keeps a reference to the running MIDlet.
        assertSame(UfoMIDlet.instance, SplashCanvas.midlet);
        // showSplash, called once the canvas is shown, starts the game thread
        GameHarness.await("the game thread", () -> UfoGameCanvas.instance.running, 5000);
    }
}
