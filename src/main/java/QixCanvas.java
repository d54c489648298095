/*
 * Runs a grid-based area-claiming game: a player marker walks grid lines and draws new lines,
 * while a ball with two independently bouncing ends moves about the field. Closing a line
 * flood-fills the side without a ball and counts the claimed cells toward the level target. Key
 * presses OR flags into keyBits and reach handleKeys, which only sets a pending direction. The
 * game thread's loop calls updateGame and then repaints through paint and drawGame into a back
 * buffer. The same run method loads the splash, runs the loop, or finishes after game over, chosen
 * by which thread calls it. startLevel must run before the game thread draws, because it creates
 * gridFlags, filledGrid and cellRenderer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas so drawing covers the whole screen, and implements Runnable so one run method
 * serves the loading thread, the game thread and the thread started after game over.
 */
public class QixCanvas extends FullCanvas implements Runnable
{

  Vector spareList;
  /**
   * Created in setGame at canvas size; each paint draws the whole frame here first and then copies
   * it out, so a partly drawn frame is not shown.
   */
  public Image backBuffer = null;
  public MainMidlet game;
  Vector tempListS = new Vector();
  Vector tempListJ = new Vector();
  Vector tempListF = new Vector();
  Vector tempListB = new Vector();
  /**
   * The running loop compares itself with this field on every pass, so nulling it (stopGame) or
   * replacing it (startThread) ends the old loop after its current frame.
   */
  public Thread gameThread = null;
  /**
   * Target milliseconds per frame, set through setFrameRate; the constructor's 10 frames per
   * second gives 100.
   */
  int frameDelay = 0;
  /**
   * When true, the directional game actions and fire set FLAG_22 to FLAG_26 instead of the keypad
   * flags; handleKeys tests only the keypad flags, so those keys then have no effect there.
   */
  boolean secondaryMode = false;
  public byte[] seedBytes;

  /**
   * One bit per key: digits 0 to 9 use FLAG_0 to FLAG_9, and the joystick LEFT, RIGHT, UP, DOWN
   * and FIRE reuse the bits of keys 4, 6, 2, 8 and 5. FLAG_0 and FLAG_1 also serve as the
   * horizontal and vertical wall bits in gridFlags.
   */
  public static final int FLAG_0 = 0x01;
  public static final int FLAG_1 = 0x02;
  public static final int FLAG_2 = 0x04;
  public static final int FLAG_3 = 0x08;
  public static final int FLAG_4 = 0x10;
  public static final int FLAG_5 = 0x20;
  public static final int FLAG_6 = 0x40;
  public static final int FLAG_7 = 0x80;
  public static final int FLAG_8 = 0x100;
  public static final int FLAG_9 = 0x200;
  public static final int FLAG_10 = 0x400;
  public static final int FLAG_11 = 0x800;
  public static final int FLAG_12 = 0x1000;
  public static final int FLAG_13 = 0x2000;
  public static final int FLAG_14 = 0x4000;
  public static final int FLAG_15 = 0x8000;
  public static final int FLAG_16 = 0x10000;
  public static final int FLAG_17 = 0x20000;
  public static final int FLAG_18 = 0x40000;
  public static final int FLAG_19 = 0x80000;
  public static final int FLAG_20 = 0x100000;
  public static final int FLAG_21 = 0x200000;
  public static final int FLAG_22 = 0x400000;
  public static final int FLAG_23 = 0x800000;
  public static final int FLAG_24 = 0x1000000;
  public static final int FLAG_25 = 0x2000000;
  public static final int FLAG_26 = 0x4000000;

  public static final int ALT_FLAG_1 = 0x02;
  /**
   * Two extra key codes read in initGame. Pressing the first sets FLAG_14, which handleKeys treats
   * as the reset key; the second sets FLAG_15.
   */
  int[] altKeyCodes = new int[2];
  /**
   * Mask of the currently held keys, built from the FLAG_ constants.
   */
  protected long keyBits;

  /**
   * Must run before the first paint, since paint draws into backBuffer; the image takes the canvas
   * size at the time of the call.
   */
  public void setGame(MainMidlet game)
  {
    // Set up the canvas.
    this.game = game;
    backBuffer = Image.createImage(getWidth(), getHeight());
  }

