import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Battle jobs played in the first tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleReportTest {
    static UfoGameCanvas c() {
        return UfoGameCanvas.instance;
    }

    static Unit[] own() {
        return c().unitLists[1];
    }

    @BeforeClass
    public static void mainMenu() {
        GameHarness.toMainMenu(false);
    }

    @Test
    public void e_reportMedkitAttack() {
        BattleTutorialTest.tutorial(0); // two soldiers, one drone coming at them
        // a report enters command mode with the soldier alone selected, the cursor on the alien
        long end = System.currentTimeMillis() + 3000;
        while (!c().inCommandMode && System.currentTimeMillis() < end) {
            GameHarness.sleep(20);
        }
        if (!c().inCommandMode) { // the drone is still away: a soldier walks up to it
            Unit drone = c().unitLists[2][0];
            BattleTutorialTest.pick(own()[0]);
            BattleTutorialTest.cursorTo(drone.posX / 16, drone.posY / 16);
            GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_LEFT);
        }
        GameHarness.await("a report", () -> c().inCommandMode, 20000);
        assertNotNull(GameHarness.get(c(), "message"));
        Unit said = null;
        for (Unit u : own()) {
            assertTrue(said == null || !u.selected);
            said = u.selected ? u : said;
        }
        Unit reporter = said;
        assertNotNull(reporter);
        GameHarness.await("the alien under the cursor", () -> c().targetEnemy != null, 3000);
        Unit alien = c().targetEnemy;
        // the personal medkit heals its holder (+30 points, one charge); at full health nothing is used
        BattleTutorialTest.play("a soldier hit", () -> wounded() != null, 20000);
        Unit hurt = wounded();
        for (Unit patient : new Unit[] {hurt, own()[own()[0] == hurt ? own().length - 1 : 0]}) {
            BattleTutorialTest.pick(patient); // command mode: nobody shoots meanwhile
            BattleTutorialTest.order(4);
            int health = patient.health, charges = patient.inventory[1] & 0x3ff;
            boolean full = health == patient.maxHealth;
            GameHarness.press(GameHarness.FIRE);
            assertEquals(full ? health : Math.min(health + 3000, patient.maxHealth), patient.health);
            assertEquals(full ? charges : charges - 1, patient.inventory[1] & 0x3ff);
        }
        // the cursor on the alien, FIRE: he shoots until it is dead. The order is refused while
        // the drone is out of his sight, so it is given again then.
        hurt.armorLevel = 3; // heavy armour, so the drone firing back cannot kill him first
        for (int attempt = 0; alien.health > 0; attempt++) {
            assertTrue("the alien dead " + BattleCampaignTest.state(), attempt < 5);
            BattleTutorialTest.pick(hurt);
            for (int i = 0; i < 3 && c().targetEnemy != alien; i++) {
                BattleTutorialTest.tryCursorTo(alien.posX / 16, alien.posY / 16); // the drone may move on
            }
            GameHarness.press(GameHarness.FIRE);
            assertEquals(1, ((byte[]) GameHarness.get(hurt, "orderTypes"))[0]);
            BattleCampaignTest.playUpTo(() -> alien.health <= 0, 8000);
        }
        // the last alien gone wins; a tutorial goes back to the main menu, marked done
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 8000);
        assertTrue((UfoGameCanvas.loadRecord(7)[0] & 1) != 0);
    }

    static Unit wounded() {
        for (Unit u : own() == null ? new Unit[0] : own()) {
            if (u.health < u.maxHealth && (u.inventory[1] & 0x3ff) > 0) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void f_pauseHideAndAbort() {
        BattleTutorialTest.tutorial(0);
        // right soft pauses; Continue goes back to the battle
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.showing("pauseMenu"));
        assertEquals(UfoGameCanvas.SCREEN_MENU, UfoGameCanvas.screenState);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(UfoGameCanvas.SCREEN_GAME, UfoGameCanvas.screenState);
        // hiding the MIDlet pauses the battle and stops the menus until it is shown again
        Display display = Display.getDisplay(UfoMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameHarness.await("the pause menu", () -> GameHarness.showing("pauseMenu") && !GameScreen.running, 5000);
        display.setCurrent(c());
        GameHarness.await("shown again", () -> GameScreen.running, 5000);
        // the phone pauses the MIDlet and resumes it: the same battle goes on and takes keys
        GameHarness.press(GameHarness.FIRE);
        UfoGameCanvas battle = c();
        MIDletBridge.getMIDletAccess().pauseApp();
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (MIDletStateChangeException e) {
            throw new AssertionError(e);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.await("the pause menu", () -> UfoGameCanvas.screenState == UfoGameCanvas.SCREEN_MENU
                && GameHarness.showing("pauseMenu") && GameScreen.running, 5000);
        assertSame(battle, c());
        // Abort ends a tutorial on the main menu
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 5000);
    }
}
