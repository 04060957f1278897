/**
 * Creature constants. Speeds and distances are fixed point (256 = one pixel), speeds per second;
 * maxVelY, shakeStrength, spinTime and wobbleRange are tilt angles in degrees and degrees per
 * second.
 */
interface Tuning {

	/**
	 * Interface fields are implicitly public, static and final. Each shifted value is a pixel
	 * count scaled by FixedPoint.shift, so 60 here is 60 pixels per second; shifting right by the
	 * same amount gives pixels back.
	 */
	public int chaseSpeed = 60 << FixedPoint.shift;
	public int strikeDistance = 8 << FixedPoint.shift;
	public int wanderSpeed = 30 << FixedPoint.shift;
	public int patrolSpeed = 40 << FixedPoint.shift;
	public int sideSpeed = 30 << FixedPoint.shift;
	public int gravityStep = 200 << FixedPoint.shift;
	public int spreadRadius = 120 << FixedPoint.shift;
	public int maxVelY = 30;
	public int bossShotSpeed = 100 << FixedPoint.shift;
	public int verticalReach = 16 << FixedPoint.shift;
	/**
	 * Unary minus applies before the shift, so this is (-150) << shift, and the left shift keeps
	 * the negative sign while the product fits in an int.
	 */
	public int jumpAccel = -150 << FixedPoint.shift;
	public int orbitRadius = 40 << FixedPoint.shift;
	public int wanderSpeedAlt = 60 << FixedPoint.shift;
	public int bulletSpeed = 200 << FixedPoint.shift;
	public int jumpSpeedX = 80 << FixedPoint.shift;
	public int shakeStrength = 60;
	public int debrisSpeed = 60 << FixedPoint.shift;
	public int orbitShrink = 4 << FixedPoint.shift;
	public int knockbackSpeed = 80 << FixedPoint.shift;
	public int spinSpeed = -200 << FixedPoint.shift;
	public int spinTime = 90;
	public int spawnPhase = 40 << FixedPoint.shift;
	public int wanderSpeedZ = 80 << FixedPoint.shift;
	public int rangeX = 60 << FixedPoint.shift;
	public int closeDistance = 30 << FixedPoint.shift;
	public int wobbleRange = 90;
	/**
	 * Every scaled product must stay within int range.
	 */
	public int gravity = 900 << FixedPoint.shift;
	public int spreadRadius2 = 100 << FixedPoint.shift;
	public int spinStart = 80 << FixedPoint.shift;
}
