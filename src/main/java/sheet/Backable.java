/*
 * A single show() callback, which the cell editor and the resize screen call when they finish.
 */
package sheet;

interface Backable {
  public void show();
}
