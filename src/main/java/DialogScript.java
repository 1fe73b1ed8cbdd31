import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog shown above the hero or an NPC. The whole script is parsed when a condition fires, and
 * onStart then plays it one entry at a time.
 */
public final class DialogScript extends GameActor {

    private Vector events = new Vector();
    private byte[] scriptBytes;
    // Parsed dialog entries, 5 shorts each: [0] box type, [1] speaker, [4] text id
    private short[] entries;
    // Two delays per entry: ticks before the whole text is shown, then ticks before advancing
    private int[] pauses;
    private int cursor; // index of the current dialog entry

    private int waitTicks;
    private int scriptPos = 0;         // commands read so far
    private int bytePos = 0;           // current byte read pointer
    private int scriptLength = 0;      // number of commands in the script

    // Dialog box rendering state
    private boolean boxOpening = false;  // true while the box open animation plays
    private boolean active = true;     // true while the text is shown
    private String text;               // current dialog text string
    private short[] markers; // text markers as [position, kind, argument] triples
    private int markerCount;    // number of markers
    private int charIndex = 0;         // first char index drawn
    private int charEnd = 0;           // end char index drawn

    private short boxAnim;                // animation index of the box
    private short boxRow;                // animation row of the box
    private int dialogType;            // box type: 0 = two lines, 1 = one line
    private int speakerId;             // 0 = none, 1 = hero, otherwise index into Game.npcs
    private short[] boxRect;           // [x, y, w, h] for the dialog box
    private int lineLimit = 2;           // maximum lines shown
    private int textId;                // dialog text ID

    private short[] openStateA = new short[2]; // cursor of the box opening animation
    private short[] openStateB = new short[2];  // cursor of the open box animation
    private int textColor = 0x765608;
    private int savedColor = 0;        // color read before each char is drawn

    public final void init() {
    }

    public final void onExit() {
    }
    public final void applyFrame() { }

    // Check the trigger conditions and, if one is met, parse the script and start the dialog
    public final boolean tryRemove() {
        // A dialog is already playing.
        if (dead) {
            return false;
        }
        if (animData == null) {
            return true;
        }
        // Starts from layer, so successive launches rotate through the scripts. animData[i][0] is
        // the condition type.
        for (int i = layer; i < animData.length; i++) {
            script = animData[i];
            switch (script[0]) {
                case 0: // hero inside the bounds and idle
                    if (isConditionMet() && Game.hero.isIdleState()) break;
                    continue;
                case 1: // as case 0, and the key with mask 16384 pressed
                    if (Input.isKeyPressed(16384) && isConditionMet() && Game.hero.isIdleState()) break;
                    continue;
                case 5: // hero outside the bounds
                    if (!(isConditionMet())) break;
                    continue;
                // Any other condition type fires at once.
                default:
                    break;
            }

            // Set even when Game.canStart refuses.
            tickCounter = 1;
            if (Game.canStart(this)) {
                layer = (short) ((i + 1) % animData.length);  // next launch starts after current
                dead = true;
                // Reset parser state
                scriptBytes = hitData[i];
                scriptPos = 0;
                bytePos = 0;
                scriptLength = 0;
                events.removeAllElements();
                scriptLength = scriptBytes[bytePos++];
                // Every three commands form one entry. For example, 9 commands give 3 entries, 15
                // entry shorts and 6 pauses.
                entries = new short[scriptLength / 3 * 5];
                pauses = new int[scriptLength / 3 << 1];
                // Parse all dialog entries; every three commands form one entry
                int pauseCount = 0;
                int commandCount = 0;
                while (scriptPos < scriptLength) {
                    scriptPos++;
                    commandCount++;
                    byte cmd = scriptBytes[bytePos++];
                    switch (cmd) {
                        case 10:  // dialog entry
                            // (commandCount - 1) / 3 maps commands 1-3 to entry 0 and commands 4-6
                            // to entry 1.
                            entries[(commandCount - 1) / 3 * 5] = (short) readField(cmd, 0);
                            entries[(commandCount - 1) / 3 * 5 + 1] = (short) readField(cmd, 1);
                            entries[(commandCount - 1) / 3 * 5 + 2] = (short) readField(cmd, 2);
                            entries[(commandCount - 1) / 3 * 5 + 3] = (short) readField(cmd, 3);
                            entries[(commandCount - 1) / 3 * 5 + 4] = (short) readField(cmd, 4);
                            break;
                        case 26:  // delay; first and second of each entry fill its two slots
                            int pauseTime = readField(cmd, 0);
                            System.out.println(">>执行延时：pauseTime=" + pauseTime);
                            // pauseCount is not reset per entry. Every entry therefore needs
                            // exactly two delay commands for the slots to stay aligned.
                            if (pauseCount++ % 2 == 0) {
                                // For example, 1500 becomes 20 ticks.
                                pauses[(commandCount - 1) / 3 << 1] = pauseTime / 75;
                            } else {
                                pauses[((commandCount - 1) / 3 << 1) + 1] = pauseTime / 75;
                            }
                            break;
                        case 16:  // game variable change: set, add or random
                            // A variable change does not count toward the three-command groups,
                            // but scriptPos still counts it.
                            commandCount--;
                            int varIndex = readField(cmd, 0);
                            int op = readField(cmd, 1);
                            int varValue = readField(cmd, 2);
                            if (varIndex >= 0) {
                                // Stored as strings in groups of four: the entry, then the three
                                // fields in read order. onStart treats the second field as the
                                // variable index and the third as the operation (1 set, 0 add, 2
                                // random).
                                events.addElement(String.valueOf((commandCount - 1) / 3));
                                events.addElement(String.valueOf(varIndex));
                                events.addElement(String.valueOf(op));
                                events.addElement(String.valueOf(varValue));
                            }
                            break;
                        default:
                            System.out.println("warning>>在头顶上的对话脚本中使用了不支持的脚本");
                    }
                }
                loadEntry();
                markerCount = markers.length / 3;
                setState((short) 1);
                return true;
            }
        }
        layer = 0;
        return false;
    }


