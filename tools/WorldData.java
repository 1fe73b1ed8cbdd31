import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Writes bin/world.bin: actor types, the hero's attrs, text styles, texts, script field widths,
 * quests, cut-scene routes, patrol routes and the maps with their actors. Layout: the world.bin
 * section of the resource layouts note (big-endian, DataOutputStream). Per-class attrs meanings:
 * the actors note beside it. Called by DataGen.main as WorldData.write(new File(outDir, "bin")).
 */
public final class WorldData {

    private WorldData() {
    }

    // ------------------------------------------------------------------ actor types (attrs[0])

    // Class codes read by Game's factory.
    static final int C_HERO = 0, C_ENEMY = 1, C_GUARD = 2, C_DROP = 3, C_DEFENDER = 4, C_ATTACK_WALKER = 5,
            C_HERO_ACTOR = 6, C_TURRET = 7, C_SHOOTER = 8, C_IDLE = 9, C_DIALOG = 11, C_TRIGGER0 = 12,
            C_TRIGGER1 = 13, C_CAMERA = 14, C_ACTIVE_GUARD = 98;

    // Type flag bits.
    static final int F_HITTABLE = 0x01, F_MONSTER = 0x02, F_HP_BAR = 0x04, F_NO_TURN = 0x10, F_PLAYER = 0x20;

    // Type numbers (index into the table below; 0 = hero and 3 = drop are fixed by the code).
    static final int T_HERO = 0, T_ENEMY = 1, T_GUARD = 2, T_DROP = 3, T_DEFENDER = 4, T_ATTACK_WALKER = 5,
            T_HERO_ACTOR = 6, T_TURRET = 7, T_SHOOTER = 8, T_IDLE = 9, T_DIALOG = 10, T_TRIGGER0 = 11,
            T_TRIGGER1 = 12, T_CAMERA = 13, T_ACTIVE_GUARD = 14;

    /** {classCode, typeFlags, animSlot} per type. */
    static final int[][] TYPES = {
        { C_HERO, F_PLAYER, 1 },                               // 0 hero
        { C_ENEMY, F_HITTABLE | F_MONSTER, 4 },                // 1 caster boss
        { C_GUARD, F_HITTABLE | F_MONSTER, 5 },                // 2 boss of the pair
        { C_DROP, 0, 3 },                                      // 3 item drop
        { C_DEFENDER, F_HITTABLE | F_MONSTER, 6 },             // 4 soldier
        { C_ATTACK_WALKER, F_HITTABLE | F_MONSTER, 7 },        // 5 archer
        { C_HERO_ACTOR, F_HITTABLE | F_MONSTER, 8 },           // 6 the Guard's summoned partner
        { C_TURRET, F_HITTABLE | F_NO_TURN, 9 },               // 7 breakable prop
        { C_SHOOTER, 0, 11 },                                  // 8 shuttling object
        { C_IDLE, 0, 12 },                                     // 9 standing figure / villager
        { C_DIALOG, 0, 14 },                                   // 10 NPC speech (invisible)
        { C_TRIGGER0, 0, 14 },                                 // 11 script trigger / anchor point
        { C_TRIGGER1, 0, 14 },                                 // 12 map exit
        { C_CAMERA, 0, 14 },                                   // 13 camera zone
        { C_ACTIVE_GUARD, 0, 14 },                             // 14 arena lock
    };

    /** Minimum attrs length per class code (largest index read by init + 1). */
    static int minLength(int classCode) {
        // The default of 16 covers indexes 0..15, which the Actor constructor and the per-class
        // set calls fill.
        switch (classCode) {
        case C_HERO: return 21;
        case C_ENEMY: return 39;
        case C_GUARD: return 36;
        case C_DEFENDER: return 60;
        case C_ATTACK_WALKER: return 36;
        case C_HERO_ACTOR: return 18;
        case C_TURRET: return 25;
        case C_SHOOTER: return 22;
        case C_CAMERA: return 23;
        case C_ACTIVE_GUARD: return 27;
        default: return 16;
        }
    }

    // ------------------------------------------------------------------ the hero

    static short[] heroAttrs() {
        // 21 entries, matching minLength(C_HERO).
        short[] a = new short[21];
        a[0] = T_HERO;
        a[1] = 0;          // id (cut-scene row 0)
        a[2] = 2 | 8 | 16; // swing sound (2), hittable by melee (8) and by shots (16)
        a[5] = -1;
        a[6] = 1;          // animation slot 1 (mode 1); 2 when transformed
        a[7] = 0;
        a[15] = 3;         // facing down
        a[16] = 6;         // walk step px per tick -> combat[2]
        a[17] = -1;        // HP-bar label index -> combat[3] (none)
        a[18] = 0;         // label colour index -> combat[21]
        a[19] = 0;         // -> combat[37] (not read by Hero)
        a[20] = 0;         // -> combat[38] (not read by Hero)
        return a;
    }

    // ------------------------------------------------------------------ texts

    static final int[] STYLE_COLORS = { 0x765608, 0xc03020, 0x2060c0 };
    /** Font of each style: 0 small, 1 bold, 2 title (UiConstants); speech bubbles are laid out for small. */
    static final int[] STYLE_FONTS = { 0, 0, 0 };

