/*
 * Drives the Sheet MIDlet end to end through Host, one fresh Host per test, checking the shown
 * screen, its commands, cell results and stored records after each run of key presses and menu
 * choices. Every Host call waits on the display's event queue before returning, so each assertion
 * sees the screen left by the previous step. Record stores live in the emulator's in-memory
 * storage, set up once when Host is loaded, so stores saved by one test can still be there in
 * another.
 */
package sheet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sheet.Host.DOWN;
import static sheet.Host.FIRE;
import static sheet.Host.LEFT;
import static sheet.Host.RIGHT;
import static sheet.Host.UP;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of ../shared/JOBS.md, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {

  @Test
  public void startShowsTheEmptySheetWithItsCommands() throws Exception {
    Host h = new Host();
    assertTrue(h.current() instanceof SheetShow);
    assertEquals("Cell Data, Cell Format, Recalculate, File, Cancel, Help", h.commands());
    assertNull(h.cell("A1"));
    assertNull(h.cell("J9"));
    try {
      // K would be the eleventh column, past A to J, so the lookup throws instead of returning
      // null as it does for an empty cell in range such as J9.
      h.table().getByName("K1");
      fail("a sheet of 10 columns");
    } catch (IllegalArgumentException e) {
    }
    assertFalse(h.table().isChanged());
  }

  @Test
  public void arrowsMoveTheCursorAndScrollAtTheLastVisibleCell() throws Exception {
    Host h = new Host();
    Table t = h.table();
    // At A1 both moves are refused, so the cursor stays at column 0, row 0.
    h.key(UP);
    h.key(LEFT);
    assertEquals(0, t.getCurrentColumn());
    assertEquals(0, t.getCurrentRow());
    // tblRight, read by reflection, is the index of the last visible column; starting at column 0,
    // lastVisible - 1 presses stop just before it with no scrolling, e.g. 3 presses to column 3
    // when tblRight is 4.
    int lastVisible = ((Short) Host.field(t, "tblRight")).intValue();
    for (int i = 1; i < lastVisible; i++) h.key(RIGHT);
    assertEquals(0, ((Short) Host.field(t, "tblLeft")).intValue());
    // Stepping onto that column shifts the view by one, so tblLeft becomes 1.
    h.key(RIGHT);
    assertEquals(lastVisible, t.getCurrentColumn());
    assertEquals(1, ((Short) Host.field(t, "tblLeft")).intValue());
    // Ten more presses from column lastVisible cannot pass column 9, and nine DOWN presses stop at
    // row 8, scrolling tblTop to 1.
    for (int i = 0; i < 10; i++) h.key(RIGHT);
    assertEquals(9, t.getCurrentColumn());
    for (int i = 0; i < 9; i++) h.key(DOWN);
    assertEquals(8, t.getCurrentRow());
    assertEquals(1, ((Short) Host.field(t, "tblTop")).intValue());
  }

  @Test
  public void digitsTypeAValueAndStarDeletesWhileTyping() throws Exception {
    Host h = new Host();
    // Digits typed on the sheet go into A1, and '*' while typing drops the last one, so "123"
    // becomes 12.
    h.keys("123*");
    assertEquals("Result: 12", h.cell("A1"));
    // A typed number leaves the left quarter of the cell without ink.
    assertFalse(h.inkLeft("A1"));
    // Leaving the cell and coming back ends the typing, so "5" replaces 12 instead of making 125.
    h.key(RIGHT);
    h.key(LEFT);
    h.keys("5");
    assertEquals("Result: 5", h.cell("A1"));
    assertTrue(h.table().isChanged());
  }

  @Test
  public void formulaEditorOpensStoresClearsAndCancels() throws Exception {
    Host h = new Host();
    // The editor opens on A1 with "=" filled in while the cursor already sits one row below; UP
    // later returns to A1.
    h.key('*');
    TextBox editor = (TextBox) h.current();
    assertEquals("A1", editor.getTitle());
    assertEquals("=", editor.getString());
    assertEquals(1, h.table().getCurrentRow());
    h.command("Help");
    assertEquals("Formula help", ((Alert) h.current()).getTitle());
    // OK on the help alert returns to the editor, which type then fills.
    h.command("OK");
    h.type("=2*3");
    assertTrue(h.current() instanceof SheetShow);
    assertEquals("Result: 6", h.cell("A1"));
    h.key(UP);
    // '#' reopens the editor with the stored formula; Cancel then throws away "=1".
    h.key('#');
    assertEquals("=2*3", ((TextBox) h.current()).getString());
    ((TextBox) h.current()).setString("=1");
    h.command("Cancel");
    assertEquals("Result: 6", h.cell("A1"));
    h.menu("Cell Data", "Edit Cell");
    // Confirming an empty formula keeps the cell, so its last details line is "" rather than null.
    h.type("");
    assertEquals("", h.cell("A1"));
  }

  @Test
  public void formulasFollowPrecedenceBracketsAndFunctionCalls() throws Exception {
    Host h = new Host();
    String[] cases = {
      "=1+2*3", "7", "=(1+2)*3", "9", "=7/2-1", "2", "=2*-3", "-6", "=+4", "4", "=-(2+3)*2", "-10",
      "=1+(2)*3", "7", "=1+abs(2)*3", "7", "=10-abs(4)/2", "8", "=2*sum(1,2)+1", "7",
      "=sum(abs(-1),2)*2", "6", "=sum(1+2, (3))", "6", "=num(\"4\"+2)", "42", "=sum(1, num(\"2\"))", "3",
    };
    // Cases alternate formula and expected result, all entered on A1 since '#' leaves the cursor
    // in place; "=7/2-1" gives 2, so division drops the fraction, and "\"4\"+2" joins to text that
    // num turns into 42.
    for (int i = 0; i < cases.length; i += 2) {
      h.enter(cases[i]);
      assertEquals(cases[i], "Result: " + cases[i + 1], h.cell("A1"));
    }
  }

  @Test
  public void fireShowsTheCellDetails() throws Exception {
    Host h = new Host();
    // FIRE on an empty cell shows a short alert instead of details.
    h.key(FIRE);
    assertEquals("This cell is empty", ((Alert) h.current()).getString());
    h.command("OK");
    h.enter("=1/0");
    h.key(FIRE);
    Alert details = (Alert) h.current();
    assertEquals("A1 details", details.getTitle());
    // Details give the formula on one line and the result or error on the next, the line Host.cell
    // reads.
    assertEquals("Formula: =1/0\nError: '/' ops are wrong", details.getString());
    h.command("OK");
    h.enter("=2*3");
    h.key(FIRE);
    assertEquals("Formula: =2*3\nResult: 6", ((Alert) h.current()).getString());
  }

  @Test
  public void cellDataClearsCopiesAndPastes() throws Exception {
    Host h = new Host();
    // The copied cell carries both its formula and its colour to B1.
    h.enter("=1+1");
    h.menu("Cell Format", "Cell Colour");
    h.choose("Black");
    h.menu("Cell Data", "Copy");
    h.key(RIGHT);
    h.menu("Cell Data", "Paste");
    assertTrue(h.current() instanceof SheetShow);
    assertEquals("Formula: =1+1\nResult: 2", h.table().getCurrentCell(false).getDetails());
    // The byte at index 2 of the serialized cell holds the background colour, as the colour test
    // also relies on.
    assertEquals(Cell.BG_BLACK, h.table().getCurrentCell(false).serialize(1)[2]);
    // Clear Cell removes the cell entirely, so B1 reads null rather than "".
    h.menu("Cell Data", "Clear Cell");
    assertNull(h.cell("B1"));
    h.menu("Cell Data", "Back to sheet");
    assertTrue(h.current() instanceof SheetShow);
  }

  @Test
  public void cellSizeScreenResizesTheCursorCell() throws Exception {
    Host h = new Host();
    Table t = h.table();
    // RIGHT and DOWN on this screen grow column A and row 1 by one each.
    short width = t.getColumnWidth(0), height = t.getRowHeight(0);
    h.menu("Cell Format", "Cell Size");
    assertTrue(h.current() instanceof CellResize);
    h.key(RIGHT);
    h.key(DOWN);
    assertEquals(width + 1, t.getColumnWidth(0));
    assertEquals(height + 1, t.getRowHeight(0));
    // width + 2 LEFT presses would go below zero, yet width stops at 1, as does height.
    for (int i = 0; i <= width + 1; i++) h.key(LEFT);
    for (int i = 0; i <= height + 1; i++) h.key(UP);
    assertEquals(1, t.getColumnWidth(0));
    assertEquals(1, t.getRowHeight(0));
    // FIRE closes the size screen.
    h.key(FIRE);
    assertTrue(h.current() instanceof SheetShow);
  }

  @Test
  public void cellColourAndAlignmentAreChosenFromTheirLists() throws Exception {
    Host h = new Host();
    h.keys("7");
    h.menu("Cell Format", "Cell Alignment");
    h.choose("Left");
    // Left alignment puts the digit's ink in the cell's left quarter.
    assertTrue(h.inkLeft("A1"));
    h.menu("Cell Format", "Cell Colour");
    h.choose("Light Gray");
    assertTrue(h.current() instanceof SheetShow);
    byte[] stored = h.table().getByName("A1").serialize(1);
    // Index 3 of the serialized cell holds the alignment.
    assertEquals(Cell.BG_LGRAY, stored[2]);
    assertEquals(Cell.AL_LEFT, stored[3]);
  }

  @Test
  public void recalculateCalculatesEveryCellAnew() throws Exception {
    Host h = new Host();
    // put moves the cursor to B1, so LEFT returns to A1 for clearing.
    h.keys("7");
    h.put("B1", "=A1");
    h.key(LEFT);
    h.menu("Cell Data", "Clear Cell");
    // Clearing A1 does not update B1 until Recalculate runs, after which B1 has no result.
    assertEquals("Result: 7", h.cell("B1"));
    h.command("Recalculate");
    assertTrue(h.current() instanceof SheetShow);
    assertEquals("No result", h.cell("B1"));
  }

  @Test
  public void saveWritesTheSheetToARecordStore() throws Exception {
    Host h = new Host();
    h.keys("42");
    h.menu("File", "Save");
    // The save box offers "noname" until a name is typed.
    assertEquals("noname", ((TextBox) h.current()).getString());
    h.type("saved");
    assertTrue(h.current() instanceof SheetShow);
    // Saving clears the changed flag.
    assertFalse(h.table().isChanged());
    RecordStore store = RecordStore.openRecordStore("saved", false);
    assertEquals(2, store.getNumRecords());
    assertEquals(1, store.getRecord(1)[0]);
    // The second record ends with the typed text "42" after four zero bytes.
    assertArrayEquals(new byte[] {0, 0, 0, 0, '4', '2'}, store.getRecord(2));
    store.closeRecordStore();
  }

  @Test
  public void openListsLoadsAndDeletesSavedSheets() throws Exception {
    // listRecordStores returns null when there are none, hence the null check; deleting everything
    // lets the test count stores from zero.
    String[] stores = RecordStore.listRecordStores();
    for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
    Host h = new Host();
    h.menu("File", "Open");
    assertEquals("No files to open", ((Alert) h.current()).getString());
    h.command("OK");
    h.put("B2", "21");
    h.menu("Cell Format", "Cell Colour");
    h.choose("Black");
    h.menu("Cell Format", "Cell Alignment");
    h.choose("Center");
    h.menu("Cell Format", "Cell Size");
    // The cursor is on B2, so RIGHT widens column B, and FIRE returns to the sheet.
    h.key(RIGHT);
    h.key(FIRE);
    h.put("A1", "=B2*2");
    // Opening builds a new Table, so the one kept here is compared field by field with the loaded
    // one.
    Table saved = h.table();
    h.menu("File", "Save");
    h.type("open me");
    h.menu("File", "New sheet");
    assertNull(h.cell("A1"));
    h.menu("File", "Open");
    h.choose("open me");
    Table loaded = h.table();
    assertEquals("open me", loaded.getName());
    assertFalse(loaded.isChanged());
    assertEquals("Result: 42", h.cell("A1"));
    assertArrayEquals(saved.getByName("B2").serialize(1), loaded.getByName("B2").serialize(1));
    for (int i = 0; i < 10; i++) assertEquals(saved.getColumnWidth(i), loaded.getColumnWidth(i));
    for (int i = 0; i < 9; i++) assertEquals(saved.getRowHeight(i), loaded.getRowHeight(i));
    h.menu("File", "Open");
    // Cancel on the file list returns to the sheet.
    h.command("Cancel");
    assertTrue(h.current() instanceof SheetShow);
    h.menu("File", "Save");
    h.type("kept");
    h.menu("File", "Open");
    // Delete removes the selected sheet, with a repaint of the list queued right after it; one of
    // the two stores is gone from both the list and storage.
    h.commandRedrawn("Delete");
    assertEquals(1, ((List) h.current()).size());
    assertEquals(1, RecordStore.listRecordStores().length);
    // Deleting the last store leaves nothing to open, and the listing returns null.
    h.command("Delete");
    assertEquals("No files to open", ((Alert) h.current()).getString());
    assertNull(RecordStore.listRecordStores());
  }

  @Test
  public void newSheetAndExitAskToSaveUnsavedChanges() throws Exception {
    Host h = new Host();
    h.keys("5");
    h.menu("File", "New sheet");
    Form question = (Form) h.current();
    // Unsaved typing makes New sheet ask first; Cancel keeps the data, No discards it.
    assertEquals("The data was modified. Save?", ((StringItem) question.get(0)).getText());
    h.command("Cancel");
    assertEquals("Result: 5", h.cell("A1"));
    h.menu("File", "New sheet");
    h.command("No");
    assertNull(h.cell("A1"));
    h.keys("6");
    h.menu("File", "New sheet");
    // Yes goes through the save box, then clears the sheet.
    h.command("Yes");
    h.type("asked");
    assertNull(h.cell("A1"));
    assertEquals(2, RecordStore.openRecordStore("asked", false).getNumRecords());
    h.keys("7");
    h.menu("File", "Exit");
    // Exit with No ends the MIDlet, so its context is gone.
    h.command("No");
    assertNull(MIDletBridge.getMIDletContext(h.midlet));

    Host unchanged = new Host();
    // Key code -12 on an unchanged sheet ends the MIDlet with no question.
    unchanged.key(-12);
    assertNull(MIDletBridge.getMIDletContext(unchanged.midlet));
  }

  @Test
  public void helpShowsTheSheetHelpAndCancelReturns() throws Exception {
    Host h = new Host();
    h.command("Help");
    Alert help = (Alert) h.current();
    assertEquals("Sheet help", help.getTitle());
    assertTrue(help.getString().startsWith("This is a small spreadsheet"));
    h.command("OK");
    assertTrue(h.current() instanceof SheetShow);
    // Cancel on the sheet itself stays on the sheet.
    h.command("Cancel");
    assertTrue(h.current() instanceof SheetShow);
  }
}