    // Reads the next field of the given command from scriptBytes
    private int readField(int cmd, int fieldIdx) {
        // Field widths come from Game.fieldWidths[cmd]. bytePos advances with each field, so a
        // command's fields must all be read, in order, or the next command is read from the wrong
        // byte.
        int fieldSize = Game.fieldWidths[cmd][fieldIdx];
        int fieldValue = GameUtils.bytesToInt(scriptBytes, bytePos, fieldSize);
        bytePos = bytePos + fieldSize;
        return fieldValue;
    }

    // Advances the dialog timing once per tick
    public final void onStart() {
        boolean needGetAnim = false;
        waitTicks = waitTicks + 1;
        // Timeline per entry: the box shows for pauses[2c] ticks, hides, and then the next entry
        // loads once pauses[2c] + pauses[2c+1] is passed. For example, with 20 and 40 the box is
        // visible for ticks 1-20 and the next entry loads on tick 61. The first branch runs only
        // when drawText cut the text short.
        if (waitTicks > pauses[cursor << 1]) {
            if (charEnd < text.length()) {
                // Show the rest of the text
                charIndex = charEnd;
                charEnd = text.length();
                waitTicks = 0;
            } else if (waitTicks > pauses[cursor << 1] + pauses[(cursor << 1) + 1]) {
                // Apply the first variable change for this entry, then advance
                for (int _i = 0; _i < events.size(); _i += 4) {
                    int _cid = Integer.parseInt((String) events.elementAt(_i));
                    if (_cid != cursor) {
                        continue;
                    }
                    int varIndex = Integer.parseInt((String) events.elementAt(_i + 1));
                    int _op   = Integer.parseInt((String) events.elementAt(_i + 2));
                    int _val  = Integer.parseInt((String) events.elementAt(_i + 3));
                    if (varIndex >= 0) {
                        if (_op == 1) Game.vars[varIndex] = (short) _val;
                        else if (_op == 0) Game.vars[varIndex] += (short) _val;
                        else if (_op == 2) Game.vars[varIndex] = (short) GameUtils.randomBelow(_val);
                    }
                    break;
                }
                waitTicks = 0;
                cursor++;
                needGetAnim = true;
            } else {
                active = false;
            }
        }
        // dead is cleared so tryRemove can launch the dialog again.
        if (cursor >= (entries.length / 5)) { // all entries shown
            cursor = 0;    // rewind for next launch
            dead = false;
            setState((short) 0);
            waitTicks = 0;
            active = false;
            needGetAnim = true;
        }
        if (needGetAnim){
            loadEntry();
        }
    }

