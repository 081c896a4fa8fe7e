import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class UfoMIDlet extends MIDlet {
    public static UfoMIDlet instance;
    public static Display display;

    public final void startApp() {
        // The phone calls startApp again to resume the paused MIDlet. Its current screen, the
        // splash or the running game, is shown again as it was.
        if (SplashCanvas.midlet != null) {
            return;
        }
        SplashCanvas sc = new SplashCanvas(this);
        sc.startThread();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        SoundManager.stop();
        notifyDestroyed();
    }

    public void prepare() {
    }

    /**
     * Runs on the splash thread. It sets the shared display and instance before the game canvas is
     * built.
     */
    public void runMainLoop() {
        if (UfoMIDlet.display == null) {
            UfoMIDlet.display = Display.getDisplay(this);
        }
        UfoMIDlet.instance = this;
        UfoGameCanvas canvas = new UfoGameCanvas();
        // keep requesting the game canvas until the display actually shows it
        while (true) {
            // setCurrent may take effect later, and getForegroundScreen reports null while the
            // splash is current, so this spins until the canvas is really shown.
            if (SplashCanvas.getForegroundScreen() == canvas) {
                canvas.showSplash();
                return;
            }
            UfoMIDlet.display.setCurrent(canvas);
        }
    }
}
