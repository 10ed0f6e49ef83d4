package sheet;

/**
 * Lets SheetShow end the application without depending on the MIDlet class.
 */
interface Quitable {
	// quits the application
	void quit();
}
