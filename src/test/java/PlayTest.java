/*
 * Plays stages of all four modes on the shared GameCanvas by freezing its thread, writing board
 * and state fields through reflection, pressing keys and waiting for the outcome. board() lays a
 * pattern with no line, then playerLine and computerLine each plant one red line for their side.
 * Each test starts from the main menu, and backToMenu walks whatever screen a test ends on back to
 * it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    static GameCanvas game;

    // The cells of the player's and the computer's planted lines, as x, y pairs.
    static final int[] PLAYER_LINE = {0, 0, 1, 0, 2, 0};
    static final int[] COMPUTER_LINE = {4, 2, 4, 3, 4, 4};

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
    }

    // Back to the main menu; the computer's turn is ended first so that keys are not dropped.
    @After
    public void backToMenu() throws Exception {
        GameHarness.freeze();
        GameHarness.set("turn", 0);
        if (game.screenState == 105) {
            GameHarness.press(-5);
        }
        // From 108 or the intro, play is started through the intro (106), so quitToMenu always
        // leaves from a stage.
        if (game.screenState == 108 || game.screenState == 106) {
            GameHarness.waitState(106);
            GameHarness.press(-5);
            GameHarness.waitState(103);
        }
        if (game.screenState == 103) {
            GameHarness.quitToMenu();
        }
        GameHarness.waitState(102);
    }

    // While frozen: a board with no line and no red gem (4), columns stepping by two kinds and rows by one.
    static int[][] board() throws Exception {
        int[] kinds = {1, 2, 3, 5, 6};
        int[][] grid = (int[][]) GameHarness.get("grid");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // E.g. (0,0), (1,0) and (2,0) give 1, 2, 3, and (0,0), (0,1) and (0,2) give 1, 3,
                // 6. Three neighbours in a line never share a kind.
                grid[x][y] = kinds[(x + 2 * y) % 5];
            }
        }
        // Fresh mark arrays and no selection keep an earlier clear, slide or chosen cell from
        // acting on the new board.
        GameHarness.set("clearMarks", new int[8][8]);
        GameHarness.set("moveMarks", new int[8][8]);
        GameHarness.set("selected", false);
        return grid;
    }

    // The player swaps (3,0) left, making a row of red gems at x 0..2.
    static void playerLine() throws Exception {
        GameHarness.freeze();
        int[][] grid = board();
        grid[0][0] = grid[1][0] = grid[3][0] = 4;
        GameHarness.set("cursorX", 3);
        GameHarness.set("cursorY", 0);
        // (2,0) holds kinds[2] = 3. -5 selects (3,0), and -3 trades that 3 for the red gem, which
        // completes x 0..2.
        GameHarness.press(-5, -3);
    }

    // Hands the turn to the computer through the game's own switch, which clears its old targets as a
    // finished player move does.
    static void computerTurn() throws Exception {
        GameHarness.set("turn", 1);
        // lastMoveCount one below moveCount looks like a just-finished move. The wait ends once
        // the game has made the two equal again.
        GameHarness.set("lastMoveCount", GameHarness.getInt("moveCount") - 1);
        GameHarness.waitFor(() -> GameHarness.getInt("lastMoveCount") == GameHarness.getInt("moveCount"));
    }

    // The computer's turn, on a board whose one move is (3,4) with (4,4): a column of red gems at y 2..4.
    static void computerLine() throws Exception {
        GameHarness.freeze();
        int[][] grid = board();
        // (4,4) holds kinds[(4 + 8) % 5] = 3, the one gap in the column, so the red gem at (3,4)
        // must move right into it.
        grid[4][2] = grid[4][3] = grid[3][4] = 4;
        computerTurn();
        // Waits until the switch gives turn 1, then checks the cell the computer aimed at.
        GameHarness.waitFor(() -> GameHarness.getInt("turn") == 1);
        assertEquals(3, GameHarness.getInt("targetX"));
        assertEquals(4, GameHarness.getInt("targetY"));
    }

    // The values of a board field at the given x, y pairs.
    static int[] cells(String field, int... xy) throws Exception {
        int[][] board = (int[][]) GameHarness.get(field);
        int[] values = new int[xy.length / 2];
        for (int i = 0; i < values.length; i++) {
            // Entry i reads column xy[2i] and row xy[2i + 1]; an odd last value has no pair and is
            // left out.
            values[i] = board[xy[2 * i]][xy[2 * i + 1]];
        }
        return values;
    }

    static void assertFull() throws Exception {
        for (int[] column : (int[][]) GameHarness.get("grid")) {
            for (int cell : column) {
                // Empty cells are 0, so any zero means a refill has not finished; blocked cells
                // (-1) pass.
                assertTrue(cell != 0);
            }
        }
    }

    // While frozen: sets the result and waits for the result screen.
    static int result(String field, int value) throws Exception {
        GameHarness.set(field, value);
        GameHarness.waitState(105);
        return GameHarness.getInt("resultState");
    }

    // From a won result, the next stage on the same mode, left to run out of time.
    static int nextStageOutOfTime(int type) throws Exception {
        GameHarness.press(-5);
        GameHarness.newStage(type, 1);
        GameHarness.freeze();
        // At 7050 frames the stage has run out of time with its goal unmet, which the mode tests
        // expect to end as 2.
        return result("elapsedFrames", 7050);
    }

    @Test
    public void newGameChoosesAnUnplayedStageAndFillsTheBoard() throws Exception {
        GameHarness.menu(0);
        GameHarness.waitState(106);
        assertEquals(1, game.stageNumber);
        // Adding up all 20 played flags shows that a new game marks only the stage it chose.
        int played = 0;
        for (byte[] modes : game.stageDone) {
            for (byte done : modes) {
                played += done;
            }
        }
        assertEquals(1, played);
        assertEquals(1, game.stageDone[game.stageType - 1][game.mapType - 1]);
        GameHarness.press(-5);
        GameHarness.waitState(103);
        GameHarness.settle();
        assertFull();
    }

    @Test
    public void loopRunsAboutTwentyFramesASecond() throws Exception {
        GameHarness.newStage(1, 1);
        int before = GameHarness.getInt("elapsedFrames");
        GameHarness.run(1000);
        int frames = GameHarness.getInt("elapsedFrames") - before;
        // One second of running should give about 20 frames. The bound of 25 allows for timing
        // slack, and more than 0 proves the loop ran.
        assertTrue(frames + " frames", frames > 0 && frames <= 25);
    }

    @Test
    public void swapClearsALineOrSwapsBack() throws Exception {
        GameHarness.newStage(1, 1);
        GameHarness.freeze();
        int[][] grid = board();
        int[][] start = new int[8][];
        for (int x = 0; x < 8; x++) {
            start[x] = grid[x].clone();
        }
        GameHarness.set("cursorX", 3);
        GameHarness.set("cursorY", 3);
        GameHarness.press(-5);
        GameHarness.freeze();
        // -4 trades (3,3) with (4,3), and one frame later both kinds are swapped. Since board()
        // left no line, settling slides them back to the start copy.
        game.keyPressed(-4);
        GameHarness.step();
        assertEquals(start[4][3], grid[3][3]);
        assertEquals(start[3][3], grid[4][3]);
        GameHarness.settle();
        assertArrayEquals(start, grid);

        int moves = GameHarness.getInt("moveCount");
        playerLine();
        GameHarness.waitFor(() -> (Boolean) GameHarness.get("clearing"));
        assertArrayEquals(new int[] {1, 1, 1}, cells("clearMarks", PLAYER_LINE));
        GameHarness.waitFor(() -> GameHarness.getInt("bombFrame") > 6);
        GameHarness.settle();
        // moveCount is sampled after the failed swap, so only the clearing move has to raise it.
        assertTrue(GameHarness.getInt("moveCount") > moves);
        assertFull();
    }

    @Test
    public void cursorStopsAtEachShapesWalls() throws Exception {
        GameHarness.newStage(1, 1);
        // Shape, start cell, key pressed twice, the cell where the cursor stops.
        int[][] walls = {
            {1, 6, 3, -4, 7, 3}, {1, 3, 1, -1, 3, 0},
            {2, 4, 0, -4, 5, 0}, {2, 0, 3, -1, 0, 2},
            {3, 1, 6, -4, 2, 6}, {3, 3, 4, -2, 3, 5},
            {4, 5, 1, -4, 6, 1}, {4, 2, 6, -3, 1, 6},
            {5, 5, 6, -4, 6, 6}, {5, 1, 5, -2, 1, 6},
        };
        // E.g. shape 1 from (6,3): the first -4 reaches x 7 and the second hits the edge. Shape 2
        // from (4,0) already stops at (5,0), so (6,0) is closed to the cursor there.
        for (int[] wall : walls) {
            GameHarness.freeze();
            game.mapType = wall[0];
            GameHarness.set("cursorX", wall[1]);
            GameHarness.set("cursorY", wall[2]);
            GameHarness.press(wall[3], wall[3]);
            assertEquals("shape " + wall[0], wall[4], GameHarness.getInt("cursorX"));
            assertEquals("shape " + wall[0], wall[5], GameHarness.getInt("cursorY"));
        }
    }

    @Test
    public void bombOncePerStage() throws Exception {
        GameHarness.newStage(1, 1);
        GameHarness.freeze();
        int[][] grid = board();
        // Key 42, the star key, spends the one bomb: within a frame no cell of kind 2 is left and
        // bombsLeft drops to 0.
        game.keyPressed(42);
        GameHarness.step();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                assertTrue(grid[x][y] != 2);
            }
        }
        assertEquals(0, GameHarness.getInt("bombsLeft"));
        GameHarness.settle();
        assertFull();

        GameHarness.freeze();
        board();
        GameHarness.press(42);
        // (1,0) holds kinds[1] = 2. Finding it still there with no refill shows that a second bomb
        // does nothing.
        assertEquals(2, grid[1][0]);
        assertFalse((Boolean) GameHarness.get("refilling"));

        GameHarness.freeze();
        result("resultState", 1);
        GameHarness.press(-5);
        GameHarness.waitState(106);
        assertEquals(1, GameHarness.getInt("bombsLeft"));
    }

    @Test
    public void modeOneWhitensClearedCellsAndEndsOnBoardOrTime() throws Exception {
        GameHarness.newStage(1, 1);
        playerLine();
        GameHarness.settle();
        assertArrayEquals(new int[] {10, 10, 10}, cells("territory", PLAYER_LINE));
        GameHarness.freeze();
        for (int[] column : (int[][]) GameHarness.get("territory")) {
            // With every cell at 10 the board counts as whitened, so 7000 frames ends in a win
            // (1). The next stage, left to 7050, ends in a loss (2).
            Arrays.fill(column, 10);
        }
        assertEquals(1, result("elapsedFrames", 7000));
        assertEquals(2, nextStageOutOfTime(1));
    }

    @Test
    public void modeTwoCountsRedGemsAgainstTheClock() throws Exception {
        GameHarness.newStage(2, 1);
        playerLine();
        GameHarness.settle();
        assertTrue(GameHarness.getInt("gemsCollected") >= 3);
        GameHarness.freeze();
        // Reaching targetCount red gems wins (1); the next stage, left to time out, loses (2).
        assertEquals(1, result("gemsCollected", GameHarness.getInt("targetCount")));
        assertEquals(2, nextStageOutOfTime(2));
    }

    @Test
    public void modeThreeTurnsOwnCellsAndCountRounds() throws Exception {
        GameHarness.newStage(3, 1);
        int rounds = GameHarness.getInt("roundsLeft");
        // With no move to find, even once tile 2 is gone, the computer passes and spends a round.
        GameHarness.freeze();
        int[][] grid = board();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Kinds 3, 4, 5 repeat along every row and column (row 0 reads 3, 4, 5, 3, ...),
                // so no three neighbours match and kind 2 is absent.
                grid[x][y] = 3 + (x + y) % 3;
            }
        }
        computerTurn();
        GameHarness.waitFor(() -> GameHarness.getInt("turn") == 1);
        // The pass costs one round, and the move checked below costs another.
        assertEquals(rounds - 1, GameHarness.getInt("roundsLeft"));
        computerLine();
        // In this mode the computer's cleared cells turn to 9 and the player's to 8.
        assertArrayEquals(new int[] {9, 9, 9}, cells("territory", COMPUTER_LINE));
        assertEquals(rounds - 2, GameHarness.getInt("roundsLeft"));
        playerLine();
        GameHarness.waitFor(() -> GameHarness.getInt("turn") == 2);
        assertArrayEquals(new int[] {8, 8, 8}, cells("territory", PLAYER_LINE));
    }

    @Test
    public void modeThreeResultFollowsEachBoard() throws Exception {
        GameHarness.newStage(3, 1);
        // Ten cells at 8 against five at 9 gives the player the win (1); the swapped board gives
        // 2.
        assertEquals(1, ownership(8, 9));
        GameHarness.press(-5);
        GameHarness.newStage(3, 1);
        assertEquals(2, ownership(9, 8));
    }

    // Ten cells for one side and five for the other, with no rounds left.
    static int ownership(int more, int fewer) throws Exception {
        GameHarness.freeze();
        int[][] owned = new int[8][8];
        for (int x = 0; x < 5; x++) {
            owned[x][0] = owned[x][1] = more;
            owned[x][2] = fewer;
        }
        GameHarness.set("territory", owned);
        GameHarness.set("turn", 1);
        // Unlike computerTurn, the counts are set equal, so with roundsLeft 0 the result comes
        // from the owned cells alone.
        GameHarness.set("lastMoveCount", GameHarness.getInt("moveCount"));
        return result("roundsLeft", 0);
    }

    @Test
    public void modeFourScoresEachSideAndFirstToTheTargetWins() throws Exception {
        GameHarness.newStage(4, 1);
        computerLine();
        assertTrue(GameHarness.getInt("scoreP2") >= 3);
        playerLine();
        GameHarness.waitFor(() -> GameHarness.getInt("turn") == 2);
        assertTrue(GameHarness.getInt("scoreP1") >= 3);
        GameHarness.freeze();
        GameHarness.set("turn", 1);
        GameHarness.set("scoreP2", 0);
        // With scoreP2 reset, putting scoreP1 on targetCount during the computer's turn ends in
        // the player's win (1).
        assertEquals(1, result("scoreP1", GameHarness.getInt("targetCount")));
    }

    @Test
    public void resultsLeadToTheNextStageTheMenuOrTheEnd() throws Exception {
        GameHarness.newStage(1, 1);
        int number = game.stageNumber;
        GameHarness.freeze();
        result("resultState", 1);
        GameHarness.press(-5);
        GameHarness.waitState(106);
        assertEquals(number + 1, game.stageNumber);
        GameHarness.newStage(1, 1);
        GameHarness.freeze();
        result("resultState", 2);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        GameHarness.newStage(1, 1);
        GameHarness.freeze();
        // After stage 20 a win still shows intro 21, but its confirm leads to the main menu rather
        // than play.
        game.stageNumber = 20;
        result("resultState", 1);
        GameHarness.press(-5);
        GameHarness.waitState(106);
        assertEquals(21, game.stageNumber);
        GameHarness.press(-5);
        GameHarness.waitState(102);
    }

    @Test
    public void matchAndFillRules() throws Exception {
        GameHarness.newStage(1, 1);
        GameHarness.freeze();
        int[][] grid = board();
        assertFalse((Boolean) GameHarness.call("checkMatches"));
        // A row of four at y 3 and a column of three at x 7.
        grid[2][3] = grid[3][3] = grid[4][3] = grid[5][3] = 4;
        grid[7][1] = grid[7][2] = grid[7][3] = 4;
        assertTrue((Boolean) GameHarness.call("checkMatches"));
        int[][] marks = (int[][]) GameHarness.get("clearMarks");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Only the row y 3 from x 2 to 5 and the column x 7 from y 1 to 3 carry mark 1, so
                // a row of four marks all four cells.
                boolean line = y == 3 && x >= 2 && x <= 5 || x == 7 && y >= 1 && y <= 3;
                assertEquals(x + "," + y, line ? 1 : 0, marks[x][y]);
            }
        }
        // Each shape's blocked cells turn -1, owned (10), and never make a line.
        int[] blocked = {0, 8, 4, 6, 6};
        for (int shape = 1; shape <= 5; shape++) {
            grid = board();
            game.mapType = shape;
            // A fresh territory array shows that checkMatches itself writes 10 into each blocked
            // cell.
            GameHarness.set("territory", new int[8][8]);
            assertFalse((Boolean) GameHarness.call("checkMatches"));
            int[][] owned = (int[][]) GameHarness.get("territory");
            int count = 0;
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (grid[x][y] == -1) {
                        count++;
                        assertEquals(10, owned[x][y]);
                    }
                }
            }
            assertEquals("shape " + shape, blocked[shape - 1], count);
        }
        // A gap at (2,5): the column above drops by one cell and a new tile comes in at the top.
        game.mapType = 1;
        grid = board();
        int[] column = grid[2].clone();
        grid[2][5] = 0;
        assertTrue((Boolean) GameHarness.call("fillGrid"));
        int[][] slides = (int[][]) GameHarness.get("moveMarks");
        // E.g. (2,5) now holds the old (2,4) with slide mark 2, while (2,6) and (2,7) below the
        // gap keep their tiles and mark 0.
        for (int y = 1; y < 8; y++) {
            assertEquals(y > 5 ? column[y] : column[y - 1], grid[2][y]);
            assertEquals(y > 5 ? 0 : 2, slides[2][y]);
        }
        assertTrue(grid[2][0] >= 0 && grid[2][0] <= 6);
        board();
        // A full board gives fillGrid nothing to move, so it returns false.
        assertFalse((Boolean) GameHarness.call("fillGrid"));
    }
}
