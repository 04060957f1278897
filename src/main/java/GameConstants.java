/**
 * Button mash in state 139: each press of key 5 adds mashGain to the meter, which starts at 50;
 * every frame without a press takes mashDecay from it.
 */
interface GameConstants {

	/**
	 * With these values, one press outweighs ten frames without a press.
	 */
	public int mashGain = 10;
	public int mashDecay = 1;
}
