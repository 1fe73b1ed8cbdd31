/*
 * Drives the running game through Emu and checks the in-game menus, the system menu, saving,
 * loading and pausing. Each test presses device keys on the current screen, then reads the game's
 * statics and objects by reflection to see what changed. All tests share one emulator and one set
 * of game statics. Each test therefore starts from Emu.toTitle, and tests that touch saves first
 * empty the record store. The helpers reach the menus by key presses, so they depend on the menu's
 * current entry and cursor position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Menus: in-game menu and its pages, system menu, save and load, pause. Exit: StartTest. */
public class MenuTest {

    /** New game; the hero walks south onto the parcel and confirms its message. */
    private static Object newGameWithParcel() throws Exception {
        // A key press at the title enters play. Holding -2 moves the hero until Inventory.open
        // turns true, meaning the parcel's message is up; only then is the key released and the
        // message confirmed.
        Emu.toTitle();
        Emu.key(-5);
        Emu.press(-2);
        assertTrue("parcel found", Emu.waitFor(3000, () -> (Boolean) Emu.get("Inventory", "open")));
        Emu.release(-2);
        answer(-5);
        return Emu.get("Game", "hero");
    }

    /** Answers a dialog once it has grown to full size. */
    private static void answer(int key) throws Exception {
        Thread.sleep(600);
        Emu.key(key);
    }

    /** From play or the main menu: runs main-menu entry i (0 status .. 5 system). */
    private static void menu(int entry) throws Exception {
        // In play (scene 4), -6 opens the main menu first; from any other scene the main menu is
        // assumed to be open already.
        if (Emu.scene() == 4) {
            Emu.key(-6);
        }
        byte[] state = (byte[]) Emu.get("Inventory", "mainMenuState");
        // Counts forward presses from the current entry to the wanted one, wrapping at six; the +6
        // keeps the count non-negative. Example: at entry 4, wanting entry 1, (1 - 4 + 6) % 6 = 3
        // presses.
        for (int n = (entry - state[0] + 6) % 6; n > 0; n--) {
            Emu.key(-4);
        }
        Emu.key(-5);
    }

    private static int mode() throws Exception {
        return (Integer) Emu.get("Inventory", "currentMode");
    }

    private static int[] combat(Object hero) throws Exception {
        return (int[]) Emu.get(hero, "combat");
    }

    /** The list entry under the cursor, read from the fields (repeated reflective calls fail). */
    private static Object current() throws Exception {
        Object menu = Emu.get("ItemMenu", "INSTANCE");
        // The list index is the page's first row plus the cursor row within the page.
        int at = (Integer) Emu.get(menu, "scrollTop") + (Integer) Emu.get(menu, "cursor");
        return ((Object[]) Emu.get(Emu.get(menu, "list"), "items"))[at];
    }

    private static int currentCode() throws Exception {
        Object item = current();
        // An empty row (the Return row) reads as -1; otherwise the code is element 3 of the item's
        // state.
        return item == null ? -1 : ((short[]) Emu.get(item, "state"))[3];
    }

