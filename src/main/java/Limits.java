interface Limits {

   /**
    * 450 << 8 gives 115200, on the same fixed-point scale as fixedHundred.
    */
   public int limit = 450 << TimingTables.fixedShift;
}
