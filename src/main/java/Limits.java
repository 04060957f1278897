interface Limits {

   /**
    * 450 << 8 gives 115200, on the same fixed-point scale as fixedHundred.
    */
   public int limit = 450 << TimingTables.fixedShift;

   /**
    * The player's box (16 by 32 pixels standing) and speeds, in fixed point; speeds are per second.
    * Jump and climb velocities are negative, since y grows downward.
    */
   public int halfWidth = 8 << 8;
   public int standHeight = 32 << 8;
   public int crouchHeight = 20 << 8;
   public int hangHeight = 28 << 8;
   public int carriedHeight = 24 << 8;
   public int walkSpeed = 80 << 8;
   public int crawlSpeed = 40 << 8;
   public int superCrawlSpeed = 60 << 8;
   public int hangSpeed = 50 << 8;
   public int jumpMoveSpeed = 80 << 8;
   public int longJumpSpeed = 110 << 8;
   public int jumpVelocity = -330 << 8;
   public int heavyJumpVelocity = -290 << 8;
   public int shortJumpVelocity = -240 << 8;
   public int heavyShortJumpVelocity = -210 << 8;
   public int jumpAccel = 60 << 8;
   public int shortJumpAccel = 60 << 8;
   public int ladderJumpAccel = 100 << 8;
   public int maxFallSpeed = limit;
   public int climbSpeed = -60 << 8;
   public int dropOffset = 8 << 8;
   public int pushedSpeed = 40 << 8;
   public int knockbackSpeed = 100 << 8;
   public int knockbackDrag = 300 << 8;
   public int bounceSpeed = 120 << 8;
   public int bounceVelocity = -200 << 8;
   public int skateAccel = 200 << 8;
   public int skateFriction = 150 << 8;
   public int skateMaxSpeed = 160 << 8;
   public int skateMinSpeed = 40 << 8;
   public int releaseVelocity = -200 << 8;
   public int throwVelocity = -200 << 8;
   public int throwVelocityHigh = -300 << 8;
   public int bulletSpeed = 300 << 8;
   public int edgeMargin = 2 << 8;
   public int meleeRange = 24 << 8;
}
