import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Ends the MIDlet, so it has a JVM of its own.
public class MoreGamesTest {
    @Test
    public void moreGamesRequestsThePageAndEnds() throws Exception {
        GameHarness.start();
        // The headless phone prints the address the MIDlet asks it to open.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            GameHarness.menu(2);
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("http://games.example"));
        assertNull(MIDletBridge.getMIDletContext(mainMIDP.app));
    }
}
