package sheet;

/* Interface that qualifies the different rights for the cell
* to be moved. PortedNo is assigned to Sheet.ported on creation.
*/
interface Portable {
	// Signalizes that other cells occupy the ways needed by this cell to move
	public void CannotMoveSignal();
}
