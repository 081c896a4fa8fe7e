/*
 * Starts a fresh game and checks what it loads before the main menu: each text file's line count,
 * images 59 to 90 and the background image. It then checks that the sound question's first row
 * uses text 43 and that, after Yes, the six main-menu rows show texts 5, 22, 6, 25, 44 and 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void startUpLoadsTextsAndImagesThenAsksForSoundAndShowsTheMainMenu() {
        GameHarness.start();
        GameHarness.await("the sound question", () -> GameHarness.showing("confirmMenu"), 20000);
        UfoGameCanvas canvas = UfoGameCanvas.instance;
        for (int file = 0; file < UfoGameCanvas.textCounts.length; file++) {
            String[] lines = canvas.loadTextLines(file);
            // textCounts gives the line count expected for each file.
            assertEquals("text" + file, UfoGameCanvas.textCounts[file], lines.length);
            for (int i = 0; i < lines.length; i++) {
                assertNotNull("text" + file + " line " + i, lines[i]);
            }
        }
        // the menus' frames, portraits, background pattern and HUD strip
        for (int i = 59; i <= 90; i++) {
            assertNotNull("image " + i, UfoGameCanvas.images[i]);
        }
        assertNotNull(UfoGameCanvas.backgroundImage);
        GameScreen gs = GameHarness.screen();
        Menu question = (Menu) GameHarness.get(gs, "currentMenu");
        assertEquals(gs.texts[2][43], ((ItemRenderer) question.items.elementAt(0)).label);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.await("the main menu", () -> GameHarness.showing("mainMenu"), 5000);
        Menu main = (Menu) GameHarness.get(gs, "mainMenu");
        int[] labels = {5, 22, 6, 25, 44, 7};
        for (int i = 0; i < labels.length; i++) {
            // assertSame shows that the rows hold the very Strings from texts, not copies.
            assertSame(gs.texts[2][labels[i]], ((ItemRenderer) main.items.elementAt(i)).label);
        }
    }
}
