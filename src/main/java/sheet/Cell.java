/*
 * Holds one spreadsheet cell: its formula text, background and alignment indexes, computed result
 * or error message, and an image rendered from them. Edits arrive through edit, appendChar and
 * paste; each change calls parent.notifyChanged() and then parent.calculate(). calculate evaluates
 * a formula that starts with '=' through a new CellCalc driven by the shared Calculate callback,
 * which resolves cell names through parent. render then redraws the image that paint copies onto
 * the table. parent is static, so every cell, and Calculate, use the container passed to the most
 * recently constructed cell.
 */
package sheet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * What cell of spreadsheet does
 */
final class Cell {
  /**
   * Labels indexed by the BG_* constants below.
   */
  static final String[] colors = {"White", "Light Gray", "Black"};
  static final int BG_WHITE = 0;
  static final int BG_LGRAY = 1;
  static final int BG_BLACK = 2;
  /**
   * Labels indexed by the AL_* constants below.
   */
  static final String[] aligns = {"Default", "Right", "Center", "Left"};
  static final int AL_DEFAULT = 0;
  static final int AL_RIGHT = 1;
  static final int AL_CENTER = 2;
  static final int AL_LEFT = 3;
  /**
   * Shared by all cells and by Calculate for name lookups; each constructor overwrites it.
   */
  private static CellContainer parent;
  /**
   * Cell serialization format (version 1), 4 + formula length bytes
   *   byte  column
   *   byte  row
   *   byte  colorIdx
   *   byte  alignIdx
   *   x     formula
   */
  private static class Calculate implements Calculator {
    /**
     * The alert has no timeout, so it stays up until the user dismisses it; the display then
     * returns to back.
     */
    public void showHelp(Displayable back, Display disp) {
      Alert scr = new Alert("Formula help", "To enter a formula, start with '=' sign.\n" +
          "Cell reference: A1/a1..Z99/z99\n" +
          "Math operators: +, -, *, /, ()\n" +
          "Force textual value: ', or embrace with \"\"\n" +
          "Built-in functions (case-insensitive):\n" +
          "  abs(x)\n  sum(a, b, ...)\n  str(n)->string\n  num(s)->number",
          null, null);
      scr.setTimeout(Alert.FOREVER);
      disp.setCurrent(scr, back);
    }

    /**
     * Replaces a NAME operand with the referenced cell's result; other operands pass through
     * unchanged. A referenced cell that has an error raises a message. A cell that is not yet
     * calculated raises an exception with no message, which Cell.calculate turns into
     * calculated=false with a null errMsg, so a later pass can retry. A name with no matching cell
     * becomes null, which Operand reads as 0 or "".
     */
    private Operand checkOperand(Operand arg) throws IllegalArgumentException {
      if (Operand.isName(arg)) {
        Cell c = parent.getByName(Operand.getName(arg));
        if (c != null) {
          if (c.errMsg != null) throw new IllegalArgumentException("'" + Operand.getName(arg) + "' doesn't have a value");
          if (!c.calculated) throw new IllegalArgumentException()/* just a request of recalculation */;
          arg = c.result;
        } else arg = null; // Cell is out of the range
      }
      return arg;
    }

    public Operand oper(short operation, Operand op1, Operand op2) throws IllegalArgumentException {
      // Both operands are resolved before any operation; for a prefix operation op2 is null and
      // stays null.
      Operand res, a = checkOperand(op1), b = checkOperand(op2);
      switch (operation) {
        // OP_UNPLUS takes the default branch and returns the resolved a. CellCalc applies it to
        // its final result, which is how "=A1" yields A1's value rather than the name.
        case Operation.OP_UNMINUS:
          // getNumber throws NumberFormatException for text, and that exception is an
          // IllegalArgumentException, so its "Not a number: '...'" message becomes the cell's
          // error.
          res = new Operand(-Operand.getNumber(a));
          break;
        case Operation.OP_PLUS:
          // Two numbers add. Otherwise both sides are concatenated as text, e.g. 2 + "x" gives
          // "2x". null and empty operands count as numbers, so 2 + an empty cell gives 2.
          if (Operand.isNumber(a) && Operand.isNumber(b))
            res = new Operand(Operand.getNumber(a) + Operand.getNumber(b));
          else
            res = new Operand(Operand.getText(a) + Operand.getText(b), false);
          break;
        case Operation.OP_MINUS:
          res = new Operand(Operand.getNumber(a) - Operand.getNumber(b));
          break;
        case Operation.OP_MULT:
          res = new Operand(Operand.getNumber(a) * Operand.getNumber(b));
          break;
        case Operation.OP_DIV:
          // Integer division truncates, so 7/2 gives 3. A zero divisor raises ArithmeticException,
          // which CellCalc reports as "'/' ops are wrong".
          res = new Operand(Operand.getNumber(a) / Operand.getNumber(b));
          break;
        default:
          res = a;
      }
      return res;
    }