    /** Moves the list cursor down to the item with this code (type << 12 | index). */
    private static void downTo(int code) throws Exception {
        // At most eight presses, so a code that never appears ends in a failed assertEquals
        // instead of an endless loop.
        for (int i = 0; i < 8 && currentCode() != code; i++) {
            Emu.key(-2);
        }
        assertEquals(code, currentCode());
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) Emu.get("Inventory", name);
    }

    @Test
    public void mainMenuMovesThroughSixEntriesAndBackToPlay() throws Exception {
        Emu.toTitle();
        Emu.key(-5);
        Emu.key(-6);
        // After -6 from play, the main menu is scene 6 in mode 11.
        assertEquals(6, Emu.scene());
        assertEquals(11, mode());
        byte[] state = (byte[]) Emu.get("Inventory", "mainMenuState");
        int start = state[0];
        Emu.key(-4);
        assertEquals((start + 1) % 6, Emu.get("Inventory", "mainMenuIndex"));
        for (int i = 0; i < 5; i++) {
            Emu.key(-4);
        }
        // One press plus five more makes six, which must land back on the starting entry.
        assertEquals("six entries wrap round", start, Emu.get("Inventory", "mainMenuIndex"));
        // Leaving with -7 returns to play with an empty menu stack (stackTop -1).
        Emu.key(-7);
        assertEquals(4, Emu.scene());
        assertEquals(-1, Emu.get("Inventory", "stackTop"));
    }

    @Test
    public void statusPageShowsTheHerosFigures() throws Exception {
        Emu.toTitle();
        Emu.key(-5);
        int[] c = combat(Emu.get("Game", "hero"));
        // Element 11 is given a known value so its label can be checked exactly. The other labels
        // are compared with whatever the hero already has.
        c[11] = 345;
        menu(0);
        assertEquals(3, mode());
        String[] l = (String[]) Emu.get("Inventory", "statLabels");
        // Labels are not in combat-array order; these pairs pin which combat element each status
        // label shows.
        assertEquals("" + c[0], l[6]);
        assertEquals(c[4] + "/" + c[5], l[8]);
        assertEquals(c[6] + "/" + c[7], l[9]);
        assertEquals("" + c[8], l[0]);
        assertEquals("" + c[9], l[1]);
        assertEquals("" + c[36], l[4]);
        assertEquals(c[10] + "/" + c[26], l[7]);
        assertEquals("" + c[2], l[3]);
        assertEquals(c[44] + "/" + c[45], l[12]);
        assertEquals("345", l[5]);
        Emu.key(-7);
        assertEquals(11, mode());
    }

    @Test
    public void equipEverySlotWithPreviewRefuseTooHighLevelAndUnequip() throws Exception {
        Object hero = newGameWithParcel();
        int[] c = combat(hero);
        int atk = c[8];
        menu(1);
        assertEquals(5, mode());
        // Each item code is paired with the combat element (slot) that should receive it when
        // equipped.
        int[] wanted = { 0, 3, 6, 9 }; // sword, cloth, headband, charm (level 1)
        int[] slot = { 28, 29, 32, 33 };
        for (int s = 0; s < 4; s++) {
            Emu.key(-5);
            if (s == 0) {
                // Only the first pass tries the level-10 sword. The preview must show +40 attack
                // in equipStatDelta[5], confirming must raise the warning, and -7 closes the
                // warning.
                downTo(2); // level-10 sword
                short[] delta = (short[]) Emu.get("Inventory", "equipStatDelta");
                assertEquals("preview: attack +40", 40, delta[5]);
                Emu.key(-5);
                assertTrue("level 10 refused", flag("showingWarning"));
                Emu.key(-7);
            }
            downTo(wanted[s]);
            Emu.key(-5);
            assertEquals(wanted[s], c[slot[s]]);
            // Moves to the next slot row for the next pass.
            Emu.key(-2);
        }
        // Only the sword among the four items changes element 8.
        assertEquals("sword adds 8", atk + 8, c[8]);
        Emu.key(-7);
        menu(2);
        // One -4 from the bag's first page reaches mode 10, where the equipped sword can be chosen
        // and unequipped.
        Emu.key(-4);
        assertEquals(10, mode());
        downTo(0);
        Emu.key(-5);
        assertTrue(flag("showingUnequipPrompt"));
        Emu.key(-5);
        assertEquals(-1, c[28]);
        assertEquals(atk, c[8]);
    }

    @Test
    public void bagUsesAPotionSellsItemsForHalfAndShowsCards() throws Exception {
        Object hero = newGameWithParcel();
        int[] c = combat(hero);
        // A low value makes the heal visible: 10 + 150 = 160.
        c[4] = 10;
        menu(2);
        assertEquals(4, mode());
        assertEquals("potion 4", 1 << 12 | 4, currentCode());
        Object potion = current();
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("healed 150", 160, c[4]);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        // Selling one potion valued at 80 must add 40, and the potion's count in state[2] drops to
        // 1.
        assertEquals("80 / 2", 40, c[11]);
        assertEquals(1, ((short[]) Emu.get(potion, "state"))[2]);
        Emu.key(-4);
        assertEquals(10, mode());
        downTo(2);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        // Selling item 2 adds 2000 / 2 = 1000, giving 40 + 1000 = 1040, and removes key "2" from
        // the hero's equipment.
        assertEquals("2000 / 2 more", 1040, c[11]);
        assertFalse(((Hashtable<?, ?>) Emu.get(hero, "equipmentItems")).containsKey("2"));
        Emu.key(-4);
        assertEquals(6, mode());
        assertEquals("three cards", 3, Emu.get(Emu.get(Emu.get("ItemMenu", "INSTANCE"), "list"), "count"));
        Emu.key(-7);
        menu(2);
        Emu.key(-4);
        // A single -4 landing on mode 10 again shows the bag reopened on its first tab, not on the
        // card tab left before.
        assertEquals("re-entered bag starts on tab 0", 10, mode());
    }

    /** Moves down each row of the open chooser: the text under the list is that row's description. */
    private static void describesEachRow() throws Exception {
        // Walks every row of the visible page, comparing each item's description with the text
        // last drawn under the list.
        int rows = (Integer) Emu.call(Emu.get("ItemMenu", "INSTANCE"), "getPageSize");
        for (int i = 0; i < rows; i++) {
            if (current() != null) { // the Return row has none
                assertEquals("row " + i, Emu.call(current(), "getDescription"), Emu.get("UiForm", "lastText"));
            }
            Emu.key(-2);
        }
    }

    @Test
    public void choosersDescribeTheRowUnderTheCursor() throws Exception {
        newGameWithParcel();
        menu(1);
        Emu.key(-5);
        assertTrue(flag("showingDetail"));
        describesEachRow();
        Emu.key(-7);
        Emu.key(-7);
        Emu.key(-7);
        menu(4);
        assertEquals(9, mode());
        Emu.key(-5);
        assertTrue(flag("selectingSlot"));
        describesEachRow();
    }

    @Test
    public void sellingFromAScrolledPageKeepsThePageOnTheList() throws Exception {
        newGameWithParcel();
        menu(2);
        Emu.key(-4);
        assertEquals(10, mode());
        Object menu = Emu.get("ItemMenu", "INSTANCE");
        // Four presses down, then two up, leave the page scrolled so it starts at row 2.
        for (int i = 0; i < 4; i++) {
            Emu.key(-2);
        }
        Emu.key(-1);
        Emu.key(-1);
        assertEquals("scrolled", 2, Emu.get(menu, "scrollTop"));
        int at = (Integer) Emu.get(menu, "scrollTop") + (Integer) Emu.get(menu, "cursor");
        // The item after the selected one is recorded before the sale so the test can tell whether
        // the list shifts up.
        Object next = Emu.call(menu, "getItem", at + 1);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals("sold", 4, Emu.call(menu, "getCount"));
        // With one item fewer, the page moves up to start at row 1, keeping it full, and the
        // recorded item now sits under the cursor.
        assertEquals(1, Emu.get(menu, "scrollTop"));
        assertEquals("the next item slides under the cursor", next, current());
    }

    @Test
    public void skillsPageThenThreeCardsFuseIntoASkill() throws Exception {
        Object hero = newGameWithParcel();
        menu(3);
        assertEquals(7, mode());
        assertTrue(((String) Emu.call("BattleStats", "getLabel", 0)).contains("烈焰斩"));
        Emu.key(-7);
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(9, mode());
        // For card slot s, the test opens the chooser, moves down s rows so each slot takes a
        // different card, confirms, and waits until skillSlotSelected clears.
        for (int s = 0; s < 3; s++) {
            Emu.key(-5);
            for (int i = 0; i < s; i++) {
                Emu.key(-2);
            }
            Emu.key(-5);
            assertTrue(Emu.waitFor(3000, () -> !flag("skillSlotSelected")));
        }
        Emu.key(-5);
        assertTrue("asks", flag("confirmUpgrade"));
        int skill = (Integer) Emu.get("Inventory", "upgradeSkill");
        // The skill must be inactive before the fusion is confirmed and active after it. The next
        // lines check that one card remains and then reset the skill's slotFlags entry, since the
        // statics outlive this test.
        assertFalse((Boolean) Emu.call("BattleStats", "isActive", skill));
        Emu.key(-5);
        assertTrue("skill page again", Emu.waitFor(3000, () -> mode() == 7));
        assertTrue("learned", (Boolean) Emu.call("BattleStats", "isActive", skill));
        assertEquals("cards used up", 1, ((Hashtable<?, ?>) Emu.get(hero, "scrollItems")).size());
        ((short[][]) Emu.get("BattleStats", "slotFlags"))[skill] = new short[] { -1, -1, -1 };
    }

    @Test
    public void systemMenuLeadsToSaveBackToGameAndTitle() throws Exception {
        Emu.toTitle();
        Emu.key(-5);
        menu(5);
        // The system menu is scene 7 in mode 14; -5 opens the save page (mode 111), and -7 returns
        // to the system menu in scene 7.
        assertEquals(7, Emu.scene());
        assertEquals(14, mode());
        Emu.key(-5);
        assertEquals("save page", 111, mode());
        Emu.key(-7);
        assertEquals(7, Emu.scene());
        for (int i = 0; i < 3; i++) {
            Emu.key(-2);
        }
        Emu.key(-5);
        assertEquals("back to the game", 4, Emu.scene());
        menu(5);
        // Two rows down from the top of the system menu is the entry that returns to the title and
        // clears Game.hero.
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals("title", 2, Emu.scene());
        assertEquals(null, Emu.get("Game", "hero"));
    }

    @Test
    public void saveAsksBeforeOverwritingAndObeysTheLock() throws Exception {
        Emu.toTitle();
        // Slot 0 starts empty, so the first save completes without asking.
        deleteSaves();
        Emu.key(-5);
        menu(5);
        Emu.key(-5);
        Emu.key(-5);
        assertTrue("saved", flag("showingSaveSuccess"));
        assertTrue(((boolean[]) Emu.get("Game", "slotUsed"))[0]);
        answer(-5);
        Emu.key(-5);
        assertTrue("asks", flag("showingOverwriteDialog"));
        // In the overwrite dialog, -6 accepts the overwrite.
        answer(-6);
        assertTrue("overwritten", flag("showingSaveSuccess"));
        answer(-5);
        Emu.key(-5);
        Object quests = Emu.get("Game", "questStatus");
        // Restored in finally so later tests get back the quest array even if the answer throws.
        Emu.set("Game", "questStatus", null); // the next write fails
        try {
            answer(-6);
        } finally {
            Emu.set("Game", "questStatus", quests);
        }
        assertTrue("a failed write says so", flag("showingSaveError"));
        answer(-5);
        assertFalse("closing the error ends the overwrite", flag("showingOverwriteDialog") || flag("open"));
        ((short[]) Emu.get("Game", "flags"))[60] = 1;
        // With flags[60] set, choosing slot 2 must be refused with the busy dialog and leave slot
        // index 1 unused; the flag is cleared right after the press.
        Emu.key(-2);
        Emu.key(-5);
        ((short[]) Emu.get("Game", "flags"))[60] = 0;
        assertTrue("refused", flag("showingBusyDialog"));
        assertFalse("slot 2 stays empty", ((boolean[]) Emu.get("Game", "slotUsed"))[1]);
    }

    @Test
    public void loadRestoresTheSaveFromTitleAndSystemMenu() throws Exception {
        Emu.toTitle();
        deleteSaves();
        Object hero = newGameWithParcel();
        // A different map is loaded so the save can be checked for the map it records.
        Emu.set("Game", "currentMap", 1);
        assertTrue(Emu.waitFor(3000, () -> (Integer) Emu.get("Game", "loadedMap") == 1));
        short[] vars = (short[]) Emu.get("Game", "vars");
        // Distinctive values in vars, questStatus and element 11 let the test check the load.
        // vars[9] is zeroed after saving, so only the load can set it back to 7.
        vars[9] = 7;
        ((short[]) Emu.get("Game", "questStatus"))[2] = 99;
        combat(hero)[11] = 500;
        menu(5);
        short[] at = ((short[]) Emu.get(hero, "attrs")).clone();
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5); // saved into slot 2
        answer(-5);
        Emu.key(-7);
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5); // back to the title
        vars[9] = 0;
        Emu.key(-2);
        Emu.key(-5); // Continue
        // Continue opens the load page (scene 13); slot 1 is empty and must say so before moving
        // down to slot 2.
        assertEquals(13, Emu.scene());
        Emu.key(-5);
        assertTrue("slot 1 is empty", flag("showingNoSaveDialog"));
        answer(-5);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(4, Emu.scene());
        Object loaded = Emu.get("Game", "hero");
        assertNotSame(hero, loaded);
        assertEquals(1, Emu.get("Game", "currentMap"));
        short[] now = (short[]) Emu.get(loaded, "attrs");
        assertEquals(at[8], now[8]);
        assertEquals(at[9], now[9]);
        assertEquals(500, combat(loaded)[11]);
        assertEquals(7, vars[9]);
        assertEquals(99, ((short[]) Emu.get("Game", "questStatus"))[2]);
        // The loaded hero must carry the saved item tables: five equipment entries and four cards.
        assertEquals(5, ((Hashtable<?, ?>) Emu.get(loaded, "equipmentItems")).size());
        assertEquals(4, ((Hashtable<?, ?>) Emu.get(loaded, "scrollItems")).size());
        // The same slot 2 is loaded through the system menu's load entry. This must again create a
        // new hero object.
        menu(5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals("loaded from the system menu", 4, Emu.scene());
        assertNotSame(loaded, Emu.get("Game", "hero"));
    }

    @Test
    public void hidingTheScreenPausesUntilAKey() throws Exception {
        Emu.toTitle();
        Emu.key(-5);
        Display display = Display.getDisplay((MIDlet) Emu.get("CMIDlet", "instance"));
        Displayable game = display.getCurrent();
        // Showing another screen over the game pauses it (state 1). After returning, frameTick
        // must stay still until a key resumes play (state 0).
        display.setCurrent(new Form("call"));
        assertTrue(Emu.waitFor(3000, () -> (Boolean) Emu.get("Game", "paused")));
        assertEquals(1, Emu.call("Game", "getState"));
        display.setCurrent(game);
        Thread.sleep(300);
        int tick = (Integer) Emu.get("Game", "frameTick");
        Thread.sleep(500);
        assertEquals("loop waits", tick, Emu.get("Game", "frameTick"));
        Emu.key(-5);
        assertEquals(0, Emu.call("Game", "getState"));
        assertTrue(Emu.waitFor(1000, () -> (Integer) Emu.get("Game", "frameTick") > tick));
    }

    private static void deleteSaves() throws Exception {
        try {
            // Deleting a store that does not exist throws, so the failure is ignored.
            RecordStore.deleteRecordStore("wunv_Name");
        } catch (Exception e) {
            // none yet
        }
    }
}
