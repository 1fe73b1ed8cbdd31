/*
 * Builds the game's binary tables, UI layouts, animation blocks, PNG images and a short WAV under
 * the bin folder of the directory given as the first argument. Each binary resource is assembled
 * in memory: a lambda writes fields in the exact order a reader must consume them into a
 * DataOutputStream, bytes returns the result and save writes it. UI layouts are groups of 18-short
 * Cell records. Animations are Anim blocks whose tiles point at modules of one shared Sheet, and
 * that sheet is packed into a single PNG stored after the blocks. The static state (bin, gs and
 * the SHADOW/BLADE module ids) must be set before the helpers that read it run, and main and anims
 * ensure this through their call order.
 */
import java.awt.Color; import java.awt.Graphics2D; import java.awt.image.BufferedImage; import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream; import java.io.File; import java.io.FileOutputStream; import java.io.IOException;
import java.util.ArrayList; import java.util.Arrays; import java.util.HashMap; import java.util.List; import java.util.Map;
import javax.imageio.ImageIO;

/*
 * DataGen: writes the game's resources under <outDir>/bin/ (run: java DataGen target/classes).
 * Files: gameData.bin, uiform_1.bin, uires_1.bin, anims.bin, num_s/m/l/p.png, corner0..3.png, exp.png,
 * gplus/*.png; world.bin comes from WorldData.write at the end. Art is placeholder: flat shapes only.
 *
 * anims.bin slots (Game.anims index -> user: action count). Sprite 0 is the one shared sheet.
 *    0  effects + overhead icons: startEffect(n) -> action 21+n, Game.drawIcon(icon) -> 21+icon   40
 *    1  hero, mode 1 (blue)                                                                    78
 *    2  hero, mode 2 / transformed (red)                                                       78
 *    3  ItemDrop (kindTable[3]): 7/8 potion, 11/12 gold, 13/14 equipment, 17..20 cards          21
 *    4  Enemy (caster boss): 0 stand .. 8/9 shots, 10 impact, 11 hidden                        12
 *    5  Guard (boss of the pair): 0..13 own, 13 spark, 15..18 partner                          19
 *    6  Defender (soldier): 0..42, 39 impact, 47..62 shots by sector; walk side/up/down = 3/4/5 63
 *    7  AttackWalker (archer): 0..11, 12 impact, 13..28 arrows by sector                       29
 *    8  HeroActor (summoned partner): 0 hidden, 1 fall, 2 land, 3 stand, 4 pain, 5 rise, 6 shadow 7
 *    9  Turret (breakable crate): 0 idle, 1 shake, 2 break, 3 broken                            4
 *   10  speech bubble: 1/2 two-line open/loop, 3/4 one-line open/loop                           5
 *   11  Shooter (shuttle cart): 0 side, 1 moving, 2 vertical                                    3
 *   12  IdleBehavior (villager): 0/1 side, 2 front                                              3
 *   13  projectile set: 0 ball, 1 ball impact, 2 arrow (right), 3 big ball, 4 big impact        5
 *   14  invisible actors (triggers, zones, speech): one empty frame                            1
 * Facing: side actions are drawn facing left (direction 0); direction 1 is the mirrored side row.
 * Frame second short: bit 0 hit check, bit 1 swing sound, bits 4-7 hit type, bits 12-15 step px (walk rows: 4).
 */
public class DataGen {

    /**
     * Output folder; every save call resolves its name against it, so main must assign it before
     * any resource is written.
     */
    static File bin;

    /**
     * Expects the output root as a[0]; with no argument the run stops at once with an array index
     * exception, before anything is written.
     */
    public static void main(String[] a) throws Exception {
        // The headless property is set before any AWT image or font work, so the generator also
        // runs without a display. The gplus subfolder is made up front because music writes its
        // WAV straight to a File instead of going through save, which would create the folder
        // itself.
        System.setProperty("java.awt.headless", "true"); bin = new File(a[0], "bin"); new File(bin, "gplus").mkdirs();
        save("gameData.bin", gameData()); save("uiform_1.bin", uiForm()); save("uires_1.bin", uiRes());
        // Every builder finishes its whole buffer before save is called, so a failed check inside
        // a builder stops the run without leaving a half-written file for that resource; files
        // saved earlier in the sequence stay as they are.
        save("anims.bin", anims()); images(); music(); WorldData.write(new File(a[0], "bin"));
    }

    // ================================================================== output helpers

    interface Body {
        /**
         * Writes one resource's fields into the given stream; an IOException passes straight out
         * through bytes.
         */
        void run(DataOutputStream o) throws IOException;
    }

