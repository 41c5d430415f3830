/*
 * Walks the main menu, help, sound screen, in-game menu and pause through GameHarness, checking
 * states and indexes after each key. All tests share one started GameCanvas, so each ends on the
 * main menu (102) for the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
    }

    @Test
    public void mainMenuCyclesAndOpensItems() throws Exception {
        GameHarness.waitState(102);
        GameHarness.freeze();
        GameHarness.set("menuIndex", 0);
        int[] keys = {-4, 54, 56, -3, 50, 52, 52, -4};
        // Keys -4, 54 and 56 raise menuIndex, and -3, 50 and 52 lower it. Items 0 to 6 wrap, so 52
        // at 0 gives 6 and -4 at 6 gives 0.
        int[] expected = {1, 2, 3, 2, 1, 0, 6, 0};
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            assertEquals(expected[i], GameHarness.getInt("menuIndex"));
        }
        // From 0, two lowering keys wrap to item 5, which 53 opens.
        GameHarness.press(-3, -3, 53);
        GameHarness.waitState(5);
        GameHarness.press(-7);
        GameHarness.waitState(102);
        GameHarness.press(-3, -6);
        GameHarness.waitState(4);
        GameHarness.press(-7, -3, -5);
        GameHarness.waitState(3);
        GameHarness.press(-5);
        GameHarness.waitState(102);
    }

    @Test
    public void helpScrollsNoHigherThanItsFirstLine() throws Exception {
        GameHarness.menu(4);
        GameHarness.waitState(4);
        GameHarness.press(-2, 56);
        assertEquals(2, GameHarness.getInt("listScroll"));
        // These undo the two raising keys, so starting from 2 the third press finds 0 and leaves
        // it there.
        GameHarness.press(-1, 50, -1);
        assertEquals(0, GameHarness.getInt("listScroll"));
        GameHarness.press(-7);
        GameHarness.waitState(102);
    }

    @Test
    public void musicOnAndOff() throws Exception {
        GameHarness.menu(3);
        // -1 then a confirm turns both music flags on, and -2 then a confirm turns both off; each
        // choice returns to the menu.
        GameHarness.press(-1, -5);
        assertTrue(SoundPlayer.musicOn);
        assertTrue(GameCanvas.soundOn);
        GameHarness.waitState(102);
        GameHarness.menu(3);
        GameHarness.press(-2, -5);
        assertFalse(SoundPlayer.musicOn);
        assertFalse(GameCanvas.soundOn);
        GameHarness.waitState(102);
    }

    @Test
    public void inGameMenuItems() throws Exception {
        GameHarness.newStage(1, 1);
        GameHarness.press(-6);
        GameHarness.waitState(7);
        // The presses fit items 0 to 3 that wrap. -2 from 3 reaches the item that resumes play
        // (103), and the following items open states 8 and 9 and the return confirm (99).
        GameHarness.press(-1);
        assertEquals(3, GameHarness.getInt("gameMenuIndex"));
        GameHarness.press(-2, -5);
        GameHarness.waitState(103);
        GameHarness.press(-6, -2, -5);
        GameHarness.waitState(8);
        GameHarness.press(-5);
        GameHarness.waitState(7);
        GameHarness.press(56, -5);
        GameHarness.waitState(9);
        GameHarness.press(-7);
        GameHarness.waitState(7);
        GameHarness.press(-2, -5);
        GameHarness.waitState(99);
        GameHarness.press(-7);
        GameHarness.waitState(7);
        GameHarness.press(-5, -6);
        GameHarness.waitState(102);
    }

    @Test
    public void pauseKeepsStateUntilAKey() throws Exception {
        GameHarness.newStage(1, 1);
        // hideNotify pauses the game (104), and elapsedFrames standing still over 300 ms shows
        // that the clock stops while paused.
        game.hideNotify();
        GameHarness.waitState(104);
        int frames = GameHarness.getInt("elapsedFrames");
        Thread.sleep(300);
        assertEquals(frames, GameHarness.getInt("elapsedFrames"));
        game.keyPressed(-2);
        GameHarness.waitState(103);
        Thread.sleep(300);
        assertTrue(GameHarness.getInt("elapsedFrames") > frames);
        // The result screen comes back as well, though the next stage is not chosen yet.
        GameHarness.freeze();
        GameHarness.set("resultState", 2);
        GameHarness.waitState(105);
        game.hideNotify();
        GameHarness.waitState(104);
        game.keyPressed(-2);
        GameHarness.waitState(105);
        GameHarness.press(-5);
        GameHarness.waitState(102);
    }
}
