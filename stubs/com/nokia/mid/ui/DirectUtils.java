// Small working replacement for the Nokia UI API's DirectUtils (not served by any registry):
// hands out a DirectGraphics that draws through plain MIDP calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
