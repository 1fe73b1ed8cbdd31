/*
 * Drives a MIDP game from one full-screen 320x240 canvas whose static fields hold all shared
 * state: the scene number, the actors of the loaded map, script and cut-scene progress, and the
 * save-slot names. While the splash shows, boot loads world.bin and anims.bin. After that,
 * updateScene moves between title, play, menus and ending, and updateWorld ticks the field and
 * runs a script once an actor's condition has started one. paint dispatches on sceneId and draws
 * play as tiles, then actors sorted by their y position, then the HUD. Each loadMap call rebuilds
 * a map from the tables read at boot, and the save slots write the hero and the variable arrays to
 * a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and the whole game state: loading, the scenes (title, play, menus), the actors
 * of the current map, the script runner, the cut-scene timeline and the save slots.
 */
public class Game extends Canvas implements Runnable {
    // Scenes: 0 boot (splash), 2 title, 3 more games, 4 play, 6 menu pages, 7 system menu,
    // 9 ending, 13 load page.
    public static int sceneId;
    /**
     * Starts at 4, so a menu page opened before any scene change still draws the field behind it.
     * changeScene stores the scene being left here.
     */
    public static byte previousScene = 4;
    /**
     * Highlighted row (0..3) of the title or the system menu; it wraps with modulo 4 in
     * updateScene and is reset to 0 by changeScene.
     */
    public static int menuOffset;
    /**
     * Set when showNotify starts the splash; scene 0 does not move on to the title until it is
     * false again.
     */
    public static boolean splashRunning;
    /**
     * playSound plays nothing while this is false.
     */
    public static boolean soundFlag;
    public static Game world;
    /**
     * Follows currentMap after each loadMap; it stays -1 until the first map is built.
     */
    public static int loadedMap = -1;
    /**
     * Stays 0 until the Exit entry sets it to 100; getProgress returns it.
     */
    private static int loopProgress;
    /**
     * Set when the screen is hidden outside boot. The next key press only clears it and is
     * otherwise ignored, and getState reports it as 1.
     */
    private static boolean paused;
    /**
     * Set last by loadAll. paint shows a black screen until it is true.
     */
    private static boolean loaded;
    private static boolean splashShown;
    /**
     * Time at the end of the last render, used to sleep only for what is left of the frame.
     */
    private static long lastFrame;
    /**
     * Value 12 means a script is running. It blocks the menu keys in play and makes canStart
     * refuse.
     */
    public static int state;
    /**
     * 1 in the play scene and 0 elsewhere; changeScene rewrites it on each call.
     */
    public static int runState;

    // Actors of the current map; actors[0] is the hero.
    public static Hero hero;
    /**
     * Dense list rebuilt by setActors, with the hero always at index 0 and no null entries.
     */
    public static GameActor[] actors = new GameActor[0];
    /**
     * Number of actors besides the hero, so it is actors.length - 1.
     */
    public static int actorCount;
    /**
     * Holds the actor indices 1..actorCount in list order.
     */
    public static int[] actorOrder = new int[0];
    /**
     * After makeHero it holds only the hero.
     */
    public static Hero[] enemies = new Hero[0];
    /**
     * Speaker table indexed by an actor's id (attrs[1]); register fills it and loadMap clears it.
     */
    public static GameActor[] npcs = new GameActor[64];
    /**
     * Fixed pool of 20; a null entry is a free slot, and freeDropSlot returns the first one.
     */
    public static ItemDrop[] drops = new ItemDrop[20];
    /**
     * Per-type tables from world.bin, indexed by an actor's attrs[0]; kinds picks the class in
     * create.
     */
    public static byte[] terrainFlags = new byte[0];
    public static byte[] kinds = new byte[0];
    public static final short[] kindTable = new short[32];
    /**
     * Template copied for each new hero, so changes made in play never reach it.
     */
    private static short[] heroAttrs;

    // Maps and their actor lists, as read from world.bin.
    public static int currentMap;
    /**
     * Cleared on a new game and on loading a save.
     */
    public static Trigger activeTrigger;
    /**
     * loadMap sets this to -1.
     */
    public static int activeIndex;
    public static boolean switching;
    /**
     * Parallel per-map tables indexed by map index. mapShape holds six shorts: width, height, two
     * values passed on to GameMap.load, then entry x and entry y. mapCells holds width*height
     * bytes. mapConds and mapCmds hold, for each actor of the map, its condition blocks and
     * command blocks, one pair per script.
     */
    private static short[] mapIds, mapPlaces;
    private static short[][] mapShape;
    private static byte[][] mapCells;
    private static short[][][] mapActors;
    private static byte[][][][] mapConds, mapCmds;
    /**
     * loadMap sets this to 30, and stepTimers counts it down once per call; the place name shows
     * while it is above 0.
     */
    private static int bannerTicks;

    // Timers and toggles.
    public static long pauseTimer;
    /**
     * Frame length in ms. render paces to it, and stepEffects subtracts it from a script's wait.
     */
    public static int frameInterval = 75;
    public static int blinkTick;
    public static boolean flag;
    public static int toggleIndex;
    public static boolean toggleFlag;
    public static boolean showBars = true;

    // Cut-scene timeline.
    public static byte[][][] routes = new byte[0][][];
    public static int routeSet;
    /**
     * While a cut scene runs this is frameTick / 3, so it advances one step every three ticks.
     */
    public static int progress;
    public static int frameTick;
    /**
     * True from startCutScene until no actor has a route left. It holds back normal ticks, menu
     * keys and script commands.
     */
    private static boolean cutScene;

