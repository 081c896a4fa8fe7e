/*
 * Drives the main-menu jobs with key presses and checks their effects by reading the menu screen's
 * private fields, SoundManager's statics and record 6 of the store. Record 6 holds six bytes:
 * effects, music, an unused flag, status label, effects volume and music volume. The setup stops
 * at the sound question, so the first test can answer it. The helpers move through menus
 * (chooseMain), keep a key held so it repeats (hold), and read labels from the screen's third text
 * file. Each later test relies on the options the earlier ones left, such as the volumes set in d.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Main-menu jobs, from the sound question to the exit, in one started game. The methods
 * run in name order, each from the main menu back to it; the exit ends the MIDlet, so it is
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The GameScreen that the setup found; every helper reads its fields.
     */
    private static GameScreen gs;

    @BeforeClass
    public static void startUp() {
        GameHarness.start();
        GameHarness.await("the logo", () -> UfoGameCanvas.instance != null && UfoGameCanvas.instance.running, 10000);
        GameHarness.press('0');
        GameHarness.await("the sound question", () -> GameHarness.showing("confirmMenu"), 20000);
        gs = GameHarness.screen();
    }

    private static Menu current() {
        return (Menu) GameHarness.get(gs, "currentMenu");
    }

    /**
     * Labels are compared by identity in several tests, so these must be the same String objects
     * the menus hold.
     */
    private static String text(int row) {
        return ((String[][]) GameHarness.get(gs, "texts"))[2][row];
    }

    private static void chooseMain(int row) {
        // Five UPs reach the top of the six-row main menu, because it does not wrap (b checks
        // this), so row counts from 0; for example chooseMain(3) opens the options.
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP);
        for (int i = 0; i < row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /**
     * Unlike press, the key stays down for the given time so the game can repeat its action; the
     * closing sleep lets the game thread see the release.
     */
    private static void hold(int key, long millis) {
        GameHarness.display().keyPressed(key);
        GameHarness.sleep(millis);
        GameHarness.display().keyReleased(key);
        GameHarness.sleep(150);
    }

    @Test
    public void a_soundQuestionSetsBothFlags() {
        // a fresh store gets record 6 with the defaults: effects, music, unused flag on, no
        // status label, both volumes 80
        byte[] defaults = {1, 1, 1, 0, 80, 80};
        assertArrayEquals(defaults, UfoGameCanvas.loadRecord(6));
        GameHarness.press(GameHarness.SOFT_RIGHT); // No
        assertTrue(GameHarness.showing("mainMenu"));
        assertFalse(SoundManager.sfxEnabled || SoundManager.musicEnabled);
        assertEquals(-1, SoundManager.currentSoundId);
        // Answering No sets the left soft label to text 1.
        assertEquals(text(1), GameHarness.get(gs, "leftLabel"));
        // the answer is not written
        assertArrayEquals(defaults, UfoGameCanvas.loadRecord(6));
        // Reopens the question, so the Yes branch can be checked in the same run.
        gs.openMenu(false, (byte) 0); // asked again the way startGame asks
        GameHarness.press(GameHarness.FIRE); // Yes
        assertTrue(GameHarness.showing("mainMenu"));
        assertTrue(SoundManager.sfxEnabled && SoundManager.musicEnabled);
        assertEquals(SoundManager.musicStartId, SoundManager.currentSoundId);
    }

    @Test
    public void b_mainMenuMovesWithoutWrapAndOpensItsRows() {
        Menu main = current();
        assertEquals(6, main.items.size());
        GameHarness.press(GameHarness.UP);
        // UP at the top row stays at 0.
        assertEquals(0, Menu.getSelectedIndex(main));
        for (int i = 0; i < 7; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // Seven DOWNs stop at the last row, 5, which is Exit.
        assertEquals(5, Menu.getSelectedIndex(main));
        assertSame(text(7), main.selected.label);
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.UP);
        // Four UPs go from row 5 to row 1, Tutorial.
        assertSame(text(22), main.selected.label);
        GameHarness.press(GameHarness.RIGHT); // RIGHT selects like FIRE
        assertTrue(GameHarness.showing("tutorialMenu"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("mainMenu"));
    }

    @Test
    public void c_loadWithNoSavedGameDoesNothing() {
        chooseMain(2);
        assertTrue(GameHarness.showing("slotMenu"));
        // With no saved game the slot list has a single row and no left label, and FIRE or
        // SOFT_LEFT leave it open.
        assertEquals(1, current().items.size());
        assertEquals("", GameHarness.get(gs, "leftLabel"));
        GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.showing("slotMenu"));
        GameHarness.press(GameHarness.LEFT);
        assertTrue(GameHarness.showing("mainMenu"));
    }

    @Test
    public void d_optionsAreSavedAndReadOnTheNextStart() {
        chooseMain(3);
        assertTrue(GameHarness.showing("optionsMenu"));
        GameHarness.press(GameHarness.SOFT_LEFT); // effects off
        assertFalse(SoundManager.sfxEnabled);
        GameHarness.press(GameHarness.DOWN, GameHarness.SOFT_LEFT); // music off
        assertFalse(SoundManager.musicEnabled);
        assertEquals(-1, SoundManager.currentSoundId);
        GameHarness.press(GameHarness.RIGHT); // and on again: the menu music plays
        assertEquals(SoundManager.musicStartId, SoundManager.currentSoundId);
        GameHarness.press(GameHarness.DOWN, GameHarness.SOFT_LEFT); // status label on
        assertTrue(UfoGameCanvas.instance.messageScrolling);
        // After the changes above, effects are off, music is off and then on again, and the status
        // label is on, written as {0, 1, 1, 1, 80, 80}.
        assertArrayEquals(new byte[] {0, 1, 1, 1, 80, 80}, UfoGameCanvas.loadRecord(6));
        GameHarness.press(GameHarness.DOWN, GameHarness.SOFT_LEFT); // map buffer off, not saved
        assertFalse(UfoGameCanvas.instance.showHud);
        // The map buffer is toggled in memory, but record 6 stays the same.
        assertArrayEquals(new byte[] {0, 1, 1, 1, 80, 80}, UfoGameCanvas.loadRecord(6));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(UfoGameCanvas.instance.showHud);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("mainMenu"));

        // the next start builds a GameScreen, which reads record 6 back
        SoundManager.sfxEnabled = true;
        SoundManager.musicEnabled = false;
        UfoGameCanvas.instance.messageScrolling = false;
        SoundManager.setVolume(true, 30);
        new GameScreen();
        assertFalse(SoundManager.sfxEnabled);
        assertTrue(SoundManager.musicEnabled && UfoGameCanvas.instance.messageScrolling);
        assertEquals(80, SoundManager.getVolume(true));
    }

    @Test
    public void e_volumeMovesInStepsOfFiveWithin0To100() {
        chooseMain(3);
        GameHarness.press(GameHarness.FIRE); // effects volume
        assertTrue(GameHarness.showing("soundMenu"));
        GameHarness.press(GameHarness.UP);
        // Each UP adds 5, so 80 becomes 85.
        assertEquals(85, SoundManager.getVolume(true));
        hold(GameHarness.UP, 1000); // repeats while held, up to 100
        assertEquals(100, SoundManager.getVolume(true));
        hold(GameHarness.DOWN, 2500);
        // Held DOWN stops at 0; the next UP gives 5, and RIGHT and FIRE leave the volume list open
        // without changing it.
        assertEquals(0, SoundManager.getVolume(true));
        GameHarness.press(GameHarness.UP, GameHarness.RIGHT, GameHarness.FIRE);
        assertTrue(GameHarness.showing("soundMenu"));
        assertEquals(5, SoundManager.getVolume(true));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.showing("optionsMenu"));
        // From the effects row, DOWN and FIRE open the music volume, DOWN lowers it from 80 to 75,
        // and LEFT goes back.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN, GameHarness.LEFT); // music volume
        assertTrue(GameHarness.showing("optionsMenu"));
        assertArrayEquals(new byte[] {0, 1, 1, 1, 5, 75}, UfoGameCanvas.loadRecord(6));
        GameHarness.press(GameHarness.LEFT);
        assertTrue(GameHarness.showing("mainMenu"));
    }

    @Test
    public void f_helpPageScrollsWithinItsText() {
        chooseMain(4);
        assertTrue(GameHarness.showing("listMenu"));
        assertSame(text(44), current().title);
        // a text taller than the list area scrolls: DOWN starts it, UP stops it
        int listHeight = (Integer) GameHarness.get(gs, "listHeight");
        // Makes the text 30 pixels taller than the list area, so the full scroll is 30.
        GameHarness.set(gs, "contentHeight", listHeight + 30);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        GameHarness.sleep(2000);
        int bottom = (Integer) GameHarness.get(gs, "scrollY");
        // After the scroll stops, scrollY is between -31 and -30.
        assertTrue(bottom <= -30 && bottom > -32); // stops at the end, past it by less than a step
        GameHarness.press(GameHarness.UP, GameHarness.UP);
        GameHarness.sleep(500);
        int y = (Integer) GameHarness.get(gs, "scrollY");
        // UP brings scrollY back up, no higher than 0.
        assertTrue(y > bottom && y <= 0);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // SOFT_LEFT does not leave the help page; FIRE does.
        assertTrue(GameHarness.showing("listMenu"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.showing("mainMenu"));
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() {
        // SOFT_RIGHT on the main menu opens the exit question; LEFT answers No.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("confirmMenu"));
        GameHarness.press(GameHarness.LEFT); // No
        assertTrue(GameHarness.showing("mainMenu"));
        chooseMain(5);
        assertTrue(GameHarness.showing("confirmMenu"));
        // Taken before Yes, so the wait below can tell when the bridge has let go of this MIDlet.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        GameHarness.press(GameHarness.FIRE); // Yes
        // The game loop flag is already cleared when the press returns.
        assertFalse(UfoGameCanvas.instance.running);
        GameHarness.await("destroyApp", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(UfoMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
