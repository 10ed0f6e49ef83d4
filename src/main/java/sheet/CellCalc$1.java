/*
 * An empty package-private class with no fields or methods.
 */
package sheet;

class CellCalc$1 {
}
