/*
 * Spreadsheet canvas that draws a Table and turns key presses and commands into edits of the
 * current cell, format changes, recalculation and file operations on record stores. Every screen
 * is built on the static display, so show(Display, Quitable) must run before anything else.
 * Commands, their menus and menuAction share one set of menu indexes. Slow work runs behind
 * showWait's message screen, and checkModified asks about unsaved changes before a new sheet, a
 * load or an exit. Each dialog returns to the sheet through show().
 */
package sheet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class SheetShow extends Canvas implements CommandListener, Backable{

	/**
	 * Columns and rows given to each new Table in newSheet.
	 */
	private static final short TBL_WIDTH = 10;
	private static final short TBL_HEIGHT = 9;

	// Main menu items
	private static final short M_CELL_DATA = 0; // Menuitem indexes
	private static final short M_CELL_FORMAT = 1;
	private static final short M_RECALC = 2;
	private static final short M_FILE = 3;
	private static final short M_CANCEL = 4;
	private static final short M_HELP = 5;
	private static final short M_E_COLOUR = 6;
	private static final short M_E_ALIGN = 7;

	// Cell data submenu
	private static final short MCD_EDIT = 0;
	private static final short MCD_CLEAR = 1;
	private static final short MCD_COPY = 2;
	private static final short MCD_PASTE = 3;
	private static final short MCD_BACK = 4;

	// Cell format submenu
	private static final short MCF_SIZE = 0;
	private static final short MCF_COLOUR = 1;
	private static final short MCF_ALIGN = 2;
	private static final short MCF_BACK = 3;

	// File menu
	private static final short MFM_NEW = 0;
	private static final short MFM_LOAD = 1;
	private static final short MFM_SAVE = 2;
	private static final short MFM_EXIT = 3;
	private static final short MFM_BACK = 4;

	/**
	 * Each priority equals its main-menu index, which commandAction reads back with getPriority;
	 * for example "File" has priority 3, so MENUS[3] is opened.
	 */
	private static final Command[] COMMANDS = {
		new Command("Cell Data",Command.SCREEN,M_CELL_DATA),
		new Command("Cell Format",Command.SCREEN,M_CELL_FORMAT),
		new Command("Recalculate",Command.SCREEN,M_RECALC),
		new Command("File",Command.SCREEN,M_FILE),
		new Command("Cancel",Command.CANCEL,M_CANCEL),
		new Command("Help",Command.HELP,M_HELP)
	};

	/**
	 * Indexed by main-menu code; a null entry means no submenu, and commandAction then calls
	 * menuAction with opt 0, so Cancel (4) runs show() and Help (5) opens the help alert.
	 */
	private static final List[] MENUS = {
		new List("Cell Data",List.IMPLICIT,
			new String[] { "Edit Cell", "Clear Cell", "Copy", "Paste", "Back to sheet" }, null),
		new List("Cell Format",List.IMPLICIT,
			new String[] { "Cell Size", "Cell Colour", "Cell Alignment", "Back to sheet" }, null),
		null,
		new List("File",List.IMPLICIT,
			new String[] { "New sheet", "Open", "Save", "Exit", "Back to sheet" }, null),
		null,
		null
	};

	/**
	 * Listeners compare against these shared instances by identity.
	 */
	static final Command okCommand = new Command("Ok",Command.OK,1);
	static final Command cancelCommand = new Command("Cancel",Command.CANCEL,1);

	/**
	 * Captured once in the constructor and used by paint to clear the whole canvas.
	 */
	private static int appWidth,appHeight;
	static Display display;
	private static Quitable winQuit;
	private Table data;
	private Cell clipBoard;
	/**
	 * True after navigation, a menu command or a detail view; it tells appendChar that typing
	 * starts fresh, and it makes '*' open the formula editor instead of acting as backspace.
	 */
	private boolean moved;

	public SheetShow() {
		for (int i=0; i<COMMANDS.length; ++i) addCommand(COMMANDS[i]);
		appWidth = getWidth();
		appHeight = getHeight();
		data = newSheet();
		moved = true;

		// Loading these classes ahead of time; a missing class is silently ignored.
		try {
			// forces classloader to load certain classes
			Class.forName("sheet.Cell");
			Class.forName("sheet.Operation");
			Class.forName("sheet.CellCalc");
			Class.forName("sheet.CellCalc$IntegerStack");
		} catch(ClassNotFoundException e) {
		}
	}

	public void show(Display disp, Quitable toQuit) {
		winQuit = toQuit;
		display = disp;
		show();
	}

	/**
	 * Makes the sheet current and registers this canvas as its listener again; every dialog
	 * returns here.
	 */
	public void show() {
		display.setCurrent(this);
		setCommandListener(this);
	}


	protected void paint(Graphics g) {
		g.setColor(0x00ffffff);
		g.fillRect(0,0,appWidth,appHeight);
		data.paint(g, appWidth, appHeight, Table.MD_NORMAL);
	}

	/**
	 * On success the sheet reappears; an IllegalArgumentException shows its message in an error
	 * alert that leads back to the sheet.
	 */
	private void actualSave(String fname) {
		try {
			data.save(fname);
			show();
		}
		catch(IllegalArgumentException e) {
			Alert err = new Alert("File error",e.getMessage(),null,AlertType.ERROR);
			display.setCurrent(err, this);
		}
	}
	/**
	 * The sheet is recalculated only when Table.load returned a table.
	 */
	final void actualLoad(String fname) {
		try {
			data = Table.load(fname);

			if (data != null) data.calculate();

			show();
		}
		catch(IllegalArgumentException e) {
			Alert err = new Alert("File error",e.getMessage(),null,AlertType.ERROR);
			display.setCurrent(err, this);
		}

	}

	/**
	 * The action is queued from paint, so the message is drawn before the slow work blocks the
	 * event thread. Only the first paint queues it, so a repaint does not run it again.
	 */
	final void showWait(final String message,final Runnable action) {
		Canvas wait = new Canvas() {
			private boolean queued;
			protected void paint(Graphics g) {
				g.drawString(message,getWidth() / 2,getHeight()/2,Graphics.TOP | Graphics.HCENTER);
				if (!queued) display.callSerially(action);
				queued = true;
			}
		};
		display.setCurrent(wait);
	}

	/**
	 * Asks for a name of up to 32 characters, prefilled with the sheet's name; OK saves behind a
	 * wait screen, and any other command returns to the sheet.
	 */
	private void save(final Runnable action) {
		TextBox fnameEdit = new TextBox("Enter sheet name",data.getName(),32,TextField.URL);
		fnameEdit.setCommandListener(new CommandListener() {
			public void commandAction(Command cmd,Displayable obj) {
				if (cmd==okCommand) {
					final String fname = ((TextBox)obj).getString();
					showWait("Saving...",new Runnable() {
						public void run() {
							actualSave(fname);
							// Runs only once the sheet is saved; a failed save leaves the user with
							// the error and the sheet.
							if (action!=null && !data.isChanged()) action.run();
						}
					});
				} else show();
			}
		});
		fnameEdit.addCommand (okCommand);
		fnameEdit.addCommand (cancelCommand);
		display.setCurrent (fnameEdit);
	}

	/**
	 * The record store names are listed behind a wait screen; listRecordStores gives null when
	 * none exist, which leads to the "No files to open" alert and back to the sheet.
	 */
	private void load() {
		final Displayable back = this;
		showWait("Reading...",new Runnable() {
			public void run() {
				try {
					String nameList[] = RecordStore.listRecordStores();
					final Alert errAlert = new Alert("Info","No files to open",null,AlertType.ERROR);

					if (nameList != null) {
						final List list = new List("Open a sheet",List.IMPLICIT,nameList,null);
						final Command deleteCommand = new Command("Delete",Command.SCREEN,1);
						list.setCommandListener(new CommandListener() {
							public void commandAction(Command cmd,Displayable obj) {
								final List flist = (List)obj;
								// The index is read now, so the deferred load or delete uses the
								// entry selected when the command came.
								final int idx = flist.getSelectedIndex();
								if (cmd==okCommand || cmd==List.SELECT_COMMAND) {
									showWait("Loading...",new Runnable() {
										public void run() {
											actualLoad(flist.getString(idx));
										}
									});
								} else if (cmd==deleteCommand) {
									showWait("Deleting...",new Runnable() {
										public void run() {
											try {
												RecordStore.deleteRecordStore(flist.getString(idx));
												flist.delete(idx);
												// The list stays open while entries remain; removing
												// the last one shows the info alert, which returns
												// to the sheet.
												if (flist.size() > 0) display.setCurrent(flist);
												else display.setCurrent(errAlert,back);
											} catch (Exception e) {
												Alert err = new Alert("File error",e.getMessage(),null,AlertType.ERROR);
												display.setCurrent(err,flist);
											}
										}
									});
								} else show();
							}
						});
						list.addCommand (okCommand);
						list.addCommand (cancelCommand);
						list.addCommand (deleteCommand);

						display.setCurrent (list);
					} else display.setCurrent(errAlert,back);

				} catch (Exception e) {
					Alert err = new Alert("File error",e.getMessage(),null,AlertType.ERROR);
					display.setCurrent(err,back);
				}
			}
		});

	}

	/**
	 * Runs action at once when nothing changed; otherwise Yes saves first (action then runs only
	 * if the save cleared the changed flag), No discards and runs it, and Cancel returns to the
	 * sheet.
	 */
	private void checkModified(final Runnable action) {
		if (data.isChanged()) {
			final Command yesCommand = new Command("Yes",Command.SCREEN,1);
			final Command noCommand = new Command("No",Command.SCREEN,1);
			final Form wantsave = new Form("Warning");
			wantsave.append(new StringItem(null,"The data was modified. Save?"));
			wantsave.setCommandListener(new CommandListener() {
				public void commandAction(Command cmd,Displayable obj) {
					if (cmd == yesCommand) {
						save(action);
					} else {
						if (cmd==noCommand) {
							action.run();
						} else show();
					}
				}
			});
			wantsave.addCommand(yesCommand);
			wantsave.addCommand(noCommand);
			wantsave.addCommand(cancelCommand);

			display.setCurrent(wantsave);
		} else {
			action.run();
		}
	}

	/**
	 * Game actions move the cursor; any other key is handled by its raw code.
	 */
	public void keyPressed(int code) {
		int key = getGameAction(code);
		switch (key) {
			case DOWN:
				data.moveCursor(Table.DOWN);
				moved = true;
				break;
			case UP:
				data.moveCursor(Table.UP);
				moved = true;
				break;
			case LEFT:
				data.moveCursor(Table.LEFT);
				moved = true;
				break;
			case RIGHT:
				data.moveCursor(Table.RIGHT);
				moved = true;
				break;
			// getCurrentCell(false) can give null, which is reported as an empty cell.
			case FIRE:
				{
					Cell cur = data.getCurrentCell(false);
					Alert details;
					if (cur!=null) {
						details = new Alert(cur.getName()+" details",cur.getDetails(),null,null);
					} else details = new Alert("Details","This cell is empty",null,null);
					moved = true;
					details.setTimeout(Alert.FOREVER);
					display.setCurrent(details,this);
				}
				break;
			default:
				// This raw code goes through the file menu's exit path, so unsaved changes are
				// still offered for saving.
				if (code == -12) { // C.Edit
					menuAction(M_FILE, MFM_EXIT);
					moved = true;
				} else if (code == '#') {
					data.getCurrentCell(true).edit(null,this,display);
				} else if (code == '*' && moved) {
					data.getCurrentCell(true).edit("=",this,display);
					data.moveCursor(Table.DOWN);
				} else {
					// Outside the formula case '*' becomes character 8 (backspace); moved is set
					// to the negation of appendChar's result.
					if (code=='*') code = 8;
					moved = !data.getCurrentCell(true).appendChar((char)code,moved);
				}
			}

		// Repaints after every key, whether or not anything changed.
		repaint();
	}

	/**
	 * Replaces the list's listener on each call, so the shared MENUS lists are bound again on
	 * every opening; any command on the list sends the selected index as opt.
	 */
	private void setSubmenu(Displayable parent,final short menuIdx) {
		parent.setCommandListener(new CommandListener() {
			public void commandAction(Command cmd, Displayable obj) {
				final short opt = (short)((List)obj).getSelectedIndex();
				menuAction(menuIdx,opt);
			}
		});
	}

	public void commandAction(Command cmd,Displayable obj) {
		short menuIdx = (short)cmd.getPriority();
		moved = true;

		if (MENUS[menuIdx] != null) {
			setSubmenu(MENUS[menuIdx], menuIdx);
			display.setCurrent(MENUS[menuIdx]);
		} else menuAction(menuIdx,(short)0);
	}

	/**
	 * Column width is the width of "0000" in the small proportional font and row height is the
	 * font height plus 1; for example, 6-pixel digits give a width of 24. The clipboard is
	 * cleared.
	 */
	private Table newSheet() {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

		short defw = (short)font.stringWidth("0000");
		short defh = (short)(font.getHeight()+1);
		clipBoard = null;
		return new Table(TBL_WIDTH,TBL_HEIGHT,defw,defh);
	}

	public void menuAction(short menu,short opt) {
		Alert scr;

		switch (menu) {
			case M_CELL_DATA:
				switch (opt) {
					case MCD_EDIT:
						data.getCurrentCell(true).edit(null,this,display);
						break;
					case MCD_CLEAR:
						data.clearCurrentCell();
						show();
						break;
					case MCD_COPY:
						clipBoard = data.getCurrentCell(false);
						show();
						break;
					// Falls through into MCD_BACK so the sheet reappears, whether or not anything
					// was pasted.
					case MCD_PASTE:
						if (clipBoard!=null) data.getCurrentCell(true).paste(clipBoard);
					case MCD_BACK:
						show();
						break;
					default:
				}
				break;
			case M_CELL_FORMAT:
				List list;
				{
					switch (opt) {
						case MCF_SIZE:
							display.setCurrent(new CellResize(data,this));
							break;
						case MCF_COLOUR:
							// The chosen colour index comes back as opt for M_E_COLOUR and goes to
							// setColor.
							list = new List("Cell Colour",List.IMPLICIT,Cell.colors,null);
							setSubmenu(list, M_E_COLOUR);
							display.setCurrent(list);
							break;
						case MCF_ALIGN:
							list = new List("Cell Alignment",List.IMPLICIT,Cell.aligns,null);
							setSubmenu(list, M_E_ALIGN);
							display.setCurrent(list);
							break;
						case MCF_BACK:
							show();
						default:
					}
				}
				break;
			case M_RECALC:
				// Recalculation runs behind the wait screen, then the sheet is shown.
				showWait("Calculating...",new Runnable() {
					public void run() {
						data.calculate();
						show();
					}
				});
				break;
			case M_FILE:
				switch (opt) {
					case MFM_NEW:
						checkModified(new Runnable() {
							public void run() {
								data = newSheet();
								// After the old table is dropped, the garbage collector is asked
								// to run.
								System.gc();
								show();
							}
						});
						break;
					case MFM_LOAD:
						checkModified(new Runnable() {
							public void run() {
								load();
							}
						});
						break;
					case MFM_SAVE:
						// No follow-up action, so only the save runs.
						save(null);
						break;
					case MFM_EXIT:
						checkModified(new Runnable() {
							public void run() {
								// Exit goes through the Quitable given to show, here Sheet.quit.
								winQuit.quit();
							}
						});
						break;
					case MFM_BACK:
						show();
					default:
				}
				break;
			case M_CANCEL:
				show();
				break;
			case M_HELP:
				scr = new Alert("Sheet help",
						"This is a small spreadsheet application capable"+
						" of simple integer and string operations. You "+
						"can find some hints in the Formula help (accessible"+
						" from the formula editor).\n"+
						"- To enter a numeric value, simply type the number"+
						" ('*' serves as a backspace).\n"+
						"- To enter a formula, press '*' key, then the "+
						"formula editor will be opened with '=' pre-entered."+
						"\n"+
						"- To simply edit a cell formula, press '#'.\n"+
						"- Left softkey shows the full cell data.\n"+
						"---\n"+
						"AB, 2001", null, null);
				// The help alert stays until dismissed and then returns to the sheet.
				scr.setTimeout(Alert.FOREVER);
				display.setCurrent(scr,this);
				break;
			case M_E_COLOUR:
				data.getCurrentCell(true).setColor(opt);
				show();
				break;
			case M_E_ALIGN:
				// opt is the index chosen in the Cell.aligns list.
				data.getCurrentCell(true).setAlign(opt);
				show();
				break;
			default:
		}

	}

}
