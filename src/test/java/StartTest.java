/*
 * Checks that startup ends with the GameCanvas current on the main menu (102), with both
 * backgrounds and tile images 1 to 6 loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingEndsInMainMenuWithImages() throws Exception {
        GameCanvas game = GameHarness.start();
        assertSame(game, Display.getDisplay(mainMIDP.app).getCurrent());
        assertEquals(102, game.screenState);
        assertNotNull(GameHarness.get("menuBackground"));
        assertNotNull(GameHarness.get("gameBackground"));
        Image[] tiles = (Image[]) GameHarness.get("tileImages");
        for (int i = 1; i <= 6; i++) {
            assertNotNull(tiles[i]);
        }
    }
}
