/*
 * A full-screen canvas for resizing the table's current cell. Up and down change the row height,
 * and left and right change the column width, one pixel per key press. Each change is written to
 * the Table at once, then the screen repaints through Table.paint in MD_CELLSIZE mode. Sizes start
 * from the cell's current values and never drop below 1. FIRE, or raw key code -12, returns
 * through Backable.
 */
package sheet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class CellResize extends Canvas {

  private Table data;
  private int appWidth;
  private int appHeight;
  private int curCol;
  private int curRow;
  private short curWid;
  private short curHei;
  private Backable winBack;

  public CellResize(Table tbl, Backable back) {
    data = tbl;
    winBack = back;
    // The screen size is read once, when the canvas is created.
    appWidth = getWidth();
    appHeight = getHeight();
    curCol = data.getCurrentColumn();
    curRow = data.getCurrentRow();
    curWid = data.getColumnWidth(curCol);
    curHei = data.getRowHeight(curRow);
  }

  protected void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, appWidth, appHeight);
    data.paint(g, appWidth, appHeight, Table.MD_CELLSIZE);
  }

  protected void keyPressed(int code) {
    int key = getGameAction(code);
    switch (key) {
      case Canvas.UP:
        if (curHei > 1) {
          curHei--;
          data.setRowHeight(curRow, curHei);
        }
        break;
      case Canvas.DOWN:
        curHei++;
        data.setRowHeight(curRow, curHei);
        break;
      case Canvas.LEFT:
        if (curWid > 1) {
          curWid--;
          data.setColumnWidth(curCol, curWid);
        }
        break;
      case Canvas.RIGHT:
        curWid++;
        data.setColumnWidth(curCol, curWid);
        break;
      case Canvas.FIRE:
        winBack.show();
        return;
      default:
        // Some keys have no game action, so the raw code is checked as well.
        if (code == -12) {
          winBack.show();
          return;
        }
        break;
    }
    repaint();
  }
}
