/*
 * Runs a MIDP match-three game on an 8x8 board, with menus, a loading screen, up to twenty random
 * stages drawn from four rule types and five board shapes, and a computer opponent. A thread
 * started in the constructor drives it. About every 50 ms, run() applies the stage rules and the
 * computer's cursor step while the board is still. It then advances the clear, refill and swap
 * animations, switches turns, handles the pending key for the current screenState, and repaints
 * and waits for paint. keyPressed, hideNotify and showNotify run on the UI thread and only set
 * keyCode, screenState and paused for the loop to act on. paint picks a screen from screenState
 * and reads the shared grid, moveMarks, clearMarks and territory arrays plus the counters the loop
 * advances. StageLoader is built with the canvas itself: save() is called when a stage is picked
 * and load() on the continue screen.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All rules run on gameThread inside run(), and the Canvas callbacks only leave input or a pause
 * request in fields. paint reads the same fields without locking. The loop calls flushRepaint at
 * the end of every pass, so a frame is drawn before the next pass changes the state again.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 线程
    private Thread gameThread;

    // 关卡加载器
    private StageLoader stageLoader;

    /**
     * Defaults until the constructor reads the full-screen canvas size. Much of the layout uses
     * fixed pixels sized for 240x320, such as the 240-wide pause panel, the badge clip at x 198
     * and the 280-pixel text area. On another screen size, only positions computed from these two
     * values follow it.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    /**
     * wrapText and drawTextLines measure with this same font, so changing it changes line breaks
     * and scroll paging too.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    //加载控制
    private int loadCounter = 0;

    //游戏状态控制
    public int screenState = 0;

    //暂停游戏缓冲
    private int savedState;
    /**
     * Set by hideNotify and cleared by showNotify or by a key on the paused screen. While it is
     * set, each loop pass only sleeps 50 ms and repaints, so timers, animations, computer moves
     * and screen input all stand still.
     */
    public boolean paused = false;

    //退出游戏标志
    private static boolean exitLogoShown = false;
    /**
     * Page of the exit screen (state 98): 0 draws exitLogo and 1 draws lastLogo. It only moves
     * from 0 to 1, on the left soft key, and page 1 calls mainMIDP.exit() on either soft key.
     */
    private int exitLogoPage = 0;

    // 音乐设置图片
    private Image musicImage;
    /**
     * Labels of the two music rows, cut from one image in 18-pixel bands. The upper row shows the
     * top band, and the lower row shifts the image up 18 to show the band beneath.
     */
    private Image onOffImage;
    private Image buttonImage;

    // 图片
    private Image menuBackground;
    /**
     * Row box. The main menu draws it once, centred 76 pixels below mid-screen, and drawGameMenu
     * draws four copies 30 pixels apart as the pause-menu rows.
     */
    private Image menuUi;
    /**
     * Highlight drawn over the pause-menu row that lies gameMenuIndex * 30 pixels below the first.
     */
    private Image menuUiAlt;
    /**
     * Vertical strip of text labels. The main menu shows one band through a 73x18 window, shifting
     * the image up by menuIndex * 18, so entry 3 shows the band starting 54 pixels down. The pause
     * menu cuts four 17-pixel bands from it at its own offsets.
     */
    private Image menuText;
    /**
     * Both main-menu arrows side by side in one image; a 27-pixel window on each side of the menu
     * box shows one half of it.
     */
    private Image menuArrowImage;
    private Image titleImage;
    /**
     * Loaded on the last startup step together with loadingBar. The steps of state 107 load every
     * other picture, and the main menu opens only at step 18, after they are in place.
     */
    private Image loadBackground;
    /**
     * Loading bar in two 19-pixel bands. paint draws the empty bar, then the band 19 pixels higher
     * clipped to loadProgress * 10 pixels, so step 9 shows a 90-pixel fill.
     */
    private Image loadingBar;
    /**
     * Backdrop shared by the saved-stage, result and stage-intro screens.
     */
    private Image resultBackground;
    /**
     * Play-screen background. On shaped maps, drawGame also repaints it through small clips to
     * blank the cut-out cells and the border pieces that fall over them.
     */
    private Image gameBackground;
    /**
     * Decorations around the board. drawGame puts sideImage1's top-left corner at (1, 45), anchors
     * sideImage2 to the bottom-right corner and anchors bottomImage bottom-left, 16 pixels above
     * the screen bottom.
     */
    private Image sideImage1;
    private Image sideImage2;
    private Image bottomImage;
    /**
     * Top bar in stacked bands, seen through a 112x17 window. The band at the image top is the
     * empty bar, and stage types 1 and 2 overlay the band 16 pixels lower as the elapsed-time
     * fill.
     */
    private Image uiTop;
    /**
     * Turn badges, two 31-pixel halves in one image. drawGame chooses which half sits on each side
     * of the screen to show whose turn it is.
     */
    private Image uiSide;
    /**
     * Pause-menu panel. drawGameMenu draws it again below itself to make a taller panel.
     */
    private Image pauseImage;
    /**
     * Cell background strip, shown through each cell's 24x24 clip. The plain band is at the top
     * and the territory bands lie lower down.
     */
    private Image cellFrame;
    /**
     * Border pieces laid every 8 pixels: frameH along horizontal edges, frameV along vertical
     * edges and frameCorner at corners and notch ends.
     */
    private Image frameH;
    private Image frameCorner;
    private Image frameV;
    /**
     * Explosion strip with frames 38 pixels apart; drawGame shows frame bombFrame / 2.
     */
    private Image bombImage;
    /**
     * Cursor picture. The unselected cursor uses its top band; while a tile is selected the image
     * is drawn 27 pixels higher to show the band below.
     */
    private Image arrowImage;
    /**
     * Digit strip read by drawDigits, with glyphs about 12 pixels apart, so digit d is reached by
     * shifting the image left by 12 * d.
     */
    private Image digitImage;
    /**
     * Result words in stacked bands behind a 26-pixel window. State 105 centres the image 26
     * pixels higher for a win (1) than for a loss (2), so each shows a different band.
     */
    private Image resultText;
    /**
     * Loaded the first time the exit screen opens, and released when the player backs out of it.
     */
    private Image exitLogo;
    /**
     * Loaded on the second exit page, after clearImages has dropped every other picture.
     */
    private Image lastLogo;

    /**
     * Frames played in the timed stage types 1 and 2, counted only on the play screen. The limit
     * is 7056 frames, at least about 353 seconds since each frame sleeps 50 ms plus its work. The
     * timer bar is elapsedFrames / 63 pixels wide, so 7056 gives the full 112.
     */
    private int elapsedFrames;
    /**
     * Step counter of the loading screen, one per frame. Step 1 starts music if enabled, step 8
     * loads the menu art, step 12 loads the game art and step 18 opens the main menu.
     */
    private int loadProgress;

    //音乐控制
    private int musicOption = 1;
    /**
     * 0 means music on and 1 means off. The music screen copies musicOption into it on every
     * frame, so musicOption is the value that lasts between frames.
     */
    private int musicChoice = 1;

    //主菜单指针
    private int menuIndex = 0;

    //游戏菜单指针
    private int gameMenuIndex = 0;

    // 游戏布局参数
    private int boardX = 28;
    /**
     * The top-left pixel of cell (0,0) is (boardX, boardY). Cell (x, y) starts 24x and 24y pixels
     * further on, so the 8x8 board spans 192 pixels each way.
     */
    private int boardY = 75;
    /**
     * Board side. The tile kinds derive from it: tileImages has gridSize - 1 slots and fillGrid
     * draws kinds 0..gridSize - 2, so changing it also changes the number of kinds. The shaped
     * maps, blocked cells and border layout are written for 8.
     */
    private int gridSize = 8;
    /**
     * Tile kind per cell, indexed [column][row] with row 0 at the top. 0 is an empty cell waiting
     * to be filled, -1 is a blocked cell of a shaped map, and 1..6 are drawable kinds. Kind 4 is
     * the gem that stage types 2 and 4 count, and kind 2 is what the bomb removes.
     */
    private int[][] grid = new int[gridSize][gridSize];
    /**
     * Slide direction per cell for the current animation step, named like the keypad: 2 arrives
     * from above, 4 from the left, 6 from the right, 8 from below, and 0 is still. It is replaced
     * with a fresh array when a swap or swap-back ends.
     */
    private int[][] moveMarks = new int[gridSize][gridSize];
    /**
     * 1 marks a tile that is part of a run of three. It is drawn as an explosion and emptied when
     * the clear animation ends.
     */
    private int[][] clearMarks = new int[gridSize][gridSize];
    /**
     * Slot 0 stays empty because drawTile accepts only kinds 1..length - 1; slots 1..6 hold the
     * images named "1" to "6".
     */
    private Image[] tileImages = new Image[gridSize - 1];

    //动画计数
    private int animTick;
    /**
     * Counts up to 12 while clearing. paint shows frame bombFrame / 2, so frames 0..6 are stepped
     * through over one clear.
     */
    private int bombFrame; // 炸弹动画帧

    // 游戏状态相关
    private int cursorX = 2;
    /**
     * Cursor row; cursorX is its column. Both are grid indices starting at (2,2). The player's
     * direction keys move them, and on the computer's turn the loop moves them one cell per frame
     * toward targetX/targetY.
     */
    private int cursorY = 2;
    /**
     * Cell where the select key was pressed. The next direction key that moves the cursor swaps it
     * with the cell the cursor lands on.
     */
    private int selectedX;
    private int selectedY;
    /**
     * Cell the computer will move, set by findMove. The loop zeroes it when the computer's turn
     * begins, and the computer's routine then reads (0,0) as no move found.
     */
    private int targetX;
    private int targetY;
    /**
     * Toggled by the select key. While it is set, a direction key that moves the cursor swaps the
     * two tiles through confirmSwap. A direction key pressed at a board or blocked edge clears it
     * first, so nothing is swapped.
     */
    private boolean selected;
    /**
     * A run has been marked and its explosion is playing. The rules block and the play-screen
     * input wait until it ends.
     */
    private boolean clearing;
    /**
     * A swap made no run and the two tiles are sliding back.
     */
    private boolean resetting;
    /**
     * A swap is sliding. When it ends, the loop looks for runs and either starts clearing or
     * slides the tiles back.
     */
    private boolean swapping;
    /**
     * Set by findMove. hasRowMatch means the computer swaps the target with its right neighbour,
     * and hasColMatch means it swaps with the cell below. swapSelected clears both.
     */
    private boolean hasRowMatch;
    private boolean hasColMatch;
    /**
     * Starts true, so the first frames drop tiles into any empty cells before play-screen input is
     * accepted.
     */
    private boolean refilling = true;
    /**
     * Set by any key reaching the play screen, and cleared when a stage starts and at the end of
     * the computer's routine. Clears credit the player's territory or gems only while it is set,
     * so clears before the first key press earn nothing.
     */
    private boolean playerMoved;

    //游戏状态
    public int stageType = 0;
    /**
     * Board shape 1..5. 1 is the full board, 2 cuts 2x2 blocks from both top corners and 3 cuts a
     * 2x2 block from the bottom centre. 4 cuts three-cell L shapes at bottom left and top right,
     * and 5 cuts three-cell L shapes from both bottom corners. checkMatches stamps the cut cells,
     * and the cursor moves and drawGame respect them.
     */
    public int mapType = 5;
    /**
     * 0 while undecided, 1 for a win, 2 for a loss. The play screen moves to the result screen as
     * soon as it is non-zero.
     */
    private int resultState = 0;

    //地盘及障碍标记
    private int[][] territory = new int[gridSize][gridSize];

    //游戏关卡
    public int stageNumber = 0;
    /**
     * Set when state 108 has picked and saved a stage, and cleared by the stage-intro screen, so
     * state 108 does not pick twice.
     */
    private boolean stageSaved;
    /**
     * Raised by checkMatches when a kind-4 tile is marked. When the clear ends, it adds one more
     * to a gem count and is lowered.
     */
    private boolean scoreDirty;

    /**
     * Gems cleared in stage type 2, shown on the left of the top bar.
     */
    private int gemsCollected = 0;
    /**
     * Gems needed in stage types 2 and 4, drawn from 30..39 once per stage while needTarget is
     * set.
     */
    private int targetCount = 0;
    /**
     * Request for a new targetCount, set on each stage start. Stage type 4 also sets turn to 1
     * when it consumes the request.
     */
    private boolean needTarget = true;
    /**
     * 1 for the player and 2 for the computer, set to 1 when a type 3 or 4 stage begins. It starts
     * at 0 and flips only when moveCount has changed and the board has settled.
     */
    private int turn = 0;

    //模式3相关变量
    private int roundsLeft = 0;
    /**
     * Request for a new roundsLeft in stage type 3, set on each stage start.
     */
    private boolean needRounds = true;
    /**
     * Tallies made when roundsLeft reaches 0: cells with territory 9 count for the computer and
     * cells with territory 8 for the player.
     */
    private int computerCells;
    private int playerCells;

    //模式4相关变量
    private int scoreP1 = 0;
    /**
     * Gem counts of the computer (scoreP2) and the player (scoreP1) in stage type 4. The top bar
     * shows targetCount minus each count.
     */
    private int scoreP2 = 0;

    //人机对战回合与电脑落点记录
    private int moveCount = 0;
    /**
     * The turn changes when moveCount differs from this, that is once per completed clear or
     * computer pass.
     */
    private int lastMoveCount = 0;
    /**
     * Targets of the computer's last two moves; findMove passes over a candidate equal to either
     * one. All four are zeroed at stage start and when the computer's turn begins.
     */
    private int prevTargetX = 0;
    private int prevTargetX2 = 0;
    private int prevTargetY = 0;
    private int prevTargetY2 = 0;
    /**
     * Shared source for new tiles, targets, round counts and stage picks.
     */
    private Random random = new Random();
    /**
     * Non-zero territory cells seen so far in the current stage type 1 tally. It is reset to 0
     * after the last cell, so it holds a fresh count on every frame.
     */
    private int filledCount = 0;
    /**
     * Set on a new game and on a decided result, and cleared when state 108 picks a stage it has
     * not used. While it is set, keyPressed ignores keys outside the paused screen.
     */
    private boolean needStage;

    /**
     * One flag per pair [stageType - 1][mapType - 1]. State 108 only accepts pairs that are still
     * 0, so the 4 x 5 = 20 pairs give at most 20 stages.
     */
    public byte[][] stageDone = new byte[4][5];

    /**
     * Whether music should play when the game resumes. It is saved before pausing or opening the
     * quit prompt, and set directly by the music screen.
     */
    protected static boolean soundOn;
    /**
     * Bomb uses left. It is set to 1 on each main-menu frame and each stage pick, and lowered by
     * the * key.
     */
    private int bombsLeft = 0;
    // 棋盘边框布局
    private int[][] layout = new int[][]{
        {2, 1, 1, 1, 1, 1, 1, 1, 1, 2},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {2, 1, 1, 1, 1, 1, 1, 1, 1, 2}
    };

    /**
     * First wrapped line shown by drawTextLines on the help and about screens; reset to 0 when
     * they open.
     */
    private int listScroll = 0;

	/**
	 * Last key code from keyPressed, read by the loop on its next frame. Most handlers set it back
	 * to 0 once they act on it.
	 */
	private int keyCode = 0;

    //加载图片
    private static Image loadImage(String name) {
        // Looks up name as a PNG at the root of the application resources, so "logo/exit" becomes
        // "/logo/exit.png". An IOException is printed and gives null. State 98 checks for null
        // before drawing; the other screens do not.
        Image image = null;
        try {
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            System.out.println(name + "is creat error");
        }
        return image;
    }

    //释放图片
    private void clearImages() {
        // Drops every picture reference except the two exit logos. Only the left soft key on the
        // first exit page calls it, and the page it opens handles both soft keys with
        // mainMIDP.exit().
        loadBackground = null;
        loadingBar = null;
        menuBackground = null;
        menuUi = null;
        menuUiAlt = null;
        menuText = null;
        titleImage = null;
        arrowImage = null;
        menuArrowImage = null;

        // Starts at 1 like the loading loop, since slot 0 is never filled.
        for (int i = 1; i <= tileImages.length - 1; i++) {
            tileImages[i] = null;
        }

        musicImage = null;
        onOffImage = null;
        buttonImage = null;
        gameBackground = null;
        sideImage1 = null;
        sideImage2 = null;
        bottomImage = null;
        uiTop = null;
        uiSide = null;
        cellFrame = null;
        frameH = null;
        frameCorner = null;
        frameV = null;
        digitImage = null;
        resultBackground = null;
        resultText = null;
        bombImage = null;
        pauseImage = null;
    }


    /**
     * Switches to full screen, records the canvas size in the static fields and starts the game
     * thread, which then drives every screen.
     */
    public GameCanvas() {
        // Full-screen mode comes first, so the getWidth and getHeight calls that follow report the
        // whole display.
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();
        // State 100 draws nothing, and keyPressed ignores it while run() counts down the startup
        // delay.
        screenState = 100;

        // The loop starts before the constructor returns. It draws no image until its countdown
        // has loaded the loading-screen pair.
        gameThread = new Thread(this);
        gameThread.start();
    }


    /**
     * Draws the play screen in layers. First come the background and, per cell, its frame band
     * plus either a sliding tile, the explosion or the still tile. Then come the border for the
     * current mapType, the cursor, the decorations and the HUD for stageType. Each layer sets its
     * own clip, and the full-screen clip is restored before unclipped drawing.
     */
    private void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(gameBackground, 0, 0, 0);

        // i is the column (x) and y the row, matching grid[x][y].
        for (int i = 0; i < moveMarks.length; i++) {
            for (int y = 0; y < moveMarks[i].length; y++) {
                graphics.setClip(boardX + i * 24, boardY + y * 24, 24, 24);
                graphics.drawImage(cellFrame, boardX + i * 24, boardY + y * 24, 0);
                // Territory 8 or 10 shows the cellFrame band 25 pixels down (one cell height plus
                // 1), and territory 9 shows the band 51 pixels down, through the same 24x24 clip.
                if (territory[i][y] == 10 || territory[i][y] == 8) {
                    graphics.drawImage(cellFrame, boardX + i * 24, boardY + (y - 1) * 24 - 1, 0);
                } else if (territory[i][y] == 9) {
                    graphics.drawImage(cellFrame, boardX + i * 24, boardY + (y - 2) * 24 - 3, 0);
                }
                // A sliding tile starts one full cell away from its slot, on the side named by the
                // mark, and closes 6 pixels per tick. For example, mark 2 (from above) at animTick
                // 1 draws 18 pixels above the slot. The still tile takes over once the marks are
                // cleared.
                if (moveMarks[i][y] == 2) {
                    drawTile(graphics, grid[i][y], i * 24, (y - 1) * 24 + animTick * 6);
                } else if (moveMarks[i][y] == 4) {
                    drawTile(graphics, grid[i][y], (i - 1) * 24 + animTick * 6, y * 24);
                } else if (moveMarks[i][y] == 6) {
                    drawTile(graphics, grid[i][y], (i + 1) * 24 - animTick * 6, y * 24);
                } else if (moveMarks[i][y] == 8) {
                    drawTile(graphics, grid[i][y], i * 24, (y + 1) * 24 - animTick * 6);
                } else if (clearMarks[i][y] != 0) {
                    graphics.setClip(boardX + i * 24 - 5, boardY + y * 24 - 5, 35, 35);
                    graphics.drawImage(bombImage, boardX + i * 24 - 6 - (bombFrame / 2) * 38, boardY + y * 24 - 5, 20);
                } else if (mapType == 1) {
                    drawTile(graphics, grid[i][y], i * 24, y * 24);
                } else if (mapType == 2) {
                    // Cut-outs: columns 0-1 and 6-7 of rows 0-1.
                    drawTile(graphics, grid[i][y], i * 24, y * 24);
                    graphics.setClip(boardX, boardY, 48, 48);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX + 144, boardY, 48, 48);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                } else if (mapType == 3) {
                    // Cut-out: columns 3-4 of rows 6-7.
                    drawTile(graphics, grid[i][y], i * 24, y * 24);
                    graphics.setClip(boardX + 72, boardY + 144, 48, 48);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                } else if (mapType == 4) {
                    // Cut-outs: (0,6), (0,7) and (1,7) at bottom left, and (6,0), (7,0) and (7,1)
                    // at top right, matching the cells checkMatches blocks.
                    drawTile(graphics, grid[i][y], i * 24, y * 24);
                    graphics.setClip(boardX, boardY + 144, 24, 24);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX, boardY + 168, 48, 24);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX + 144, boardY, 48, 24);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX + 168, boardY + 24, 48, 24);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                } else if (mapType == 5) {
                    // Cut-outs: (0,6), (0,7) and (1,7), and (7,6), (7,7) and (6,7).
                    drawTile(graphics, grid[i][y], i * 24, y * 24);
                    graphics.setClip(boardX, boardY + 144, 24, 48);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX + 168, boardY + 144, 24, 48);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX + 24, boardY + 168, 24, 24);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                    graphics.setClip(boardX + 144, boardY + 168, 24, 24);
                    graphics.drawImage(gameBackground, 0, 0, 0);
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The outer border comes from layout: 1 marks a horizontal edge, 3 a vertical edge and 2 a
        // corner. Each of the 8 edge entries places three 8-pixel pieces 64 apart; entry 1 of the
        // top edge puts frameH at boardX, boardX + 64 and boardX + 128, so 24 pieces cover the
        // 192-pixel edge. Row entry 9 lands at boardY - 6 + 198 = boardY + 192, just below the
        // last cell.
        if (mapType == 1) {
            for (int i = 0; i < layout.length; i++) {
                for (int y = 0; y < layout[0].length; y++) {
                    if (layout[i][y] == 1) {
                        // + binds tighter than <<, so (y + 8 << 3) is (y + 8) * 8.
                        graphics.drawImage(frameH, boardX - 7 + (y << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 8 << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 16 << 3) - 1, boardY - 6 + i * 22, 0);
                    } else if (layout[i][y] == 3) {
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 8 << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 16 << 3) - 1, 0);
                    } else if (layout[i][y] == 2) {
                        graphics.drawImage(frameCorner, boardX - 6 + i * 22, boardY - 6 + y * 22, 0);
                    }
                }
            }
        } else if (mapType == 2) {
            for (int i = 0; i < layout.length; i++) {
                for (int y = 0; y < layout[0].length; y++) {
                    if (layout[i][y] == 1) {
                        graphics.drawImage(frameH, boardX + (y << 3) - 7 - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX + (y + 8 << 3) - 7 - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX + (y + 16 << 3) - 7 - 1, boardY - 6 + i * 22, 0);
                    } else if (layout[i][y] == 3) {
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY + (i << 3) - 7 - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY + (i + 8 << 3) - 7 - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY + (i + 16 << 3) - 7 - 1, 0);
                    } else if (layout[i][y] == 2) {
                        graphics.drawImage(frameCorner, boardX - 6 + i * 22, boardY - 6 + y * 22, 0);
                    }
                }
            }
            // mapType 2 blanks the border over both top cut-outs, then outlines each notch with
            // six pieces along its bottom and inner side, plus corner pieces.
            graphics.setClip(boardX - 6, boardY - 6, 54, 54);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX + 144, boardY - 6, 54, 54);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(frameH, boardX + i * 8, boardY + 48 - 6, 0);
                graphics.drawImage(frameH, boardX + 144 + i * 8, boardY + 48 - 6, 0);
                graphics.drawImage(frameV, boardX + 48 - 6, boardY + i * 8, 0);
                graphics.drawImage(frameV, boardX + 144, boardY + i * 8, 0);
            }
            for (int i = 0; i < 2; i++) {
                graphics.drawImage(frameCorner, boardX - 6 + (i * 24 << 1), boardY + 48 - 6, 0);
                graphics.drawImage(frameCorner, boardX + 144 + (i * 24 << 1), boardY + 48 - 6, 0);
                graphics.drawImage(frameCorner, boardX - 6 + 48 + i * 102, boardY - 6, 0);
            }
        } else if (mapType == 3) {
            for (int i = 0; i < layout.length; i++) {
                for (int y = 0; y < layout[0].length; y++) {
                    if (layout[i][y] == 1) {
                        graphics.drawImage(frameH, boardX - 7 + (y << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 8 << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 16 << 3) - 1, boardY - 6 + i * 22, 0);
                    } else if (layout[i][y] == 3) {
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 8 << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 16 << 3) - 1, 0);
                    } else if (layout[i][y] == 2) {
                        graphics.drawImage(frameCorner, boardX - 6 + i * 22, boardY - 6 + y * 22, 0);
                    }
                }
            }
            // mapType 3 blanks the bottom border under the notch, then draws its two sides and top
            // edge, 48 pixels each, with corners at the top and bottom ends.
            graphics.setClip(boardX + 72, boardY + 192, 48, 6);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(frameV, boardX + 72, boardY + 144 + i * 8, 0);
                graphics.drawImage(frameV, boardX + 120 - 6, boardY + 144 + i * 8, 0);
                graphics.drawImage(frameH, boardX + 72 + i * 8, boardY + 144, 0);
            }
            for (int i = 0; i < 2; i++) {
                graphics.drawImage(frameCorner, boardX + 72 + i * 42, boardY + 144, 0);
                graphics.drawImage(frameCorner, boardX + 72 + i * 42, boardY + 192, 0);
            }
        } else if (mapType == 4) {
            for (int i = 0; i < layout.length; i++) {
                for (int y = 0; y < layout[0].length; y++) {
                    if (layout[i][y] == 1) {
                        graphics.drawImage(frameH, boardX - 7 + (y << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 8 << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 16 << 3) - 1, boardY - 6 + i * 22, 0);
                    } else if (layout[i][y] == 3) {
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 8 << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 16 << 3) - 1, 0);
                    } else if (layout[i][y] == 2) {
                        graphics.drawImage(frameCorner, boardX - 6 + i * 22, boardY - 6 + y * 22, 0);
                    }
                }
            }
            // mapType 4 blanks the border over both L-shaped cut-outs and traces their stepped
            // edges, one 24-pixel step at a time.
            graphics.setClip(boardX + 144, boardY - 6, 54, 30);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX + 192, boardY + 24, 6, 24);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX - 6, boardY + 168, 54, 30);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX - 6, boardY + 144, 30, 24);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 3; i++) {
                graphics.drawImage(frameH, boardX + i * 8, boardY + 144, 0);
                graphics.drawImage(frameH, boardX + 24 + i * 8, boardY + 168, 0);
                graphics.drawImage(frameH, boardX + 144 + i * 8, boardY + 24 - 6, 0);
                graphics.drawImage(frameH, boardX + 168 + i * 8, boardY + 48 - 6, 0);
                graphics.drawImage(frameV, boardX + 24 - 6, boardY + 144 + i * 8, 0);
                graphics.drawImage(frameV, boardX + 48 - 6, boardY + 168 + i * 8, 0);
                graphics.drawImage(frameV, boardX + 144, boardY + i * 8, 0);
                graphics.drawImage(frameV, boardX + 168, boardY + 24 + i * 8, 0);
            }
            for (int i = 0; i < 2; i++) {
                graphics.drawImage(frameCorner, boardX - 6 + i * 24, boardY + 144, 0);
                graphics.drawImage(frameCorner, boardX - 6 + 24 + i * 24, boardY + 168, 0);
                graphics.drawImage(frameCorner, boardX + 144 + i * 24, boardY + 24 - 6, 0);
                graphics.drawImage(frameCorner, boardX + 168 + i * 24, boardY + 48 - 6, 0);
                graphics.drawImage(frameCorner, boardX - 6 + 48, boardY + 192, 0);
                graphics.drawImage(frameCorner, boardX + 144, boardY - 6, 0);
            }
        } else if (mapType == 5) {
            for (int i = 0; i < layout.length; i++) {
                for (int y = 0; y < layout[0].length; y++) {
                    if (layout[i][y] == 1) {
                        graphics.drawImage(frameH, boardX - 7 + (y << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 8 << 3) - 1, boardY - 6 + i * 22, 0);
                        graphics.drawImage(frameH, boardX - 7 + (y + 16 << 3) - 1, boardY - 6 + i * 22, 0);
                    } else if (layout[i][y] == 3) {
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 8 << 3) - 1, 0);
                        graphics.drawImage(frameV, boardX - 6 + y * 22, boardY - 7 + (i + 16 << 3) - 1, 0);
                    } else if (layout[i][y] == 2) {
                        graphics.drawImage(frameCorner, boardX - 6 + i * 22, boardY - 6 + y * 22, 0);
                    }
                }
            }
            // mapType 5 does the same for the two bottom L-shaped cut-outs.
            graphics.setClip(boardX - 6, boardY + 168, 54, 30);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX - 6, boardY + 144, 30, 24);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX + 144, boardY + 168, 54, 30);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(boardX + 168, boardY + 144, 30, 24);
            graphics.drawImage(gameBackground, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 3; i++) {
                graphics.drawImage(frameH, boardX + i * 8, boardY + 144, 0);
                graphics.drawImage(frameH, boardX + 168 + i * 8, boardY + 144, 0);
                graphics.drawImage(frameH, boardX + 24 + i * 8, boardY + 168, 0);
                graphics.drawImage(frameH, boardX + 144 + i * 8, boardY + 168, 0);
                graphics.drawImage(frameV, boardX + 24 - 6, boardY + 144 + i * 8, 0);
                graphics.drawImage(frameV, boardX + 168, boardY + 144 + i * 8, 0);
                graphics.drawImage(frameV, boardX + 48 - 6, boardY + 168 + i * 8, 0);
                graphics.drawImage(frameV, boardX + 144, boardY + 168 + i * 8, 0);
            }
            for (int i = 0; i < 2; i++) {
                graphics.drawImage(frameCorner, boardX - 6 + i * 24, boardY + 144, 0);
                graphics.drawImage(frameCorner, boardX + 168 + i * 24, boardY + 144, 0);
                graphics.drawImage(frameCorner, boardX - 6 + 24 + i * 24, boardY + 168, 0);
                graphics.drawImage(frameCorner, boardX + 144 + i * 24, boardY + 168, 0);
                graphics.drawImage(frameCorner, boardX - 6 + 48 + i * 102, boardY + 192, 0);
            }
        }
        // The 24x24 cursor window starts half a cell right of the cursor cell; a selected tile
        // shows the lower arrow band.
        if (selected) {
            graphics.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24, 24, 24);
            graphics.drawImage(arrowImage, boardX + cursorX * 24 + 12 - 5, boardY + cursorY * 24 - 27, 0);
        } else {
            graphics.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24, 24, 24);
            graphics.drawImage(arrowImage, boardX + cursorX * 24 + 12 - 5, boardY + cursorY * 24, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(sideImage1, 1, 45, 0);
        graphics.drawImage(sideImage2, screenWidth - 1, screenHeight, 40);
        graphics.drawImage(bottomImage, 1, screenHeight - 16, 36);
        graphics.setClip(screenWidth / 2 - 56, 0, 112, 17);
        graphics.drawImage(uiTop, screenWidth / 2, -1, 17);
        if (stageType == 1) {
            // Fill width is elapsedFrames / 63 pixels; 3528 frames show a 56-pixel half bar.
            graphics.setClip(screenWidth / 2 - 56, 0, elapsedFrames / 63, 17);
            graphics.drawImage(uiTop, screenWidth / 2, -17, 17);
        } else if (stageType == 2) {
            graphics.setClip(screenWidth / 2 - 56, 0, elapsedFrames / 63, 17);
            graphics.drawImage(uiTop, screenWidth / 2, -17, 17);
            // Stage type 2 HUD: the gem icon (tile kind 4) sits in the centre box, the collected
            // count at x 72 and the target at x 146.
            graphics.setClip(107, 15, 26, 21);
            graphics.drawImage(tileImages[4], 110, 13, 0);
            drawDigits(graphics, digitImage, gemsCollected, 72, 19, 0);
            drawDigits(graphics, digitImage, targetCount, 146, 19, 0);
        } else if (stageType == 3) {
            // Stage type 3 shows roundsLeft in the centre box; drawDigits sets its own clip.
            graphics.setClip(107, 15, 26, 21);
            drawDigits(graphics, digitImage, roundsLeft, 109, 19, 0);
        } else if (stageType == 4) {
            graphics.setClip(107, 15, 26, 21);
            graphics.drawImage(tileImages[4], 110, 13, 0);
            // Stage type 4 shows what each side still needs: the player on the left and the
            // computer on the right.
            drawDigits(graphics, digitImage, targetCount - scoreP1, 72, 19, 0);
            drawDigits(graphics, digitImage, targetCount - scoreP2, 146, 19, 0);
        }
        // Turn 1 and the other stage types put the first half of uiSide on the left badge and the
        // second half on the right; turn 2 swaps them.
        if (stageType == 3 || stageType == 4) {
            if (turn == 1) {
                graphics.setClip(13, 5, 32, 35);
                graphics.drawImage(uiSide, 13, 5, 20);
                graphics.setClip(198, 5, 32, 35);
                graphics.drawImage(uiSide, 167, 5, 20);
            } else if (turn == 2) {
                graphics.setClip(13, 5, 32, 35);
                graphics.drawImage(uiSide, -18, 5, 20);
                graphics.setClip(198, 5, 32, 35);
                graphics.drawImage(uiSide, 198, 5, 20);
            }
        } else {
            graphics.setClip(13, 5, 32, 35);
            graphics.drawImage(uiSide, 13, 5, 20);
            graphics.setClip(198, 5, 32, 35);
            graphics.drawImage(uiSide, 167, 5, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Bomb count at the bottom, after an "x".
        drawOutlinedText(graphics, "x", 109, 301, 0xFFFFFF, 0xFF, 0);
        drawOutlinedText(graphics, "" + bombsLeft, 118, 302, 0xFFFFFF, 0xFF, 0);
    }

    /**
     * Draws wrapped lines from listScroll onward, starting at (5, 5), each font height + 2 pixels
     * lower, and stops after 280 / lineHeight lines. With a 14-pixel font, lineHeight is 16 and
     * maxLines is 16, so lines listScroll to listScroll + 16 are drawn, 17 in all.
     */
    private void drawTextLines(Graphics graphics, String[] lines, int x, int y, int color, int alpha) {
        int lineHeight = font.getHeight() + 2;
        int maxLines = 280 / lineHeight - 1;
        for (int line = listScroll; line < lines.length; line++) {
            graphics.drawString(lines[line], 5, 5 + (line - listScroll) * lineHeight, 0);
            if (line == maxLines + listScroll) {
                break;
            }
        }
    }

    private void drawSavedStage(Graphics graphics) {
        graphics.drawImage(resultBackground, 0, 0, 0);
        if (stageType == 0) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("没有存档", screenWidth / 2, screenHeight / 2 - 20, 17);
        } else {
            drawOutlinedText(graphics, "第  " + stageNumber + "  关", screenWidth / 2, screenHeight / 2 - 70, 0xFFFFFF, 0xFF, 17);
            if (stageType == 1) {
                String[] lines = wrapText("规定时间内将地盘全部变成白色", 84);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                }
            } else if (stageType == 2) {
                String[] lines = wrapText("规定时间内收集多少个红色宝石", 84);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                }
            } else if (stageType == 3) {
                String[] lines = wrapText("人机对战，几步内看谁地盘多", 84);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                }
            } else if (stageType == 4) {
                String[] lines = wrapText("人机对战，看谁先收集满多少个红色宝石", 84);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                }
            }
        }
    }

    /**
     * Pause-menu overlay: a stretched panel, four row boxes 30 pixels apart with the highlight on
     * gameMenuIndex, and one label band per row cut from menuText.
     */
    private void drawGameMenu(Graphics graphics) {
        graphics.drawImage(pauseImage, 0, screenHeight / 2 - 50, 0);
        // A second copy starts 4 rows into the image, one panel height down, and a 4-pixel strip
        // from the image top then closes the bottom, giving a panel about twice as tall.
        graphics.setClip(0, screenHeight / 2 - 50 + pauseImage.getHeight(), 240, pauseImage.getHeight());
        graphics.drawImage(pauseImage, 0, screenHeight / 2 - 50 + pauseImage.getHeight() - 4, 0);
        graphics.setClip(0, screenHeight / 2 - 50 + (pauseImage.getHeight() << 1) - 4, 240, 4);
        graphics.drawImage(pauseImage, 0, screenHeight / 2 - 50 + (pauseImage.getHeight() << 1) - 4, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 4; i++) {
            graphics.drawImage(menuUi, screenWidth / 2, screenHeight / 2 - 37 + i * 30, 17);
        }
        if (gameMenuIndex == 0) {
            graphics.drawImage(menuUiAlt, screenWidth / 2, screenHeight / 2 - 37, 17);
        } else if (gameMenuIndex == 1) {
            graphics.drawImage(menuUiAlt, screenWidth / 2, screenHeight / 2 - 37 + 30, 17);
        } else if (gameMenuIndex == 2) {
            graphics.drawImage(menuUiAlt, screenWidth / 2, screenHeight / 2 - 37 + 60, 17);
        } else if (gameMenuIndex == 3) {
            graphics.drawImage(menuUiAlt, screenWidth / 2, screenHeight / 2 - 37 + 90, 17);
        }
        // Each row clips a 17-pixel window and positions menuText so that a different band falls
        // inside it.
        graphics.setClip((screenWidth - menuText.getWidth()) / 2, screenHeight / 2 - 34, menuText.getWidth(), 17);
        graphics.drawImage(menuText, screenWidth / 2, screenHeight / 2 - 52, 17);
        graphics.setClip((screenWidth - menuText.getWidth()) / 2, screenHeight / 2 - 34 + 30, menuText.getWidth(), 17);
        graphics.drawImage(menuText, screenWidth / 2, screenHeight / 2 - 54 + 30 - 34, 17);
        graphics.setClip((screenWidth - menuText.getWidth()) / 2, screenHeight / 2 - 34 + 60, menuText.getWidth(), 17);
        graphics.drawImage(menuText, screenWidth / 2, screenHeight / 2 - 55 + 60 - 51, 17);
        graphics.setClip((screenWidth - menuText.getWidth()) / 2, screenHeight / 2 - 34 + 90, menuText.getWidth(), 17);
        graphics.drawImage(menuText, screenWidth / 2, screenHeight / 2 - 53 + 90 - 107, 17);
    }

    /**
     * Draws the screen chosen by screenState, after setting the font that wrapText and
     * drawTextLines measure with. States without a case, such as 0, 2 and 6, draw nothing.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screenState) {
            // Continue screen, state 1.
            case 1:
                drawSavedStage(graphics);
                return;
            case 3:
            case 8:
            case 101: {
                // Music screen, shared by the main-menu and pause-menu routes.
                graphics.drawImage(menuBackground, 0, 0, 0);
                graphics.drawImage(musicImage, 0, screenHeight / 2 - 17, 0);
                // buttonImage holds two 23 px states stacked. Shifting by -23 shows the highlighted
                // one against whichever row is chosen: top row for on (0), bottom row for off (1).
                if (musicChoice == 0) {
                    graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 - 9, 27, 22);
                    graphics.drawImage(buttonImage, screenWidth / 2 - 20, screenHeight / 2 - 9 - 23, 20);
                    graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 + 21, 27, 22);
                    graphics.drawImage(buttonImage, screenWidth / 2 - 20, screenHeight / 2 + 21, 20);
                } else if (musicChoice == 1) {
                    graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 - 9, 27, 22);
                    graphics.drawImage(buttonImage, screenWidth / 2 - 20, screenHeight / 2 - 9, 20);
                    graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 + 21, 27, 22);
                    graphics.drawImage(buttonImage, screenWidth / 2 - 20, screenHeight / 2 + 21 - 23, 20);
                }
                graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 - 8, 27, 18);
                graphics.drawImage(onOffImage, screenWidth / 2 - 20, screenHeight / 2 - 8, 20);
                graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 + 22, 27, 18);
                graphics.drawImage(onOffImage, screenWidth / 2 - 20, screenHeight / 2 + 22 - 18, 20);
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Anchor 36 is LEFT | BOTTOM, so the confirm label sits in the bottom-left corner.
                graphics.drawString("确定", 2, screenHeight - 2, 36);
                return;
            }
            case 4:
            case 9: {
                graphics.drawImage(menuBackground, 0, 0, 0);
                graphics.setColor(0xFFFFFF);
                // Help text: "\n" ends a line and "\n\n" leaves a blank one.
                String intro = "游戏简介：\n"
                        + "本游戏有4种游戏模式和5种游戏地图，每一关都是随机生成。4种模式包括："
                        + " 一定时间内地盘变色、一定时间内收集多少个某元素、人机对战，几步内看谁地盘多、人机对战，看谁先收集满多少个某特殊元素。\n\n"
                        + "游戏存档：\n"
                        + "每次玩家进行新游戏，存档会重新开始记录玩家所玩关卡，如果想玩之前存档请选择继续游戏选项。\n\n"
                        + "游戏操作：\n"
                        + "方向键或2、4、6、8键移动\n"
                        + "中心键或5键选择\n"
                        + "*键是炸弹,每关只能用1次哦。\n"
                        + "左软键：确定或菜单\n"
                        + "右软键：取消";
                // Wrapped to the screen width less 20 and drawn from line listScroll.
                String[] lines = wrapText(intro, screenWidth - 20);
                drawTextLines(graphics, lines, 5, 5, 280, 0);
                graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                // Two small filled shapes drawn row by row, 5 pixels either side of the centre
                // near the bottom edge.
                int lineX = screenWidth / 2 - 5;
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(lineX, 305, lineX, 305);
                graphics.drawLine(lineX - 1, 306, lineX, 306);
                graphics.drawLine(lineX - 2, 307, lineX, 307);
                graphics.drawLine(lineX - 3, 308, lineX, 308);
                graphics.drawLine(lineX - 3, 309, lineX, 309);
                graphics.drawLine(lineX - 3, 310, lineX, 310);
                graphics.drawLine(lineX - 3, 311, lineX, 311);
                int lineX2 = screenWidth / 2 + 5;
                graphics.drawLine(lineX2, 311, lineX2, 311);
                graphics.drawLine(lineX2, 310, lineX2 + 1, 310);
                graphics.drawLine(lineX2, 309, lineX2 + 2, 309);
                graphics.drawLine(lineX2, 308, lineX2 + 3, 308);
                graphics.drawLine(lineX2, 307, lineX2 + 3, 307);
                graphics.drawLine(lineX2, 306, lineX2 + 3, 306);
                graphics.drawLine(lineX2, 305, lineX2 + 3, 305);
                return;
            }
            // About screen; the leading "\n" leaves the first line blank.
            case 5: {
                graphics.drawImage(menuBackground, 0, 0, 0);
                graphics.setColor(0xFFFFFF);
                String version = "\n版本号1.0\n示例游戏工作室\n客服电话:000-00000000\n客服邮箱:support@studio.example";
                drawTextLines(graphics, wrapText(version, screenWidth - 20), 5, 5, 280, 0);
                graphics.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
                return;
            }
            // Pause menu drawn over the frozen board.
            case 7:
                drawGame(graphics);
                drawGameMenu(graphics);
                return;
            // Exit screen. A null logo, which loadImage gives on failure, is not drawn.
            case 98:
                if (exitLogoShown) {
                    switch (exitLogoPage) {
                        case 0:
                            if (exitLogo != null) {
                                graphics.drawImage(exitLogo, 0, 0, 0);
                            }
                            return;
                        case 1:
                            if (lastLogo != null) {
                                graphics.drawImage(lastLogo, 0, 0, 0);
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            // Quit prompt on black.
            case 99: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("是否返回主菜单", screenWidth / 2, screenHeight / 2, 17);
                graphics.drawString("确定", 1, screenHeight - 1, 36);
                graphics.drawString("返回", screenWidth - 1, screenHeight - 1, 40);
                return;
            }
            // Startup countdown: nothing is drawn.
            case 100:
                return;
            // Main menu.
            case 102: {
                graphics.drawImage(menuBackground, 0, 0, 0);
                graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2 - 75, 17);
                // Anchor 3 is HCENTER | VCENTER, and anchor 17 is HCENTER | TOP.
                graphics.drawImage(menuUi, screenWidth / 2, screenHeight / 2 + 76, 3);
                graphics.setClip(screenWidth / 2 - 36, screenHeight / 2 + 67, 73, 18);
                graphics.drawImage(menuText, screenWidth / 2, screenHeight / 2 + 67 - menuIndex * 18, 17);
                // The left window at x 22 shows the right half of the arrow image drawn at -5, and
                // the right window at x 191 shows its left half.
                graphics.setClip(22, screenHeight / 2 + 68, 27, 18);
                graphics.drawImage(menuArrowImage, -5, screenHeight / 2 + 68, 0);
                graphics.setClip(191, screenHeight / 2 + 68, 27, 18);
                graphics.drawImage(menuArrowImage, 191, screenHeight / 2 + 68, 0);
                return;
            }
            // Play screen.
            case 103:
                drawGame(graphics);
                return;
            // Paused screen, entered from hideNotify.
            case 104: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("按任意键返回", screenWidth / 2, screenHeight / 2 - 25, 17);
                return;
            }
            // Result screen.
            case 105: {
                graphics.drawImage(resultBackground, 0, 0, 0);
                graphics.setClip(screenWidth / 2 - 53, screenHeight / 2 - 26, 107, 26);
                if (resultState == 2) {
                    graphics.drawImage(resultText, screenWidth / 2, screenHeight / 2, 3);
                } else if (resultState == 1) {
                    graphics.drawImage(resultText, screenWidth / 2, screenHeight / 2 - 26, 3);
                }
                return;
            }
            // Stage intro, or the end text once stageNumber is 21.
            case 106: {
                graphics.drawImage(resultBackground, 0, 0, 0);
                if (stageNumber == 21) {
                    drawOutlinedText(graphics, "游  戏  结  束", screenWidth / 2, screenHeight / 2 - 40, 0xFFFFFF, 0xFF, 17);
                } else {
                    drawOutlinedText(graphics, "第  " + stageNumber + "  关", screenWidth / 2, screenHeight / 2 - 70, 0xFFFFFF, 0xFF, 17);
                    if (stageType == 1) {
                        String[] lines = wrapText("规定时间内将地盘全部变成白色", 84);
                        for (int i = 0; i < lines.length; i++) {
                            drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                        }
                    } else if (stageType == 2) {
                        String[] lines = wrapText("规定时间内收集多少个红色宝石", 84);
                        for (int i = 0; i < lines.length; i++) {
                            drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                        }
                    } else if (stageType == 3) {
                        String[] lines = wrapText("人机对战，几步内看谁地盘多", 84);
                        for (int i = 0; i < lines.length; i++) {
                            drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                        }
                    } else if (stageType == 4) {
                        String[] lines = wrapText("人机对战，看谁先收集满多少个红色宝石", 84);
                        for (int i = 0; i < lines.length; i++) {
                            drawOutlinedText(graphics, lines[i], screenWidth / 2, screenHeight / 2 - 10 + i * 20, 0xFFFFFF, 0xFF, 17);
                        }
                    }
                }
                return;
            }
            case 107:
                // Loading screen; see loadingBar.
                graphics.drawImage(loadBackground, 0, 0, 0);
                graphics.setClip(25, 270, 183, 19);
                graphics.drawImage(loadingBar, 25, 270, 0);
                graphics.setClip(25, 270, loadProgress * 10, 19);
                graphics.drawImage(loadingBar, 25, 251, 0);
                return;
            // Shown while state 108 picks a stage.
            case 108:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("加载中...", screenWidth / 2, screenHeight / 2, 17);
                break;
        }
    }

    /**
     * Performs one drop step and reports whether anything dropped. In each column it finds the
     * lowest empty cell (0), moves every tile above it down one row, puts a new random tile in row
     * 0 and marks those cells 2 so they slide in from above. For example, a column reading 3, 5, 0
     * from the top becomes new, 3, 5. Only one gap per column closes per call, so the loop repeats
     * the call every third frame until it returns false.
     */
    private boolean fillGrid() {
        boolean found = false;
        for (int x = 0; x < grid.length; x++) {
            // Cells scanned below the gap have their slide mark cleared, so once a column has no
            // gap all of its marks are back to 0.
            for (int y = grid[x].length - 1; y >= 0; y--) {
                moveMarks[x][y] = 0;
                if (grid[x][y] == 0) {
                    found = true;
                    for (int yy = y; yy >= 0; yy--) {
                        moveMarks[x][yy] = 2;
                        if (yy == 0) {
                            // random.nextInt() % 7 can be negative, hence Math.abs, giving 0..6. A
                            // 0 leaves the cell empty, so a later call drops into it again.
                            grid[x][yy] = Math.abs(random.nextInt() % (gridSize - 1));
                        } else {
                            // A blocked cell (-1) above the gap is given a random tile before
                            // being copied down, so -1 does not fall into the board; checkMatches
                            // writes -1 back into the blocked cell later.
                            if (grid[x][yy - 1] == -1) {
                                grid[x][yy - 1] = Math.abs(random.nextInt() % (gridSize - 1));
                            }
                            grid[x][yy] = grid[x][yy - 1];
                        }
                    }
                    // Moves on to the next column after the first gap.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Marks in clearMarks every tile that belongs to a horizontal or vertical run of three or
     * more, and returns whether any run was found. Each cell is tested as the centre of a run, so
     * in a run of four both inner cells mark their neighbours and all four get marked. Existing
     * marks are not cleared here; the clear step resets them.
     */
    private boolean checkMatches() {
        boolean changed = false;
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                // Stamps the blocked cells of the current shape into territory (10) and grid (-1)
                // on every pass. -1 matches no real tile, and 10 makes them count as done in stage
                // type 1.
                if (mapType == 2) {
                    territory[0][0] = territory[0][1] = territory[1][0] = territory[1][1] = 10;
                    grid[0][0] = grid[0][1] = grid[1][0] = grid[1][1] = -1;
                    territory[6][0] = territory[6][1] = territory[7][0] = territory[7][1] = 10;
                    grid[6][0] = grid[6][1] = grid[7][0] = grid[7][1] = -1;
                } else if (mapType == 3) {
                    territory[3][6] = territory[3][7] = territory[4][6] = territory[4][7] = 10;
                    grid[3][6] = grid[3][7] = grid[4][6] = grid[4][7] = -1;
                } else if (mapType == 4) {
                    territory[0][6] = territory[0][7] = territory[1][7] = 10;
                    grid[0][6] = grid[0][7] = grid[1][7] = -1;
                    territory[6][0] = territory[7][0] = territory[7][1] = 10;
                    grid[6][0] = grid[7][0] = grid[7][1] = -1;
                } else if (mapType == 5) {
                    territory[0][6] = territory[0][7] = territory[7][6] = territory[7][7] = 10;
                    grid[0][6] = grid[0][7] = grid[7][6] = grid[7][7] = -1;
                    territory[1][7] = territory[6][7] = 10;
                    grid[1][7] = grid[6][7] = -1;
                }
                if (y > 0 && y < grid[x].length - 1 && grid[x][y] == grid[x][y - 1] && grid[x][y] == grid[x][y + 1]) {
                    clearMarks[x][y - 1] = clearMarks[x][y] = clearMarks[x][y + 1] = 1;
                    changed = true;
                }
                if (x > 0 && x < grid.length - 1 && grid[x][y] == grid[x - 1][y] && grid[x][y] == grid[x + 1][y]) {
                    clearMarks[x - 1][y] = clearMarks[x][y] = clearMarks[x + 1][y] = 1;
                    changed = true;
                }
                // A kind-4 tile counts as a gem when its own visit finds it marked; stage type 4
                // credits the side whose turn it is.
                if (stageType == 2 && grid[x][y] == 4 && clearMarks[x][y] == 1) {
                    scoreDirty = true;
                    gemsCollected++;
                }
                if (stageType == 4 && grid[x][y] == 4 && clearMarks[x][y] == 1) {
                    if (turn == 1) {
                        scoreDirty = true;
                        scoreP1++;
                    }
                    if (turn == 2) {
                        scoreDirty = true;
                        scoreP2++;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Swaps the selected tile with the one under the cursor and sets their slide marks so each
     * appears to come from the other's cell. Called a second time with the same cells, it swaps
     * them back with the marks reversed, which is how a swap with no run is undone.
     */
    private void swapSelected() {
        // With the cursor one column left of the selection, the cursor cell receives the tile from
        // its right (6) and the selected cell the one from its left (4).
        if (cursorX - selectedX == -1) {
            if (cursorY - selectedY == 0) {
                moveMarks[cursorX][cursorY] = 6;
                moveMarks[selectedX][selectedY] = 4;
            }
        } else if (cursorX - selectedX == 0) {
            if (cursorY - selectedY == -1) {
                moveMarks[cursorX][cursorY] = 8;
                moveMarks[selectedX][selectedY] = 2;
            } else if (cursorY - selectedY == 1) {
                moveMarks[cursorX][cursorY] = 2;
                moveMarks[selectedX][selectedY] = 8;
            }
        } else if (cursorX - selectedX == 1 && cursorY - selectedY == 0) {
            moveMarks[cursorX][cursorY] = 4;
            moveMarks[selectedX][selectedY] = 6;
        }
        int temp = grid[selectedX][selectedY];
        grid[selectedX][selectedY] = grid[cursorX][cursorY];
        grid[cursorX][cursorY] = temp;
        hasRowMatch = false;
        hasColMatch = false;
    }

    // 电脑寻找可交换的位置，跳过最近两次用过的落点
    private void findMove() {
        // Scans cells for two equal tiles in a line, or two with a one-cell gap, that a single
        // swap would complete into a run. It stores the cell to move in targetX/targetY, with
        // hasRowMatch or hasColMatch giving the swap direction. The scan stops one row short of
        // the bottom, and the first candidate not in the two-move history is taken.
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length - 1; y++) {
                // Refreshes the blocked cells and clearMarks on every inner pass, before the
                // patterns are read.
                checkMatches();
                // Vertical pair at rows y - 1 and y of column x. For example, if (x - 1, y + 1)
                // holds the same kind, the target is that cell with a row swap, which moves it
                // right into (x, y + 1) and makes a vertical run of three.
                if (y > 0 && y < grid[x].length - 1 && grid[x][y] == grid[x][y - 1]) {
                    if (x >= 1 && y + 1 < gridSize && grid[x][y] == grid[x - 1][y + 1]) {
                        hasRowMatch = true;
                        targetX = x - 1;
                        targetY = y + 1;
                        // A candidate equal to either recent target is passed over with continue,
                        // which moves to the next cell rather than trying this cell's other
                        // patterns.
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                    if (x >= 1 && y >= 2 && grid[x][y] == grid[x - 1][y - 2]) {
                        hasRowMatch = true;
                        targetX = x - 1;
                        targetY = y - 2;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                    if (x + 1 >= gridSize || y + 1 >= gridSize || grid[x][y] != grid[x + 1][y + 1]) {
                        if (x + 1 < gridSize && y >= 2 && grid[x][y] == grid[x + 1][y - 2]) {
                            hasRowMatch = true;
                            targetX = x;
                            targetY = y - 2;
                            if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                                continue;
                            }
                            return;
                        }
                        if (y >= 3 && grid[x][y] == grid[x][y - 3]) {
                            hasColMatch = true;
                            targetX = x;
                            targetY = y - 3;
                            if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                                continue;
                            }
                            return;
                        }
                        if (y + 2 < gridSize && grid[x][y] == grid[x][y + 2]) {
                            hasColMatch = true;
                            targetX = x;
                            targetY = y + 1;
                            if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                                continue;
                            }
                            return;
                        }
                    } else {
                        hasRowMatch = true;
                        targetX = x;
                        targetY = y + 1;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                } else if (x > 0 && x < grid.length - 1 && grid[x][y] == grid[x - 1][y]) {
                    if (x + 1 < gridSize && y + 1 < gridSize && grid[x][y] == grid[x + 1][y + 1]) {
                        hasColMatch = true;
                        targetX = x + 1;
                        targetY = y;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                    if (x + 1 < gridSize && y >= 1 && grid[x][y] == grid[x + 1][y - 1]) {
                        hasColMatch = true;
                        targetX = x + 1;
                        targetY = y - 1;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                    if (x < 2 || y + 1 >= gridSize || grid[x][y] != grid[x - 2][y + 1]) {
                        if (x >= 2 && y >= 1 && grid[x][y] == grid[x - 2][y - 1]) {
                            hasColMatch = true;
                            targetX = x - 2;
                            targetY = y - 1;
                            if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                                continue;
                            }
                            return;
                        }
                        if (x >= 3 && grid[x][y] == grid[x - 3][y]) {
                            hasRowMatch = true;
                            targetX = x - 3;
                            targetY = y;
                            if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                                continue;
                            }
                            return;
                        }
                        if (x + 2 < gridSize && grid[x][y] == grid[x + 2][y]) {
                            hasRowMatch = true;
                            targetX = x + 1;
                            targetY = y;
                            if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                                continue;
                            }
                            return;
                        }
                    } else {
                        hasColMatch = true;
                        targetX = x - 2;
                        targetY = y;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                } else if (x > 1 && x < grid.length - 1 && grid[x][y] == grid[x - 2][y]) {
                    if (x >= 2 && y >= 1 && grid[x][y] == grid[x - 1][y - 1]) {
                        hasColMatch = true;
                        targetX = x - 1;
                        targetY = y - 1;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                    if (x >= 2 && y + 1 < gridSize && grid[x][y] == grid[x - 1][y + 1]) {
                        hasColMatch = true;
                        targetX = x - 1;
                        targetY = y;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                } else if (y > 1 && y < grid[x].length - 1 && grid[x][y] == grid[x][y - 2]) {
                    if (y >= 2 && x >= 1 && grid[x][y] == grid[x - 1][y - 1]) {
                        hasRowMatch = true;
                        targetX = x - 1;
                        targetY = y - 1;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                    if (y >= 2 && x + 1 < gridSize && grid[x][y] == grid[x + 1][y - 1]) {
                        hasRowMatch = true;
                        targetX = x;
                        targetY = y - 1;
                        if (prevTargetX == targetX && prevTargetY == targetY || prevTargetX2 == targetX && prevTargetY2 == targetY) {
                            continue;
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Empties (sets to 0) every tile of kind 2 for the bomb; the refill the caller starts drops
     * new tiles into the holes.
     */
    private void clearTile2() {
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                if (grid[x][y] == 2) {
                    grid[x][y] = 0;
                }
            }
        }
    }

    /**
     * Runs after every direction key and computer step. If a tile is selected, it starts the swap
     * animation, drops the selection and swaps the selected cell with the cursor cell. Outside a
     * clear, the current computer target is copied into each history slot whose X and Y both
     * differ from it.
     */
    private void confirmSwap() {
        if (selected) {
            swapping = true;
            selected = false;
            swapSelected();
            if (!clearing) {
                if (prevTargetX != targetX && prevTargetY != targetY) {
                    prevTargetX = targetX;
                    prevTargetY = targetY;
                }
                if (prevTargetX2 != targetX && prevTargetY2 != targetY) {
                    prevTargetX2 = targetX;
                    prevTargetY2 = targetY;
                }
            }
        }
    }


    /**
     * Breaks text into lines for a pixel width, counting every character as one fixed width
     * instead of measuring it. A line ends at "\n" or right after the character that pushes the
     * running width past maxWidth. With a step of 13 and maxWidth 84, the seventh character brings
     * the width to 91 and ends the line, giving 7 characters per line. An empty string gives an
     * empty array.
     */
    private static String[] wrapText(String text, int maxWidth) {
        Vector vector = new Vector();
        int length = text.length();
        String line = "";
        int lineWidth = 0;
        // One fixed step per character, the width of the escaped wide glyph plus 1 pixel, so
        // narrow characters take as much room as wide ones.
        int charStep = font.charWidth('\u56fd') + 1;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                vector.addElement(line);
                line = "";
                lineWidth = 0;
            } else {
                line += ch;
                // Checked after the character is appended, so the overflowing character stays on
                // the line it overflowed.
                if ((lineWidth += charStep) > maxWidth) {
                    lineWidth = 0;
                    vector.addElement(line);
                    line = "";
                } else if (i == length - 1) {
                    lineWidth = 0;
                    vector.addElement(line);
                    line = "";
                }
            }
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }

    /**
     * Draws text with a 1-pixel outline: eight copies in blue (0x0000FF) at every neighbouring
     * offset, then the requested colour on top at the exact position.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int alpha, int anchor) {
        graphics.setColor(0xFF);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws tile kind index at an offset from the board origin. Kinds outside 1..6, such as empty
     * (0) and blocked (-1) cells, draw nothing.
     */
    private void drawTile(Graphics graphics, int index, int offsetX, int offsetY) {
        if (index < 1 || index >= tileImages.length) {
            return;
        }
        // Clipping to the whole board rather than to the cell lets a sliding tile cross into
        // neighbouring cells while staying inside the frame.
        graphics.setClip(boardX, boardY, 24 * gridSize, 24 * gridSize);
        graphics.drawImage(tileImages[index], boardX + offsetX, boardY + offsetY, 20);
    }

    /**
     * Draws a number as two digit glyphs from the strip, through narrow windows at x and x + 12 on
     * row 19. The image is shifted left by 12 per digit value, and numbers below 10 get a 0 in the
     * left slot. For 35 the windows show glyphs 3 and 5; for 7 they show 0 and 7.
     */
    private static void drawDigits(Graphics graphics, Image image, int value, int x, int y, int anchor) {
        if (value < 10) {
            graphics.setClip(x, 19, 11, 15);
            graphics.drawImage(image, x - 1, 19, 0);
            graphics.setClip(x + 12, 19, 11, 15);
            graphics.drawImage(image, x - 1 - 12 * (value - 1), 19, 0);
        } else {
            graphics.setClip(x, 19, 11, 15);
            graphics.drawImage(image, x - 1 - 12 * (value / 10), 19, 0);
            graphics.setClip(x + 11, 19, 12, 15);
            graphics.drawImage(image, x - 1 - 12 * (value % 10 - 1), 19, 0);
        }
    }

    /**
     * Fills every cell, blocked ones included, with kinds 1..5. Kind 6 only enters through
     * fillGrid, and blocked cells get -1 back the next time checkMatches runs.
     */
    private void randomizeGrid() {
        int x = 0;
        while (x < grid.length) {
            for (int y = 0; y < grid[0].length; y++) {
                grid[x][y] = Math.abs(random.nextInt()) % 5 + 1;
            }
            x++;
        }
    }

    /**
     * Game loop on gameThread. A startup countdown of 10 steps of 500 ms loads the loading-screen
     * images on its last step and enters state 107. After that, each pass of the endless loop
     * sleeps 50 ms, then runs the stage rules, the animations, the turn switch and the current
     * screen's handler, and repaints.
     */
    public final void run() {
        loadCounter = 10;
        while (loadCounter > 0) {
            loadCounter--;
            if (loadCounter <= 0) {
                loadBackground = loadImage("load_bg");
                loadingBar = loadImage("loading_03");
                screenState = 107;
            }
            sleep(500);
            flushRepaint();
        }
        while (true) {
            // While paused nothing below runs; the pass only repaints.
            if (paused) {
                sleep(50);
            } else {
                // 每帧约50毫秒，约每秒20帧
                sleep(50);
                // 电脑回合每帧只移动一步光标
                aiTurn:
                if (!clearing && !refilling) {
                    // Stage type 1 is won once all 64 territory cells are non-zero before frame
                    // 7056, and lost once time runs out with any cell left. checkMatches stamps
                    // cut-out cells 10, so on mapType 2 the player has to turn the other 56.
                    if (stageType == 1) {
                        // The timer only runs on the play screen, so the pause menu and help stop
                        // it.
                        if (screenState == 103) {
                            elapsedFrames++;
                        }
                        for (int x = 0; x < moveMarks.length; x++) {
                            for (int y = 0; y < moveMarks[x].length; y++) {
                                if (territory[x][y] != 0) {
                                    filledCount++;
                                }
                                if (x == moveMarks.length - 1 && y == moveMarks[x].length - 1) {
                                    if (filledCount < gridSize * gridSize) {
                                        if (elapsedFrames >= 7056) {
                                            resultState = 2;
                                        }
                                        filledCount = 0;
                                    } else if (filledCount >= gridSize * gridSize) {
                                        if (elapsedFrames < 7056) {
                                            resultState = 1;
                                        }
                                        filledCount = 0;
                                    }
                                }
                            }
                        }
                    }
                    // Stage type 2 is won on reaching targetCount by frame 7056 and lost when
                    // frame 7056 comes first. With a target of 34, 34 gems at frame 6000 win.
                    if (stageType == 2) {
                        if (screenState == 103) {
                            elapsedFrames++;
                        }
                        if (needTarget) {
                            targetCount = random.nextInt(10) + 30;
                            needTarget = false;
                        }
                        if (gemsCollected >= targetCount && elapsedFrames <= 7056) {
                            resultState = 1;
                        } else if (gemsCollected < targetCount && elapsedFrames >= 7056) {
                            resultState = 2;
                        }
                    }
                    // Stage type 3: alternating turns against the computer, decided by territory
                    // when the rounds run out.
                    if (stageType == 3) {
                        if (needRounds) {
                            // 5..8 rounds. The player moves first (turn 1); roundsLeft drops
                            // after each computer move.
                            roundsLeft = random.nextInt(4) + 5;
                            needRounds = false;
                            turn = 1;
                        }
                        // The computer's turn. Player keys are dropped, a target is searched for
                        // while no swap is sliding, and the cursor walks to it one cell per frame
                        // before swapping.
                        if (turn == 2) {
                            keyCode = 0;
                            if (!swapping) {
                                findMove();
                                // The routine reads (0,0) as no move found. Turning every kind-2
                                // tile into kind 1 changes the board, so the second search may
                                // find a move.
                                if (targetX == 0 && targetY == 0) {
                                    for (int x = 0; x < grid.length; x++) {
                                        for (int y = 0; y < grid[x].length; y++) {
                                            if (grid[x][y] == 2) {
                                                grid[x][y] = 1;
                                            }
                                        }
                                    }
                                    findMove();
                                    // Still no move: the computer passes, which ends its turn.
                                    if (!hasRowMatch && !hasColMatch) {
                                        moveCount++;
                                    }
                                }
                            }
                            // One step per frame, columns before rows; break aiTurn ends the rules
                            // block for this frame. From (2,2) to (5,4) the cursor needs 3 + 2 = 5
                            // frames, at least 250 ms, before the swap.
                            if (targetX < cursorX) {
                                cursorX--;
                                break aiTurn;
                            }
                            if (targetX > cursorX) {
                                cursorX++;
                                break aiTurn;
                            }
                            if (targetY < cursorY) {
                                cursorY--;
                                break aiTurn;
                            }
                            if (targetY > cursorY) {
                                cursorY++;
                                break aiTurn;
                            }
                            // On the target: select it, step right and call confirmSwap, which
                            // swaps the target with its right neighbour.
                            if (hasRowMatch && cursorX == targetX && cursorY == targetY) {
                                selected = !selected;
                                selectedX = cursorX;
                                selectedY = cursorY;
                                cursorX++;
                                confirmSwap();
                                hasRowMatch = false;
                            }
                            // The same for a vertical move: the target swaps with the cell below.
                            if (hasColMatch && cursorX == targetX && cursorY == targetY) {
                                selected = !selected;
                                selectedX = cursorX;
                                selectedY = cursorY;
                                cursorY++;
                                confirmSwap();
                                hasColMatch = false;
                            }
                            keyCode = 0;
                            // Keeps clears from the computer's move from being credited to the
                            // player.
                            playerMoved = false;
                        }
                        // When the rounds are used up, territory 8 cells count for the player and
                        // territory 9 cells for the computer.
                        if (roundsLeft == 0) {
                            playerCells = 0;
                            computerCells = 0;
                            for (int x = 0; x < moveMarks.length; x++) {
                                for (int y = 0; y < moveMarks[x].length; y++) {
                                    if (territory[x][y] == 8) {
                                        playerCells++;
                                    }
                                    if (territory[x][y] == 9) {
                                        computerCells++;
                                    }
                                }
                            }
                            if (playerCells > computerCells) {
                                resultState = 1;
                            }
                            // A tie counts as a loss.
                            if (playerCells <= computerCells) {
                                resultState = 2;
                            }
                        }
                    }
                    // Stage type 4: the same alternating turns, won by whoever first clears
                    // targetCount gems.
                    if (stageType == 4) {
                        if (needTarget) {
                            targetCount = random.nextInt(10) + 30;
                            needTarget = false;
                            turn = 1;
                        }
                        // Same computer routine as in stage type 3.
                        if (turn == 2) {
                            keyCode = 0;
                            if (!swapping) {
                                findMove();
                                if (targetX == 0 && targetY == 0) {
                                    for (int x = 0; x < grid.length; x++) {
                                        for (int y = 0; y < grid[x].length; y++) {
                                            if (grid[x][y] == 2) {
                                                grid[x][y] = 1;
                                            }
                                        }
                                    }
                                    findMove();
                                    // Still no move: the computer passes, which ends its turn.
                                    if (!hasRowMatch && !hasColMatch) {
                                        moveCount++;
                                    }
                                }
                            }
                            if (targetX < cursorX) {
                                cursorX--;
                                break aiTurn;
                            }
                            if (targetX > cursorX) {
                                cursorX++;
                                break aiTurn;
                            }
                            if (targetY < cursorY) {
                                cursorY--;
                                break aiTurn;
                            }
                            if (targetY > cursorY) {
                                cursorY++;
                                break aiTurn;
                            }
                            if (hasRowMatch && cursorX == targetX && cursorY == targetY) {
                                selected = !selected;
                                selectedX = cursorX;
                                selectedY = cursorY;
                                cursorX++;
                                confirmSwap();
                                hasRowMatch = false;
                            }
                            if (hasColMatch && cursorX == targetX && cursorY == targetY) {
                                selected = !selected;
                                selectedX = cursorX;
                                selectedY = cursorY;
                                cursorY++;
                                confirmSwap();
                                hasColMatch = false;
                            }
                            keyCode = 0;
                            playerMoved = false;
                        }
                        // Each side wins only while the other is still short of the target.
                        if (targetCount <= scoreP1 && scoreP2 < targetCount) {
                            resultState = 1;
                        } else if (targetCount <= scoreP2 && scoreP1 < targetCount) {
                            resultState = 2;
                        }
                    }
                }
                // Clear animation. After 13 frames (at least 650 ms), the marked tiles are emptied
                // and credited, moveCount counts one completed clear, and the first drop step
                // starts.
                if (clearing) {
                    bombFrame++;
                    if (bombFrame > 12) {
                        bombFrame = 0;
                        // Every clear, chained ones included, bumps moveCount. The turn switch
                        // only compares it with lastMoveCount once the board is still, so a chain
                        // ends the turn once.
                        moveCount++;
                        for (int x = 0; x < grid.length; x++) {
                            for (int y = 0; y < grid[x].length; y++) {
                                if (clearMarks[x][y] == 1) {
                                    grid[x][y] = 0;
                                    clearMarks[x][y] = 0;
                                    // Stage type 1 turns cleared cells to 10 only after the player
                                    // has pressed a key. Stage type 3 marks the player's clears 8
                                    // and the computer's 9, on the play screen only.
                                    if (stageType == 1 && playerMoved) {
                                        territory[x][y] = 10;
                                    }
                                    if (stageType == 3 && screenState == 103) {
                                        if (turn == 1 && playerMoved) {
                                            territory[x][y] = 8;
                                        } else if (turn == 2) {
                                            territory[x][y] = 9;
                                        }
                                    }
                                }
                                // A pending gem flag from checkMatches adds one more to the count
                                // and is lowered. Stage type 4 credits the player only after a key
                                // press.
                                if (stageType == 2 && scoreDirty) {
                                    gemsCollected++;
                                    scoreDirty = false;
                                }
                                if (stageType == 4 && scoreDirty) {
                                    if (turn == 1 && playerMoved) {
                                        scoreP1++;
                                        scoreDirty = false;
                                    }
                                    if (turn == 2) {
                                        scoreP2++;
                                        scoreDirty = false;
                                    }
                                }
                            }
                        }
                        clearing = false;
                        // fillGrid does the first drop step at once and reports whether more are
                        // needed.
                        refilling = fillGrid();
                    }
                }
                // One shared tick for all three slides; each slide step lasts 3 frames.
                if (refilling || swapping || resetting) {
                    animTick++;
                }
                // After each 3-frame step comes another drop. Once nothing is left to drop, the
                // settled board is checked for new runs, which chains clears.
                if (refilling && animTick >= 3) {
                    animTick = 0;
                    refilling = fillGrid();
                    if (!refilling) {
                        clearing = checkMatches();
                    }
                }
                // When a swap slide ends, the marks are cleared and the board is checked. With no
                // run, the same two tiles are swapped back and resetting plays the return slide.
                if (swapping && animTick >= 3) {
                    animTick = 0;
                    swapping = false;
                    moveMarks = new int[gridSize][gridSize];
                    clearing = checkMatches();
                    if (!clearing) {
                        resetting = true;
                        swapSelected();
                    }
                }
                // End of the return slide: marks cleared and tick reset.
                if (resetting && animTick >= 3) {
                    moveMarks = new int[gridSize][gridSize];
                    animTick = 0;
                    resetting = false;
                }
                // Switches turns once per completed clear or computer pass, and only after the board
                // has settled.
                // Swaps that are undone do not clear anything, so they do not end a turn.
                if (!clearing && !refilling && lastMoveCount != moveCount) {
                    lastMoveCount = moveCount;
                    if (turn == 1) {
                        // Zeroing the target lets the computer's search start from (0,0), which
                        // its routine reads as no move found, and empties the two-move history.
                        prevTargetY2 = prevTargetX2 = prevTargetY = prevTargetX = targetY = targetX = 0;
                        turn = 2;
                    } else if (turn == 2) {
                        if (stageType == 3) {
                            roundsLeft--;
                        }
                        turn = 1;
                    }
                }
                // Per-screen handler for the pending key.
                switch (screenState) {
                    // New game: clears progress, the used-stage flags and territory, and asks
                    // state 108 for stage 1.
                    case 0:
                        stageNumber = 0;
                        needStage = true;
                        resultState = 0;
                        stageDone = new byte[4][5];
                        territory = new int[gridSize][gridSize];
                        screenState = 108;
                        break;
                    case 1:
                        // A fresh StageLoader loads on every frame spent here, and drawSavedStage
                        // shows the result.
                        stageLoader = new StageLoader(this);
                        stageLoader.load();
                        switch (keyCode) {
                            // Per the help text, the left soft key confirms, as do the centre key
                            // and 5. The negative codes are device key codes for the directions,
                            // fire and soft keys.
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                if (stageType == 0) {
                                    screenState = 102;
                                    break;
                                } else {
                                    // Starts the loaded stage with a new random board and every
                                    // per-stage counter reset, as state 106 does.
                                    randomizeGrid();
                                    territory = new int[gridSize][gridSize];
                                    resultState = 0;
                                    playerMoved = false;
                                    elapsedFrames = 0;
                                    gemsCollected = 0;
                                    scoreP1 = 0;
                                    scoreP2 = 0;
                                    prevTargetY2 = prevTargetX2 = prevTargetY = prevTargetX = 0;
                                    lastMoveCount = 0;
                                    moveCount = 0;
                                    needTarget = true;
                                    needRounds = true;
                                    screenState = 103;
                                    break;
                                }
                            default:
                                break;
                        }
                        keyCode = 0;
                        break;
                    // Main-menu entry 2: asks the platform to open a fixed web page, ignoring any
                    // failure, then exits.
                    case 2:
                        try {
                            mainMIDP.app.platformRequest("http://games.example");
                        } catch (Exception e) {
                        }
                        mainMIDP.exit();
                        break;
                    case 3:
                    case 8:
                    case 101:
                        musicChoice = musicOption;
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                // Confirm applies the choice: on plays "0.mid" and off stops
                                // playback.
                                if (musicChoice == 0) {
                                    SoundPlayer.musicOn = true;
                                    soundOn = true;
                                    SoundPlayer.play("0.mid");
                                } else if (musicChoice == 1) {
                                    SoundPlayer.musicOn = false;
                                    soundOn = false;
                                    SoundPlayer.stop();
                                }
                                // Returns to the pause menu from state 8, otherwise to the main
                                // menu.
                                if (screenState == 8) {
                                    screenState = 7;
                                } else {
                                    screenState = 102;
                                }
                                keyCode = 0;
                                break;
                            // Down picks off (1) and up picks on (0); musicOption keeps the pick.
                            case -2:
                            case KEY_NUM8:
                                musicChoice = 1;
                                musicOption = musicChoice;
                                keyCode = 0;
                                break;
                            case -1:
                            case KEY_NUM2:
                                musicChoice = 0;
                                musicOption = musicChoice;
                                keyCode = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Help screen. The right soft key returns to the screen that opened it, and up
                    // and down scroll by one line.
                    case 4:
                    case 9:
                        switch (keyCode) {
                            case -7:
                                if (screenState == 9) {
                                    screenState = 7;
                                } else {
                                    screenState = 102;
                                }
                                break;
                            case -2:
                            case KEY_NUM8:
                                listScroll++;
                                break;
                            case -1:
                            case KEY_NUM2:
                                if (listScroll <= 0) {
                                    listScroll = 0;
                                } else {
                                    listScroll--;
                                }
                                break;
                            default:
                                break;
                        }
                        keyCode = 0;
                        break;
                    // About screen; only the right soft key is handled.
                    case 5:
                        switch (keyCode) {
                            case -7:
                                screenState = 102;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // Loads the exit logo the first time and shows its first page.
                        if (!exitLogoShown) {
                            exitLogo = loadImage("logo/exit");
                            exitLogoShown = true;
                            keyCode = 0;
                            screenState = 98;
                        }
                        break;
                    // Pause menu. Select opens entry gameMenuIndex (0 resume, 1 music, 2 help, 3
                    // quit prompt); up and down wrap around the four entries.
                    case 7:
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                if (gameMenuIndex == 0) {
                                    screenState = 103;
                                } else if (gameMenuIndex == 1) {
                                    screenState = 8;
                                } else if (gameMenuIndex == 2) {
                                    screenState = 9;
                                    listScroll = 0;
                                } else if (gameMenuIndex == 3) {
                                    // Remembers whether music was on, so leaving the quit prompt
                                    // can restart it, then silences it.
                                    soundOn = SoundPlayer.musicOn;
                                    SoundPlayer.musicOn = false;
                                    SoundPlayer.stop();
                                    screenState = 99;
                                }
                                keyCode = 0;
                                break;
                            case -2:
                            case KEY_NUM8:
                                gameMenuIndex++;
                                if (gameMenuIndex > 3) {
                                    gameMenuIndex = 0;
                                }
                                keyCode = 0;
                                break;
                            case -1:
                            case KEY_NUM2:
                                gameMenuIndex--;
                                if (gameMenuIndex < 0) {
                                    gameMenuIndex = 3;
                                }
                                keyCode = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 98:
                        // Repaints at once, so the logo is up before the key is read.
                        flushRepaint();
                        switch (exitLogoPage) {
                            case 0:
                                // Left soft key: free the other images, load the last logo and
                                // show page 1.
                                if (keyCode == -6) {
                                    clearImages();
                                    lastLogo = loadImage("logo/last");
                                    exitLogoPage = 1;
                                    keyCode = 0;
                                } else if (keyCode == -7) {
                                    exitLogoShown = false;
                                    exitLogo = null;
                                    if (soundOn) {
                                        SoundPlayer.musicOn = true;
                                        SoundPlayer.play("0.mid");
                                    }
                                    screenState = 102;
                                    keyCode = 0;
                                }
                                break;
                            case 1:
                                // Page 1: the left soft key opens the fixed web page before
                                // exiting, and the right soft key just exits.
                                if (keyCode == -6) {
                                    try {
                                        mainMIDP.app.platformRequest("http://games.example");
                                    } catch (Exception e) {
                                    }
                                    mainMIDP.exit();
                                    lastLogo = null;
                                    keyCode = 0;
                                } else if (keyCode == -7) {
                                    mainMIDP.exit();
                                    lastLogo = null;
                                    keyCode = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Quit prompt. The right soft key returns to the pause menu and the left soft
                    // key goes to the main menu; both restart the music if it was on.
                    case 99:
                        switch (keyCode) {
                            case -7:
                                screenState = 7;
                                if (soundOn) {
                                    SoundPlayer.musicOn = true;
                                    SoundPlayer.play("0.mid");
                                }
                                break;
                            case -6:
                                screenState = 102;
                                if (soundOn) {
                                    SoundPlayer.musicOn = true;
                                    SoundPlayer.play("0.mid");
                                }
                                break;
                            default:
                                break;
                        }
                        keyCode = 0;
                        break;
                    case 102:
                        // Rewritten on every main-menu frame, so each game started from here has
                        // its single bomb.
                        bombsLeft = 1;
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                // The entry index maps straight onto screenState 0..6: new game,
                                // continue, web page and exit, music, help, about, exit logo.
                                switch (menuIndex) {
                                    case 0:
                                        screenState = 0;
                                        break;
                                    case 1:
                                        screenState = 1;
                                        break;
                                    case 2:
                                        screenState = 2;
                                        break;
                                    case 3:
                                        screenState = 3;
                                        break;
                                    case 4:
                                        screenState = 4;
                                        listScroll = 0;
                                        break;
                                    case 5:
                                        screenState = 5;
                                        listScroll = 0;
                                        break;
                                    case 6:
                                        screenState = 6;
                                        break;
                                }
                                keyCode = 0;
                                break;
                            // Right, 6 and 8 step forward and left, 4 and 2 step back, wrapping
                            // across the 7 entries.
                            case -4:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                menuIndex++;
                                if (menuIndex > 6) {
                                    menuIndex = 0;
                                }
                                keyCode = 0;
                                break;
                            case -3:
                            case KEY_NUM2:
                            case KEY_NUM4:
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 6;
                                }
                                keyCode = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Play-screen input, taken only while no clear or drop is running.
                    case 103:
                        if (!clearing && !refilling) {
                            // Any pending key marks the player as having moved.
                            if (keyCode != 0) {
                                playerMoved = true;
                            }
                            // A decided result opens the result screen. needStage set here also
                            // makes keyPressed ignore keys until the next stage is picked.
                            if (resultState != 0) {
                                screenState = 105;
                                needStage = true;
                            }
                            switch (keyCode) {
                                // The left soft key opens the pause menu.
                                case -6:
                                    screenState = 7;
                                    keyCode = 0;
                                    break;
                                // Select toggles the selection and records the selected cell.
                                case -5:
                                case KEY_NUM5:
                                    selected = !selected;
                                    selectedX = cursorX;
                                    selectedY = cursorY;
                                    keyCode = 0;
                                    break;
                                // Move right, bounded per shape so the cursor does not enter a
                                // cut-out cell. Pressing at the bound clears the selection first,
                                // so confirmSwap below does nothing; otherwise a selected tile is
                                // swapped with the cell moved onto.
                                case -4:
                                case KEY_NUM6: {
                                    if (mapType == 1) {
                                        if (cursorX == gridSize - 1) {
                                            selected = false;
                                        }
                                        if (cursorX >= gridSize - 1) {
                                            cursorX = gridSize - 1;
                                        } else {
                                            cursorX++;
                                        }
                                    } else if (mapType == 2) {
                                        if (cursorY < 2) {
                                            if (cursorX == 5) {
                                                selected = false;
                                            }
                                            if (cursorX >= 5) {
                                                cursorX = 5;
                                            } else {
                                                cursorX++;
                                            }
                                        } else {
                                            if (cursorX == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorX >= gridSize - 1) {
                                                cursorX = gridSize - 1;
                                            } else {
                                                cursorX++;
                                            }
                                        }
                                    } else if (mapType == 3) {
                                        if (cursorY >= 6) {
                                            if (cursorX == 2 || cursorX == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorX >= 2 && cursorX <= 4) {
                                                cursorX = 2;
                                            } else if (cursorX >= gridSize - 1) {
                                                cursorX = gridSize - 1;
                                            } else {
                                                cursorX++;
                                            }
                                        } else {
                                            if (cursorX == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorX >= gridSize - 1) {
                                                cursorX = gridSize - 1;
                                            } else {
                                                cursorX++;
                                            }
                                        }
                                    } else if (mapType == 4) {
                                        if (cursorY == 0) {
                                            if (cursorX == 5) {
                                                selected = false;
                                            }
                                            if (cursorX >= 5) {
                                                cursorX = 5;
                                            } else {
                                                cursorX++;
                                            }
                                        } else if (cursorY == 1) {
                                            if (cursorX == 6) {
                                                selected = false;
                                            }
                                            if (cursorX >= 6) {
                                                cursorX = 6;
                                            } else {
                                                cursorX++;
                                            }
                                        } else {
                                            if (cursorX == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorX >= gridSize - 1) {
                                                cursorX = gridSize - 1;
                                            } else {
                                                cursorX++;
                                            }
                                        }
                                    } else if (mapType == 5) {
                                        if (cursorY == 6) {
                                            if (cursorX == gridSize - 2) {
                                                selected = false;
                                            }
                                            if (cursorX >= gridSize - 2) {
                                                cursorX = gridSize - 2;
                                            } else {
                                                cursorX++;
                                            }
                                        } else if (cursorY == 7) {
                                            if (cursorX == gridSize - 3) {
                                                selected = false;
                                            }
                                            if (cursorX >= gridSize - 3) {
                                                cursorX = gridSize - 3;
                                            } else {
                                                cursorX++;
                                            }
                                        } else {
                                            if (cursorX == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorX >= gridSize - 1) {
                                                cursorX = gridSize - 1;
                                            } else {
                                                cursorX++;
                                            }
                                        }
                                    }
                                    confirmSwap();
                                    keyCode = 0;
                                    break;
                                }
                                // Move left, mirroring the right-move bounds.
                                case -3:
                                case KEY_NUM4: {
                                    if (mapType == 1) {
                                        if (cursorX == 0) {
                                            selected = false;
                                        }
                                        if (cursorX <= 0) {
                                            cursorX = 0;
                                        } else {
                                            cursorX--;
                                        }
                                    } else if (mapType == 2) {
                                        // mapType 2: rows 0-1 stop at column 2, past the top-left
                                        // cut-out.
                                        if (cursorY < 2) {
                                            if (cursorX == 2) {
                                                selected = false;
                                            }
                                            if (cursorX <= 2) {
                                                cursorX = 2;
                                            } else {
                                                cursorX--;
                                            }
                                        } else {
                                            if (cursorX == 0) {
                                                selected = false;
                                            }
                                            if (cursorX <= 0) {
                                                cursorX = 0;
                                            } else {
                                                cursorX--;
                                            }
                                        }
                                    } else if (mapType == 3) {
                                        // mapType 3: rows 6-7 stop at column 5 right of the notch
                                        // and at column 0 left of it.
                                        if (cursorY >= 6) {
                                            if (cursorX == 5 || cursorX == 0) {
                                                selected = false;
                                            }
                                            if (cursorX <= 5 && cursorX >= 3) {
                                                cursorX = 5;
                                            } else if (cursorX <= 0) {
                                                cursorX = 0;
                                            } else {
                                                cursorX--;
                                            }
                                        } else {
                                            if (cursorX == 0) {
                                                selected = false;
                                            }
                                            if (cursorX <= 0) {
                                                cursorX = 0;
                                            } else {
                                                cursorX--;
                                            }
                                        }
                                    } else if (mapType == 4) {
                                        // mapType 4: row 6 stops at column 1 and row 7 at column
                                        // 2, past the bottom-left cut-out.
                                        if (cursorY == 6) {
                                            if (cursorX == 1) {
                                                selected = false;
                                            }
                                            if (cursorX <= 1) {
                                                cursorX = 1;
                                            } else {
                                                cursorX--;
                                            }
                                        } else if (cursorY == 7) {
                                            if (cursorX == 2) {
                                                selected = false;
                                            }
                                            if (cursorX <= 2) {
                                                cursorX = 2;
                                            } else {
                                                cursorX--;
                                            }
                                        } else {
                                            if (cursorX == 0) {
                                                selected = false;
                                            }
                                            if (cursorX <= 0) {
                                                cursorX = 0;
                                            } else {
                                                cursorX--;
                                            }
                                        }
                                    } else if (mapType == 5) {
                                        // mapType 5: row 6 stops at column 1 and row 7 at column
                                        // 2, as on mapType 4.
                                        if (cursorY == 6) {
                                            if (cursorX == 1) {
                                                selected = false;
                                            }
                                            if (cursorX <= 1) {
                                                cursorX = 1;
                                            } else {
                                                cursorX--;
                                            }
                                        } else if (cursorY == 7) {
                                            if (cursorX == 2) {
                                                selected = false;
                                            }
                                            if (cursorX <= 2) {
                                                cursorX = 2;
                                            } else {
                                                cursorX--;
                                            }
                                        } else {
                                            if (cursorX == 0) {
                                                selected = false;
                                            }
                                            if (cursorX <= 0) {
                                                cursorX = 0;
                                            } else {
                                                cursorX--;
                                            }
                                        }
                                    }
                                    confirmSwap();
                                    keyCode = 0;
                                    break;
                                }
                                // Move down, bounded by each shape's lower cut-outs.
                                case -2:
                                case KEY_NUM8: {
                                    if (mapType == 1 || mapType == 2) {
                                        if (cursorY == gridSize - 1) {
                                            selected = false;
                                        }
                                        if (cursorY >= gridSize - 1) {
                                            cursorY = gridSize - 1;
                                        } else {
                                            cursorY++;
                                        }
                                    } else if (mapType == 3) {
                                        // mapType 3: columns 3-4 stop at row 5, above the notch.
                                        if (cursorX == 3 || cursorX == 4) {
                                            if (cursorY == 5) {
                                                selected = false;
                                            }
                                            if (cursorY >= 5) {
                                                cursorY = 5;
                                            } else {
                                                cursorY++;
                                            }
                                        } else {
                                            if (cursorY == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorY >= gridSize - 1) {
                                                cursorY = gridSize - 1;
                                            } else {
                                                cursorY++;
                                            }
                                        }
                                    } else if (mapType == 4) {
                                        // mapType 4: column 0 stops at row 5 and column 1 at row
                                        // 6.
                                        if (cursorX == 0) {
                                            if (cursorY == 5) {
                                                selected = false;
                                            }
                                            if (cursorY >= 5) {
                                                cursorY = 5;
                                            } else {
                                                cursorY++;
                                            }
                                        } else if (cursorX == 1) {
                                            if (cursorY == 6) {
                                                selected = false;
                                            }
                                            if (cursorY >= 6) {
                                                cursorY = 6;
                                            } else {
                                                cursorY++;
                                            }
                                        } else {
                                            if (cursorY == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorY >= gridSize - 1) {
                                                cursorY = gridSize - 1;
                                            } else {
                                                cursorY++;
                                            }
                                        }
                                    } else if (mapType == 5) {
                                        // mapType 5: columns 0 and 7 stop at row 5, and columns 1
                                        // and 6 at row 6.
                                        if (cursorX == 0 || cursorX == 7) {
                                            if (cursorY == 5) {
                                                selected = false;
                                            }
                                            if (cursorY >= 5) {
                                                cursorY = 5;
                                            } else {
                                                cursorY++;
                                            }
                                        } else if (cursorX == 1 || cursorX == 6) {
                                            if (cursorY == 6) {
                                                selected = false;
                                            }
                                            if (cursorY >= 6) {
                                                cursorY = 6;
                                            } else {
                                                cursorY++;
                                            }
                                        } else {
                                            if (cursorY == gridSize - 1) {
                                                selected = false;
                                            }
                                            if (cursorY >= gridSize - 1) {
                                                cursorY = gridSize - 1;
                                            } else {
                                                cursorY++;
                                            }
                                        }
                                    }
                                    confirmSwap();
                                    keyCode = 0;
                                    break;
                                }
                                // Move up; only mapType 2 and 4 have cut-outs at the top.
                                case -1:
                                case KEY_NUM2: {
                                    if (mapType == 1 || mapType == 3 || mapType == 5) {
                                        if (cursorY == 0) {
                                            selected = false;
                                        }
                                        if (cursorY <= 0) {
                                            cursorY = 0;
                                        } else {
                                            cursorY--;
                                        }
                                    } else if (mapType == 2) {
                                        // mapType 2: columns 2-5 reach row 0, and the others stop
                                        // at row 2.
                                        if (cursorX >= 2 && cursorX <= 5) {
                                            if (cursorY == 0) {
                                                selected = false;
                                            }
                                            if (cursorY <= 0) {
                                                cursorY = 0;
                                            } else {
                                                cursorY--;
                                            }
                                        } else {
                                            if (cursorY == 2) {
                                                selected = false;
                                            }
                                            if (cursorY <= 2) {
                                                cursorY = 2;
                                            } else {
                                                cursorY--;
                                            }
                                        }
                                    } else if (mapType == 4) {
                                        // mapType 4: column 6 stops at row 1 and column 7 at row
                                        // 2.
                                        if (cursorX == 6) {
                                            if (cursorY == 1) {
                                                selected = false;
                                            }
                                            if (cursorY <= 1) {
                                                cursorY = 1;
                                            } else {
                                                cursorY--;
                                            }
                                        } else if (cursorX == 7) {
                                            if (cursorY == 2) {
                                                selected = false;
                                            }
                                            if (cursorY <= 2) {
                                                cursorY = 2;
                                            } else {
                                                cursorY--;
                                            }
                                        } else {
                                            if (cursorY == 0) {
                                                selected = false;
                                            }
                                            if (cursorY <= 0) {
                                                cursorY = 0;
                                            } else {
                                                cursorY--;
                                            }
                                        }
                                    }
                                    confirmSwap();
                                    keyCode = 0;
                                    break;
                                }
                                // '*' is the bomb: one use per stage. It empties every tile 2,
                                // then clears any standing matches. Setting refilling starts the
                                // drop even when checkMatches finds nothing.
                                case KEY_STAR:
                                    if (bombsLeft != 0) {
                                        bombsLeft--;
                                        clearTile2();
                                        refilling = true;
                                        clearing = checkMatches();
                                        keyCode = 0;
                                        break;
                                    } else {
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        break;
                    // Result screen. Finishing stage 20 raises stageNumber to 21, which states 108
                    // and 106 treat as the end of the game.
                    case 105:
                        if (stageNumber == 20) {
                            stageNumber = 21;
                        }
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                // Confirm: a loss returns to the main menu and a win goes to state
                                // 108 for the next stage.
                                if (resultState == 2) {
                                    screenState = 102;
                                } else if (resultState == 1) {
                                    screenState = 108;
                                }
                                break;
                            default:
                                break;
                        }
                        keyCode = 0;
                        break;
                    // Stage intro. The stage state is reset on every frame spent here, so play
                    // starts clean whenever confirm is pressed; after the last stage, confirm
                    // returns to the main menu.
                    case 106:
                        stageSaved = false;
                        randomizeGrid();
                        territory = new int[gridSize][gridSize];
                        resultState = 0;
                        playerMoved = false;
                        elapsedFrames = 0;
                        gemsCollected = 0;
                        scoreP1 = 0;
                        scoreP2 = 0;
                        prevTargetY2 = prevTargetX2 = prevTargetY = prevTargetX = 0;
                        lastMoveCount = 0;
                        moveCount = 0;
                        needTarget = true;
                        needRounds = true;
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                if (stageNumber == 21) {
                                    screenState = 102;
                                } else {
                                    screenState = 103;
                                }
                                break;
                            default:
                                break;
                        }
                        keyCode = 0;
                        break;
                    case 107:
                        loadProgress++;
                        if (loadProgress == 1) {
                            if (soundOn) {
                                SoundPlayer.musicOn = true;
                                SoundPlayer.play("0.mid");
                            }
                        } else if (loadProgress == 8) {
                            menuBackground = loadImage("menu_bg");
                            menuUi = loadImage("menu_ui");
                            menuUiAlt = loadImage("menu_ui1");
                            menuText = loadImage("menu_wz");
                            titleImage = loadImage("Title");
                            arrowImage = loadImage("jiantou");
                            menuArrowImage = loadImage("jiantou1");
                        } else if (loadProgress == 12) {
                            // Loads the tile images "1" to "6" into slots 1..6.
                            for (int x = 1; x <= tileImages.length - 1; x++) {
                                tileImages[x] = loadImage(String.valueOf(x));
                            }
                            musicImage = loadImage("music");
                            onOffImage = loadImage("kai");
                            buttonImage = loadImage("anjiu");
                            gameBackground = loadImage("game_bg");
                            sideImage1 = loadImage("shuye_01");
                            sideImage2 = loadImage("shuye_02");
                            bottomImage = loadImage("qiandai");
                            uiTop = loadImage("UI_02");
                            uiSide = loadImage("UI_03");
                            cellFrame = loadImage("ui001");
                            frameH = loadImage("kuang1");
                            frameCorner = loadImage("kuang2");
                            frameV = loadImage("kuang3");
                            digitImage = loadImage("shuzi");
                            resultBackground = loadImage("result_bg");
                            resultText = loadImage("result_wenzi");
                            bombImage = loadImage("bomb");
                            pauseImage = loadImage("zanting");
                        } else if (loadProgress == 18) {
                            sleep(10);
                            screenState = 102;
                        }
                        break;
                    // Picks the next stage. Each frame tries one random (stageType, mapType) pair
                    // and retries on the next frame if stageDone already holds it. A new pair is
                    // marked used, stageNumber rises, and StageLoader saves before the intro
                    // screen opens.
                    case 108:
                        if (!stageSaved) {
                            // Once stageNumber reaches 21, the intro screen shows the end text
                            // instead.
                            if (stageNumber < 21) {
                                if (needStage) {
                                    bombsLeft = 1;
                                    stageType = random.nextInt(4) + 1;
                                    mapType = random.nextInt(5) + 1;
                                    needStage = false;
                                    if (stageDone[stageType - 1][mapType - 1] == 0) {
                                        stageDone[stageType - 1][mapType - 1] = 1;
                                        stageNumber++;
                                        stageSaved = true;
                                        stageLoader = new StageLoader(this);
                                        stageLoader.save();
                                    } else {
                                        // As fewer pairs remain unused, more frames go to retries;
                                        // with one of the 20 left, each try succeeds with chance
                                        // 1/20.
                                        needStage = true;
                                    }
                                }
                            } else {
                                screenState = 106;
                            }
                        }
                        if (stageSaved) {
                            screenState = 106;
                        }
                        break;
                }
            }
            // Each pass ends by painting the frame and waiting for paint to finish.
            flushRepaint();
        }
    }

    /**
     * Sleeps for ms milliseconds. An interrupt is printed and ends the sleep early.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a repaint and blocks in serviceRepaints until it is painted, so this pass's state is
     * drawn before the loop continues.
     */
    private void flushRepaint() {
        repaint();
        serviceRepaints();
    }

    /**
     * Runs on the UI thread and only leaves the key in keyCode for the loop, except on the paused
     * screen, which it resumes itself.
     */
    public final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        // A press during a drop, swap or swap-back is discarded, not queued.
        if (refilling || swapping || resetting) {
            this.keyCode = 0;
        }
        // State 108 is excluded as well, which covers the whole stage choice. needStage stays
        // set from a result until the next stage is chosen, so the pause screen is let through.
        if (screenState != 100 && screenState != 107 && (!needStage || screenState == 104) && screenState != 108) {
            if (screenState == 0 && loadCounter > 1) {
                loadCounter = 1;
            }
            // Any key on the paused screen restores the saved state and the music. The code is
            // first rewritten to '0' so the press has no other effect once play resumes.
            if (screenState == 104) {
                this.keyCode = KEY_NUM0;
                System.gc();
                screenState = savedState;
                if (soundOn) {
                    SoundPlayer.musicOn = true;
                    SoundPlayer.play("0.mid");
                }
                flushRepaint();
                paused = false;
            }
        }
    }

    /**
     * Called when the canvas is hidden. It remembers the screen and music state, switches to
     * paused screen 104, stops the music and halts the loop's work.
     */
    protected final void hideNotify() {
        // A second hide while already paused keeps the first saved state rather than saving 104.
        if (screenState != 104) {
            savedState = screenState;
            soundOn = SoundPlayer.musicOn;
        }
        screenState = 104;
        SoundPlayer.musicOn = false;
        SoundPlayer.stop();
        paused = true;
    }

    /**
     * Only lifts the pause flag and redraws. screenState stays 104, so the "press any key" screen
     * remains until keyPressed restores savedState.
     */
    protected final void showNotify() {
        paused = false;
        flushRepaint();
    }
}
