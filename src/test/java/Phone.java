import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

import static org.junit.Assert.fail;

// Test helper: starts MainMidlet in headless MicroEmulator and plays it with the key codes
// and commands that the emulated device sends.
public class Phone
{
  /**
   * Key codes of the emulated device, negative as MicroEmulator sends them; MENU is the left soft
   * key.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6;

  public interface Check
  {
    boolean ok() throws Exception;
  }

  public static MainMidlet start(String... options) throws Exception
  {
    // Five fixed arguments, the options, then the MIDlet class name: options.length + 6 slots.
    String[] args = new String[options.length + 6];
    args[0] = "--headless";
    args[1] = "--usesystemclassloader";
    args[2] = "--rms";
    // Records are kept in memory rather than on disk.
    args[3] = "memory";
    args[4] = "--quiet";
    System.arraycopy(options, 0, args, 5, options.length);
    args[args.length - 1] = "MainMidlet";
    Main.main(args);
    until("MainMidlet shows a screen", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet && current() != null);
    return (MainMidlet) MIDletBridge.getCurrentMIDlet();
  }

  public static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current()
  {
    return display().getCurrent();
  }

  public static void press(int keyCode)
  {
    DisplayAccess device = display();
    // Press and release, as the device's key sends both.
    device.keyPressed(keyCode);
    device.keyReleased(keyCode);
  }

  // Presses the command's soft key on the current screen.
  public static void command(javax.microedition.lcdui.Command c)
  {
    display().commandAction(c, current());
  }

  // Opens the menu with the left soft key, once the game screen shows.
  public static List menu() throws Exception
  {
    until("the game screen shows", () -> current() instanceof Canvas);
    press(MENU);
    until("the menu shows", () -> current() instanceof List);
    return (List) current();
  }

  // Opens the menu unless it shows, moves its selection down to the item and selects it.
  public static void choose(String item) throws Exception
  {
    List list = current() instanceof List ? (List) current() : menu();
    int i = 0;
    // An item that is not in the list makes getString throw once the index runs past the end.
    while (!list.getString(i).equals(item))
    {
      press(DOWN);
      i++;
    }
    final int index = i;
    // Fire is pressed only once the DOWN presses have moved the selection, so it picks the right
    // item.
    until("'" + item + "' is selected", () -> list.getSelectedIndex() == index);
    press(FIRE);
  }

  // RGB of one pixel of the image, as it was last drawn.
  public static int pixel(javax.microedition.lcdui.Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off, so results compare with plain 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }

  public static void until(String what, Check check) throws Exception
  {
    // Polls every 10 ms and fails after 30 s, naming the screen then showing.
    long end = System.currentTimeMillis() + 30000;
    while (!check.ok())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting until " + what + "; showing " + current() + " of " + MIDletBridge.getCurrentMIDlet());
      Thread.sleep(10);
    }
  }
}
