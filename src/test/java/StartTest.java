/*
 * Covers start-up from the splash to the title and a new game. Emu.restart and Emu.toTitle put the
 * application back at a known point before each test. Checks read Game and splash fields, the
 * current display, and scene numbers: 0 while the splash is paused, 2 for the title, 3 for more
 * games, 4 for play, and 13 for the load page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Start-up: splash and sound question, splash interruption, title menu, new game. */
public class StartTest {

    @Test
    public void splashAsksSoundThenHandsBackToTheGame() throws Exception {
        Emu.toTitle();
        assertTrue("left soft key turns sound on", (Boolean) Emu.get("Game", "soundFlag"));
        assertFalse((Boolean) Emu.get("Game", "splashRunning"));
        assertEquals("Game", Emu.current());
    }

    @Test
    public void hiddenSplashPausesUntilCentreKey() throws Exception {
        Emu.restart();
        // After a restart, -6 answers the splash's sound question. splashAsksSound shows that this
        // soft key turns sound on.
        Emu.key(-6);
        MIDlet midlet = (MIDlet) Emu.get("CMIDlet", "instance");
        Display display = Display.getDisplay(midlet);
        Object splash = display.getCurrent();
        // Showing another Form hides the splash, and it must then set its paused flag.
        display.setCurrent(new Form("call"));
        assertTrue(Emu.waitFor(3000, () -> (Boolean) Emu.get(splash, "paused")));
        display.setCurrent((javax.microedition.lcdui.Displayable) splash);
        Thread.sleep(1500);
        // Showing the splash again does not resume it. It stays in scene 0 until -5 clears paused,
        // and only then does it end at the title.
        assertEquals("still paused", 0, Emu.scene());
        Emu.key(-5);
        assertFalse((Boolean) Emu.get(splash, "paused"));
        assertTrue("splash ends and shows the title", Emu.waitFor(30000, () -> Emu.scene() == 2));
    }

    @Test
    public void splashHiddenBeforeItsThreadRunsStillHandsBack() throws Exception {
        Emu.toTitle();
        MIDlet midlet = (MIDlet) Emu.get("CMIDlet", "instance");
        // The static paused flag is set before a new splash is built, so the splash starts hidden
        // before its thread runs. The game must still become current, and the flag is reset in
        // finally.
        Emu.set("SplashCanvas", "paused", true);
        try {
            Emu.type("SplashCanvas").getConstructors()[0].newInstance(midlet, Emu.get("Game", "world"), 320, 240, false);
            assertTrue("back to the game", Emu.waitFor(3000, () -> "Game".equals(Emu.current())));
        } finally {
            Emu.set("SplashCanvas", "paused", false);
        }
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Emu.toTitle();
        Object game = Emu.get("Game", "world");
        // From entry 0, -1 wraps to entry 3. Choosing that entry must set getProgress to 100 and
        // clear CMIDlet.instance.
        Emu.key(-1);
        assertEquals(3, Emu.get("Game", "menuOffset"));
        Emu.key(-5);
        assertEquals(100, Emu.call("Game", "getProgress"));
        assertEquals(null, Emu.get("CMIDlet", "instance"));
    }

    @Test
    public void titleMenuMovesAndRunsItsEntries() throws Exception {
        Emu.toTitle();
        // -2 moves to entry 1, which opens the load page (scene 13). -7 returns to the title.
        Emu.key(-2);
        assertEquals(1, Emu.get("Game", "menuOffset"));
        Emu.key(-5); // Continue: the load page
        assertEquals(13, Emu.scene());
        Emu.key(-7);
        assertEquals(2, Emu.scene());
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5); // More games
        assertEquals(3, Emu.scene());
        Emu.key(-7);
        assertEquals(2, Emu.scene());
    }

    @Test
    public void newGameBuildsHeroMapAndWalks() throws Exception {
        Emu.toTitle();
        assertEquals(0, Emu.get("Game", "menuOffset"));
        // -5 on entry 0 starts play (scene 4). The hero must be in slot 0 of actors, at level 1,
        // with a positive max HP.
        Emu.key(-5);
        assertEquals(4, Emu.scene());
        Object hero = Emu.get("Game", "hero");
        assertNotNull(hero);
        int[] combat = (int[]) Emu.get(hero, "combat");
        assertEquals("level 1", 1, combat[0]);
        assertTrue("max HP from npcTables", combat[5] > 0);
        Object[] actors = (Object[]) Emu.get("Game", "actors");
        assertTrue(actors.length > 1 && actors[0] == hero);
        short[] attrs = (short[]) Emu.get(hero, "attrs");
        int x = attrs[8];
        Emu.press(-4);
        Thread.sleep(800);
        Emu.release(-4);
        assertTrue("walked right", ((short[]) Emu.get(hero, "attrs"))[8] > x);
    }
}
