/**
 * Each constant is a whole pixel amount shifted left by TimingTables.fixedShift, which is 8, so
 * one pixel is 256 units: walkSpeed is 80 << 8 = 20480, and limit is 450 << 8 = 115200, which
 * maxFallSpeed reuses. A negative base keeps its sign under the shift, so jumpVelocity is -330 *
 * 256 = -84480. fixedShift comes from a method call and is not a compile-time constant, so reading
 * any field here first initializes TimingTables. Changing fixedShift rescales every value here
 * along with the fixed-point constants in TimingTables.
 */
interface Limits {

   public int limit = 450 << TimingTables.fixedShift;

   /**
    * The player's box (16 by 32 pixels standing) and speeds, in fixed point; speeds are per second.
    * Jump and climb velocities are negative, since y grows downward.
    */
   public int halfWidth = 8 << TimingTables.fixedShift;
   public int standHeight = 32 << TimingTables.fixedShift;
   public int crouchHeight = 20 << TimingTables.fixedShift;
   public int hangHeight = 28 << TimingTables.fixedShift;
   public int carriedHeight = 24 << TimingTables.fixedShift;
   public int walkSpeed = 80 << TimingTables.fixedShift;
   public int crawlSpeed = 40 << TimingTables.fixedShift;
   public int superCrawlSpeed = 60 << TimingTables.fixedShift;
   public int hangSpeed = 50 << TimingTables.fixedShift;
   public int jumpMoveSpeed = 80 << TimingTables.fixedShift;
   public int longJumpSpeed = 110 << TimingTables.fixedShift;
   public int jumpVelocity = -330 << TimingTables.fixedShift;
   public int heavyJumpVelocity = -290 << TimingTables.fixedShift;
   public int shortJumpVelocity = -240 << TimingTables.fixedShift;
   public int heavyShortJumpVelocity = -210 << TimingTables.fixedShift;
   public int jumpAccel = 60 << TimingTables.fixedShift;
   public int shortJumpAccel = 60 << TimingTables.fixedShift;
   public int ladderJumpAccel = 100 << TimingTables.fixedShift;
   public int maxFallSpeed = limit;
   public int climbSpeed = -60 << TimingTables.fixedShift;
   public int dropOffset = 8 << TimingTables.fixedShift;
   public int pushedSpeed = 40 << TimingTables.fixedShift;
   public int knockbackSpeed = 100 << TimingTables.fixedShift;
   public int knockbackDrag = 300 << TimingTables.fixedShift;
   public int bounceSpeed = 120 << TimingTables.fixedShift;
   public int bounceVelocity = -200 << TimingTables.fixedShift;
   public int skateAccel = 200 << TimingTables.fixedShift;
   public int skateFriction = 150 << TimingTables.fixedShift;
   public int skateMaxSpeed = 160 << TimingTables.fixedShift;
   public int skateMinSpeed = 40 << TimingTables.fixedShift;
   public int releaseVelocity = -200 << TimingTables.fixedShift;
   public int throwVelocity = -200 << TimingTables.fixedShift;
   public int throwVelocityHigh = -300 << TimingTables.fixedShift;
   public int bulletSpeed = 300 << TimingTables.fixedShift;
   public int edgeMargin = 2 << TimingTables.fixedShift;
   public int meleeRange = 24 << TimingTables.fixedShift;
}
