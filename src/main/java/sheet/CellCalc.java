package sheet;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Cell calculation class, implemented like a state machine with small programmable stack
 */
public final class CellCalc {
  // config
  private static final short STACK_DEPTH = 10;
  // Char classification
  private final static short SYM_DATA = 1;
  private final static short SYM_OPEN_BR = 2;
  private final static short SYM_CLOSE_BR = 3;
  private final static short SYM_DELIMITER = 4;
  private final static short SYM_OPERATION = 5;
  private final static short SYM_STRING = 6; //"
  private final static short SYM_COMMA = 7;
  // Push interface
  private final static short PUSH_NO = 0;
  private final static short PUSH_OPERATION = 1;
  private final static short PUSH_DATA = 2;
  private final static short PUSH_FUNCTION = 3;
  /**
   * Indexed by the OP_* codes, so entry order must match Operation's constants.
   */
  private final static Operation[] OPS = new Operation[]{
      //priorities are from math
      new Operation(Operation.OP_UNPLUS, Operation.OT_PREFIX, 4, '+'),
      new Operation(Operation.OP_UNMINUS, Operation.OT_PREFIX, 4, '-'),
      new Operation(Operation.OP_PLUS, Operation.OT_INFIX, 2, '+'),
      new Operation(Operation.OP_MINUS, Operation.OT_INFIX, 2, '-'),
      new Operation(Operation.OP_MULT, Operation.OT_INFIX, 3, '*'),
      new Operation(Operation.OP_DIV, Operation.OT_INFIX, 3, '/'),
      new Operation(Operation.OP_FUNC, Operation.OT_FCALL, 5, (char) 0),};
  private Calculator callBack;
  // Stacks
  private IntegerStack operations = new IntegerStack();
  private Stack operands = new Stack();
  private String expression;
  private short last_push;
  private short fargs;

  /**
   * A fast stack dedicated solution
   */
  private static class IntegerStack {
    private short[] data;
    private short top;

    public IntegerStack() {
      data = new short[STACK_DEPTH];
      top = 0;
    }

    public void clear() {
      top = 0;
    }

    public boolean isEmpty() {
      return top == 0;
    }

    public void push(short elem) throws IllegalArgumentException {
      if (top < data.length)
        data[top++] = elem;
      else throw new IllegalArgumentException("Too complex expression");
    }

    public short pop() throws EmptyStackException {
      if (top > 0) return data[--top];
      else throw new EmptyStackException();
    }
  }

  public CellCalc(Calculator calc) {
    callBack = calc;
  }

  private static short symbolType(char c) {
    switch (c) {
      case 9:
      case 10:
      case 13:
      case ' ':
        return SYM_DELIMITER;
      case '(':
        return SYM_OPEN_BR;
      case ')':
        return SYM_CLOSE_BR;
      case '+':
      case '-':
      case '*':
      case '/':
        return SYM_OPERATION;
      case '"':
        return SYM_STRING;
      case ',':
        return SYM_COMMA;
      default:
        return SYM_DATA;
    }
  }

  /**
   * Executes the top stacked operation if its priority is at least newPrior, and returns false
   * when nothing was executed.
   */
  private boolean execute(boolean leaveBracket, int newPrior) throws RuntimeException {
    // Get current operation from the operations stack
    short op;
    try {
      op = operations.pop();
    } catch (EmptyStackException e) {
      return false;
    }
    // Is it open bracket?
    if (op == Operation.OP_OPEN_BR) {
      // leaveBracket keeps "(" on the stack for operators inside brackets; a close bracket passes
      // false to remove it.
      if (leaveBracket) operations.push(op); // we're going to leave it on the operations stack
      return false;
    }
    // We compare now priority of current operation versus new priority. If new priority larger than
    // operation priority then we just return operation to stack.
    if (newPrior > OPS[op].priority) {
      operations.push(op);
      return false;
    }
    // Now execute current operation
    switch (OPS[op].type) {
      case Operation.OT_INFIX:
        try {
          Operand op2 = (Operand) operands.pop();
          Operand op1 = (Operand) operands.pop();
          operands.push(callBack.oper(op, op1, op2));
        } catch (IllegalArgumentException e) {
          throw e;
        } catch (RuntimeException e) {
          throw new IllegalArgumentException(Operation.OPNAME[op] + " ops are wrong");
        }
        break;
      case Operation.OT_FCALL:
        Operand[] args = new Operand[fargs];
        for (short i = 0; i < fargs; i++) {
          // Arguments are popped in reverse so that args keeps source order.
          args[fargs - i - 1] = (Operand) operands.pop();
        }
        fargs = 0;
        // The function name was pushed as a NAME operand before its arguments.
        operands.push(callBack.call(Operand.getName((Operand) operands.pop()), args));
        break;
      default: // Prefix, Postfix
        try {
          operands.push(callBack.oper(op, (Operand) operands.pop(), null));
        } catch (EmptyStackException e) {
          throw new IllegalArgumentException(Operation.OPNAME[op] + " ops are wrong");
        }
    }
    return true;
  }

