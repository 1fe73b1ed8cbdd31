import javax.microedition.lcdui.Canvas;

// Keypad state with new-press and double-press detection
public final class Input {
    private static int held;
    private static int pressed;
    private static int tapped;
    private static int candidate;
    private static int ticks;
    public static int raw;   // Current key state from keypad
    private static int[] queue = new int[6]; // Recorded key states, read instead of raw while queueIndex != 0
    private static int queueCount;
    private static int queueIndex;

    // Reset all input state
    public static void reset() {
        held = 0; pressed = 0; tapped = 0; candidate = 0;
        ticks = 0; raw = 0;
        for (int i = 0; i < 6; i++) { queue[i] = 0; }
        queueIndex = 0; queueCount = 0;
    }

    // Update input state (called every frame)
    public static void update() {
        int current;
        if (queueIndex == 0) {
            current = raw;
        } else {
            current = queue[queueIndex];
            // After queue[queueIndex] is read, the index steps through 1..5 and then to 0, and
            // reading goes back to raw. queue[0] is never read here. For example, index 4 reads
            // queue[4], then queue[5], then raw.
            queueIndex = (queueIndex + 1) % 6;
        }
        // For example, held 0b0011 and current 0b0110 give pressed 0b0100.
        pressed = ~held & current;  // keys down now but not in the previous frame
        held = current;
        ticks++;
        if (pressed != 0) {
            // Same key pressed again within 5 frames counts as a double press
            if (candidate != 0 && ticks < 5 && candidate == pressed) {
                tapped = pressed;
                candidate = 0;
            } else {
                ticks = 0; tapped = 0; candidate = pressed;
            }
        } else if (tapped != 0) {
            // A double press reports for exactly one update.
            tapped = 0;
        }
    }

    // Check if key is currently held
    public static boolean isKeyDown(int mask) {
        if ((held & mask) != 0) { return true; }
        return false;
    }

    // Check if any key was newly pressed this frame
    public static boolean anyPressed() {
        if (pressed != 0) { return true; }
        return false;
    }

    // Check if key was double-pressed
    public static boolean isKeyDoubleTapped(int mask) {
        if ((tapped & mask) != 0) { return true; }
        return false;
    }

    // If keyMask==0: returns true if NO key was newly pressed this frame
    // If keyMask!=0: returns true if one of those keys was newly pressed this frame
    public static boolean isKeyPressed(int keyMask) {
        // A mask of 0 asks whether no key was newly pressed.
        if (keyMask == 0 && pressed == 0) { return true; }
        if ((pressed & keyMask) != 0) { return true; }
        return false;
    }

    // Convert key code to bit mask; some letter keys are first mapped to keypad codes
    public static int keyToMask(int keyCode) {
        // Letter keys are converted to keypad codes first so they share the keypad masks below.
        switch (keyCode) {
            case 'y': keyCode = Canvas.KEY_NUM3; break;
            case 'u': keyCode = Canvas.KEY_STAR; break;
            case 'j': keyCode = Canvas.KEY_POUND; break;
            case 'h': keyCode = Canvas.KEY_NUM6; break;
            case 'n': keyCode = Canvas.KEY_NUM9; break;
            case 'm': keyCode = Canvas.KEY_NUM0; break;
            case 'b': keyCode = Canvas.KEY_NUM8; break;
            case 'v': keyCode = Canvas.KEY_NUM7; break;
            case 'f': keyCode = Canvas.KEY_NUM4; break;
            case 'g': keyCode = Canvas.KEY_NUM5; break;
            case 'r': keyCode = Canvas.KEY_NUM1; break;
            case 't': keyCode = Canvas.KEY_NUM2; break;
        }
        switch (keyCode) {
            case  1:
            case '2':    return 1;      // up
            case  2:
            case '8':    return 2;      // down
            case  3:
            case '4':    return 4;      // left
            case  4:
            case '6':    return 8;      // right
            case  5:
            case '5':    return 16384;
            case  6:     return 4096;
            case  7:     return 8192;
            case '7':    return 256;
            case '9':    return 512;
            case '*':    return 1024;
            case '#':    return 2048;
            case '0':    return 16;
            case '1':    return 32;
            case '3':    return 64;
            case -1:     return 0x8000;
            // A mask of 0 matches no check, so unknown codes are ignored.
            default:     return 0;
        }
    }
}
