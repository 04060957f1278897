/**
 * Fourteen int constants; the even slots hold 1, 2, 3, 21, 4, 5 and 6.
 */
interface ValueTable {

   public int table[] = {
        1, 50, 2, 10001, 3, 49, 21, 49, 4, 10000, 5, 10000, 6, 50
    };
}
