package sheet;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Plays the device's part for one run of the MIDlet sheet.Sheet in MicroEmulator with no window:
 * key presses and commands go to the current screen, as the emulator delivers them.
 */
class Host {
  /**
   * Negative codes, so they never meet the character codes that key() receives for digits, '*' and
   * '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  static {
    // Runs once for every Host in the test run: a device with no window, J2SE fonts and input, and
    // resources from the test class path.
    EmulatorContext context = new EmulatorContext() {
      private DisplayComponent displayComponent = new NoUiDisplayComponent();
      private InputMethod inputMethod = new J2SEInputMethod();
      private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
        return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fontManager;
      }

      public InputStream getResourceAsStream(String name) {
        return Host.class.getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    };
    // With "--rms memory" the record stores live in memory, so stores saved by one test are still
    // there for later tests in the same run.
    new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
  }

  final Sheet midlet;
  final DisplayAccess access;

  Host() throws Exception {
    // Each Host gets a fresh context on the calling thread before its MIDlet is made, so no MIDlet
    // is shared between tests.
    MIDletBridge.setThreadMIDletContext(new MIDletContext());
    midlet = new Sheet();
    MIDletBridge.getMIDletAccess(midlet).startApp();
    access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    // Lets the screen that startApp set up be shown before the first check.
    sync();
  }

  /** Waits until the event thread has worked through what is queued, and what that queued. */
  void sync() throws InterruptedException {
    Display display = access.getDisplay();
    // Each round waits behind everything queued so far, and work queued by that work lands behind
    // the marker for the next round. Eight rounds bound the chain. Stops once the MIDlet is
    // destroyed and its context is gone.
    for (int i = 0; i < 8 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
      final Object done = new Object();
      // The lock is held before queueing, so notify cannot run before wait has started and be
      // lost.
      synchronized (done) {
        display.callSerially(new Runnable() {
          public void run() {
            synchronized (done) {
              done.notify();
            }
          }
        });
        // A stuck event thread costs five seconds a round instead of hanging the test.
        done.wait(5000);
      }
    }
  }

  Displayable current() {
    return access.getCurrent();
  }

  void key(int code) throws InterruptedException {
    // Press and release both, since a screen may act on either.
    access.keyPressed(code);
    access.keyReleased(code);
    sync();
  }

  void keys(String typed) throws InterruptedException {
    // Each character is sent as its own code, e.g. "12" as '1' then '2'.
    for (int i = 0; i < typed.length(); i++) key(typed.charAt(i));
  }

  /** Runs the current screen's command of that label, as its soft key does. */
  void command(String label) throws InterruptedException {
    // The screen is taken at call time and the command goes straight to its listener, with no soft
    // key mapping.
    access.commandAction(commandOf(label), current());
    sync();
  }

  /** Runs the command as command does, and the device draws the screen it shows once more. */
  void commandRedrawn(String label) throws InterruptedException {
    final Command c = commandOf(label);
    // Taken before the command changes the screen; the repaint uses this old screen's size.
    final Displayable on = current();
    // On the event thread, so the command and the repaint it queues run in order with the screen
    // change.
    access.getDisplay().callSerially(new Runnable() {
      public void run() {
        access.commandAction(c, on);
        // Queued behind the new screen's showing, so this drawing comes before its first repaint.
        access.getDisplay().callSerially(new Runnable() {
          public void run() {
            DeviceFactory.getDevice().getDeviceDisplay().repaint(0, 0, on.getWidth(), on.getHeight());
          }
        });
      }
    });
    sync();
  }

  Command commandOf(String label) {
    Vector commands = access.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label)) return c;
    }
    // Labels must match exactly, case included; the first match wins.
    throw new AssertionError("no command " + label + " on " + current());
  }

  /** Selects the entry of the current list, as FIRE on it does. */
  void choose(String entry) throws InterruptedException {
    List list = (List) current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        // The selection is set before SELECT_COMMAND, so the handler reads this entry.
        list.setSelectedIndex(i, true);
        access.commandAction(List.SELECT_COMMAND, list);
        sync();
        return;
      }
    }
    throw new AssertionError("no entry " + entry + " in " + list.getTitle());
  }

  void menu(String command, String entry) throws InterruptedException {
    command(command);
    choose(entry);
  }

  /** Fills the current text box and confirms it. */
  void type(String text) throws InterruptedException {
    ((TextBox) current()).setString(text);
    // The text box's command is "Ok"; alerts in the tests use "OK".
    command("Ok");
  }

  /** '#' opens the formula editor on the cursor's cell. */
  void enter(String formula) throws InterruptedException {
    key('#');
    type(formula);
  }

  /** Moves the cursor to the named cell with the arrow keys, then enters the formula there. */
  void put(String name, String formula) throws InterruptedException {
    Table t = table();
    // "b3" gives column 1 and row 2. Only one letter is read for the column, and rows start at 1.
    int column = Character.toUpperCase(name.charAt(0)) - 'A', row = Integer.parseInt(name.substring(1)) - 1;
    while (t.getCurrentColumn() < column) key(RIGHT);
    while (t.getCurrentColumn() > column) key(LEFT);
    while (t.getCurrentRow() < row) key(DOWN);
    while (t.getCurrentRow() > row) key(UP);
    enter(formula);
  }

  String commands() {
    StringBuffer labels = new StringBuffer();
    Vector commands = access.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      labels.append(i == 0 ? "" : ", ").append(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
    }
    return labels.toString();
  }

  Table table() {
    // Private fields of the MIDlet and its sheet screen, read by reflection.
    return (Table) field(field(midlet, "sheetShow"), "data");
  }

  /** The last line of the cell's details, its result or error; null for a cell never made. */
  String cell(String name) {
    Cell c = table().getByName(name);
    if (c == null) return null;
    String details = c.getDetails();
    // "Formula: =2*3\nResult: 6" gives "Result: 6". With no newline, lastIndexOf is -1 and the
    // whole text is returned.
    return details.substring(details.lastIndexOf('\n') + 1);
  }

  /** Whether the left quarter of the cell as drawn holds any dark pixel. */
  boolean inkLeft(String name) {
    Image image = (Image) field(table().getByName(name), "image");
    // An image 40 wide gives 10 columns checked across its full height.
    int width = image.getWidth() / 4;
    int[] rgb = new int[width * image.getHeight()];
    image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());
    // Only the low, blue byte is tested; under 0x80 counts as dark.
    for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xff) < 0x80) return true;
    return false;
  }

  static Object field(Object of, String name) {
    try {
      // Looks only at fields declared on the object's own class. Any failure becomes an
      // AssertionError, so the test fails.
      Field f = of.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(of);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
