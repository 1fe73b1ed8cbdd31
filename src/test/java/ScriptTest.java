/*
 * Tests scripted content: speech scripts, trigger scripts, a cut-scene, quests and the quest log,
 * the shop, and the ending. Each test starts a new game through newGameAt and drives it with key
 * presses through Emu. A dialog is detected by Inventory.open being true. Progress is read back
 * from Game fields such as questStatus, vars, state and eventFlags, and from the scene number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scripts: speech bubbles, actor scripts, quests and the quest log, the shop, cut-scenes, the ending. */
public class ScriptTest {

    /** A new game on map 0 (the village), the hero at (x, y). */
    private static short[] newGameAt(int x, int y) throws Exception {
        Emu.toTitle();
        Emu.key(-5);
        // The hero is placed by writing attrs[8] and attrs[9] straight after the new game. A
        // script bound to that spot fires during the 200 ms that follow.
        short[] h = (short[]) Emu.get(Emu.get("Game", "hero"), "attrs");
        h[8] = (short) x;
        h[9] = (short) y;
        Thread.sleep(200);
        return h;
    }

    private static short[] quests() throws Exception {
        return (short[]) Emu.get("Game", "questStatus");
    }

    private static int state() throws Exception {
        return (Integer) Emu.get("Game", "state");
    }

    private static boolean dialogShows() throws Exception {
        return (Boolean) Emu.get("Inventory", "open");
    }

    /** Presses 5 on a say dialog once it has opened out. */
    private static void confirm() throws Exception {
        // Fails the test if no dialog opens within 2 s. The 600 ms sleep covers the opening before
        // -5 is sent.
        assertTrue(Emu.waitFor(2000, ScriptTest::dialogShows));
        Thread.sleep(600);
        Emu.key(-5);
    }

    @Test
    public void villagerSpeaksOverSpeakersAndSetsVariable() throws Exception {
        newGameAt(200, 224);
        // Actor 3 is the talk script. The hero's spot (200,224) lies inside its bounds, so the
        // next -5 starts it.
        Object talk = Emu.call("Game", "getActor", 3);
        short[] vars = (short[]) Emu.get("Game", "vars");
        Emu.key(-5);
        assertEquals("started by 5 inside the bounds", 1, ((short[]) Emu.get(talk, "attrs"))[3]);
        assertEquals(Emu.call("Game", "getText", 1), Emu.get(talk, "text"));
        assertEquals("the villager speaks", 2, Emu.get(talk, "speakerId"));
        // The script alternates speakers: the villager (speaker 2) until its first delay sets
        // vars[2] to 1, then the hero (speaker 1) for two delays until attrs[3] returns to 0.
        assertTrue("its first delay ends with vars[2] = 1", Emu.waitFor(8000, () -> vars[2] == 1));
        assertEquals("then the hero", 1, Emu.get(talk, "speakerId"));
        assertTrue("ends after the hero's two delays",
                Emu.waitFor(4000, () -> ((short[]) Emu.get(talk, "attrs"))[3] == 0));
        Emu.key(-5);
        // With vars[2] now 1, the same press picks text 3 instead of text 1.
        assertEquals("vars[2] == 1 picks the second script", Emu.call("Game", "getText", 3), Emu.get(talk, "text"));
        // vars[2] is changed to 7 while the second script runs. It must still be 7 after the
        // script ends, so the first script's write of 1 is not applied again.
        vars[2] = 7;
        assertTrue(Emu.waitFor(8000, () -> ((short[]) Emu.get(talk, "attrs"))[3] == 0));
        assertEquals("the first script's variable change stays with it", 7, vars[2]);
    }

    interface Drawing {
        Object on(Graphics g) throws Exception;
    }