    /**
     * Runs a body against a fresh in-memory DataOutputStream and returns what it wrote;
     * DataOutputStream writes multi-byte values big-endian, so every short and int here is stored
     * high byte first.
     */
    static byte[] bytes(Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); DataOutputStream o = new DataOutputStream(bo); b.run(o);
        // Flushing before reading the buffer ensures nothing the body wrote is still held in the
        // stream layer.
        o.flush();
        return bo.toByteArray();
    }

    /**
     * Writes a whole buffer to bin/name, creating parent folders so names with a subfolder such as
     * gplus/star.png work; an existing file is overwritten.
     */
    static void save(String name, byte[] data) throws IOException {
        File f = new File(bin, name); f.getParentFile().mkdirs(); FileOutputStream out = new FileOutputStream(f); out.write(data);
        out.close();
    }

    /**
     * Writes each value as a 16-bit short; anything outside the short range keeps only its low 16
     * bits, so 49152 is stored with the same bits as -16384.
     */
    static void shorts(DataOutputStream o, int... v) throws IOException { for (int x : v) o.writeShort(x); }

    // ================================================================== gameData.bin (GameDataLoader)

    static final String[] SKILLS = { "烈焰斩", "旋风击", "雷霆震", "冲锋突刺", "力量精通", "坚韧体魄", "会心一击", "气血回复", "魔神变身", "魔神之力" };
    /**
     * Parallel to SKILLS by index: gameData pairs entry s of both arrays with every level of skill
     * s, so the two must keep the same length and order.
     */
    static final String[] SKILL_DESC = { "挥出带火的一刀，伤害较高。", "原地旋转横扫前方敌人。", "召雷轰击四周的敌人。", "向前冲锋并击退敌人。",
        "被动：提升攻击力。", "被动：提升防御力。", "被动：提升暴击几率。", "被动：定时回复魔法。", "怒气满时按*键变身。", "变身后提升速度、攻击和防御。" };

    /**
     * Builds gameData.bin as one stream of counted sections: tags, grades, status presets, 50
     * skill levels, 12 equipment items, 10 consumables, an empty quest list, one growth entry, two
     * shops and an empty event list. Most counts are single bytes; strings use writeUTF, a
     * two-byte length prefix and modified UTF-8, so each CJK character takes three bytes.
     */
    static byte[] gameData() throws IOException {
        return bytes(o -> {
            o.writeByte(0);
            o.writeInt(0);        // offset table (ignored)
            o.writeByte(0);       // skipped byte
            // The tag order fixes stat slot numbers used further down: the 12-short equipment stat
            // list puts max HP at 2, MP at 4, attack at 5, defence at 6 and crit at 9, the same
            // positions as 生命, 魔法, 攻击, 防御 and 暴击 here.
            String[] tags = { "等级", "速度", "生命", "当前生命", "魔法", "攻击", "防御", "命中", "闪避", "暴击", "金钱", "经验" };
            o.writeByte(tags.length); for (String s : tags) o.writeUTF(s);
            o.writeByte(0);       // group names
            String[] grades = { "E", "D", "C", "B", "A", "S" };
            o.writeByte(grades.length); for (String s : grades) o.writeUTF(s);
            // rects = status presets {_, value, _, seconds}
            String[] st = { "减速", "中毒", "眩晕", "疾行", "狂暴" };
            // One {value, seconds} pair per preset, in st order; for example 减速 is written as the
            // shorts 0, 30, 0, 5.
            int[][] sv = { { 30, 5 }, { 5, 6 }, { 0, 2 }, { 2, 10 }, { 10, 10 } };
            // The count byte must match the number of names, because the reader uses it to know
            // how many records follow.
            o.writeByte(st.length);
            for (int i = 0; i < st.length; i++) {
                o.writeUTF(st[i]); shorts(o, 0, sv[i][0], 0, sv[i][1]);
            }
            // "maps" = skill levels: 10 chains (skill s) of 5 levels; level k is entry 5s+k, its parent 5s+k+1.
            o.writeByte(50);
            for (int s = 0; s < 10; s++) {
                for (int k = 0; k < 5; k++) {
                    // col collects the numbers for one level: indexes 0..11 are written as the
                    // level's stat list, while index 12 goes into the header shorts instead.
                    int lv = k + 1; short[] col = new short[13];
                    // The four active skills scale with both skill number and level. Example s =
                    // 2, k = 1: mana 10 + 10 + 4 = 24, attack bonus 10 + 10 + 10 = 30, cooldown 5,
                    // which gives the info text 消耗魔法24，冷却5秒.
                    if (s < 4) {
                        col[3] = (short) (10 + 5 * s + 4 * k);     // mana
                        col[5] = (short) (10 + 5 * s + 10 * k);    // attack bonus
                        col[12] = (short) (3 + s);                 // cooldown s
                    } else {
                        // Passive skills start with 1 in slot 12; skills 7 and 8 overwrite that
                        // value just below.
                        col[12] = 1;
                    }
                    if (s == 4) col[5] = (short) (5 * lv); if (s == 5) col[6] = (short) (3 * lv);
                    if (s == 6) col[9] = (short) (2 * lv);
                    // Example at level 5: mana 10, and the period is 6 - 5/2 = 4 with integer
                    // division, so the info reads 每4秒回复魔法10.
                    if (s == 7) { col[3] = (short) (2 * lv); col[12] = (short) (6 - lv / 2); }
                    // Level 3 gives 10 + 15 = 25, shown as 变身持续25秒.
                    if (s == 8) col[12] = (short) (10 + 5 * lv);
                    // The speed bonus only rises every three levels because of integer division:
                    // levels 1 and 2 give 1, levels 3 to 5 give 2.
                    if (s == 9) { col[0] = (short) (1 + lv / 3); col[5] = (short) (10 * lv); col[6] = (short) (5 * lv); }
                    String info = s < 4 ? "消耗魔法" + col[3] + "，冷却" + col[12] + "秒"
                        : s == 4 ? "攻击+" + col[5] : s == 5 ? "防御+" + col[6] : s == 6 ? "暴击+" + col[9] + "%"
                        : s == 7 ? "每" + col[12] + "秒回复魔法" + col[3] : s == 8 ? "变身持续" + col[12] + "秒"
                        : "速度+" + col[0] + " 攻击+" + col[5] + " 防御+" + col[6];
                    o.writeUTF(SKILLS[s] + " " + lv + "级"); o.writeUTF(SKILL_DESC[s]); o.writeUTF(info);
                    // Header shorts: entry 5s+k, level k, the next entry 5s+k+1 or -1 at the last
                    // level, three zeros, 100 per level, a zero, then the slot-12 value. Example s
                    // = 3, k = 4: 19, 4, -1, 0, 0, 0, 500, 0, 6, 0, 0, 0.
                    shorts(o, 5 * s + k, k, k < 4 ? 5 * s + k + 1 : -1, 0, 0, 0, 100 * lv, 0, col[12], 0, 0, 0);
                    o.writeByte(0);                                 // mapSeqA
                    o.writeByte(12);                                // mapLists (levelStats 0..11)
                    // Only col[0..11] go out here, and the 12 in the count byte just written must
                    // match.
                    for (int c = 0; c < 12; c++) o.writeShort(col[c]);
                    o.writeByte(0);                                 // mapSeqB (pairs)
                }
            }
            // items = equipment {slot, price, level, maxHP, maxMP, atk, def, crit}; slot 3 weapon, 0 armour, 4 head, 2 charm
            String[] names = { "铁剑", "精钢刀", "龙泉宝剑", "布衣", "皮甲", "玄铁铠", "头巾", "铜盔", "紫金冠", "护身符", "玉佩", "龙纹戒指" };
            String[] descs = { "普通的铁制长剑。", "锋利的精钢长刀。", "传说中的名剑，削铁如泥。", "粗布缝制的衣服。", "结实的兽皮护甲。", "玄铁打造的重铠。",
                "包头的布巾。", "铜制的头盔。", "镶金的宝冠。", "保平安的护身符。", "温润的玉佩。", "刻有龙纹的戒指。" };
            // Rows follow the {slot, price, level, maxHP, maxMP, atk, def, crit} order and are
            // paired with names and descs by index; the count comes from names, so all three
            // arrays must keep the same length.
            int[][] eq = { { 3, 120, 1, 0, 0, 8, 0, 0 }, { 3, 600, 5, 0, 0, 20, 0, 0 }, { 3, 2000, 10, 0, 0, 40, 0, 3 },
                { 0, 80, 1, 20, 0, 0, 4, 0 }, { 0, 500, 5, 60, 0, 0, 10, 0 }, { 0, 1800, 10, 150, 0, 0, 22, 0 },
                { 4, 60, 1, 0, 20, 0, 2, 0 }, { 4, 400, 5, 0, 50, 0, 6, 0 }, { 4, 1500, 10, 0, 120, 0, 12, 0 },
                { 2, 100, 1, 10, 0, 0, 0, 2 }, { 2, 700, 5, 0, 30, 0, 0, 4 }, { 2, 2500, 10, 0, 0, 10, 0, 8 } };
            o.writeByte(names.length);
            for (int i = 0; i < names.length; i++) {
                // The required level is appended to the description, so row 1 becomes
                // 锋利的精钢长刀。（5级可用）.
                int[] e = eq[i]; o.writeUTF(names[i]); o.writeUTF(descs[i] + "（" + (e[2]) + "级可用）"); o.writeUTF("已装备");
                // The header order is id, price, level, slot, which differs from the eq row order
                // of slot, price, level.
                shorts(o, i, e[1], e[2], e[0], 0, 0, 0, 0, 0);
                o.writeByte(0);                                     // itemSeqA
                o.writeByte(12);                                    // itemSeqB -> combat[GameItem.sizes[j]]
                // Stats are spread to their tag positions: eq[3] to slot 2, eq[4] to 4, eq[5] to
                // 5, eq[6] to 6 and eq[7] to 9. For example, 龙泉宝剑 writes attack 40 at 5 and crit 3
                // at 9.
                shorts(o, 0, 0, e[3], 0, e[4], e[5], e[6], 0, 0, e[7], 0, 0);
            }
            // skills block = consumables 0..3 (auto-used), 4, special 5 (cannot use), cards 6..9 (value 1..4)
            String[] cn = { "小还魂丹", "大还魂丹", "小聚气散", "大聚气散", "回春露", "神秘令牌", "技能卡·壹", "技能卡·贰", "技能卡·叁", "技能卡·肆" };
            String[] cd = { "回复100点生命。", "回复300点生命。", "回复50点魔法。", "回复150点魔法。", "回复150点生命和80点魔法。",
                "刻着古怪花纹的令牌，似乎另有用处。", "合成技能用的卡牌，点数1。", "合成技能用的卡牌，点数2。", "合成技能用的卡牌，点数3。", "合成技能用的卡牌，点数4。" };
            // Rows are {price, kind, card value, HP, MP}: kind 0 for the potions, 1 for the token
            // and 4 for the four cards.
            int[][] cv = { { 20, 0, 0, 100, 0 }, { 60, 0, 0, 300, 0 }, { 20, 0, 0, 0, 50 }, { 60, 0, 0, 0, 150 }, { 80, 0, 0, 150, 80 },
                { 200, 1, 0, 0, 0 }, { 150, 4, 1, 0, 0 }, { 300, 4, 2, 0, 0 }, { 450, 4, 3, 0, 0 }, { 600, 4, 4, 0, 0 } };
            o.writeByte(cn.length);
            for (int i = 0; i < cn.length; i++) {
                // The same description is written into both text fields; the header holds id,
                // price and kind, then zeros.
                int[] v = cv[i]; o.writeUTF(cn[i]); o.writeUTF(cd[i]); o.writeUTF(cd[i]); shorts(o, i, v[0], 0, v[1], 0, 0, 0, 0);
                o.writeByte(12);                                    // skillSeqA: [0] card value, [1] HP, [3] MP
                // Example: 回春露 writes card value 0, HP 150 at index 1 and MP 80 at index 3, while
                // 技能卡·叁 writes only 3 at index 0.
                shorts(o, v[2], v[3], 0, v[4], 0, 0, 0, 0, 0, 0, 0, 0);
                o.writeByte(0);                                     // skillSeqB (pairs)
            }
            o.writeByte(0);                                         // quests
            // npcs: entry 0 = hero growth; rows 2,4,5,6,11 = max HP, max MP, ATK, DEF, exp to next: (a n^3+b n^2+c n+d)/100
            o.writeByte(1); o.writeUTF("主角"); o.writeUTF("成长表"); for (int i = 0; i < 15; i++) o.writeShort(0);
            // Rows that are not assigned stay {0, 0, 0, 0}. Example for row 2: n = 1 gives (0 +
            // 100 + 3000 + 20000) / 100 = 231, and n = 10 gives (0 + 10000 + 30000 + 20000) / 100
            // = 600.
            int[][] grow = new int[12][4];
            grow[2] = new int[] { 0, 100, 3000, 20000 };
            grow[4] = new int[] { 0, 50, 1000, 10000 };
            grow[5] = new int[] { 0, 10, 300, 2000 };
            grow[6] = new int[] { 0, 5, 150, 500 };
            // Example: n = 1 gives (10 + 1000 + 5000 + 10000) / 100 = 160 after integer division.
            grow[11] = new int[] { 10, 1000, 5000, 10000 };
            // The row count is a short, followed by 12 rows of 4 shorts each; it must match
            // grow.length.
            o.writeShort(12);
            for (int[] r : grow) shorts(o, r);
            shorts(o, 0, 0, 0, 0, 0);
            o.writeShort(0);                                        // npcSeqA (pairs)
            o.writeByte(0);                                         // npcSeqB
            // shops: 0 general store, 1 smithy. seqA unused map list, seqB equipment, seqC consumables/cards
            String[][] shop = { { "杂货铺", "药品与卡牌" }, { "铁匠铺", "兵器与护具" } };
            // Three id lists per shop, in seqA, seqB, seqC order. The store sells the first piece
            // of each slot group (equipment 0, 3, 6, 9), consumables 0 to 4 and cards 6 and 7,
            // skipping the token 5; the smithy sells all 12 equipment ids and all four cards.
            short[][][] ss = { { { 0 }, { 0, 3, 6, 9 }, { 0, 1, 2, 3, 4, 6, 7 } },
                { { 0 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }, { 6, 7, 8, 9 } } };
            o.writeByte(shop.length);
            for (int i = 0; i < shop.length; i++) {
                // Each shop writes two zero shorts, then each list as a short length followed by
                // its ids.
                o.writeUTF(shop[i][0]); o.writeUTF(shop[i][1]); shorts(o, 0, 0);
                for (short[] seq : ss[i]) {
                    o.writeShort(seq.length); for (short v : seq) o.writeShort(v);
                }
            }
            o.writeByte(0);                                         // events
        });
    }

    // ================================================================== uiform_1.bin (UiForm)

    // UI animation 0 actions (uires_1.bin)
    static final int A_DIG1 = 0, A_DIG2 = 1, A_DIG3 = 2, A_ICON = 3, A_MAIN = 4, A_QTAB = 5, A_FLASH = 6, A_PUT = 7,
        A_STAT = 8, A_EQUIP = 9, A_USE = 10, A_SELL = 11, A_OK = 12, A_BACK = 13, A_GOLD = 14, A_SLOTS = 15;

    /** One 18-short cell; constructor takes screen coordinates. */
    static final class Cell {
        /**
         * Slot use as set here: [2] stays -1 until a sets it to 0 along with the action in [3];
         * [4] stays -1; [5] and [6] are fill and border; [9] and [10] are the shifted position;
         * [11] and [12] the size; [14] the text type; every other slot is 0.
         */
        final short[] v = new short[18];

        Cell(int x, int y, int w, int h) {
            // Coordinates are stored shifted to x - 40 and y + 40, so C(20, 20, 280, 200) stores
            // -20 and 60. Fill and border start at -1.
            v[2] = -1; v[4] = -1; v[5] = -1; v[6] = -1; v[9] = (short) (x - 40); v[10] = (short) (y + 40); v[11] = (short) w;
            v[12] = (short) h;
        }

        /**
         * Passing -1 for either colour keeps the constructor's default, which several layouts do
         * for a frame without fill or a box without border.
         */
        Cell f(int fill, int border) {
            v[5] = (short) fill; v[6] = (short) border;
            return this;
        }

        /**
         * Marks the cell as animated by setting [2] to 0, and stores an action index of UI
         * animation 0, one of the A_ constants.
         */
        Cell a(int action) {
            v[2] = 0; v[3] = (short) action;
            return this;
        }

        /**
         * Layouts use type 1 for description text areas and type 2 for the value cells under the
         * card slots.
         */
        Cell t(int type) {
            v[14] = (short) type;
            return this;
        }
    }

    static Cell C(int x, int y, int w, int h) { return new Cell(x, y, w, h); }
    /**
     * Placeholder: Cell(40, -40, 0, 0) stores position 0, 0 after the shift, with zero size and
     * all colours at -1.
     */
    static Cell N() { return new Cell(40, -40, 0, 0); }
    /**
     * The common 280x200 page panel with fill 3 and border 2, used by groups 0 to 3, 14 and 16 to
     * 19.
     */
    static Cell panel() { return C(20, 20, 280, 200).f(3, 2); }

    // Layout constants shared with the UI art (label positions are absolute screen coordinates).
    static final int MM_X = 22, MM_Y = 96, MM_STEP = 47;                 // main menu entries
    /**
     * Slot i starts at x = 46 + 82i, giving 46, 128 and 210; uiRes draws the slot art from the
     * same constants, so a change here moves both the art and the cells.
     */
    static final int SLOT_X = 46, SLOT_Y = 40, SLOT_STEP = 82;           // card upgrade slots 64x80
    /**
     * Ten status rows: nine at y = 26 + 19k, and the tenth at 26 + 9 * 19 = 197.
     */
    static final int ST_X = 200, ST_Y = 26, ST_STEP = 19;                // status page numbers

    /**
     * Builds 21 layout groups and serialises them. A group's number is its position in g, so the
     * empty groups 4 and 12 are still written as zero-length entries to keep the later groups in
     * place.
     */
    static byte[] uiForm() throws IOException {
        Cell[][] g = new Cell[21][];
        for (int grp = 0; grp <= 3; grp++) {
            // Arrays.fill puts one shared N() instance in every slot, so only the slots reassigned
            // below are distinct objects; changing an unreplaced slot through a chained call would
            // change them all. fillN makes a separate placeholder for each slot instead.
            Cell[] c = new Cell[grp == 3 ? 11 : 9]; Arrays.fill(c, N()); c[1] = panel();
            for (int k = 0; k < 3; k++) {
                // Three rows 26 px apart at y 28, 54 and 80, each with a 190-wide left cell and a
                // 60-wide right cell.
                c[2 + k] = C(30, 28 + k * 26, 190, 22); c[5 + k] = C(230, 28 + k * 26, 60, 22);
            }
            // Group 3 cuts the text area to 80 px so it ends at 190, leaving room for the gold
            // line at y 198.
            c[8] = C(30, 110, 260, grp == 3 ? 80 : 100).t(1);
            if (grp == 3) {
                // Only group 3's panel draws A_GOLD, whose label sits at screen (150, 198), just
                // left of cell 10 at x 200.
                c[1].a(A_GOLD); c[10] = C(200, 198, 90, 16);
            }
            g[grp] = c;
        }
        g[4] = new Cell[0];
        g[5] = fillN(12);                                                 // soft-key tabs (drawMenuTabs)
        // Left soft-key variants sit in slots 0, 4 and 7 and right ones in slots 2, 9 and 11; they
        // differ only in fill colour, and the remaining slots stay placeholders.
        g[5][0] = C(2, 222, 56, 16).f(2, 3).a(A_OK); g[5][7] = C(2, 222, 56, 16).f(8, 3).a(A_OK);
        g[5][4] = C(2, 222, 56, 16).f(7, 3).a(A_OK); g[5][2] = C(262, 222, 56, 16).f(2, 3).a(A_BACK);
        g[5][9] = C(262, 222, 56, 16).f(6, 3).a(A_BACK); g[5][11] = C(262, 222, 56, 16).f(9, 3).a(A_BACK);
        // Dialog: a borderless frame, a title bar, two content areas each with a smaller inner
        // box, and OK and back buttons along the bottom at y 194.
        g[6] = new Cell[] { N(), C(74, 18, 172, 204).f(-1, 3), C(84, 24, 152, 20).f(2, 3), C(84, 52, 152, 60), C(84, 122, 152, 60),
            C(94, 60, 132, 44), C(94, 130, 132, 44), C(84, 194, 56, 20).f(2, 3).a(A_OK), C(180, 194, 56, 20).f(2, 3).a(A_BACK) };
        // Zero-size cells whose only content is an action: the three digit styles and the skill
        // icon set.
        g[7] = new Cell[] { N(), N().a(A_DIG1), N().a(A_DIG2), N().a(A_DIG3), N().a(A_ICON) };
        // A small menu with two 84x22 button boxes; cells 4 and 5 repeat the same rectangles to
        // carry the 使用 and 出售 labels.
        g[8] = new Cell[] { C(110, 80, 100, 72).f(3, 2), C(110, 80, 100, 14).f(2, -1), C(118, 98, 84, 22).f(4, 1), C(118, 124, 84, 22).f(4, 1),
            C(118, 98, 84, 22).a(A_USE), C(118, 124, 84, 22).a(A_SELL) };
        // A dialog with a title bar, two 12x16 cells at x 108 and 200 on either side of a 72-wide
        // middle box, and a 104-wide box below it.
        g[9] = new Cell[] { C(100, 70, 120, 100).f(3, 2), C(100, 70, 120, 14).f(2, -1), C(108, 100, 12, 16).f(6, 0), C(200, 100, 12, 16).f(6, 0),
            C(124, 98, 72, 20).f(1, 0), C(108, 130, 104, 20).f(0, 2), C(128, 98, 64, 20), C(110, 132, 100, 16) };
        // HUD (top-left) and skill slots (bottom corners: keys 1/7 left, 3/9 right)
        g[10] = new Cell[] { N(), C(2, 2, 148, 42).f(-1, 3), C(4, 4, 28, 28).f(7, 1), C(4, 4, 28, 28).f(6, 1),
            C(4, 184, 24, 24), C(292, 184, 24, 24), C(4, 212, 24, 24), C(292, 212, 24, 24), N(),
            C(4, 33, 28, 10), N(), C(35, 5, 102, 8).f(-1, 0), C(35, 14, 102, 7).f(-1, 0),
            C(36, 6, 100, 6), C(36, 15, 100, 5), C(36, 24, 100, 3), C(140, 4, 6, 28) };
        // title / system menu (mode 14): panel + four rows, Game draws the labels
        g[11] = new Cell[6]; g[11][0] = N(); g[11][1] = C(92, 104, 136, 124).f(5, 3);
        // Four rows 28 px apart starting at y 110, inside the 136x124 frame that starts at y 104.
        for (int i = 0; i < 4; i++) g[11][2 + i] = C(100, 110 + i * 28, 120, 24).f(2, 3);
        g[12] = new Cell[0];
        // equipment chooser over the slot list, leaving the stat-change preview (17/2-7) in view
        g[13] = new Cell[] { N(), C(130, 24, 168, 96).f(3, 2), C(136, 28, 156, 20), C(136, 50, 156, 20), C(136, 72, 156, 20),
            C(136, 94, 156, 20), C(28, 174, 264, 40).t(1) };
        g[14] = fillN(19);                                                // quest log
        // Quest log: the panel animates A_QTAB, there are two bottom buttons, and detail panel 17
        // with text area 18 covers the list area.
        g[14][1] = panel().a(A_QTAB); g[14][4] = C(28, 194, 60, 20).f(-1, 2); g[14][5] = C(232, 194, 60, 20).f(-1, 2);
        for (int k = 0; k < 5; k++) {
            // Row k's outer box is at y = 40 + 30k, so 40, 70, 100, 130 and 160, with a text cell
            // inset 4 px horizontally and 2 px vertically.
            g[14][6 + k] = C(28, 40 + k * 30, 264, 26).f(4, 1); g[14][11 + k] = C(32, 42 + k * 30, 256, 22);
        }
        g[14][17] = C(28, 40, 264, 148).f(3, 2); g[14][18] = C(34, 46, 252, 136).t(1);
        g[15] = fillN(10);                                                // main menu (6 entries, left/right)
        // The panel draws A_MAIN. Entry cells 4 to 9 sit at x = 22 + 47i, so entry 5 spans 257 to
        // 301, inside the panel's 16 to 304.
        g[15][1] = C(16, 90, 288, 60).f(3, 2).a(A_MAIN);
        for (int i = 0; i < 6; i++) g[15][4 + i] = C(MM_X + i * MM_STEP, MM_Y, 44, 48).f(-1, 6);
        g[16] = fillN(13);                                                // status page
        // The portrait box sits at (30, 30); the ten number cells follow, and cell 12 takes the
        // tenth row because slots 3 to 11 hold only nine.
        g[16][1] = panel().a(A_STAT); g[16][2] = C(30, 30, 100, 120).f(5, 2);
        for (int k = 0; k < 9; k++) g[16][3 + k] = C(ST_X, ST_Y + k * ST_STEP, 90, 16);
        // Index 12 instead of 3 + 9: slots 3 to 11 already hold nine cells, so the tenth row needs
        // a separate slot.
        g[16][12] = C(ST_X, ST_Y + 9 * ST_STEP, 90, 16);
        g[17] = fillN(16);                                                // equip page
        g[17][1] = panel().a(A_EQUIP);
        // Six stat cells in two columns 95 px apart and three rows 16 px apart from y 122; A_EQUIP
        // draws each label 2 px to the right of and 1 px below its cell.
        for (int k = 0; k < 6; k++) g[17][2 + k] = C(110 + (k % 2) * 95, 122 + (k / 2) * 16, 85, 14);
        g[17][8] = C(28, 140, 72, 14);
        // Four slot rows 22 px apart from y 28, in the order weapon, clothes, head and accessory,
        // matching the labels A_EQUIP draws at x 110.
        for (int k = 0; k < 4; k++) g[17][9 + k] = C(140, 28 + k * 22, 150, 20);
        g[17][13] = C(28, 28, 72, 88).f(5, 2); g[17][14] = C(28, 120, 72, 14); g[17][15] = C(28, 174, 264, 40).t(1);
        g[18] = fillN(19);                                                // card upgrade
        g[18][1] = panel().a(A_SLOTS);
        for (int i = 0; i < 3; i++) {
            // For slot i at x = 46 + 82i: an outline 2 px larger on each side, a value cell below
            // it at y 124, an inner card box, the A_PUT target and a 16x6 marker just above.
            int x = SLOT_X + i * SLOT_STEP; g[18][2 + i] = C(x - 2, SLOT_Y - 2, 68, 84).f(-1, 6);
            g[18][6 + i] = C(x, 124, 64, 16).t(2); g[18][10 + i] = C(x + 4, SLOT_Y + 4, 56, 72).f(7, 1);
            g[18][13 + i] = C(x, SLOT_Y, 64, 80).a(A_PUT); g[18][16 + i] = C(x + 24, SLOT_Y - 10, 16, 6).f(6, -1);
        }
        // The centre result cell plays A_FLASH; its inner 24x24 box lies inside the 28x28 frame
        // that A_SLOTS draws at (146, 154).
        g[18][5] = C(136, 144, 48, 48).a(A_FLASH); g[18][9] = C(148, 156, 24, 24);
        g[19] = fillN(14);                                                // skills
        g[19][1] = panel();
        // Ten skill icons in a 5x2 grid: column i % 5 at x = 44 + 48 * column, row i / 5 at y 36
        // or 80.
        for (int i = 0; i < 10; i++) g[19][2 + i] = C(44 + (i % 5) * 48, 36 + (i / 5) * 44, 40, 40).f(1, 6);
        g[19][13] = C(30, 128, 260, 86).t(1);
        g[20] = new Cell[11];                                             // card chooser
        g[20][0] = N(); g[20][1] = C(60, 40, 200, 170).f(3, 2);
        for (int k = 0; k < 4; k++) {
            // Four rows 22 px apart, each with a 130-wide left cell and a 45-wide right cell.
            g[20][2 + k] = C(70, 48 + k * 22, 130, 20); g[20][6 + k] = C(205, 48 + k * 22, 45, 20);
        }
        g[20][10] = C(70, 140, 180, 64).t(1);
        // Format: a zero short, the group count, then for each group its cell count and 18 shorts
        // per cell. toInts only widens the values, so writing them back as shorts restores them
        // exactly.
        return bytes(o -> {
            o.writeShort(0);                                        // groups (unused)
            o.writeShort(g.length);
            for (Cell[] grp : g) {
                o.writeShort(grp.length); for (Cell c : grp) shorts(o, toInts(c.v));
            }
        });
    }

    static Cell[] fillN(int n) {
        Cell[] c = new Cell[n]; for (int i = 0; i < n; i++) c[i] = N();
        return c;
    }

    static int[] toInts(short[] s) {
        int[] r = new int[s.length]; for (int i = 0; i < s.length; i++) r[i] = s[i];
        return r;
    }

    // ================================================================== animation / sprite packing

    /** A sprite sheet of modules (PaletteSprite kind 0, plain PNG). */
    static final class Sheet {
        /**
         * Modules in the order they were added; the index add returns is the number that tiles and
         * the packer use.
         */
        final List<BufferedImage> mods = new ArrayList<BufferedImage>();
        /**
         * Maps a caller-chosen key to a module index. A key must encode everything that changes
         * the drawing, such as ring size and colour, or different drawings would share one module.
         */
        final Map<String, Integer> keys = new HashMap<String, Integer>();

        int add(BufferedImage im) {
            mods.add(im);
            return mods.size() - 1;
        }

        interface Maker {
            BufferedImage make();
        }

        /**
         * The maker runs only on the first request for a key, and later calls get the same index
         * back. add, used directly by uiRes, skips this cache and always appends a new module.
         */
        int mod(String key, Maker m) {
            Integer i = keys.get(key); if (i == null) keys.put(key, i = add(m.make()));
            return i;
        }

        /**
         * Shelf packing: modules go left to right with a 1 px gap and move to a new row when the
         * next one would pass 256 px. Each row is as tall as its tallest module plus 1. For
         * example, three 24-wide modules land at x 0, 25 and 50.
         */
        byte[] block() throws IOException {
            int n = mods.size(), w = 256, x = 0, y = 0, rowH = 0, maxW = 1; int[] px = new int[n], py = new int[n];
            for (int i = 0; i < n; i++) {
                BufferedImage m = mods.get(i);
                if (x + m.getWidth() > w) {
                    x = 0; y += rowH; rowH = 0;
                }
                px[i] = x; py[i] = y; x += m.getWidth() + 1; maxW = Math.max(maxW, x); rowH = Math.max(rowH, m.getHeight() + 1);
            }
            // The width is the widest row used, at most 256, and the height is at least 1, so a
            // sheet with no modules still makes a valid 1x1 image.
            BufferedImage sheet = img(Math.min(maxW, w), Math.max(1, y + rowH)); Graphics2D g = sheet.createGraphics();
            for (int i = 0; i < n; i++) g.drawImage(mods.get(i), px[i], py[i], null);
            g.dispose(); byte[] png = png(sheet);
            return bytes(o -> {
                // Writes a zero byte, the module count, every size, then every position; both
                // loops run in module order, so entry i refers to the same module in each list.
                o.writeByte(0); o.writeShort(n); for (BufferedImage m : mods) shorts(o, m.getWidth(), m.getHeight());
                for (int i = 0; i < n; i++) shorts(o, px[i], py[i]);
                // A one byte, a zero short and the PNG's length come before the PNG data itself.
                o.writeByte(1); o.writeShort(0); o.writeInt(png.length); o.write(png);
            });
        }
    }

    /** One Animation.load block; every piece uses sprite 0. */
    static final class Anim {
        /**
         * Sheet module ids used by this block; tiles refer to positions in this list, not to sheet
         * indexes.
         */
        final List<Integer> pix = new ArrayList<Integer>();
        final List<int[]> tiles = new ArrayList<int[]>();      // {bodyBox, atkBox, pieceStart, pieceCount}
        /**
         * Packed pieces of every tile, stored one tile after another; a tile covers pieceCount
         * entries starting at pieceStart.
         */
        final List<Integer> pieces = new ArrayList<Integer>();
        /**
         * Maps a dedup key to a tile id, so building the same drawing twice gives back the same
         * tile.
         */
        final Map<String, Integer> tileIds = new HashMap<String, Integer>();
        /**
         * Body and attack box tables; index 0 is the all-zero box that a null box maps to.
         */
        final List<int[]> bodies = new ArrayList<int[]>(), atks = new ArrayList<int[]>();
        final List<int[]> rows = new ArrayList<int[]>();       // frames as {tile, duration, s1}...
        /**
         * One record index per row; it stays 0 unless rec assigns another.
         */
        final List<Integer> rowRec = new ArrayList<Integer>();
        final List<byte[]> recs = new ArrayList<byte[]>();

        /**
         * Seeds entry 0 of the box tables and the record table, so a null box or a row without rec
         * refers to these defaults.
         */
        Anim() {
            bodies.add(new int[4]); atks.add(new int[4]); recs.add(new byte[5]);
        }

        /**
         * Returns the index of a box with the same contents, appending it only if none exists;
         * null returns 0 without touching the list.
         */
        static int box(List<int[]> l, int[] b) {
            if (b == null) return 0;
            for (int i = 0; i < l.size(); i++) if (Arrays.equals(l.get(i), b)) return i;
            l.add(b);
            return l.size() - 1;
        }

        /** p = module, dx, dy triples. */
        int tile(int[] body, int[] atk, int... p) {
            // The key starts with both box ids, so the same pieces with a different hit box become
            // a separate tile.
            int b = box(bodies, body), k = box(atks, atk); StringBuilder key = new StringBuilder(b + "/" + k);
            int[] packed = new int[p.length / 3];
            for (int i = 0; i < packed.length; i++) {
                // Turns the sheet module into a local index, appending it the first time it is
                // used.
                int m = pix.indexOf(p[3 * i]);
                if (m < 0) {
                    pix.add(p[3 * i]); m = pix.size() - 1;
                }
                // Offsets must fit a signed 9-bit field, -256 to 255; anything outside throws
                // IllegalStateException through check.
                check(p[3 * i + 1] >= -256 && p[3 * i + 1] < 256 && p[3 * i + 2] >= -256 && p[3 * i + 2] < 256, "offset");
                // Local module index above bit 18, dx and dy as 9-bit two's complement. Example:
                // module 2 at (-12, -40) gives 2 << 18 = 524288, (500 << 9) = 256000 and 472, for
                // a total of 780760.
                packed[i] = m << 18 | (p[3 * i + 1] & 511) << 9 | (p[3 * i + 2] & 511);
                key.append(',').append(packed[i]);
            }
            Integer t = tileIds.get(key.toString());
            if (t == null) {
                tiles.add(new int[] { b, k, pieces.size(), packed.length });
                for (int v : packed) pieces.add(v);
                tileIds.put(key.toString(), t = tiles.size() - 1);
            }
            return t;
        }

        /** f = tile, duration, s1 triples. */
        int row(int... f) {
            // A row is a whole number of {tile, duration, s1} triples with at least one frame. Its
            // index is the action number, so rows must be added in action order.
            check(f.length >= 3 && f.length % 3 == 0, "row"); rows.add(f); rowRec.add(0);
            return rows.size() - 1;
        }

        /**
         * Adds a record with bytes 1 and 3 set and the others 0; the values are cut to one byte,
         * so -4 is stored as 0xFC.
         */
        void rec(int row, int b1, int b3) {
            recs.add(new byte[] { 0, (byte) b1, 0, (byte) b3, 0 });
            rowRec.set(row, recs.size() - 1);
        }

        /** Repeats a one-frame row of tile t until there are n rows. */
        void fill(int n, int t) { while (rows.size() < n) row(t, 4, 0); }

        /**
         * Serialises the block in this order: header, module list, tile tables, piece list, row
         * tables, frame data, boxes, then records. The limits follow the field widths: a tile id
         * takes 10 bits in each frame, while box indexes and the record index of each row are
         * single bytes.
         */
        byte[] bytes() throws IOException {
            check(pix.size() < 1024 && tiles.size() < 1024 && bodies.size() < 256 && atks.size() < 256 && recs.size() < 128, "limits");
            return DataGen.bytes(o -> {
                // The shorts 1, 0, 0 and a zero byte form the fixed header, followed by the module
                // count.
                shorts(o, 1, 0, 0); o.writeByte(0); o.writeShort(pix.size());
                for (int m : pix) {
                    o.writeInt(m);                              // sprite 0 << 16 | module
                }
                o.writeShort(tiles.size());
                for (int[] t : tiles) {
                    // Tile data is written column by column: first all box index pairs, then all
                    // piece counts as bytes, then all piece starts as shorts.
                    o.writeByte(t[0]); o.writeByte(t[1]);
                }
                for (int[] t : tiles) o.writeByte(t[3]);
                for (int[] t : tiles) o.writeShort(t[2]);
                // The piece total is written twice before the pieces themselves.
                o.writeShort(pieces.size()); o.writeShort(pieces.size());
                for (int p : pieces) o.writeInt(p);
                o.writeShort(rows.size());
                for (int r : rowRec) o.writeByte(r);
                for (int[] r : rows) {
                    check(r.length / 3 < 128, "frames"); o.writeByte(r.length / 3);
                }
                // Each row's start offset counts shorts, two per frame. Example: rows of 2, 4 and
                // 3 frames start at 0, 4 and 12, and the total is 18.
                int s = 0;
                for (int[] r : rows) {
                    o.writeShort(s); s += 2 * (r.length / 3);
                }
                // Writes the total number of shorts, then the total number of frames.
                o.writeShort(s); o.writeShort(s / 2);
                for (int[] r : rows) {
                    for (int i = 0; i < r.length; i += 3) {
                        // The first frame short holds the tile id in its low 10 bits and the
                        // duration above them. Example: tile 7 lasting 3 ticks gives 7 | 3072 =
                        // 3079; the largest duration, 31, reaches 31744, still a valid positive
                        // short.
                        check(r[i + 1] >= 1 && r[i + 1] < 32, "duration"); o.writeShort(r[i] | r[i + 1] << 10);
                        // The second short is the s1 value, cast so results above 32767 keep their
                        // bits.
                        o.writeShort((short) r[i + 2]);
                    }
                }
                // Both box counts come first, then each box as four shorts in array order, so BODY
                // is written as -12, -40, 12, 0.
                o.writeShort(bodies.size()); o.writeShort(atks.size()); for (int[] b : bodies) shorts(o, b);
                for (int[] b : atks) shorts(o, b);
                o.writeShort(recs.size());
                for (byte[] r : recs) o.write(r);
            });
        }
    }

    /**
     * Run-time assertion for the generator: any failure stops the run, and files already saved
     * earlier stay as they are.
     */
    static void check(boolean ok, String what) { if (!ok) throw new IllegalStateException("DataGen: bad " + what); }

    /** short animCount; short spriteCount; {int len; anim}...; {int len; sprite}... */
    static byte[] pack(Anim[] anims, Sheet sheet) throws IOException {
        // The sheet is encoded first; every animation block draws from this one sprite, which is
        // written once after all the blocks.
        byte[] sp = sheet.block();
        return bytes(o -> {
            o.writeShort(anims.length); o.writeShort(1);
            for (Anim a : anims) {
                // A null slot is written as length 0 with no body.
                byte[] b = a == null ? new byte[0] : a.bytes(); o.writeInt(b.length); o.write(b);
            }
            o.writeInt(sp.length); o.write(sp);
        });
    }

    /** Frame second short: flags, hit type, step px. */
    static int s1(int flags, int type, int step) { return flags | type << 4 | step << 12; }

    /**
     * Joins the arrays in argument order; the builders use it to chain piece triples, so cat(P(1,
     * 2, 3), P()) gives {1, 2, 3}.
     */
    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n]; n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length); n += p.length;
        }
        return r;
    }

    /**
     * Turns inline varargs into an array, which is handy for piece triples and box corners.
     */
    static int[] P(int... v) { return v; }

    // ================================================================== images

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static byte[] png(BufferedImage im) throws IOException {
        // ImageIO writes the ARGB pixels as PNG, keeping the alpha channel.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); ImageIO.write(im, "png", bo);
        return bo.toByteArray();
    }

    static void fill(Graphics2D g, int argb, int x, int y, int w, int h) {
        g.setColor(new Color(argb, true)); g.fillRect(x, y, w, h);
    }

    /**
     * Sets full alpha on a 24-bit colour so it can be passed where an ARGB value is expected.
     */
    static int op(int rgb) { return 0xff000000 | rgb; }
    /**
     * Scales each channel to 3/5 with integer division. Example: 0x3060d0 becomes 28, 57, 124,
     * that is 0xff1c397c.
     */
    static int dark(int rgb) { return op(((rgb >> 16 & 255) * 3 / 5) << 16 | ((rgb >> 8 & 255) * 3 / 5) << 8 | (rgb & 255) * 3 / 5); }

    /** Filled box with a 1px border. */
    static BufferedImage box(int w, int h, int fill, int border) {
        // The border colour fills the whole image first and the inside is then refilled, leaving a
        // 1 px frame; for a width or height of 2 or less the inner fill covers nothing.
        BufferedImage im = img(w, h); Graphics2D g = im.createGraphics(); fill(g, border, 0, 0, w, h);
        fill(g, fill, 1, 1, w - 2, h - 2); g.dispose();
        return im;
    }

    /**
     * Draws the outline only; the inside stays transparent.
     */
    static BufferedImage hollow(int w, int h, int argb) {
        BufferedImage im = img(w, h); Graphics2D g = im.createGraphics(); g.setColor(new Color(argb, true));
        g.drawRect(0, 0, w - 1, h - 1); g.dispose();
        return im;
    }

    /**
     * A border of 0 is skipped, which the shadows rely on: their fill of 0x70000000 is
     * half-transparent black with no outline.
     */
    static BufferedImage oval(int w, int h, int fill, int border) {
        BufferedImage im = img(w, h); Graphics2D g = im.createGraphics(); g.setColor(new Color(fill, true));
        g.fillOval(0, 0, w - 1, h - 1);
        if (border != 0) {
            g.setColor(new Color(border, true)); g.drawOval(0, 0, w - 1, h - 1);
        }
        g.dispose();
        return im;
    }

    /**
     * Two outlines, one inside the other, make the ring 2 px thick.
     */
    static BufferedImage ring(int d, int argb) {
        BufferedImage im = img(d, d); Graphics2D g = im.createGraphics(); g.setColor(new Color(argb, true));
        g.drawOval(0, 0, d - 1, d - 1); g.drawOval(1, 1, d - 3, d - 3); g.dispose();
        return im;
    }

    /**
     * A 2 px plus through the centre and two 1 px diagonals; with c = d / 2, an 8 px star has its
     * bars on rows and columns 3 and 4.
     */
    static BufferedImage star(int d, int argb) {
        BufferedImage im = img(d, d); Graphics2D g = im.createGraphics(); g.setColor(new Color(argb, true)); int c = d / 2;
        g.fillRect(c - 1, 0, 2, d); g.fillRect(0, c - 1, d, 2); g.drawLine(1, 1, d - 2, d - 2); g.drawLine(d - 2, 1, 1, d - 2);
        g.dispose();
        return im;
    }

    /** A person, 24x40, feet at the bottom: face 0 side (looking left), 1 back, 2 front. */
    static BufferedImage person(int c, int face) {
        // Built on a box, so the outline is black; the top 11 rows form the darker head band, and
        // a 2 px dark stroke from y 29 down separates the legs.
        BufferedImage im = box(24, 40, op(c), op(0)); Graphics2D g = im.createGraphics(); fill(g, dark(c), 1, 1, 22, 11);
        fill(g, dark(c), 11, 29, 2, 10);
        // The side view has one eye near the left edge, which makes it face left; the back view
        // gets no eyes.
        if (face == 0) {
            fill(g, op(0xffffff), 3, 5, 3, 3);
        } else if (face == 2) {
            fill(g, op(0xffffff), 6, 5, 3, 3); fill(g, op(0xffffff), 15, 5, 3, 3);
        }
        g.dispose();
        return im;
    }

    static BufferedImage lying(int c) {
        // A 40x14 lying figure with the darker head on its left 10 px.
        BufferedImage im = box(40, 14, op(c), op(0)); Graphics2D g = im.createGraphics(); fill(g, dark(c), 1, 1, 10, 12);
        g.dispose();
        return im;
    }

    static BufferedImage arrow(int sector) {
        // Sector s points s times 22.5 degrees from +x; since y grows downward, sector 4 points
        // down. The shaft runs 5 px each way from (6, 6), with a white 2x2 tip at the pointing
        // end. Example: sector 2 gives dx = dy = round(3.54) = 4.
        BufferedImage im = img(13, 13); Graphics2D g = im.createGraphics(); double a = sector * Math.PI / 8;
        int dx = (int) Math.round(Math.cos(a) * 5), dy = (int) Math.round(Math.sin(a) * 5);
        g.setColor(new Color(0x5a3a10)); g.drawLine(6 - dx, 6 - dy, 6 + dx, 6 + dy); g.setColor(Color.WHITE);
        g.fillRect(6 + dx - 1, 6 + dy - 1, 2, 2); g.dispose();
        return im;
    }

    // ------------------------------------------------------------------ glyphs

    /** A text label in the desktop's default font (CJK where the machine has one), about 6 + 5 * scale px high. */
    static BufferedImage label(String s, int argb, int scale) {
        // Scale 1 gives an 11-point font and scale 2 a 16-point one.
        java.awt.Font f = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 6 + 5 * scale);
        // A throwaway 1x1 image provides font metrics, so the image can be sized to the text
        // before anything is drawn.
        Graphics2D probe = img(1, 1).createGraphics(); java.awt.FontMetrics fm = probe.getFontMetrics(f); probe.dispose();
        // The width is at least 1, so an empty string still gives a valid image; the height is
        // ascent plus descent, with the baseline drawn at the ascent.
        BufferedImage im = img(Math.max(1, fm.stringWidth(s)), fm.getAscent() + fm.getDescent());
        Graphics2D g = im.createGraphics(); g.setFont(f); g.setColor(new Color(argb, true)); g.drawString(s, 0, fm.getAscent());
        g.dispose();
        return im;
    }

    /**
     * Lit segments for digits 0 to 9, separated by '|': a top, b upper right, c lower right, d
     * bottom, e lower left, f upper left, g middle bar.
     */
    static final String SEG = "abcdef|bc|abdeg|abcdg|bcfg|acdfg|acdefg|abc|abcdefg|abcdfg";

    /** Glyph grid w x h: digits in 7 segments of thickness t, '-', 'D', 'U', and (5x7 only) '+', '/', '%', ':'. */
    static boolean[][] glyph(char ch, int w, int h, int t) {
        boolean[][] gr = new boolean[h][w];
        // '-', 'D' and 'U' reuse segments; '+', '/', '%' and ':' get an empty segment string and
        // rely on the extra strokes below, and any other character gives an empty grid.
        String m = ch >= '0' && ch <= '9' ? SEG.split("\\|")[ch - '0'] : ch == '-' ? "g" : ch == 'D' ? "bcdeg" : ch == 'U' ? "bcdef" : "";
        // The top row of the middle bar; for a 5x7 grid with t = 1 it is 3, so the upper verticals
        // cover rows 0 to 3 and the lower ones rows 3 to 6.
        int mid = (h - t) / 2;
        for (char s : m.toCharArray()) {
            // Each segment becomes a rectangle {x, y, w, h} that is then filled into the grid.
            int[] r = s == 'a' ? P(0, 0, w, t) : s == 'b' ? P(w - t, 0, t, mid + t) : s == 'c' ? P(w - t, mid, t, h - mid)
                : s == 'd' ? P(0, h - t, w, t) : s == 'e' ? P(0, mid, t, h - mid) : s == 'f' ? P(0, 0, t, mid + t) : P(0, mid, w, t);
            for (int y = r[1]; y < r[1] + r[3]; y++) for (int x = r[0]; x < r[0] + r[2]; x++) gr[y][x] = true;
        }
        for (int y = 0; y < h; y++) {
            // Column of the diagonal, running from the right edge at the top to the left at the
            // bottom; for 5x7, y 0 gives 4, y 3 gives 2 and y 6 gives 0.
            int dx = w - 1 - y * w / h;
            // '+' gets a vertical stroke on every row except the first and last, plus a full-width
            // middle row.
            if (ch == '+' && (y == h / 2 || y > 0 && y < h - 1)) {
                gr[y][w / 2] = true; if (y == h / 2) Arrays.fill(gr[y], true);
            }
            if (ch == '/' || ch == '%') gr[y][dx] = true;
            // The colon's dots sit on rows h / 3 and h - 1 - h / 3, which are rows 2 and 4 in a
            // 7-high grid.
            if (ch == ':' && (y == h / 3 || y == h - 1 - h / 3)) gr[y][w / 2] = true;
        }
        // The two corner pixels complete the percent sign around the diagonal.
        if (ch == '%') gr[0][0] = gr[h - 1][w - 1] = true;
        return gr;
    }

    /** Grid drawn in fg with a 1px black outline; image is (w+2)x(h+2). */
    static BufferedImage glyphImg(boolean[][] gr, int fg) {
        // Scanning one pixel beyond the grid on every side lets the outline surround strokes that
        // touch the edges.
        int h = gr.length, w = gr[0].length; BufferedImage im = img(w + 2, h + 2);
        for (int y = -1; y <= h; y++) {
            for (int x = -1; x <= w; x++) {
                // near is true when any pixel in the 3x3 block, this one included, is lit. Lit
                // pixels take fg, unlit pixels next to a stroke become opaque black, and
                // everything else stays transparent.
                boolean on = y >= 0 && y < h && x >= 0 && x < w && gr[y][x], near = false;
                for (int yy = y - 1; yy <= y + 1; yy++) {
                    for (int xx = x - 1; xx <= x + 1; xx++) near |= yy >= 0 && yy < h && xx >= 0 && xx < w && gr[yy][xx];
                }
                if (on) {
                    im.setRGB(x + 1, y + 1, fg);
                } else if (near) {
                    im.setRGB(x + 1, y + 1, op(0));
                }
            }
        }
        return im;
    }

    /**
     * Eleven cells of cw pixels for 0 to 9 and '-'. Each glyph is cw - 4 by ch - 2 with stroke
     * max(1, cw / 6) and is drawn 1 px into its cell. Example num_s (15, 15): glyph 11x13, stroke
     * 2, outlined image 13x15.
     */
    static BufferedImage strip(int cw, int ch, int fg) {
        BufferedImage im = img(cw * 11, ch); Graphics2D g = im.createGraphics(); String s = "0123456789-";
        for (int i = 0; i < 11; i++) g.drawImage(glyphImg(glyph(s.charAt(i), cw - 4, ch - 2, Math.max(1, cw / 6)), fg), i * cw + 1, 0, null);
        g.dispose();
        return im;
    }

    // ================================================================== uires_1.bin (UI animation 0)

    static byte[] uiRes() throws IOException {
        // Builds UI animation 0 with one row per A_ constant, added in exactly that order. Modules
        // are added fresh each time, not cached.
        Sheet sh = new Sheet(); Anim a = new Anim();
        int[] fg = { op(0xffffff), op(0xc0c0c0), op(0x40e040) };
        String chars = "0123456789+-/%:DU";
        for (int st = 0; st < 3; st++) {                                     // A_DIG1..3: 17 glyphs each
            int[] f = new int[chars.length() * 3];
            for (int i = 0; i < chars.length(); i++) {
                // Each 5x7 glyph becomes a 7x9 outlined image drawn from (-3, -4), roughly
                // centred; frame i of the row shows character i of chars.
                int m = sh.add(glyphImg(glyph(chars.charAt(i), 5, 7, 1), fg[st])); f[3 * i] = a.tile(null, null, m, -3, -4);
                f[3 * i + 1] = 1;
            }
            a.row(f);
        }
        int[] skillCol = { 0xe04020, 0x20a0e0, 0xe0c020, 0xa040e0, 0xe06000, 0x4080ff, 0xff60a0, 0x40c040, 0x802080, 0xc02020 };
        int[] icons = new int[60];                                           // A_ICON: 0-9 learned, 10-19 not learned
        for (int i = 0; i < 20; i++) {
            boolean on = i < 10;
            BufferedImage im = box(20, 20, on ? op(skillCol[i % 10]) : op(0x606060), on ? op(0xffffff) : op(0x303030));
            Graphics2D g = im.createGraphics();
            // Shows (i % 10 + 1) % 10, so icons 0 to 8 carry 1 to 9 and icon 9 carries 0; icons 10
            // to 19 repeat this in grey.
            g.drawImage(glyphImg(glyph((char) ('0' + (i % 10 + 1) % 10), 5, 9, 1), on ? op(0xffffff) : op(0x909090)), 6, 4, null);
            g.dispose(); icons[3 * i] = a.tile(null, null, sh.add(im), -10, -10); icons[3 * i + 1] = 1;
        }
        a.row(icons);
        // A_MAIN: panel C(16,90,288,60), centre (160,120); 6 entries with icon + label, frame i marks entry i
        String[] mm = { "状态", "装备", "物品", "技能", "合成", "系统" };
        int[] base = new int[0];
        for (int i = 0; i < 6; i++) {
            // Offsets are relative to the panel centre (160, 120). Example: entry 1 has x = 69, so
            // its icon is at (83 - 160, 104 - 120) = (-77, -16) and its label is centred on x 91.
            int x = MM_X + i * MM_STEP; BufferedImage lb = label(mm[i], op(0x3b2a10), 1);
            base = cat(base, P(sh.add(box(16, 16, op(skillCol[i]), op(0x3b2a10))), x + 14 - 160, MM_Y + 8 - 120,
                sh.add(lb), x + 22 - lb.getWidth() / 2 - 160, MM_Y + 26 - 120));
        }
        int marker = sh.add(box(36, 3, op(0xc03020), op(0xc03020))); int[] mf = new int[18];
        // Frame i repeats all six entries and adds the red bar under entry i at y 137, so the row
        // has six different tiles.
        for (int i = 0; i < 6; i++) {
            mf[3 * i] = a.tile(null, null, cat(base, P(marker, MM_X + i * MM_STEP + 4 - 160, MM_Y + 41 - 120)));
            mf[3 * i + 1] = 1;
        }
        a.row(mf);
        // A_QTAB: quest panel C(20,20,280,200): tab 0 / tab 1 highlighted
        int tabOn = sh.add(box(80, 14, op(0xc03020), op(0x3b2a10))), tabOff = sh.add(box(80, 14, op(0x808080), op(0x3b2a10)));
        // Two frames that swap which of the tabs at x 24 and x 108 is highlighted.
        a.row(a.tile(null, null, tabOn, 24 - 160, 23 - 120, tabOff, 108 - 160, 23 - 120), 1, 0,
            a.tile(null, null, tabOff, 24 - 160, 23 - 120, tabOn, 108 - 160, 23 - 120), 1, 0);
        // A_FLASH / A_PUT: rings growing from the cell centre
        int[] fl = new int[18];
        for (int i = 0; i < 6; i++) {
            // Diameters 12, 19 and so on up to 47, alternating white and yellow, each centred and
            // shown for 2 ticks.
            int d = 12 + i * 7;
            fl[3 * i] = a.tile(null, null, sh.add(ring(d, i % 2 == 0 ? op(0xffffff) : op(0xffe040))), -d / 2, -d / 2);
            fl[3 * i + 1] = 2;
        }
        a.row(fl); int[] pt = new int[12];
        for (int i = 0; i < 4; i++) {
            // Outlines shrink from 64x80 to 28x38 in steps of 12 by 14, each centred.
            int w = 64 - i * 12, h = 80 - i * 14;
            pt[3 * i] = a.tile(null, null, sh.add(hollow(w, h, op(0xffffff))), -w / 2, -h / 2);
            pt[3 * i + 1] = 2;
        }
        a.row(pt);
        // A_STAT: status labels left of the number cells (panel centre 160,120)
        String[] sl = { "等级", "生命", "魔法", "攻击", "防御", "暴击", "经验", "速度", "怒气", "金钱" };
        int[] sp = new int[0];
        // Ten labels at x 150, each 2 px below its number row at y 26 + 19k, all combined into one
        // tile.
        for (int k = 0; k < sl.length; k++) sp = cat(sp, P(sh.add(label(sl[k], op(0x3b2a10), 1)), 150 - 160, ST_Y + k * ST_STEP + 2 - 120));
        a.row(a.tile(null, null, sp), 4, 0);
        // A_EQUIP: equip page labels
        String[] el = { "生命", "魔法", "攻击", "防御", "暴击", "速度" };
        int[] ep = P(sh.add(label("等级", op(0x3b2a10), 1)), 30 - 160, 121 - 120, sh.add(label("金钱", op(0x3b2a10), 1)), 30 - 160, 141 - 120);
        for (int k = 0; k < 6; k++) ep = cat(ep, P(sh.add(label(el[k], op(0x3b2a10), 1)), 112 + (k % 2) * 95 - 160, 123 + (k / 2) * 16 - 120));
        String[] slot = { "武器", "衣服", "头饰", "饰品" };
        for (int k = 0; k < 4; k++) ep = cat(ep, P(sh.add(label(slot[k], op(0x765608), 1)), 110 - 160, 32 + k * 22 - 120));
        a.row(a.tile(null, null, ep), 4, 0);
        String[] words = { "使用", "出售", "确定", "返回", "金钱" };
        for (int i = 0; i < words.length; i++) {                             // A_USE..A_GOLD
            BufferedImage lb = label(words[i], i < 2 ? op(0x3b2a10) : op(0xe9ddaf), 2);
            // The four button words are centred on their cell's origin; 金钱 is placed at screen
            // (150, 198) instead.
            int[] at = i < 4 ? P(-lb.getWidth() / 2, -lb.getHeight() / 2) : P(150 - 160, 198 - 120);
            a.row(a.tile(null, null, sh.add(lb), at[0], at[1]), 4, 0);
        }
        // A_SLOTS: three empty card slots and the result frame
        int slotM = sh.add(hollow(64, 80, op(0x765608))), resM = sh.add(hollow(28, 28, op(0x765608)));
        int[] sp2 = P(resM, 146 - 160, 154 - 120);
        for (int i = 0; i < 3; i++) sp2 = cat(sp2, P(slotM, SLOT_X + i * SLOT_STEP - 160, SLOT_Y - 120));
        // The count check ties this list to the A_ constants: 16 rows, ending with A_SLOTS = 15.
        a.row(a.tile(null, null, sp2), 4, 0); check(a.rows.size() == A_SLOTS + 1, "UI action list");
        return pack(new Anim[] { a }, sh);
    }

    // ================================================================== anims.bin (game animations)

    static Sheet gs;
    /**
     * Sheet module ids that anims sets before any body, blade or lie call; until then they are 0.
     */
    static int SHADOW, BLADE_H, BLADE_V;
    /**
     * The person's hit area: 24 wide and 40 high with the feet on y = 0, matching the module drawn
     * at (-12, -40).
     */
    static final int[] BODY = { -12, -40, 12, 0 };
    /**
     * Attack boxes by direction, 0 side, 1 back, 2 front, each as left, top, right, bottom; the
     * side box reaches left to -40 because the side art faces left.
     */
    static final int[][] ATK = { { -40, -34, -13, -14 }, { -14, -72, 14, -41 }, { -14, 1, 14, 30 } };
    static final int[][] BIG = { { -72, -46, -13, 6 }, { -30, -100, 30, -41 }, { -30, 1, 30, 60 } };
    static final int[][] BIG_AT = { { -42, -20 }, { 0, -70 }, { 0, 30 } };        // centre of each BIG box

    /** Person modules: {side, back, front, lying}. */
    static int[] kit(int c) {
        // Keys include the colour, so actors of the same colour share modules and each new colour
        // draws its own set.
        return new int[] { gs.mod("p0" + c, () -> person(c, 0)), gs.mod("p1" + c, () -> person(c, 1)), gs.mod("p2" + c, () -> person(c, 2)),
            gs.mod("ly" + c, () -> lying(c)) };
    }

    /**
     * Keyed by diameter and colour, so every caller asking for the same ring gets the same module.
     */
    static int ringM(int d, int rgb) { return gs.mod("r" + d + "_" + rgb, () -> ring(d, op(rgb))); }
    static int ballM(int d, int rgb) { return gs.mod("b" + d + "_" + rgb, () -> oval(d, d, op(rgb), op(0))); }
    static int boxM(int w, int h, int rgb) { return gs.mod("x" + w + "_" + h + "_" + rgb, () -> box(w, h, op(rgb), op(0))); }

    /** Body tile: shadow + kit body for direction d (0 side, 1 back, 2 front) offset (dx, dy), extra pieces. */
    static int body(Anim a, int[] k, int d, int dx, int dy, int[] bodyBox, int[] atk, int... extra) {
        // The shadow sits at (-12, -3) under the feet and the 24x40 person is placed with its feet
        // at 0, moved by dx and dy; any extra pieces follow in the order given.
        return a.tile(bodyBox, atk, cat(P(SHADOW, -12, -3, k[d], -12 + dx, -40 + dy), extra));
    }

    static int stand(Anim a, int[] k, int d, int dur) {
        // A two-frame idle bob: the body at rest, then 1 px up, each lasting dur ticks.
        return a.row(body(a, k, d, 0, 0, BODY, null), dur, 0, body(a, k, d, 0, -1, BODY, null), dur, 0);
    }

    static int walk(Anim a, int[] k, int d) {
        int t0 = body(a, k, d, 0, 0, BODY, null), t1 = body(a, k, d, 0, -2, BODY, null);
        // Four frames alternating between rest and 2 px up, each lasting 2 ticks and stepping 4
        // px.
        return a.row(t0, 2, s1(0, 0, 4), t1, 2, s1(0, 0, 4), t0, 2, s1(0, 0, 4), t1, 2, s1(0, 0, 4));
    }

    /** Weapon piece for pose 0 windup, 1 hit, 2 recover, direction d. */
    static int[] blade(int d, int pose) {
        // Indexed [direction][pose], each entry {module, dx, dy}; on the side the horizontal blade
        // swings from behind the body (x 6) to the front left (x -36).
        int[][][] p = { { { BLADE_H, 6, -30 }, { BLADE_H, -36, -26 }, { BLADE_H, -30, -18 } },
            { { BLADE_V, 10, -40 }, { BLADE_V, -2, -66 }, { BLADE_V, -2, -56 } },
            { { BLADE_V, 10, -40 }, { BLADE_V, -2, -2 }, { BLADE_V, -2, -12 } } };
        return p[d][pose];
    }

    /** Melee attack: windup (step 2), hit frame (flag 1, hit type), recover. */
    static int attack(Anim a, int[] k, int d, int type) {
        // Three frames of 2, 3 and 3 ticks. The windup steps 2 px; the hit frame sets hit check
        // and swing sound with the given type and the direction's ATK box; on the side, the body
        // also leans 2 px left.
        return a.row(body(a, k, d, 1, 0, BODY, null, blade(d, 0)), 2, s1(0, 0, 2),
            body(a, k, d, d == 0 ? -2 : 0, 0, BODY, ATK[d], blade(d, 1)), 3, s1(1 | 2, type, 0),
            body(a, k, d, 0, 0, BODY, null, blade(d, 2)), 3, 0);
    }

    /** Hero skill: two hits with a big box and a ring. */
    static int skill(Anim a, int[] k, int d, int type, int rgb, int step) {
        // Rings 24 and 40 are centred on the direction's BIG_AT point; for the side that puts ring
        // 24 at (-54, -32). The two hit frames use the BIG box.
        int r1 = ringM(24, rgb), r2 = ringM(40, rgb); int cx = BIG_AT[d][0], cy = BIG_AT[d][1];
        return a.row(body(a, k, d, 1, 0, BODY, null, blade(d, 0)), 2, s1(0, 0, step),
            body(a, k, d, 0, 0, BODY, BIG[d], cat(blade(d, 1), P(r1, cx - 12, cy - 12))), 2, s1(1, type, step),
            body(a, k, d, 0, 0, BODY, null, blade(d, 2)), 2, s1(0, 0, step),
            body(a, k, d, 0, 0, BODY, BIG[d], cat(blade(d, 1), P(r2, cx - 20, cy - 20))), 2, s1(1, type, 0),
            body(a, k, d, 0, 0, BODY, null, blade(d, 2)), 3, 0);
    }

    /**
     * n frames of 3 ticks, frame i shifted 2 + i px right and i px down, each stepping step px.
     */
    static int pain(Anim a, int[] k, int d, int n, int step) {
        int[] f = new int[3 * n];
        for (int i = 0; i < n; i++) {
            f[3 * i] = body(a, k, d, 2 + i, i, BODY, null); f[3 * i + 1] = 3; f[3 * i + 2] = s1(0, 0, step);
        }
        return a.row(f);
    }

    /**
     * The lying figure spans 20 px either side of 0 and sits 14 px high; the caller picks the box,
     * and null leaves a corpse with no body box.
     */
    static int lie(Anim a, int[] k, int[] bodyBox) { return a.tile(bodyBox, null, SHADOW, -12, -3, k[3], -20, -14); }

    static int die(Anim a, int[] k, int d) {
        // Stagger, fall, then 12 ticks lying with no body box.
        return a.row(body(a, k, d, 2, 0, BODY, null), 3, 0, body(a, k, d, 3, 4, BODY, null), 3, 0, lie(a, k, null), 12, 0);
    }

    /**
     * Builds the 78 hero actions at the indexes given in the inline comments; other is the colour
     * shown in the transform row. The filler calls pad the row list to 50 and 75, so the sparkle
     * and status rows land on fixed indexes, and the final check fails if any earlier row count
     * changes.
     */
    static Anim heroAnim(int colour, int other) {
        Anim a = new Anim(); int[] k = kit(colour), o = kit(other);
        for (int d = 0; d < 3; d++) stand(a, k, d, 4);                               // 0-2
        for (int d = 0; d < 3; d++) walk(a, k, d);                                   // 3-5
        for (int d = 0; d < 3; d++) {                                                // 6-8 dash (12 px a tick, twice a walk; hits)
            int t0 = body(a, k, d, 0, -1, BODY, null), t1 = body(a, k, d, 0, -2, BODY, ATK[d]);
            // Dash: three one-tick frames stepping 12 px each; only the middle one checks hits,
            // using the direction's ATK box.
            a.row(t0, 1, s1(0, 0, 12), t1, 1, s1(1, 0, 12), t0, 1, s1(0, 0, 12));
        }
        // Hit type by combo stage: stages 1 to 3 use type 0, stage 4 type 1 and stage 5 type 2.
        int[] type = { 0, 0, 0, 1, 2 };
        for (int kind = 0; kind < 5; kind++) {                                       // 9-23 combo hits 1..5
            for (int d = 0; d < 3; d++) attack(a, k, d, type[kind]);
        }
        for (int d = 0; d < 3; d++) skill(a, k, d, 1, 0xff8020, 2);                  // 24-26 skill 0
        for (int d = 0; d < 3; d++) skill(a, k, d, 1, 0x40c0ff, 0);                  // 27-29 skill 1
        for (int d = 0; d < 3; d++) skill(a, k, d, 2, 0xffffff, 6);                  // 30-32 skill 3 (charge)
        int[] round = { -64, -70, 64, 30 }, rr = new int[18];                          // 33 skill 2 (all round)
        for (int i = 0; i < 6; i++) {
            // The direction cycles side, front, back, and the rings of 20, 36 and 52 are centred
            // 20 px above the feet. The odd frames 1, 3 and 5 carry the round box and a type 1 hit
            // check, so the move hits three times.
            int dd = i % 3 == 0 ? 0 : i % 3 == 1 ? 2 : 1, r = ringM(20 + 16 * (i % 3), 0xffe040);
            rr[3 * i] = body(a, k, dd, 0, 0, BODY, i % 2 == 1 ? round : null, r, -(10 + 8 * (i % 3)), -20 - (10 + 8 * (i % 3)));
            rr[3 * i + 1] = 2; rr[3 * i + 2] = i % 2 == 1 ? s1(1, 1, 0) : 0;
        }
        a.row(rr);
        for (int d = 0; d < 3; d++) pain(a, k, d, 2, 2);                              // 34-36 pain
        for (int d = 0; d < 3; d++) pain(a, k, d, 3, 4);                              // 37-39 knocked back
        // Getting up: 4 ticks lying with the body box, then 3 ticks standing 4 px low.
        for (int d = 0; d < 3; d++) a.row(lie(a, k, BODY), 4, 0, body(a, k, d, 0, 4, BODY, null), 3, 0);   // 40-42 get up
        for (int d = 0; d < 3; d++) die(a, k, d);                                     // 43-45
        // The side still tile fills rows 46 to 49 so the sparkle row lands on 50.
        int still = body(a, k, 0, 0, 0, BODY, null); a.fill(50, still);
        int sp = gs.mod("spark", () -> box(4, 4, op(0xffff80), op(0xffc000)));          // 50 level-up / status sparkle
        int[] lv = new int[12];
        for (int i = 0; i < 4; i++) {
            // Three 4x4 sparks per frame, two rising 8 px each frame and the top one 4 px.
            lv[3 * i] = a.tile(null, null, sp, -16, -10 - 8 * i, sp, 12, -14 - 8 * i, sp, -2, -44 - 4 * i);
            lv[3 * i + 1] = 2;
        }
        a.row(lv); a.fill(75, still);
        int up = gs.mod("up", () -> box(6, 8, op(0x40e040), op(0)));                 // 75 / 76 status marks
        int dn = gs.mod("down", () -> box(6, 8, op(0xe04040), op(0)));
        // Up and down marks 56 to 58 px above the feet, bobbing 2 px.
        a.row(a.tile(null, null, up, -3, -56), 4, 0, a.tile(null, null, up, -3, -58), 4, 0);
        a.row(a.tile(null, null, dn, -3, -56), 4, 0, a.tile(null, null, dn, -3, -58), 4, 0);
        int[] tr = new int[18];                                                       // 77 transform
        for (int i = 0; i < 6; i++) {
            // Switches between its own and the other colour's front sprite every 3 ticks while a
            // white ring grows from 16 to 56; the -4i offsets keep the ring centred at (0, -20).
            tr[3 * i] = a.tile(BODY, null, SHADOW, -12, -3, (i % 2 == 0 ? k : o)[2], -12, -40, ringM(16 + 8 * i, 0xffffff), -8 - 4 * i, -28 - 4 * i);
            tr[3 * i + 1] = 3;
        }
        a.row(tr); check(a.rows.size() == 78, "hero rows");
        return a;
    }

    /** Generic effect: ring growing in three steps. */
    static int ringRow(Anim a, int rgb, int[] atk) {
        // Rings of 10, 18 and 26 px, centred, 2 ticks each; only the first frame takes atk, and
        // every caller here passes null.
        int[] f = new int[9];
        for (int i = 0; i < 3; i++) {
            int d = 10 + 8 * i;
            f[3 * i] = a.tile(null, i == 0 ? atk : null, ringM(d, rgb), -d / 2, -d / 2);
            f[3 * i + 1] = 2;
        }
        return a.row(f);
    }

    static int shotRow(Anim a, int m, int half) {
        // A square box of ±half around the origin on both frames; the second frame lifts the
        // module 1 px.
        int[] box = { -half, -half, half, half };
        return a.row(a.tile(null, box, m, -half, -half), 2, 0, a.tile(null, box, m, -half, -half - 1), 2, 0);
    }

    static byte[] anims() throws IOException {
        // Order matters: gs and the shared module ids must exist before any kit, body or blade
        // call below.
        gs = new Sheet(); SHADOW = gs.mod("shadow", () -> oval(24, 6, 0x70000000, 0));
        BLADE_H = gs.mod("bh", () -> box(24, 4, op(0xd8d8d8), op(0x202020)));
        // s has 15 slots, one for each animation number in the file header, and every slot is
        // filled below.
        BLADE_V = gs.mod("bv", () -> box(4, 24, op(0xd8d8d8), op(0x202020))); Anim[] s = new Anim[15];
        int[] pal = { 0xffffff, 0xffe040, 0xff6020, 0x40c0ff, 0x80ff80 };

        Anim fx = s[0] = new Anim();                                                 // 0 effects and icons
        // Rows 0 to 20 are rings whose colour cycles through pal by row number; 21 to 24 are the
        // icons, and 25 to 39 continue the cycle, so pal[i % 5] keeps each colour tied to its row.
        for (int i = 0; i < 21; i++) ringRow(fx, pal[i % 5], null);
        // Each {w, h, colour} becomes a box centred on the origin that bobs 2 px.
        int[][] ic = { { 6, 14, 0xffe040 }, { 10, 10, 0x40c0ff }, { 12, 4, 0xffffff }, { 10, 10, 0xe03030 } };
        for (int[] c : ic) {                                                         // 21 ! 22 ? 23 ... 24 heart
            int m = boxM(c[0], c[1], c[2]);
            fx.row(fx.tile(null, null, m, -c[0] / 2, -c[1] / 2), 4, 0, fx.tile(null, null, m, -c[0] / 2, -c[1] / 2 - 2), 4, 0);
        }
        for (int i = 25; i < 40; i++) ringRow(fx, pal[i % 5], null);

        // The two hero blocks swap colours, so each one shows the other's front sprite while
        // transforming.
        s[1] = heroAnim(0x3060d0, 0xc02040); s[2] = heroAnim(0xc02040, 0x3060d0);

        Anim dr = s[3] = new Anim();                                                 // 3 drops
        int[][] dm = { { 8, 12, 0xe03030 }, { 10, 10, 0xffd020 }, { 12, 12, 0xb0b0b0 }, { 10, 12, 0x4080ff }, { 10, 12, 0xa040e0 } };
        // Maps each drop row to a style in dm: rows 11 and 12 gold, 13 and 14 grey equipment, 17
        // and 18 blue cards, 19 and 20 purple cards, and every other row the red potion box.
        int[] kindOf = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 0, 0, 3, 3, 4, 4 };
        for (int i = 0; i < 21; i++) {
            int[] c = dm[kindOf[i]]; int m = boxM(c[0], c[1], c[2]);
            // Bottom-centred on the origin, bobbing 2 px up every 3 ticks.
            dr.row(dr.tile(null, null, m, -c[0] / 2, -c[1]), 3, 0, dr.tile(null, null, m, -c[0] / 2, -c[1] - 2), 3, 0);
        }

        Anim en = s[4] = new Anim();                                                 // 4 Enemy (caster)
        int[] ck = kit(0x8040b0);
        en.row(body(en, ck, 0, 0, 0, BODY, null), 4, 0, body(en, ck, 0, 0, -1, BODY, null), 4, 0,
            body(en, ck, 0, 0, 0, BODY, null), 4, 0, body(en, ck, 0, 0, -1, BODY, null), 4, 0);       // 0 stand
        int big = ringM(40, 0xc080ff), mid = ringM(24, 0xc080ff);
        int rBig = en.tile(null, null, big, -20, -40), rMid = en.tile(null, null, mid, -12, -32);
        int cst = body(en, ck, 0, 0, 0, BODY, null); int cstR = body(en, ck, 0, 0, 0, BODY, null, mid, -12, -32);
        // Appear and vanish mirror each other: the ring alone, the body with the mid ring, then
        // the body alone.
        en.row(rBig, 3, 0, cstR, 3, 0, cst, 3, 0);                                   // 1 appear
        en.row(cst, 3, 0, cstR, 3, 0, rBig, 3, 0);                                   // 2 vanish
        int orb = ballM(8, 0xe0a0ff);
        int[] fire = { -26, -32, -14, -20 };
        // r = 0 is the aimed cast and r = 1 adds the big ring on the release frame; both check
        // hits with the fire box at the hand, 3 ticks per frame.
        for (int r = 0; r < 2; r++) {                                                // 3 aimed cast, 4 ring cast
            int hand = body(en, ck, 0, 0, 0, BODY, null, orb, -24, -30);
            en.row(cst, 3, 0, hand, 3, 0, body(en, ck, 0, 0, 0, BODY, fire, cat(P(orb, -24, -30), r == 1 ? P(big, -20, -40) : P())), 3, s1(1, 0, 0), cst, 3, 0);
        }
        en.row(cst, 3, 0, body(en, ck, 0, 0, -1, BODY, null), 3, 0);                // 5 run
        pain(en, ck, 0, 2, 2);                                                       // 6 pain
        die(en, ck, 0);                                                              // 7 die
        shotRow(en, ballM(10, 0xc060ff), 5);                                         // 8 ring shot
        shotRow(en, ballM(12, 0xff60c0), 6);                                         // 9 aimed shot
        ringRow(en, 0xc080ff, null);                                                 // 10 impact
        // A tile with no pieces and no boxes, for the hidden state.
        en.row(en.tile(null, null), 4, 0);                                           // 11 hidden
        check(en.rows.size() == 12, "enemy count");

        Anim gd = s[5] = new Anim();                                                 // 5 Guard
        int[] gk = kit(0x506070), pk = kit(0xd08020);
        stand(gd, gk, 0, 4);                                                         // 0
        // Guard hit boxes for attacking up-left, up-right and below; gbl holds the matching blade
        // piece for each.
        int[][] gbox = { { -80, -110, -14, -30 }, { 14, -110, 80, -30 }, { -60, 2, 60, 60 } };
        int[][] gbl = { { BLADE_H, -40, -70 }, { BLADE_H, 16, -70 }, { BLADE_V, -2, 4 } };
        int[] gat = new int[3];
        // kd 1 adds three more rows right after its attack, so the attacks land at 1, 2 and 6; the
        // check after the loop enforces this.
        for (int kd = 0; kd < 3; kd++) {                                             // 1, 2, 6 attacks (up-left, up-right, down)
            int dd = kd == 2 ? 2 : 1;
            // The downward attack adds a 40 px ring centred 30 px below the feet.
            int[] extra = kd == 2 ? cat(gbl[kd], P(ringM(40, 0xffffff), -20, 10)) : gbl[kd];
            gat[kd] = gd.row(body(gd, gk, dd, 0, 0, BODY, null, BLADE_V, 10, -40), 3, 0,
                body(gd, gk, dd, 0, 0, BODY, gbox[kd], extra), 3, s1(1, 1, 0), body(gd, gk, dd, 0, 0, BODY, null), 3, 0);
            if (kd == 1) {
                gd.row(body(gd, gk, 2, 0, 3, BODY, null), 3, 0, body(gd, gk, 2, 0, 1, BODY, null), 3, 0);   // 3 prepare (state 13)
                gd.row(body(gd, gk, 2, 0, 1, BODY, null), 3, 0, body(gd, gk, 2, 0, 0, BODY, null), 3, 0);   // 4 (state 11)
                gd.row(body(gd, gk, 0, 0, 0, BODY, null), 4, 0);                    // 5 filler
            }
        }
        check(gat[0] == 1 && gat[1] == 2 && gat[2] == 6, "guard rows");
        gd.row(body(gd, gk, 0, 0, 0, BODY, null), 4, 0);                            // 7 filler
        gd.row(body(gd, gk, 0, 1, 2, BODY, null), 3, 0, body(gd, gk, 0, 0, 0, BODY, null), 3, 0);   // 8 recover
        int[] sm = new int[9];
        for (int i = 0; i < 3; i++) {
            // Three frames of 3 ticks with rings of 16, 28 and 40, all centred on (0, -52).
            sm[3 * i] = body(gd, gk, 2, 0, 0, BODY, null, ringM(16 + 12 * i, 0xffe040), -8 - 6 * i, -60 - 6 * i);
            sm[3 * i + 1] = 3;
        }
        gd.row(sm);                                                                  // 9 summon
        stand(gd, gk, 2, 5);                                                         // 10 wait
        gd.row(body(gd, gk, 0, 0, 1, BODY, null), 3, 0, body(gd, gk, 0, 0, 0, BODY, null), 3, 0);   // 11 return
        die(gd, gk, 0);                                                              // 12 die
        int[] spk = new int[9];
        for (int i = 0; i < 3; i++) {
            int dd = 8 + 4 * i;
            // Stars of 8, 12 and 16 px, centred; the key includes the size, so each star is drawn
            // only once.
            spk[3 * i] = gd.tile(null, null, gs.mod("star" + dd, () -> star(dd, op(0xffff80))), -dd / 2, -dd / 2);
            spk[3 * i + 1] = 2;
        }
        gd.row(spk);                                                                 // 13 spark
        gd.row(body(gd, gk, 0, 0, 0, BODY, null), 4, 0);                            // 14 filler
        stand(gd, pk, 0, 4);                                                         // 15 partner idle
        for (int kd = 0; kd < 3; kd++) {                                             // 16-18 partner poses
            int dd = kd == 2 ? 2 : 1;
            // The partner poses reuse the guard's blade pieces but have no hit boxes and no hit
            // flags.
            gd.row(body(gd, pk, dd, 0, 0, BODY, null, BLADE_V, 10, -40), 3, 0,
                body(gd, pk, dd, 0, 0, BODY, null, gbl[kd]), 3, 0, body(gd, pk, dd, 0, 0, BODY, null), 3, 0);
        }
        check(gd.rows.size() == 19, "guard count");

        Anim df = s[6] = new Anim();                                                 // 6 Defender
        int[] dk = kit(0xa05a30);
        for (int d = 0; d < 3; d++) stand(df, dk, d, 4);                             // 0-2
        for (int d = 0; d < 3; d++) walk(df, dk, d);                                 // 3-5
        for (int kd = 0; kd < 3; kd++) {                                             // 6-14 attacks
            for (int d = 0; d < 3; d++) attack(df, dk, d, kd == 2 ? 1 : 0);
        }
        for (int d = 0; d < 3; d++) {                                                // 15-17 dodge / recoil (state 7)
            // Dodge: three frames stepping 4, 4 and 2 px while the body moves from 3 px right back
            // to rest.
            df.row(body(df, dk, d, 3, 0, BODY, null), 2, s1(0, 0, 4), body(df, dk, d, 2, -2, BODY, null), 2, s1(0, 0, 4),
                body(df, dk, d, 0, 0, BODY, null), 2, s1(0, 0, 2));
        }
        for (int d = 0; d < 3; d++) pain(df, dk, d, 2, 2);                           // 18-20 pain 0
        for (int d = 0; d < 3; d++) pain(df, dk, d, 3, 4);                           // 21-23 pain 1
        for (int d = 0; d < 3; d++) {                                                // 24-26 knocked down
            // Knocked down: two falling frames stepping 4 px, then 8 ticks lying with BODY still
            // set.
            df.row(body(df, dk, d, 3, 2, BODY, null), 3, s1(0, 0, 4), body(df, dk, d, 4, 6, BODY, null), 3, s1(0, 0, 4),
                lie(df, dk, BODY), 8, 0);
        }
        for (int d = 0; d < 3; d++) df.row(lie(df, dk, BODY), 6, 0, body(df, dk, d, 0, 5, BODY, null), 3, 0);   // 27-29 get up
        for (int d = 0; d < 3; d++) die(df, dk, d);                                  // 30-32
        for (int d = 0; d < 3; d++) df.row(body(df, dk, d, 0, 2, BODY, null), 3, 0, body(df, dk, d, 0, 0, BODY, null), 3, 0);   // 33-35
        int dstill = body(df, dk, 0, 0, 0, BODY, null);
        // Rows 36 to 38 repeat the still tile so the impact lands on row 39.
        df.fill(39, dstill);                                                         // 36-38 filler
        ringRow(df, 0xff8040, null);                                                 // 39 impact
        for (int d = 0; d < 3; d++) {                                                // 40-42 retreat (state 15)
            int t0 = body(df, dk, d, 0, 0, BODY, null), t1 = body(df, dk, d, 0, -2, BODY, null);
            df.row(t0, 2, s1(0, 0, 5), t1, 2, s1(0, 0, 5), t0, 2, s1(0, 0, 5), t1, 2, s1(0, 0, 5));
        }
        // Rows 43 to 46 are padding so the sector shots start at row 47.
        df.fill(47, dstill);                                                         // 43-46 filler
        int dball = ballM(10, 0xff8040);
        // Sixteen identical shot rows; deduplication makes them all share the same two tiles.
        for (int i = 0; i < 16; i++) shotRow(df, dball, 5);                           // 47-62 shots by sector
        check(df.rows.size() == 63, "defender count");

        Anim aw = s[7] = new Anim();                                                 // 7 AttackWalker (archer)
        int[] ak = kit(0x5a8a30); int bow = gs.mod("bow", () -> box(4, 20, op(0x8a5a20), op(0)));
        for (int d = 0; d < 3; d++) stand(aw, ak, d, 4);                             // 0-2
        int[][] aim = { { -20, -28, -12, -20 }, { -4, -56, 4, -48 }, { -4, -8, 4, 0 } };
        int[][] bowAt = { { -16, -34 }, { 4, -46 }, { 4, -30 } };
        for (int d = 0; d < 3; d++) {                                                // 3-5 shoot
            int t0 = body(aw, ak, d, 0, 0, BODY, null, bow, bowAt[d][0], bowAt[d][1]);
            aw.row(t0, 3, 0, body(aw, ak, d, 1, 0, BODY, null, bow, bowAt[d][0] + 1, bowAt[d][1]), 3, 0,
                body(aw, ak, d, 0, 0, BODY, aim[d], bow, bowAt[d][0], bowAt[d][1]), 3, s1(1, 0, 0), t0, 3, 0);
        }
        for (int d = 0; d < 3; d++) pain(aw, ak, d, 2, 2);                           // 6-8
        for (int d = 0; d < 3; d++) die(aw, ak, d);                                  // 9-11
        ringRow(aw, 0xffffff, null);                                                 // 12 impact
        for (int i = 0; i < 16; i++) {                                               // 13-28 arrows
            // sec copies i because a lambda may only capture effectively final locals; the
            // per-sector key keeps 16 separate arrow modules.
            int sec = i; shotRow(aw, gs.mod("arrow" + i, () -> arrow(sec)), 3);
        }
        check(aw.rows.size() == 29, "archer count");

        Anim ha = s[8] = new Anim();                                                 // 8 HeroActor
        int[] hk = kit(0x902828);
        // The HeroActor body box stops 10 px above the feet.
        int[] hb = { -12, -40, 12, -10 };
        ha.row(ha.tile(null, null), 4, 0);                                           // 0 hidden
        int fall = ha.tile(hb, null, hk[2], -12, -40, BLADE_V, -2, -4);
        // The falling pose holds the blade below the feet and bobs 1 px; rec gives this row a
        // record with bytes 4 and 1.
        ha.rec(ha.row(fall, 2, 0, ha.tile(hb, null, hk[2], -12, -41, BLADE_V, -2, -3), 2, 0), 4, 1);   // 1 fall
        // The landing frame checks hits with a flat box of ±40 by ±8 around the feet and shows a
        // 40 px ring.
        ha.row(ha.tile(hb, new int[] { -40, -8, 40, 8 }, SHADOW, -12, -3, hk[2], -12, -36, ringM(40, 0xffffff), -20, -12), 3, s1(1, 1, 0),
            ha.tile(hb, null, SHADOW, -12, -3, hk[2], -12, -36), 3, 0, ha.tile(hb, null, SHADOW, -12, -3, hk[2], -12, -40), 3, 0);   // 2 land
        int hs = ha.tile(hb, null, SHADOW, -12, -3, hk[0], -12, -40);
        ha.row(hs, 5, 0, ha.tile(hb, null, SHADOW, -12, -3, hk[0], -12, -41), 5, 0);                  // 3 stand
        ha.row(ha.tile(hb, null, SHADOW, -12, -3, hk[0], -10, -40), 3, s1(0, 0, 2), ha.tile(hb, null, SHADOW, -12, -3, hk[0], -9, -39), 3, s1(0, 0, 2));   // 4 pain
        // Rising uses the back sprite moving up 2 px; its record carries -4 and -1, the negatives
        // of the fall row's values.
        ha.rec(ha.row(ha.tile(hb, null, hk[1], -12, -42), 3, 0, ha.tile(hb, null, hk[1], -12, -44), 3, 0), -4, -1);   // 5 rise / die
        int bigShadow = gs.mod("shadow2", () -> oval(32, 8, 0x70000000, 0));
        ha.row(ha.tile(null, null, SHADOW, -12, -3), 3, 0, ha.tile(null, null, bigShadow, -16, -4), 3, 0);            // 6 shadow

        Anim tu = s[9] = new Anim();                                                 // 9 Turret (crate)
        // The crate and its halves share one colour; the halves are 11x18 and the debris 6x6 in a
        // darker brown.
        int crate = boxM(24, 24, 0xa07040), half = boxM(11, 18, 0xa07040), bit = boxM(6, 6, 0x805030);
        int[] cb = { -12, -24, 12, 0 };
        tu.row(tu.tile(cb, null, crate, -12, -24), 4, 0);                            // 0 idle
        // Shake: 2 px left, 2 px right, then back to centre.
        tu.row(tu.tile(cb, null, crate, -14, -24), 2, 0, tu.tile(cb, null, crate, -10, -24), 2, 0, tu.tile(cb, null, crate, -12, -24), 2, 0);   // 1 shake
        // Only the split frame sets the hit-check flag; the first and last frames have no boxes.
        tu.row(tu.tile(null, null, crate, -12, -25), 3, 0, tu.tile(null, null, half, -14, -18, half, 3, -18), 3, s1(1, 0, 0),
            tu.tile(null, null, bit, -14, -6, bit, -3, -8, bit, 7, -5), 3, 0);       // 2 break (drops on frame 1)
        tu.row(tu.tile(null, null, bit, -14, -6, bit, -3, -8, bit, 7, -5), 4, 0);    // 3 broken

        Anim bu = s[10] = new Anim();                                                // 10 speech bubble
        int b0 = gs.mod("bub0", () -> box(120, 52, op(0xffffff), op(0))), b1 = gs.mod("bub1", () -> box(120, 28, op(0xffffff), op(0)));
        int bs0 = gs.mod("bubs0", () -> box(60, 26, op(0xffffff), op(0))), bs1 = gs.mod("bubs1", () -> box(60, 14, op(0xffffff), op(0)));
        int tail = gs.mod("tail", () -> box(8, 6, op(0xffffff), op(0)));
        // Each full bubble sits above the speaker, with its tail just under the bubble's bottom
        // edge; the half-size boxes serve as the opening frames.
        int full0 = bu.tile(null, null, b0, -60, -104, tail, -4, -53), full1 = bu.tile(null, null, b1, -60, -81, tail, -4, -54);
        bu.row(full0, 4, 0);                                                         // 0
        bu.row(bu.tile(null, null, bs0, -30, -91, tail, -4, -66), 2, 0, full0, 2, 0);   // 1 open (two lines)
        bu.row(full0, 4, 0);                                                         // 2
        bu.row(bu.tile(null, null, bs1, -30, -74, tail, -4, -61), 2, 0, full1, 2, 0);   // 3 open (one line)
        bu.row(full1, 4, 0);                                                         // 4

        Anim sh = s[11] = new Anim();                                                // 11 Shooter (cart)
        int cart = boxM(28, 14, 0x8a6030), wheel = boxM(6, 6, 0x303030), cartV = boxM(16, 24, 0x8a6030);
        // A 28x14 cart on two wheels; the moving tile lifts the body 1 px and moves the wheels 1
        // px.
        int c0 = sh.tile(null, null, SHADOW, -12, -3, cart, -14, -18, wheel, -11, -6, wheel, 5, -6);
        int cm = sh.tile(null, null, SHADOW, -12, -3, cart, -14, -19, wheel, -10, -6, wheel, 6, -6);
        // Row 0 plays the two frames at 4 ticks each, row 1 the same frames at 2 ticks.
        sh.row(c0, 4, 0, cm, 4, 0); sh.row(c0, 2, 0, cm, 2, 0);
        sh.row(sh.tile(null, null, SHADOW, -12, -3, cartV, -8, -26), 3, 0, sh.tile(null, null, SHADOW, -12, -3, cartV, -8, -27), 3, 0);

        Anim vi = s[12] = new Anim();                                                // 12 villager
        // Rows 0 and 1 are the same side idle and share the same tiles after deduplication; row 2
        // faces front.
        int[] vk = kit(0x30a090); stand(vi, vk, 0, 6); stand(vi, vk, 0, 6); stand(vi, vk, 2, 6);

        Anim pr = s[13] = new Anim();                                                // 13 projectile set
        // The arrow uses key arrow0, the same key as the archer's sector-0 arrow, so the cached
        // module is reused.
        shotRow(pr, ballM(8, 0xff9020), 4); ringRow(pr, 0xff9020, null); shotRow(pr, gs.mod("arrow0", () -> arrow(0)), 3);
        shotRow(pr, ballM(14, 0xff4020), 7); ringRow(pr, 0xff4020, null);

        Anim no = s[14] = new Anim();                                                // 14 invisible actors: no pieces, no boxes
        // A single frame with no pieces, so this kind still has an action 0.
        no.row(no.tile(null, null), 4, 0);
        return pack(s, gs);
    }

    // ================================================================== PNG files

    static void pngFile(String name, BufferedImage im) throws IOException { save(name, png(im)); }

    /**
     * Each shape is {x, y, w, h, rgb} and is drawn as a rectangle; adding a sixth element of any
     * value makes it an oval.
     */
    static BufferedImage plate(int w, int h, int fill, int border, int[]... shapes) {
        BufferedImage im = box(w, h, op(fill), op(border)); Graphics2D g = im.createGraphics();
        for (int[] s : shapes) {
            g.setColor(new Color(op(s[4])));
            if (s.length > 5) {
                g.fillOval(s[0], s[1], s[2], s[3]);
            } else {
                g.fillRect(s[0], s[1], s[2], s[3]);
            }
        }
        g.dispose();
        return im;
    }

    /** gplus/sound1.wav, the splash music (the manifest's gplus-sound 1 picks WAV): a short rising tune, 8 kHz 8-bit. */
    static void music() throws IOException {
        // Six notes of 2000 samples each; at 8000 samples per second each note lasts 0.25 s, 1.5 s
        // in all.
        int[] notes = { 262, 330, 392, 523, 392, 523 };
        byte[] pcm = new byte[notes.length * 2000];
        for (int i = 0; i < pcm.length; i++) {
            // The peak is 40 of 127 and fades linearly to 0 within each note. Example: at i = 1000
            // the fade factor is 1000 / 2000 = 0.5, so the peak is 20. The phase uses the overall
            // sample index.
            pcm[i] = (byte) (Math.sin(2 * Math.PI * notes[i / 2000] * i / 8000.0) * 40 * (2000 - i % 2000) / 2000);
        }
        // 8000 Hz, 8 bits, mono, signed; the byte-order flag has no effect on 8-bit samples.
        javax.sound.sampled.AudioFormat f = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        // The frame count equals the byte count, since each mono 8-bit frame is one byte.
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm), f, pcm.length),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, new File(bin, "gplus/sound1.wav"));
    }

    static void images() throws IOException {
        // Digit strips in four sizes and colours; num_m and num_p share the 12x11 cell and differ
        // only in colour.
        pngFile("num_s.png", strip(15, 15, op(0xffffff))); pngFile("num_m.png", strip(12, 11, op(0xffe040)));
        pngFile("num_l.png", strip(25, 25, op(0xff6020))); pngFile("num_p.png", strip(12, 11, op(0xff4040)));
        for (int i = 0; i < 4; i++) {                                                // 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right
            BufferedImage im = img(8, 8); Graphics2D g = im.createGraphics(); g.setColor(new Color(0xe9ddaf));
            // i % 2 chooses the bottom or top edge and i >= 2 the right or left edge, giving an
            // L-shaped corner with a dark 2x2 dot in its angle.
            g.fillRect(0, i % 2 == 1 ? 5 : 0, 8, 3); g.fillRect(i >= 2 ? 5 : 0, 0, 3, 8); g.setColor(new Color(0x765608));
            g.fillRect(i >= 2 ? 6 : 0, i % 2 == 1 ? 6 : 0, 2, 2); g.dispose(); pngFile("corner" + i + ".png", im);
        }
        pngFile("exp.png", plate(60, 12, 0x30a040, 0x000000, P(2, 2, 20, 8, 0xffe040)));
        BufferedImage star = img(20, 10); Graphics2D g = star.createGraphics();
        // The ten points of a 10x10 star; shifting them 10 px right draws a grey outline beside
        // the filled star, giving filled and empty stars side by side.
        int[] sx = { 5, 6, 9, 7, 8, 5, 2, 3, 1, 4 }, sy = { 0, 3, 3, 5, 9, 7, 9, 5, 3, 3 };
        g.setColor(new Color(0xffd020)); g.fillPolygon(sx, sy, 10); for (int i = 0; i < 10; i++) sx[i] += 10;
        g.setColor(new Color(0x808080)); g.drawPolygon(sx, sy, 10); g.dispose(); pngFile("gplus/star.png", star);
        pngFile("gplus/gameLogo.png", plate(200, 80, 0x802020, 0xffd020, P(20, 34, 160, 12, 0xd8d8d8), P(24, 20, 8, 40, 0xffd020)));
        pngFile("gplus/soundAsk.png", plate(320, 33, 0x3b2a10, 0xe9ddaf, P(8, 6, 40, 21, 0x30a040), P(272, 6, 40, 21, 0xc03020)));
        int[] lc = { 0xc03020, 0x2060c0, 0x30a040, 0xe0c020, 0x8040b0, 0x30a0a0, 0xe08020, 0x606060 };
        String[] ln = { "logo0", "logo1", "logo2", "logo3", "logo4", "logo5", "logo51", "logo52", "logoo" };
        // Nine files but eight colours: i % 8 makes logoo reuse the first colour.
        for (int i = 0; i < ln.length; i++) {
            pngFile("gplus/" + ln[i] + ".png", plate(60, 60, lc[i % lc.length], 0xffffff, P(15, 15, 30, 30, 0xffffff, 1)));
        }
        pngFile("gplus/bg.png", plate(320, 240, 0x102040, 0x2060c0));
        // Four coloured 100x70 blocks in a 2x2 grid on a green 320x240 plate.
        pngFile("gplus/moreGame.png", plate(320, 240, 0x103020, 0x30a040, P(40, 40, 100, 70, 0x2060c0), P(180, 40, 100, 70, 0xc03020),
            P(40, 130, 100, 70, 0xe0c020), P(180, 130, 100, 70, 0x8040b0)));
    }
}
