import javax.microedition.lcdui.Graphics;

/**
 * The current map: a grid of collision cells (0 free, 32 soft obstacle, 0x40 wall), an occupancy
 * layer written by movers (-1 empty), and the per-frame draw list. Coordinates are pixels, (x, y).
 */
public final class GameMap {
    public static int viewX;
    public static int viewY;
    private static int cols;
    private static int rows;
    private static int tileW = 16;
    private static int tileH = 16;
    private static byte[] cells = new byte[0];
    private static byte[] markers = new byte[0];
    private static short[] drawList = new short[200];
    private static int drawCount;

    /** Takes a map of c x r tiles of tw x th pixels; every marker starts empty. */
    static void load(int c, int r, int tw, int th, byte[] collision) {
        cols = c;
        rows = r;
        tileW = tw;
        tileH = th;
        // The collision array is kept, not copied. It must hold at least c * r bytes or index()
        // can run past it.
        cells = collision;
        markers = new byte[c * r];
        for (int i = 0; i < markers.length; i++) {
            markers[i] = -1;
        }
        // Sprites queued for the previous map are dropped.
        drawCount = 0;
    }

    /**
     * Row-major cell index, or -1 for a pixel off the map. With 16x16 tiles and cols 20, pixel
     * (35, 20) is row 1, column 2, index 22.
     */
    private static int index(int x, int y) {
        if (x < 0 || y < 0 || x >= cols * tileW || y >= rows * tileH) {
            return -1;
        }
        return (y / tileH) * cols + x / tileW;
    }

    /** Collision at a pixel: 0 free, 32 soft obstacle; walls, cells another actor holds and everything off the map 0x40. */
    public static int getCell(int x, int y) {
        int i = index(x, y);
        // An occupied cell reads as a wall whatever its collision value, so movers never step onto
        // each other. Off-map pixels return before either array is read.
        return i < 0 || markers[i] != -1 ? 0x40 : cells[i];
    }

    /** Layer 1: the occupancy marker at a pixel, -1 when empty or off the map. */
    public static int getLayerCell(byte layer, int x, int y) {
        int i = index(x, y);
        return i < 0 ? -1 : markers[i];
    }

    public static void setLayerCell(byte layer, int x, int y, byte value) {
        int i = index(x, y);
        if (i >= 0) {
            markers[i] = value;
        }
    }

    public static int getWidth() {
        return cols * tileW;
    }

    public static int getHeight() {
        return rows * tileH;
    }

    public static int getTileWidth() {
        return tileW;
    }

    public static int getTileHeight() {
        return tileH;
    }

    /** Queues a sprite for this frame's draw; kind 2 is projectile index, drawn by Projectile. */
    public static void addSprite(short index, byte kind, short x, short y, short depth) {
        // Each entry is five shorts {index, kind, x, y, depth}. The list doubles when the next
        // entry won't fit: 200 shorts hold 40 sprites, and the 41st grows it to 400.
        if (drawCount * 5 + 5 > drawList.length) {
            short[] grown = new short[drawList.length * 2];
            System.arraycopy(drawList, 0, grown, 0, drawList.length);
            drawList = grown;
        }
        int n = drawCount++ * 5;
        drawList[n] = index;
        drawList[n + 1] = kind;
        drawList[n + 2] = x;
        drawList[n + 3] = y;
        drawList[n + 4] = depth;
    }

    /** Fills the visible tiles in flat colours by collision kind (placeholder art). */
    static void drawTiles(Graphics g) {
        // Visible range for a 320x240 view, clamped to the map. When the view lies past the map,
        // the end falls below the start and nothing is drawn.
        int c0 = Math.max(0, viewX / tileW), r0 = Math.max(0, viewY / tileH);
        int c1 = Math.min(cols - 1, (viewX + 320) / tileW), r1 = Math.min(rows - 1, (viewY + 240) / tileH);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int v = cells[r * cols + c];
                // Free tiles alternate two greens in a checkerboard. Any value other than 0 or 32
                // gets the wall colour.
                g.setColor(v == 0 ? ((r + c) % 2 == 0 ? 0x5a7a3a : 0x557536) : v == 32 ? 0x8a6a3a : 0x3a3a48);
                g.fillRect(c * tileW - viewX, r * tileH - viewY, tileW, tileH);
            }
        }
    }

    /** Draws the queued sprites in order of y, then empties the list. */
    static void drawSprites(Graphics g) {
        // Selection sort on y (field 3). Entry i is drawn as soon as it is placed, so draws come
        // out in ascending y without a second pass. Only kind 2 is drawn here; entries of other
        // kinds are sorted and then dropped.
        for (int i = 0; i < drawCount; i++) {
            int best = i;
            for (int j = i + 1; j < drawCount; j++) {
                if (drawList[j * 5 + 3] < drawList[best * 5 + 3]) {
                    best = j;
                }
            }
            for (int k = 0; k < 5; k++) {
                short t = drawList[i * 5 + k];
                drawList[i * 5 + k] = drawList[best * 5 + k];
                drawList[best * 5 + k] = t;
            }
            if (drawList[i * 5 + 1] == 2) {
                Projectile.drawOne(g, drawList[i * 5]);
            }
        }
        // The list is emptied every frame, so sprites must be queued again before each draw.
        drawCount = 0;
    }
}