    /** Runs a drawing on a fresh white image and returns its pixels; fails if it does not return. */
    private static int[] draw(Drawing drawing) throws Exception {
        Image img = Image.createImage(320, 40);
        Graphics g = img.getGraphics();
        // Runs the drawing on a daemon thread, so a call that never returns does not keep the JVM
        // alive. get times out after 2 s and fails the test, and shutdownNow then interrupts the
        // thread.
        ExecutorService run = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        try {
            run.submit(() -> drawing.on(g)).get(2, TimeUnit.SECONDS);
        } finally {
            run.shutdownNow();
        }
        int[] px = new int[320 * 40];
        img.getRGB(px, 0, 320, 0, 0, 320, 40);
        return px;
    }

    /** Tagged text in a 200-px box at x 100. */
    private static int[] tagged(String str) throws Exception {
        return draw(g -> Emu.call("GameUtils", "drawWrappedText", g, str, 0, 100, 0, 200, 40, 0));
    }

    @Test
    public void textWrapsInANarrowBoxAndGoesOnAfterAGradeBadge() throws Exception {
        Emu.toTitle();
        // Both calls wrap "WW" in a 1 px wide box. They pass only by returning within draw's 2 s,
        // so a word wider than the box must not loop forever.
        draw(g -> Emu.call("TextUtil", "drawWrappedText", g, "WW", 0, 0, 0, 1, 40, 20, 0, -1));
        draw(g -> Emu.call("GameUtils", "drawWrappedText", g, "WW", 0, 0, 0, 1, 40, 20, 0, 0));
        // The two images differ only if "CD" after the grade tag is actually drawn.
        assertFalse("text after a grade badge is drawn", Arrays.equals(tagged("AB[/x=E]"), tagged("AB[/x=E]CD")));
    }

    @Test
    public void triggerScriptRunsOnceWithStateTwelve() throws Exception {
        // Standing at (328,248) fires the trigger. While its dialog shows, Game.state is 12, quest
        // 0 has status 1, and vars[1] is 1.
        short[] h = newGameAt(328, 248);
        assertTrue(Emu.waitFor(2000, ScriptTest::dialogShows));
        assertEquals(12, state());
        assertEquals("quest 0 started", 1, quests()[0]);
        assertEquals(1, ((short[]) Emu.get("Game", "vars"))[1]);
        confirm();
        assertTrue("script ends after the cut-scene", Emu.waitFor(12000, () -> state() == 0));
        // Moving the hero out and back onto the trigger spot must not reopen the dialog, because
        // vars[1] is already 1.
        h[8] = 100;
        Thread.sleep(300);
        h[8] = 328;
        Thread.sleep(500);
        assertFalse("vars[1] == 1 keeps it from running again", dialogShows());
    }

    @Test
    public void cutSceneMovesVillagerPansCameraAndLocksHero() throws Exception {
        short[] h = newGameAt(328, 248);
        assertTrue(Emu.waitFor(2000, ScriptTest::dialogShows));
        short[] villager = (short[]) Emu.get(Emu.call("Game", "getActor", 2), "attrs");
        int camX = (Integer) Emu.call("Camera", "getViewX");
        confirm();
        assertTrue((Boolean) Emu.get("Game", "cutScene"));
        // Right is held during the cut-scene. The hero must stay at x 328 while the villager walks
        // to x 264, then back to 200 when the cut-scene ends.
        Emu.press(-4);
        assertTrue("walks to the second waypoint", Emu.waitFor(4000, () -> villager[8] == 264));
        Emu.release(-4);
        assertEquals("hero locked", 328, h[8]);
        assertNotEquals("camera panned", camX, Emu.call("Camera", "getViewX"));
        assertTrue("back to its start", Emu.waitFor(6000, () -> !(Boolean) Emu.get("Game", "cutScene")));
        assertEquals(200, villager[8]);
        // Once the cut-scene is over, the same key must move the hero again.
        Emu.press(-4);
        Thread.sleep(400);
        Emu.release(-4);
        assertTrue("play resumes", h[8] > 328);
    }

