/*
 * Handles a pickup dropped into the world. spawn claims a free slot in Game.drops, fills the actor
 * attributes and picks a random heading. During its first six update calls the drop slides outward
 * and slows down. After that, each call checks whether the hero is close enough to collect it.
 * Collecting it credits the item, potion or gold to the hero and frees the slot. The slot is also
 * freed when the lifetime countdown runs out, and update returns false once the drop is gone.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemDrop extends GameActor {

    private             GameItem itemRef;
    private             GameItem potionRef;
    private             int      goldAmount;
    private             int      phase;
    private             int      dropKind;
    private             int      heading;
    private             int      stepX;
    private             int      stepY;
    private             int      stepIndex;
    /**
     * Walked from the last entry (16) down to the first (1), so the slide takes six updates that
     * move 16, 8, 4, 3, 2 and 1 units along the heading.
     */
    private static      int[]    SPEEDS      = { 1, 2, 3, 4, 8, 16 };
    /**
     * Counted down only after the slide ends; the test is lifetime-- < 0, so the values checked go
     * 180 to -1 and the drop expires on the 182nd such update.
     */
    private             int      lifetime    = 180;
    private             boolean  started;
    private static final short[] template    = new short[16];

    static {
        template[4]   = 0;
        template[5]   = -1;
        template[6]   = Game.kindTable[1];
        template[7]   = 0;
        template[8]   = 0;
        template[9]   = 0;
    }

    public static final ItemDrop spawn(byte kind, int item) {
        final int slot;
        // With no free slot nothing is created and null is returned, so callers must check the
        // result.
        if ((slot = Game.freeDropSlot()) == -1)
            return null;
        final ItemDrop itemdrop = new ItemDrop();
        Game.drops[slot] = itemdrop;
        itemdrop.attrs = new short[16];
        itemdrop.attrs[0] = 3;
        // The slot index is kept so update can clear Game.drops at this position when the drop
        // goes away.
        itemdrop.attrs[1] = (short) slot;
        itemdrop.attrs[4] = 50;
        itemdrop.attrs[5] = -1;
        itemdrop.attrs[6] = Game.kindTable[itemdrop.attrs[0]];
        itemdrop.attrs[7] = 0;
        itemdrop.attrs[8] = 0;
        itemdrop.attrs[9] = 0;
        itemdrop.setFlags(8);
        itemdrop.setFlags(16);
        itemdrop.started = true;
        itemdrop.phase = 0;
        // The random heading feeds both cosScaled and sinScaled, so each drop slides in its own
        // direction.
        itemdrop.heading = GameUtils.randomBelow(256);
        itemdrop.stepIndex = SPEEDS.length - 1;
        itemdrop.stepX = GameUtils.cosScaled(SPEEDS[itemdrop.stepIndex], itemdrop.heading);
        itemdrop.stepY = GameUtils.sinScaled(SPEEDS[itemdrop.stepIndex], itemdrop.heading);
        switch (kind) {
            case 0:
                // Each kind starts with its own attrs[7] value; update increments it once the
                // slide ends, e.g. 13 becomes 14.
                itemdrop.attrs[7] = 13;
                itemdrop.itemRef = GameItem.create((short) 0, (short)item);
                itemdrop.dropKind = 0;
                break;
            case 1:
                itemdrop.attrs[7] = 7;
                    // Potion ids 24 and 25 override the default 7 with their own values.
                    if (item == 24)
                        itemdrop.attrs[7] = 17;
                    if (item == 25)
                        itemdrop.attrs[7] = 19;
                itemdrop.potionRef = GameItem.create((short) 1, (short)item);
                itemdrop.dropKind = 1;
                break;
            case 2:     // gold
                itemdrop.attrs[7] = 11;
                itemdrop.dropKind = 2;
                // For gold, the item argument is the amount itself, not a table index.
                itemdrop.goldAmount = item;
                break;
        }
        return itemdrop;
    }

    public final boolean update() {
        if (phase == 0) {
            final short curX = attrs[8];
            final short curY = attrs[9];
            int nextX = curX + stepX;
            int nextY = curY + stepY;
            // The drop moves only into cells where getCell returns 0; a blocked step is skipped
            // but still uses up a speed entry, so the slide still ends after six updates.
            if (GameMap.getCell(nextX, nextY) == 0) {
                attrs[8] = (short)nextX;
                attrs[9] = (short)nextY;
            }
            // Once stepIndex drops below zero the drop enters phase 1, where the pickup and
            // lifetime checks below apply; until then update returns true early.
            --stepIndex;
            if (stepIndex < 0) {
                ++phase;
                ++attrs[7];
            } else {
                stepX = GameUtils.cosScaled(SPEEDS[stepIndex], heading);
                stepY = GameUtils.sinScaled(SPEEDS[stepIndex], heading);
            }
            return true;
        }
        boolean despawn = false;
        // Pickup needs the hero within the map width horizontally and the map height vertically,
        // both measured from the drop's position in attrs[8] and attrs[9].
        if (Math.abs(Game.hero.attrs[8] - attrs[8]) < GameMap.getWidth() && Math.abs(Game.hero.attrs[9] - attrs[9]) < GameMap.getHeight()) {
            switch (dropKind) {
                case 0:         // item
                    Game.hero.addItem(itemRef);
                    Game.hero.addPopup(0, itemRef.getName());
                    break;
                case 1:
                    Game.hero.addPotion(potionRef);
                    // used at once when its power is 2
                    if (potionRef.getPower() == 2) {
                        Game.hero.usePotion(potionRef);
                        final short[] materials = potionRef.getMaterials();
                        // materials[0] serves both as the status id and as the row of
                        // GameDataLoader.rects whose columns 3 and 1 become the status arguments.
                        Game.hero.addStatus((byte) materials[0], GameDataLoader.rects[materials[0]][3], GameDataLoader.rects[materials[0]][1]);
                    } else {
                        Game.hero.addPopup(0, potionRef.getName());
                    }
                    break;
                case 2:         // gold
                    Game.hero.addGold(goldAmount);
                    Game.hero.addPopup(0, "金" + goldAmount);
                    break;
            }
            despawn = true;
        }
        if (lifetime-- < 0)
            despawn = true;
        // Clearing the slot and returning false both signal removal; the slot may then be reused
        // by a later spawn.
        if (despawn)
            Game.drops[attrs[1]] = null;
        return !despawn;
    }

    public final void init() { }
    public final void applyFrame() { }

    public final void onEnd() { }

    public final void paint(Graphics gfx, int cameraX, int cameraY) {
        super.paint(gfx, cameraX, cameraY);
    }
}
