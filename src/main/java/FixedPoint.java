/**
 * Fixed point of the creature code: positions and speeds are shifted by shift (256 = one pixel).
 */
interface FixedPoint {

	/**
	 * Pixels become fixed point by << shift and go back by >> shift.
	 */
	public int shift = TimingTables.fixedShift;
	public int scaleHigh = TimingTables.fixedHundred;
	public int scaleLow = TimingTables.fixedTen;
}
