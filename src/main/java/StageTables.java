/**
 * Two tables of seven four-short rows that share first columns 1, 13, 14, 17, 18, 25 and 48,
 * differ only in the second and third columns, and hold 0 in every fourth column.
 */
public interface StageTables {

	public short levelRows[][] = {
        {
            1, 100, 10, 0
        }, {
            13, 80, 0, 0
        }, {
            14, 5, 10, 0
        }, {
            17, 5, 10, 0
        }, {
            18, 15, 10, 0
        }, {
            25, 10, 10, 0
        }, {
            48, 0, 10, 0
        }
    };
  public short hardLevelRows[][] = {
        {
            1, 50, 10, 0
        }, {
            13, 120, 0, 0
        }, {
            14, 10, 20, 0
        }, {
            17, 10, 20, 0
        }, {
            18, 30, 20, 0
        }, {
            25, 20, 20, 0
        }, {
            48, 0, 20, 0
        }
    };
}