    // Set up text and box for the dialog entry at cursor
    private void loadEntry() {
        active = true;
        boxOpening = true;
        // Only types 0 and 1 set boxRect. Any other type keeps the previous entry's box.
        dialogType = entries[cursor * 5];
        speakerId = entries[cursor * 5 + 1];
        textId = entries[cursor * 5 + 4];
        text = Game.getText(textId);
        markers = Game.getSequence(textId);
        markerCount = markers.length / 3;
        charIndex = 0;
        charEnd = text.length();
        if (dialogType == 0) {
            boxAnim = 10;
            boxRow = 1;
            boxRect = new short[4];
            boxRect[0] = 0;
            boxRect[1] = 0;
            boxRect[2] = 114;
            boxRect[3] = 46;
            lineLimit = 2;

        }
        else if (dialogType == 1) {
            boxAnim = 10;
            boxRow = 3;
            boxRect = new short[4];
            boxRect[0] = 0;
            boxRect[1] = 0;
            boxRect[2] = 114;
            boxRect[3] = 23;
            lineLimit = 1;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        return;
    }

    public final void drawText(Graphics g) {
        if (1 != this.attrs[3]) {
            return;
        }
        if (this.speakerId == 0) {
            return;
        }
        GameActor speaker;
        if (this.speakerId == 1) {
            speaker = Game.hero;
        } else {
            // Any id other than 0 and 1 indexes Game.npcs directly.
            speaker = Game.npcs[this.speakerId];
        }

        int dialogX, dialogY;
        if (speaker == null) {
            return;
        }
        dialogX = speaker.attrs[8];
        dialogY = speaker.attrs[9];

        g.setColor(0x000000);

        if (speaker.hasFlag(0x100) || speaker.attrs[3] == 3) {
            return;
        }

        // Draw box
        if (active && this.text != null) {
            int camX = dialogX - Camera.getViewX();
            int camY = dialogY - Camera.getViewY();
            boolean doneOpen;
            if (boxOpening) {
                // A finished opening leaves openStateA at [0, 0], so the next entry's opening
                // starts from its first frame.
                doneOpen = advanceAnimation(g, boxAnim, boxRow, openStateA, camX, camY);
                if (doneOpen) {
                    boxOpening = false;
                }
            } else {
                advanceAnimation(g, boxAnim, (short)(boxRow + 1), openStateB, camX, camY);
            }

            // Draw text once the box is open
            if (!boxOpening) {
                // Text area centered above the speaker
                short[] _box = {
                        (short)(dialogX - Camera.getViewX() - boxRect[2] / 2),
                        (short)(dialogY - Camera.getViewY() - 50 - boxRect[3] - 5),
                        boxRect[2],
                        boxRect[3]
                };
                int justify = -1;
                int _tx = _box[0];
                int _ty = _box[1] + 3;
                int lines = 0;
                int end = charEnd;
                g.setColor(textColor);

                // When the line count reaches lineLimit, end drops to pos, which ends the loop.
                // charEnd then records where onStart resumes the text.
                for (int pos = charIndex; pos < end; pos++) {
                    boolean wrapPending = false;
                    int signPos = 0;
                    int signIndex = 0;
                    // Apply the marker at this position, if any
                    while (signIndex < markerCount) {
                        // Only the first marker at a position applies.
                        if (pos != markers[signPos]) {
                            signPos += 3;
                            signIndex++;
                            continue;
                        }
                        switch (markers[signPos + 1]) {
                            case 0:
                                wrapPending = true;
                                break;
                            case 1:
                                // Consumed on first use. Afterwards it matches no case.
                                markers[signPos + 1] = -1;
                                break;
                            case 2: {
                                short idx = markers[signPos + 2];
                                g.setColor(Game.getTextColor(idx));
                                g.setFont(Game.getFont(idx));
                                Game.applyTextStyle(g, g.getFont(), idx);
                                break;
                            }
                            case 3:
                                g.setColor(Game.getTextColor(0));
                                g.setFont(Game.getFont(0));
                                Game.applyTextStyle(g, g.getFont(), 0);
                                break;
                            default:
                                System.out.println("matchDialogSign():no match the dialog text sign = " + markers[signPos + 1]);
                                break;
                        }
                        break;
                    }
                    char _ch = text.charAt(pos);
                    boolean _wrap = (wrapPending || _tx + g.getFont().charWidth(_ch) > _box[0] + _box[2]);
                    if (_wrap) {
                        lines++;
                        _tx = _box[0];
                        _ty += UiConstants.LINE_HEIGHT;
                        if (lines >= lineLimit) {
                            end = pos;
                            continue;
                        }
                    }
                    savedColor = g.getColor();

                    g.setColor(savedColor);

                    g.drawChar(_ch, _tx, _ty, 20);
                    _tx += g.getFont().charWidth(_ch);
                    if (pos == text.length() - 1) {
                        end = text.length();
                    }
                }
                charEnd = end;
            }
        }
        return;
    }

    // Draws the current frame of the box animation and advances its cursor;
    // returns true once the cursor has wrapped to the start
    private static boolean advanceAnimation(Graphics g, int animIndex, short row, short[] animCursor, int x, int y) {
        Animation anim = Game.anims[animIndex];
        anim.drawDefault(g, row, animCursor[0], x, y, false);
        anim.advanceCursor(row, animCursor);
        // True only when both frame and tick have wrapped to 0.
        return (animCursor[0] | animCursor[1]) == 0;
    }

    // Check if hero is inside the trigger bounds
    private boolean isConditionMet() {
        GameActor _hero = Game.hero;
        short[] _bounds = getBounds();
        return GameUtils.containsPoint(_hero.attrs[8], _hero.attrs[9],
                _bounds[0], _bounds[1], _bounds[2], _bounds[3]);
    }

    // Reset the dialog and save attributes
    public final void writeState(DataOutputStream out) throws IOException {
        // The live dialog is reset before saving, so a restored game starts with none showing.
        // Only attrs are written.
        cursor = 0;
        dead = false;
        setState((short) 0);
        waitTicks = 0;
        active = false;
        GameUtils.writeShortArray(attrs, out);
    }

    // Restore attributes from save data stream
    public final void readState(DataInputStream in) throws IOException {
        attrs = GameUtils.readShortArray(in);
    }
}
