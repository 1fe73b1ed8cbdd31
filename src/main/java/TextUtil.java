/*
 * Draws text clipped to a box, with an optional outline made of four copies offset by one pixel in
 * shadowColor. drawWrappedText breaks a string into lines at '&' or when the width runs out, and
 * returns the height it used. drawScrollingText draws one line as a marquee. It keeps the scroll
 * position in static fields between calls, so calling it each frame with the same string keeps it
 * moving. Both methods save the caller's clip into the shared static fields before drawing and
 * restore it afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class TextUtil {

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static short scrollSaved = 0;
    private static short scrollOffset = 0;
    private static String scrollText = "";

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Each emitted line moves down by font height + 1, and the return value is lastY - y. Example:
     * three lines in a 12-pixel font return 39. The clip stays at the box while yOffset shifts the
     * text, so the caller can scroll it inside the box. Only the two anchors in the switch draw
     * anything. Any other anchor still advances the lines.
     */
    public static int drawWrappedText(Graphics g, String str, int yOffset, int x, int y, int maxWidth, int maxHeight, int anchor, int color, int shadowColor) {
        String line = null;
        int lineWidth = 0;
        int textX = x;
        int textY = y;
        int lastY = 0;
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            // The width grows before the checks, so the overflowing character is already counted
            // when the line breaks. An '&' is counted too, but the width is then reset.
            lineWidth += g.getFont().charWidth(str.charAt(i));
            if (str.charAt(i) == '&') {
                line = str.substring(start, i);
                start = i + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                // Steps back so the character that overflowed begins the next line. A character
                // wider than maxWidth on its own takes a line by itself.
                if (i > start) {
                    i--;
                }
                line = str.substring(start, i + 1);
                lineWidth = 0;
                start = i + 1;
            } else if (i == str.length() - 1) {
                line = str.substring(start, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                saveClip(g);
                g.setClip(x, y, maxWidth, maxHeight);
                switch (anchor) {
                    case Graphics.HCENTER | Graphics.TOP:
                        textX = x + (maxWidth >> 1);
                        // A negative shadowColor turns the outline off.
                        if (shadowColor >= 0) {
                            g.setColor(shadowColor);
                            g.drawString(line, textX + 1, textY + yOffset, anchor);
                            g.drawString(line, textX - 1, textY + yOffset, anchor);
                            g.drawString(line, textX, textY + 1 + yOffset, anchor);
                            g.drawString(line, textX, textY - 1 + yOffset, anchor);
                        }
                        g.setColor(color);
                        g.drawString(line, textX, textY + yOffset, anchor);
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        if (shadowColor >= 0) {
                            g.setColor(shadowColor);
                            g.drawString(line, textX + 1, textY + yOffset, anchor);
                            g.drawString(line, textX - 1, textY + yOffset, anchor);
                            g.drawString(line, textX, textY + 1 + yOffset, anchor);
                            g.drawString(line, textX, textY - 1 + yOffset, anchor);
                        }
                        g.setColor(color);
                        g.drawString(line, textX, textY + yOffset, anchor);
                        break;
                }
                textY += g.getFont().getHeight() + 1;
                lastY = textY;
                line = null;
                restoreClip(g);
            }
        }
        return lastY - y;
    }

    /**
     * Only mode 1 scrolls. Any other mode draws at offset 0 and leaves scrollSaved untouched.
     */
    public static final void drawScrollingText(Graphics g, String str, Rect rect, int color, int shadowColor, int mode) {
        if (str == null || str == "") {
            return;
        }
        if (mode == 1) {
            // A new string restarts from 0. The same string resumes from the offset saved by the
            // previous call.
            if (!scrollText.equals(str)) {
                scrollOffset = 0;
                scrollText = str;
            } else {
                scrollOffset = scrollSaved;
            }
        } else {
            scrollOffset = 0;
        }
        saveClip(g);
        // Here rect.right and rect.bottom carry the box's width and height, not its far corner.
        g.setClip(rect.left, rect.top, rect.right - 2, rect.bottom);
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(str, rect.left - scrollOffset + 1, rect.top, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, rect.left - scrollOffset - 1, rect.top, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, rect.left - scrollOffset, rect.top + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(str, rect.left - scrollOffset, rect.top - 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(str, rect.left - scrollOffset, rect.top, Graphics.TOP | Graphics.LEFT);
        if (mode == 1) {
            // Example: a 100-pixel string in a box with rect.right = 60 scrolls 0, 5, … 100, then
            // 105. At 105 it jumps to -60, so the text comes back in from the right edge.
            scrollOffset = (short) (scrollOffset + 5);
            if (scrollOffset > g.getFont().stringWidth(str)) {
                scrollOffset = (short) (-rect.right);
            }
            // A string narrower than rect.right - 3 fits in the box, so it never scrolls.
            if (g.getFont().stringWidth(str) < rect.right - 3) {
                scrollOffset = 0;
            }
            scrollSaved = scrollOffset;
        }
        restoreClip(g);
    }

}
