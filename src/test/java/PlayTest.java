/*
 * Drives the running game from JUnit through Emu. Each test starts a fresh game on a chosen map
 * with play, writes actor fields in place, presses keys, and polls with Emu.waitFor until the
 * expected state appears or the timeout fails the assertion. Most tests fetch an actor's attrs
 * (short) and combat (int) arrays once and read them repeatedly. They therefore rely on the game
 * changing those same arrays rather than replacing them. Helpers find actors by id, place the
 * hero, line up fights and scan popup texts by prefix. Sleeps after each move give the game loop
 * frames to react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Play on the field: moving, fighting every enemy kind, loot, levels, zones, exits and death. */
public class PlayTest {

    /** A new game, on map m (the loop loads it as a map change). */
    private static Object play(int m) throws Exception {
        // From the title, key -5 picks the first menu entry, which StartTest shows is a new game.
        // Writing currentMap afterwards switches to map m.
        Emu.toTitle();
        Emu.key(-5);
        Emu.set("Game", "currentMap", m);
        // The wait compares loadedMap with m, so play returns only after the loop has finished
        // loading. Without it the hero and actors could still belong to the previous map. The 200
        // ms sleep gives the loop a few more frames before the hero is read.
        assertTrue(Emu.waitFor(3000, () -> (Integer) Emu.get("Game", "loadedMap") == m));
        Thread.sleep(200);
        return Emu.get("Game", "hero");
    }

    private static short[] attrs(Object a) throws Exception {
        return (short[]) Emu.get(a, "attrs");
    }

    private static int[] combat(Object a) throws Exception {
        return (int[]) Emu.get(a, "combat");
    }

    /**
     * Starts at index 1, skipping slot 0, which StartTest shows holds the hero. Returns the first
     * actor whose attrs[1] equals id, or null if none does. Callers use the result without a null
     * check, so an id missing from the map ends the test with an exception.
     */
    private static Object actor(int id) throws Exception {
        Object[] all = (Object[]) Emu.get("Game", "actors");
        for (int i = 1; i < all.length; i++) {
            if (attrs(all[i])[1] == id) {
                return all[i];
            }
        }
        return null;
    }

    /** Puts the hero at (x, y), facing dir. */
    private static void put(Object hero, int x, int y, int dir) throws Exception {
        // attrs[8] and attrs[9] are x and y. Writing them moves the hero at once, with no walking
        // and no collision check. The 150 ms sleep lets the loop run with the new position and
        // facing before the caller goes on.
        short[] h = attrs(hero);
        h[8] = (short) x;
        h[9] = (short) y;
        Emu.call(hero, "setDirection", (short) dir);
        Thread.sleep(150);
    }

    /** Once the hero stands and the enemy stands, walks or blocks, puts the hero 30 px in front of it. */
    private static void faceOff(Object hero, Object enemy) throws Exception {
        short[] h = attrs(hero), e = attrs(enemy);
        // Hero state 0 and enemy states 0, 1, 9 or 11 are the ready states. The hero is then
        // placed 30 px to the left of the enemy at the same y, with direction 1.
        assertTrue("both ready", Emu.waitFor(3000, () -> h[3] == 0 && (e[3] <= 1 || e[3] == 9 || e[3] == 11)));
        put(hero, e[8] - 30, e[9], 1);
    }