    /**
     * Names are matched case-insensitively. Each branch returns as soon as it succeeds; otherwise
     * it appends a reason to "name()" and the exception is thrown at the end. For example,
     * abs(1,2) fails with "abs() has 1 argument".
     */
    public Operand call(String fname, Operand[] args) throws IllegalArgumentException {
      String fnocase = fname.toLowerCase();
      StringBuffer addon = new StringBuffer("()");
      if (fnocase.equals("abs")) {
        if (args.length == 1) return new Operand(Math.abs(Operand.getNumber(checkOperand(args[0]))));
        addon.append(" has 1 argument");
      } else if (fnocase.equals("str")) {
        if (args.length == 1) return new Operand(Operand.getText(checkOperand(args[0])), false);
        addon.append(" has 1 argument");
      } else if (fnocase.equals("num")) {
        if (args.length == 1) {
          // The text is parsed again with numbers allowed, so "12" gives the number 12, while "1x"
          // fails with "num(): '1x' is not a number". Empty text gives an EMPTY operand, which
          // isNumber accepts, so it is returned.
          Operand trial = new Operand(Operand.getText(checkOperand(args[0])), true);
          if (Operand.isNumber(trial)) return trial;
          addon.append(": '");
          addon.append(Operand.getText(trial));
          addon.append("' is not a number");
        } else addon.append(" has 1 argument");
      } else if (fnocase.equals("sum")) {
        // Any argument count is accepted; with no arguments the result is 0. Text arguments throw
        // from getNumber.
        int sum = 0;
        for (int i = 0; i < args.length; i++) {
          sum += Operand.getNumber(checkOperand(args[i]));
        }
        return new Operand(sum);
      } else addon.append(" doesn't exist");
      throw new IllegalArgumentException(fname + addon.toString());
    }
  }

  /**
   * One callback instance serves every cell; it holds no state of its own.
   */
  private static Calculate calc = new Calculate();
  private byte column;
  private byte row;
  /**
   * Holds a BG_* index and is stored as a single byte when serialized.
   */
  private short colorIdx = BG_WHITE;
  private short alignIdx = AL_DEFAULT;
  private String formula;
  /**
   * null when there is no formula, when the cell is uncalculated, or when evaluation failed.
   */
  private Operand result;
  /**
   * false from notCalculated or deserialize until calculate succeeds; other cells referring to
   * this one wait while it is false.
   */
  private boolean calculated;
  /**
   * When set, it is shown in place of the result.
   */
  private String errMsg;
  /**
   * null when isData() is false; paint then draws nothing.
   */
  private Image image;

  /**
   * An empty cell has nothing to compute, so it starts calculated, and render leaves image null.
   */
  public Cell(CellContainer cont, byte ccol, byte crow) {
    parent = cont;
    column = ccol;
    row = crow;
    calculated = true;
    render();
  }

  /**
   * A cell with only a non-white background still counts as data, so it is rendered and
   * serialized.
   */
  public boolean isData() {
    return colorIdx != BG_WHITE || formula != null;
  }

  public byte getRow() {
    return row;
  }

  public byte getColumn() {
    return column;
  }

  public void setColor(short color) {
    if (colorIdx != color) {
      colorIdx = color;
      parent.notifyChanged();
      render();
    }
  }

  public void setAlign(short align) {
    if (alignIdx != align) {
      alignIdx = align;
      parent.notifyChanged();
      render();
    }
  }

