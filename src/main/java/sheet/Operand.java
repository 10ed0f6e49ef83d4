/*
 * A value used in formula evaluation: empty, text, an int number, or a name such as a cell
 * reference or function name. The static accessors accept a null operand and treat it like an
 * empty one, giving 0 or "". Wrong-type access throws NumberFormatException, which is an
 * IllegalArgumentException, so it surfaces as the cell's error text.
 */
package sheet;

/**
 * Operand type
 */
class Operand {
  private static final byte EMPTY = 0;
  private static final byte TEXT = 1;
  private static final byte NUMBER = 2;
  private static final byte NAME = 3;
  private byte type;
  private String text;
  private int number;

  Operand(int data) {
    number = data;
    type = NUMBER;
    text = String.valueOf(data);
  }

  /**
   * Parses a raw token: "\"ab\"" gives the text ab, "12" gives the number 12, "A1" gives a name,
   * and "" gives an empty operand.
   */
  Operand(String data) {
    int len = data.length();
    if (len == 0) {
      text = "";
      type = EMPTY;
    } else if (data.charAt(0) == '"' && data.charAt(len - 1) == '"') {
      text = data.substring(1, len - 1);
      type = TEXT;
    } else {
      text = data;
      try {
        number = Integer.parseInt(text);
        type = NUMBER;
      } catch (NumberFormatException e) {
        type = NAME;
      }
    }
  }

  /**
   * Never yields a name or strips quotes. With canBeNumber false, any non-empty string stays text.
   */
  Operand(String data, boolean canBeNumber) {
    if (data.length() == 0) {
      text = data;
      type = EMPTY;
    } else {
      text = data;
      if (canBeNumber) {
        // can be either text or number
        try {
          number = Integer.parseInt(text);
          type = NUMBER;
        } catch (NumberFormatException e) {
          type = TEXT;
        }
      } else type = TEXT;
    }
  }

  static final boolean isNumber(Operand op) {
    // null and empty operands count as numbers, so a blank reference acts as 0 in arithmetic.
    return op == null || op.type == EMPTY || op.type == NUMBER;
  }

  static final boolean isName(Operand op) {
    return op != null && op.type == NAME;
  }

  static final int getNumber(Operand op) throws NumberFormatException {
    if (op == null) return 0;
    switch (op.type) {
      case EMPTY:
        return 0;
      case NUMBER:
        return op.number;
      default:
        throw new NumberFormatException("Not a number: '" + op.text + "'");
    }
  }

  static final String getText(Operand op) throws NumberFormatException {
    if (op == null) return "";
    // Empty and number operands return their text; only names are rejected.
    if (op.type != NAME) return op.text;
    throw new NumberFormatException("Not a text: '" + op.text + "'");
  }

  static final String getName(Operand op) throws NumberFormatException {
    if (op == null) throw new NumberFormatException("No data");
    if (op.type == NAME) return op.text;
    throw new NumberFormatException("Not a name: '" + op.text + "'");
  }
}
