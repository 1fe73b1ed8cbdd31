//战功
public final class BattleStats
{

    /**
     * Per leaf-map path (outer index, sized from GameDataLoader.mapPaths) and per depth along that
     * path (inner index), holds field 0 of that map's mapInfo row; buildTables fills it.
     */
    private static String[][] labelTable;
    /**
     * Same shape as labelTable; each entry is mapInfo field 2 and field 1 joined with "&", so
     * getLabel's result carries two "&"-separated parts after the label.
     */
    private static String[][] detailTable;
    /**
     * Same shape as labelTable, with 13 shorts per entry: 0 to 11 are the first twelve values of
     * that map's mapLists row, and 12 is its mapStats field 8.
     */
    private static short[][][] levelStats;//君主属性加成
    /**
     * One row per slot: element 0 is the current level, with -1 meaning none, and element 1 is 1
     * while the slot is active and -1 otherwise.
     */
    public static short[][] slotFlags;//当前激活字段index,是否激活

    static {
        final byte[][] G1 = {{5, 3, 11}, {5, 3, 11}, {5, 3, 11}, {5, 3, 11}, {5}, {5, 3, 11}, {5, 3, 11}, {5, 3, 11}, {5, 3, 11}, {5, 3, 11}};
        // All ten slots start with no level and inactive, so activate and getManaCost see them as
        // fresh; ids above 9 fall outside this table.
        slotFlags = new short[][]{{-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1},
            {-1, -1, -1}};
        String[] gradeNames = {"E", "D", "C", "B", "A", "S"};
        int[] gradeColors = {0xffffff, 0x3ffc47, 0x5e53fb, 0xe35cfb, 0xfdc006, 0xff8000};
    }

    /**
     * Must run after GameDataLoader has filled mapInfo, mapLists, mapStats and mapPaths; each
     * mapLists row used must hold at least twelve values or the copy throws.
     */
    public static void buildTables() {
        labelTable = new String[GameDataLoader.mapPaths.length][];
        detailTable = new String[GameDataLoader.mapPaths.length][];
        levelStats = new short[GameDataLoader.mapPaths.length][][];
        for (int i = 0; i < GameDataLoader.mapPaths.length; i++) {
            labelTable[i] = new String[GameDataLoader.mapPaths[i].length];
            detailTable[i] = new String[GameDataLoader.mapPaths[i].length];
            levelStats[i] = new short[GameDataLoader.mapPaths[i].length][];
            for (int j = 0; j < GameDataLoader.mapPaths[i].length; j++) {
                labelTable[i][j] = GameDataLoader.mapInfo[GameDataLoader.mapPaths[i][j]][0];
                detailTable[i][j] = new StringBuffer().append(GameDataLoader.mapInfo[GameDataLoader.mapPaths[i][j]][2]).append("&").append(GameDataLoader.mapInfo[GameDataLoader.mapPaths[i][j]][1]).toString();
                levelStats[i][j] = new short[13];
                System.arraycopy(GameDataLoader.mapLists[GameDataLoader.mapPaths[i][j]], 0, levelStats[i][j], 0, 12);
                levelStats[i][j][12] = GameDataLoader.mapStats[GameDataLoader.mapPaths[i][j]][8];
            }
        }
    }

    /**
     * Both lookups use currentLevel, which turns -1 into 0, so an inactive slot shows its level-0
     * entry; for label X and detail a&b the result is "< X >&a&b".
     */
    public static String getLabel(int index) {
        String s = "";
        s = new StringBuffer().append(s).append("< ").append(labelTable[index][currentLevel(index)]).append(" >&").toString();
        s = new StringBuffer().append(s).append(detailTable[index][currentLevel(index)]).toString();
        return s;
    }

