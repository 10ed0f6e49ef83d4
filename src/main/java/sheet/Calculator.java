package sheet;

/**
 * The main calculator interface.
 * Operation.OP_UNMINUS/OP_UNPLUS are prefix, others are infix.
 *
 * @see CellCalc to know about work principles of calculation
 */
interface Calculator {

  /**
   * @param oper one of the OP_* constants from Operation class
   * @param op2 null if it's a prefix operation
   * @return result
   * @throws IllegalArgumentException It's not meant to be an error, but controled programmed interrupt so that calculation can be suspended if encountered other cell
   */
  public Operand oper(short oper, Operand op1, Operand op2) throws IllegalArgumentException;

  /**
   * Function call
   *
   * @param name function name
   * @param args function arguments
   * @return results
   * @throws IllegalArgumentException E.g. when Name function hasn't found
   */
  public Operand call(String name, Operand[] args) throws IllegalArgumentException;
}