    /** Each text: the string and its markers {charPos, kind, arg}: 0 break before, 2 style arg, 3 style 0. */
    static final Object[][] TEXTS = {
        { "……", new short[0] },                                                          // 0 (must exist)
        { "勇士，村外的丛林小道最近不太平，听说深处有妖术师作祟。",
            new short[] { 6, 2, 1, 10, 3, 0, 21, 2, 1, 24, 3, 0 } },                               // 1 villager
        { "交给我吧，我这就去看看。", new short[0] },                                       // 2 hero reply
        { "小心那些弓箭手！", new short[] { 4, 2, 2, 7, 3, 0 } },                         // 3 villager, one line
        { "东边的出口通往丛林小道。", new short[] { 7, 2, 1, 11, 3, 0 } },                 // 4 script say
        { "妖术师已被击败，丛林恢复了平静。", new short[0] },                               // 5 quest 1 goal met
        { "村里的木桶碍事得很，帮我打碎它吧，里面的东西归你。", new short[0] },            // 6 elder offers quest 2
        { "木桶里有一瓶药水，回去告诉村长吧。", new short[0] },                           // 7 quest 2 goal met
        { "多谢！这点金币拿去吧。", new short[0] },                                       // 8 quest 2 handed in
        { "这就是丛林小道……回去禀报村长吧。", new short[0] },                             // 9 quest 0 goal met
        { "妖术师就在丛林东北的竞技场里，拜托你了！", new short[0] },                     // 10 quest 0 in, quest 1 offered
        { "你救了全村，大家永远不会忘记你。", new short[0] },                             // 11 quest 1 in: the end
        { "你捡到一个包裹：兵器、护具、回春露和三张技能卡。", new short[0] },               // 12 parcel
    };

    // ------------------------------------------------------------------ script field widths

    // Script commands. 1-9: Game's script runner (actors with attrs[5] >= 0); 10, 16, 26: DialogScript.
    static final int CMD_SAY = 1, CMD_VAR = 2, CMD_QUEST = 3, CMD_SHOP = 4, CMD_CUTSCENE = 5, CMD_ENDING = 6,
            CMD_GOLD = 7, CMD_WAIT = 8, CMD_ITEM = 9, CMD_ENTRY = 10, CMD_DVAR = 16, CMD_DELAY = 26;

    static byte[][] fieldWidths() {
        // There are 27 rows so CMD_DELAY (26) is a valid index. Commands not filled in below take
        // no fields.
        byte[][] w = new byte[27][];
        for (int i = 0; i < w.length; i++) {
            w[i] = new byte[0];
        }
        w[CMD_SAY] = new byte[] { 2 };             // text id
        w[CMD_VAR] = new byte[] { 1, 1, 2 };       // var index, op (0 add, 1 set, 2 random), value
        w[CMD_QUEST] = new byte[] { 1, 2 };        // quest id, status
        w[CMD_SHOP] = new byte[] { 1, 1 };         // kind (0 equipment, 1 consumables), shop index
        w[CMD_CUTSCENE] = new byte[] { 1 };        // route set
        w[CMD_ENDING] = new byte[0];
        w[CMD_GOLD] = new byte[] { 2 };            // amount
        w[CMD_WAIT] = new byte[] { 2 };            // ms
        w[CMD_ITEM] = new byte[] { 1, 2 };         // kind (0 equipment, 1 consumable), code
        w[CMD_ENTRY] = new byte[] { 1, 1, 1, 1, 2 }; // box type, speaker, unused, unused, text id
        w[CMD_DVAR] = new byte[] { 1, 1, 2 };      // var index (>= 0), op (1 set, 0 add, 2 random), value
        w[CMD_DELAY] = new byte[] { 2 };           // ms (ticks = ms / 75)
        return w;
    }

    /** Builds a command list: count byte, then each command byte and its fields at the widths above. */
    static final class Script {
        final byte[][] widths = fieldWidths();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count;

        Script cmd(int cmd, int... fields) {
            // The field count must match the width table, so arguments cannot shift into the next
            // command's bytes.
            if (fields.length != widths[cmd].length) {
                throw new IllegalStateException("command " + cmd + " takes " + widths[cmd].length + " fields");
            }
            body.write(cmd);
            for (int i = 0; i < fields.length; i++) {
                int size = widths[cmd][i];
                // Each field goes out big-endian in exactly its width, keeping only the low bytes.
                // 2250 at width 2 is 0x08 0xCA, and 70000 at width 2 keeps only 0x11 0x70.
                for (int b = size - 1; b >= 0; b--) {
                    body.write((fields[i] >> (8 * b)) & 0xff);
                }
            }
            count++;
            return this;
        }

        /** One DialogScript entry: the 10-command and its exactly two 26-commands. */
        Script entry(int boxType, int speaker, int textId, int showMs, int gapMs) {
            // This is the exact shape checkDialog demands. The two unused fields go out as 0, the
            // first delay is showMs and the second is gapMs.
            return cmd(CMD_ENTRY, boxType, speaker, 0, 0, textId).cmd(CMD_DELAY, showMs).cmd(CMD_DELAY, gapMs);
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            byte[] out = new byte[b.length + 1];
            // The count is one byte and checkDialog reads it signed, so keep a list to at most 127
            // commands.
            out[0] = (byte) count;
            System.arraycopy(b, 0, out, 1, b.length);
            return out;
        }
    }

    // ------------------------------------------------------------------ quests

    static final String[][] QUESTS = {
        { "丛林的异动", "村民说丛林小道最近不太平，去看看发生了什么。" },
        { "妖术师", "击败盘踞在丛林竞技场中的妖术师。" },
        { "碍事的木桶", "打碎村里碍事的木桶，看看里面有没有用得上的东西。" },
    };

