import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable
{
    private Image splash;
    public int frameDelay;
    public long totalTime;
    public long elapsed;
    public static MIDlet midlet;

    public SplashCanvas(final MIDlet mid) {
        this.frameDelay = 50;
        this.totalTime = 2000L;
        this.elapsed = 0L;
        SplashCanvas.midlet = mid;
        this.loadSplash();
        Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
    }

    // current screen, or null when nothing or the splash itself is shown
    public static Displayable getForegroundScreen() {
        return (Display.getDisplay(SplashCanvas.midlet).getCurrent() == null) ? null : ((Display.getDisplay(SplashCanvas.midlet).getCurrent() instanceof SplashCanvas) ? null : Display.getDisplay(SplashCanvas.midlet).getCurrent());
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Time advances only while the splash is visible, so it stays up for about totalTime ms of
     * shown frames. While the splash is hidden, the loop spins without sleeping, yielding so that it
     * sees the display show it.
     */
    public void run() {
        while (this.elapsed <= this.totalTime) {
            if (this.isShown()) {
                final long start = System.currentTimeMillis();
                this.updateFrame();
                this.repaint();
                this.serviceRepaints();
                final int took = (int)(System.currentTimeMillis() - start);
                if (took < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - took);
                    } catch (Exception ex) {}
                }
                // A frame and its sleep together make one frame period. A frame that overran
                // counts as exactly frameDelay, however long it took.
                this.elapsed += this.frameDelay;
            } else {
                Thread.yield();
            }
        }
        this.onLoopEnd();
        try {
            // This starts the game on this thread, and any exception from it is dropped.
            this.launchMidlet();
        } catch (Exception ex2) {}
    }

    private void onLoopEnd() {
    }

    public void loadSplash() {
        try {
            this.splash = Image.createImage("/minisoyo.png");
        } catch (Exception ex) {}
    }

    public void updateFrame() {
    }

    public void launchMidlet() throws Exception {
        ((UfoMIDlet)SplashCanvas.midlet).prepare();
        ((UfoMIDlet)SplashCanvas.midlet).runMainLoop();
    }

    protected void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(16777215);
        if (this.splash != null) {
            // Anchor 3 centres the image on the screen middle. Nothing is drawn if loading failed.
            g.drawImage(this.splash, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }
}
