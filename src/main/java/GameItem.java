/**
 * Wraps an entry of the GameDataLoader reference tables, selected by a type (state[0])
 * and an index (state[1]).
 */
public final class GameItem {

    /**
     * Layout: [0] is the type (0 item, 1 skill, 2 map table), [1] the row index in that table, [3]
     * the packed code from create, and [4] and [5] are set to 1 and 3 for type 0 only; [2] is read
     * by getSubIndex but create leaves it 0.
     */
    public           short[] state;
    /**
     * Twelve shorts copied by create from the type's sequence row; for type 2, getIngredients
     * returns this array itself rather than a copy.
     */
    public           short[] attrs;

    /**
     * Not read by any method of this class.
     */
    public static short[] sizes = {
            2,
            4,
            5,
            6,
            7,
            8,
            9,
            8,
            9,
            36,
            40,
            10
    };

    public static final byte[] flags = {0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 2};

    public final short getIndex() {
        return state[1];
    }

    public final short getSubIndex() {
        return state[2];
    }

        public final String getName() {
            // The type picks the table and column 0 holds the name; any type other than 0–2 gets
            // the fixed fallback string, while an index outside the table throws
            // ArrayIndexOutOfBoundsException.
            switch (state[0]) {
                case 0:
                    return GameDataLoader.itemInfo[state[1]][0];
                case 1:
                    return GameDataLoader.skillInfo[state[1]][0];
                case 2:
                    return GameDataLoader.mapInfo[state[1]][0];
            }
            return "未命名";
        }

        /**
         * Same dispatch as getName, but column 1 holds the description text.
         */
        public final String getDescription() {
            switch (state[0]) {
                case 0:
                    return GameDataLoader.itemInfo[state[1]][1];
                case 1:
                    return GameDataLoader.skillInfo[state[1]][1];
                case 2:
                    return GameDataLoader.mapInfo[state[1]][1];
            }
            return "无描述";
        }

    /**
     * The cost column differs by table: column 1 for items and skills, column 6 for maps; -1 marks
     * an unknown type.
     */
    public final short getCost() {
        switch (state[0]) {
            case 0:
                return GameDataLoader.itemStats[state[1]][1];
            case 1:
                return GameDataLoader.skillStats[state[1]][1];
            case 2:
                return GameDataLoader.mapStats[state[1]][6];
        }
        return -1;
    }

    /**
     * Power is column 3 for items and skills but column 1 for maps, so the same getter reads
     * different positions per type.
     */
    public final short getPower() {
        switch (state[0]) {
            case 0:
                return GameDataLoader.itemStats[state[1]][3];
            case 1:
                return GameDataLoader.skillStats[state[1]][3];
            case 2:
                return GameDataLoader.mapStats[state[1]][1];
        }
        return -1;
    }

    /** Returns the third stat column of this item; the argument is not used. */
    public final short getStat(int stat) {
        switch (state[0]) {
            case 0:
                return GameDataLoader.itemStats[state[1]][2];
            case 1:
                return GameDataLoader.skillStats[state[1]][2];
            case 2:
                return GameDataLoader.mapStats[state[1]][2];
        }
        return -1;
    }

    public final short[] getIngredients() {
        // Items get a fresh 12-element array, zero-padded when the source row is shorter; a row
        // longer than 12 makes arraycopy throw. Skills return the table row itself, so writes by
        // the caller change the shared table.
        final short[] copy = new short[12];
        switch (state[0]) {
            case 0:
                System.arraycopy(GameDataLoader.itemSeqB[state[1]], 0, copy, 0, GameDataLoader.itemSeqB[state[1]].length);
                return copy;
            case 1:
                return GameDataLoader.skillSeqA[state[1]];
            case 2:
                return attrs;
        }
        return null;
    }

    /**
     * Items have no materials (null); skills and maps return their table rows directly, not
     * copies.
     */
    public final short[] getMaterials() {
        switch (state[0]) {
            case 0:
                return null;
            case 1:
                return GameDataLoader.skillSeqB[state[1]];
            case 2:
                return GameDataLoader.mapLists[state[1]];
        }
        return null;
    }

    /**
     * Both arrays start zeroed; create fills the slots it uses.
     */
    public GameItem() {
        state = new short[6];
        attrs = new short[12];
    }

    /**
     *
     * @param type      item type enum
     * @param index     item type instance id
     * @return new GameItem instance
     */
    public static GameItem create(short type, short index) {
        // Only negative values are rejected; a type above 2 still builds an item whose attrs stay
        // zero and whose getters return the fallbacks.
        if (index < 0 || type < 0)
            return null;
        final GameItem item = new GameItem();
        item.state[0] = type;
        item.state[1] = index;

        // Packs type above bit 12 and index below it: type 2, index 5 gives 2<<12 | 5 = 8197. An
        // index of 4096 or more spills into the type bits.
        item.state[3] = (short) (type << 12 | index);

            if (item.state[0] == 0) {
                // Copies exactly attrs.length (12) entries, so the source row must hold at least
                // 12 values or arraycopy throws.
                System.arraycopy(GameDataLoader.itemSeqB[item.state[1]], 0, item.attrs, 0, item.attrs.length);
                item.state[4] = 1;
                item.state[5] = 3;
            } else if (item.state[0] == 1) {
                System.arraycopy(GameDataLoader.skillSeqA[item.state[1]], 0, item.attrs, 0, item.attrs.length);
            } else if (item.state[0] == 2) {
                System.arraycopy(GameDataLoader.mapLists[item.state[1]], 0, item.attrs, 0, item.attrs.length);
            }
        return item;
    }

    public final short getCode() {
        return state[3];
    }

    /** Compares two items by name. */
    public static final boolean isSameName(GameItem a, GameItem b) {
        // Equality of names, not of type or index; either argument being null throws
        // NullPointerException.
        return a.getName().equals(b.getName());
    }

    /** Creates an item array based on the shop data array for given level and content type. */
    public static final GameItem[] createAll(byte level, byte contentType) {
        int i = 0;
        // All three shop lengths are read before the switch, so level must be a valid row in every
        // shop table even though only one is used.
        final int itemCount = GameDataLoader.shopSeqB[level].length;
        final int skillCount = GameDataLoader.shopSeqC[level].length;
        final int unitCount = GameDataLoader.shopSeqA[level].length;

        // contentType 0 builds items from shopSeqB, 1 skills from shopSeqC, 2 maps from shopSeqA;
        // any other value returns null. A negative id in a shop row yields a null element through
        // create.
        switch (contentType) {
            case 0:
                final GameItem[] items = new GameItem[itemCount];
                for (i = 0; i < items.length; i++)
                    items[i] = create((short) 0, GameDataLoader.shopSeqB[level][i]);
                return items;
            case 1:
                final GameItem[] skills = new GameItem[skillCount];
                for (i = 0; i < skills.length; i++)
                    skills[i] = create((short)1, GameDataLoader.shopSeqC[level][i]);
                return skills;
            case 2:
                final GameItem[] units = new GameItem[unitCount];
                for (i = 0; i < units.length; i++)
                    units[i] = create((short)2, GameDataLoader.shopSeqA[level][i]);
                return units;
        }
        return null;
    }
}