    // ------------------------------------------------------------------ cut-scene routes

    /** 9-byte waypoint: start, action, (unused), x, y, flags (1 face right, 2/4 hide, 8 end). */
    static byte[] waypoints(int[][] w) {
        byte[] out = new byte[w.length * 9];
        int last = Integer.MIN_VALUE;
        for (int i = 0; i < w.length; i++) {
            int start = w[i][0], action = w[i][1], x = w[i][2], y = w[i][3], flags = w[i][4];
            // Starts must strictly rise. The first start is compared with Integer.MIN_VALUE, so
            // any value passes. Start, x and y each keep only 16 bits.
            if (start <= last) {
                throw new IllegalStateException("waypoint starts must ascend and differ");
            }
            last = start;
            // && binds tighter than ||, so this fails when flag 8 is on any earlier waypoint or
            // missing from the last one.
            if ((flags & 8) != 0 && i != w.length - 1 || i == w.length - 1 && (flags & 8) == 0) {
                throw new IllegalStateException("only the last waypoint carries flag 8");
            }
            int p = i * 9;
            out[p] = (byte) (start >> 8);
            out[p + 1] = (byte) start;
            out[p + 2] = (byte) action;
            out[p + 3] = 0;
            out[p + 4] = (byte) (x >> 8);
            out[p + 5] = (byte) x;
            out[p + 6] = (byte) (y >> 8);
            out[p + 7] = (byte) y;
            out[p + 8] = (byte) flags;
        }
        return out;
    }

    /** Route sets: set -> row (= actor id, as Game.startCutScene picks rows) -> waypoints. */
    static byte[][][] cutScenes() {
        // Rows are indexed by actor id, so this set needs a row for every id up to the highest one
        // routed. Ids 0 and 1 get empty rows so the villager's route stays at index 2.
        byte[][] set0 = new byte[3][];
        set0[0] = new byte[0];   // hero: stays put
        set0[1] = new byte[0];   // id 1 (the exit trigger on map 0): no route
        // id 2, the villager on map 0: walks right, waits, walks back.
        set0[2] = waypoints(new int[][] {
            { 0, 0, 200, 200, 1 },
            { 10, 0, 264, 200, 1 },
            { 20, 0, 264, 200, 0 },
            { 30, 0, 200, 200, 0 },
            { 31, 0, 200, 200, 8 },
        });
        return new byte[][][] { set0 };
    }

    // ------------------------------------------------------------------ patrol routes (RouteTable)

    /** routes[route][segment] = {offsetList, repeatCount, walkAction}. */
    static final short[][][] PATROL_ROUTES = {
        // 0: soldier patrol: right 2 tiles and back (repeat 4 = 4 passes), then down 2 and back.
        { { 0, 4, 3 }, { 1, 1, 3 } },
        // 1: archer "hold position": every offset is (0,0), so each step ends at once. Needed because
        //    AttackWalker never sets its speed (combat[2] = 0) and could never reach another tile.
        { { 2, 1, 0 } },
    };

    /** offsets[list] = {dx0,dy0, dx1,dy1, ...}; pair 0 is never used, so >= 2 pairs. */
    static final short[][] PATROL_OFFSETS = {
        { 0, 0, 32, 0, 32, 0, -32, 0, -32, 0 },
        { 0, 0, 0, 32, 0, -32 },
        { 0, 0, 0, 0 },
    };

    // ------------------------------------------------------------------ maps

    static final int TILE = 16;

    static int c(int tile) {
        // This gives the tile centre in pixels: c(5) = 88 and c(37) = 600.
        return tile * TILE + TILE / 2;
    }

    static final class Actor {
        final short[] attrs;
        final List<byte[]> conds = new ArrayList<byte[]>();
        final List<byte[]> cmds = new ArrayList<byte[]>();

        Actor(int type, int id, int flags, int x, int y, int length) {
            // Math.max guarantees every index init reads even if the caller passes a shorter
            // length. A larger length leaves room for set() calls beyond the minimum.
            attrs = new short[Math.max(length, minLength(TYPES[type][0]))];
            attrs[0] = (short) type;
            attrs[1] = (short) id;
            attrs[2] = (short) flags;
            attrs[3] = 0;
            attrs[4] = 0;
            attrs[5] = -1;
            attrs[6] = (short) TYPES[type][2];
            attrs[7] = 0;
            attrs[8] = (short) x;
            attrs[9] = (short) y;
            // Visible actors: an absolute box around the feet point (PathWalker start condition 2
            // tests it against the camera view).
            bounds(x - 16, y - 32, x + 16, y);
        }

        Actor bounds(int l, int t, int r, int b) {
            attrs[10] = (short) l;
            attrs[11] = (short) t;
            attrs[12] = (short) r;
            attrs[13] = (short) b;
            return this;
        }

        Actor set(int index, int... values) {
            for (int i = 0; i < values.length; i++) {
                attrs[index + i] = (short) values[i];
            }
            return this;
        }

        Actor script(byte[] cond, byte[] commands) {
            conds.add(cond);
            cmds.add(commands);
            // Any script sets attrs[5] to 0, which is the runner's ">= 0" condition. conds and
            // cmds stay paired by index.
            attrs[5] = 0;
            return this;
        }
    }

