/**
 * Creature constants. Speeds and distances are fixed point (256 = one pixel), speeds per second;
 * maxVelY, shakeStrength, spinTime and wobbleRange are tilt angles in degrees and degrees per
 * second.
 */
interface Tuning {

	public int chaseSpeed = 60 << 8;
	public int strikeDistance = 8 << 8;
	public int wanderSpeed = 30 << 8;
	public int patrolSpeed = 40 << 8;
	public int sideSpeed = 30 << 8;
	public int gravityStep = 200 << 8;
	public int spreadRadius = 120 << 8;
	public int maxVelY = 30;
	public int bossShotSpeed = 100 << 8;
	public int verticalReach = 16 << 8;
	public int jumpAccel = -150 << 8;
	public int orbitRadius = 40 << 8;
	public int wanderSpeedAlt = 60 << 8;
	public int bulletSpeed = 200 << 8;
	public int jumpSpeedX = 80 << 8;
	public int shakeStrength = 60;
	public int debrisSpeed = 60 << 8;
	public int orbitShrink = 4 << 8;
	public int knockbackSpeed = 80 << 8;
	public int spinSpeed = -200 << 8;
	public int spinTime = 90;
	public int spawnPhase = 40 << 8;
	public int wanderSpeedZ = 80 << 8;
	public int rangeX = 60 << 8;
	public int closeDistance = 30 << 8;
	public int wobbleRange = 90;
	public int gravity = 900 << 8;
	public int spreadRadius2 = 100 << 8;
	public int spinStart = 80 << 8;
}
