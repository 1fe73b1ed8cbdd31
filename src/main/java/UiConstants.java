/*
 * Holds shared fonts, text metrics derived from the small font, place names and dialogue text, all
 * set once in the static initializer.
 */
import javax.microedition.lcdui.Font;

public final class UiConstants {
    public static final Font SMALL_FONT;
    public static final Font BOLD_FONT;
    public static final Font TITLE_FONT;
    public static final int LINE_HEIGHT;
    public static final int CHAR_WIDTH;
    private static final int BASELINE;
    public static final int ASCENT_OFFSET;
    public static final String[] PLACE_NAMES;
    public static String SPACER;
    public static String[][] DIALOGUE;

    static {
        SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        BOLD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        TITLE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        LINE_HEIGHT = SMALL_FONT.getHeight() - 1;
        // Width of one wide glyph in the small font, for laying out text made of such characters.
        CHAR_WIDTH = SMALL_FONT.stringWidth("宽");
        BASELINE = SMALL_FONT.getBaselinePosition();
        // Example: font height 14 and baseline 11 give LINE_HEIGHT 13 and ASCENT_OFFSET 11 - 6 =
        // 5.
        ASCENT_OFFSET = BASELINE - (LINE_HEIGHT >> 1);
        // Index 0 and the entries after the last name are empty strings.
        PLACE_NAMES = new String[]{"", "家", "酒馆", "村庄", "潮湿墓地", "阴暗墓地", "丛林小道", "木妖丛林", "朽木之巢", "野狼坡", "狼啸谷", "古堡石阵", "寂静长廊", "尖叫厅堂", "浸血之牢", "血族盛殿", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        SPACER = "  ";
        DIALOGUE = new String[][]{{"血族的亲王……死了，修…他也死了。", "美杜莎黯然的回到村子，叔叔惊讶，村民惊叹。众人都在欢呼，庆祝着又一次的死里逃生。可是……", "看到这一切的美杜莎想着，“母亲上次的死是不是换来的也是这种情景……没人替她伤心，就像这次没人替修伤心一样”", "“不，还有自己”美杜莎不断地想着，“还有自己在为修的死伤心……”"}, new String[0]};
    }
}
