/*
 * Loads a static UI layout of named cell groups and draws cells, animations, text and digit
 * strings at their positions. The static initializer sizes the per-animation state table. The
 * constructor loads the groups and cells that every drawing method reads, so it must run before
 * any drawing. initStates() loads animation 0 and zeroes its state rows before drawActionState
 * uses them. The drawing paths swap Animation's sprite set to the UI sprites and restore
 * Game.sprites afterwards. They share static scratch fields and the scroll state of wrapped text.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 类定义：界面表单，管理UI元素的绘制和管理
public final class UiForm {

    /* 内部变量 */
    private static int offsetX; // X位移
    /**
     * Offsets are static, so each new UiForm resets them for every caller.
     */
    private static int offsetY; // Y位移
    private static short[][][] cells; // 单元格数据数组：存储所有UI单元的属性（位置、动画ID、颜色等）
    private static String[] names; // 单元组名称数组：存储所有单元组的名称
    private static short[][] groups; // 单元组数组：存储所有单元组，每个单元组包含多个短整型数据
    /**
     * Indexed [animation][row], each row holding two shorts; all zero counts as empty in
     * isEmpty().
     */
    private static short[][][] states; // 状态数组：存储每个动画各帧的状态信息
    private static int scrollPos; // 滚动位置：用于控制滚动文本的显示位置
    private static int lastStyle; // 上一次样式：用于判断文本样式是否改变
    private static int scrollDelay; // 滚动延迟：滚动文本的延迟时间
    private static long lastTime; // 上一次时间：用于计算滚动文本的延迟
    private static String lastText; // 上一次文本：用于判断文本内容是否改变
    /**
     * Maps a cell's field 13 to the anchor value passed to drawLabel.
     */
    private static int[] indexMap; // 对齐方式映射表
    private static Animation[] animations; // 动画数组：存储加载的动画对象
    private static PaletteSprite[] sprites; // 精灵数组：存储加载的精灵对象
    /**
     * Scratch values shared by the drawing methods, overwritten on each call.
     */
    private static short curAnimId, curFrame, curLayer;

    /* 初始化UI系统 */
    static {
        try {
            // Only the first short, the animation count, is kept, to size states; on failure
            // states stays null.
            DataInputStream stream = Game.openResource("uires_1.bin");
            short numAnims = stream.readShort();
            stream.readShort(); // 读取并丢弃一个short值
            states = new short[numAnims][][];
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        scrollPos = 0;
        lastStyle = 0;
        scrollDelay = 1500;
        lastText = "";
        indexMap = new int[] { 20, 20, 36, 17, 17, 65, 33, 24, 24, 40 };
        animations = new Animation[20];
        sprites = new PaletteSprite[35];
    }

    // 构造函数：初始化UiForm对象
    public UiForm() {
        offsetX = 40; // 设置初始X位移为40
        offsetY = -40; // 设置初始Y位移为-40
        String fileName = "/bin/uiform_1.bin"; // 布局文件名
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream(fileName));
            // Groups are read before cells because that is their order in the file.
            readGroups(stream);
            readCells(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取单元组数据
    private static void readGroups(DataInputStream in) throws IOException {
        short count = in.readShort();
        names = new String[count];
        groups = new short[count][];
        for (int i = 0; i < count; i++) {
            // Each group is stored as a length, that many shorts, then its UTF name.
            short len = in.readShort();
            groups[i] = new short[len];
            for (int j = 0; j < len; j++) {
                groups[i][j] = in.readShort();
            }
            names[i] = in.readUTF();
        }
    }

    // 读取单元格数据
    private static void readCells(DataInputStream in) throws IOException {
        short count = in.readShort();
        cells = new short[count][][];
        for (int i = 0; i < count; i++) {
            short len = in.readShort();
            cells[i] = new short[len][];
            for (int j = 0; j < len; j++) {
                // Each cell is a fixed record of 18 shorts.
                cells[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                    // 2:anim
                    // 3:frame
                    // 4:layer
                    // 5:fillcolor
                    // 6:framecolor
                    // 9:x
                    // 10:y
                    // 11:w
                    // 12:h
                    // 13:align
                    // 14:type
                    cells[i][j][k] = in.readShort();
                }
            }
        }
    }

    public static void initStates() {
        // Loads animation 0 only once, then resets each of its rows to two zeros.
        if (animations[0] == null) {
            Game.loadAnimations("uires_1.bin", new int[] {0}, animations, sprites);
        }
        states[0] = new short[animations[0].rowCount][2];
        for (int k = 0; k < states[0].length; k++) {
            states[0][k][0] = 0;
            states[0][k][1] = 0;
        }
    }

    // 获取指定单元格的动画ID
    private static short getAnimId(int group, int index) {
        return cells[group][index][2];
    }

    // 获取指定单元格的帧索引
    private static short getFrameIndex(int group, int index) {
        return cells[group][index][3];
    }

    // 获取指定单元格的层索引
    private static short getLayerIndex(int group, int index) {
        return cells[group][index][4];
    }

    // 获取填充颜色，未设置时返回-1
    private static int getFillColor(int group, int index) {
        // A negative colour index means no fill; otherwise the index selects an entry of
        // Game.colors.
        if (cells[group][index][5] < 0) {
            return -1;
        }
        return Game.colors[cells[group][index][5]];
    }

    // 获取边框颜色，未设置时返回-1
    private static int getBorderColor(int group, int index) {
        if (cells[group][index][6] < 0) {
            return -1;
        }
        return Game.colors[cells[group][index][6]];
    }

    // 获取指定单元格的边界信息
    public static short[] getBounds(int group, int index) {
        // Returns a fresh array of x, y, w, h (fields 9 to 12) shifted by the form offsets. For
        // example, x 10 and y 100 become 50 and 60 with offsets 40 and -40.
        short[] bounds = new short[4];
        System.arraycopy(cells[group][index], 9, bounds, 0, 4);
        bounds[0] += offsetX;
        bounds[1] += offsetY;
        return bounds;
    }

    // 绘制单元格（不带文本）
    public static void drawCell(Graphics g, int group, int index, int animIndex) {
        drawCellWithText(g, group, index, -1, -1, -1, null, animIndex);
    }

    // 绘制单元格（带文本）
    public static void drawCellWithText(Graphics g, int group, int index, int extraValue, int extraOption, int textColor, String text,
            int animIndex) {
        if (index == -1) {
            return;
        }
        // Layers are drawn in order: fill, border, animation, then text, so text ends up on top.
        if (getFillColor(group, index) != -1) {
            int color = getFillColor(group, index);
            if (color == -1) {
                color = getFillColor(group, index);
            }
            g.setColor(color);
            short[] bounds = getBounds(group, index);
            g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        if (getBorderColor(group, index) != -1) {
            int color = getBorderColor(group, index);
            if (color == -1) {
                color = getBorderColor(group, index);
            }

            g.setColor(color);
            short[] bounds = getBounds(group, index);
            // Subtracts 1 so the outline stays inside the w by h area that fillRect covers.
            g.drawRect(bounds[0], bounds[1], bounds[2] - 1, bounds[3] - 1);
        }
        if (getAnimId(group, index) >= 0) {
            drawAnimation(g, group, index, getBounds(group, index), animIndex);
        }
        if (text != null) {
            // This one text colour selects label style 1; every other colour uses style 0.
            if (0xea008f == textColor) {
                drawLabel(g, text, group, index, 0, textColor, -1, 1);
            } else
                drawLabel(g, text, group, index, 0, textColor, -1, 0);
        }
    }

    // 绘制动画
    public static void drawAnimation(Graphics graphics, int group, int index, short[] bounds, int animIndex) {
        curAnimId = getAnimId(group, index);
        curFrame = getFrameIndex(group, index);
        curLayer = getLayerIndex(group, index);
        if (curAnimId < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
            return;
        }
        // Animations are anchored at the cell centre. For example, bounds 50, 60, 100, 20 give
        // 100, 70.
        int centerX = bounds[0] + bounds[2] / 2;
        int centerY = bounds[1] + bounds[3] / 2;

        Animation.setSprites(sprites);
        // Layer -1 plays a frame: with animIndex from drawSprites, otherwise from the stored state
        // row. Any other layer draws that single frame.
        if (curLayer == -1) {
            if (animIndex != -1) {
                animations[curAnimId].drawSprites(graphics, curFrame, animIndex, centerX, centerY, false);
            }
            else {
                animations[curAnimId].drawActionState(graphics, curFrame, states[curAnimId][curFrame], centerX, centerY, false);
            }
        }
        else
            animations[curAnimId].drawFrame(graphics, curLayer, centerX, centerY, false);
        // Restores the game's sprite set, which other Animation draws rely on.
        Animation.setSprites(Game.sprites);
    }

    // 判断第18组中指定单元格对应的状态是否为初始值
    public static boolean isEmpty(int group, int index) {
        // Looks the cell up in group 18 whatever group is passed.
        curAnimId = getAnimId(18, index);
        curFrame = getFrameIndex(18, index);
        curLayer = getLayerIndex(18, index);
        short[] state;
        return (state = states[curAnimId][curFrame])[0] == 0 && state[1] == 0;
    }

    // 绘制文本标签
    public static final void drawLabel(Graphics graphics, String str, int group, int index, int align, int textColor,
            int borderColor, int style) {
        short[] bounds = getBounds(group, index);
        // Cell field 14 chooses the text mode: 0 is a single line, 1 is wrapped and scrolling,
        // anything else is plain drawString.
        switch (cells[group][index][14]) {
            case 0:
                // Centres one line vertically by placing its top at half the spare height.
                TextUtil.drawScrollingText(graphics, str, new Rect(bounds[0], bounds[1] + (bounds[3] - UiConstants.LINE_HEIGHT) / 2, bounds[2], bounds[3]),
                        textColor, borderColor, style);
                return;
            case 1:
                // New text or a new style restarts scrolling from the top and restarts the delay
                // timer.
                if (lastStyle != style || !lastText.equals(str)) {
                    lastText = str;
                    scrollPos = 0;
                    lastStyle = style;
                    lastTime = System.currentTimeMillis();
                }
                int textHeight = TextUtil.drawWrappedText(graphics, str, scrollPos, bounds[0], bounds[1], bounds[2], bounds[3], align, textColor, borderColor);
                // Once the delay has passed and the text is taller than the box, each call moves
                // the text up one pixel.
                if (System.currentTimeMillis() - lastTime >= scrollDelay && textHeight > bounds[3]) {
                    scrollPos--;
                }

                // After the text scrolls fully out, it re-enters from the bottom. For example,
                // with height 40 and text height 100 the position goes 0 to -101, then jumps to
                // 40. lastTime is not reset, so this pass has no delay.
                if (-scrollPos > textHeight) {
                    scrollPos = bounds[3];
                }
                break;
            default:
                short[] rect = getBounds(group, index);
                int x;
                int y;
                // 17 为水平居中对齐
                if (align == (Graphics.HCENTER | Graphics.TOP)) {
                    x = rect[0] + rect[2] / 2;
                    y = rect[1] + (rect[3] - UiConstants.LINE_HEIGHT) / 2;
                } else {
                    x = rect[0] + 2;
                    y = rect[1] + (rect[3] - UiConstants.LINE_HEIGHT) / 2;
                }
                // Draws the text in the border colour offset one pixel in four directions, then
                // the text over it, to give an outline. A negative border colour skips the
                // outline.
                if (borderColor >= 0) {
                    graphics.setColor(borderColor);
                    graphics.drawString(str, x + 1, y, align);
                    graphics.drawString(str, x - 1, y, align);
                    graphics.drawString(str, x, y + 1, align);
                    graphics.drawString(str, x, y - 1, align);
                }

                graphics.setColor(textColor);
                graphics.drawString(str, x, y, align);
                return;
        }
    }

    // 绘制对齐的文本标签
    public static final void drawLabelAligned(Graphics g, String str, int group, int index, int textColor,
            int borderColor, int style) {
        if (str == null) {
            return;
        }
        // Field 13 must be a valid index into indexMap's ten entries.
        short alignIndex = cells[group][index][13];
        drawLabel(g, str, group, index, (short) indexMap[alignIndex], textColor, borderColor, style);
    }

    // 获取指定单元格的边界信息（short参数）
    public static short[] getBoundsAt(short group, short index) {
        short[] bounds = new short[4];
        System.arraycopy(cells[group][index], 9, bounds, 0, 4);
        bounds[0] += offsetX;
        bounds[1] += offsetY;
        return bounds;
    }

    // 在指定边界绘制动画
    public static void drawAnimationAt(Graphics g, int index, short[] bounds) {
        drawTimedAnimation(g, index, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2);
    }

    // 按编号绘制动画帧：每500为一组，对应第7组的不同单元格
    public static void drawTimedAnimation(Graphics g, int frameCode, int x, int y) {
        // Codes come in blocks of 500: the block picks cell 1 to 4 of group 7, and the remainder
        // is the frame to draw. For example, 1007 selects cell 3 and frame 7.
        switch (frameCode / 500) {
            case 0:
                curAnimId = getAnimId(7, 1);
                curFrame = getFrameIndex(7, 1);
                break;
            case 1:
                curAnimId = getAnimId(7, 2);
                curFrame = getFrameIndex(7, 2);
                frameCode -= 500;
                break;
            case 2:
                curAnimId = getAnimId(7, 3);
                curFrame = getFrameIndex(7, 3);
                frameCode -= 1000;
                break;
            case 3:
                curAnimId = getAnimId(7, 4);
                curFrame = getFrameIndex(7, 4);
                frameCode -= 1500;
                break;
        }
        if (curAnimId < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
            return;
        }
        Animation.setSprites(sprites);
        animations[curAnimId].drawSprites(g, curFrame, frameCode, x, y, false);
        Animation.setSprites(Game.sprites);
    }

    // 绘制数字
    public static final void drawNumber(Graphics g, String str, short[] bounds, int style) {
        if (str == null) {
            return;
        }
        int len = str.length();
        // Right-aligns glyphs 6 pixels wide with a 2-pixel net shift. For example, x 0, width 60
        // and "123" place glyphs at 44, 50 and 56.
        int startX = bounds[0] + (bounds[2] - len * 6) + 3 - 1;
        int centerY = bounds[1] + bounds[3] / 2;
        // Clips to the cell so glyphs cannot spill out.
        g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            int digitFrame;
            switch (c) {
                case '+':
                    digitFrame = 10;
                    break;
                case '-':
                    digitFrame = 11;
                    break;
                case '/':
                    digitFrame = 12;
                    break;
                case '%':
                    digitFrame = 13;
                    break;
                case ':':
                    digitFrame = 14;
                    break;
                case 'D':
                    digitFrame = 15;
                    break;
                case 'U':
                    digitFrame = 16;
                    break;
                default:
                    // Digits map to frames 0 to 9; any other unlisted character gives c - 48.
                    digitFrame = c - 48;
                    break;
            }
            // Styles 2 and 3 add 500 or 1000, which drawTimedAnimation turns into cells 2 and 3 of
            // group 7. Other styles use cell 1.
            switch (style) {
                case 2:
                    digitFrame += 500;
                    break;
                case 3:
                    digitFrame += 1000;
                    break;
            }

            drawTimedAnimation(g, (short) digitFrame, startX, centerY);
            startX += 6;
        }
        // Resets the clip to a fixed 320 by 240 area starting at the origin.
        g.setClip(0, 0, 320, 240);
    }
}
