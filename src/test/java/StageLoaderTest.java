/*
 * Checks Continue against the record store. With nothing saved, it shows state 1 with stageType
 * still 0 and goes back to the menu. After a new game, it restores mode, map and number over
 * fields changed in between.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The record store is empty until the second test starts a game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageLoaderTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
    }

    @Test
    public void a_continueWithNothingStoredReturnsToMenu() throws Exception {
        GameHarness.menu(1);
        GameHarness.waitState(1);
        assertEquals(0, game.stageType);
        GameHarness.press(-5);
        GameHarness.waitState(102);
    }

    @Test
    public void b_continueRestoresTheStoredStage() throws Exception {
        GameHarness.menu(0);
        GameHarness.waitState(106);
        int type = game.stageType;
        int map = game.mapType;
        int number = game.stageNumber;
        assertEquals(1, game.stageDone[type - 1][map - 1]);
        GameHarness.press(-5);
        GameHarness.waitState(103);
        GameHarness.settle();
        GameHarness.quitToMenu();
        GameHarness.freeze();
        // type % 4 + 1 and map % 5 + 1 always pick a different mode and map within range (mode 4
        // becomes 1), so a restore is visible; stageDone is emptied as well.
        game.stageType = type % 4 + 1;
        game.mapType = map % 5 + 1;
        game.stageNumber = 7;
        game.stageDone = new byte[4][5];
        GameHarness.menu(1);
        // The stored stage number coming back marks the load. Play then keeps the restored mode,
        // map and played flag.
        GameHarness.waitFor(() -> game.stageNumber == number);
        assertEquals(1, game.screenState);
        assertEquals(type, game.stageType);
        assertEquals(map, game.mapType);
        GameHarness.press(-5);
        GameHarness.waitState(103);
        assertEquals(type, game.stageType);
        assertEquals(map, game.mapType);
        assertEquals(1, game.stageDone[type - 1][map - 1]);
    }
}
