/*
 * Lets a cell find other cells by name, read its row and column size in pixels, report changes,
 * and request recalculation.
 */
package sheet;

/**
 * The interface for cell container
 */
interface CellContainer {
  public Cell getByName(String name) throws IllegalArgumentException;

  public short getRowHeight(int row);

  public short getColumnWidth(int column);

  public void notifyChanged();

  public void calculate();
}
