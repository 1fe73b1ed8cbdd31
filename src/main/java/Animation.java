/*
 * Loads packed animation tables from a stream and draws frames as sets of sprite pieces. load
 * reads every section in a fixed order, and the drawing and lookup methods then index those
 * arrays. A row and frame pick a pair of shorts in cells: the even one holds a tile index and
 * delay, the odd one four 4-bit fields. drawSelected chooses the sprite for each slot into
 * currentIds, and drawSprites and drawFrame reach those choices through findSprite. advanceCursor
 * steps a [frame, ticks] cursor, and releaseBuffers drops the per-frame tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Shared by every Animation. It is indexed by the sprite ids in baseIds and altIdsB, so
     * setSprites must run before any drawing.
     */
    private static PaletteSprite[] sprites;
    /**
     * Number of sprite slots; it sizes baseIds, currentIds, altIdsA, altIdsB and defaultSpec.
     */
    private short count;
    private short[] baseIds;
    /**
     * Sprite id chosen for each slot. load sets it to baseIds, and drawSelected replaces it.
     */
    private short[] currentIds;
    private short[][] altIdsA;
    /**
     * Alternative sprite ids per slot. A spec high byte i >= 1 selects altIdsB[n][i - 1].
     */
    private short[][] altIdsB;

    private short imageRefCount;
    /**
     * Packed image references: high 16 bits are a sprite id matched against baseIds, low 16 bits a
     * region in that sprite.
     */
    private int[] imageRefs;

    private short tileCount;
    /**
     * Two bytes per tile. The first indexes boxesA and the second boxesB, both counted in 4-short
     * boxes.
     */
    private byte[] tileBoxIndexes;

    private byte[] tileSizes;

    /**
     * First piece index of each tile, with tileCount + 1 entries; a tile's pieces are contiguous
     * from here.
     */
    private short[] tileStarts;

    private short pieceCount;
    private int[] pieces;

    public short rowCount;
    /**
     * Per-row index of a 5-byte record in frameData, read by getFrame.
     */
    private byte[] rowData;
    public byte[] rowFrameCounts;

    /**
     * Start offset in cells for each row. Frame f of the row uses cells[rowStarts[row] + 2f] and
     * the short after it.
     */
    public short[] rowStarts;

    private short cellCount;
    public short[] cells;

    private short boxCountA;
    private short boxCountB;
    private short[] boxesA;
    private short[] boxesB;

    private short frameCount;
    private byte[] frameData;

    /**
     Per-sprite state used by drawDefault and whenever drawSelected gets no
     state array; allocated by load.
     */
    private short[] defaultSpec;

    /**
     * Copies the first 4 of the 5 bytes of record rowData[index]. For example, rowData[index] = 3
     * copies frameData[15..18].
     */
    public final byte[] getFrame(int index) {
        byte[] record = new byte[4];
        java.lang.System.arraycopy(frameData, (rowData[index] * 5), record, 0, record.length);
        return record;
    }

    public static void setSprites(PaletteSprite[] sprites) {
        Animation.sprites = sprites;
    }

    public static PaletteSprite[] getSprites() {
        return sprites;
    }

    // Shared scratch buffers returned by getBoxes; the next call overwrites their contents.
    private static short[] scratchA = new short[4];
    private static short[] scratchB = new short[4];

    /**
     Draws the first frame of the cursor at (160, 120) using the default state;
     the position, mirror flag and state arguments are not used.
     */
    public final void drawCentered(Graphics g, int row, short[] cursor, int x, int y, boolean mirror, short[] spec) {
        this.drawSelected(g, row, cursor[0], 160, 120, false, null);
    }

    /**
     * Draws with the sprites already in currentIds, without reselecting them, then advances the
     * cursor so the next call shows the next tick.
     */
    public final void drawActionState(Graphics g, int row, short[] cursor, int x, int y, boolean mirror) {
        this.drawSprites(g, row, cursor[0], x, y, mirror);
        this.advanceCursor((short) row, cursor);
    }

    public final void drawDefault(Graphics g, int row, int frame, int x, int y, boolean mirror) {
        this.drawSelected(g, row, frame, x, y, mirror, this.defaultSpec);
    }

    public final void drawSelected(Graphics g, int row, int frame, int x, int y, boolean mirror, short[] spec) {
        if (spec == null) {
            spec = this.defaultSpec;
        }

        // spec must have at least count entries. currentIds keeps the choice made here, so later
        // drawSprites and drawFrame calls use the same sprites until the next drawSelected.
        for (int n = 0; n < this.count; ++n) {
            // High byte selects the sprite (0 = base sprite, i >= 1 = altIdsB[n][i - 1]);
            // low byte is passed on to copyFrom.
            int source = (spec[n] >> 8) & 255;
            int param = spec[n] & 255;
            if (source == 0) {
                this.currentIds[n] = this.baseIds[n];
            } else {
                this.currentIds[n] = this.altIdsB[n][source - 1];
            }
            sprites[this.currentIds[n]].copyFrom(sprites[this.baseIds[n]], param);
        }

        this.drawSprites(g, row, frame, x, y, mirror);
    }

    /**
     Draws every piece of the tile selected by row and frame, offset from (x, y).
     */
    public final void drawSprites(Graphics g, int row, int frame, int x, int y, boolean mirror) {
        // Low 10 bits of the even cell give the tile. For example, rowStarts[row] = 10 and frame 3
        // read cells[16].
        int tile = this.cells[this.rowStarts[row] + (frame << 1)] & 1023;

        for (int n = 0; n < this.tileSizes[tile]; ++n) {
            // Packed piece: bits 30-28 transform, 27-18 image index, 17-9 dx, 8-0 dy
            int piece = this.tileStarts[tile] + n;
            int image = (this.pieces[piece] >> 18) & 1023;
            int dx = (this.pieces[piece] >> 9) & 511;
            int dy = this.pieces[piece] & 511;
            int transform = (this.pieces[piece] >> 28) & 7;

            // Sign-extend the 9-bit offsets
            if ((dx & 256) != 0) {
                // Example: a raw dx of 510 has bit 256 set, and OR-ing with -512 gives -2.
                dx |= -512;
            }
            if ((dy & 256) != 0) {
                dy |= -512;
            }

            // High 16 bits: sprite id, low 16 bits: region within that sprite
            int spriteId = (this.imageRefs[image] >> 16) & '\uffff';
            int region = this.imageRefs[image] & '\uffff';
            PaletteSprite sprite = this.findSprite(spriteId);

            if (mirror) {
                // Swap the transform for its mirrored counterpart; 6 and 7 stay as they are
                switch (transform) {
                    case 0:
                        transform = 4;
                        break;
                    case 1:
                        transform = 6;
                        break;
                    case 2:
                        transform = 5;
                        break;
                    case 3:
                        transform = 7;
                        break;
                    case 4:
                        transform = 0;
                        break;
                    case 5:
                        transform = 2;
                        break;
                }

                // This tests the transform after the swap, so an original 1 (now 6) takes the
                // height branch. For 6 and 7 the region's frame height serves as the horizontal
                // extent.
                if (transform == 6 || transform == 7) {
                    dx = -dx - sprite.getFrameHeight(region);
                } else {
                    // Reflects the piece about x: a piece at dx = 5 with width 20 is drawn at -25,
                    // so it spans -25..-5 instead of 5..25.
                    dx = -dx - sprite.getFrameWidth(region);
                }
            }

            sprite.draw(g, region, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /**
     * Linear search, so with duplicate base ids the first slot wins. If no slot matches, n ends at
     * count and the currentIds lookup throws ArrayIndexOutOfBoundsException.
     */
    private PaletteSprite findSprite(int spriteId) {
        int n;
        for (n = 0; n < this.count && this.baseIds[n] != spriteId; ++n)
            ;
        return sprites[this.currentIds[n]];
    }

    public final short[] getBoxes(byte kind, int row, int frame) {
        // The & 255 below reads the index byte as unsigned, so up to 256 boxes can be addressed.
        // Example: an index byte of 3 copies box shorts 12 to 15.
        int tile = this.cells[this.rowStarts[row] + (frame << 1)] & 1023;
        byte length = 4;
        switch (kind) {
            case 1:
                // Offset from the first byte of the tile's entry
                int offsetA = (this.tileBoxIndexes[tile << 1] & 255) << 2;
                java.lang.System.arraycopy(this.boxesA, offsetA, scratchA, 0, length);
                return scratchA;
            case 2:
                // Offset from the second byte of the tile's entry
                int offsetB = (this.tileBoxIndexes[(tile << 1) + 1] & 255) << 2;
                java.lang.System.arraycopy(this.boxesB, offsetB, scratchB, 0, length);
                return scratchB;
            default:
                return null;
        }
    }

    public final boolean hasLayer(int row, int frame) {
        // True when any of the four nibbles read by getFlags, getFrameTime, getFrameCount and
        // getFrameValue is set.
        if (this.cells[this.rowStarts[row] + ((frame << 1) + 1)] != 0) {
            return true;
        }
        return false;
    }

    public final int getFlags(int row, int frame) {
        // The odd cell packs bits 0-3 flags, 4-7 time, 8-11 count and 12-15 value. For example,
        // 0x1234 gives value 1, count 2, time 3 and flags 4.
        return this.cells[this.rowStarts[row] + ((frame << 1) + 1)] & 15;
    }

    public final int getFrameTime(int row, int frame) {
        return (this.cells[this.rowStarts[row] + ((frame << 1) + 1)] & 240) >> 4;
    }

    public final int getFrameCount(int row, int frame) {
        return (this.cells[this.rowStarts[row] + ((frame << 1) + 1)] & 3840) >> 8;
    }

    public final int getFrameValue(int row, int frame) {
        // The mask is a positive int, so a negative short still yields 0 to 15 after sign
        // extension.
        return (this.cells[this.rowStarts[row] + ((frame << 1) + 1)] & '\uf000') >> 12;
    }

    public final int getFrameTotal(int row) {
        return this.rowFrameCounts[row];
    }

    public final int getFrameDelay(int row, int frame) {
        // Bits 10-14 of the even cell, the same duration that advanceCursor compares against.
        return (this.cells[this.rowStarts[row] + (frame << 1)] >> 10) & 31;
    }

    /**
     * cursor[0] is the frame and cursor[1] the ticks spent in it. A duration of 0 or 1 moves on
     * every call. The frame wraps to 0 at rowFrameCounts[row] frames.
     */
    public final void advanceCursor(short row, short[] cursor) {
        ++cursor[1];
        // Example: with a delay of 3, ticks go 1, 2, 3, and the third call resets ticks and moves
        // the frame, so each frame lasts 3 calls.
        if (cursor[1] >= ((this.cells[this.rowStarts[row] + (cursor[0] << 1)] >> 10) & 31)) {
            cursor[1] = 0;
            ++cursor[0];
            if (cursor[0] >= this.rowFrameCounts[row]) {
                cursor[0] = 0;
            }
        }
    }

    public static Animation load(DataInputStream input) throws IOException {
        Animation anim;
        (anim = new Animation()).count = input.readShort();
        anim.baseIds = new short[anim.count];
        anim.currentIds = new short[anim.count];
        anim.altIdsA = new short[anim.count][];
        anim.altIdsB = new short[anim.count][];

        for (int i = 0; i < anim.count; ++i) {
            anim.baseIds[i] = input.readShort();
            // Starting currentIds at the base ids lets drawSprites and drawFrame resolve sprites
            // before any drawSelected call.
            anim.currentIds[i] = anim.baseIds[i];
        }

        for (int i = 0; i < anim.count; ++i) {
            short length = input.readShort();
            anim.altIdsA[i] = new short[length];

            for (int j = 0; j < length; ++j) {
                anim.altIdsA[i][j] = input.readShort();
            }
        }

        for (int i = 0; i < anim.count; ++i) {
            // The altIdsB list lengths are single bytes, while the altIdsA lengths above are
            // shorts. The stream must follow this layout exactly.
            byte length = input.readByte();
            anim.altIdsB[i] = new short[length];

            for (int j = 0; j < length; ++j) {
                anim.altIdsB[i][j] = input.readShort();
            }
        }

        anim.imageRefCount = input.readShort();
        anim.imageRefs = new int[anim.imageRefCount];

        for (int i = 0; i < anim.imageRefCount; ++i) {
            anim.imageRefs[i] = input.readInt();
        }

        anim.tileCount = input.readShort();
        anim.tileBoxIndexes = new byte[anim.tileCount << 1];
        input.readFully(anim.tileBoxIndexes);
        anim.tileSizes = new byte[anim.tileCount];
        input.readFully(anim.tileSizes);
        // tileCount + 1 start entries are read from the stream; only the first tileCount are
        // indexed by tiles.
        anim.tileStarts = new short[anim.tileCount + 1];

        for (int i = 0; i < anim.tileStarts.length; ++i) {
            anim.tileStarts[i] = input.readShort();
        }

        anim.pieceCount = input.readShort();
        anim.pieces = new int[anim.pieceCount];

        for (int i = 0; i < anim.pieceCount; ++i) {
            anim.pieces[i] = input.readInt();
        }

        anim.rowCount = input.readShort();
        anim.rowData = new byte[anim.rowCount];
        input.readFully(anim.rowData);
        anim.rowFrameCounts = new byte[anim.rowCount];
        input.readFully(anim.rowFrameCounts);
        anim.rowStarts = new short[anim.rowCount + 1];

        for (int i = 0; i < anim.rowStarts.length; ++i) {
            anim.rowStarts[i] = input.readShort();
        }

        anim.cellCount = input.readShort();
        // cellCount counts frames, each stored as two shorts.
        anim.cells = new short[anim.cellCount << 1];

        for (int i = 0; i < anim.cells.length; ++i) {
            anim.cells[i] = input.readShort();
        }

        anim.boxCountA = input.readShort();
        anim.boxCountB = input.readShort();
        // Each box is four shorts, matching the 4-short copies in getBoxes.
        anim.boxesA = new short[anim.boxCountA << 2];
        anim.boxesB = new short[anim.boxCountB << 2];

        for (int i = 0; i < anim.boxesA.length; ++i) {
            anim.boxesA[i] = input.readShort();
        }

        for (int i = 0; i < anim.boxesB.length; ++i) {
            anim.boxesB[i] = input.readShort();
        }

        anim.frameCount = input.readShort();
        anim.frameData = new byte[anim.frameCount * 5];
        input.readFully(anim.frameData);
        // The Animation was just created, so this test always allocates. The all-zero entries
        // select every base sprite with param 0.
        if (anim.defaultSpec == null) {
            anim.defaultSpec = new short[anim.count];
        }
        // Copy of the default state; the copy is not used afterwards
        short[] verify = new short[anim.count];
        java.lang.System.arraycopy(anim.defaultSpec, 0, verify, 0, anim.count);

        return anim;
    }

    public final void markBits(long[] bits) {
        for (int i = 0; i < this.baseIds.length; ++i) {
            // Sets one bit per sprite id in 64-bit words: id 70 sets bit 6 of bits[1]. bits must
            // have more than maxId / 64 entries.
            bits[this.baseIds[i] / 64] |= 1L << (this.baseIds[i] % 64);
            for (int j = 0; j < this.altIdsB[i].length; ++j) {
                bits[this.altIdsB[i][j] / 64] |= 1L << (this.altIdsB[i][j] % 64);
            }
        }
    }

    /**
     * After this, every draw, lookup and getFrame call fails on the nulled arrays. markBits still
     * works because baseIds and altIdsB are kept.
     */
    public final void releaseBuffers() {
        this.imageRefs = null;
        this.tileBoxIndexes = null;
        this.tileSizes = null;
        this.pieces = null;
        this.rowData = null;
        this.rowFrameCounts = null;
        this.cells = null;
        this.boxesA = null;
        this.boxesB = null;
        this.frameData = null;
    }

    public final void drawFrame(Graphics g, int tile, int x, int y, boolean mirror) {
        // Takes a tile index directly instead of reading it from cells. Each piece is drawn with
        // its stored transform and offsets.
        for (int n = 0; n < this.tileSizes[tile]; ++n) {
            int piece = this.tileStarts[tile] + n;
            int image = (this.pieces[piece] >> 18) & 1023;
            int dx = (this.pieces[piece] >> 9) & 511;
            int dy = this.pieces[piece] & 511;
            int transform = (this.pieces[piece] >> 28) & 7;
            if ((dx & 256) != 0) {
                dx |= -512;
            }
            if ((dy & 256) != 0) {
                dy |= -512;
            }

            int spriteId = (this.imageRefs[image] >> 16) & '\uffff';
            int region = this.imageRefs[image] & '\uffff';
            this.findSprite(spriteId).draw(g, region, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, transform);
        }
    }
}
