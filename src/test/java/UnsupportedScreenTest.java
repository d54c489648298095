/*
 * Starts the MIDlet on a resizable 240 by 320 device, a screen size the game refuses. It checks
 * that a notice form shows, with no menu list made and the game screen's firstStart still set. Its
 * Exit command must end the MIDlet and save the "cfg" setting, just as the menu's Exit does.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UnsupportedScreenTest
{
  @Test
  public void aScreenOfAnotherSizeGetsTheNotSupportedFormWhoseExitEndsTheMidlet() throws Exception
  {
    MainMidlet midlet = Phone.start("--resizableDevice", "240", "320");
    Phone.until("a form shows", () -> Phone.current() instanceof Form);

    Form form = (Form) Phone.current();
    assertEquals("Notice", form.getTitle());
    assertEquals("Sorry, this device is not supported.", ((StringItem) form.get(0)).getText());
    assertNull(midlet.menuList);
    assertEquals(true, midlet.getGameScreen().firstStart);

    assertEquals("Exit", midlet.backCommand.getLabel());
    Phone.command(midlet.backCommand);
    Phone.until("the MIDlet has ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    midlet.settings.clear();
    midlet.loadState();
    assertEquals("111", midlet.getSetting("cfg"));
  }
}
