/*
 * Describes one operator: its code, its kind (prefix, postfix, infix or function call), its
 * priority, and its symbol. The OP_* codes index OPNAME and the parser's operator table. find
 * chooses between entries that share a symbol by whether a prefix form is wanted.
 */
package sheet;

/**
 * Types of operations
 */
final class Operation {
  // Types of operations
  static final short OP_UNPLUS = 0;
  static final short OP_UNMINUS = 1;
  static final short OP_PLUS = 2;
  static final short OP_MINUS = 3;
  static final short OP_MULT = 4;
  static final short OP_DIV = 5;
  static final short OP_FUNC = 6;
  static final short OP_OPEN_BR = 7;
  static final short OP_CLOSE_BR = 8;
  /**
   * Indexed by OP_* code for error messages.
   */
  static final String[] OPNAME = {
    "'+'", "'-'", "'+'", "'-'", "'*'", "'/'", "func", "'('", "')'",
  };
  // Operation kinds
  static final short OT_PREFIX = 0;
  static final short OT_POSTFIX = 1;
  static final short OT_INFIX = 2;
  static final short OT_FCALL = 3;
  short oper;
  short type;
  short priority;
  char symbol;

  Operation(short oper, short type, int priority, char symbol) {
    this.oper = oper;
    this.type = type;
    this.priority = (short) priority;
    this.symbol = symbol;
  }

  static short find(Operation[] arr, char opChar, boolean fPrefix) {
    for (short i = 0; i < arr.length; i++) {
      Operation cur = arr[i];
      // != binds tighter than ^, so an entry matches when it is prefix and fPrefix is true, or
      // non-prefix and fPrefix is false. For example, '-' with fPrefix true finds OP_UNMINUS. The
      // result is -1 when no entry matches.
      if (cur.symbol == opChar && fPrefix ^ cur.type != OT_PREFIX) return i;
    }
    return -1;
  }
}