    /**
     * Element 0 of each popup entry is its text. The scan stops at the first match and gives false
     * for an empty vector. It reads only the current popups, so callers that may be early poll it
     * through waitFor.
     */
    private static boolean popup(Object a, String prefix) throws Exception {
        Vector<?> v = (Vector<?>) Emu.get(a, "popups");
        for (int i = 0; i < v.size(); i++) {
            if (((String[]) v.elementAt(i))[0].startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The trailing 100 ms lets movement from the hold settle before the caller reads positions.
     */
    private static void hold(int key, long ms) throws Exception {
        Emu.press(key);
        Thread.sleep(ms);
        Emu.release(key);
        Thread.sleep(100);
    }

    @Test
    public void walkTurnDashAndBlocking() throws Exception {
        Object hero = play(0);
        short[] h = attrs(hero);
        // A single tap of -3 only turns the hero. The turn is checked on attrs[15], not on
        // position.
        Emu.key(-3);
        assertEquals("a press turns left", 0, h[15]);
        int x = h[8];
        // 800 ms of -4 must move the hero more than 20 px. For example, from x 100 the hero must
        // end past 120.
        hold(-4, 800);
        assertTrue("holding right walks", h[8] > x + 20);
        x = h[8];
        // Two presses 80 ms apart form a double tap. State 9 is expected while the second press is
        // still held, which is why the release comes after the wait.
        Emu.press(-4);
        Thread.sleep(80);
        Emu.release(-4);
        Thread.sleep(80);
        Emu.press(-4);
        assertTrue("a double press dashes", Emu.waitFor(500, () -> h[3] == 9));
        Emu.release(-4);
        // The fixed spots (88,120), (170,200) and (350,360) sit against the house wall, the
        // villager and the crate on map 0. Each assertion bounds the coordinate that obstacle
        // should stop.
        put(hero, 88, 120, 2);
        hold(-1, 600);
        assertTrue("the house wall stops the hero", h[9] >= 112);
        put(hero, 170, 200, 1);
        hold(-4, 800);
        assertTrue("the villager's cell blocks", h[8] < 192);
        put(hero, 350, 360, 1);
        hold(-4, 1500);
        // The crate counts as passed only if x goes beyond 400 and y has left 360, meaning the
        // hero went round it rather than through it.
        assertTrue("the crate is side-stepped", h[8] > 400 && h[9] != 360);
    }

    @Test
    public void attackComboDamageCriticalAndBar() throws Exception {
        Object hero = play(1);
        Object soldier = actor(2);
        short[] s = attrs(soldier);
        int[] sc = combat(soldier);
        sc[39] = 0; // no dodging, no walking off, no striking, no backing off
        sc[2] = 0;
        sc[36] = 0;
        sc[43] = 0;
        faceOff(hero, soldier);
        // hp and x0 are taken after faceOff, so damage and knockback are measured from the
        // face-off position.
        int hp = sc[4], x0 = s[8];
        // -5 stays held until a popup starting with "-" appears, so attacks keep coming until one
        // lands.
        Emu.press(-5);
        assertTrue("damage digits", Emu.waitFor(1000, () -> popup(soldier, "-")));
        Emu.release(-5);
        assertTrue("hits land", sc[4] < hp);
        assertTrue("knocked back", Emu.waitFor(1000, () -> s[8] > x0));
        // Two more taps must raise the hero's kind byte to at least 1, which the test takes as the
        // combo chaining.
        Emu.key(-5);
        Emu.key(-5);
        assertTrue("the combo chains", Emu.waitFor(1000, () -> (Byte) Emu.get(hero, "kind") >= 1));
        assertTrue("HP bar shown", (Integer) Emu.get(soldier, "hpBarTimer") > 0);
        // The test relies on the hero's combat[36] set to 100 to make the next hit critical. A
        // critical hit is recognised by a popup starting with "*".
        combat(hero)[36] = 100;
        faceOff(hero, soldier);
        Emu.press(-5);
        assertTrue("critical", Emu.waitFor(1000, () -> popup(soldier, "*")));
        Emu.release(-5);
    }

    @Test
    public void skillsRefuseOrCastAndTransformReverts() throws Exception {
        Object hero = play(0);
        int[] c = combat(hero);
        short[] h = attrs(hero);
        int mp = c[6];
        // Key 49 is the character '1' and triggers skill 0. Before the skill is activated, MP
        // (combat[6]) must stay unchanged.
        Emu.key(49);
        assertEquals("skill 0 not learned: nothing", mp, c[6]);
        Emu.call("BattleStats", "activate", (byte) 0);
        Emu.key(49);
        assertTrue("cast", Emu.waitFor(500, () -> h[3] == 5 && (Byte) Emu.get(hero, "kind") == 5));
        assertTrue("costs MP", c[6] < mp);
        // The wait result is not asserted. Pressing again right after the cast must be refused
        // with the cooldown popup.
        Emu.waitFor(2000, () -> h[3] == 0);
        Emu.key(49);
        assertTrue("on cooldown", popup(hero, "技能未就绪"));
        ((int[]) Emu.get(hero, "skillCooldowns"))[0] = 0;
        // The cooldown was cleared just before this step. Setting MP one below getManaCost(0)
        // therefore leaves MP as the only reason to refuse.
        c[6] = (Integer) Emu.call("BattleStats", "getManaCost", 0) - 1; // no MP potions to drink
        Emu.key(49);
        assertTrue("short of MP", popup(hero, "魔法不足"));
        // After activating entry 8 and copying combat[45] into combat[44], key 42 (the character
        // '*') must change attrs[6] from 1 to 2.
        Emu.call("BattleStats", "activate", (byte) 8);
        c[44] = c[45];
        Emu.key(42);
        assertTrue("transformed", Emu.waitFor(3000, () -> h[6] == 2));
        // Three ticks make the mode run out well inside the 2 s wait, after which attrs[6] must
        // return to 1.
        Emu.set("Hero", "modeTicksLeft", 3);
        assertTrue("reverts when its time runs out", Emu.waitFor(2000, () -> h[6] == 1));
    }

    @Test
    public void takeHitsKnockDownAndGetUp() throws Exception {
        Object hero = play(1);
        short[] h = attrs(hero);
        int[] c = combat(hero);
        Object guard = actor(14);
        combat(guard)[35] = 0; // no summons here
        ((short[]) Emu.get("Game", "eventFlags"))[2] = 1; // as after entering camera zone 7
        // Puts the hero near the guard and lets the guard attack. The condition reads as (state 6
        // with a nonzero combo) or state 16, because && binds before ||. Either case counts as
        // knocked down.
        put(hero, 488, 340, 2);
        int hp = c[4];
        assertTrue("knocked down", Emu.waitFor(8000, () -> h[3] == 6 && (Byte) Emu.get(hero, "combo") != 0 || h[3] == 16));
        assertTrue("hurt", c[4] < hp);
        // The hero is moved away from the guard so nothing hits it again while the test waits for
        // state 0.
        put(hero, 100, 100, 3);
        assertTrue("gets up", Emu.waitFor(3000, () -> h[3] == 0));
    }

    @Test
    public void statusesRunOutAndPotionsAreDrunk() throws Exception {
        Object hero = play(0);
        int[] c = combat(hero);
        int speed = c[2], attack = c[8], hp = c[4];
        // The three statuses are checked only through their effects: speed halved, attack raised
        // by 9, and HP below its start. The wait watches statusActive[1] alone, then speed and
        // attack must be back to their starting values.
        Emu.call(hero, "addStatus", (byte) 0, 1, (short) 50);
        Emu.call(hero, "addStatus", (byte) 1, 2, (short) 7);
        Emu.call(hero, "addStatus", (byte) 4, 1, (short) 9);
        assertEquals("slowed", speed / 2, c[2]);
        assertEquals("attack up", attack + 9, c[8]);
        assertTrue("timers run out", Emu.waitFor(3000, () -> !((boolean[]) Emu.get(hero, "statusActive"))[1]));
        assertEquals(speed, c[2]);
        assertEquals(attack, c[8]);
        assertTrue("poisoned", c[4] < hp);
        Emu.call(hero, "addPotion", Emu.call("GameItem", "create", (short) 1, (short) 0));
        // Sets HP to exactly a fifth of max HP; with max HP 100 that is 20. The wait passes once
        // HP rises above 20 within 1 s, which requires the potion to be drunk on its own.
        c[4] = c[5] / 5;
        assertTrue("potion drunk at 30 % HP", Emu.waitFor(1000, () -> c[4] > c[5] / 5));
    }

    @Test
    public void archerFiresThreeShotsThatHitTheHero() throws Exception {
        Object hero = play(1);
        Object archer = actor(3);
        short[] a = attrs(archer);
        // Places the hero 100 px to the archer's left on the same row.
        put(hero, a[8] - 100, a[9], 1);
        Object[] pool = (Object[]) Emu.get("Projectile", "pool");
        assertTrue("a volley of three", Emu.waitFor(5000, () -> {
            int n = 0;
            for (Object p : pool) {
                // Counts pool entries whose stats[0] is not negative and whose owner is this
                // archer, compared by identity. The wait passes only when exactly three are
                // counted in one poll.
                n += ((int[]) Emu.get(p, "stats"))[0] >= 0 && Emu.get(p, "owner") == archer ? 1 : 0;
            }
            return n == 3;
        }));
        // hp is taken after the volley is seen. The wait re-reads combat(hero) on each poll, so
        // any later hit shows.
        int hp = combat(hero)[4];
        assertTrue("a shot hits", Emu.waitFor(3000, () -> combat(hero)[4] < hp));
    }

    @Test
    public void arenaLocksAndCasterJumpsBetweenAnchors() throws Exception {
        Object hero = play(1);
        short[] h = attrs(hero);
        Object arena = actor(8), caster = actor(9);
        short[] e = attrs(caster);
        put(hero, 660, 160, 1);
        // Stepping to (660,160) must set the arena's attrs[3] to 1 and eventFlags[0] to 1.
        assertTrue("arena active", Emu.waitFor(1000, () -> attrs(arena)[3] == 1));
        assertEquals("activation event", 1, ((short[]) Emu.get("Game", "eventFlags"))[0]);
        // Mask 24 requires both bit 8 and bit 16 of the caster's attrs[2].
        assertTrue("the caster wakes", Emu.waitFor(1000, () -> (e[2] & 24) == 24));
        hold(-3, 800);
        // Even after 800 ms of walking left, x must stay at 640 or more, which is the lock.
        assertTrue("locked in", h[8] >= 640);
        assertTrue("jumps to an anchor", Emu.waitFor(8000, () -> e[8] == 712 || e[8] == 872));
        // Flag 256 on the caster must release the arena (state 8), set eventFlags[1], and let the
        // hero walk left of 640 again.
        Emu.call(caster, "setFlags", 256);
        assertTrue("released", Emu.waitFor(1000, () -> attrs(arena)[3] == 8));
        assertEquals("release event", 1, ((short[]) Emu.get("Game", "eventFlags"))[1]);
        hold(-3, 800);
        assertTrue("free to leave", h[8] < 640);
    }

    @Test
    public void arenaOnRecordedActorsHoldsWhileOneLivesAndTheHeroStays() throws Exception {
        Object hero = play(1);
        Object arena = actor(8), caster = actor(9);
        short[] g = attrs(arena), e = attrs(caster);
        // The arena's combat[27] of 2, plus the caster registered through addWatched, makes the
        // arena's hold depend on the recorded actors. The caster's combat[27] of 5 comes with the
        // expectation that it wakes only after a delay.
        combat(arena)[27] = 2;
        combat(caster)[27] = 5;
        Emu.call(arena, "addWatched", caster);
        put(hero, 660, 160, 1);
        assertTrue("arena active", Emu.waitFor(1000, () -> g[3] == 1));
        assertTrue("the caster wakes after its delay", Emu.waitFor(2000, () -> (e[2] & 24) == 24));
        // Checked right after the caster woke: a living recorded actor keeps the arena at state 1.
        assertEquals("a live recorded actor holds the arena", 1, g[3]);
        // Moving to x 500, outside the arena, must release it even though the caster still lives.
        put(hero, 500, 160, 1);
        assertTrue("the hero leaving releases it", Emu.waitFor(1000, () -> g[3] == 8));

        // A new game builds new actors, so the arena and caster are looked up again instead of
        // reusing the old references.
        hero = play(1);
        Object arena2 = actor(8), caster2 = actor(9);
        combat(arena2)[27] = 2;
        Emu.call(arena2, "addWatched", caster2);
        // The caster is flagged 256 before the hero enters, so the arena must release as soon as
        // it activates.
        Emu.call(caster2, "setFlags", 256);
        put(hero, 660, 160, 1);
        assertTrue("a recorded actor that is gone releases it", Emu.waitFor(1000, () -> attrs(arena2)[3] == 8));
    }

    @Test
    public void cameraZoneHoldsViewAndWakesTheGuardWhoSummons() throws Exception {
        Object hero = play(1);
        Object guard = actor(14), diver = actor(15);
        short[] g = attrs(guard);
        // State 10 is the guard's waiting state before the camera zone is entered.
        assertEquals("the guard waits", 10, g[3]);
        put(hero, 700, 400, 3);
        // Checked right after put's 150 ms sleep, so the entering event must be raised within
        // those frames.
        assertEquals("entering event", 1, ((short[]) Emu.get("Game", "eventFlags"))[2]);
        assertTrue("view inside the zone", Emu.waitFor(8000, () -> (Short) Emu.get("Camera", "camX") >= 640 && (Short) Emu.get("Camera", "camY") >= 320));
        assertTrue("the guard wakes", Emu.waitFor(1000, () -> g[3] != 10));
        // The takeHits test sets combat[35] to 0 to prevent summons. Here 100 is used so the guard
        // summons the diver.
        combat(guard)[35] = 100;
        put(hero, g[8] + 60, g[9] - 40, 0);
        assertTrue("the diver is summoned", Emu.waitFor(5000, () -> (Boolean) Emu.get(diver, "active")));
        // frameTick must advance by more than 10 in 1.5 s after the summon, which shows the loop
        // did not stop.
        int tick = (Integer) Emu.get("Game", "frameTick");
        Thread.sleep(1500);
        assertTrue("the loop lives on", (Integer) Emu.get("Game", "frameTick") > tick + 10);
        int cols = (Integer) Emu.get("GameMap", "cols");
        try {
            // With cols set to 15, a requested camX of 50 must come back as 0. cols is put back in
            // finally, so the narrow width does not outlast this check even when it fails.
            Emu.set("GameMap", "cols", 15);
            Emu.call("Camera", "setViewPosition", (short) 50, (short) 0);
            assertEquals("a map narrower than the view pins the camera at 0", (short) 0, Emu.get("Camera", "camX"));
        } finally {
            Emu.set("GameMap", "cols", cols);
        }
    }

    @Test
    public void killsGiveExperienceLevelsAndDrops() throws Exception {
        Object hero = play(1);
        int[] c = combat(hero);
        Object soldier = actor(2);
        short[] s = attrs(soldier);
        int[] sc = combat(soldier);
        // The soldier is made easy to kill: speed 0, no dodging, HP 1. s[44] is later used as the
        // gold it drops.
        sc[2] = 0;
        sc[39] = 0;
        sc[4] = 1;
        s[41] = 100;
        // combat[10] is set one below combat[26], and the test expects one kill to bring level 2.
        c[10] = c[26] - 1;
        int gold = c[11], items = ((java.util.Hashtable<?, ?>) Emu.get(hero, "equipmentItems")).size();
        put(hero, s[8] - 30, s[9], 1);
        Emu.press(-5);
        assertTrue("level 2", Emu.waitFor(2000, () -> c[0] == 2));
        Emu.release(-5);
        assertTrue("level-up popup", popup(hero, "升至2级"));
        assertTrue("the drop lies on the map", Emu.waitFor(3000, () -> {
            for (Object d : (Object[]) Emu.get("Game", "drops")) {
                if (d != null) {
                    return true;
                }
            }
            return false;
        }));
        // Gold must grow by exactly the soldier's attrs[44], and only after the death animation.
        // That is why this wait comes after the drop check.
        assertTrue("gold after the death animation", Emu.waitFor(3000, () -> c[11] == gold + s[44]));
        assertTrue("equipment", ((java.util.Hashtable<?, ?>) Emu.get(hero, "equipmentItems")).size() > items);
    }

    @Test
    public void propBreaksIntoConsumableAndGold() throws Exception {
        Object hero = play(0);
        int[] c = combat(hero);
        Object crate = actor(4);
        short[] t = attrs(crate);
        int gold = c[11];
        put(hero, t[8] - 30, t[9], 1);
        Emu.press(-5);
        // Both waits must pass in order: state 8 first, then state 2.
        assertTrue("broken after its animation", Emu.waitFor(2000, () -> t[3] == 8) && Emu.waitFor(2000, () -> t[3] == 2));
        Emu.release(-5);
        // Gold must grow by the crate's attrs[22], and countOf(0) must become positive for the
        // consumable.
        assertTrue("gold", Emu.waitFor(1000, () -> c[11] == gold + t[22]));
        assertTrue("consumable", Emu.waitFor(1000, () -> (Integer) Emu.call("Game", "countOf", 0) > 0));
    }

    @Test
    public void patrolRunsEachSegmentItsRepeatCount() throws Exception {
        play(1);
        Object soldier = actor(2);
        short[][][] routes = (short[][][]) Emu.get("RouteTable", "routes");
        // routes[0][1][1] is the repeat count of segment 1 of route 0. It is changed to 3 and put
        // back in finally, so the edited table does not outlast this test.
        short count = routes[0][1][1];
        try {
            routes[0][1][1] = 3;
            assertTrue("on patrol", Emu.waitFor(3000, () -> Emu.get(soldier, "pathState") != null));
            short[] path = (short[]) Emu.get(soldier, "pathState");
            // pathState[2] is forced to 1 during the first segment. Once pathState[0] reaches 1,
            // the test expects a value of at least 2, which a counter left at the forced 1 would
            // not give.
            path[2] = 1;
            assertTrue("the second segment", Emu.waitFor(8000, () -> path[0] == 1));
            assertTrue("takes its own count", path[2] >= 2);
        } finally {
            routes[0][1][1] = count;
        }
    }

    @Test
    public void exitLoadsTheOtherMapAtItsEntry() throws Exception {
        Object hero = play(0);
        // From (560,248), walking right for 800 ms reaches the exit. The loaded map must become 1,
        // with the hero, re-read from Game, placed at (72,328) and a place banner shown.
        put(hero, 560, 248, 1);
        hold(-4, 800);
        assertTrue(Emu.waitFor(2000, () -> (Integer) Emu.get("Game", "loadedMap") == 1));
        short[] h = attrs(Emu.get("Game", "hero"));
        assertEquals(72, h[8]);
        assertEquals(328, h[9]);
        assertTrue("place name shown", (Integer) Emu.get("Game", "bannerTicks") > 0);
    }

    @Test
    public void deathReturnsToTheTitle() throws Exception {
        Object hero = play(1);
        short[] a = attrs(actor(3));
        // With HP at 1, a single arrow from actor 3 must bring the hero to state 8. After the
        // death animation the scene must be the title (2) and Game.hero null.
        combat(hero)[4] = 1;
        put(hero, a[8] - 100, a[9], 1);
        assertTrue("an arrow kills", Emu.waitFor(8000, () -> attrs(hero)[3] == 8));
        assertTrue("title after the death animation", Emu.waitFor(5000, () -> Emu.scene() == 2));
        assertEquals(null, Emu.get("Game", "hero"));
    }
}