  /**
   * Runs on the thread that serves repaint, and gameLoop waits for it through serviceRepaints.
   */
  public void paint(Graphics g)
  {
    // Draw into the back buffer, then copy it to the screen.
    drawGame(backBuffer.getGraphics());
    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reached from the constructor through attachGame, before the cell sizes are read, so game is
   * set before the layout code uses it.
   */
  public void initGame(MainMidlet game)
  {
    setGame(game);
    seedBytes = MainMidlet.readData(5);
    for (int i = 0; i < 2; i++)
    {
      // The stored codes are the looked-up values minus 0x10000, and keyPressed and keyReleased
      // compare them directly with raw key codes.
      altKeyCodes[i] = game.lookupValue(5000 + i) - 0x10000;
    }
  }

  /**
   * Derives the field from the screen size and settings. Example: a 176x208 screen with 12-pixel
   * cells and 2 HUD rows gives fieldWidth 168 and offsetX 4, then fieldHeight 204 and offsetY 2.
   * The HUD cut then makes fieldHeight 180, giving gridCols 15 and gridRows 16. The offsets are
   * fixed before the HUD rows are cut, so the field sits at the top and the HUD fills the rows
   * freed below it.
   */
  public QixCanvas(MainMidlet game)
  {
    // Must come first: it creates backBuffer and sets game, which the lookups below need.
    attachGame(game);

    // How big are the cells (tiles)?
    cellWidth = game.lookupValue(1);
    cellHeight = game.lookupValue(2);

    // Setup timer.
    setFrameRate(10);

    // How large is the field/game area? Cut off overlapping cells at right/bottom.
    fieldWidth = ((getWidth() / cellWidth) * cellWidth);
    // Integer division drops a partial cell, e.g. 208 / 12 = 17 cells, so 204 pixels are used.
    fieldHeight = ((getHeight() / cellHeight) * cellHeight);

    // Leave an equal offset at left and right, top and bottom of display.
    offsetX = ((getWidth() - fieldWidth) / 2);
    // Odd leftovers are split with truncation, e.g. 8 spare pixels give 4 on each side, and 5 give
    // 2.
    offsetY = ((getHeight() - fieldHeight) / 2);

    // Leave rows at the bottom for the HUD.
    fieldHeight -= (game.lookupValue(4) * cellHeight);

    // Grid points: one more than the cells in each direction.
    gridCols = fieldWidth / cellWidth + 1;
    // Grid point (col, row) is stored at row * gridCols + col in gridFlags, filledGrid and
    // fillMask. The last column and the last row hold only boundary points and have no cell of
    // their own.
    gridRows = fieldHeight / cellHeight + 1;
    ballRadius = game.lookupValue(3);
  }

  /**
   * Uses integer division: 10 gives 100 ms and 7 gives 142 ms; a zero argument throws
   * ArithmeticException.
   */
  public void setFrameRate(int frames)
  {
    frameDelay = (1000 / frames);
  }

  /**
   * updateGame moves things by fixed steps on each call, so game speed follows the real frame rate
   * rather than the elapsed time passed to it.
   */
  public void gameLoop()
  {
    long lastTime = System.currentTimeMillis();
    long timeNow, timeDiff;

    // The loop exits once gameThread is nulled or points at a newer thread.
    while (Thread.currentThread() == gameThread && gameThread != null)
    {
      timeNow = System.currentTimeMillis();
      timeDiff = timeNow - lastTime;
      lastTime = timeNow;

      updateGame(timeDiff);

      // serviceRepaints blocks until paint has finished, so the frame is drawn before the sleep
      // and before the next update changes the state.
      repaint();
      serviceRepaints();
      // Sleeps for what is left of frameDelay after the update and paint, but never less than 5
      // ms: 100 ms with 30 ms of work sleeps 70, and 120 ms of work still sleeps 5. An interrupt
      // only ends the sleep early.
      try
      {
        // Do a dynamic pause based on the frameDelay.
        Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - timeNow)));
      }
      catch (Exception e)
      {
      }
    }
  }

  // Override to handle extra key behavior.
  public void onKeysChanged(long keyBits)
  {
  }

  /**
   * Adds the pressed key's flags to keyBits and hands the whole mask to handleKeys. The
   * game-action check and the keypad check are independent, so a digit that is also mapped to a
   * game action ORs in both mappings.
   */
  public final void keyPressed(int keyCode)
  {
    int gameAction = 0;
    // getGameAction may throw for a code with no game action; gameAction then stays 0, which
    // matches none of LEFT, RIGHT, UP, DOWN or FIRE.
    try
    {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }

    // Standard mappings.
    if (gameAction == LEFT)
    {
      // In secondary mode the high flags are set instead, which handleKeys does not read.
      if (secondaryMode)
        keyBits |= FLAG_22;
      else
        keyBits |= FLAG_4;
    }
    else if (gameAction == RIGHT)
    {
      if (secondaryMode)
        keyBits |= FLAG_23;
      else
        keyBits |= FLAG_6;
    }
    else if (gameAction == UP)
    {
      if (secondaryMode)
        keyBits |= FLAG_24;
      else
        keyBits |= FLAG_2;
    }
    else if (gameAction == DOWN)
    {
      if (secondaryMode)
        keyBits |= FLAG_25;
      else
        keyBits |= FLAG_8;
    }
    else if (gameAction == FIRE)
    {
      if (secondaryMode)
        keyBits |= FLAG_26;
      else
        keyBits |= FLAG_5;
    }

    // Keypad mappings.
    if (keyCode == KEY_NUM0)
      keyBits |= FLAG_0;
    else if (keyCode == KEY_NUM1)
      keyBits |= FLAG_1;
    else if (keyCode == KEY_NUM2)
      keyBits |= FLAG_2;
    else if (keyCode == KEY_NUM3)
      keyBits |= FLAG_3;
    else if (keyCode == KEY_NUM4)
      keyBits |= FLAG_4;
    else if (keyCode == KEY_NUM5)
      keyBits |= FLAG_5;
    else if (keyCode == KEY_NUM6)
      keyBits |= FLAG_6;
    else if (keyCode == KEY_NUM7)
      keyBits |= FLAG_7;
    else if (keyCode == KEY_NUM8)
      keyBits |= FLAG_8;
    else if (keyCode == KEY_NUM9)
      keyBits |= FLAG_9;
    else if (keyCode == KEY_POUND)
      keyBits |= FLAG_11;
    else if (keyCode == KEY_STAR)
      keyBits |= FLAG_10;
    // Special support for alternate input devices.
    else if (keyCode == altKeyCodes[0])
    {
      keyBits |= FLAG_14; // Alt key 0 maps to flag 0x4000.
    }
    else if (keyCode == altKeyCodes[1])
    {
      keyBits |= FLAG_15; // Alt key 1 maps to flag 0x8000.
    }

    // handleKeys receives the accumulated mask, so keys still held from earlier presses count too,
    // in handleKeys' priority order.
    handleKeys(keyBits);
  }

  /**
   * Because keyBits is zeroed first, the mask is 0 after any release, whatever the key. The result
   * goes to onKeysChanged rather than handleKeys, so a release leaves pendingDx and pendingDy
   * untouched.
   */
  public final void keyReleased(int keyCode)
  {
    // Clear all keypress flags.
    keyBits = 0;

    int gameAction = 0;
    try
    {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }

    // Standard mappings.
    if (gameAction == LEFT)
    {
      if (secondaryMode)
        keyBits &= ~FLAG_22;
      else
        keyBits &= ~FLAG_4;
    }
    else if (gameAction == RIGHT)
    {
      if (secondaryMode)
        keyBits &= ~FLAG_23;
      else
        keyBits &= ~FLAG_6;
    }
    else if (gameAction == UP)
    {
      if (secondaryMode)
        keyBits &= ~FLAG_24;
      else
        keyBits &= ~FLAG_2;
    }
    else if (gameAction == DOWN)
    {
      if (secondaryMode)
        keyBits &= ~FLAG_25;
      else
        keyBits &= ~FLAG_8;
    }
    else if (gameAction == FIRE)
    {
      if (secondaryMode)
        keyBits &= ~FLAG_26;
      else
        keyBits &= ~FLAG_5;
    }

    if (keyCode == KEY_NUM0)
      keyBits &= ~FLAG_0;
    else if (keyCode == KEY_NUM1)
      keyBits &= ~FLAG_1;
    else if (keyCode == KEY_NUM2)
      keyBits &= ~FLAG_2;
    else if (keyCode == KEY_NUM3)
      keyBits &= ~FLAG_3;
    else if (keyCode == KEY_NUM4)
      keyBits &= ~FLAG_4;
    else if (keyCode == KEY_NUM5)
      keyBits &= ~FLAG_5;
    else if (keyCode == KEY_NUM6)
      keyBits &= ~FLAG_6;
    else if (keyCode == KEY_NUM7)
      keyBits &= ~FLAG_7;
    else if (keyCode == KEY_NUM8)
      keyBits &= ~FLAG_8;
    else if (keyCode == KEY_NUM9)
      keyBits &= ~FLAG_9;
    else if (keyCode == KEY_POUND)
      keyBits &= ~FLAG_11;
    else if (keyCode == KEY_STAR)
      keyBits &= ~FLAG_10;
    // Special support for alternate input devices.
    else if (keyCode == altKeyCodes[0])
    {
      keyBits &= ~FLAG_14; // Alt key 0 maps to flag 0x4000.
    }
    else if (keyCode == altKeyCodes[1])
    {
      keyBits &= ~FLAG_15; // Alt key 1 maps to flag 0x8000.
    }

    // Separate keysChanged method.
    onKeysChanged(keyBits);
  }

  /**
   * Only forwards to initGame; the constructor calls this before reading the layout values.
   */
  public void attachGame(MainMidlet midlet)
  {
    initGame(midlet);
  }

  // Alternate key 0: switches to the menu while nothing is loading, then clears the keys.
  public void handleResetKey(long keyBits)
  {
    // Only the alternate key 0 flag triggers this path.
    if ((keyBits & FLAG_14) > 0)
    {

      // While loadProgress is nonzero the current screen stays, but the keys below are still
      // cleared.
      if (loadProgress == 0)
      {
        game.showScreen(MainMidlet.SCREEN_MENU);
      }

      // keyReleased zeroes keyBits whatever code it gets, so this call clears every held key and
      // notifies onKeysChanged.
      keyReleased((int) keyBits);
    }
  }
  /**
   * run compares the current thread with this field and with gameThread to pick its job.
   */
  Thread loadThread = null;
  /**
   * Percent shown by the intro progress bar in drawIntro; while it is 0, the reset key may switch
   * to the menu.
   */
  int loadProgress = 0;
  /**
   * drawIntro draws it once and then nulls it; loadSplash refills it with the loading image.
   */
  Image splashImage = null;
  /**
   * Makes the first startThread call start loading instead of the game loop.
   */
  boolean firstStart = true;
  boolean paused = false;

  /**
   * The first call starts the loading thread. Each later call drops the loading thread and starts
   * a fresh game loop, and the previous loop, if any, exits at its next check because it no longer
   * matches gameThread.
   */
  public void startThread()
  {
    if (firstStart)
    {
      firstStart = false;
      loadThread = new Thread(this);
      loadThread.start();
    }
    else
    {
      loadThread = null;
      gameThread = new Thread(this);
      gameThread.start();
    }
  }
  /**
   * A 4-pixel-high strip cut from the loading image in loadSplash and drawn at the bottom by
   * drawIntro once loadProgress is 100.
   */
  Image progressBar;

  /**
   * Stops the game loop at its next condition check; a running loadSplash goes on to its end,
   * since it does not check loadThread.
   */
  public void stopGame()
  {
    gameThread = null;
    loadThread = null;
  }

  /**
   * A thread started by handleKeys after game over matches neither field, so it falls through to
   * the gameOver branch.
   */
  public void run()
  {
    Thread curThread = Thread.currentThread();
    if (curThread == loadThread)
    {
      loadSplash();
    }
    else if (curThread == gameThread)
    {
      // The loading images are not needed once the loop starts; nulling them before System.gc lets
      // their memory be reclaimed.
      splashImage = null;
      progressBar = null;
      System.gc();
      gameLoop();
    }
    else if (gameOver)
    {
      // Hands control back to the MIDlet once the player has confirmed game over with fire.
      game.finishLevel();
    }
  }

  /**
   * Runs on loadThread. It shows the splash for two seconds, then loads the loading image, cuts
   * the progress strip from it and calls onLoaded once.
   */
  public void loadSplash()
  {
    // Show splash screen.
    try
    {
      // If loading or the sleep throws, the wait is skipped and loading continues with the next
      // image.
      splashImage = game.loadImage(0);
      if (splashImage != null)
      {
        // Only queues a paint; drawIntro shows the image when the MIDlet's current screen is the
        // splash screen.
        repaint();

        // Keep the splash visible for two seconds.
        Thread.sleep(2000);
      }
    }
    catch (Exception e)
    {
    }

    // Loading image; its bottom 4 rows become the progress bar strip.
    splashImage = game.loadImage(2);

    // Drawing the image at y = 4 - getHeight() puts its rows getHeight()-4 to getHeight()-1 into
    // the strip; on a 208-pixel canvas it is drawn at y -204.
    progressBar = Image.createImage(getWidth(), 4);
    progressBar.getGraphics().drawImage(splashImage,
            0, 0 - getHeight() + 4,
            Graphics.TOP | Graphics.LEFT);
    repaint();

    // game.initialized limits onLoaded to the first load per MIDlet instance.
    if (!game.initialized)
    {
      onLoaded();
      game.initialized = true;
    }
  }

  public int getLevel()
  {
    return currentLevel;
  }

  /**
   * Hook for subclasses, called at most once from loadSplash.
   */
  public void onLoaded()
  {
  }

  /**
   * Number of ball segments kept in ballTrail; each one is drawn, and each is tested against
   * active lines in updateGame.
   */
  static final int MAX_TRAIL = 6;
  /**
   * Fixed-point factor: ball positions and speeds are kept in 1/32 pixel, so speeds below one
   * pixel per frame still move the ball; dividing by SCALE gives pixels.
   */
  static final int SCALE = 32;
  /**
   * Game over comes when livesLeft drops below 0, so starting at 5 the sixth hit ends the game.
   */
  static final int START_LIVES = 5;
  static final byte MODE_FIRST = 1;
  static final byte MODE_SECOND = 2;

  int currentLevel = 1;            // Current level number.

  /**
   * The player steps by cellWidth / 8 or cellHeight / 8 pixels per frame, e.g. 2 px with 16-pixel
   * cells, so eight frames cross one cell.
   */
  int playerX, playerY;            // Player position in pixels.

  /**
   * Puts both ball ends at random points in the field and gives each axis a random sign. Each
   * speed is speed*SCALE/8 plus MainMidlet.nextRandom(cellWidth*SCALE/8), in 1/32 pixel. Example:
   * level 3 has a base of 12 units (0.375 px), and level 8 or higher has a base of 32 units (1
   * px).
   */
  public void spawnBall(int level)
  {
    // Old positions must go, or they would be tested against the new level's lines.
    ballTrail.removeAllElements();
    ballX1 = (offsetX + MainMidlet.nextRandom(fieldWidth)) * SCALE;
    ballY1 = (offsetY + MainMidlet.nextRandom(fieldHeight)) * SCALE;
    ballX2 = (offsetX + MainMidlet.nextRandom(fieldWidth)) * SCALE;
    ballY2 = (offsetY + MainMidlet.nextRandom(fieldHeight)) * SCALE;

    // The base speed stops rising after level 8.
    int speed = Math.min(8, level);

    ballDx1 = (MainMidlet.nextRandom(2) == 0 ? -1 : 1) * (speed * SCALE / 8 + MainMidlet.nextRandom(cellWidth * SCALE / 8));
    ballDy1 = (MainMidlet.nextRandom(2) == 0 ? -1 : 1) * (speed * SCALE / 8 + MainMidlet.nextRandom(cellWidth * SCALE / 8));
    ballDx2 = (MainMidlet.nextRandom(2) == 0 ? -1 : 1) * (speed * SCALE / 8 + MainMidlet.nextRandom(cellWidth * SCALE / 8));
    ballDy2 = (MainMidlet.nextRandom(2) == 0 ? -1 : 1) * (speed * SCALE / 8 + MainMidlet.nextRandom(cellWidth * SCALE / 8));
  }

  // Cell where the flood fill of the current line starts.
  int startCellX, startCellY;

  Vector activeSegments = new Vector();   // Active player lines.
  Vector completedSegments = new Vector();    // Completed player lines.
  /**
   * Newest segment last; holds at most MAX_TRAIL segments in pixel coordinates.
   */
  Vector ballTrail = new Vector();
  /**
   * Ring diameters as Integer objects for the hit animation; drawGame adds one per frame and keeps
   * the last five.
   */
  Vector hitRings = new Vector();
  /**
   * Ball end positions and velocities, in 1/32 pixel.
   */
  int ballX1, ballY1, ballDx1, ballDy1;
  int ballX2, ballY2, ballDx2, ballDy2;

  int cellWidth, cellHeight;            // Cell dimensions.
  /**
   * tick is the frame counter advanced by updateGame; hitTick holds tick at the last hit, so tick
   * - hitTick measures the hit animation.
   */
  int tick = 0, hitTick = 0;

  int offsetX, offsetY;                 // Field offset, bottom area used for HUD.
  int fieldWidth, fieldHeight;          // Field dimensions, not the cell grid dimensions.
  int gridCols, gridRows;               // Grid points: cells +1 in each direction.
  int totalCells;

  // Wall bits per grid point: 1 = horizontal wall, 2 = vertical wall.
  byte[] gridFlags;
  byte[] fillMask;                      // Cells reached by the flood fill.
  /**
   * 1 for a claimed cell, indexed by the cell's top-left grid point like gridFlags.
   */
  byte[] filledGrid;                    // Fill state.
  boolean extending = false;            // Currently extending a line?
  boolean hitAnimating = false;         // Hit animation running?
  boolean gameOver = false;

  // Graphics.
  TileMap cellRenderer;
  /**
   * One of the per-level images loaded in startLevel and handed to cellRenderer.
   */
  Image levelTiles = null;
  byte[] cellOwner;                     // Tile data for the renderer.

  // Current and previous movement direction.
  int dirX = 0, dirY = 0, prevDirX = 0, prevDirY = 0;
  int pendingDx = 0, pendingDy = 0;       // Pending direction change (from key presses).
  int unusedCounter = 0;                 // This counter is not used by the code.

  /**
   * Grid cell of each ball end in the previous frame; -2 means no frame recorded yet, so the first
   * update only records positions and does no bouncing.
   */
  int prevCellX = -2, prevCellY = -2, prevCellX2 = -2, prevCellY2 = -2;
  Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * The segment the player is stretching; its x2 and y2 follow the player. A turn nulls it, so the
   * next grid point starts a new segment at the corner.
   */
  Segment currentSegment = null;

  /**
   * Set by finishFill once the target is reached; it freezes updateGame, hides the lines and lets
   * fire start the next level.
   */
  boolean filling = false;

  /**
   * Percentages of the inner cells: targetPercent is needed to finish, filledPercent is claimed so
   * far, and cellsFilled is the raw count behind it.
   */
  int targetPercent, filledPercent = 0, cellsFilled = 0;

  // Ball/player marker size in pixels.
  int ballRadius;

  /**
   * currentLevel is reset before startLevel uses it, and livesLeft after it.
   */
  public void restartGame()
  {
    gameOver = false;
    startLevel(currentLevel = 1);
    livesLeft = START_LIVES;
  }

  /**
   * Rebuilds all per-level state: the ball, wall and fill grids, the tile map, the target and both
   * line lists.
   */
  public void startLevel(int levelNumber)
  {
    spawnBall(levelNumber);

    filledGrid = new byte[gridCols * gridRows];

    // Clear variables and reset player.
    dirX = dirY = pendingDx = pendingDy = 0;
    // The player starts at the top-left grid point, on the border wall.
    playerX = offsetX;
    playerY = offsetY;
    extending = false;

    gridFlags = new byte[gridCols * gridRows];

    // Top and bottom border walls.
    for (int j = 0; j < gridCols - 1; j++)
    {
      // Row 0 and row fieldHeight / cellHeight (that is, gridRows - 1) get the horizontal wall bit
      // on every point but the last column. The bit at a point marks the edge running right from
      // it.
      gridFlags[j] |= FLAG_0;
      gridFlags[(fieldHeight / cellHeight) * gridCols + j] |= FLAG_0;
    }

    // Left and right border walls.
    for (int j = 0; j < gridRows - 1; j++)
    {
      // The vertical wall bit at a point marks the edge running down from it; column 0 and column
      // gridCols - 1 get it on every row but the last.
      gridFlags[j * gridCols] |= FLAG_1;
      gridFlags[j * gridCols + (fieldWidth / cellWidth)] |= FLAG_1;
    }

    // One of eight tile sets, chosen by level.
    levelTiles = game.loadImage(177 + (levelNumber - 1) % 8);

    // One tile slot per inner cell; the boundary column and row of grid points have no cell.
    cellOwner = new byte[((gridCols - 1) * (gridRows - 1))];
    cellRenderer = new TileMap((gridCols - 1), (gridRows - 1), levelTiles, cellWidth, cellHeight, cellOwner, getWidth(), getHeight());
    cellRenderer.setOffset(offsetX, offsetY);
    // Computed here, but filledPercent below uses its own copy of this product.
    totalCells = (gridCols - 1) * (gridRows - 1);

    // Level 1 needs 60 percent and each level adds 3: level 7 needs 78, and level 8 would need 81
    // but is capped at 80.
    targetPercent = Math.min(60 + (levelNumber - 1) * 3, 80);//is made 80 percent after level 8.
    // Reset.
    filledPercent = 0;
    cellsFilled = 0;
    filling = false;

    // Lines from the previous level must not be drawn or hit-tested on the new grid.
    activeSegments.removeAllElements();
    completedSegments.removeAllElements();
  }

  /**
   * Recursive four-way fill over cells, each indexed by its top-left grid point, marking fillMask.
   * A sideways step is blocked by the vertical wall bit on the right-hand cell's point, and a
   * vertical step by the horizontal wall bit on the lower cell's point. Recursion depth can grow
   * with the number of cells reached.
   */
  public void floodFill(int x, int y)
  {
    // Marking before recursing keeps the neighbour tests below from re-entering this cell.
    fillMask[y * gridCols + x] = 1;

    // Left.
    if (x > 0 &&
            (gridFlags[y * gridCols + x] & FLAG_1) == 0 &&
            fillMask[y * gridCols + x - 1] == 0)
      floodFill(x - 1, y);
    // Right.
    if (x < gridCols - 1 &&
            (gridFlags[y * gridCols + x + 1] & FLAG_1) == 0 &&
            fillMask[y * gridCols + x + 1] == 0)
      floodFill(x + 1, y);
    // Up.
    if (y > 0 &&
            (gridFlags[y * gridCols + x] & FLAG_0) == 0 &&
            fillMask[(y - 1) * gridCols + x] == 0)
      floodFill(x, y - 1);
    // Down.
    if (y < gridRows - 1 &&
            (gridFlags[(y + 1) * gridCols + x] & FLAG_0) == 0 &&
            fillMask[(y + 1) * gridCols + x] == 0)
      floodFill(x, y + 1);
  }

  /**
   * Gives every still unclaimed inner cell its tile, using the same numbering as the fill in
   * updateGame: position in row-major order over the inner cells, plus 1. With gridCols 15, point
   * 16 (row 1, column 1) is the 16th inner cell and gets tile 16.
   */
  public void finishFill()
  {
    // Setting this first makes updateGame return early from the next frame on, and makes drawGame
    // hide the lines and ball.
    filling = true;

    // Tiles are numbered over the inner cells, starting at 1.
    int newTile = 0;

    for (int i = 0; i < filledGrid.length; i++)
    {
      // Skip outer row and column.
      if (((i % gridCols) >= gridCols - 1) || (i / gridCols >= gridRows - 1))
        continue;

      if (filledGrid[i] == 0)
      {
        cellRenderer.setTile(i % gridCols, i / gridCols, newTile + 1);
      }
      newTile++;
    }
  }
  /**
   * Number of markers drawn in the HUD; goes negative on the final hit.
   */
  int livesLeft = START_LIVES;

  /**
   * Starts the hit animation; updateGame decides after 15 ticks whether to retry the level or end
   * the game.
   */
  public void loseLife()
  {
    // Rings from an earlier hit would otherwise show at their old sizes.
    hitRings.removeAllElements();
    hitTick = tick;
    hitAnimating = true;
    livesLeft--;
  }

  /**
   * startLevel rebuilds the grid, so the area claimed before the hit is lost and a new ball is
   * spawned.
   */
  public void retryLevel()
  {
    startLevel(currentLevel);

    activeSegments.removeAllElements();
    completedSegments.removeAllElements();
    hitAnimating = false;
  }

  // True if the two line segments intersect.
  public final boolean segmentsIntersect(final int line1_x1, final int line1_y1,
          final int line1_x2, final int line1_y2,
          final int line2_x1, final int line2_y1,
          final int line2_x2, final int line2_y2)
  {

    int A1 = line1_x2 - line1_x1;
    int A2 = line2_x2 - line2_x1;
    int B1 = line1_y2 - line1_y1;
    int B2 = line2_y2 - line2_y1;

    int dif = -A2 * B1 + A1 * B2;

    // Lines parallel or just one point!
    if (dif == 0)
      return false;

    return
            ((A1 * (line1_y1 - line2_y1) - B1 * (line1_x1 - line2_x1)) * 100) / dif <= 100 &&
            ((A1 * (line1_y1 - line2_y1) - B1 * (line1_x1 - line2_x1)) * 100) / dif >= 0 &&
            ((A2 * (line1_y1 - line2_y1) - B2 * (line1_x1 - line2_x1)) * 100) / dif <= 100 &&
            ((A2 * (line1_y1 - line2_y1) - B2 * (line1_x1 - line2_x1)) * 100) / dif >= 0;
  }

  // Advances the game by one frame.
  public void updateGame(long timeDiff)
  {
    // After game over nothing moves; the only way out is the fire key handled in handleKeys.
    if (gameOver)
      return;

    // Once the level is complete only tick advances, which drives the blinking percentage in the
    // HUD.
    if (filling)
    {
      tick++;
      return;
    }

    if (hitAnimating)
    {
      // After 15 ticks retry the level or end the game.
      if (tick - hitTick > 15)
      {
        // livesLeft reaches -1 only on the sixth hit from START_LIVES, so five retries are
        // allowed.
        if (livesLeft > -1)
          retryLevel();
        else
        {
          // Clearing the rings leaves the game-over screen without them; drawGame stops adding
          // rings once gameOver is set.
          gameOver = true;
          hitRings.removeAllElements();
        }
      }
      // tick keeps counting during the animation, since both the 15-tick wait and the ring sizes
      // depend on it.
      tick++;
      return;
    }

    // Keep only the last MAX_TRAIL ball positions.
    if (ballTrail.size() == MAX_TRAIL)
      ballTrail.removeElementAt(0);

    Segment ballSegment = null;
    // Any exception while moving and bouncing the ball ends is swallowed, and the rest of the
    // frame still runs with whatever was updated before it.
    try
    {
      ballX1 += ballDx1;
      ballY1 += ballDy1;
      ballX2 += ballDx2;
      ballY2 += ballDy2;

      // The same Segment object is later corrected in place when an end bounces, so the stored
      // trail entry holds the snapped position.
      ballTrail.addElement( ballSegment = new Segment(ballX1 / SCALE, ballY1 / SCALE, ballX2 / SCALE, ballY2 / SCALE) );

      // Integer division truncates toward zero, so a point up to one cell left of or above the
      // field still maps to cell 0; only farther out does it give -1.
      int gridX1 = (ballSegment.x1 - offsetX) / cellWidth;
      int gridY1 = (ballSegment.y1 - offsetY) / cellHeight;

      int gridX2 = (ballSegment.x2 - offsetX) / cellWidth;
      int gridY2 = (ballSegment.y2 - offsetY) / cellHeight;

      // Bounce the first end off walls and filled cells.
      if (prevCellX != -2 &&
              (prevCellX != gridX1 || prevCellY != gridY1 || filledGrid[Math.max(0, gridY1) * gridCols + gridX1] != 0))
      {
        // A leftward cell change bounces when the end has left the field, the previous cell's left
        // edge carries a vertical wall, or the previous cell is claimed. The end is then snapped
        // to that edge and its x speed made positive.
        if (gridX1 < prevCellX && (
                gridX1 < 0
                || (gridFlags[Math.max(0, Math.min(gridRows - 1, gridY1)) * gridCols + prevCellX] & FLAG_1) > 0 || filledGrid[prevCellY * gridCols + prevCellX] != 0))
        {
          ballDx1 = Math.abs(ballDx1);
          gridX1 = Math.max(0, prevCellX);
          ballSegment.x1 = (offsetX + prevCellX * cellWidth);
          // Keeps the fixed-point position in step with the snapped pixel position, dropping the
          // sub-pixel part.
          ballX1 = ballSegment.x1*SCALE;
        }
        else if (gridX1 > prevCellX &&
                (gridX1 > gridCols - 2 ||
                (gridFlags[Math.max(0, Math.min(gridRows - 1, gridY1)) * gridCols + gridX1] & FLAG_1) > 0 || filledGrid[Math.max(0, gridY1) * gridCols + gridX1] != 0))
        {
          // A rightward change bounces past the last cell column, at a vertical wall on the new
          // cell's left edge, or into a claimed cell. The end snaps to the new cell's left edge,
          // which is the edge it just crossed, and is recorded as still in its previous cell.
          ballDx1 = -Math.abs(ballDx1);
          ballSegment.x1 = (offsetX + gridX1 * cellWidth);
          gridX1 = Math.min(gridCols - 2, prevCellX);
          ballX1 = ballSegment.x1*SCALE;
        }

        // Vertical bounces mirror the horizontal ones, using the horizontal wall bit on the top
        // edge of the previous cell when moving up, or of the new cell when moving down.
        if (gridY1 < prevCellY && (gridY1 < 0 || (gridFlags[prevCellY * gridCols + Math.min(gridCols - 1, Math.max(0, gridX1))] & FLAG_0) > 0 || filledGrid[prevCellY * gridCols + prevCellX] != 0))
        {
          ballDy1 = Math.abs(ballDy1);
          gridY1 = Math.max(0, prevCellY);
          ballSegment.y1 = (offsetY + prevCellY * cellHeight);
          ballY1 = ballSegment.y1*SCALE;
        }
        else if (gridY1 > prevCellY &&
                (gridY1 > gridRows - 2 ||
                (gridFlags[gridY1 * gridCols + Math.max(0, Math.min(gridX1, gridCols - 1))] & FLAG_0) > 0 || filledGrid[gridY1 * gridCols + Math.max(0, gridX1)] != 0))
        {
          ballDy1 = -Math.abs(ballDy1);
          ballSegment.y1 = (offsetY + gridY1 * cellHeight);

          gridY1 = Math.min(prevCellY, gridRows - 2);
          ballY1 = ballSegment.y1*SCALE;
        }

        // Updated only inside this branch, that is after a cell change or a claimed cell, so it
        // holds the last cell the end was judged to be in.
        prevCellX = gridX1;
        prevCellY = gridY1;

      }

      // Bounce the second end off walls and filled cells.
      if (prevCellX2 != -2 &&
              (prevCellX2 != gridX2 || prevCellY2 != gridY2 || filledGrid[Math.max(0, gridY2) * gridCols + gridX2] != 0))
      {

        // The second end follows the same rules. Its leftward and upward tests have no
        // out-of-field check, so at the field edge the border wall bits in gridFlags stop it.
        if (gridX2 < prevCellX2 && ((gridFlags[Math.max(0, Math.min(gridY2, gridRows - 1)) * gridCols + prevCellX2] & FLAG_1) > 0 || filledGrid[prevCellY2 * gridCols + prevCellX2] != 0))
        {
          ballDx2 = Math.abs(ballDx2);
          gridX2 = Math.max(prevCellX2, 0);
          ballSegment.x2 = (offsetX + prevCellX2 * cellWidth);
          ballX2 = ballSegment.x2*SCALE;
        }
        else if (gridX2 > prevCellX2 &&
                (gridX2 > gridCols - 2 ||
                (gridFlags[Math.max(0, Math.min(gridY2, gridRows - 1)) * gridCols + gridX2] & FLAG_1) > 0 || filledGrid[ Math.max(0, gridY2) * gridCols + gridX2] != 0))
        {
          ballDx2 = -Math.abs(ballDx2);
          ballSegment.x2 = (offsetX + gridX2 * cellWidth);
          gridX2 = Math.min(gridCols - 2, prevCellX2);
          ballX2 = ballSegment.x2*SCALE;
        }

        if (gridY2 < prevCellY2 && ((gridFlags[prevCellY2 * gridCols + Math.max(0, Math.min(gridCols - 1, gridX2))] & FLAG_0) > 0 || filledGrid[prevCellY2 * gridCols + prevCellX2] != 0))
        {
          ballDy2 = Math.abs(ballDy2);
          gridY2 = Math.max(0, prevCellY2);
          ballSegment.y2 = (offsetY + prevCellY2 * cellHeight);
          ballY2 = ballSegment.y2*SCALE;
        }
        else if (gridY2 > prevCellY2 &&
                (gridY2 > gridRows - 2 ||
                (gridFlags[gridY2 * gridCols + Math.max(0, Math.min(gridX2, gridCols - 1))] & FLAG_0) > 0 || filledGrid[gridY2 * gridCols + Math.max(0, gridX2)] != 0 ))
        {
          ballDy2 = -Math.abs(ballDy2);
          ballSegment.y2 =  (offsetY + gridY2 * cellHeight);
          gridY2 = Math.min(prevCellY2, gridRows - 2);
          ballY2 = ballSegment.y2*SCALE;
        }

        prevCellX2 = gridX2;
        prevCellY2 = gridY2;

      }

      // On the first frame both pairs are still -2, so the current cells are recorded and no
      // bounce is tested.
      if (prevCellX == -2)
      {
        prevCellX = gridX1;
        prevCellY = gridY1;
        prevCellX2 = gridX2;
        prevCellY2 = gridY2;
      }
    }
    catch (Exception ex)
    {
    }

    // Ball hitting an active line costs a life.
    for (int j = 0; j < activeSegments.size(); j++)
    {
      // Every active line is tested against every trail segment, not only the newest, so a line
      // drawn across where the ball was in the last MAX_TRAIL frames also costs a life.
      Segment segment = (Segment) activeSegments.elementAt(j);
      for (int i = 0; i < ballTrail.size(); i++)
      {
        Segment ball = (Segment) ballTrail.elementAt(i);
        if (segmentsIntersect(segment.x1, segment.y1, segment.x2, segment.y2, ball.x1, ball.y1, ball.x2, ball.y2))
        {
          loseLife();
          // Returning here skips the player move and the tick increment for this frame.
          return;
        }
      }
    }

    // Turns, wall stamping, fills and self-crossing checks run only when the player sits exactly
    // on a grid point; between points the player just keeps moving.
    if ((playerX - offsetX) % cellWidth == 0 && (playerY - offsetY) % cellHeight == 0)
    {

      // Verify if player loses, checking only on corner crosses.
      for (int i = 0; i < activeSegments.size() - 1; i++)
      {
        // The last segment, which ends at the player while extending, is skipped by the loop
        // bound. Any earlier segment whose bounding box holds the player's point counts as a
        // self-crossing.
        Segment segment = (Segment) activeSegments.elementAt(i);
        if (playerX >= Math.min(segment.x1, segment.x2) &&
                playerX <= Math.max(segment.x1, segment.x2) &&
                playerY >= Math.min(segment.y1, segment.y2) &&
                playerY <= Math.max(segment.y1, segment.y2))
        {
          // Player crossed own line.
          loseLife();
          return;
        }
      }

      // Save previous direction, before moving in "new" direction.
      prevDirX = dirX;
      prevDirY = dirY;
      // Lets a new line's start cell be recorded only when extending begins at this point.
      boolean wasExtending = extending;

      // Marks the edge just walked as wall, using dirX and dirY before any turn. Moving right it
      // is the edge from the point on the left; moving left, the edge from this point. Example
      // with gridCols 15 at point (3,2) moving right: index 3 - 1 + 30 = 32 gets FLAG_0.
      if (extending)
      {
        // Stamp the passed edge onto the wall flags.
        if (dirX > 0)
        {
          gridFlags[(playerX - offsetX) / cellWidth - 1 + gridCols * ((playerY - offsetY) / cellHeight) ] |= FLAG_0;
        }
        else if (dirX < 0)
        {
          gridFlags[(playerX - offsetX) / cellWidth + gridCols * ((playerY - offsetY) / cellHeight) ] |= FLAG_0;
        }
        else if (dirY > 0)
        {
          gridFlags[(playerX - offsetX) / cellWidth + gridCols * ((playerY - offsetY) / cellHeight - 1)] |= FLAG_1;
        }
        else if (dirY < 0)
        {
          gridFlags[(playerX - offsetX) / cellWidth + gridCols * ((playerY - offsetY) / cellHeight) ] |= FLAG_1;
        }
      }

      // Move in direction of newest keypress,
      // otherwise maintain current direction.
      if ((pendingDx != 0 || pendingDy != 0))
      {
        // Horizontal input is tested first. A turn away from vertical movement ends the current
        // segment, so a new one starts at this corner.
        if (pendingDx != 0 && pendingDx != dirX)
        {
          if (dirY != 0)
          {
            currentSegment = null;
          }
          // No reversing while extending.
          if (!(extending && dirX == -pendingDx))
          {
            dirX = pendingDx;
          }
          dirY = 0;
        }
        else if (pendingDy != 0 && pendingDy != dirY)
        {
          if (dirX != 0)
          {
            currentSegment = null;
          }
          if (!(extending && dirY == -pendingDy))
          {
            dirY = pendingDy;
          }
          dirX = 0;
        }
      }

      // Has the line reached a wall?
      boolean reachedWall = false;
      // Grid index of the player's point, which is also the cell whose top-left corner it is.
      int pCell = (playerX - offsetX) / cellWidth + ((playerY - offsetY) / cellHeight) * gridCols;
      // Uses the arrival direction. Arriving rightward or downward, any wall bit on this point or
      // the matching border ends the line. Arriving leftward, it is the left border, a vertical
      // wall here or a horizontal wall from the point on the left; arriving upward, the top
      // border, a horizontal wall here or a vertical wall from the point above.
      if (prevDirX > 0)
      {
        if ((gridFlags[pCell] & FLAG_0) > 0 ||
                (gridFlags[pCell] & FLAG_1) > 0 ||
                playerX == offsetX + fieldWidth)
        {
          reachedWall = true;
        }
      }
      else if (prevDirX < 0)
      {
        if (playerX == offsetX ||
                (gridFlags[pCell] & FLAG_1) > 0 ||
                (gridFlags[pCell - 1] & FLAG_0) > 0)
        {
          reachedWall = true;
        }
      }
      else if (prevDirY > 0)
      {
        if ((gridFlags[pCell] & FLAG_0) > 0 ||
                (gridFlags[pCell] & FLAG_1) > 0 ||
                playerY == offsetY + fieldHeight)
        {
          reachedWall = true;
        }
      }
      else if (prevDirY < 0)
      {
        if (playerY == offsetY ||
                (gridFlags[pCell] & FLAG_0) > 0 ||
                (gridFlags[pCell - gridCols] & FLAG_1) > 0)
        {
          reachedWall = true;
        }
      }

      // The new line is already stamped into gridFlags, so the fill from startCell is bounded by
      // it and by the older walls.
      if (reachedWall && extending)
      {
        // Flood-fill one side of the new line; if a ball is in it,
        // fill the other (unfilled) side instead.
        fillMask = new byte[gridCols * gridRows];
        floodFill(startCellX, startCellY);

        // Cells touched by the ball trail.
        Vector touched = new Vector();
        for (int i = 0; i < ballTrail.size(); i++)
        {
          Segment segment = (Segment) ballTrail.elementAt(i);
          // Only the two ends of each trail segment are mapped to cells.
          int cell = ((segment.x1 - offsetX) / cellWidth) + ((segment.y1 - offsetY) / cellHeight) * gridCols;
          // indexOf compares Integer values with equals, so each cell is stored once.
          if (touched.indexOf(new Integer(cell)) == -1)
            touched.addElement(new Integer(cell));

          cell = ((segment.x2 - offsetX) / cellWidth) + ((segment.y2 - offsetY) / cellHeight) * gridCols;
          if (touched.indexOf(new Integer(cell)) == -1)
            touched.addElement(new Integer(cell));
        }

        boolean fillOtherSide = false;
        for (int i = 0; i < fillMask.length; i++)
        {
          if (fillMask[i] == 1)
          {
            // One ball end inside the first fill is enough to switch to the other side.
            if (touched.indexOf(new Integer(i)) != -1)
            {
              fillOtherSide = true;
              break;
            }
          }
        }

        // Invert the mask over the unfilled cells.
        if (fillOtherSide)
        {
          // Flips the mask: unclaimed cells outside the first fill become the fill, and the first
          // fill's cells are dropped. Claimed cells stay 0, so they are not counted again.
          for (int i = 0; i < fillMask.length; i++)
          {
            if (filledGrid[i] == 0 && fillMask[i] == 0)
            {
              fillMask[i] = 1;
            }
            else if (fillMask[i] == 1)
            {
              fillMask[i] = 0;
            }
          }
        }

        // Tiles are numbered over the inner cells, starting at 1.
        int newTile = 0;
        int filledCells = 0;
        for (int i = 0; i < fillMask.length; i++)
        {
          // Outer row and column have no tiles.
          if (((i % gridCols) < gridCols - 1) && (i / gridCols < gridRows - 1))
          {
            if (fillMask[i] == 1)
            {
              // Same tile numbering as finishFill: position among the inner cells, plus 1.
              cellRenderer.setTile(i % gridCols, i / gridCols, newTile + 1);
              filledCells++;
            }
            newTile++;
          }

          if (fillMask[i] == 1)
          {
            // filledGrid is set for every masked index, including points in the outer column and
            // row that have no tile.
            filledGrid[i] = 1;
          }
        }
        cellsFilled += filledCells;
        // Percent of inner cells claimed, truncated: 50 of 196 cells gives 25.
        filledPercent = cellsFilled * 100 / ((gridCols - 1) * (gridRows - 1));
        extending = false;

        // The finished lines move to the completed list, which drawGame shows in red, and a new
        // line will start a fresh segment.
        currentSegment = null;
        for (int i = 0; i < activeSegments.size(); i++)
        {
          completedSegments.addElement(activeSegments.elementAt(i));
        }

        activeSegments.removeAllElements();
      }

      // Stop at the field edge or at filled cells.
      if (dirX > 0 && (playerX == offsetX + fieldWidth || filledGrid[pCell] == 1 && (gridFlags[pCell] & FLAG_0) == 0))
      {
        // Moving right, the player stops at the right border, or when the cell below the edge
        // ahead is claimed and that edge has no wall. The other three cases check the cell on one
        // side of their edge the same way.
        dirX = pendingDx = 0;
      }
      else if (dirY > 0 && (playerY == offsetY + fieldHeight || filledGrid[pCell] == 1 && (gridFlags[pCell] & FLAG_1) == 0))
      {
        dirY = pendingDy = 0;
      }
      else if (dirX < 0 && playerX > offsetX && filledGrid[pCell - 1] == 1 && (gridFlags[pCell - 1] & FLAG_0) == 0)
      {
        dirX = pendingDx = 0;
      }
      else if (dirY < 0 && playerY > offsetY && filledGrid[pCell - gridCols] == 1 && (gridFlags[pCell - gridCols] & FLAG_1) == 0)
      {
        dirY = pendingDy = 0;
      }

      // Wait until the next cross before changing direction.
      pendingDx = pendingDy = 0;

      // Start extending when moving along an edge without a wall.
      if (dirX > 0)
      {
        // The edge ahead has no wall, so moving onto it starts or continues a line. startCell is
        // the cell below a horizontal first edge or right of a vertical one, and the later flood
        // fill starts on that side.
        if (playerX < offsetX + fieldWidth && (gridFlags[pCell] & FLAG_0) == 0)
        {
          extending = true;
          if (!wasExtending)
          {
            startCellX = (playerX - offsetX) / cellWidth;
            startCellY = (playerY - offsetY) / cellHeight;
          }
        }
      }
      else if (dirX < 0)
      {
        if (playerX > offsetX && (gridFlags[pCell - 1] & FLAG_0) == 0)
        {
          extending = true;
          if (!wasExtending)
          {
            startCellX = (playerX - offsetX) / cellWidth - 1;
            startCellY = (playerY - offsetY) / cellHeight;
          }
        }
      }
      else if (dirY > 0)
      {
        if (playerY < offsetY + fieldHeight && (gridFlags[pCell] & FLAG_1) == 0)
        {
          extending = true;
          if (!wasExtending)
          {
            startCellX = (playerX - offsetX) / cellWidth;
            startCellY = (playerY - offsetY) / cellHeight;
          }
        }
      }
      else if (dirY < 0)
      {
        if (playerY > offsetY && (gridFlags[pCell - gridCols] & FLAG_1) == 0)
        {
          extending = true;
          if (!wasExtending)
          {
            startCellX = (playerX - offsetX) / cellWidth;
            startCellY = (playerY - offsetY) / cellHeight - 1;
          }
        }
      }

      // Starts a zero-length segment at this point; the movement code below stretches its end.
      if (extending && currentSegment == null)
      {
        activeSegments.addElement(currentSegment = new Segment(playerX, playerY, playerX, playerY));
      }
    }

    // X
    if (playerX < offsetX + fieldWidth && dirX > 0)
    {
      // Moves cellWidth / 8 pixels: 16-pixel cells give 2, so eight frames per cell.
      playerX += cellWidth / 8;
      // Only the end of the current segment follows the player; its start stays at the corner.
      if (currentSegment != null)
        currentSegment.x2 = playerX;
    }
    else if (playerX > offsetX && dirX < 0)
    {
      playerX -= cellWidth / 8;
      if (currentSegment != null)
        currentSegment.x2 = playerX;
    }

    // Y
    if (playerY < offsetY + fieldHeight && dirY > 0)
    {
      // The turn and stop logic always leaves one of dirX and dirY at 0, so at most one axis moves
      // per frame.
      playerY += cellHeight / 8;
      if (currentSegment != null)
        currentSegment.y2 = playerY;
    }
    else if (playerY > offsetY && dirY < 0)
    {
      playerY -= cellHeight / 8;
      if (currentSegment != null)
        currentSegment.y2 = playerY;
    }

    // Checked after the move on every frame that gets this far; finishFill sets filling, which
    // freezes updates from the next frame on.
    if (filledPercent >= targetPercent)
    {
      // Level complete.
      finishFill();
      return;
    }

    tick++;
  }

  // Main render call:
  public void drawGame(Graphics g)
  {
    // Before the game loop starts, or after stopGame, only the intro is drawn.
    if (gameThread == null)
    {
      drawIntro(g);
      return;
    }

    // Black out previous.
    g.setColor(0x000000);
    g.setClip(0, 0, getWidth(), getHeight());
    g.fillRect(0, 0, getWidth(), getHeight());

    // Use a clipping rectangle, and make sure
    // drawings are bounded by "fieldWidth" and "fieldHeight".
    g.setClip(offsetX, offsetY, fieldWidth, fieldHeight);

    // Dotted gray grid.
    g.setStrokeStyle(Graphics.DOTTED);
    g.setColor(0x808080);

    // Inner grid lines only; the border is drawn solid later, and only while the level is still
    // running.
    for (int gy = 1; gy < fieldHeight / cellHeight; gy++)
    {
      g.drawLine(offsetX, offsetY + gy * cellHeight, offsetX + fieldWidth, offsetY + gy * cellHeight);
    }

    for (int gx = 1; gx < fieldWidth / cellWidth; gx++)
    {
      g.drawLine(offsetX + gx * cellWidth, offsetY, offsetX + gx * cellWidth, offsetY + fieldHeight);
    }

    // Tiles are drawn after the dotted grid lines.
    cellRenderer.drawMap(g);

    g.setStrokeStyle(Graphics.SOLID);

    // Border and completed lines in red.
    g.setColor(0xFF0000);
    // Hidden once the level is complete.
    if (!filling)
    {
      // MIDP drawRect covers width + 1 by height + 1 pixels, so the minus 1 keeps the border
      // inside the field clip.
      g.drawRect(offsetX, offsetY, fieldWidth - 1, fieldHeight - 1);

      for (int i = 0; i < completedSegments.size(); i++)
      {
        Segment segment = (Segment) completedSegments.elementAt(i);
        g.drawLine(segment.x1, segment.y1, segment.x2, segment.y2);
      }

      // Active lines in orange.
      g.setColor(0xFF8000);

      for (int i = 0; i < activeSegments.size(); i++)
      {
        Segment segment = (Segment) activeSegments.elementAt(i);
        g.drawLine(segment.x1, segment.y1, segment.x2, segment.y2);
      }

      // Ball trail, fading out.
      int r = 0x90, b = 0xFF;

      for (int i = 0; i < ballTrail.size(); i++)
      {
        // r goes into the green byte and b into blue; the first (oldest) segment is 0x90FF. Each
        // later segment has both parts cut to 90 percent (r 0x90, 0x81, 0x74, ...), so the newest
        // is dimmest.
        g.setColor((r << 8) + b);
        r = r * 9 / 10;
        b = b * 9 / 10;
        Segment segment = (Segment) ballTrail.elementAt(i);
        g.drawLine(segment.x1, segment.y1, segment.x2, segment.y2);
      }

      // Player marker, pulsing in size.
      g.setColor(0xFFFF00);
      int radius = ballRadius;
      // (tick / 2) % 4 cycles 0, 1, 2, 3 every two ticks, scaling the size by 1, 1.34, 1.7956 and
      // 1.34. With ballRadius 6 this gives 6, 8, 10 and 8.
      switch ((tick / 2) % 4)
      {
        case 1:
        case 3:
          radius = radius * 134 / 100;
          break;
        case 2:
          radius = radius * (134 * 134) / 10000;
          break;
      }
      // The marker is drawn with width radius - 1 centred on playerX and playerY.
      g.fillArc(playerX - radius / 2, playerY - radius / 2, radius - 1, radius - 1, 0, 360);
    }

    // Expanding rings around the player after a hit.
    if (hitAnimating && !gameOver)
    {
      // Adds one ring per frame whose diameter grows by 2 * ballRadius per tick since the hit,
      // keeping the latest five.
      if (hitRings.size() == 5)
        hitRings.removeElementAt(0);
      hitRings.addElement(new Integer( (tick - hitTick) * ballRadius * 2 ) );
      
      int clr = 0xFF;
      // The newest ring is drawn white, and each older one at 80 percent: 255, 204, 163 and so on.
      for (int i = hitRings.size() - 1; i >= 0; i--)
      {
        g.setColor( (clr << 16) + (clr << 8) + clr );
        clr = clr * 8 / 10;
        int radius = ((Integer)hitRings.elementAt(i)).intValue();
        // Random start and arc angles make the rings flicker from frame to frame.
        g.drawArc(playerX - radius / 2, playerY -radius / 2, radius, radius, MainMidlet.nextRandom(360), MainMidlet.nextRandom(360));
      }
    }

    // HUD below the field.
    int hudHeight = getHeight() - offsetY - fieldHeight;

    // Limits drawing to the HUD strip below the field.
    g.setClip(offsetX, offsetY + fieldHeight, fieldWidth, hudHeight);
    g.setFont(hudFont);
    if (!gameOver)
    {
      g.setColor(0x808080);
      // The target is right-aligned at the field's right edge; the filled percentage is placed to
      // its left, 5 pixels from the target's width.
      g.drawString(targetPercent + "%", offsetX + fieldWidth, offsetY + fieldHeight + (hudHeight - hudFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
      g.setColor(0xFFFFFF);
      // Blinks once the level is complete.
      if (!filling || (tick % 4) >= 2)
        g.drawString(filledPercent + "%", offsetX + fieldWidth - hudFont.stringWidth(targetPercent + "%") - 5, offsetY + fieldHeight + (hudHeight - hudFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);

      // Remaining lives.
      g.setColor(0xFFFF00);
      // One marker per life, spaced 2 * ballRadius apart; none once livesLeft is 0 or below.
      for (int i = 0; i < livesLeft; i++)
      {
        g.fillArc(offsetX + i * (ballRadius * 2), offsetY + fieldHeight + (hudHeight - ballRadius) / 2, ballRadius, ballRadius, 0, 360);
      }
    }
    else
    {
      g.setColor(0xFFFFFF);
      // Centred on the screen rather than the field, but still inside the HUD clip.
      g.drawString("GAME OVER", getWidth() / 2, offsetY + fieldHeight + (hudHeight - hudFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws only while the MIDlet shows the splash screen; otherwise the back buffer is left as it
   * was.
   */
  public void drawIntro(Graphics g)
  {

    g.setClip(0, 0, getWidth(), getHeight());
    if (game.currentScreen == MainMidlet.SCREEN_SPLASH)
    {
      if (splashImage != null)
      {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(splashImage,
                (getWidth() - splashImage.getWidth()) / 2,
                (getHeight() - splashImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        // The splash is drawn into the back buffer once and then dropped; later frames keep
        // showing it because this path does not clear the buffer.
        splashImage = null;
      }

      if (loadProgress > 0)
      {
        // Progress bar at the bottom, in black.
        g.setColor(0x000000);
        // The black bar grows from the left in proportion to loadProgress, covering the bottom 4
        // rows.
        g.fillRect(0, getHeight() - 4, (loadProgress * getWidth()) / 100, 4);
      }

      if (loadProgress == 100 && progressBar != null)
      {
        // At 100 percent the strip cut from the loading image is drawn over the bar.
        g.drawImage(progressBar, 0, getHeight() - 4, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Turns the held-key mask into a pending direction, which updateGame applies at the next grid
   * point. Priority runs up, down, left, right, then fire, so with several keys held only the
   * first in that order counts.
   */
  public void handleKeys(long keyBits)
  {
    // Returning after the reset key keeps it from also moving the player.
    handleResetKey(keyBits);
    if ((keyBits & FLAG_14) > 0)
    {
      return;
    }

    // Direction keys, ignored during the hit animation.
    if ((keyBits & FLAG_2) > 0 && !hitAnimating)
    {
      // Up and left are ignored at the top and left borders, but the other axis is still cleared.
      if (playerY > offsetY)
        pendingDy = -1;
      pendingDx = 0;
    }
    else if ((keyBits & FLAG_8) > 0 && !hitAnimating)
    {
      pendingDy = 1;
      pendingDx = 0;
    }
    else if ((keyBits & FLAG_4) > 0 && !hitAnimating)
    {
      if (playerX > offsetX)
      {
        pendingDx = -1;
      }
      pendingDy = 0;
    }
    else if ((keyBits & FLAG_6) > 0 && !hitAnimating)
    {
      pendingDx = 1;
      pendingDy = 0;
    }
    // Fire: next level when complete, finish when the game is over.
    else if ((keyBits & FLAG_5) > 0 && filling)
    {
      // Fire during the fill starts the next level; startLevel sets filling back to false.
      startLevel(++currentLevel);
    }
    else if ((keyBits & FLAG_5) > 0 && gameOver)
    {
      // This thread matches neither loadThread nor gameThread, so run takes its gameOver branch
      // and calls game.finishLevel.
      new Thread(this).start();
    }
  }
}