    // Resources and drawing.
    public static Animation[] anims = new Animation[32];
    public static PaletteSprite[] sprites = new PaletteSprite[64];
    public static Image digitsSmall, digitsMedium, digitsLarge, digitsPlain;
    public static Image[] cornerImages = new Image[4];
    /**
     * Index 5 fills the menu backdrop and index 2 draws its frame.
     */
    public static int[] colors = { 0x000000, 0xffffff, 0x765608, 0xe9ddaf, 0x34afd7, 0x3b2a10, 0xc03020, 0x2060c0,
            0x30a040, 0x808080 };
    public static int[] statusColors = { 0xffffff, 0x3ffc47, 0x5e53fb, 0xe35cfb, 0xfdc006, 0xff8000 };
    /**
     * Grade labels from lowest to highest; getLabel clamps the grade to 0..5.
     */
    private static final String[] LABELS = { "E", "D", "C", "B", "A", "S" };
    /**
     * The art's 3-bit transform code, used as an index into these MIDP Sprite constants.
     */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT270 };
    /**
     * Row 0 is the title menu and row 1 the system menu; runMenuEntry numbers row 1 as entries
     * 4..7.
     */
    private static final String[][] MENU_LABELS = { { "新游戏", "继续游戏", "更多游戏", "退出游戏" },
            { "保存进度", "读取进度", "返回标题", "返回游戏" } };

    // Texts, scripts, quests and variables.
    private static String[] texts = new String[0];
    /**
     * Each entry holds three shorts per record, with the record count read from world.bin.
     */
    private static short[][] sequences;
    /**
     * One default style until readWorld replaces both arrays; out-of-range styles fall back to
     * index 0.
     */
    private static int[] styleColors = { 0x765608 };
    private static Font[] styleFonts = { UiConstants.SMALL_FONT };
    /**
     * fieldWidths[cmd][i] is the byte width of field i of script command cmd, and readField uses
     * it to step through commands.
     */
    public static byte[][] fieldWidths = new byte[0][];
    /**
     * flags is the same array as vars, not a copy, so a write through either name is seen by the
     * other.
     */
    public static short[] vars = new short[100];
    public static short[] flags = vars;
    /**
     * newGame sets every entry to -1.
     */
    public static short[] eventFlags = new short[32];
    /**
     * Two strings per quest. questStatus has one entry per quest: 0 means not started and 100
     * means handed in.
     */
    public static String[] questText = new String[0];
    public static short[] questStatus = new short[0];
    /**
     * State of the one running script: the actor that owns it, its command bytes, the read
     * position, the commands left and the wait in ms.
     */
    private static GameActor scriptActor;
    private static byte[] scriptCmds;
    private static int scriptPos, scriptLeft, scriptWait;
    /**
     * Page index in the ending scene; -1 outside it.
     */
    private static int endingPage = -1;

    // Save slots: screen slots 0/1 are storage records 1/2.
    public static boolean[] slotUsed = new boolean[2];
    private static String[] slotNames = { "", "" };

    public Game() {
        // world is set before the loop thread starts.
        world = this;
        setFullScreenMode(true);
        new GameLoopThread().start();
    }

    // ---------------------------------------------------------------- canvas

    protected void showNotify() {
        // The splash starts only the first time the screen shows during boot. callSerially makes
        // run() execute on the event thread once pending paints are done.
        if (sceneId == 0 && !splashShown) {
            splashShown = true;
            splashRunning = true;
            Display.getDisplay(CMIDlet.instance).callSerially(this);
        }
    }

    protected void hideNotify() {
        // Hiding during boot does not pause, so loading behind the splash goes on. Input.reset
        // drops held keys so none stay down while hidden.
        if (sceneId != 0) {
            paused = true;
            Input.reset();
        }
    }

    /** Shows the splash once this screen is current; it hands the display back when it ends. */
    public void run() {
        // The splash gets this canvas to return to, along with the 320x240 screen size.
        new SplashCanvas(CMIDlet.instance, this, 320, 240, true);
    }

    protected void keyPressed(int keyCode) {
        // The press that ends a pause is swallowed, so it never reaches Input.raw.
        if (paused) {
            paused = false;
            return;
        }
        // Each key sets its bit in Input.raw on press, and keyReleased clears the same bit.
        Input.raw |= Input.keyToMask(translateKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.raw &= ~Input.keyToMask(translateKey(keyCode));
    }

    /** Device key codes to the codes Input.keyToMask takes. */
    private int translateKey(int code) {
        // Digits, star and hash pass through unchanged. Codes -6/-21/21 become 6, -7/-22/22 become
        // 7, -8/-11 become -1, and the rest are mapped through game actions to 1..5, with 0 when
        // there is no match.
        if ((code >= '0' && code <= '9') || code == '*' || code == '#') {
            return code;
        }
        if (code == -6 || code == -21 || code == 21) {
            return 6;
        }
        if (code == -7 || code == -22 || code == 22) {
            return 7;
        }
        if (code == -8 || code == -11) {
            return -1;
        }
        // getGameAction throws IllegalArgumentException for a code the device does not know; that
        // code maps to 0.
        try {
            switch (getGameAction(code)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    protected void paint(Graphics g) {
        // Every scene draws to a fixed 320x240 area.
        g.setClip(0, 0, 320, 240);
        // Blank screen until loadAll finishes, and for the whole boot scene.
        if (!loaded || sceneId == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            return;
        }
        switch (sceneId) {
        case 3:
            SplashCanvas.paintMoreGame(g, 320, 240);
            break;
        case 4:
            drawWorld(g);
            break;
        case 9:
            drawBackdrop(g);
            GameUtils.drawWrappedText(g, UiConstants.DIALOGUE[0][endingPage], 0, 20, 40, 280, 160, 20, 0xe9ddaf, 0);
            break;
        default:
            // A menu page opened from play draws the field underneath it.
            if (previousScene == 4 && sceneId == 6 && hero != null) {
                drawWorld(g);
            }
            Inventory.paintCurrentMode(g);
            // The title and system menu draw four labels, each centred in one of the bounds 2..5
            // of form 11, with the highlighted row in white.
            if (sceneId == 2 || sceneId == 7) {
                for (int i = 0; i < 4; i++) {
                    short[] r = UiForm.getBounds(11, 2 + i);
                    g.setFont(UiConstants.SMALL_FONT);
                    g.setColor(i == menuOffset ? 0xffffff : 0xe9ddaf);
                    g.drawString(MENU_LABELS[sceneId == 2 ? 0 : 1][i], r[0] + r[2] / 2, r[1] + (r[3] - UiConstants.LINE_HEIGHT) / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // A dialog is drawn last, over any scene.
        if (Inventory.open) {
            Inventory.paintDialog(g);
        }
    }

    private static void drawWorld(Graphics g) {
        GameMap.viewX = Camera.getViewX();
        GameMap.viewY = Camera.getViewY();
        GameMap.drawTiles(g);
        // Painted from the top of the screen down, so nearer actors cover farther ones.
        GameActor[] order = new GameActor[actors.length];
        System.arraycopy(actors, 0, order, 0, actors.length);
        for (int i = 1; i < order.length; i++) {
            for (int j = i; j > 0 && order[j].attrs[9] < order[j - 1].attrs[9]; j--) {
                GameActor t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
        for (int i = 0; i < order.length; i++) {
            // Actors with flag 256 are not drawn, except the hero.
            if (!order[i].hasFlag(256) || order[i] == hero) {
                order[i].paint(g, order[i].attrs[8] - GameMap.viewX, order[i].attrs[9] - GameMap.viewY);
            }
        }
        // Drops are drawn after all actors, so they cover them.
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] != null) {
                drops[i].paint(g, drops[i].attrs[8] - GameMap.viewX, drops[i].attrs[9] - GameMap.viewY);
            }
        }
        Projectile.drawShadows();
        GameMap.drawSprites(g);
        // The clip is reset because the drawing above may have narrowed it before the HUD is
        // drawn.
        g.setClip(0, 0, 320, 240);
        Inventory.drawStatBars(g);
        hero.drawSkillIcons(g);
        // Bubbles go over the HUD, so one near the top of the screen shows whole.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] instanceof DialogScript) {
                ((DialogScript) actors[i]).drawText(g);
            }
        }
        g.setClip(0, 0, 320, 240);
        // The place name of the current map shows for the first 30 ticks after a map loads.
        if (bannerTicks > 0) {
            String name = UiConstants.PLACE_NAMES[mapPlaces[currentMap]];
            g.setFont(UiConstants.SMALL_FONT);
            g.setColor(0xe9ddaf);
            g.drawString(name, 160, 70, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Paints the whole screen behind a menu page. */
    public static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // Fills with colors[5] and frames with colors[2], 2 px in from each edge.
        g.setColor(colors[5]);
        g.fillRect(0, 0, 320, 240);
        g.setColor(colors[2]);
        g.drawRect(2, 2, 315, 235);
    }

    /** Draws image region (sx, sy, w, h) at (x, y); transform is the art's 3-bit code. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor,
            int transform) {
        // Masking with 7 keeps the index inside the eight-entry table.
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
    }

    /** Overhead icon: action 21 + icon of the effects animation, centred at (x, y). */
    public static void drawIcon(Graphics g, byte kind, int icon, int x, int y, boolean mirror) {
        // Draws only when the effects animation has row 21+icon; for example, icon 2 needs
        // rowCount of at least 24.
        if (anims[kind] != null && icon >= 0 && 21 + icon < anims[kind].rowCount) {
            anims[kind].drawSprites(g, 21 + icon, 0, x, y, mirror);
        }
    }

    public static String getLabel(int grade) {
        // Clamped, so grade -3 gives "E" and grade 9 gives "S".
        return LABELS[Math.max(0, Math.min(grade, LABELS.length - 1))];
    }

    // ---------------------------------------------------------------- resources

    /** Opens /bin/name with every byte already read into memory. */
    public static DataInputStream openResource(String name) throws IOException {
        // All data files live under /bin/ in the jar; a missing one becomes an IOException.
        InputStream in = Game.class.getResourceAsStream("/bin/" + name);
        if (in == null) {
            throw new IOException("missing /bin/" + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1. The whole file sits in memory, so the later skipBytes
        // calls skip the full length.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Loads the listed animations of a pack and every sprite they name. A pack is: short animCount;
     * short spriteCount; animCount x {int length; animation}; spriteCount x {int length; sprite}.
     */
    public static void loadAnimations(String name, int[] ids, Animation[] into, PaletteSprite[] spritesOut) {
        try {
            DataInputStream in = openResource(name);
            int animCount = in.readShort(), spriteCount = in.readShort();
            // Bitset of the sprites the chosen animations use, one bit per sprite. For 130
            // sprites, (130+63)/64+1 = 4 longs, which gives 256 bits.
            long[] used = new long[(spriteCount + 63) / 64 + 1];
            for (int i = 0; i < animCount; i++) {
                int len = in.readInt();
                boolean wanted = false;
                // Linear search of ids for the index of this animation.
                for (int j = 0; j < ids.length; j++) {
                    wanted |= ids[j] == i;
                }
                // Entries not asked for, and empty ones, are stepped over by their length prefix
                // so the stream stays aligned.
                if (wanted && len > 0) {
                    into[i] = Animation.load(in);
                    into[i].markBits(used);
                } else {
                    in.skipBytes(len);
                }
            }
            for (int i = 0; i < spriteCount; i++) {
                int len = in.readInt();
                // A sprite is read only when a loaded animation marked its bit; the others are
                // skipped by length.
                if (len > 0 && (used[i / 64] & (1L << (i % 64))) != 0) {
                    spritesOut[i] = PaletteSprite.read(in);
                } else {
                    in.skipBytes(len);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Everything the title needs; runs on the loop thread while the splash shows. */
    private static void loadAll() throws IOException {
        // Order matters: the world tables come before the animations, and Animation.setSprites
        // runs only after the sprite array is filled.
        GameDataLoader.load();
        readWorld();
        // Asks for every index 0..31, so the whole pack is loaded.
        int[] ids = new int[anims.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        loadAnimations("anims.bin", ids, anims, sprites);
        new UiForm();
        UiForm.initStates();
        Animation.setSprites(sprites);
        Hero.loadSkillIcons();
        Inventory.loadExpImage();
        digitsSmall = GameUtils.loadImage("num_s");
        digitsMedium = GameUtils.loadImage("num_m");
        digitsLarge = GameUtils.loadImage("num_l");
        digitsPlain = GameUtils.loadImage("num_p");
        for (int i = 0; i < 4; i++) {
            cornerImages[i] = GameUtils.loadImage("corner" + i);
        }
        // Set last, so an exception on the way leaves it false and scene 0 calls loadAll again on
        // its next tick.
        loaded = true;
    }

    /** Reads world.bin: actor types, hero, texts, scripts' field widths, quests, routes, maps. */
    private static void readWorld() throws IOException {
        DataInputStream in = openResource("world.bin");
        int n = in.readByte();
        kinds = new byte[n];
        terrainFlags = new byte[n];
        for (int i = 0; i < n; i++) {
            kinds[i] = in.readByte();
            terrainFlags[i] = in.readByte();
            kindTable[i] = in.readByte();
        }
        // A count byte, then that many shorts.
        heroAttrs = readShorts(in, in.readByte());
        styleColors = new int[in.readByte()];
        styleFonts = new Font[styleColors.length];
        Font[] fonts = { UiConstants.SMALL_FONT, UiConstants.BOLD_FONT, UiConstants.TITLE_FONT };
        for (int i = 0; i < styleColors.length; i++) {
            styleColors[i] = in.readInt();
            // The font code picks one of the three UI fonts, 0..2.
            styleFonts[i] = fonts[in.readByte()];
        }
        texts = new String[in.readShort()];
        sequences = new short[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
            // Each text is followed by a record-count byte and three shorts per record.
            sequences[i] = readShorts(in, in.readByte() * 3);
        }
        fieldWidths = new byte[in.readByte()][];
        for (int i = 0; i < fieldWidths.length; i++) {
            fieldWidths[i] = new byte[in.readByte()];
            in.readFully(fieldWidths[i]);
        }
        // The count byte is the number of quests, and each quest has two strings.
        questText = new String[in.readByte() * 2];
        questStatus = new short[questText.length / 2];
        for (int i = 0; i < questText.length; i++) {
            questText[i] = in.readUTF();
        }
        routes = new byte[in.readByte()][][];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = readBlocks(in, in.readByte());
        }
        // RouteTable reads its own section here, so it has to stay between the routes and the
        // maps.
        RouteTable.read(in);
        int maps = in.readByte();
        mapIds = new short[maps];
        mapPlaces = new short[maps];
        mapShape = new short[maps][];
        mapCells = new byte[maps][];
        mapActors = new short[maps][][];
        mapConds = new byte[maps][][][];
        mapCmds = new byte[maps][][][];
        for (int m = 0; m < maps; m++) {
            mapIds[m] = in.readShort();
            mapPlaces[m] = in.readByte();
            mapShape[m] = readShorts(in, 6);
            // Cell bytes number width*height, so a 20x15 map reads 300.
            mapCells[m] = new byte[mapShape[m][0] * mapShape[m][1]];
            in.readFully(mapCells[m]);
            int count = in.readByte();
            mapActors[m] = new short[count][];
            mapConds[m] = new byte[count][][];
            mapCmds[m] = new byte[count][][];
            for (int a = 0; a < count; a++) {
                // Each actor has a count-prefixed list of attribute shorts, then a script count,
                // then that many condition blocks and the same number of command blocks.
                mapActors[m][a] = readShorts(in, in.readByte());
                int scriptCount = in.readByte();
                mapConds[m][a] = readBlocks(in, scriptCount);
                mapCmds[m][a] = readBlocks(in, scriptCount);
            }
        }
        in.close();
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = in.readShort();
        }
        return s;
    }

    private static byte[][] readBlocks(DataInputStream in, int n) throws IOException {
        byte[][] b = new byte[n][];
        for (int i = 0; i < n; i++) {
            // Each block is a short length followed by that many bytes.
            b[i] = new byte[in.readShort()];
            in.readFully(b[i]);
        }
        return b;
    }

    // ---------------------------------------------------------------- loop

    public static int getProgress() {
        return loopProgress;
    }

    public static int getState() {
        // Returns 1 while paused and 0 otherwise.
        return paused ? 1 : 0;
    }

    public static void pause() {
        try {
            // A fixed 100 ms sleep; an interruption only ends it early.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    /** Reads the keys and runs one tick of the field: map changes, actors, shots, camera, scripts. */
    public static void updateWorld(Game w, int mapIndex) {
        // Keys are read on every call, even outside play, so menus see fresh presses.
        Input.update();
        if (sceneId != 4 || hero == null) {
            return;
        }
        // If currentMap no longer matches mapIndex, the map is rebuilt with the hero at its entry,
        // and the rest of this tick is skipped.
        if (currentMap != mapIndex) {
            loadMap(currentMap, true);
            return;
        }
        // An open dialog freezes the field and takes the keys.
        if (Inventory.open) {
            Inventory.updateDialog();
            return;
        }
        if (pauseTimer > 0) {
            return;
        }
        // During a cut scene only actors with a route move, and the cut scene ends on the first
        // tick with none left.
        if (cutScene) {
            boolean playing = false;
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].routeIndex >= 0) {
                    actors[i].followRoute();
                    actors[i].refreshFrame();
                    playing = true;
                }
            }
            Camera.updateCamera(false);
            if (!playing) {
                cutScene = false;
            }
            return;
        }
        // The hero moves last, so a script or prop that takes a key press clears it first.
        for (int i = 1; i <= actors.length; i++) {
            GameActor a = actors[i % actors.length];
            // Actors with flag 256 are skipped entirely.
            if (!a.hasFlag(256)) {
                // Frames advance first, so a state another actor set this tick is not idle yet.
                a.refreshFrame();
                a.update();
            }
        }
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] != null) {
                // A drop whose update returns false is removed from the pool.
                if (drops[i].update()) {
                    drops[i].refreshFrame();
                } else {
                    drops[i] = null;
                }
            }
        }
        Projectile.updateAll();
        Camera.updateCamera(false);
        // Script commands run after all movement and the camera update of this tick.
        runScript();
    }

    /** The scene machine: menus, title, pages; opening the menus from play. */
    public static void updateScene(Game w) {
        switch (sceneId) {
        case 0:
            // The first boot ticks load everything on this thread, so this call blocks until
            // loading is done.
            if (!loaded) {
                try {
                    loadAll();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The title opens only when data is loaded, the splash has both started and finished,
            // and the canvas is on screen.
            if (loaded && splashShown && !splashRunning && w.isShown()) {
                changeScene((byte) 2);
            }
            return;
        case 2:
        case 7:
            if (Inventory.open) {
                Inventory.updateDialog();
            } else if (Input.isKeyPressed(1)) {
                // Adding 3 modulo 4 moves up with wrap, so row 0 goes to 3.
                menuOffset = (menuOffset + 3) % 4;
            } else if (Input.isKeyPressed(2)) {
                menuOffset = (menuOffset + 1) % 4;
            } else if (Input.isKeyPressed(20480)) {
                Input.reset();
                runMenuEntry();
            } else if (sceneId == 7 && (Input.isKeyPressed(8192) || Input.isKeyPressed(0x8000))) {
                Inventory.popMenuMode();
                changeScene((byte) 4);
            }
            return;
        case 3:
            if (Input.isKeyPressed(8192) || Input.isKeyPressed(0x8000) || Input.isKeyPressed(20480)) {
                changeScene((byte) 2);
            }
            return;
        case 4:
            // A hero with flag 256 sends play back to the title. hero is cleared after the scene
            // change, so scene 4 never reads a null hero.
            if (hero.hasFlag(256)) {
                // Game over: back to the title, where Continue loads a save.
                changeScene((byte) 2);
                hero = null;
            } else if (!Inventory.open && state != 12 && !cutScene) {
                if (Input.isKeyPressed(4096)) {
                    Input.reset();
                    Inventory.pushMode(11);
                    changeScene((byte) 6);
                } else if (Input.isKeyPressed(2048)) {
                    Input.reset();
                    Inventory.pushMode(8);
                    changeScene((byte) 6);
                }
            }
            return;
        case 9:
            if (Input.isKeyPressed(20480)) {
                // Each confirm shows the next ending page; after the last page the game returns to
                // the title and drops the hero.
                if (++endingPage >= UiConstants.DIALOGUE[0].length) {
                    endingPage = -1;
                    changeScene((byte) 2);
                    hero = null;
                }
            }
            return;
        default:
            if (Inventory.open) {
                Inventory.updateDialog();
            } else {
                Inventory.updateMenu();
            }
        }
    }

    /** Runs the highlighted entry of the title (scene 2) or the system menu (scene 7). */
    private static void runMenuEntry() {
        // Title rows map to entries 0..3 and system rows to 4..7; entries 1 and 5 both open the
        // load page.
        int entry = sceneId == 2 ? menuOffset : 4 + menuOffset;
        switch (entry) {
        case 0:
            Inventory.popMenuMode();
            newGame();
            break;
        case 1:
        case 5:
            Inventory.popMenuMode();
            Inventory.pushMode(13);
            changeScene((byte) 13);
            break;
        case 2:
            changeScene((byte) 3);
            break;
        case 3:
            // Marked as finished before the MIDlet is destroyed.
            loopProgress = 100;
            CMIDlet.instance.destroyApp(true);
            break;
        case 4:
            Inventory.popMenuMode();
            // Mode 111 is shown as a menu page.
            Inventory.pushMode(111);
            changeScene((byte) 6);
            break;
        case 6:
            Inventory.popMenuMode();
            changeScene((byte) 2);
            // The hero is dropped so the next game starts from a fresh one.
            hero = null;
            break;
        case 7:
            Inventory.popMenuMode();
            changeScene((byte) 4);
        }
    }

    /** Records the scene left in previousScene; the title and system menu show Inventory mode 14. */
    public static void changeScene(byte scene) {
        // previousScene only changes on a real switch, so calling this again with the same scene
        // keeps the scene that came before it.
        if (sceneId != scene) {
            previousScene = (byte) sceneId;
        }
        sceneId = scene;
        runState = scene == 4 ? 1 : 0;
        Input.reset();
        // Every entry to the title or system menu resets the highlight and pushes mode 14.
        if (scene == 2 || scene == 7) {
            menuOffset = 0;
            Inventory.pushMode(14);
        }
    }

    /** Repaints and paces the loop to one frame every frameInterval ms. */
    public static void render(Game w) {
        w.repaint();
        w.serviceRepaints();
        // Sleeps for what is left of the frame. With interval 75 and 30 ms already spent it sleeps
        // 45 ms; a frame slower than 75 ms does not sleep.
        long wait = frameInterval - (System.currentTimeMillis() - lastFrame);
        if (wait > 0) {
            pause(wait);
        }
        // Taken after the sleep, so the next frame is measured from here.
        lastFrame = System.currentTimeMillis();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Counts down the hit-stop and the place banner; counts frames for blinking and the timeline. */
    public static void stepTimers(int ms) {
        // Counts one tick per call; the ms argument is not used.
        if (pauseTimer > 0) {
            pauseTimer--;
        }
        if (bannerTicks > 0) {
            bannerTicks--;
        }
        blinkTick++;
        frameTick++;
    }

    /** Advances the cut-scene frame (3 ticks a step) and a script's wait. */
    public static void stepEffects(int ms) {
        if (cutScene) {
            // Example: frameTick 10 gives progress 3.
            progress = frameTick / 3;
        }
        if (scriptWait > 0) {
            // Each call takes off a whole frameInterval, so a 300 ms wait at 75 ms lasts four
            // calls.
            scriptWait -= frameInterval;
        }
    }

    // ---------------------------------------------------------------- actors and maps

    private static void newGame() {
        hero = null;
        // A new game clears vars, sets every event flag to -1 and resets every quest to 0.
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = -1;
        }
        for (int i = 0; i < questStatus.length; i++) {
            questStatus[i] = 0;
        }
        // No skill is learned at the start, whatever an earlier game learned.
        for (int i = 0; i < BattleStats.slotFlags.length; i++) {
            for (int j = 0; j < BattleStats.slotFlags[i].length; j++) {
                BattleStats.slotFlags[i][j] = -1;
            }
        }
        // The hero must exist before loadMap, which places and registers it.
        makeHero();
        activeTrigger = null;
        loadMap(0, true);
        changeScene((byte) 4);
    }

    private static void makeHero() {
        // Copies the template so the hero's later changes stay out of heroAttrs.
        short[] attrs = new short[heroAttrs.length];
        System.arraycopy(heroAttrs, 0, attrs, 0, attrs.length);
        Hero h = new Hero();
        h.loadAttributes(attrs);
        hero = h;
        enemies = new Hero[] { h };
        Inventory.setPlayer(h);
    }

    /** Builds map m and its actors; the hero stands at the map's entry when atEntry is set. */
    static void loadMap(int m, boolean atEntry) {
        short[] shape = mapShape[m];
        // The first four shape values build the tile map; values 4 and 5 are the entry point.
        GameMap.load(shape[0], shape[1], shape[2], shape[3], mapCells[m]);
        // Shots, drops and speakers from the previous map are cleared before the new actors are
        // built.
        Projectile.clearPool();
        for (int i = 0; i < drops.length; i++) {
            drops[i] = null;
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = null;
        }
        currentMap = m;
        loadedMap = m;
        // Any script, cut scene or trigger state from the previous map is dropped.
        activeIndex = -1;
        state = 0;
        scriptActor = null;
        cutScene = false;
        // Without atEntry the hero keeps its current position, which restart and loading a save
        // rely on.
        if (atEntry) {
            hero.attrs[8] = shape[4];
            hero.attrs[9] = shape[5];
        }
        hero.setState((short) 0);
        GameActor[] list = new GameActor[mapActors[m].length + 1];
        list[0] = hero;
        // The hero is registered for routeIndex only; register never puts it in npcs.
        register(hero);
        for (int i = 0; i < mapActors[m].length; i++) {
            short[] attrs = new short[mapActors[m][i].length];
            System.arraycopy(mapActors[m][i], 0, attrs, 0, attrs.length);
            // Attributes are copied, so actors change only their own arrays and a reload of the
            // map starts from the stored values.
            list[i + 1] = create(attrs, mapConds[m][i], mapCmds[m][i]);
        }
        setActors(list, list.length);
        // The camera and guard bounds span the whole map, then the camera snaps to the hero.
        Camera.setup((short) 0, (short) 0, (short) GameMap.getWidth(), (short) GameMap.getHeight());
        Camera.resetViewport(0, 0, GameMap.getWidth(), GameMap.getHeight());
        Camera.follow(null, false);
        ActiveGuard.resetBounds(0, 0, GameMap.getWidth(), GameMap.getHeight());
        ActiveGuard.clearActive();
        Camera.focus(hero, true);
        Camera.updateCamera(true);
        bannerTicks = 30;
    }

    /** The factory: the class code of the actor's type picks the class. */
    private static GameActor create(short[] attrs, byte[][] conds, byte[][] cmds) {
        GameActor a;
        // The type byte of the actor's kind picks the class; an unknown kind throws and aborts the
        // map load.
        switch (kinds[attrs[0]]) {
        case 1: a = new Enemy(); break;
        case 2: a = new Guard(); break;
        case 4: a = new Defender(); break;
        case 5: a = new AttackWalker(); break;
        case 6: a = new HeroActor(); break;
        case 7: a = new Turret(0); break;
        case 8: a = new Shooter(); break;
        case 9: a = new IdleBehavior(); break;
        case 11: a = new DialogScript(); break;
        case 12: a = new Trigger(0); break;
        case 13: a = new Trigger(1); break;
        case 14: a = new Camera(); break;
        case 98: a = new ActiveGuard(); break;
        default: throw new IllegalArgumentException("actor type " + attrs[0]);
        }
        // Only actors with scripts get the condition blocks (animData) and the command blocks
        // (hitData).
        if (conds.length > 0) {
            a.animData = conds;
            a.hitData = cmds;
        }
        a.loadAttributes(attrs);
        // Bodies hold their cell; zones, triggers and speech have none.
        if (!(a instanceof Trigger || a instanceof Camera || a instanceof ActiveGuard || a instanceof DialogScript)) {
            // Body actors write their id into layer 1 at their position.
            GameMap.setLayerCell((byte) 1, attrs[8], attrs[9], (byte) attrs[1]);
        }
        return a;
    }

    /** Called by loadAttributes before init: fills the speaker table; no timeline yet. */
    public static void register(GameActor a) {
        // A routeIndex of -1 means the actor follows no cut-scene route.
        a.routeIndex = -1;
        // Ids outside 0..63 are not put in the speaker table.
        if (a.attrs[1] >= 0 && a.attrs[1] < npcs.length && a != hero) {
            npcs[a.attrs[1]] = a;
        }
    }

    /** Installs a new actor list; a second copy of the hero is dropped. */
    public static void setActors(GameActor[] list, int n) {
        GameActor[] kept = new GameActor[list.length];
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            // Nulls and any repeat of list[0] after index 0 are dropped. For example, [hero, a,
            // hero, null, b] becomes [hero, a, b] with actorCount 2.
            if (list[i] != null && (i == 0 || list[i] != list[0])) {
                kept[count++] = list[i];
            }
        }
        GameActor[] dense = new GameActor[count];
        System.arraycopy(kept, 0, dense, 0, count);
        actors = dense;
        actorCount = dense.length - 1;
        actorOrder = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorOrder[i] = i + 1;
        }
    }

    /** The live actor with id attrs[1], or null. */
    public static GameActor getActor(int id) {
        // Starts at 1, so the hero is never returned; the first live match wins, and actors with
        // flag 256 are skipped.
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].attrs[1] == id && !actors[i].hasFlag(256)) {
                return actors[i];
            }
        }
        return null;
    }

    /** Index of the map with this id, or the current map when there is none. */
    public static int findIndex(int id) {
        // An unknown id falls back to the current map instead of failing.
        for (int i = 0; i < mapIds.length; i++) {
            if (mapIds[i] == id) {
                return i;
            }
        }
        return currentMap;
    }

    /** Runs on a hero switch frame while switching: reloads the current map around the hero. */
    public static void restart() {
        // Clears the switch before reloading; the hero keeps its position because atEntry is
        // false.
        switching = false;
        loadMap(currentMap, false);
    }

    public static int freeDropSlot() {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static int readShort(byte hi, byte lo) {
        // Joins two script bytes, in the order given, through GameUtils.bytesToInt.
        return GameUtils.bytesToInt(new byte[] { hi, lo }, 0, 2);
    }

    public static void playSound(int id, int ms) {
        if (soundFlag) {
            try {
                // Plays MIDI note 60+id for ms at volume 80; any failure of the tone is ignored.
                Manager.playTone(60 + id, ms, 80);
            } catch (Exception e) {
            }
        }
    }

    // ---------------------------------------------------------------- texts

    public static String getText(int id) {
        // An out-of-range id gives an empty string.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** A copy, since the reader overwrites consumed entries. */
    public static short[] getSequence(int id) {
        // An unknown id gives an empty copy.
        short[] s = id >= 0 && id < sequences.length ? sequences[id] : new short[0];
        short[] copy = new short[s.length];
        System.arraycopy(s, 0, copy, 0, s.length);
        return copy;
    }

    public static int getTextColor(int style) {
        // An out-of-range style uses style 0.
        return styleColors[style >= 0 && style < styleColors.length ? style : 0];
    }

    public static Font getFont(int style) {
        return styleFonts[style >= 0 && style < styleFonts.length ? style : 0];
    }

    public static void applyTextStyle(Graphics g, Font font, int style) {
        g.setFont(font);
        g.setColor(getTextColor(style));
    }

    // ---------------------------------------------------------------- scripts and quests

    /**
     * An actor's script check, every tick: the first script whose condition holds and canStart
     * agrees starts; the actor stays dead (skipping its own logic) until the script ends.
     */
    public static void checkScripts(GameActor a) {
        // Only one script runs at a time, and actors without scripts are skipped.
        if (scriptActor != null || a.animData == null) {
            return;
        }
        for (int i = 0; i < a.animData.length; i++) {
            byte[] cond = a.animData[i];
            short[] bounds = a.getBounds();
            boolean inside = GameUtils.containsPoint(hero.attrs[8], hero.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]);
            boolean ok;
            // Trigger byte: 0 fires with the hero inside the bounds and idle, 1 adds a press of
            // 16384, 5 fires with the hero outside, and any other value always fires.
            switch (cond[0]) {
            case 0: ok = inside && hero.isIdleState(); break;
            case 1: ok = inside && hero.isIdleState() && Input.isKeyPressed(16384); break;
            case 5: ok = !inside; break;
            default: ok = true;
            }
            // script and tickCounter are set for each script tried, so canStart reads its
            // condition list from byte 1; when none starts, the last one tried stays set.
            a.script = cond;
            a.tickCounter = 1;
            if (ok && canStart(a)) {
                // The first command byte is the command count and reading starts at byte 1. The
                // owner is marked dead and state becomes 12 until runScript ends the script.
                Input.reset();
                scriptActor = a;
                scriptCmds = a.hitData[i];
                scriptLeft = scriptCmds[0];
                scriptPos = 1;
                scriptWait = 0;
                a.dead = true;
                state = 12;
                return;
            }
        }
    }

    /**
     * The conditions after the trigger byte: a count, then {kind, index, value(short)}: kind 0
     * vars[index] == value, 1 questStatus[index] == value, 2 vars[index] < value, 3 the hero owns
     * at least index of consumable value, 4 eventFlags[index] == value.
     */
    public static boolean canStart(GameActor a) {
        byte[] cond = a.script;
        // If another actor's script runs, or the block has no bytes after the trigger, the result
        // is true only when there is no condition list and no script is running.
        if (state == 12 && scriptActor != a || cond.length <= a.tickCounter) {
            return cond.length <= a.tickCounter && state != 12;
        }
        int n = cond[a.tickCounter];
        // Each condition is 4 bytes; with tickCounter 1, the first one starts at byte 2 and the
        // next at byte 6.
        for (int i = 0, p = a.tickCounter + 1; i < n; i++, p += 4) {
            int index = cond[p + 1], value = readShort(cond[p + 2], cond[p + 3]);
            boolean ok;
            switch (cond[p]) {
            case 0: ok = vars[index] == value; break;
            case 1: ok = questStatus[index] == value; break;
            case 2: ok = vars[index] < value; break;
            case 4: ok = eventFlags[index] == value; break;
            // Kind 3 and any unlisted kind compare the hero's count of consumable value with
            // index.
            default: ok = countOf(value) >= index;
            }
            if (!ok) {
                return false;
            }
        }
        // Even when every condition holds, nothing starts while a script is running.
        return state != 12;
    }

    private static int countOf(int code) {
        // Consumables are keyed by the decimal string of 4096 | code, so code 5 gives "4101";
        // state[2] is the count, and a missing item counts as 0.
        GameItem item = (GameItem) hero.scrollItems.get(String.valueOf(1 << 12 | code));
        return item == null ? 0 : item.state[2];
    }

    private static int readField(int cmd, int i) {
        // Reads a field of its table width and moves scriptPos past it.
        int size = fieldWidths[cmd][i];
        int v = GameUtils.bytesToInt(scriptCmds, scriptPos, size);
        scriptPos += size;
        return v;
    }

    /**
     * Runs the commands of the running script (state 12) until one has to wait. Commands: 1 say
     * (text), 2 var (index, op 0 add/1 set/2 random, value), 3 quest (id, status), 4 shop (kind,
     * index), 5 cut-scene (route set), 6 ending, 7 gold (amount), 8 wait (ms), 9 item (kind 0
     * equipment/1 consumable, code).
     */
    private static void runScript() {
        if (state != 12) {
            return;
        }
        // Commands run back to back until one opens a dialog, sets a wait, starts a cut scene or
        // leaves the play scene; the script then resumes on a later tick.
        while (!Inventory.open && scriptWait <= 0 && !cutScene && sceneId == 4) {
            // After the last command the owner comes back to life and state returns to 0.
            if (scriptLeft-- <= 0) {
                scriptActor.dead = false;
                scriptActor = null;
                state = 0;
                return;
            }
            int cmd = scriptCmds[scriptPos++];
            switch (cmd) {
            case 1:
                Inventory.showDialog(getText(readField(cmd, 0)), "确认", null, 0);
                break;
            case 2:
                int index = readField(cmd, 0), op = readField(cmd, 1), value = readField(cmd, 2);
                // op 1 sets the value, op 2 stores a random number below it, and anything else
                // adds it; for example, vars[3] = 4 with op 0 and value 2 gives 6.
                vars[index] = (short) (op == 1 ? value : op == 2 ? GameUtils.randomBelow(value) : vars[index] + value);
                break;
            case 3:
                int id = readField(cmd, 0);
                questStatus[id] = (short) readField(cmd, 1);
                break;
            case 4:
                Inventory.setShopKind((byte) readField(cmd, 0));
                Inventory.setShopIndex((byte) readField(cmd, 1));
                // A shop opens as menu page mode 12 with the kind and index set first.
                Inventory.pushMode(12);
                changeScene((byte) 6);
                break;
            case 5:
                startCutScene(readField(cmd, 0));
                break;
            case 6:
                endingPage = 0;
                changeScene((byte) 9);
                break;
            case 7:
                // combat[11] receives the gold amount.
                hero.combat[11] += readField(cmd, 0);
                break;
            case 8:
                // The wait is in ms; stepEffects counts it down.
                scriptWait = readField(cmd, 0);
                break;
            case 9:
                int kind = readField(cmd, 0), code = readField(cmd, 1);
                // Kind 0 adds equipment and every other kind adds a consumable.
                if (kind == 0) {
                    hero.addItem(GameItem.create((short) 0, (short) code));
                } else {
                    hero.addPotion(GameItem.create((short) 1, (short) code));
                }
                break;
            }
        }
    }

    /** Puts every actor whose id has a row in the given route set on its route; the camera pans to its start. */
    private static void startCutScene(int set) {
        routeSet = set;
        // The timeline restarts at step 0 each time.
        progress = 0;
        frameTick = 0;
        for (int i = 0; i < actors.length; i++) {
            int row = actors[i].attrs[1];
            // An actor's id picks its row; ids outside the set, or empty rows, get no route.
            if (row >= 0 && row < routes[set].length && routes[set][row].length > 0) {
                actors[i].routeIndex = row;
                actors[i].segmentIndex = 0;
                cutScene = true;
                // panTo is called once for each routed actor in list order, so the last call comes
                // from the last one.
                Camera.panTo(scriptActor, (short) readShort(routes[set][row][4], routes[set][row][5]),
                        (short) readShort(routes[set][row][6], routes[set][row][7]), (short) 10);
            }
        }
    }

    public static int[] getActiveQuests() {
        return questsWhere(false);
    }

    public static int[] getDoneQuests() {
        return questsWhere(true);
    }

    /** Quests started (status > 0) and, by done, handed in (100) or not. */
    private static int[] questsWhere(boolean done) {
        int n = 0;
        int[] ids = new int[questStatus.length];
        for (int i = 0; i < questStatus.length; i++) {
            // Status 0 means not started; any status above 0 other than 100 counts as active, and
            // 100 counts as done.
            if (questStatus[i] > 0 && (questStatus[i] == 100) == done) {
                ids[n++] = i;
            }
        }
        int[] result = new int[n];
        System.arraycopy(ids, 0, result, 0, n);
        return result;
    }

    // ---------------------------------------------------------------- save slots

    public static void prepareSlots() {
        // Refreshes both record ids that back the two screen slots.
        refreshSlot(1);
        refreshSlot(2);
    }

    public static String[] getSlotNames() {
        return slotNames;
    }

    /** Refreshes slotUsed and the name of storage slot 1 or 2. */
    public static void refreshSlot(int slot) {
        byte[] data = readRecord("wunv_Name", slot);
        // An empty or missing record marks the slot unused.
        slotUsed[slot - 1] = data != null && data.length > 0;
        slotNames[slot - 1] = "空";
        if (slotUsed[slot - 1]) {
            try {
                slotNames[slot - 1] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            } catch (IOException e) {
                // A record whose name cannot be read is treated as unused.
                slotUsed[slot - 1] = false;
            }
        }
    }

    private static byte[] readRecord(String store, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Record ids start at 1; a slot beyond the record count reads as null, and any store
            // error also gives null.
            byte[] data = rs.getNumRecords() >= slot ? rs.getRecord(slot) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Saves the hero, items, skills, variables, quests, map and position into storage slot. */
    public static boolean writeSlot(String store, int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The header holds the place name and the hero's level; refreshSlot shows it and
            // readSlot skips it.
            out.writeUTF(UiConstants.PLACE_NAMES[mapPlaces[currentMap]] + " Lv" + hero.combat[0]);
            // readSlot reads these fields back in this exact order.
            out.writeShort(currentMap);
            hero.writeState(out);
            Hero.saveSlots(out);
            GameUtils.writeShortArray(vars, out);
            GameUtils.writeShortArray(questStatus, out);
            GameUtils.writeShortArray(eventFlags, out);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Pads the store with empty records so setRecord has an id to write; saving slot 2 to
            // an empty store adds records 1 and 2.
            while (rs.getNumRecords() < slot) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads storage slot into a fresh hero and the variables; loadGame then resumes play. */
    public static boolean readSlot(String store, int slot) {
        byte[] data = readRecord(store, slot);
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readUTF();
            int map = in.readShort();
            // A fresh hero from the template receives the saved state.
            makeHero();
            hero.readState(in);
            hero.loadSlots(in);
            short[] v = GameUtils.readShortArray(in);
            // Copies up to the shorter length, so extra saved entries are ignored and missing ones
            // keep their current values.
            System.arraycopy(v, 0, vars, 0, Math.min(v.length, vars.length));
            v = GameUtils.readShortArray(in);
            System.arraycopy(v, 0, questStatus, 0, Math.min(v.length, questStatus.length));
            v = GameUtils.readShortArray(in);
            System.arraycopy(v, 0, eventFlags, 0, Math.min(v.length, eventFlags.length));
            // currentMap is set only after every read has succeeded; loadGame then builds that
            // map.
            currentMap = map;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Resumes play on the saved map, the hero where the save left him. */
    public static void loadGame() {
        activeTrigger = null;
        // atEntry is false so the hero stays at the saved position.
        loadMap(currentMap, false);
        changeScene((byte) 4);
    }
}
