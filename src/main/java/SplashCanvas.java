/*
 * Shows a splash sequence before the game on its own thread. run drives three stages in order,
 * gated by static flags: splashActive for a short logo-and-star screen, soundOn for a sound
 * question, and introActive for a timed logo animation. Each stage repaints synchronously and then
 * sleeps. Key and pointer input clears soundOn to leave the question, and hideNotify together with
 * the select keys toggle a pause screen. When the thread leaves, it switches back to the return
 * display, clears Game.splashRunning and releases the images and the player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable {

    // 屏幕信息
    private int screenWidth, screenHeight;

    // 启动游戏
    private MIDlet     midlet;
    private Displayable returnDisplay;

    // 状态
    private static boolean musicOn      = false;
    /**
     * Starts true, so the intro runs even when no sound question is asked; a sound choice sets it
     * again, and run clears it after the last frame.
     */
    private static boolean introActive  = true;
    private static boolean splashActive = true;
    /**
     * Holds the constructor's sound argument; while true, run stays in its second loop showing the
     * question, until a soft key clears it.
     */
    private static boolean soundOn;
    public  static boolean running = true;
    /**
     * Derived from the fixed screen height (240 > 200), so with these values it is true and
     * selects the six-logo animation and music.
     */
    private        boolean isWide;
    /**
     * Read from the "gplus-star" application property, 0 when absent; a non-numeric value makes
     * parseInt throw in the constructor.
     */
    private        int     starLevel;
    /**
     * Picks the audio resource in the constructor: 0 MIDI, 1 WAV, 2 MP3, with 2 as the default
     * when the property is missing.
     */
    private        int     soundType    = 2;

    // 音频/多媒体
    private Player player;

    // 资源
    private Image   bgImage;
    private Image   logoSmall;
    private Image[] logos;
    private Image   gameLogo;
    private Image   soundAskImage;
    private Image   starImage;
    private Image   logo51;
    private Image   logo52;
    private static  Image moreGameImage;

    // 布局
    private int    starsX, logoY;
    private int    starGap;
    private int    logoOffsetY;
    private int    altOffsetY;

    // 循环
    private static  boolean    paused;
    private volatile Thread    thread;
    private long lastFrameTime = 0;

    // 动画
    private static int FRAME_MS  = 40;
    private static int frameIndex  = 0;
    /**
     * Horizontal centres of the three animation columns; loadImages overwrites them for some
     * screen heights.
     */
    private        int[] columnX   = {35, 88, 140};
    /**
     * Vertical offsets added to 100 + logoOffsetY when a column draws a plain logo image.
     */
    private        int[]    offsets   = {16, 14, 5, 1, -3, -2, 2};
    /**
     * In a column whose image code is 5, the paired value selects what is drawn: slotCodes[0]
     * draws logo51, [1] draws logos[5], [2] draws logo52, and [3] draws nothing.
     */
    private        int[] slotCodes = {18, 15, -2, 0};
    /**
     * Each row holds three (image code, value) pairs, one per column, followed by the delay in ms
     * at [6]. Code -1 leaves the column empty. This initializer reads offsets and slotCodes, so
     * those fields must stay declared above it, because instance initializers run in textual
     * order.
     */
    private        int[][] frames    = {
            {2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
            {2, offsets[2], 0, offsets[2], 1, offsets[2], FRAME_MS},
            {2, offsets[1], 0, offsets[1], 1, offsets[1], FRAME_MS},
            {2, offsets[0], 0, offsets[0], 1, offsets[0], FRAME_MS, 2}, {-1, slotCodes[0], -1, slotCodes[0], -1, slotCodes[0], FRAME_MS},
            {-1, slotCodes[0], 5, slotCodes[0], -1, slotCodes[0], FRAME_MS}, {-1, slotCodes[0], 5, slotCodes[1], -1, slotCodes[0], FRAME_MS},
            {-1, slotCodes[0], 5, slotCodes[2], -1, slotCodes[0], FRAME_MS}, {-1, slotCodes[0], 5, slotCodes[3], -1, slotCodes[0], FRAME_MS},
            {-1, slotCodes[0], 5, slotCodes[0], -1, slotCodes[0], FRAME_MS}, {-1, slotCodes[0], 5, slotCodes[1], 5, slotCodes[0], FRAME_MS, 1},
            {-1, slotCodes[0], 5, slotCodes[2], 5, slotCodes[1], FRAME_MS}, {5, slotCodes[0], 5, slotCodes[3], 5, slotCodes[2], FRAME_MS},
            {5, slotCodes[1], 5, slotCodes[0], 5, slotCodes[3], FRAME_MS}, {5, slotCodes[2], 5, slotCodes[1], 5, slotCodes[0], FRAME_MS},
            {5, slotCodes[3], 5, slotCodes[2], 5, slotCodes[1], FRAME_MS}, {5, slotCodes[0], 5, slotCodes[3], 5, slotCodes[2], FRAME_MS},
            {5, slotCodes[1], 5, slotCodes[0], 5, slotCodes[3], FRAME_MS}, {5, slotCodes[2], 2, offsets[0], 5, slotCodes[0], FRAME_MS},
            {5, slotCodes[3], 2, offsets[1], 5, slotCodes[1], FRAME_MS}, {5, slotCodes[0], 2, offsets[2], 5, slotCodes[2], FRAME_MS},
            {5, slotCodes[1], 2, offsets[3], 5, slotCodes[3], FRAME_MS}, {5, slotCodes[2], 2, offsets[4], 5, slotCodes[0], FRAME_MS},
            {5, slotCodes[3], 2, offsets[5], 5, slotCodes[1], FRAME_MS}, {3, offsets[0], 2, offsets[6], 5, slotCodes[2], FRAME_MS},
            {3, offsets[1], 2, offsets[6], 5, slotCodes[3], FRAME_MS}, {3, offsets[2], 2, offsets[6], 5, slotCodes[0], FRAME_MS},
            {3, offsets[3], 2, offsets[6], 5, slotCodes[1], FRAME_MS}, {3, offsets[4], 2, offsets[6], 5, slotCodes[2], FRAME_MS},
            {3, offsets[5], 2, offsets[6], 5, slotCodes[3], FRAME_MS}, {4, offsets[0], 2, offsets[6], 3, offsets[6], FRAME_MS},
            {4, offsets[1], 2, offsets[6], 3, offsets[6], FRAME_MS}, {4, offsets[2], 2, offsets[6], 3, offsets[6], FRAME_MS},
            {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
    };

    public SplashCanvas(MIDlet mid, Displayable ret, int w, int h, boolean sound) {
        super();
        running = true;

        this.setFullScreenMode(true);
        midlet = mid;
        returnDisplay = ret;
        soundOn = sound;
        // Both properties are trimmed before parsing, so surrounding spaces in the descriptor are
        // accepted.
        String starText = midlet.getAppProperty("gplus-star");
        starLevel = (starText != null) ? Integer.parseInt(starText.trim()) : 0;
        String sndProp = midlet.getAppProperty("gplus-sound");
        soundType = (sndProp == null) ? soundType : Integer.parseInt(sndProp.trim());

        // The layout in loadImages and paint comes from these fixed 320×240 values; the w and h
        // arguments are not read.
        screenWidth = 320;
        screenHeight = 240;

        isWide = (screenHeight > 200) ? true : false;

        // Must run after isWide and soundOn are set, since they decide how many logos to load and
        // whether the question image is needed.
        loadImages();

        // sound stuff
        if (soundOn && isWide) {
            // Realizing and prefetching here leaves less work for start in run. A soundType
            // outside 0–2 leaves player null, and the resulting exception is swallowed, so the
            // intro plays silently.
            try {
                switch (soundType) {
                    case 0:
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mid"),
                                "audio/midi");
                        break;
                    case 1:
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bin/gplus/sound1.wav"),
                                "audio/x-wav");
                        break;
                    case 2:
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mp3"),
                                "audio/mpeg");
                        break;
                }
                player.realize();
                player.prefetch();
            } catch (Exception e) { }
        }

        // The canvas is shown before the thread starts, so the first repaint has a visible target.
        Display.getDisplay(midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * While paused, any tap resumes as key -5. During the question, taps in the bottom corners act
     * as the soft keys: on 320×240, x < 23 and y > 207 is -6, and x > 297 and y > 207 is -7.
     */
    protected final void pointerReleased(int x, int y) {
        if (paused) {
            keyPressed(-5);
            return;
        }
        if (soundOn) {
            if (x < 23 && y > screenHeight - 33) {
                keyPressed(-6);
            } else if (x > screenWidth - 23 && y > screenHeight - 33) {
                keyPressed(-7);
            }
        }
    }

    public final void hideNotify() {
        // showNotify does not clear this flag, so the pause screen stays until a select key is
        // pressed.
        paused = true;
    }

    public final void showNotify() {
    }

    public final void keyPressed(int keyCode) {
        if (paused) {
            switch (keyCode) {
                case -5: case -103: case 103: case KEY_NUM5:
                    paused = false;
                    break;
            }
            return;
        }

        // play music now or not
        if (soundOn) {
            switch (keyCode) {
                case -6: case -21: case 21:
                    // The -6 family enables music on wide screens and sets Game.soundFlag true;
                    // the -7 family sets it false. Both clear soundOn, which ends run's second
                    // loop, and both re-arm the intro.
                    musicOn = (isWide) ?  true :  false;
                    introActive = true;
                    soundOn = false;
                    Game.soundFlag = true;
                    break;
                case -7: case -22: case 22:
                    musicOn = (isWide) ?  false :  true;
                    introActive = true;
                    soundOn = false;
                    Game.soundFlag = false;
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        if (paused) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString("按中间键继续", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // The logo and star screen stays while the splash frames run and during the sound
        // question.
        if (splashActive || soundOn) {
            // paint starlevel/info/soundask
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // paint logo image
            g.drawImage(gameLogo,
                    (screenWidth - gameLogo.getWidth()) >> 1,
                    ((screenHeight / 2) - gameLogo.getHeight()) >> 1,
                    Graphics.LEFT | Graphics.TOP);

            // paint star level
            if (starLevel == 0) {
                g.drawImage((isWide) ? logos[2] : logoSmall,
                        screenWidth >> 1,
                        logoY,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawImage((isWide) ? logos[2] : logoSmall,
                        starsX,
                        logoY,
                        Graphics.LEFT | Graphics.TOP);
                // Centres the star strip vertically against whichever logo image is drawn.
                int starY = logoY + ((((isWide) ? logos[2].getHeight() : logoSmall.getHeight()) -
                                    starImage.getHeight()) >> 1);
                for(int i = 0; i < 5; i++) {
                    // Each slot follows the logo plus one gap and advances by gap plus half the
                    // star width; with a gap of 2 and a 20-pixel star image, slot i starts at
                    // starsX + logoWidth + 2 + 12·i.
                    int starX = starsX + (isWide ? logos[2].getWidth() : logoSmall.getWidth()) + starGap + (i * (starGap + (starImage.getWidth() >> 1)));
                    // The star image is shown through a half-width clip: drawn at starX it shows
                    // the left half for slots below starLevel, and shifted left by half its width
                    // it shows the right half. With starLevel 3, slots 0–2 show the left half.
                    int clip = (i < starLevel) ? 0 : (starImage.getWidth() >> 1);

                    g.setClip(starX, starY, starImage.getWidth() >> 1, starImage.getHeight());
                    g.drawImage(starImage, starX - clip, starY, Graphics.LEFT | Graphics.TOP);
                    // The full clip is restored so later drawing is not cut to the star window.
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }

            // The question image appears only after the splash frames end, while soundOn still
            // holds.
            if (!splashActive) {
                g.drawImage(soundAskImage, 0, screenHeight - soundAskImage.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        } else if (!introActive) {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        } else {
            // paint logo animation
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (isWide) {
                g.drawImage(bgImage, 0, 0, 0);
                for(int i = 0; i < 3; i++) {
                    // Column i reads its image code at index 2i and its paired value at 2i+1 of
                    // the current row; codes 3 and 4 draw their logo at the left and right column
                    // positions.
                    if (frames[frameIndex][i << 1] != -1) {
                        int coord = columnX[i];
                        if (frames[frameIndex][i << 1] == 3) {
                            coord = columnX[0];
                        } else if (frames[frameIndex][i << 1] == 4) {
                            coord = columnX[2];
                        }

                        if (frames[frameIndex][i << 1] == 5) {
                            // Shifts logo51 and logo52 one pixel left in the second and third
                            // columns.
                            int[] offset = {0, -1, -1};
                            if (frames[frameIndex][(i << 1) + 1] == slotCodes[0]) {
                                g.drawImage(logo51, coord + offset[i], 73 + altOffsetY, Graphics.HCENTER | Graphics.TOP);
                            } else if (frames[frameIndex][(i << 1) + 1] == slotCodes[1]) {
                                g.drawImage(logos[frames[frameIndex][i << 1]], coord, 100 + logoOffsetY, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (frames[frameIndex][(i << 1) + 1] == slotCodes[2]) {
                                g.drawImage(logo52, coord + offset[i], 72 + altOffsetY, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            g.drawImage(logos[frames[frameIndex][i << 1]], coord,
                                    100 + frames[frameIndex][(i << 1) + 1] + logoOffsetY,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            } else {
                // Subtraction binds tighter than >>, so this centres the image: (screenWidth -
                // width) >> 1.
                g.drawImage(logos[frameIndex],
                        (screenWidth - logos[frameIndex].getWidth() >> 1),
                        (screenHeight - logos[frameIndex].getHeight() >> 1),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    public final void run() {
        try {
            // Three unpaused passes of 500 ms give about 1.5 s of splash. Pauses repaint every 200
            // ms without advancing the count.
            for(int splashCount = 0; (splashActive); ) {
                if (paused) {
                    refresh(-1);
                    Thread.sleep(200);
                }
                if (!paused) {
                    refresh(-1);
                    Thread.sleep(500);
                    if (++splashCount >= 3) {
                        splashActive = false;
                    }
                }
            }

            // Spins until a soft key clears soundOn; skipped entirely when sound was off from the
            // start.
            while (soundOn) {
                if (paused) {
                    refresh(-1);
                    Thread.sleep(200);
                }
                if (!paused) {
                    refresh(-1);
                    Thread.sleep(200);
                }
            }

            while (introActive) {
                // update anim based on time
                if (!paused) {
                    if (isWide) {
                        // play music here
                        if (frameIndex == 0 && musicOn && isWide) {
                            try {
                                if (player != null) {
                                    final VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                                    if (vc != null) {
                                        vc.setLevel(100);
                                    }
                                    player.start();
                                    Thread.yield();
                                }
                            } catch (Exception e) { }
                        }

                        refresh(-1);
                        // Sleeps the row's own delay, then enforces FRAME_MS since the previous
                        // timestamp: if only 25 ms had passed, it sleeps 15 ms more.
                        Thread.sleep(frames[frameIndex][6]);
                        ++frameIndex;
                        long elapsed;
                        if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < FRAME_MS) {
                            Thread.sleep(FRAME_MS - elapsed);
                        }

                        lastFrameTime = System.currentTimeMillis();
                        if (frameIndex >= frames.length) {
                            introActive = false;
                        }
                    } else {
                        // Narrow screens show one logo per second until every loaded logo has
                        // appeared.
                        refresh(-1);
                        Thread.sleep(1000);
                        ++frameIndex;
                        if (frameIndex >= logos.length) {
                            introActive = false;
                        }
                    }
                }
            }

        } catch (Exception e) { } finally {
            // The finally block runs however the stages end, including when an exception is caught
            // above.
            stopThread();

            running = false;

            // Only with a return display is control handed back, Game.splashRunning cleared and
            // resources released; otherwise only running is cleared.
            if (returnDisplay != null) {
                running = false;
                Display.getDisplay(midlet).setCurrent(returnDisplay);

                Game.splashRunning = false;

                // clear resources
                gameLogo = null;
                soundAskImage = null;
                starImage = null;
                bgImage = null;
                for(int i = 0; i < logos.length; i++)
                    logos[i] = null;
                logos = null;
                logo51 = null;
                logo52 = null;
                logoSmall = null;
                // Stopping and closing frees the audio device; failures are ignored, and player is
                // nulled only if both calls succeed.
                if (player != null) {
                    try {
                        player.stop();
                        player.close();
                        player = null;
                    } catch (Exception e) { }
                }
            }
        }
    }

    private void loadImages() {
        // Any failed load skips the remaining loads silently, so every field after the failing one
        // stays null.
        try {

            starImage = Image.createImage("/bin/gplus/star.png");
            gameLogo = Image.createImage("/bin/gplus/gameLogo.png");

            if (soundOn) {
                soundAskImage = Image.createImage("/bin/gplus/soundAsk.png");
            }

            logos = new Image[(isWide) ? 6 : 3];
            for(int i = 0; i < logos.length; i++) {
                logos[i] = Image.createImage("/bin/gplus/logo" + i + ".png");
            }

            if (isWide) {
                bgImage = Image.createImage("/bin/gplus/bg.png");
                logo51 = Image.createImage("/bin/gplus/logo51.png");
                logo52 = Image.createImage("/bin/gplus/logo52.png");

                // With the fixed height of 240, the 240 branch applies: columns at 60, 161 and 251
                // and a logo offset of 20.
                switch(screenHeight) {
                    case 320:
                        columnX[0] = 49;
                        columnX[1] = 120;
                        columnX[2] = 190;
                        logoOffsetY = 58;
                        altOffsetY = 38;
                        break;
                    case 240:
                        columnX[0] = 60;
                        columnX[1] = 161;
                        columnX[2] = 251;
                        logoOffsetY = 20;
                        altOffsetY = 0;
                        break;
                    case 208:
                        if (screenWidth == 208) {
                            columnX[0] = 46;
                            columnX[1] = 102;
                            columnX[2] = 165;
                        }
                        break;
                }
            } else {
                logoSmall = Image.createImage("/bin/gplus/logoo.png");
            }

            starGap = 2;
            // Centres the logo plus the star strip: with a 320 screen, a 100-wide logos[2] and a
            // 20-wide star image, (320 - 5·(2 + 10) - 100 - 2) >> 1 = 79. logos[2]'s width is used
            // even when logoSmall is drawn.
            starsX = (screenWidth - (5 * (starGap + starImage.getWidth() / 2)) - logos[2].getWidth() - starGap) >> 1 ;
            logoY = (screenHeight >> 1) ;

        } catch (Exception e) { }
    }

    private void refresh(int anchor) {
        // serviceRepaints blocks until paint has finished, so run's sleeps count from a drawn
        // frame.
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();
    }

    /**
     * Draws on a fixed 320×240 area centred at (160, 120) whatever sizes are passed. The image
     * loads lazily into a static field, and a failed load is retried on the next call.
     */
    public static void paintMoreGame(Graphics g, int screenWidth, int screenHeight) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 320, 240);
        if (moreGameImage == null) {
            try {
                moreGameImage = Image.createImage("/bin/gplus/moreGame.png");
            } catch (Exception e) { }
        }
        g.drawImage(moreGameImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
    }
}