  public void render() {
    if (isData()) {
      int cellWidth = parent.getColumnWidth(column);
      int cellHeight = parent.getRowHeight(row);
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Puts the text at the bottom of the cell, e.g. a 20-pixel row with a 14-pixel font gives y
      // = 6.
      int h = (cellHeight - font.getHeight());
      int y;
      int dx = 1;
      // Priority: the error message, then the result's text, then nothing.
      String text = errMsg == null ? (result == null ? "" : Operand.getText(result)) : errMsg;
      int slen = font.stringWidth(text);
      if (slen > 0) {
        // Three pixels are reserved, and slen is clamped to wid so dx never goes negative. For
        // example, in a 40-pixel cell, 20-pixel text aligned right gets dx = 37 - 20 = 17.
        int wid = cellWidth - 3;
        int align = alignIdx;
        if (slen > wid) slen = wid;
        if (align == AL_DEFAULT) {
          // By default numbers align right and text aligns left; a cell with no result aligns
          // left.
          align = result != null && Operand.isNumber(result) ? AL_RIGHT : AL_LEFT;
        }
        switch (align) {
          case AL_RIGHT:
            dx = wid - slen;
            break;
          case AL_CENTER:
            dx = (wid - slen) / 2;
            break;
          case AL_LEFT:
            dx = 1;
            break;
        }
      }
      image = Image.createImage(cellWidth, cellHeight);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.setFont(font);
      switch (colorIdx) {
        case BG_LGRAY:
          // Is 1 for even widths and shifts the right-hand diagonals one pixel, so the two sets of
          // lines meet on the same grid.
          int even = 1 - (cellWidth % 2);
          // Diagonal lines
          for (y = 1; y < cellHeight; y += 2) {
            g.drawLine(0, y, cellHeight - y - 1, cellHeight - 1);
            g.drawLine(cellWidth - 1, y - even, cellWidth - 1 - y + even, 0);
          }
          for (y = 1; y <= cellWidth - cellHeight; y += 2) {
            g.drawLine(y, 0, y + cellHeight - 1, cellHeight - 1);
          }
          // A white copy one pixel down and right sits under the black text drawn after the
          // switch, keeping it readable over the hatching.
          g.setColor(0xffffff);
          g.drawString(text, dx + 1, h + 1, Graphics.TOP | Graphics.LEFT);
          g.setColor(0);
          break;
        case BG_BLACK:
          // The background is filled, then the text is drawn in white by the shared drawString
          // after the switch.
          g.fillRect(0, 0, cellWidth, cellHeight);
          g.setColor(0xffffff);
      }
      g.drawString(text, dx, h, Graphics.TOP | Graphics.LEFT);
    } else image = null;
  }

  public int paint(Graphics g, int left, int top) {
    if (image != null) g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
    // Returns a colour that contrasts with the cell background: white on black cells, black
    // otherwise.
    return colorIdx == BG_BLACK ? 0xffffff : 0x000000;
  }

  public String getName() {
    // Column 0 maps to 'A' and rows count from 1, so column 2, row 9 is "C10".
    char col = (char) ('A' + column);
    return new StringBuffer().append(col).append(row + 1).toString();
  }

  /**
   * Returns an empty string when the cell has no formula.
   */
  public String getDetails() {
    StringBuffer str = new StringBuffer();
    if (formula != null) {
      str.append("Formula: "); str.append(formula); str.append("\n");
      if (errMsg != null) {
        str.append("Error: "); str.append(errMsg);
      } else if (result != null) {
        str.append("Result: "); str.append(Operand.getText(result));
      } else str.append("No result");
    }
    return str.toString();
  }

  /**
   * Notify itself that it's not calculated
   */
  public void notCalculated() {
    // Clearing the result makes dependants wait and keeps a stale value out of view until
    // calculate runs.
    result = null;
    calculated = false;
  }

  public boolean isCalculated() {
    return calculated;
  }

  /**
   * Copies the formula, colour and alignment but keeps this cell's own position; the result comes
   * from the container's recalculation.
   */
  public void paste(Cell cell) {
    if (cell != null) {
      formula = cell.formula;
      colorIdx = cell.colorIdx;
      alignIdx = cell.alignIdx;
      parent.notifyChanged();
      parent.calculate();
    }
  }

