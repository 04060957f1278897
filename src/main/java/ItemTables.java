/**
 * Seven constant tables of short rows, each row five values wide, which allTables gathers in a
 * fixed order: allTables[0] is entities, then menus, items, skills, effects, rewards, and
 * allTables[6] is tutorials, so reordering that initializer shifts every index. Interface fields
 * initialize top to bottom, and a forward reference by simple name will not compile, so allTables
 * must stay below the seven tables it lists. In entities the fifth value of a row often equals the
 * first value of another row, forming chains such as 153 to 154 to 155 to 151.
 */
public interface ItemTables {

  public short[][] entities = {
        {
            0, 0, 0, -1, -1
        }, {
            1, 2, 0, -1, -1
        }, {
            2, 16, 0, -1, 3
        }, {
            3, 16, 0, -1, -1
        }, {
            101, 18, 0, 0, 0
        }, {
            109, 19, 0, -1, 3
        }, {
            110, 38, 0, -1, 3
        }, {
            106, 105, 0, -1, -1
        }, {
            107, 103, 0, -1, -1
        }, {
            108, 107, 0, -1, -1
        }, {
            120, 106, 0, -1, 106
        }, {
            102, 10, 0, -1, -1
        }, {
            104, 9, 0, -1, 102
        }, {
            103, 12, 0, -1, 0
        }, {
            105, 11, 0, -1, 102
        }, {
            111, 5, 0, -1, 0
        }, {
            112, 11, 0, -1, 102
        }, {
            113, 39, 0, -1, 0
        }, {
            114, -1, 0, -1, 0
        }, {
            115, 57, 0, -1, 123
        }, {
            116, 57, 0, -1, 141
        }, {
            118, 44, 0, -1, 102
        }, {
            119, 47, 0, -1, 3
        }, {
            121, 39, 0, -1, -1
        }, {
            123, 34, 0, -1, -1
        }, {
            124, 33, 0, -1, 123
        }, {
            125, 35, 0, -1, 125
        }, {
            127, 29, 0, -1, 0
        }, {
            128, 30, 0, -1, 132
        }, {
            5, 3, 0, -1, 0
        }, {
            129, 26, 0, -1, -1
        }, {
            131, 24, 0, -1, 132
        }, {
            132, 25, 0, -1, -1
        }, {
            133, 26, 0, -1, -1
        }, {
            134, 27, 0, -1, -1
        }, {
            135, 31, 0, -1, 3
        }, {
            130, 16, 0, -1, -1
        }, {
            136, 62, 0, -1, 132
        }, {
            139, 93, 0, -1, -1
        }, {
            140, 0, 0, -1, 0
        }, {
            137, 34, 0, -1, -1
        }, {
            138, 33, 0, -1, 137
        }, {
            141, 34, 0, -1, -1
        }, {
            142, 3, 0, -1, -1
        }, {
            143, 15, 0, -1, -1
        }, {
            147, 85, 0, -1, 148
        }, {
            148, 86, 0, -1, -1
        }, {
            149, 87, 0, -1, 150
        }, {
            150, 88, 0, -1, 0
        }, {
            151, 74, 0, -1, -1
        }, {
            152, 74, 0, -1, -1
        }, {
            153, 75, 0, -1, 154
        }, {
            154, 76, 0, -1, 155
        }, {
            155, 77, 0, -1, 151
        }, {
            156, 78, 0, -1, 157
        }, {
            157, 79, 1000, -1, -1
        }, {
            158, 80, 0, -1, 151
        }, {
            159, 81, 0, -1, 151
        }, {
            160, 75, 0, -1, 161
        }, {
            161, 82, 0, -1, -1
        }, {
            162, 83, 0, -1, 151
        }
    };
  public short[][] menus = {
        {
            0, 0, 0, -1, -1
        }, {
            170, 1, 0, -1, 0
        }
    };
  public short[][] items = {
        {
            160, 0, 0, 100, -1
        }, {
            161, 2, 0, 200, -1
        }, {
            162, 3, 0, 100, -1
        }, {
            163, 0, 0, 100, -1
        }, {
            164, 1, 0, 100, -1
        }, {
            165, 0, 0, 100, -1
        }, {
            166, 5, -1, -1, -1
        }, {
            167, 4, -1, 0, -1
        }
    };
  public short[][] skills = {
        {
            0, 0, 0, -1, -1
        }, {
            1, 1, 0, -1, -1
        }, {
            4, 2, 0, -1, 1
        }, {
            10, 11, 0, -1, 0
        }
    };
  public short[][] effects = {
        {
            0, 8, 0, -1, -1
        }, {
            1, 9, 0, -1, -1
        }, {
            4, 12, 0, -1, 1
        }, {
            10, 13, 0, -1, 0
        }
    };
  public short[][] rewards = {
        {
            0, 0, 0, -1, -1
        }, {
            11, 0, 0, -1, -1
        }, {
            12, 2, 0, -1, -1
        }, {
            13, 2, 0, -1, -1
        }, {
            14, 0, 0, -1, -1
        }, {
            15, 2, 0, -1, -1
        }, {
            20, 1, 0, -1, -2
        }
    };
  public short[][] tutorials = {
        {
            1, 0, 0, -1, -1
        }, {
            0, 0, 0, -1, -1
        }, {
            2, 1, 0, -1, -2
        }, {
            20, 1, 0, -1, -1
        }, {
            3, 0, 0, -1, -1
        }
    };
  public short allTables[][][] = {
        entities, menus, items, skills, effects, rewards, tutorials
    };
}
