/*
 * Drives main menu item 6 into the exit screens. From page 0, key -7 goes back to the menu. On a
 * second visit, key -6 turns to page 1 and leaves the menu background null, and a last -7 ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Ends the MIDlet, so it has a JVM of its own.
public class ExitTest {
    @Test
    public void exitPagesThenEnd() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.menu(6);
        GameHarness.waitState(98);
        assertNotNull(GameHarness.get("exitLogo"));
        assertEquals(0, GameHarness.getInt("exitLogoPage"));
        GameHarness.press(-7);
        GameHarness.waitState(102);
        GameHarness.menu(6);
        GameHarness.waitState(98);
        GameHarness.press(-6);
        assertEquals(1, GameHarness.getInt("exitLogoPage"));
        assertNotNull(GameHarness.get("lastLogo"));
        assertNull(GameHarness.get("menuBackground"));
        GameHarness.press(-7);
        assertNull(MIDletBridge.getMIDletContext(mainMIDP.app));
    }
}
