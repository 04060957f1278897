/**
 * Fixed-point and timing constants, initialized top to bottom: initShift sets fixedShift to 8, and
 * it must stay above the fields that use it, giving fixedHundred 25600 and fixedTen 2560.
 * initSpeedTable builds speedTable as nine rows of three values, each row falling from left to
 * right, such as row 3 with 145, 130 and 90. stateTable holds 45 entries, mostly -1.
 */
interface TimingTables {

   public int fixedShift = initShift();
   public int fixedHundred = 100 << fixedShift;
   public int fixedTen = 10 << fixedShift;
   public int speedTable[][] = initSpeedTable();
   /**
    * Shot lifetimes in milliseconds, one per upgrade level 0, 1 and 2.
    */
   public int fireLifetimes[] = {
        600, 800, 1000
    };
   public int rapidLifetimes[] = {
        300, 400, 500
    };
   public int bombLifetimes[] = {
        1500, 1500, 1500
    };
   public int stateTable[] = {
        0, -1, 1, -1, -1, 0, -1, 1, -1, -1, 0, -1, 4, -1, -1, 3, -1, -1, -1, -1, 0, -1, 1, -1,
        -1, 6, -1, 7, -1, -1, 3, -1, -1, -1, -1, 0, -1, 4, -1, -1, -1, -1, 4, -1, -1
    };

  static int initShift()
    {
        return 8;
    }

    static int[][] initSpeedTable()
    {
    	int [][] temp = new int[9][3];
    	temp[0][0] = 180;
    	temp[0][1] = 160;
    	temp[0][2] = 140;
        temp[1][0] = 180;
    	temp[1][1] = 160;
    	temp[1][2] = 140;
        temp[2][0] = 170;
    	temp[2][1] = 150;
    	temp[2][2] = 130;
        temp[3][0] = 145;
    	temp[3][1] = 130;
    	temp[3][2] = 90;
        temp[4][0] = 180;
    	temp[4][1] = 160;
    	temp[4][2] = 140;
        temp[5][0] = 180;
    	temp[5][1] = 160;
    	temp[5][2] = 140;
        temp[6][0] = 130;
    	temp[6][1] = 110;
    	temp[6][2] = 80;
        temp[7][0] = 115;
    	temp[7][1] = 110;
    	temp[7][2] = 90;
        temp[8][0] = 100;
    	temp[8][1] = 95;
    	temp[8][2] = 90;
        return temp;
    }
}
