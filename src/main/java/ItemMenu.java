/*
 * Keeps a paged, scrollable list of GameItem entries for one of several menu modes; refresh
 * rebuilds it from the hero's equipment, scroll items or a shop. The selected index is scrollTop
 * plus a cursor row within a page whose height ROW_LENGTHS gives per mode. setMode stores the old
 * mode's position, restores or resets the new one, then calls refresh, whose clamp keeps that
 * position inside the new list. moveCursor wraps at both ends and reports whether anything moved.
 */
import java.util.Enumeration;

public final class ItemMenu {
    public static ItemMenu INSTANCE = new ItemMenu();
    /**
     * Page height per mode, indexed by mode.
     */
    private static final byte[] ROW_LENGTHS = new byte[]{4, 4, 4, 4, 4, 3, 3, 4, 3, 3, 3, 3, 4};
    /**
     * Saved scrollTop and cursor per mode, written and read by setMode; they are stored as bytes,
     * so each holds -128 to 127.
     */
    private static byte[][] savedPositions = new byte[12][2];
    private int mode;
    private int scrollTop;
    private int cursor;
    private ObjectList list;

    private ItemMenu() {
        this.list = new ObjectList(this);
    }

    public final boolean moveCursor() {
        int oldTop = this.scrollTop;
        int oldCursor = this.cursor;
        if (Input.isKeyPressed(1)) {
            if (this.cursor > 0) {
                --this.cursor;
            } else if (this.scrollTop > 0) {
                --this.scrollTop;
            } else {
                // Wrapping from the top lands on the last page with the cursor on the last item:
                // with 10 items and page 4 that is scrollTop 6, cursor 3, index 9.
                this.scrollTop = Math.max(this.list.size() - ROW_LENGTHS[this.mode], 0);
                this.cursor = this.list.size() - this.scrollTop - 1;
            }
        } else if (Input.isKeyPressed(2)) {
            // The cursor moves within the page while both the page and the list have a next row.
            // Past that the list scrolls, and at the very end it wraps to the first item.
            if (this.cursor < ROW_LENGTHS[this.mode] - 1 && this.cursor < this.list.size() - 1) {
                ++this.cursor;
            } else if (this.scrollTop < this.list.size() - ROW_LENGTHS[this.mode]) {
                ++this.scrollTop;
            } else {
                this.cursor = 0;
                this.scrollTop = 0;
            }
        }

        if (oldTop != this.scrollTop || oldCursor != this.cursor) {
            return true;
        } else {
            return false;
        }
    }