    /**
     * Raises the slot one level and returns 0, or returns 1 with nothing changed once the level is
     * 4. mapPaths for that slot must be longer than the new level.
     */
    public static int activate(byte slot) {
        short currentLevel = currentLevel(slot);
        if (currentLevel + 1 >= 5) {
            return 1;
        }
        // An inactive slot is set to -1 before the increment so it always starts at level 0, even
        // if element 0 held a leftover value.
        if (!isActive(slot)) {
            //未激活
            slotFlags[slot][1] = 1;
            slotFlags[slot][0] = -1;
        }
        slotFlags[slot][0]++;
        int cl = slotFlags[slot][0];
        int index = -1;
        int p = 0;
        //在这里实现英雄属性修正
        switch (slot) {
            case 4:
                index = 8;//命中
                p = 5;
                break;
            case 5:
                index = 9;//闪避
                p = 6;
                break;
            case 6:
                index = 36;//获得金钱
                p = 9;
                break;
            case 7:
                index = 35;//获得经验
                p = 3;
                break;
        }
        // Only slots 4 to 7 change hero stats. The bonus is applied as a difference: for slot 4
        // going from level 1 to 2, combat[8] gains field 5 of level 2 and loses field 5 of level
        // 1.
        if (index != -1) {
            Game.hero.combat[index] += levelStats[slot][cl][p];
            cl--;
            if (cl >= 0) {
                Game.hero.combat[index] -= levelStats[slot][cl][p];
                if (Game.hero.combat[index] < 0) {
                    Game.hero.combat[index] = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Steps the level down once per pass, currentLevel+1 passes in all, ending at -1 and inactive.
     * For a level-2 slot the net effect is minus the level-2 bonus, apart from zero clamping.
     */
    public static void deactivate(byte slot) {
        //关闭所有战功
        short currentLevel = currentLevel(slot);
        for (int i = currentLevel; i >= 0; i--) {
            byte j = slot;
            int cl = slotFlags[j][0];
            // A slot already at -1 gets one pass, which only clears its active flag.
            if (cl < 0) {
                //未激活此币制
                slotFlags[j][1] = -1;
                continue;
            }
            int index = -1;
            int p = 0;
            //实现英雄属性
            switch (j) {
                case 4:
                    index = 8;//命中
                    p = 5;
                    break;
                case 5:
                    index = 9;//闪避
                    p = 6;
                    break;
                case 6:
                    index = 36;//获得金钱
                    p = 9;
                    break;
                case 7:
                    index = 35;//获得经验
                    p = 3;
                    break;
            }
            if (index != -1) {
                Game.hero.combat[index] -= levelStats[j][cl][p];
                if (Game.hero.combat[index] < 0) {
                    Game.hero.combat[index] = 0;
                }
            }
            slotFlags[j][0]--;
            cl = slotFlags[j][0];
            if (cl >= 0) {
                if (index != -1) {
                    Game.hero.combat[index] += levelStats[j][cl][p];
                    if (Game.hero.combat[index] < 0) {
                        Game.hero.combat[index] = 0;
                    }
                }
            } else {
                //关闭此币制
                slotFlags[j][1] = -1;
            }
        }
    }

    private static short currentLevel(int slot) {
        if (slotFlags[slot][0] == -1) {
            return 0;
        }
        return slotFlags[slot][0];
    }

    public final static boolean isActive(int id) {
        if (slotFlags[id][1] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Ids outside 0 to 9 and inactive slots both give 30000; an active slot gives field 3 of its
     * current level's entry.
     */
    public final static int getManaCost(int id) {
        //获取Schema定价
        if (id >= 10 || id < 0) {
            return 30000;
        }
        if (isActive(id)) {
            short currentLevel = currentLevel(id);
            return levelStats[id][currentLevel][3];
        }
        return 30000;
    }

    /**
     * Does not check isActive, so an inactive slot returns its level-0 value; index may be 0 to
     * 12, where 12 is the copied mapStats field 8.
     */
    public final static int getSkillValue(int id, int index) {
        byte currentLevel = (byte) currentLevel(id);
        return levelStats[id][currentLevel][index];
    }
}