    static final class GameMapData {
        int id, place, cols, rows, entryX, entryY;
        byte[] cells;
        final List<Actor> actors = new ArrayList<Actor>();

        GameMapData(int id, int place, int cols, int rows, int entryTileX, int entryTileY) {
            this.id = id;
            this.place = place;
            this.cols = cols;
            this.rows = rows;
            this.entryX = c(entryTileX);
            this.entryY = c(entryTileY);
            // Cells are one byte each, row-major. The four fills close a one-cell 0x40 ring around
            // the edge.
            cells = new byte[cols * rows];
            fill(0, 0, cols - 1, 0, 0x40);
            fill(0, rows - 1, cols - 1, rows - 1, 0x40);
            fill(0, 0, 0, rows - 1, 0x40);
            fill(cols - 1, 0, cols - 1, rows - 1, 0x40);
        }

        void fill(int x0, int y0, int x1, int y1, int v) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    cells[y * cols + x] = (byte) v;
                }
            }
        }

        int cellAt(int px, int py) {
            int x = px / TILE, y = py / TILE;
            // Points off the grid read as 0x40, so an entry or actor placed outside the map fails
            // the blocked-cell checks.
            return x < 0 || y < 0 || x >= cols || y >= rows ? 0x40 : cells[y * cols + x];
        }

        Actor add(Actor a) {
            actors.add(a);
            return a;
        }
    }

    // Actor constructors per class, with the values of each class's init() in order.

    /** PathWalker part (attrs 15..21): start condition, its two arguments, arena id, first action, route, facing. */
    static void walker(Actor a, int cond, int arg16, int arg17, int arena, int firstAction, int route, int dir) {
        a.set(15, cond, arg16, arg17, arena, firstAction, route, dir);
    }

    static GameMapData map0() {
        // "Village": 40x30 tiles (640x480 px).
        GameMapData m = new GameMapData(0, 3, 40, 30, 5, 15);
        m.fill(4, 3, 9, 6, 0x40);      // house
        m.fill(26, 3, 31, 6, 0x40);    // house
        m.fill(15, 20, 16, 20, 32);    // crates (soft)
        m.fill(24, 22, 24, 22, 32);

        // id 1: exit to map 1 (type-1 Trigger: attrs[1] is the TARGET map id), far east of the entry.
        m.add(new Actor(T_TRIGGER1, 1, 0, c(37), c(15), 16)).bounds(584, 216, 624, 280);

        // id 2: villager (IdleBehavior), speaker of the NPC speech below; facing down.
        m.add(new Actor(T_IDLE, 2, 0, c(12), c(12), 16)).set(15, 3);

        // id 3: NPC speech (DialogScript). Condition 1 = hero in bounds, idle, fire pressed; then
        // canStart's check: vars[2] == 0 before the first talk, == 1 afterwards (an unmatched scan
        // resets DialogScript's rotation, so the scripts differ by condition).
        Actor talk = m.add(new Actor(T_DIALOG, 3, 0, c(12), c(12), 16)).bounds(168, 168, 232, 232);
        talk.script(new byte[] { 1, 1, 0, 2, 0, 0 }, new Script()
            .entry(0, 2, 1, 2250, 600)          // villager, two-line box, text 1
            .cmd(CMD_DVAR, 2, 1, 1)             // vars[2] = 1 (talked to the villager)
            .entry(0, 1, 2, 1500, 600)          // hero, text 2
            .bytes());
        talk.script(new byte[] { 1, 1, 0, 2, 0, 1 }, new Script()
            .entry(1, 2, 3, 1500, 300)          // villager, one-line box, text 3
            .bytes());

        // id 4: breakable barrel (Turret): drop chance 100, consumable 0, no equipment, 10 gold.
        m.add(new Actor(T_TURRET, 4, 8 | 16, c(20), c(8), 25))
            .set(15, 0).set(19, 100, 0, -1, 10, 0, 1);

        // id 5: script trigger (type-0 Trigger, run by Game): once (vars[1] == 0) when the hero stands
        // in it: start quest 0, set vars[1] = 1, say text 4, play cut-scene set 0.
        m.add(new Actor(T_TRIGGER0, 5, 0, c(20), c(15), 16)).bounds(312, 216, 344, 280)
            .script(new byte[] { 0, 1, 0, 1, 0, 0 }, new Script()
                .cmd(CMD_QUEST, 0, 1)
                .cmd(CMD_VAR, 1, 1, 1)
                .cmd(CMD_SAY, 4)
                .cmd(CMD_CUTSCENE, 0)
                .bytes());

        // id 6: village elder (IdleBehavior) with Game scripts, talked to with 5 inside its bounds:
        // hands in quest 1 (the last script: the ending), hands in quest 0 and offers quest 1,
        // hands in quest 2, offers quest 2.
        m.add(new Actor(T_IDLE, 6, 0, c(10), c(22), 16)).set(15, 3).bounds(136, 320, 200, 392)
            .script(new byte[] { 1, 1, 1, 1, 0, 99 }, new Script()
                .cmd(CMD_SAY, 11).cmd(CMD_QUEST, 1, 100).cmd(CMD_ENDING).bytes())
            .script(new byte[] { 1, 1, 1, 0, 0, 99 }, new Script()
                .cmd(CMD_SAY, 10).cmd(CMD_QUEST, 0, 100).cmd(CMD_QUEST, 1, 1).cmd(CMD_GOLD, 50).bytes())
            .script(new byte[] { 1, 1, 1, 2, 0, 99 }, new Script()
                .cmd(CMD_SAY, 8).cmd(CMD_QUEST, 2, 100).cmd(CMD_GOLD, 30).bytes())
            .script(new byte[] { 1, 1, 1, 2, 0, 0 }, new Script()
                .cmd(CMD_SAY, 6).cmd(CMD_QUEST, 2, 1).bytes());

        // ids 7, 8: shopkeepers (IdleBehavior): 5 inside the bounds opens the general store
        // (consumables, shop 0) or the smithy (equipment, shop 1).
        m.add(new Actor(T_IDLE, 7, 0, c(28), c(8), 16)).set(15, 3).bounds(424, 104, 488, 168)
            .script(new byte[] { 1, 0 }, new Script().cmd(CMD_SHOP, 1, 0).bytes());
        m.add(new Actor(T_IDLE, 8, 0, c(33), c(10), 16)).set(15, 3).bounds(504, 136, 568, 200)
            .script(new byte[] { 1, 0 }, new Script().cmd(CMD_SHOP, 0, 1).bytes());

        // id 9: quest 2's goal (invisible Trigger, condition 9 = always): quest 2 active and the
        // hero owns >= 1 of consumable 0 (the barrel's drop) -> status 99.
        m.add(new Actor(T_TRIGGER0, 9, 0, c(2), c(2), 16))
            .script(new byte[] { 9, 2, 1, 2, 0, 1, 3, 1, 0, 0 }, new Script()
                .cmd(CMD_QUEST, 2, 99).cmd(CMD_SAY, 7).bytes());

        // id 10: a parcel 3 tiles south of the entry, once (vars[6] == 0): one equipment item per
        // slot, a level-10 sword, three potions 4 (not auto-used) and cards 6, 7, 8 (values 1, 2, 3).
        m.add(new Actor(T_TRIGGER0, 10, 0, c(5), c(18), 16)).bounds(64, 280, 112, 312)
            .script(new byte[] { 0, 1, 0, 6, 0, 0 }, new Script().cmd(CMD_VAR, 6, 1, 1)
                .cmd(CMD_ITEM, 0, 0).cmd(CMD_ITEM, 0, 3).cmd(CMD_ITEM, 0, 6).cmd(CMD_ITEM, 0, 9).cmd(CMD_ITEM, 0, 2)
                .cmd(CMD_ITEM, 1, 4).cmd(CMD_ITEM, 1, 4).cmd(CMD_ITEM, 1, 4)
                .cmd(CMD_ITEM, 1, 6).cmd(CMD_ITEM, 1, 7).cmd(CMD_ITEM, 1, 8).cmd(CMD_SAY, 12).bytes());
        return m;
    }

    static GameMapData map1() {
        // "Jungle path": 60x40 tiles (960x640 px).
        GameMapData m = new GameMapData(1, 6, 60, 40, 4, 20);
        m.fill(10, 10, 11, 10, 32);    // bushes (soft)
        m.fill(10, 11, 10, 11, 32);
        m.fill(35, 25, 36, 25, 32);
        m.fill(20, 5, 20, 5, 32);
        m.fill(39, 1, 39, 8, 0x40);    // arena west wall, gap at rows 9-10
        m.fill(39, 11, 39, 18, 0x40);
        m.fill(40, 19, 58, 19, 0x40);  // arena south wall
        m.fill(53, 34, 58, 38, 0x40);  // solid block where the summoned partner waits

        // id 0: exit back to map 0, north-west, away from the entry (4,20).
        m.add(new Actor(T_TRIGGER1, 0, 0, c(3), c(4), 16)).bounds(32, 48, 80, 96);

        // id 2: soldier (Defender): starts at once (cond 0) on patrol route 0, facing right (flag 1);
        // each of consumable 0, equipment 0 and 15 gold drops at 50 %.
        Actor d = m.add(new Actor(T_DEFENDER, 2, 1 | 2, c(14), c(20), 60));
        walker(d, 0, 0, -1, -1, 0, 0, 1);
        // 23 values fill attrs 22..44. The next line fills 57..59, and length 60 covers both.
        d.set(22, 4, 0, 0, 100, 64, 48, 64, 0, 40, 64, 10, 20, 5, 20, 10, 10, 0, 30, 20, 50, 0, 0, 15);
        d.set(57, 120, 20, 0);

        // id 3: archer (AttackWalker): starts when on screen (cond 2), route 1, facing left.
        Actor aw = m.add(new Actor(T_ATTACK_WALKER, 3, 0, c(24), c(10), 36));
        walker(aw, 2, 0, -1, -1, 0, 1, 0);
        aw.set(23, 0, 0, 0, 0, 160, 32, 15, 3, 30, 0, 0, 60, 15);

        // id 4: shuttle (Shooter): active, shuttles between its start and tile (20,32) at 4 px/tick,
        // action 1 while moving, waits 40 ticks; facing right (flag 1).
        m.add(new Actor(T_SHOOTER, 4, 1, c(8), c(32), 22)).set(15, 1, 1, 20, 32, 1, 4, 40);

        // id 5: idle figure (IdleBehavior), facing down.
        m.add(new Actor(T_IDLE, 5, 0, c(46), c(26), 16)).set(15, 3);

        // id 6: breakable prop (Turret): 50% drops, 5 gold.
        m.add(new Actor(T_TURRET, 6, 8 | 16, c(20), c(26), 25)).set(15, 0).set(19, 50, -1, -1, 5, 0, 1);

        // id 7: camera zone (south-east), all four edges locked; event 2 on entering, 3 on leaving.
        m.add(new Actor(T_CAMERA, 7, 0, 800, 480, 23)).bounds(640, 320, 960, 640)
            .set(15, 1, 1, 1, 1, 2, 3, 0, 0);

        // id 8: arena (ActiveGuard, north-east): one-shot (state 8 after release), released when
        // actor 9 is gone, event 0 on activation and 1 on release (quest 1's goal), nobody may leave (mode 3), all
        // four edges locked.
        m.add(new Actor(T_ACTIVE_GUARD, 8, 0, 792, 168, 27)).bounds(640, 32, 944, 303)
            .set(15, 1, 1, -1, 9, 0, 1, 3, 1, 1, 1, 1, -1);

        // id 9: caster boss (Enemy): waits for arena 8 (cond 1), jumps between anchors 10..13, ring
        // attack from anchor 10.
        Actor e = m.add(new Actor(T_ENEMY, 9, 2, 792, 168, 39));
        walker(e, 1, 0, 8, 8, 0, -1, 0);
        e.set(22, 30, 5);
        // attrs 31..34 = 10..13 are the jump anchors and attrs[38] = 10 is the ring anchor.
        // check() needs all of them on the map.
        e.set(29, 400, 100, 10, 11, 12, 13, 20, 0, 0, 10);

        // ids 10..13: the boss's jump points (type-0 Triggers without scripts: inert, invisible).
        int[][] anchors = { { 712, 88 }, { 872, 88 }, { 712, 248 }, { 872, 248 } };
        for (int i = 0; i < anchors.length; i++) {
            m.add(new Actor(T_TRIGGER0, 10 + i, 0, anchors[i][0], anchors[i][1], 16))
                .bounds(anchors[i][0], anchors[i][1], anchors[i][0], anchors[i][1]);
        }

        // id 14: boss of the pair (Guard): starts once the hero has entered camera zone 7 (event 2),
        // no partner Guard, summons HeroActor 15.
        Actor g = m.add(new Actor(T_GUARD, 14, 0, c(30), c(18), 36));
        walker(g, 5, 2, -1, -1, 0, -1, 0);
        g.set(22, 80, 60, 25, 5, 0, 5);
        // attrs[35] = 15 names the summoned HeroActor, and check() requires it on the map.
        g.set(32, 300, 80, -1, 15);

        // id 15: the Guard's summoned partner (HeroActor), parked inside the solid block until the
        // Guard calls it: linked Guard 14, drops after 8 ticks, stays 40 ticks on the ground.
        m.add(new Actor(T_HERO_ACTOR, 15, 8 | 16, c(56), c(36), 18)).set(15, 14, 8, 40);

        // ids 16, 17: quest goals (invisible Triggers, condition 9 = always): quest 0 active ->
        // 99 on arriving here; quest 1 active and the arena released (eventFlags[1] == 1) -> 99.
        m.add(new Actor(T_TRIGGER0, 16, 0, c(2), c(2), 16))
            .script(new byte[] { 9, 1, 1, 0, 0, 1 }, new Script().cmd(CMD_QUEST, 0, 99).cmd(CMD_SAY, 9).bytes());
        m.add(new Actor(T_TRIGGER0, 17, 0, c(2), c(3), 16))
            .script(new byte[] { 9, 2, 1, 1, 0, 1, 4, 1, 0, 1 }, new Script()
                .cmd(CMD_QUEST, 1, 99).cmd(CMD_SAY, 5).bytes());
        return m;
    }

    // ------------------------------------------------------------------ checks

    static void check(GameMapData[] maps) {
        HashSet<Integer> mapIds = new HashSet<Integer>();
        for (GameMapData m : maps) {
            mapIds.add(m.id);
        }
        for (GameMapData m : maps) {
            String where = "map " + m.id + ": ";
            // 320x240 px is the smallest size allowed. Map 0 is 640x480 and map 1 is 960x640.
            if (m.cols * TILE < 320 || m.rows * TILE < 240) {
                throw new IllegalStateException(where + "smaller than 320x240 px");
            }
            if (m.place < 1 || m.place > 15) {
                throw new IllegalStateException(where + "placeName outside 1..15");
            }
            if (m.cellAt(m.entryX, m.entryY) != 0) {
                throw new IllegalStateException(where + "entry on a blocked cell");
            }
            // The actor count and each attrs length go out as one byte, hence the 127 limits here
            // and below.
            if (m.actors.size() > 127) {
                throw new IllegalStateException(where + "too many actors");
            }
            HashSet<Integer> ids = new HashSet<Integer>();
            for (Actor a : m.actors) {
                int type = a.attrs[0], cls = TYPES[type][0];
                String who = where + "actor " + a.attrs[1] + ": ";
                // Ids must be unique per map. For an exit the id is also the target map id, so one
                // map can hold only one exit to each target.
                if (!ids.add((int) a.attrs[1])) {
                    throw new IllegalStateException(who + "duplicate id");
                }
                // A length below the class minimum would leave init reading past the end. Above
                // 127 it no longer fits its length byte.
                if (a.attrs.length < minLength(cls) || a.attrs.length > 127) {
                    throw new IllegalStateException(who + "bad attrs length " + a.attrs.length);
                }
                // attrs[6] can be overwritten through set(), and this keeps it equal to the type's
                // animation slot.
                if (a.attrs[6] != TYPES[type][2]) {
                    throw new IllegalStateException(who + "attrs[6] differs from the type's slot");
                }
                if (cls == C_TRIGGER1 && !mapIds.contains((int) a.attrs[1])) {
                    throw new IllegalStateException(who + "exit to an unknown map");
                }
                // inside() includes all four edges, so an entry lying exactly on a bounds line
                // counts as covered.
                if (cls == C_TRIGGER1 && inside(a, m.entryX, m.entryY)) {
                    throw new IllegalStateException(who + "exit covers the map entry");
                }
                boolean walker = cls == C_ENEMY || cls == C_GUARD || cls == C_DEFENDER || cls == C_ATTACK_WALKER;
                // Only these classes are tested against the grid. Triggers, camera zones, arenas
                // and the HeroActor may sit on solid cells; HeroActor 15 is parked inside the
                // solid block on map 1.
                if ((walker || cls == C_SHOOTER || cls == C_IDLE || cls == C_TURRET)
                        && m.cellAt(a.attrs[8], a.attrs[9]) != 0) {
                    throw new IllegalStateException(who + "placed on a blocked cell");
                }
                // Only the upper bound is tested, so route -1 (no route, as the Enemy and Guard
                // use) passes.
                if (walker && a.attrs[20] >= PATROL_ROUTES.length) {
                    throw new IllegalStateException(who + "unknown route");
                }
                // && binds first, so this fails when scripts exist while attrs[5] is negative, or
                // when there are more than 127 of them, since their count goes out as one byte.
                if (a.conds.size() != 0 && a.attrs[5] < 0 || a.conds.size() > 127) {
                    throw new IllegalStateException(who + "scripts without attrs[5] >= 0");
                }
            }
            // This is a second pass, so references to actors added later resolve against the full
            // id set. The Enemy's anchors 10..13 are added after it.
            for (Actor a : m.actors) {
                int cls = TYPES[a.attrs[0]][0];
                if (cls == C_ENEMY) {
                    for (int i = 31; i <= 34; i++) {
                        need(ids, a.attrs[i], where + "enemy anchor");
                    }
                    need(ids, a.attrs[38], where + "enemy ring anchor");
                }
                if (cls == C_GUARD) {
                    need(ids, a.attrs[35], where + "guard's HeroActor");
                }
                if (cls == C_HERO_ACTOR) {
                    need(ids, a.attrs[15], where + "HeroActor's guard");
                }
                if (cls == C_DIALOG) {
                    for (byte[] cmds : a.cmds) {
                        checkDialog(cmds, ids, where + "dialog " + a.attrs[1]);
                    }
                }
            }
        }
        for (short[][] route : PATROL_ROUTES) {
            for (short[] seg : route) {
                // seg[0] is an index into PATROL_OFFSETS.
                if (seg[0] < 0 || seg[0] >= PATROL_OFFSETS.length) {
                    throw new IllegalStateException("route names a missing offset list");
                }
            }
        }
        for (short[] list : PATROL_OFFSETS) {
            // At least two pairs are needed because pair 0 is never used. Offset list 2 has
            // exactly four shorts.
            if (list.length < 4 || list.length % 2 != 0) {
                throw new IllegalStateException("offset list needs >= 2 (dx,dy) pairs");
            }
        }
    }

    static boolean inside(Actor a, int x, int y) {
        // The bounds are attrs 10..13 (left, top, right, bottom), inclusive on all four edges.
        return x >= a.attrs[10] && x <= a.attrs[12] && y >= a.attrs[11] && y <= a.attrs[13];
    }

    static void need(HashSet<Integer> ids, int id, String what) {
        if (!ids.contains(id)) {
            throw new IllegalStateException(what + " " + id + " is not on the map");
        }
    }

    /** Re-parses a DialogScript command list as DialogScript does, and checks its entries. */
    static void checkDialog(byte[] s, HashSet<Integer> ids, String where) {
        byte[][] w = fieldWidths();
        // s[0] is read as a signed byte.
        int n = s[0], p = 1, counted = 0, delays = 0, entries = 0;
        for (int i = 0; i < n; i++) {
            int cmd = s[p++];
            if (cmd != CMD_ENTRY && cmd != CMD_DELAY && cmd != CMD_DVAR) {
                throw new IllegalStateException(where + ": command " + cmd + " not understood by DialogScript");
            }
            int[] f = new int[w[cmd].length];
            for (int k = 0; k < f.length; k++) {
                int size = w[cmd][k], v = 0;
                for (int b = 0; b < size; b++) {
                    v = (v << 8) | (s[p++] & 0xff);
                }
                // Fields are sign-extended by width, so a one-byte 0x80 reads as -128 and a
                // two-byte 0xFFFF as -1. Any other width keeps the raw value.
                f[k] = size == 1 ? (byte) v : size == 2 ? (short) v : v;
            }
            if (cmd == CMD_DVAR) {
                // Only DVAR is checked for a negative index. It is not counted toward the entry
                // shape.
                if (f[0] < 0) {
                    throw new IllegalStateException(where + ": variable index < 0 is dropped");
                }
                continue;
            }
            counted++;
            if (cmd == CMD_ENTRY) {
                entries++;
                if (f[4] < 0 || f[4] >= TEXTS.length) {
                    throw new IllegalStateException(where + ": missing text " + f[4]);
                }
                // Only speakers above 1 are looked up among the map's ids, so 0 and 1 pass
                // unchecked. The hero's entries above use speaker 1.
                if (f[1] > 1 && !ids.contains(f[1])) {
                    throw new IllegalStateException(where + ": speaker " + f[1] + " is not on the map");
                }
            } else {
                delays++;
            }
        }
        // Leftover bytes after n commands mean the count and the bodies disagree. Reading past the
        // end would already have thrown ArrayIndexOutOfBoundsException.
        if (p != s.length) {
            throw new IllegalStateException(where + ": field widths do not add up");
        }
        // Each 10 needs exactly two 26s, and n / 3 must equal the entry count, so DVAR commands
        // may add at most two to n in the whole list. Example: entry, DVAR, entry gives n = 7,
        // counted = 6, delays = 4 and 7 / 3 = 2 entries; a third DVAR would make n = 9 and fail.
        if (counted != entries * 3 || delays != entries * 2 || n / 3 != entries) {
            throw new IllegalStateException(where + ": every entry needs one 10 and exactly two 26 commands");
        }
    }

    // ------------------------------------------------------------------ writing

    public static void write(File binDir) throws Exception {
        // check runs before any byte is built, and the file is assembled in memory first. A failed
        // check or a bad text therefore never leaves a partial world.bin.
        GameMapData[] maps = { map0(), map1() };
        check(maps);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);

        // The order of the sections below is the file layout, and each count is one byte unless
        // written as a short.
        out.writeByte(TYPES.length);
        for (int[] t : TYPES) {
            // Class code 98 (C_ACTIVE_GUARD) still fits in one byte.
            out.writeByte(t[0]);
            out.writeByte(t[1]);
            out.writeByte(t[2]);
        }

        short[] hero = heroAttrs();
        out.writeByte(hero.length);
        for (short v : hero) {
            out.writeShort(v);
        }

        out.writeByte(STYLE_COLORS.length);
        for (int i = 0; i < STYLE_COLORS.length; i++) {
            out.writeInt(STYLE_COLORS[i]);
            out.writeByte(STYLE_FONTS[i]);
        }

        out.writeShort(TEXTS.length);
        for (Object[] t : TEXTS) {
            String text = (String) t[0];
            short[] seq = (short[]) t[1];
            if (seq.length % 3 != 0) {
                throw new IllegalStateException("text markers come in triples");
            }
            for (int i = 0; i < seq.length; i += 3) {
                // Marker positions count chars of the Java string, not encoded bytes. Text 1 has
                // markers at 6, 10, 21 and 24, all below its length.
                if (seq[i] < 0 || seq[i] >= text.length()) {
                    throw new IllegalStateException("marker outside its text: " + text);
                }
            }
            // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
            // bytes.
            out.writeUTF(text);
            out.writeByte(seq.length / 3);
            for (short v : seq) {
                out.writeShort(v);
            }
        }

        byte[][] widths = fieldWidths();
        out.writeByte(widths.length);
        for (byte[] row : widths) {
            out.writeByte(row.length);
            out.write(row);
        }

        out.writeByte(QUESTS.length);
        for (String[] q : QUESTS) {
            out.writeUTF(q[0]);
            out.writeUTF(q[1]);
        }

        byte[][][] sets = cutScenes();
        out.writeByte(sets.length);
        for (byte[][] set : sets) {
            out.writeByte(set.length);
            for (byte[] row : set) {
                out.writeShort(row.length);
                out.write(row);
            }
        }

        out.writeByte(PATROL_ROUTES.length);
        for (short[][] route : PATROL_ROUTES) {
            out.writeByte(route.length);
            for (short[] seg : route) {
                out.writeShort(seg[0]);
                out.writeShort(seg[1]);
                out.writeShort(seg[2]);
            }
        }
        out.writeByte(PATROL_OFFSETS.length);
        for (short[] list : PATROL_OFFSETS) {
            out.writeByte(list.length);
            for (short v : list) {
                out.writeShort(v);
            }
        }

        out.writeByte(maps.length);
        for (GameMapData m : maps) {
            out.writeShort(m.id);
            out.writeByte(m.place);
            out.writeShort(m.cols);
            out.writeShort(m.rows);
            // Tile width and tile height are written separately, both as TILE.
            out.writeShort(TILE);
            out.writeShort(TILE);
            out.writeShort(m.entryX);
            out.writeShort(m.entryY);
            out.write(m.cells);
            out.writeByte(m.actors.size());
            for (Actor a : m.actors) {
                out.writeByte(a.attrs.length);
                for (short v : a.attrs) {
                    out.writeShort(v);
                }
                out.writeByte(a.conds.size());
                for (byte[] b : a.conds) {
                    out.writeShort(b.length);
                    out.write(b);
                }
                // All conditions are written before all command lists and are paired by position.
                // The single conds count above covers both.
                for (byte[] b : a.cmds) {
                    out.writeShort(b.length);
                    out.write(b);
                }
            }
        }
        out.flush();

        // isDirectory is tested first because mkdirs returns false for a directory that already
        // exists.
        if (!binDir.isDirectory() && !binDir.mkdirs()) {
            throw new IOException("cannot create " + binDir);
        }
        FileOutputStream file = new FileOutputStream(new File(binDir, "world.bin"));
        try {
            buf.writeTo(file);
        } finally {
            file.close();
        }
    }
}