    public final void refresh() {
        this.list.clear();
        Hero hero = Game.hero;
        int idx;
        Enumeration keys;
        GameItem item;
        GameItem[] items;
        switch(this.mode) {
        case 0:
            // Mode 0 shows four items, each looked up by the decimal string of hero.combat[28],
            // [29], [32] or [33].
            item = (GameItem)hero.equipmentItems.get(hero.combat[28] + "");
            this.list.add(item);
            item = (GameItem)hero.equipmentItems.get(hero.combat[29] + "");
            this.list.add(item);
            item = (GameItem)hero.equipmentItems.get(hero.combat[32] + "");
            this.list.add(item);
            item = (GameItem)hero.equipmentItems.get(hero.combat[33] + "");
            this.list.add(item);
            break;
        case 1:
            // Slot 0 is reserved for the equipped item of this power and stays null when none is
            // equipped; other matches follow in enumeration order. Modes 2 to 4 repeat this for
            // getPower 0, 2 and 4.
            this.list.add((Object)null);
            keys = hero.equipmentItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.equipmentItems.get(keys.nextElement());
                if (item.getPower() == 3) {
                    if (hero.isEquipped(item)) {
                        this.list.setFirst(item, 0);
                    } else {
                        this.list.add(item);
                    }
                }
            }
            break;
        case 2:
            this.list.add((Object)null);
            keys = hero.equipmentItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.equipmentItems.get(keys.nextElement());
                if (item.getPower() == 0) {
                    if (hero.isEquipped(item)) {
                        this.list.setFirst(item, 0);
                    } else {
                        this.list.add(item);
                    }
                }
            }
            break;
        case 3:
            this.list.add((Object)null);
            keys = hero.equipmentItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.equipmentItems.get(keys.nextElement());
                if (item.getPower() == 2) {
                    if (hero.isEquipped(item)) {
                        this.list.setFirst(item, 0);
                    } else {
                        this.list.add(item);
                    }
                }
            }
            break;
        case 4:
            this.list.add((Object)null);
            keys = hero.equipmentItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.equipmentItems.get(keys.nextElement());
                if (item.getPower() == 4) {
                    if (hero.isEquipped(item)) {
                        this.list.setFirst(item, 0);
                    } else {
                        this.list.add(item);
                    }
                }
            }
            break;
        case 5:
            // Scroll items except those with power 4, which modes 7 and 8 list instead.
            keys = hero.scrollItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.scrollItems.get(keys.nextElement());
                if (item.getPower() != 4) {
                    this.list.add(item);
                }
            }
            break;
        case 6:
            keys = hero.equipmentItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.equipmentItems.get(keys.nextElement());
                this.list.add(item);
            }
            break;
        case 7:
            keys = hero.scrollItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.scrollItems.get(keys.nextElement());
                if (item.getPower() == 4) {
                    this.list.add(item);
                }
            }
            break;
        case 8:
            keys = hero.scrollItems.keys();

            while(keys.hasMoreElements()) {
                item = (GameItem)hero.scrollItems.get(keys.nextElement());
                if (item.getPower() == 4) {
                    this.list.add(item);
                }
            }
            break;
        case 9:
            // Shop stock for the current shop index; the byte picks the set, 0 here and 1 in mode
            // 10. Modes with no case leave the list empty.
            items = GameItem.createAll(Inventory.getShopIndex(), (byte)0);

            for(idx = 0; idx < items.length; ++idx) {
                this.list.add(items[idx]);
            }
            break;
        case 10:
            items = GameItem.createAll(Inventory.getShopIndex(), (byte)1);

            for(idx = 0; idx < items.length; ++idx) {
                this.list.add(items[idx]);
            }
        }

        // Clamps the position after the list has shrunk, moving to the last page. An empty list
        // gives scrollTop 0 and cursor -1, which currentItem guards against by checking size.
        // A page that now reaches past the end moves up, keeping the cursor on the same index.
        int lastTop = Math.max(this.list.size() - ROW_LENGTHS[this.mode], 0);
        // Example with page 4: six items left with scrollTop 4, cursor 3 (index 7) gives scrollTop
        // 2, cursor 3, index 5. Eight items with scrollTop 5, cursor 0 gives scrollTop 4, cursor
        // 1, with the index still 5.
        if (this.scrollTop + this.cursor >= this.list.size() - 1) {
            this.scrollTop = lastTop;
            this.cursor = this.list.size() - this.scrollTop - 1;
        } else if (this.scrollTop > lastTop) {
            this.cursor += this.scrollTop - lastTop;
            this.scrollTop = lastTop;
        }

    }

    public final void setMode(int newMode, boolean reset) {
        savedPositions[this.mode][0] = (byte)this.scrollTop;
        savedPositions[this.mode][1] = (byte)this.cursor;
        this.mode = (byte)newMode;
        if (reset) {
            this.cursor = 0;
            this.scrollTop = 0;
        } else {
            this.scrollTop = savedPositions[this.mode][0];
            this.cursor = savedPositions[this.mode][1];
        }

        // Refreshing after restoring lets the clamp fix a saved position that no longer fits the
        // list.
        this.refresh();
    }

    public final GameItem currentItem() {
        return this.list.size() > 0 ? (GameItem)this.list.get(this.scrollTop + this.cursor) : null;
    }

    public final int getScrollTop() {
        return this.scrollTop;
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final int getCount() {
        return this.list.size();
    }

    public final GameItem getItem(int index) {
        return index >= 0 && index < this.list.size() ? (GameItem)this.list.get(index) : null;
    }

    public final int getPageSize() {
        byte pageSize;
        // Smaller of the mode's page height and the list size, so a short list shows only its own
        // items.
        if (ROW_LENGTHS[this.mode] <= this.list.size()) {
            pageSize = ROW_LENGTHS[this.mode];
        } else {
            pageSize = (byte)this.list.size();
        }

        return pageSize;
    }
}
