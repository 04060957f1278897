/**
 * Walk speed of Player instances that are not the controlled player (kind other than 1).
 */
interface AiConfig {

	/**
	 * Sixty pixels shifted into the creature fixed point of FixedPoint.shift.
	 */
	public int walkSpeed = 60 << TimingTables.fixedShift;
}
