/*
 * Plays MainMidlet end to end through Phone. Each test starts a fresh MIDlet, sends the device's
 * key codes and soft-key commands, and waits with Phone.until while the game thread runs in real
 * time. It then asserts on QixCanvas fields and on pixels of its images. The helpers build on each
 * other: newGame fixes the ball's seed before choosing "New game", so claimCorner and crossOwnLine
 * can steer in the top left corner. completeLevel and endGame preset cellsFilled or livesLeft, so
 * that one short move ends a level or the game.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The player's jobs, each on a freshly started MIDlet, played with the device's keys in real time.
public class GameTest
{
  // A seed whose ball keeps off the field's top left corner, where these tests draw their lines.
  static final long CALM_BALL = 14;
  /**
   * RGB values, masked to 24 bits by Phone.pixel, that the tests expect to read from level 1's and
   * level 2's picture; they are compared as whole numbers only.
   */
  static final int LEVEL1_PICTURE = 0xC83C3C, LEVEL2_PICTURE = 0x3CA03C;

  /**
   * Both are replaced for each test; the pause test fetches game again, because the later waits
   * compare screens by reference.
   */
  MainMidlet midlet;
  QixCanvas game;

  @Before
  public void startMidlet() throws Exception
  {
    midlet = Phone.start();
    game = midlet.getGameScreen();
  }

  void newGame() throws Exception
  {
    // Set before the menu choice so the new game's ball starts from this seed; nextLevel does the
    // same before its fire press.
    MainMidlet.randomSeed = CALM_BALL;
    Phone.choose("New game");
    // All three must hold before the helpers press keys, so their presses act on a running game
    // rather than on a screen still showing a hit.
    Phone.until("the game runs", () -> Phone.current() == game && game.gameThread != null && !game.hitAnimating);
  }

  // Presses the key while the player runs along the last edge before grid point (col, row), so it turns there;
  // no key once a life is lost.
  void turnAt(int col, int row, int key) throws Exception
  {
    // Pixel position of the grid point; for example col 2, row 0 gives offsetX + 2 * cellWidth,
    // offsetY.
    int x = game.offsetX + col * game.cellWidth, y = game.offsetY + row * game.cellHeight;
    // Fires when the player is on the point's row or column and more than a quarter but less than
    // a whole cell away from it; with a cell 16 pixels wide that is 5 to 15 pixels short. The hit
    // case stops the wait when a life is lost before the turn.
    Phone.until("the player nears " + col + "," + row, () -> game.hitAnimating ||
            game.playerY == y && Math.abs(game.playerX - x) > game.cellWidth / 4 && Math.abs(game.playerX - x) < game.cellWidth ||
            game.playerX == x && Math.abs(game.playerY - y) > game.cellHeight / 4 && Math.abs(game.playerY - y) < game.cellHeight);
    // After a lost life the level restarts, so a late press would move the player from the start
    // corner instead.
    if (!game.hitAnimating)
      Phone.press(key);
  }

  // From the start corner: right along the border, down one cell, left back to the border.
  void claimCorner() throws Exception
  {
    // Taken before moving, so the final wait notices the claim whatever the count was.
    int before = game.cellsFilled;
    Phone.press(Phone.RIGHT);
    // Right to column 2, down to row 1, then left to column 0 on the left border; this encloses
    // cells (0,0) and (1,0), the two the claim test expects.
    turnAt(2, 0, Phone.DOWN);
    turnAt(2, 1, Phone.LEFT);
    Phone.until("the line closes", () -> game.cellsFilled > before);
  }

  // From the start corner: a loop that runs back into its own first line.
  void crossOwnLine() throws Exception
  {
    // The path goes right to column 1, down to row 2, right to column 2, up to row 1, then left,
    // where it meets the line at column 1 drawn first.
    Phone.press(Phone.RIGHT);
    turnAt(1, 0, Phone.DOWN);
    turnAt(1, 2, Phone.RIGHT);
    turnAt(2, 2, Phone.UP);
    turnAt(2, 1, Phone.LEFT);
    Phone.until("the player hits its line", () -> game.hitAnimating);
  }

  // Completes the level with one small claim, as if most of its target had been claimed already.
  void completeLevel() throws Exception
  {
    // 78 plus the corner's 2 makes 80 cells, which the completion test reads back as 60 percent,
    // level 1's target.
    game.cellsFilled = 78;
    claimCorner();
    Phone.until("the level is complete", () -> game.filling);
  }

  void nextLevel() throws Exception
  {
    MainMidlet.randomSeed = CALM_BALL;
    // Fire on the finished picture starts the next level; the seed is set again first so the new
    // ball also stays out of the corner.
    Phone.press(Phone.FIRE);
    Phone.until("the next level starts", () -> Phone.current() == game && !game.filling);
  }

  // Loses the last life, then presses fire at GAME OVER.
  TextBox endGame() throws Exception
  {
    // With no lives left, the next lost life ends the game instead of restarting the level.
    game.livesLeft = 0;
    crossOwnLine();
    Phone.until("the game is over", () -> game.gameOver);
    // Fire on the GAME OVER screen moves on to the name box.
    Phone.press(Phone.FIRE);
    Phone.until("the name box shows", () -> Phone.current() instanceof TextBox);
    return (TextBox) Phone.current();
  }

  int cellPixel(int col, int row)
  {
    // Samples the back buffer at the centre of the cell, away from grid lines drawn on cell edges.
    return Phone.pixel(game.backBuffer, game.offsetX + col * game.cellWidth + game.cellWidth / 2, game.offsetY + row * game.cellHeight + game.cellHeight / 2);
  }

  @Test
  public void startShowsSplashThenLoadingScreenAndTheMenuOpensOnTheLeftSoftKey() throws Exception
  {
    // Waits for two colours in turn at the same pixel: first the splash, then the loading screen.
    Phone.until("the splash shows", () -> Phone.pixel(game.backBuffer, 88, 110) == 0x0000A0);
    Phone.until("the loading screen shows", () -> Phone.pixel(game.backBuffer, 88, 110) == 0x006000);

    List menu = Phone.menu();
    assertEquals(3, menu.size());
    assertEquals("New game", menu.getString(0));
    assertEquals("Help", menu.getString(1));
    assertEquals("Exit", menu.getString(2));
  }

  @Test
  public void helpShowsTheHelpTextAndOkReturnsToTheMenu() throws Exception
  {
    // As on a phone whose list hands back copies of its items' strings.
    List menu = Phone.menu();
    // Help must still open once each item's text is a new String with equal contents.
    for (int i = 0; i < menu.size(); i++)
      menu.set(i, new String(menu.getString(i)), null);
    Phone.choose("Help");
    Phone.until("help shows", () -> Phone.current() instanceof Form);
    Form help = (Form) Phone.current();
    assertEquals("Help", help.getTitle());
    assertTrue(((StringItem) help.get(0)).getText().startsWith("Claim the field!"));

    // The Help form's OK command must lead back to the menu list.
    Phone.command(midlet.okCommand);
    Phone.until("the menu is back", () -> Phone.current() instanceof List);
  }

  @Test
  public void closingALineAgainstTheBorderClaimsTheSideWithoutTheBall() throws Exception
  {
    newGame();
    claimCorner();

    // 2 cells count as 1 percent.
    assertEquals(2, game.cellsFilled);
    assertEquals(1, game.filledPercent);
    // At a finished level every entry i holds i + 1 (see the completion test), so after the first
    // claim only the first two entries are set.
    byte[] tiles = new byte[game.cellOwner.length];
    tiles[0] = 1;
    tiles[1] = 2;
    assertArrayEquals(tiles, game.cellOwner);
    Phone.until("the claimed cells show the level's picture", () -> cellPixel(1, 0) == LEVEL1_PICTURE);
    // A cell far from the claim is still unpainted, reading 0.
    assertEquals(0, cellPixel(4, 4));
  }

  @Test
  public void crossingTheOwnLineCostsALifeAndRestartsTheLevel() throws Exception
  {
    newGame();
    crossOwnLine();

    Phone.until("the level restarts", () -> !game.hitAnimating);
    // After the restart, a life is gone, the open line is erased and the player is back on the
    // start corner at offsetX, offsetY.
    assertEquals(QixCanvas.START_LIVES - 1, game.livesLeft);
    assertEquals(0, game.activeSegments.size());
    assertEquals(game.offsetX, game.playerX);
    assertEquals(game.offsetY, game.playerY);
    assertEquals(0, game.gridFlags[game.gridCols + 1] & QixCanvas.FLAG_1);
  }

  @Test
  public void reachingTheTargetShowsThePictureAndFireStartsTheNextLevel() throws Exception
  {
    newGame();
    completeLevel();
    assertEquals(60, game.filledPercent);
    for (int i = 0; i < game.cellOwner.length; i++)
      assertEquals(i + 1, game.cellOwner[i] & 0xFF);

    nextLevel();
    assertEquals(2, game.currentLevel);
    // Level 2's target is 63, against level 1's 60, and its claimed-cell count starts again from
    // 0.
    assertEquals(63, game.targetPercent);
    assertEquals(0, game.cellsFilled);
    assertEquals(LEVEL2_PICTURE, Phone.pixel(game.levelTiles, 0, 0));
  }

  @Test
  public void menuDuringPlayOffersContinueWhichResumesTheSameGame() throws Exception
  {
    newGame();
    Phone.press(Phone.RIGHT);
    // Waits until the player is past the first cell, so the pause check below measures a player
    // that was really moving.
    Phone.until("the player moves", () -> game.playerX > game.offsetX + game.cellWidth);

    assertEquals("Continue", Phone.menu().getString(0));
    int x = game.playerX;
    // 300 ms with an unchanged playerX shows that the game does not advance while the menu shows.
    Thread.sleep(300);
    assertEquals("the game waits behind the menu", x, game.playerX);

    Phone.choose("Continue");
    Phone.until("the player moves on", () -> game.playerX > x);
    // The player keeps its course along the top border after Continue.
    assertEquals(game.offsetY, game.playerY);
  }

  @Test
  public void afterThePhonePausesAndResumesTheMidletTheMenuStartsANewGame() throws Exception
  {
    newGame();
    // As MicroEmulator does when its window is minimized and restored.
    MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
    // pauseApp then startApp, called directly on the MIDlet, stand for the device pausing and
    // resuming it.
    phone.pauseApp();
    phone.startApp();
    // Fetched again, because the screen shown after resuming is the one the waits and newGame must
    // compare against.
    game = midlet.getGameScreen();
    Phone.until("the new game screen shows", () -> Phone.current() == game);

    assertEquals("New game", Phone.menu().getString(0));
    newGame();
  }

  @Test
  public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception
  {
    Phone.choose("Exit");
    Phone.until("the MIDlet has ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);

    // Clearing the in-memory settings before loadState shows that the value was read back from the
    // record store written on exit.
    midlet.settings.clear();
    midlet.loadState();
    assertEquals("111", midlet.getSetting("cfg"));
  }

  @Test
  public void gameOverAsksForANameThatTheTableKeepsWithTheLevel() throws Exception
  {
    newGame();
    TextBox box = endGame();
    assertEquals("Enter your name", box.getTitle());
    box.setString("Ann");
    Phone.command(midlet.confirmCommand);

    Phone.until("the table shows", () -> Phone.current() instanceof Form);
    Form table = (Form) Phone.current();
    assertEquals("High scores", table.getTitle());
    // The table lists the name, then the level the game reached.
    assertEquals("Ann 1\n", ((StringItem) table.get(0)).getText());

    // In-memory table and peak level are wiped first, so the values read back must come from
    // storage.
    midlet.resetEntries();
    midlet.peakLevel = 0;
    midlet.loadState();
    assertEquals(1, midlet.entryCount);
    assertEquals("Ann", midlet.entryNames[0]);
    assertEquals(1, midlet.peakLevel);

    Phone.command(midlet.okCommand);
    // After a finished game the menu's first item is "New game" again rather than "Continue".
    Phone.until("the menu offers a new game", () -> Phone.current() instanceof List && ((List) Phone.current()).getString(0).equals("New game"));
  }

  @Test
  public void newGameAfterAGameThatReachedLevel2PlaysLevel1() throws Exception
  {
    newGame();
    completeLevel();
    nextLevel();
    endGame();
    // Cancel on the name box skips the entry and still leads to the table.
    Phone.command(midlet.cancelCommand);
    Phone.until("the table shows", () -> Phone.current() instanceof Form);
    Phone.command(midlet.okCommand);
    Phone.until("the menu is back", () -> Phone.current() instanceof List);

    newGame();
    // Losing a life restarts the level, whose target and picture must be level 1's, not those of
    // the level 2 the last game reached.
    crossOwnLine();
    Phone.until("the level restarts", () -> !game.hitAnimating);
    assertEquals(60, game.targetPercent);
    assertEquals(LEVEL1_PICTURE, Phone.pixel(game.levelTiles, 0, 0));
  }
}