    @Test
    public void elderOffersQuestWhichIsMetThenHandedIn() throws Exception {
        newGameAt(168, 350);
        // Talking to the elder at (168,350) and confirming accepts quest 2 (status 1). Giving the
        // hero a potion meets the goal (status 99). A second talk and confirm hands it in (status
        // 100, gold +30).
        Emu.key(-5);
        confirm();
        assertEquals("accepted", 1, quests()[2]);
        assertEquals(2, ((int[]) Emu.call("Game", "getActiveQuests"))[0]);
        Object hero = Emu.get("Game", "hero");
        Emu.call(hero, "addPotion", Emu.call("GameItem", "create", (short) 1, (short) 0));
        assertTrue("goal met", Emu.waitFor(2000, () -> quests()[2] == 99));
        confirm();
        int gold = ((int[]) Emu.get(hero, "combat"))[11];
        Emu.key(-5);
        confirm();
        assertEquals("handed in", 100, quests()[2]);
        assertEquals(gold + 30, ((int[]) Emu.get(hero, "combat"))[11]);
        assertEquals(2, ((int[]) Emu.call("Game", "getDoneQuests"))[0]);
        assertEquals(0, ((int[]) Emu.call("Game", "getActiveQuests")).length);
        // '#' opens the quest log, recognised by mode 8 at the top of Inventory.modeStack. -7
        // closes it back to scene 4.
        Emu.key('#');
        assertEquals("quest log", 8, ((int[]) Emu.get("Inventory", "modeStack"))[(Integer) Emu.get("Inventory", "stackTop")]);
        Emu.key(-7);
        assertEquals(4, Emu.scene());
    }

    @Test
    public void shopSellsForGoldAndReturnsToPlay() throws Exception {
        newGameAt(456, 150);
        Object hero = Emu.get("Game", "hero");
        int[] combat = (int[]) Emu.get(hero, "combat");
        Emu.key(-5);
        assertEquals(12, ((int[]) Emu.get("Inventory", "modeStack"))[(Integer) Emu.get("Inventory", "stackTop")]);
        assertEquals("consumables", (byte) 1, Emu.get("Inventory", "shopKind"));
        assertEquals("shop 0", (byte) 0, Emu.call("Inventory", "getShopIndex"));
        // With 0 gold, two presses must end on the not-enough notice, which -7 dismisses. With
        // 1000 gold, the same two presses buy one potion.
        combat[11] = 0;
        Emu.key(-5);
        Emu.key(-5);
        assertTrue("too little gold", (Boolean) Emu.get("Inventory", "showingNotEnough"));
        Emu.key(-7);
        combat[11] = 1000;
        Emu.key(-5);
        Emu.key(-5);
        assertTrue("gold taken", combat[11] < 1000);
        assertEquals("potion added", 1, Emu.call("Game", "countOf", 0));
        Emu.key(-7);
        assertEquals("back to play", 4, Emu.scene());
        assertTrue(Emu.waitFor(1000, () -> state() == 0));
    }

    @Test
    public void arenaReleaseMeetsLastQuestAndElderShowsEnding() throws Exception {
        newGameAt(100, 100);
        // Quest 1 is set active, but the goal is not met on map 1 until eventFlags[1], the arena's
        // release event, is raised.
        quests()[1] = 1;
        Emu.set("Game", "currentMap", 1);
        Thread.sleep(500);
        assertEquals("not before the arena's release event", 1, quests()[1]);
        ((short[]) Emu.get("Game", "eventFlags"))[1] = 1;
        assertTrue(Emu.waitFor(2000, () -> quests()[1] == 99));
        confirm();
        Emu.set("Game", "currentMap", 0);
        Thread.sleep(300);
        short[] h = (short[]) Emu.get(Emu.get("Game", "hero"), "attrs");
        h[8] = 168;
        h[9] = 350;
        Thread.sleep(200);
        Emu.key(-5);
        confirm();
        assertEquals("ending", 9, Emu.scene());
        // Before each press, endingPage must equal the page index. After the last page the scene
        // returns to the title (2).
        String[] pages = ((String[][]) Emu.get("UiConstants", "DIALOGUE"))[0];
        for (int i = 0; i < pages.length; i++) {
            assertEquals(i, Emu.get("Game", "endingPage"));
            Emu.key(-5);
        }
        assertEquals("title", 2, Emu.scene());
    }
}