  /**
   * Returns startIdx = current_idx + 1
   */
  private short pushOperand(short startIdx, short curIdx) throws IllegalArgumentException {
    // Adjacent delimiters and operators give empty spans, which are skipped here.
    if (startIdx != curIdx) { // Empty operand Might be e.g. "(-1)"
      if (last_push == PUSH_FUNCTION) {
        // Inside a function call each argument is parsed as its own expression by a fresh parser,
        // so nested brackets and operators are allowed there.
        operands.push(new CellCalc(callBack).calculate(expression, startIdx, curIdx));
        fargs++;
      } else {
        operands.push(new Operand(expression.substring(startIdx, curIdx)));
        last_push = PUSH_DATA;
      }
    }
    return (short) (curIdx + 1);
  }

  /**
   * @param expr expression
   * @param idxStart expression start
   * @param idxEnd expression end
   * @return result
   * @throws IllegalArgumentException 
   */
  public Operand calculate(String expr, short idxStart, short idxEnd) throws IllegalArgumentException {
    short op;
    short curIdx = idxStart;
    short startIdx = idxStart;
    short brNo = 0;
    // Empty both stacks
    while (!operands.empty()) operands.pop();
    operations.clear();
    last_push = PUSH_NO;
    expression = expr;
    // Main cycle
    for (; curIdx < idxEnd; curIdx++) {
      char ch = expr.charAt(curIdx);
      switch (symbolType(ch)) {
        case SYM_DELIMITER:
          if (last_push != PUSH_FUNCTION) startIdx = pushOperand(startIdx, curIdx);
          break;
        case SYM_COMMA:
          // Only commas at the function's own bracket level separate its arguments
          if (brNo == 1) startIdx = pushOperand(startIdx, curIdx);
          break;
        case SYM_OPEN_BR:
          // Inside a function's arguments brackets only change the depth; the argument text is
          // parsed later as a whole.
          if (last_push == PUSH_FUNCTION) {
            brNo++;
            break;
          }
          startIdx = pushOperand(startIdx, curIdx);
          // An operand right before "(" is a function name, e.g. "sum(".
          if (last_push == PUSH_DATA) {
            operations.push(Operation.OP_FUNC); // change action type
            last_push = PUSH_FUNCTION;
            fargs = 0;
            brNo = 1;
          } else {
            operations.push(Operation.OP_OPEN_BR);
            last_push = PUSH_OPERATION;
          }
          break;
        case SYM_CLOSE_BR:
          if (last_push == PUSH_FUNCTION) {
            brNo--;
          }
          // Outside a function, brNo stays 0, so every ")" closes a plain bracket here.
          if (brNo == 0) {
            boolean fcall = last_push == PUSH_FUNCTION;
            startIdx = pushOperand(startIdx, curIdx);
            // Execute operations back to the open bracket, or the function call alone
            while (execute(false, 0)) {
              last_push = PUSH_DATA;
              if (fcall) break;
            }
          }
          break;
        case SYM_STRING:
          // A quote must begin an operand; a"b is rejected. Inside a function's arguments the text
          // is only skipped, and is parsed later with the rest of its argument.
          if (curIdx != startIdx && last_push != PUSH_FUNCTION) throw new IllegalArgumentException("\" inside text");
          do {
            curIdx++;
          } while (curIdx < idxEnd && symbolType(expr.charAt(curIdx)) != SYM_STRING);
          if (curIdx >= idxEnd) throw new IllegalArgumentException("No ending \"");
          if (last_push == PUSH_FUNCTION) break;
          // Steps past the closing quote so the pushed span includes both quotes, which the String
          // constructor of Operand strips.
          curIdx++;
          pushOperand(startIdx, curIdx);
          // Back up one place because the loop increment moves past the quote again.
          startIdx = curIdx--;
          break;
        case SYM_OPERATION:
          // Operators inside function arguments belong to the argument text.
          if (last_push == PUSH_FUNCTION) break;
          startIdx = pushOperand(startIdx, curIdx);
          // We need operation to seek operations array. The simplest way: compare all operation.
          // The string minus: 1-2 is OT_INFIX, (1+-2) is OT_PREFIX
          op = Operation.find(OPS, ch, last_push != PUSH_DATA);
          try {
            while (execute(true, OPS[op].priority))
              last_push = PUSH_DATA;
            operations.push(op);
            last_push = PUSH_OPERATION;
            if (OPS[op].type == Operation.OT_POSTFIX)
              while (execute(true, OPS[op].priority))
                last_push = PUSH_DATA;
          } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Bad " + String.valueOf(ch));
          }
          break;
      }
    }
    // Pushes the trailing operand, e.g. the "2" in "1+2".
    pushOperand(startIdx, curIdx);
    // Completely empty the Operations stack
    while (execute(true, 0))
      ;
    // Check for some errors like "(1"
    if (!operations.isEmpty()) {
      // A remaining "(" or function marker means a bracket was never closed.
      throw new IllegalArgumentException(Operation.OPNAME[operations.pop()] + " doesn't have a match");
    }
    // Get final result; an expression with no operand, e.g. "=()", has none
    if (operands.empty()) throw new IllegalArgumentException("No data");
    return callBack.oper(Operation.OP_UNPLUS, (Operand) operands.pop(), null);
  }
}
