/*
 * MIDlet entry point: on start it caches the Display and passes it, with itself as the quit
 * target, to a SheetShow canvas; quitting clears the current screen and then notifies destruction.
 */
package sheet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* Spreadsheet midlet.
 */
public class Sheet extends MIDlet implements Quitable {
	static final Portable ported = new PortedNo();
	private SheetShow sheetShow = new SheetShow();
	private static Display display;

	protected void startApp() {
		display = Display.getDisplay(this);
		sheetShow.show(display, this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}

	public void quit() {
		destroyApp(true);
	}
}
