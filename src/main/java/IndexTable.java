/**
 * A constant table of 49 short values, with -1 in several slots.
 */
interface IndexTable {

   public short indices[] = {
        -1, 0, -1, -1, -1, -1, 30, 3, 4, 6, 7, 9, 11, 12, 13, 14, 
        15, -1, 16, 33, -1, -1, 34, 35, 36, 17, 37, 18, 33, 31, 38, 20, 
        18, 19, 21, 22, 39, 26, 23, 25, 27, 5, 41, -1, 29, 9, 42, 42, 
        10
    };
}
