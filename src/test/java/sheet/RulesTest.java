/*
 * Checks the formula rules by entering each case on A1 through the editor and comparing the result
 * line of the cell's details. Reference tests place cells by arrow keys through Host.put, and the
 * last test checks which edits mark the sheet changed.
 */
package sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on: functions, errors, text, references and editing. */
public class RulesTest {

  /**
   * Cases alternate formula and expected line; the formula is the assertion message so a failure
   * names it.
   */
  private static void check(Host h, String[] cases) throws Exception {
    for (int i = 0; i < cases.length; i += 2) {
      h.enter(cases[i]);
      assertEquals(cases[i], cases[i + 1], h.cell("A1"));
    }
  }

  @Test
  public void functionsInAnyCaseAndErrorsShowInTheCell() throws Exception {
    // Function names match in any case; str makes text, so "+3" joins to 123.
    check(new Host(), new String[] {
      "=ABS(-5)", "Result: 5", "=Sum()", "Result: 0", "=sum(1,2,3)", "Result: 6",
      "=str(12)+3", "Result: 123", "=NUM(\"12\")+3", "Result: 15",
      "=abs(1,2)", "Error: abs() has 1 argument", "=str()", "Error: str() has 1 argument",
      "=num(\"x\")", "Error: num(): 'x' is not a number", "=max(1)", "Error: max() doesn't exist",
      "=1/0", "Error: '/' ops are wrong", "=\"a\"*2", "Error: Not a number: 'a'",
      "=(1+2", "Error: '(' doesn't have a match", "=\"abc", "Error: No ending \"",
      "=K1", "Error: Wrong cell name 'K1'", "=-", "Error: '-' ops are wrong", "=()", "Error: No data",
    });
  }

  @Test
  public void textIsQuotedOrMarkedAndPlusJoinsIt() throws Exception {
    Host h = new Host();
    check(h, new String[] {
      "'12", "Result: 12", "=\"a\"+\"b\"", "Result: ab", "=\"n\"+1", "Result: n1", "=1+2", "Result: 3",
    });
    // A leading quote makes the value text, drawn from the left edge.
    h.enter("'12");
    assertTrue(h.inkLeft("A1"));
    h.enter("12");
    assertFalse(h.inkLeft("A1"));
  }

  @Test
  public void referencesResolveOverPassesAndFailuresSpread() throws Exception {
    Host h = new Host();
    // A1 refers to B1 before it exists; once C1 is 5, B1 gives 10 and A1 gives 11.
    h.put("A1", "=b1+1");
    h.put("B1", "=C1*2");
    h.put("C1", "5");
    assertEquals("Result: 11", h.cell("A1"));
    h.put("D1", "=1/0");
    h.put("E1", "=D1");
    // An error in D1 makes E1 fail instead of using a value.
    assertEquals("Error: 'D1' doesn't have a value", h.cell("E1"));
    h.put("F1", "=G1");
    h.put("G1", "=F1");
    // F1 and G1 refer to each other, so neither is ever calculated.
    assertFalse(h.table().getByName("F1").isCalculated());
    assertFalse(h.table().getByName("G1").isCalculated());
    assertEquals("No result", h.cell("G1"));
  }

  @Test
  public void backspaceOnAnEmptiedCellAndOkOnAnUnchangedFormula() throws Exception {
    Host h = new Host();
    h.keys("5");
    // '*' on the emptied cell leaves it empty.
    h.enter("");
    h.key('*');
    assertEquals("", h.cell("A1"));
    h.enter("=1");
    h.menu("File", "Save");
    h.type("unchanged");
    h.key('#');
    // A new String equal to the stored formula still counts as unchanged, so the comparison goes
    // by content.
    h.type(new String("=1"));
    h.key(Host.RIGHT);
    h.key('#');
    // Confirming the editor on B1 without editing also leaves the sheet unchanged.
    h.command("Ok");
    assertFalse(h.table().isChanged());
  }
}
