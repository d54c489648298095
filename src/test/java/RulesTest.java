/*
 * Checks the game's rules and the MIDlet's storage routines without real-time play. A single
 * MIDlet is shared by all tests; each test restarts the canvas, calls updateGame(100) by hand as
 * frames and sends keys straight to the canvas. Every test begins with the ball parked, still, in
 * cell (8,6), right of the column 3 lines that the line tests draw, so results depend only on the
 * test's own steps. The remaining tests feed hand-built streams to loadStrings, read the resource
 * archive, and run the high score table, the name box on a second thread and a damaged record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on, played frame by frame on the started MIDlet's canvas with no game thread running.
public class RulesTest
{
  static MainMidlet midlet;
  static QixCanvas game;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    midlet = Phone.start();
    game = midlet.getGameScreen();
  }

  @Before
  public void newGame()
  {
    game.restartGame();
    // A game that ended on a lost life has its first frame restart the level.
    frames(1);
    // Cell (8,6) lies right of column 3, so a line at column 3 leaves the ball on the right side.
    park(8, 6);
  }

  static void frames(int n)
  {
    for (int i = 0; i < n; i++)
      game.updateGame(100);
  }

  // Presses the key, then plays frames until the player stands on grid point (col, row).
  static void walk(int key, int col, int row)
  {
    game.keyPressed(key);
    game.keyReleased(key);
    // Stops on reaching the grid point or after 200 frames, so a turn that never comes ends the
    // loop and the test's asserts report it.
    for (int i = 0; i < 200 && (game.playerX != game.offsetX + col * game.cellWidth || game.playerY != game.offsetY + row * game.cellHeight); i++)
      game.updateGame(100);
  }

  // Holds the ball still, as a line between two points given in cells.
  static void park(double col1, double row1, double col2, double row2)
  {
    // Cell coordinates become pixels and are then multiplied by SCALE, the fixed-point unit the
    // ball's position uses; the cast truncates any fraction.
    game.ballX1 = (int) ((game.offsetX + col1 * game.cellWidth) * QixCanvas.SCALE);
    game.ballY1 = (int) ((game.offsetY + row1 * game.cellHeight) * QixCanvas.SCALE);
    game.ballX2 = (int) ((game.offsetX + col2 * game.cellWidth) * QixCanvas.SCALE);
    game.ballY2 = (int) ((game.offsetY + row2 * game.cellHeight) * QixCanvas.SCALE);
    game.ballDx1 = game.ballDy1 = game.ballDx2 = game.ballDy2 = 0;
    game.prevCellX = game.prevCellX2 = -2;
    game.ballTrail.removeAllElements();
  }

  static void park(int col, int row)
  {
    // For example park(8, 6) lays the ball from (8.25, 6.5) to (8.75, 6.5), inside cell (8,6).
    park(col + 0.25, row + 0.5, col + 0.75, row + 0.5);
  }

  // A line from the top border down to the bottom one, at column 3.
  static void closeColumn3()
  {
    walk(Phone.RIGHT, 3, 0);
    // Row 12 is the bottom border, 12 rows of cells below the top one.
    walk(Phone.DOWN, 3, 12);
    // One more frame after arriving, in which the closed line is turned into a claim.
    frames(1);
  }

  boolean filled(int col, int row)
  {
    // filledGrid is stored row by row, gridCols entries per row; a nonzero entry is a claimed
    // cell.
    return game.filledGrid[row * game.gridCols + col] != 0;
  }

  @Test
  public void segmentsIntersectOnlyWithinBothSegments()
  {
    assertTrue(game.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
    // Segments that merely touch at an end count as crossing, but lines that would only meet if
    // extended do not.
    assertTrue("touching at an end", game.segmentsIntersect(0, 0, 10, 0, 5, 0, 5, 10));
    assertFalse("crossing only if extended", game.segmentsIntersect(0, 0, 10, 0, 20, -5, 20, 5));
    assertFalse("parallel", game.segmentsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
  }

  @Test
  public void aClosedLineClaimsTheSideWithoutTheBall()
  {
    // The fill starts right of a line drawn downwards; the ball is there, so the left side is claimed.
    closeColumn3();
    // 3 columns times 12 rows gives 36 cells, all left of column 3.
    assertEquals(3 * 12, game.cellsFilled);
    assertTrue(filled(0, 0) && filled(2, 11));
    assertFalse(filled(3, 0) || filled(8, 6));
    // 36 cells stay below the target, so no level-complete fill begins.
    assertFalse(game.filling);

    // With the ball on the left, the right side is claimed, past the target.
    game.restartGame();
    park(1, 6);
    closeColumn3();
    // 8 columns (3 to 10) times 12 rows is 96 of the field's 132 cells, which is enough to start
    // the level-complete fill.
    assertEquals(8 * 12, game.cellsFilled);
    assertTrue(filled(3, 0) && filled(10, 11));
    assertFalse(filled(2, 0) || filled(1, 6));
    assertTrue(game.filling);
  }

  @Test
  public void theBallOnAnOpenLineCostsALifeAndTheLastLifeEndsTheGame()
  {
    walk(Phone.RIGHT, 3, 0);
    // The line stops at row 2 and is still open.
    walk(Phone.DOWN, 3, 2);
    assertFalse(game.hitAnimating);

    // The parked ball spans from column 2.5 to 3.5 at row 1.5, crossing the open line at column 3.
    park(2.5, 1.5, 3.5, 1.5);
    frames(1);
    assertTrue(game.hitAnimating);
    assertEquals(QixCanvas.START_LIVES - 1, game.livesLeft);
    // One frame for the hit, then 17 more, and the level has restarted.
    frames(17);
    assertFalse("the level restarts", game.hitAnimating);
    assertEquals(game.offsetX, game.playerX);
    assertEquals(0, game.activeSegments.size());

    game.livesLeft = 0;
    // The ball is moved away before the new line is drawn, so the hit comes only from the park
    // below.
    park(8, 6);
    walk(Phone.RIGHT, 3, 0);
    walk(Phone.DOWN, 3, 2);
    park(2.5, 1.5, 3.5, 1.5);
    // 18 frames cover the hit frame plus the 17 of the animation, after which the last life ends
    // the game.
    frames(18);
    assertTrue(game.gameOver);
  }

  @Test
  public void theSecondBallEndBouncesOffTheBorderOnLeavingAFilledCell()
  {
    // Heading right out of the last column.
    park(1, 6, 10.8, 6.5);
    game.filledGrid[6 * game.gridCols + 10] = 1;
    game.ballDx2 = QixCanvas.SCALE;
    frames(8);
    assertTrue(game.ballDx2 < 0);

    // Heading down out of the last row.
    park(1, 6, 5.5, 11.8);
    // The same case downwards, from cell (5,11) in the last row.
    game.filledGrid[11 * game.gridCols + 5] = 1;
    game.ballDy2 = QixCanvas.SCALE;
    frames(8);
    assertTrue(game.ballDy2 < 0);
  }

  @Test
  public void loadStringsTakesTheMatchingLocaleElseTheLastOne() throws IOException
  {
    try
    {
      System.setProperty("microedition.locale", "de-DE");
      midlet.loadStrings(stringTable("de", "Weiter", "en", "Continue"));
      // "de-DE" matches the "de" block, while "fr-FR" below matches neither, so the last block
      // ("en") is used.
      assertEquals("Weiter", midlet.getString(0));

      System.setProperty("microedition.locale", "fr-FR");
      midlet.loadStrings(stringTable("de", "Weiter", "en", "Continue"));
      assertEquals("Continue", midlet.getString(0));
    }
    finally
    {
      // Cleared so that later tests see the emulator's own locale.
      System.clearProperty("microedition.locale");
    }
  }

  // sr.ini with two locales, each holding string 0.
  static DataInputStream stringTable(String locale1, String text1, String locale2, String text2) throws IOException
  {
    byte[] block1 = stringBlock(text1), block2 = stringBlock(text2);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(2);
    out.writeUTF(locale1);
    // Offsets count from the start of the stream: a 4-byte count plus two entries of 8 bytes each
    // (a 2-byte UTF length, 2 letters and a 4-byte int) is 20. This works only for two-letter
    // locale names.
    out.writeInt(4 + 2 * 8);
    out.writeUTF(locale2);
    // The second block starts right after the first, at 20 plus the first block's length.
    out.writeInt(4 + 2 * 8 + block1.length);
    out.write(block1);
    out.write(block2);
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  static byte[] stringBlock(String text) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The block holds one string: a count of 1, two zero ints, then the text as UTF.
    out.writeInt(1);
    out.writeInt(0);
    out.writeInt(0);
    out.writeUTF(text);
    return bytes.toByteArray();
  }

  @Test
  public void readDataAndLookupValueFindTheItemsOfTheResourceArchive()
  {
    assertEquals(16, midlet.lookupValue(1));
    assertEquals(6, midlet.lookupValue(3));
    assertEquals(0x10000 - 7, midlet.lookupValue(5001));
    assertEquals(-1, midlet.lookupValue(6));

    Image last = midlet.loadImage(184);
    // Item 184 loads as a full-screen image, 176 by 192.
    assertEquals(176, last.getWidth());
    assertEquals(192, last.getHeight());
    assertEquals(0x787878, Phone.pixel(last, 100, 100));
    assertNull(MainMidlet.readData(99));
  }

  @Test
  public void addEntryKeepsTheHighestLevelsFirstAndAtMostFive()
  {
    midlet.resetEntries();
    for (int level = 1; level <= 6; level++)
      assertTrue(midlet.addEntry(level, "L" + level));
    // With five entries all at level 2 or above, level 1 is refused.
    assertFalse("lower than all of a full table", midlet.addEntry(1, "Low"));
    // A tie goes after the entries already holding that level and pushes the lowest one out: L2
    // goes, leaving L6, L5, L4, Tie, L3.
    assertTrue(midlet.addEntry(4, "Tie"));

    assertEquals(5, midlet.entryCount);
    assertArrayEquals(new String[] { "L6", "L5", "L4", "Tie", "L3" }, midlet.entryNames);
    assertArrayEquals(new int[] { 6, 5, 4, 4, 3 }, midlet.entryScores);
  }

  @Test
  public void theNameBoxRefusesAShortNameAndCancelAddsNothing() throws Exception
  {
    midlet.resetEntries();
    // Starts as true, so only a false from tryUnlock can clear it; tryUnlock runs on its own
    // thread because it waits until the name box is closed.
    boolean[] added = { true };
    Thread finish = new Thread(() -> added[0] = midlet.tryUnlock(3));
    finish.start();

    Phone.until("the name box shows", () -> Phone.current() instanceof TextBox);
    ((TextBox) Phone.current()).setString("a-b!");
    // The name "a-b!" is refused with string 23 as an Info alert, and dismissing it returns to the
    // name box.
    Phone.command(midlet.confirmCommand);
    Phone.until("an alert shows", () -> Phone.current() instanceof Alert);
    Alert alert = (Alert) Phone.current();
    assertEquals("Info", alert.getTitle());
    assertEquals(midlet.getString(23), alert.getString());
    Phone.command(Alert.DISMISS_COMMAND);
    Phone.until("the name box is back", () -> Phone.current() instanceof TextBox);

    Phone.command(midlet.cancelCommand);
    Phone.until("the name box closes", () -> !finish.isAlive());
    assertFalse(finish.isAlive() || added[0]);
    assertEquals(0, midlet.entryCount);
  }

  @Test
  public void loadStateFallsBackToAnEmptyTableWhenTheNewestRecordDoesNotReadCleanly() throws Exception
  {
    midlet.resetEntries();
    midlet.addEntry(2, "Ann");
    midlet.saveState();
    midlet.loadState();
    assertEquals(1, midlet.entryCount);

    RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
    // A 3-byte record added after the saved one becomes the newest, and it cannot be read as a
    // table.
    store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
    store.closeRecordStore();
    midlet.loadState();
    assertEquals(0, midlet.entryCount);
  }
}
