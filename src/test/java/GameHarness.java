import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless once per JVM and drives its GameCanvas as a player would.
 */
public class GameHarness {
    /**
     * Kept for the whole JVM, so every test class shares one running MIDlet.
     */
    static GameCanvas game;

    // Starts the MIDlet and waits for the main menu.
    static GameCanvas start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "mainMIDP"});
            // Loading gets up to 30 seconds; 102 is the main menu.
            long end = System.currentTimeMillis() + 30000;
            while (!(mainMIDP.app != null && Display.getDisplay(mainMIDP.app).getCurrent() instanceof GameCanvas
                    && ((GameCanvas) Display.getDisplay(mainMIDP.app).getCurrent()).screenState == 102)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("main menu never shown");
                }
                Thread.sleep(100);
            }
            game = (GameCanvas) Display.getDisplay(mainMIDP.app).getCurrent();
            // The first board fills behind the menu, and keys wait for it.
            settle();
        }
        return game;
    }

    // Holds the game thread between frames.
    static void freeze() throws InterruptedException {
        game.paused = true;
        // Long enough for a frame already running to finish before the test touches fields.
        Thread.sleep(150);
    }

    // Lets the game run for the given time.
    static void run(int ms) throws InterruptedException {
        game.paused = false;
        Thread.sleep(ms);
    }

    // One key press, acted on by the next frame.
    static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            freeze();
            // The key goes in while frozen, and the frame after unfreezing acts on it.
            game.keyPressed(code);
            run(150);
        }
    }

    // Runs frames until the state is reached.
    static void waitState(int state) throws Exception {
        waitFor(() -> game.screenState == state);
    }

    // Confirms a main menu item.
    static void menu(int index) throws Exception {
        waitState(102);
        freeze();
        set("menuIndex", index);
        long end = System.currentTimeMillis() + 20000;
        // Confirm is pressed again while the menu stays, as a press may go unanswered; past 20
        // seconds the caller's wait fails instead.
        while (game.screenState == 102 && System.currentTimeMillis() < end) {
            press(-5);
        }
    }

    // A stage on the given mode and map, from the main menu or a stage intro, until play has settled.
    static void newStage(int type, int map) throws Exception {
        if (game.screenState == 102) {
            menu(0);
        }
        waitState(106);
        // Mode and map are set on the intro screen (106) before confirming, so the stage starts
        // with them.
        freeze();
        game.stageType = type;
        game.mapType = map;
        press(-5);
        waitState(103);
        settle();
    }

    // From play, "return" in the in-game menu and its confirm. Keys wait out the computer's turn.
    static void quitToMenu() throws Exception {
        // -6 opens the in-game menu (7); item 3 with -5 asks to confirm (99); -6 confirms, back to
        // the main menu.
        pressUntil(7, -6);
        freeze();
        set("gameMenuIndex", 3);
        pressUntil(99, -5);
        pressUntil(102, -6);
    }

    // Presses the key again until the state is reached, as a player would.
    static void pressUntil(int state, int code) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (game.screenState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + game.screenState + ", not " + state);
            }
            press(code);
        }
    }

    // About one frame, then holds the game.
    static void step() throws InterruptedException {
        // 60 ms is about one frame at twenty frames a second.
        run(60);
        freeze();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // Runs frames until the condition holds.
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Unfreezes, then checks every 10 ms for up to 20 seconds.
        game.paused = false;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still waiting, in state " + game.screenState);
            }
            Thread.sleep(10);
        }
    }

    // Calls a private method of the game.
    static Object call(String name) throws Exception {
        // Only methods without parameters can be called.
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(game);
    }

    // Runs frames until no clear, refill or slide is going on.
    static void settle() throws Exception {
        waitFor(() -> !(Boolean) get("clearing") && !(Boolean) get("refilling") && !(Boolean) get("swapping")
                && !(Boolean) get("resetting"));
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static int getInt(String name) throws Exception {
        return field(name).getInt(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws Exception {
        // Names must match GameCanvas fields exactly; private ones are opened by reflection.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