  /**
   * Returns true if all data has been calculated
   */
  public boolean calculate() {
    // Starts as calculated; only an IllegalArgumentException clears it. So false means either a
    // real error (errMsg set) or a retry request from checkOperand (errMsg null).
    calculated = true;
    errMsg = null;
    if (formula != null) {
      // A fresh parser is used for each evaluation because CellCalc keeps its stacks and position
      // as fields.
      CellCalc parser = new CellCalc(calc);
      char fchar = formula.charAt(0);
      // A lone "=" is not treated as a formula; it falls through to the default branch and becomes
      // the text "=".
      if (fchar == '=' && formula.length() > 1) {
        try {
          // Parsing starts at index 1 to skip the '='.
          result = parser.calculate(formula, (short) 1, (short) formula.length());
        } catch (IllegalArgumentException e) {
          calculated = false;
          result = null;
          errMsg = e.getMessage();
        }
      } else if (fchar == '\'') result = new Operand(formula.substring(1), false); //' use only text, even if it can be number
      else result = new Operand(formula, true); // default
    }
    render();
    return calculated;
  }

  /**
   * Edits the current value
   */
  public void edit(final String def_str, final Backable back, final Display disp) {
    // With def_str null the box starts from the current formula; otherwise it starts from def_str,
    // and a leading digit switches it to numeric input.
    int mode = TextField.ANY;
    String def_str_use;
    if (def_str == null) def_str_use = formula;
    else {
      def_str_use = def_str;
      if (def_str_use.length() > 0 && Character.isDigit(def_str_use.charAt(0)))
        mode = TextField.NUMERIC;
    }
    String name = getName();
    final Command okCommand = new Command("Ok", Command.OK, 0);
    final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    final Command helpCommand = new Command("Help", Command.HELP, 0);
    // The box holds at most 50 characters.
    final TextBox ed = new TextBox(name, def_str_use, 50, mode);
    ed.setCommandListener(new CommandListener() {
      public void commandAction(Command cmd, Displayable obj) {
        TextBox me = (TextBox) obj;
        // The help alert returns to this same box, so nothing typed is lost.
        if (cmd == helpCommand) calc.showHelp(me, disp);
        else {
          if (cmd == okCommand) {
            // Only a changed text counts as a change; no formula and an empty entry are the same.
            if (!me.getString().equals(formula == null ? "" : formula)) {
              formula = me.getString();
              if (formula.length() == 0) formula = null;
              parent.notifyChanged();
            }
            // On OK, the old error is dropped and the whole container recalculates even if the
            // text did not change; Cancel skips straight to back.show().
            errMsg = null;
            parent.calculate();
          }
          back.show();
        }
      }
    });
    ed.addCommand(okCommand);
    ed.addCommand(cancelCommand);
    ed.addCommand(helpCommand);
    disp.setCurrent(ed);
  }

  /**
   * Appends a character to the end of the formula, '\b' removes the last one
   *
   * @param fromStart true if the formula is started anew with this character
   * @return true if it's not empty
   */
  public boolean appendChar(char ch, boolean fromStart) {
    // A backspace on an empty cell leaves it empty.
    if (ch == '\b') {
      // Deleting from a one-character formula, e.g. "=", leaves null, so the cell becomes empty.
      int len = formula == null ? 0 : formula.length();
      if (len > 1) formula = formula.substring(0, len - 1);
      else formula = null;
    } else if (fromStart || formula == null) formula = String.valueOf(ch);
    else formula = formula + ch;
    parent.notifyChanged();
    parent.calculate();
    return formula != null && formula.length() != 0;
  }

  public byte[] serialize(int version) {
    byte[] data;
    if (isData() && version == 1) {
      // Uses the platform default encoding, the same one deserialize's new String uses; a
      // colour-only cell gets an empty formula.
      byte[] formb = (formula == null ? new byte[0] : formula.getBytes());
      data = new byte[4 + formb.length];
      data[0] = column;
      data[1] = row;
      // The BG_* and AL_* values fit in a byte.
      data[2] = (byte) colorIdx;
      data[3] = (byte) alignIdx;
      System.arraycopy(formb, 0, data, 4, formb.length);
    } else data = null;
    return data;
  }

  /**
   * Expects at least the 4-byte header. The constructor sets parent and renders an empty image;
   * the fields are then filled and calculated is set to false, so the cell shows nothing until
   * calculate runs.
   */
  public static Cell deserialize(byte[] data, CellContainer cont, int version) {
    Cell cell;
    if (version == 1 && data != null) {
      cell = new Cell(cont, data[0], data[1]);
      cell.colorIdx = data[2];
      cell.alignIdx = data[3];
      cell.formula = new String(data, 4, data.length - 4);
      // A 4-byte record from a colour-only cell restores no formula.
      if (cell.formula.length() == 0) cell.formula = null;
      cell.calculated = false;
    } else cell = null;
    return cell;
  }
}
