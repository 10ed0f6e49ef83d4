/*
 * No-op Portable whose signal that a move is blocked is ignored.
 */
package sheet;

final class PortedNo implements Portable {
	public void CannotMoveSignal() {
		// does nothing
	}
}
