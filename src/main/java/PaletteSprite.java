/*
 * Loads a sprite sheet from a binary stream and draws its frames, either from one sheet image or
 * from one image per colour palette. read() parses the frame tables, the palettes and a PNG
 * template, then calls setPalette(0). setPalette() writes the chosen palette into the template's
 * PLTE chunk with patchPalette(), decodes it and caches the image per palette. It frees the
 * palette bytes and the template once every palette has an image. draw() cuts each frame out of
 * singleImage by its stored position and size.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 类定义：带调色板的精灵，处理带有调色板的图像
public final class PaletteSprite {
    private boolean hasRawFrames; // 是否包含原始帧
    /**
     * Number of frames; also the stride between palettes in frameImages.
     */
    private short frameCount; // 图片数量
    /**
     * Pairs of (width, height): frame i uses entries 2i and 2i+1.
     */
    private short[] frameSizes; // 每帧图片的宽高
    private short[] framePositions; // 每帧图片在整图中的位置
    private byte paletteCount; // 调色板数量
    private short paletteSize; // 调色板大小
    /**
     * paletteCount blocks of paletteSize bytes each; palette i starts at i * paletteSize.
     */
    private byte[] paletteData; // 调色板数据
    /**
     * PNG template whose PLTE chunk is overwritten in place for each palette.
     */
    private byte[] pngData; // PNG数据数组
    /**
     * Cache of decoded images, one per palette index.
     */
    private Image[] paletteImages; // 调色板图片数组
    private Image[] frameImages; // 图片数组
    private int currentPalette; // 当前调色板
    private Image singleImage; // 单个图片
    /**
     * CRC-32 lookup table, built on first use and shared by all sprites.
     */
    private static int[] crcTable; // CRC表

    /**
     * 设置图片的调色板
     * @param index 调色板索引
     */
    private void setPalette(int index) {
        // A size of zero or less means the sprite was read as a single fixed image, so there is
        // nothing to switch.
        if (this.paletteSize <= 0) {
            return;
        }

        if (index != this.currentPalette) {
            if (index >= 0 && index < this.paletteCount) {
                if (index != this.currentPalette) {
                    this.currentPalette = index;
                    this.singleImage = null;
                    // A cached image skips the patch and decode.
                    if (this.paletteImages[this.currentPalette] != null) {
                        this.singleImage = this.paletteImages[this.currentPalette];
                        return;
                    }

                    patchPalette(this.pngData, this.paletteData, this.currentPalette, this.paletteSize);
                    this.singleImage = this.paletteImages[this.currentPalette] = Image.createImage(this.pngData, 0,
                            this.pngData.length);

                    // Stops while any palette is still undecoded, because the template and palette
                    // bytes are needed to build it.
                    for (int i = 0; i < this.paletteCount; ++i) {
                        if (this.paletteImages[i] == null) {
                            return;
                        }
                    }

                    this.paletteData = null;
                    this.pngData = null;
                }

            } else {
                throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
            }
        }
    }

    /**
     * 修补PNG数据中的调色板信息，并重新计算PLTE块的CRC
     * @param png PNG数据数组
     * @param palettes 调色板数据
     * @param index 调色板索引
     * @param size 调色板大小
     */
    private static void patchPalette(byte[] png, byte[] palettes, int index, int size) {
        // Skips the 8-byte PNG signature so offset points at the first chunk's length field.
        int offset = 8;

        // The loop has no end check, so the data must hold a PLTE chunk.
        while (true) {
            int length = ((png[offset] & 255) << 24) + ((png[offset + 1] & 255) << 16) + ((png[offset + 2] & 255) << 8)
                    + (png[offset + 3] & 255);
            // 块类型为 "PLTE"
            if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
                // Copies length bytes, the chunk's own size, so each palette block must be at
                // least that long.
                System.arraycopy(palettes, index * size, png, offset + 4 + 4, length);
                // The CRC covers the 4 type bytes plus the data. For example, length 48 at offset
                // 33 gives crcStart 37 and crcEnd 89, where the stored CRC begins.
                int crcLength = length + 4;
                int crcStart = offset + 4;
                int crc = -1;
                int crcEnd = crcLength + crcStart;
                // Builds the standard reflected CRC-32 table that PNG checksums use.
                if (crcTable == null) {
                    crcTable = new int[256];
                    for (int n = 0; n < 256; ++n) {
                        int value = n;
                        for (int bit = 0; bit < 8; ++bit) {
                            if ((value & 1) == 1) {
                                value = -306674912 ^ value >>> 1;
                            } else {
                                value >>>= 1;
                            }
                        }
                        crcTable[n] = value;
                    }
                }
                for (int pos = crcStart; pos < crcEnd; ++pos) {
                    crc = crcTable[(crc ^ png[pos]) & 255] ^ crc >>> 8;
                }
                int result = ~crc;
                // Stores the final CRC big-endian right after the chunk data.
                png[crcEnd] = (byte) ((result & -16777216) >> 24);
                png[crcEnd + 1] = (byte) ((result & 16711680) >> 16);
                png[crcEnd + 2] = (byte) ((result & '\uff00') >> 8);
                png[crcEnd + 3] = (byte) (result & 255);
                return;
            }

            // Skips the length field, type, data and CRC, which is length + 12 bytes.
            offset += length + 8 + 4;
        }
    }

    /**
     * 复制另一个精灵的数据
     * @param sprite 精灵对象
     * @param palette 调色板索引
     */
    public final void copyFrom(PaletteSprite sprite, int palette) {
        // Only a sprite read without frame tables borrows them; the arrays are shared, not copied.
        if (!this.hasRawFrames) {
            this.frameSizes = sprite.frameSizes;
            this.framePositions = sprite.framePositions;
            this.setPalette(palette);
        }
    }

    /**
     * 绘制精灵
     * @param g 图形对象
     * @param index 图片索引
     * @param x X坐标
     * @param y Y坐标
     * @param reserved 未使用的参数
     * @param transform 绘制模式
     */
    public final void draw(Graphics g, int index, int x, int y, int reserved, int transform) {
        // Width and height come from entries 2*index and 2*index+1. For example, index 3 reads
        // entries 6 and 7.
        int width = this.frameSizes[index << 1];
        int height = this.frameSizes[(index << 1) + 1];
        if (this.singleImage == null) {
            // Per-frame images are indexed by index + frameCount * palette. For example, 10
            // frames, palette 2 and frame 3 give 23.
            Game.drawRegion(g, this.frameImages[index + this.frameCount * this.currentPalette], 0, 0, width, height, x, y,
                    Graphics.TOP | Graphics.LEFT, transform);
        } else {
            int srcX = this.framePositions[index << 1];
            int srcY = this.framePositions[(index << 1) + 1];
            Game.drawRegion(g, this.singleImage, srcX, srcY, width, height, x, y, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /**
     * 获取图片宽度
     * @param index 图片索引
     * @return 宽度
     */
    public final int getFrameWidth(int index) {
        return this.frameSizes[index << 1];
    }

    /**
     * 获取图片高度
     * @param index 图片索引
     * @return 高度
     */
    public final int getFrameHeight(int index) {
        return this.frameSizes[(index << 1) + 1];
    }

    /**
     * 读取精灵数据
     * @param in 数据输入流
     * @return 精灵对象
     */
    public static PaletteSprite read(DataInputStream in) {
        // Stream layout: flag byte, frame count, optional size and position tables, palette count,
        // palette size, then either palette bytes with a length-prefixed PNG or a single
        // length-prefixed PNG.
        try {
            PaletteSprite sprite = new PaletteSprite();
            // A zero flag means the size and position tables follow in the stream.
            sprite.hasRawFrames = in.readByte() == 0;
            sprite.frameCount = in.readShort();
            int i;
            if (sprite.hasRawFrames) {
                sprite.frameSizes = new short[sprite.frameCount << 1];

                for (i = 0; i < sprite.frameCount; ++i) {
                    sprite.frameSizes[i << 1] = in.readShort();
                    sprite.frameSizes[(i << 1) + 1] = in.readShort();
                }

                sprite.framePositions = new short[sprite.frameCount << 1];

                for (i = 0; i < sprite.frameCount; ++i) {
                    sprite.framePositions[i << 1] = in.readShort();
                    sprite.framePositions[(i << 1) + 1] = in.readShort();
                }
            }

            sprite.paletteCount = in.readByte();
            sprite.paletteImages = new Image[sprite.paletteCount];
            sprite.paletteSize = in.readShort();
            if (sprite.paletteSize > 0) {
                sprite.paletteData = new byte[sprite.paletteCount * sprite.paletteSize];
                in.readFully(sprite.paletteData);
                sprite.pngData = new byte[in.readInt()];
                in.readFully(sprite.pngData);
                sprite.frameImages = new Image[sprite.frameCount * sprite.paletteCount];
                // Set to -1 so setPalette(0) does not return early, since 0 would equal the
                // default value.
                sprite.currentPalette = -1;
                sprite.setPalette(0);
            } else {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                sprite.singleImage = Image.createImage(data, 0, data.length);
            }

            return sprite;
        } catch (Throwable thrown) {
            // Rethrows any read or decode failure unchanged, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 清除精灵数据
     */
    public final void clear() {
        this.frameSizes = null;
        this.framePositions = null;
        this.paletteData = null;
        this.pngData = null;
        this.paletteImages = null;
        this.frameImages = null;
        this.paletteData = null;
        this.pngData = null;
        this.singleImage = null;
        this.frameImages = null;
    }

    // 以非受检方式重新抛出异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
