/*
 * Plays a new campaign to the command screen and checks four of its jobs there: options, saving,
 * leaving and loading. The @BeforeClass method wins the first mission with the cheat keys, clicks
 * through to screen type 4 and adds one spy offer, so the saved data holds an event. The tests
 * share the static gs, saved and savedTime fields and must run in name order. b_ writes slot 1 and
 * records the campaign snapshot and game time just before the final save, c_ leaves and reloads,
 * and d_ loads slot 1 again and compares with that snapshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the command screen (4): options from there, save, leave the campaign
 * and load a saved game. The campaign is the one a player starts: a new game whose
 * first mission is won with cheat b. The methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignMenuJobsTest {
    /**
     * Screen object of the running game, set once in the setup method and read through
     * GameHarness.get for private fields.
     */
    private static GameScreen gs;
    /**
     * Snapshot from campaign() taken just before b_ overwrites slot 1; d_ expects loading slot 1
     * to give back the same text.
     */
    private static String saved;
    /**
     * Game time at that snapshot, used by d_ for the slot's date label and for the clock steps
     * allowed since the save.
     */
    private static long savedTime;

    @BeforeClass
    public static void winTheFirstMission() throws Exception {
        // The true argument's effect lies inside GameHarness; every later step here only needs the
        // main menu to be showing.
        GameHarness.toMainMenu(true);
        gs = GameHarness.screen();
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE); // new game, yes, intro
        // screenState 3 is the value the tests treat as a battle in progress, and the cheat keys
        // below are only pressed once it is reached.
        GameHarness.await("the first mission", () -> UfoGameCanvas.screenState == 3, 20000);
        // The key sequence the tests use as cheat b, which wins the mission and leads to the
        // result screen, type 21.
        GameHarness.press('9', '4', '6', '6', '4', '7', '7', '4', '6', '6');
        GameHarness.await("the result", () -> commandScreen(21), 15000);
        // The result screen ignores keys until menuDeadline has passed, so pressing earlier would
        // leave it open and the loop below would never start.
        GameHarness.await("the result's keys", () -> GameHarness.get(gs, "rightLabel") != null
                && System.currentTimeMillis() > (Long) GameHarness.get(gs, "menuDeadline"), 5000);
        // SOFT_RIGHT closes the result; each screen of type 18 that follows is closed the same way
        // until the command screen, type 4, is left.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        while (commandScreen(18)) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        assertTrue(commandScreen(4));
        // a spy offer, made the way update() makes one, so that the saved game holds an event
        Method pick = GameScreen.class.getDeclaredMethod("pickEntry", byte.class, boolean.class);
        pick.setAccessible(true);
        int index = (Integer) pick.invoke(gs, (byte) 3, true);
        // The deadline is the current game time plus 2592000000 ms, which is 30 days of game time,
        // so the offer does not expire while these tests run.
        events().addElement(new Message(gs, index, -1, (byte) 3, GameScreen.getGameTime() + 2592000000L,
                (byte) 4, (byte) 5, (byte) -1));
    }

    /**
     * True only while the active menu is showing and its Menu.type equals the given number; other
     * screens, such as slotMenu, give false.
     */
    private static boolean commandScreen(int type) {
        return GameHarness.showing("activeMenu") && ((Menu) GameHarness.get(gs, "currentMenu")).type == type;
    }

    @SuppressWarnings("unchecked")
    private static Vector<Object> events() {
        return (Vector<Object>) GameHarness.get(gs, "events");
    }

    /**
     * Seven UP presses come before the count of DOWN presses so that DOWN counts from the top row
     * whatever was selected before. This relies on UP stopping on row 0 within seven presses, then
     * FIRE opens the chosen row.
     */
    private static void row(int row) {
        for (int i = 0; i < 7; i++) {
            GameHarness.press(GameHarness.UP);
        }
        for (int i = 0; i < row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** Soldiers (health aside, which heals as time runs), items, regions and events. */
    private static String campaign() {
        // Health is left out because it heals with every clock step, and steps happen between the
        // save and the load. Every other listed value must match exactly.
        StringBuilder s = new StringBuilder();
        for (Unit u : UfoGameCanvas.unitIdPool) {
            if (u != null) {
                s.append(u.type).append(' ').append(u.exp).append(' ').append(u.nameCode).append(' ')
                        .append(Arrays.toString(u.inventory)).append(' ').append(u.armorLevel).append('\n');
            }
        }
        s.append(Arrays.deepToString(GameScreen.getItemTable())).append('\n');
        s.append(Arrays.deepToString(GameScreen.getRegionStates(gs))).append('\n');
        for (Object o : events()) {
            Message m = (Message) o;
            s.append(m.kind).append(' ').append(m.xPos).append(' ').append(m.yPos).append(' ').append(m.timestamp)
                    .append(' ').append(m.firstText).append(' ').append(m.secondText).append('\n');
        }
        return s.toString();
    }

    @Test
    public void a_optionsFromTheCommandScreenGoBackThere() {
        // Row 6 of the command screen opens the options menu; SOFT_RIGHT there must return to the
        // command screen, not to the main menu.
        row(6);
        assertTrue(GameHarness.showing("optionsMenu"));
        // Turning music off and on again must restart the same sound that was playing, which the
        // equal sound ids then confirm.
        GameHarness.press(GameHarness.DOWN, GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT); // music off, on
        assertEquals(SoundManager.lastSoundId, SoundManager.currentSoundId); // the campaign music
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(commandScreen(4));
    }

    @Test
    public void b_saveToAnEmptySlotThenOverwriteIt() {
        // The first visit only checks that LEFT acts as Back on the slot list and returns to the
        // command screen without saving.
        row(5);
        assertTrue(GameHarness.showing("slotMenu"));
        GameHarness.press(GameHarness.LEFT); // Back
        assertTrue(commandScreen(4));
        row(5);
        GameHarness.press(GameHarness.FIRE); // slot 1, empty: saved at once
        assertTrue(GameHarness.showing("listMenu"));
        // A record longer than 1 byte counts as a filled slot here; c_ reads a 1-byte record as an
        // empty one.
        byte[] first = UfoGameCanvas.loadRecord(1);
        assertTrue(first.length > 1);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(commandScreen(4));
        // Without a clock step the second save could write the same bytes, and the assertFalse
        // after Yes could not tell an overwrite from nothing.
        GameHarness.sleep(1100); // a clock step, so the next save differs

        row(5);
        GameHarness.press(GameHarness.FIRE); // slot 1 is used: asks first
        assertTrue(GameHarness.showing("confirmMenu"));
        GameHarness.press(GameHarness.SOFT_RIGHT); // No: the slot list again
        assertTrue(GameHarness.showing("slotMenu"));
        // Answering No must leave slot 1 untouched, byte for byte.
        assertArrayEquals(first, UfoGameCanvas.loadRecord(1));
        GameHarness.press(GameHarness.FIRE);
        // The snapshot and the time are taken after choosing slot 1 and before Yes, so they
        // describe exactly the data that Yes writes.
        saved = campaign();
        savedTime = GameScreen.getGameTime();
        GameHarness.press(GameHarness.FIRE); // Yes
        assertFalse(Arrays.equals(first, UfoGameCanvas.loadRecord(1)));
        GameHarness.press(GameHarness.SOFT_RIGHT); // the "saved" page leads back to the campaign
        assertTrue(commandScreen(4));
        row(5);
        // FIRE on the used slot asks again, SOFT_RIGHT answers No, and LEFT leaves the list, so
        // this third visit changes nothing.
        GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_RIGHT, GameHarness.LEFT); // No, then Back
        assertTrue(commandScreen(4));
    }

    @Test
    public void c_leaveTheCampaignWithOrWithoutSaving() {
        // SOFT_RIGHT on the command screen asks whether to leave the campaign.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("confirmMenu"));
        GameHarness.press(GameHarness.SOFT_RIGHT); // No: stay
        assertTrue(commandScreen(4));
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.FIRE, GameHarness.SOFT_RIGHT); // leave, don't save
        assertTrue(GameHarness.showing("mainMenu"));
        // Leaving without saving must not write slot 2, which still holds its 1-byte empty record.
        assertEquals(1, UfoGameCanvas.loadRecord(2).length);

        // From the main menu, two DOWN presses reach the load row, and the two FIRE presses open
        // the slot list and load slot 1.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE); // load slot 1
        assertTrue(commandScreen(4));
        // This time the second FIRE answers that the game should be saved before leaving, which
        // opens the slot list.
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.FIRE, GameHarness.FIRE); // leave, save first
        assertTrue(GameHarness.showing("slotMenu"));
        GameHarness.press(GameHarness.SOFT_RIGHT); // no Back here: a slot must be picked
        assertTrue(GameHarness.showing("slotMenu"));
        // DOWN selects slot 2, which is empty, so FIRE saves at once; the following FIRE closes
        // the saved page and goes to the main menu.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(UfoGameCanvas.loadRecord(2).length > 1);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.showing("mainMenu"));
    }

    @Test
    public void d_loadingGivesBackTheSavedGame() {
        // UP twice and DOWN twice leave the selection on the load row; d_ starts on the main menu
        // that c_ ended on.
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameHarness.showing("slotMenu"));
        Menu slots = (Menu) GameHarness.get(gs, "currentMenu");
        // The slot list has 5 rows.
        assertEquals(5, slots.items.size());
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(new java.util.Date(savedTime));
        // Calendar fields 5, 2 and 1 are day of month, month and year; the month gets +1 because
        // Calendar counts months from 0. The label ends in two spaces, and its date is the one at
        // savedTime.
        assertEquals(String.format("%02d-%02d-%d  ", c.get(5), c.get(2) + 1, c.get(1)),
                ((ItemRenderer) slots.items.elementAt(0)).label);
        // Slot 3 was never written, so choosing it must leave the slot list open.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE); // slot 3 is empty
        assertTrue(GameHarness.showing("slotMenu"));
        GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
        assertTrue(commandScreen(4));
        assertEquals(saved, campaign());
        long since = GameScreen.getGameTime() - savedTime;
        // The bound of 3 * 60000 ms allows up to three one-minute clock steps between the save and
        // this check.
        assertTrue("clock steps since the save: " + since, since >= 0 && since <= 3 * 60000L);
        // Loading must also start the campaign music again.
        assertEquals(SoundManager.lastSoundId, SoundManager.currentSoundId);
    }
}
