/**
 * A constant table of ten int values, starting with 0.
 */
interface LookupTable {

   public int lookup[] = {
        0, 13, 14, 15, 8, 13, 14, 8, 15, 9
    };
}
