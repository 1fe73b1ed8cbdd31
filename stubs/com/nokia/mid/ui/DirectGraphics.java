// Small working replacement for the Nokia UI API's DirectGraphics (not served by any registry):
// fillPolygon fills the polygon in an ARGB colour, alpha honoured, through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Only fillPolygon is given here; the Nokia interface also has image, triangle and pixel-array
 * methods.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOff + i]);
            maxX = Math.max(maxX, xs[xOff + i]);
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        // Only the part inside the clip is filled, as a device does.
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] buf = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (inside(xs, xOff, ys, yOff, n, minX + x, minY + y)) {
                    buf[y * w + x] = argb;
                }
            }
        }
        g.drawRGB(buf, 0, w, minX, minY, w, h, true);
    }

    // Even-odd rule, sampled at the pixel's top-left corner plus half a pixel.
    private static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, int px, int py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int yi = ys[yOff + i] * 2, yj = ys[yOff + j] * 2, xi = xs[xOff + i] * 2, xj = xs[xOff + j] * 2;
            int y = py * 2 + 1, x = px * 2 + 1;
            if ((yi > y) != (yj > y) && x < (long) (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
