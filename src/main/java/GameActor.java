/*
 * Runs every map actor from one packed short array (attrs) and one int array (combat), advanced
 * once per tick by update(). Each tick, update() ages status effects and countdown timers, lets
 * scripts take over through tryRemove(), reacts to per-frame animation flag bits, and then
 * dispatches on attrs[3] to a state handler that subclasses override. Hits go through tryHit or
 * tryAttack, then applyDamage, changeHp and clampStats, and queue popups that paint() later draws
 * and ages above the sprite. The grid movers share pendingX/pendingY as a scratch target and lift
 * the actor's layer-1 map marker while testing cells. loadAttributes must run before anything that
 * reads attrs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameActor
{
/**
 * Replaced wholesale by setStats.
 */
public short[] stats = new short[4];
/**
 * Given a fresh two-element array each time setStats runs.
 */
short[] scratch = new short[2];
/**
 * Combat values by index, as used here: [2] step size in pixels (changed by statuses 0 and 3), [3]
 * label index, [4] HP, [5] max HP, [6] energy, [7] max energy, [8] attack used when this actor is
 * a non-hero-side attacker, [9] defence, [21] label colour index, [36] critical chance.
 */
public int[] combat;
public short[] drawOffset;
/**
 * Set to the new state by setState and to -1 after each script check in tryRemove.
 */
public int stateIndex;
/**
 * Holds the state that was left in the latest setState, or -1 after a script check.
 */
public int lastAction;
/**
 * Candidate position tested by the movers; rolled back to attrs[8]/attrs[9] when a move is
 * refused.
 */
public short pendingX;
/**
 * Reset to zero whenever setState runs.
 */
public short stateTime = 0;
protected boolean stateChanged;
/**
 * Position captured by loadAttributes before init runs.
 */
protected short startX;
protected short startY;
/**
 * Animation cursor: [0] is the frame within the current sequence and [1] the tick within that
 * frame.
 */
public short frame[] = new short[2];
public short pendingY;
/**
 * The attrs[3] value that was replaced by the latest setState.
 */
public short prevAction;
public Vector queue;
/**
 * Walk target set by setDestination; moveTowardDest closes on it one axis at a time.
 */
public short destX;
public short destY;
public byte kind;
public short counter = 0;
/**
 * Direction the actor turns to once a walk ends.
 */
public short destFlag;
/**
 * Number of blocked steps in the current walk; reaching 4 ends the walk.
 */
private int stepCount;
public short cooldown = 0;
/**
 * Direction away from the last hit source, on the circle GameUtils.approxAngle uses; moveSliding
 * pushes along it.
 */
private int angle;
/**
 * Packed attributes, as read here: [0] index into Game.terrainFlags, [2] flag bits, [3] state, [4]
 * slot (100 skips the cell test in moveAndAvoid), [5] script marker (>= 0 lets tryRemove run
 * scripts), [6] animation index into Game.anims, [7] sequence, [8]/[9] position, [10..13] bounds,
 * [15] direction.
 */
public short[] attrs;
/**
 * Reused buffer returned by getBounds, so each call overwrites the previous result.
 */
private short[] bounds;
/**
 * Each element is a String[] of {text, age}; the first character of text picks the drawing style
 * in paint.
 */
Vector popups;
/**
 * -1 means no icon is drawn.
 */
public int icon;
public short layer;
/**
 * Copied from the attacker's attrs[15] in takeHit; moveRepeatedly and moveWithStep push along it.
 */
public short lastAttackDir;
public byte[] script;
public boolean dead;
public byte[][] hitData;
public byte[][] animData;
/**
 * Index of the current 9-byte waypoint record in the route; followRoute moves it up or down to
 * match Game.progress.
 */
int segmentIndex;
/**
 * Set from the attacker's frame time in takeHit; a type-2 actor in state 6 with combo 2 ignores
 * further hits.
 */
public byte combo;
/**
 * Set to 3 on each damaging hit and counted down once per update.
 */
public byte recoverTimer;
public short tickCounter;
/**
 * Set to 1 when the sprite is drawn mirrored; moveOneStep also passes it as a step direction (0 or
 * 1).
 */
private short facing;
/**
 * Set to 66 by applyDamage; paint shows the HP bar while it is above zero.
 */
private int hpBarTimer;
public boolean needsRedraw;
/**
 * Index into Game.routes[Game.routeSet]; followRoute sets it to -1 when it reaches a waypoint
 * marked as the end.
 */
int routeIndex;
private boolean effectActive;
private short effectId;
private short[] effectOffset;
/**
 * Set to 50 when a canFlee actor enters state 8; while it is positive, onDie freezes the last
 * frame instead of finishing.
 */
public byte bonusTimer;
public byte flinchTimer;
/**
 * Five status slots, indexed 0 to 4, sharing their index with statusTimers, statusValues and
 * statusPositions.
 */
public boolean[] statusActive;
/**
 * Remaining ticks per status, decremented once per update.
 */
private int[] statusTimers;
/**
 * Per-status amount: the HP loss per pulse for slot 1, the bonus added for slots 3 and 4, and the
 * saved step size for slot 0.
 */
private short[] statusValues;
/**
 * Sequence drawn from Game.anims[1] for each status slot, indexed like statusActive.
 */
private static final byte[] STATUS_SPRITES = { 50, 50, 50, 76, 75 };
/**
 * Animation cursor for each status overlay, advanced in paint.
 */
private short[][] statusPositions;
public boolean canFlee;
/**
 * Count of actors walking under setDestination with b set; incremented there and decremented when
 * such a walk ends.
 */
public static byte activeMovers;

public GameActor()
{
    recoverTimer = 0;
    tickCounter = 0;
    needsRedraw = false;
    segmentIndex = 0;
    effectOffset = new short[2];
    statusActive = new boolean[5];
    statusTimers = new int[5];
    statusValues = new short[5];
    statusPositions = new short[5][2];
    canFlee = false;
    bounds = new short[4];
    popups = new Vector();
    icon = -1;
    queue = new Vector();
}

public final void setStats(final short[] stats2) {
    this.stats = stats2;
    this.scratch = new short[2];
}

/**
 * Sets state 0 directly rather than through setState, so applyFrame is not called here. The
 * initial facing comes from flag 1, and the actor is registered with Game before init runs.
 * needsRedraw is cleared after init, so init cannot leave it set.
 */
public final void loadAttributes(final short[] attrs) {
    this.attrs = attrs;
    this.attrs[3] = 0;
    if (this.hasFlag(1)) {
    	facing = 1;
    }
    else {
    	facing = 0;
    }
    Game.register(this);
    this.startX = this.attrs[8];
    this.startY = this.attrs[9];
    this.init();
    needsRedraw = false;
}

public final void clearQueue() {
    this.queue.removeAllElements();
}

/**
 * Saves only attrs and combat, in that order; readState must read them back in the same order.
 */
public void writeState(final DataOutputStream dataOutputStream) throws IOException {
    GameUtils.writeShortArray(this.attrs, dataOutputStream);
    GameUtils.writeIntArray(this.combat, dataOutputStream);
}

public void readState(final DataInputStream dataInputStream) throws IOException {
    this.attrs = GameUtils.readShortArray(dataInputStream);
    this.combat = GameUtils.readIntArray(dataInputStream);
}

public void onEvent(final short n, final boolean b) {
    return;
}

/**
 * Called from loadAttributes once attrs is in place and the actor is registered.
 */
public abstract void init();

/**
 * attrs[2] is a bit set. Bits used in this class: 1 initial facing, 2 step sound, 4/8/16 movement
 * and targetability (tryAttack needs 16), 64 walking, 128 HP reached zero, 256 overlays hidden
 * after death, 512 counted mover, 1024 frame held.
 */
public final void setFlags(final int n) {
    this.attrs[2] |= n;
}

public final void clearFlags(final int n) {
    this.attrs[2] &= ~n;
}

public final boolean hasFlag(final int n) {
    return (this.attrs[2] & n) != 0x0;
}

/**
 * These flags are per type, looked up by attrs[0]. Bits 2 and 4 mark actors that can be hit, 32
 * marks the hero side, and 16 makes setDirection a no-op.
 */
public final boolean hasTypeFlag(final int n) {
    return (Game.terrainFlags[this.attrs[0]] & n) != 0x0;
}

/**
 * Returns the shared bounds buffer, so a caller that keeps the result must copy it before calling
 * again.
 */
public final short[] getBounds() {
    this.bounds[0] = this.attrs[10];
    this.bounds[1] = this.attrs[11];
    this.bounds[2] = this.attrs[12];
    this.bounds[3] = this.attrs[13];
    return this.bounds;
}

public final short getX() {
    return this.attrs[8];
}

public final short getY() {
    return this.attrs[9];
}

public final void setPosition(final short x, final short y) {
    this.attrs[8] = x;
    this.attrs[9] = y;
}

public final void setSlot(final short n) {
    this.attrs[4] = n;
}

/**
 * Order per tick: statuses, countdowns, script check, frame-flag reactions, then state dispatch.
 * Returns false only for an unknown state.
 */
public boolean update() {
    for (byte b = 0; b < this.statusActive.length; ++b) {
        if (this.statusActive[b]) {
            // Slot 1 deals damage whenever the decremented timer is a multiple of 13. Example:
            // addStatus(1, 3, 5) gives 40 ticks, so HP drops by 5 at timers 39, 26 and 13. At 0
            // the slot is removed first, which zeroes its value, so that last pulse deals nothing
            // and shows no popup.
            --this.statusTimers[b];
            if (this.statusTimers[b] <= 0) {
                this.removeStatus(b);
            }
            if (this.statusTimers[b] % 13 == 0) {
                switch (b) {
                    case 1: {
                        this.changeHp(-this.statusValues[b]);
                        if (this.statusValues[b] > 0) {
                            this.addPopup((int)this.statusValues[b], null);
                        }
                        // When the pulse leaves HP at zero, a non-hero victim gives the hero
                        // experience and the actor dies at once.
                        if (this.hasFlag(128)) {
                            if (!(this instanceof Hero)) {
                                Game.hero.gainExperience(this);
                            }
                            this.setState((short)8);
                            this.statusTimers[b] = 0;
                            this.removeStatus(b);
                            this.refreshFrame();
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }
    if (this.hpBarTimer > 0) {
        --this.hpBarTimer;
    }
    if (flinchTimer > 0) {
        --flinchTimer;
    }
    if (recoverTimer > 0) {
        --recoverTimer;
    }
    if (this.cooldown > 0) {
        --this.cooldown;
    }
    // Once a script has started for this actor, the rest of the tick is skipped.
    if (this.tryRemove()) {
        return true;
    }
    // Frame flag bits only count on the first tick of a frame (frame[1] == 0), so each effect
    // fires once per frame.
    if (this.hasFlag(2)) {
        boolean b2 = false;
        if (this.attrs[6] >= 0 && Game.anims[this.attrs[6]] != null) {
            b2 = ((Game.anims[this.attrs[6]].getFlags(this.attrs[7], this.frame[0]) & 0x2) != 0x0 && this.frame[1] == 0);
        }
        if (b2) {
            Game.playSound(4, 300);
        }
    }
    // Bit 4 on the hero's frame either restarts, while Game.switching is set, or rebuilds
    // Game.actors with the hero first. Bit 8 toggles Game.flag.
    if (this instanceof Hero) {
        boolean b3 = false;
        if (Game.anims[this.attrs[6]] != null) {
            b3 = ((Game.anims[this.attrs[6]].getFlags(this.attrs[7], this.frame[0]) & 0x4) != 0x0 && this.frame[1] == 0);
        }
        if (b3) {
            if (Game.switching) {
                Game.restart();
            }
            else {
                final GameActor[] actors = new GameActor[Game.actors.length + 1];
                actors[0] = Game.hero;
                for (int i = 1; i < actors.length; ++i) {
                    actors[i] = Game.actors[i - 1];
                }
                Game.setActors(actors, 1);
            }
        }
        boolean b4 = false;
        if (Game.anims[this.attrs[6]] != null) {
            b4 = ((Game.anims[this.attrs[6]].getFlags(this.attrs[7], this.frame[0]) & 0x8) != 0x0 && this.frame[1] == 0);
        }
        if (b4) {
            Game.flag = !Game.flag;
        }
    }
    // State codes: 0 stand, 1 start, 2 run, 3 nothing, 4 walk, 5 cast, 6 pain, 7 recover, 8 die.
    switch (this.attrs[3]) {
        case 0: {
            this.onStand();
            return true;
        }
        case 1: {
            this.onStart();
            return true;
        }
        case 2: {
            this.onRun();
            return true;
        }
        case 3: {
            return true;
        }
        case 4: {
            this.onWalk();
            return true;
        }
        case 5: {
            this.onCast();
            return true;
        }
        case 6: {
            this.onPain();
            return true;
        }
        case 7: {
            this.onRecover();
            return true;
        }
        case 8: {
            this.onDie();
            return true;
        }
        default: {
            return false;
        }
    }
}

public void onStand() {
    return;
}

public void onRun() {
    return;
}

public void onStart() {
    return;
}

/**
 * The default walk steps toward destX/destY; moveTowardDest ends the walk itself.
 */
public void onWalk() {
    this.moveTowardDest();
}

public void onCast() {
    return;
}

public void onPain() {
    return;
}

/**
 * Returns to state 0 once the cursor is back at frame 0, tick 0.
 */
public void onRecover() {
    if (this.isIdle()) {
        this.setState((short)0);
    }
}

/**
 * Waits for the cursor to return to its start. With bonusTimer still running it freezes the last
 * frame. Otherwise it swaps the HP-zero flag for flag 256, which hides overlays in paint, and
 * clears 8 and 16, so tryAttack stops accepting hits.
 */
public void onDie() {
    if (this.isIdle()) {
        if (bonusTimer > 0) {
            Game.pauseTimer = 0L;
            this.holdLastFrame(true);
            return;
        }
        this.clearFlags(128);
        this.setFlags(256);
        this.clearFlags(8);
        this.clearFlags(16);
    }
}

/**
 * Outside Game.state 12, a non-dead actor whose attrs[5] >= 0 goes through Game.checkScripts on
 * every call; it returns true when that started one of its scripts (dead is set while it runs).
 */
public boolean tryRemove() {
    if (Game.state == 12) {
        return false;
    }
    if (this.attrs[5] >= 0 && !this.dead) {
        Game.checkScripts(this);
        this.stateIndex = -1;
        this.lastAction = -1;
        if (this.dead) {
            return true;
        }
    }
    return false;
}

/**
 * Default: actors do not block.
 */
public boolean isBlocking() {
    return false;
}

final void followRoute() {
    // Each waypoint is a 9-byte record: bytes 0-1 progress key, 2 animation sequence, 4-5 x, 6-7
    // y, 8 flag bits. Bits: 1 faces right, 2 or 4 clear flags 8 and 16 (otherwise 16 is set), 8
    // ends the route.
    final byte[] route = Game.routes[Game.routeSet][this.routeIndex];
    final int count = route.length / 9;
    int offset;
    while (true) {
        offset = this.segmentIndex * 9;
        // On an exact progress match, the actor snaps to the waypoint's position and sequence, but
        // only on frame ticks divisible by 3.
        if (Game.progress == Game.readShort(route[offset], route[offset + 1])) {
            if (Game.frameTick % 3 == 0) {
                if ((route[offset + 8] & 0x2) == 0x2 || (route[offset + 8] & 0x4) == 0x4) {
                    this.clearFlags(16);
                    this.clearFlags(8);
                }
                else {
                    this.setFlags(16);
                }
                if ((route[offset + 8] & 0x1) == 0x1) {
                	facing = 1;
                    setDirection((short)1);
                }
                else {
                	facing = 0;
                    setDirection((short)0);
                }
                if ((route[offset + 8] & 0x8) == 0x8) {
                    this.routeIndex = -1;
                    return;
                }
                final int animIndex = (route[offset + 2] & 0xFF);
                this.attrs[8] = (short)Game.readShort(route[offset + 4], route[offset + 4 + 1]);
                this.attrs[9] = (short)Game.readShort(route[offset + 6], route[offset + 6 + 1]);
                this.setAnimIndex((short)animIndex);
            }
            break;
        }
        // Stops searching when progress is past the last waypoint or lies strictly between this
        // waypoint and the next. The offset + 9 read assumes a next waypoint exists whenever the first
        // test fails.
        if (Game.progress > Game.readShort(route[route.length - 9], route[route.length - 9 + 1]) || (Game.progress > Game.readShort(route[offset], route[offset + 1]) && Game.progress < Game.readShort(route[offset + 9], route[offset + 9 + 1]))) {
            break;
        }
        // When progress is before this waypoint the search steps back; below the first record it
        // clears flag 16 and stops without moving the actor.
        if (Game.progress < Game.readShort(route[offset], route[offset + 1])) {
            --this.segmentIndex;
            if (this.segmentIndex < 0) {
                this.clearFlags(16);
                this.segmentIndex = 0;
                return;
            }
            continue;
        }
        // When progress has reached the next waypoint the search steps forward and tests again.
        if (Game.progress >= Game.readShort(route[offset + 9], route[offset + 9 + 1])) {
            ++this.segmentIndex;
        }
    }
    // Interpolate the position between this waypoint and the next one
    if (this.segmentIndex < count - 1) {
        final short fromX = (short)Game.readShort(route[offset + 4], route[offset + 4 + 1]);
        final short fromY = (short)Game.readShort(route[offset + 6], route[offset + 6 + 1]);
        final short toX = (short)Game.readShort(route[offset + 4 + 9], route[offset + 4 + 9 + 1]);
        final short toY = (short)Game.readShort(route[offset + 6 + 9], route[offset + 6 + 9 + 1]);
        // Timing is in frameTicks at 3 per progress unit. Example: waypoints at progress 10 and 20
        // give span = 30 ticks; at frameTick 45, elapsed = 15, so x lies halfway between the two points.
        final int span = (Game.readShort(route[offset + 9], route[offset + 9 + 1]) - Game.readShort(route[offset], route[offset + 1])) * 3;
        final int elapsed = Game.frameTick - Game.readShort(route[offset], route[offset + 1]) * 3;
        // Multiply before dividing so the integer division keeps precision; span is zero if two
        // waypoints share a start value.
        this.attrs[8] = (short)(fromX + (toX - fromX) * elapsed / span);
        this.attrs[9] = (short)(fromY + (toY - fromY) * elapsed / span);
    }
}

/**
 * n and n2 are the screen anchor. Sprites of hero-side types go through drawSelected with
 * drawOffset. Popups, the HP bar, the icon, the effect and the status overlays are skipped once
 * flag 256 is set.
 */
public void paint(final Graphics graphics, final int n, final int n2) {
    try {
        final short n3;
        if ((n3 = this.attrs[6]) < 0) {
            return;
        }
        final Animation animation;
        if ((animation = Game.anims[n3]) == null) {
            return;
        }
        if (!this.hasTypeFlag(32)) {
            animation.drawSprites(graphics, this.attrs[7], this.frame[0], n, n2, facing == 1);
        }
        else {
        	 animation.drawSelected(graphics, this.attrs[7], this.frame[0], n, n2, facing == 1, drawOffset);
        }
        if (!this.hasFlag(256)) {
            boolean b = false;
            // Each paint raises a popup's age by one, and it is drawn 4 px higher per age. "-" is
            // damage text (one digit font at 15 px up to age 4, another at 11 px after), "*" is a
            // critical hit, "$" is hero-side damage, and anything else is plain outlined text.
            for (int i = 0; i < this.popups.size(); ++i) {
                final String[] array = (String[])this.popups.elementAt(i);
                int n5 = Integer.parseInt(array[1]);
                if (array[0].startsWith("-")) {
                    if (++n5 > 4) {
                        final int n6 = String.valueOf(array[0]).length() * 12 >> 1;
                        GameUtils.drawDigits(graphics, Game.digitsMedium, String.valueOf(array[0]), new int[] { 0, n - n6, n2 - 50 - (n5 << 2) - 11, n6 << 1, 11 });
                    }
                    else {
                        final int n7 = String.valueOf(array[0]).length() * 15 >> 1;
                        GameUtils.drawDigits(graphics, Game.digitsSmall, String.valueOf(array[0]), new int[] { 0, n - n7, n2 - 50 - (n5 << 2) - 15, n7 << 1, 15 });
                    }
                }
                else if (array[0].startsWith("*")) {
                    final String substring = String.valueOf(array[0]).substring(1, String.valueOf(array[0]).length());
                    if (++n5 > 4) {
                        final int n8 = substring.length() * 25 >> 1;
                        GameUtils.drawDigits(graphics, Game.digitsLarge, substring, new int[] { 0, n - n8, n2 - 50 - (n5 << 2) - 25, n8 << 1, 25 });
                    }
                    else {
                        final int n9 = substring.length() * 12 >> 1;
                        GameUtils.drawDigits(graphics, Game.digitsSmall, substring, new int[] { 0, n - n9, n2 - 50 - (n5 << 2) - 11, n9 << 1, 11 });
                    }
                }
                else if (array[0].startsWith("$")) {
                    final String substring2 = String.valueOf(array[0]).substring(1, String.valueOf(array[0]).length());
                    ++n5;
                    final int n11 = substring2.length() * 12 >> 1;
                    GameUtils.drawDigits(graphics, Game.digitsPlain, substring2, new int[] { 0, n - n11, n2 - 50 - (n5 << 2) - 11, n11 << 1, 11 });
                }
                else if (++n5 > 0) {
                    GameUtils.drawOutlinedString(graphics, array[0], n, n2 - 20 - (n5 << 2), 33, 15776265, 0);
                }
                // Ages stop at 10; a popup reaching it causes the oldest element (index 0) to be
                // dropped after the loop.
                if (n5 < 10) {
                    array[1] = String.valueOf(n5);
                    this.popups.setElementAt(array, i);
                }
                else {
                    b = true;
                }
                // Newer popups are neither aged nor drawn until the current one has risen a font
                // height. Example: with a 16 px font, the next popup waits until this one reaches
                // age 4.
                if (n5 << 2 < graphics.getFont().getHeight()) {
                    break;
                }
            }
            if (b) {
                this.popups.removeElementAt(0);
            }
            if (this.attrs[3] != 8 && ((Game.terrainFlags[this.attrs[0]] & 0x4) == 0x4 || (Game.terrainFlags[this.attrs[0]] & 0x2) == 0x2) && Game.showBars) {
                if (this.hpBarTimer > 0) {
                    final int n14 = n - 15;
                    final int n13 = n2 - 60;
                    // The fill is proportional to HP over a 30 px frame, plus 1 px. Example: 50 of
                    // 100 HP gives 50*30/100+1 = 16 px.
                    final int n16 = this.combat[4] * 30 / this.combat[5] + 1;
                    graphics.setColor(16711680);
                    graphics.fillRect(n14, n13, n16, 4);
                    graphics.setColor(0);
                    graphics.drawRect(n14, n13, 30, 4);
                    if (this.combat[3] >= 0) {
                        GameUtils.drawOutlinedString(graphics, Game.getLabel(this.combat[3]), n, n13 - 3, 33, Game.statusColors[this.combat[21]], 0);
                    }
                }
            }
            final int n17 = n2 - 60;
            if (this.icon != -1) {
                Game.drawIcon(graphics, (byte)0, this.icon, n, n17, false);
            }
            final int n18 = n2 - 60;
            // The effect plays from Game.anims[0] and stops once its cursor wraps back to 0,0.
            if (this.effectActive) {
                final Animation animation2;
                (animation2 = Game.anims[0]).advanceCursor(this.effectId, this.effectOffset);
                animation2.drawSprites(graphics, this.effectId, this.effectOffset[0], n, n18, false);
                if (this.effectOffset[0] == 0 && this.effectOffset[1] == 0) {
                    this.effectActive = false;
                }
            }
            // Overlays are drawn from slot 4 down to slot 0, so lower slots end up on top.
            for (byte b3 = 4; b3 >= 0; --b3) {
                if (this.statusActive[b3]) {
                    Animation animation3;
                    (animation3 = Game.anims[1]).advanceCursor((short)STATUS_SPRITES[b3], this.statusPositions[b3]);
                    animation3.drawSprites(graphics, STATUS_SPRITES[b3], this.statusPositions[b3][0], n, n2, false);
                }
            }
        }
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
}

public final void setIcon(final int icon) {
    if (this.icon != icon) {
        this.icon = icon;
    }
}

/**
 * Picks sequence 21 + n in Game.anims[0] and restarts its cursor; paint plays it once above the
 * actor.
 */
public final void startEffect(final int n) {
    this.effectActive = true;
    this.effectId = (short)(21 + n);
    this.effectOffset[0] = 0;
    this.effectOffset[1] = 0;
}

public boolean isSelectable() {
    return false;
}

/**
 * Handles a projectile hit. It needs flag 16 and type bit 2, 4 or 32, and it ignores dead actors
 * and type-2 actors in state 6 with combo 2. Damage compares the projectile's stats[16] with
 * combat[9]. Types 2 and 4 react through takeHit with the hero as attacker; a type-32 actor either
 * dies or enters pain facing away from the projectile's owner. Returns true whenever the hit was
 * processed.
 */
public boolean tryAttack(final Projectile attack) {
    if (!this.hasFlag(16)) {
        return false;
    }
    final byte typeFlags;
    if (((typeFlags = Game.terrainFlags[this.attrs[0]]) & 0x2) != 0x2 && (typeFlags & 0x4) != 0x4 && (typeFlags & 0x20) != 0x20) {
        return false;
    }
    if (this.attrs[3] == 8) {
        return false;
    }
    if ((typeFlags & 0x2) == 0x2 && this.attrs[3] == 6 && this.combo == 2) {
        return false;
    }
    final int damage;
    if ((damage = this.applyDamage(attack.stats[16], this.combat[9])) > 0) {
        if (this.hasTypeFlag(32)) {
            this.addPopup(0, "$" + String.valueOf(-damage));
        }
        else {
            this.addPopup(damage, null);
        }
        this.recoverTimer = 3;
    }
    if (!this.hasTypeFlag(2) && !this.hasTypeFlag(4)) {
        if (this.hasTypeFlag(32)) {
            if (this.hasFlag(128)) {
                this.combo = 0;
                this.setState((short)8);
            }
            else {
                this.updateAngle(attack.owner.attrs[8], attack.owner.attrs[9]);
                this.setState((short)6);
            }
        }
    }
    else {
        this.takeHit(Game.hero);
    }
    return true;
}

/**
 * Melee hit. The target checks apply only when the attacker is hero-side. A hero-side attacker
 * that is not a Hero has attack 0, so the result is zero damage, though the HP bar still opens. A
 * Hero doubles its power on a combat[36] chance roll and marks a critical popup. Only hero-side
 * hits go on to takeHit.
 */
public boolean tryHit(final GameActor attacker) {
    final byte typeFlags = Game.terrainFlags[this.attrs[0]];
    final boolean heroSide = attacker.hasTypeFlag(32);
    if (heroSide && (((typeFlags & 0x2) != 0x2 && (typeFlags & 0x4) != 0x4) || this.attrs[3] == 8 || ((typeFlags & 0x2) == 0x2 && this.attrs[3] == 6 && this.combo == 2))) {
        return false;
    }
    int attack = 0;
    int critical = 0;
    if (heroSide) {
        if (attacker instanceof Hero) {
            attack = ((Hero)attacker).getAttackPower();
        }
        if (attacker instanceof Hero && GameUtils.chance(attacker.combat[36])) {
            attack <<= 1;
            critical = 1;
        }
    }
    else {
        attack = attacker.combat[8];
    }
    final int damage;
    if ((damage = this.applyDamage(attack, this.combat[9])) > 0) {
        if (critical != 0) {
            this.addPopup(0, "*" + String.valueOf(-damage));
        }
        else {
            this.addPopup(damage, null);
        }
        this.recoverTimer = 3;
    }
    if (heroSide) {
        this.takeHit(attacker);
    }
    return true;
}

/**
 * An actor already at zero HP grants experience and dies immediately. Otherwise a type-2 actor,
 * except Guard and HeroActor, turns to face an attacker whose frame time is positive and stores
 * that time as combo; type 4 resets combo. Every case that does not die ends in pain state 6,
 * remembering the attacker's direction.
 */
private void takeHit(final GameActor attacker) {
    final byte typeFlags = Game.terrainFlags[this.attrs[0]];
    if (this.hasFlag(128)) {
        Game.hero.gainExperience(this);
        this.combo = 0;
        this.setState((short)8);
        return;
    }
    final int frameTime = attacker.getFrameTime();
    if ((typeFlags & 0x2) == 0x2) {
        if (frameTime > 0 && !(this instanceof Guard) && !(this instanceof HeroActor)) {
            this.setDirection(this.directionTo(attacker));
            this.updateAngle(attacker.attrs[8], attacker.attrs[9]);
        }
        this.combo = (byte)frameTime;
    }
    else if ((typeFlags & 0x4) == 0x4) {
        this.combo = 0;
    }
    this.lastAttackDir = attacker.attrs[15];
    this.setState((short)6);
}

/**
 * The duration, in seconds, is converted to ticks at 75 ms each. Example: 3 gives 40 ticks. Statuses 3 and 4
 * add n to combat[2] and combat[8]; status 0 saves combat[2] and cuts it by n percent, with at
 * least 2 kept.
 */
protected final void addStatus(final byte b, final int duration, final short n) {
    this.statusActive[b] = true;
    // Reapplying an active status resets its timer; slots 3 and 4 then add their bonus again, and
    // slot 0 saves the already reduced value.
    this.statusTimers[b] = duration * 1000 / 75;
    switch (b) {
        case 1: {
            this.statusValues[b] = n;
            break;
        }
        case 3: {
            this.statusValues[b] = n;
            final int[] combat = this.combat;
            final byte n2 = 2;
            combat[n2] += n;
            break;
        }
        case 4: {
            this.statusValues[b] = n;
            final int[] combat2 = this.combat;
            final byte n3 = 8;
            combat2[n3] += n;
            break;
        }
        case 0: {
            this.statusValues[b] = (short)this.combat[2];
            final int[] combat3 = this.combat;
            final byte n4 = 2;
            combat3[n4] = combat3[n4] * (100 - n) / 100;
            if (this.combat[2] <= 0) {
                // Example: a step of 3 cut by 50 percent gives 1, which stays; a step cut to 0 is
                // raised to 2.
                this.combat[2] = 2;
                break;
            }
            break;
        }
        case 2: {
            this.statusValues[b] = 0;
            this.setState((short)0);
            break;
        }
    }
}

/**
 * Undoes the stat change made by addStatus for slots 0, 3 and 4, then clears all of the slot's
 * bookkeeping.
 */
private void removeStatus(final byte b) {
    switch (b) {
        case 0: {
            this.combat[2] = this.statusValues[b];
            break;
        }
        case 4: {
            final int[] combat = this.combat;
            final byte n = 8;
            combat[n] -= this.statusValues[b];
            break;
        }
        case 3: {
            final int[] combat2 = this.combat;
            final byte n2 = 2;
            combat2[n2] -= this.statusValues[b];
            break;
        }
    }
    this.statusActive[b] = false;
    this.statusTimers[b] = 0;
    this.statusValues[b] = 0;
}

/**
 * Ninety percent of the margin over defence, never below zero, plus ten percent of the raw attack.
 * Example: attack 50, defence 20 gives 27 + 5 = 32; attack 10, defence 30 gives 0 + 1 = 1. The HP
 * bar opens even for zero damage.
 */
public final int applyDamage(final int attack, final int defence) {
    this.hpBarTimer = 66;
    int reduced;
    if ((reduced = (attack - defence) * 90 / 100) < 0) {
        reduced = 0;
    }
    final int damage = reduced + attack * 10 / 100;
    this.changeHp(-damage);
    return damage;
}

/**
 * Moves one step of combat[2] pixels in the given direction. The actor's layer-1 marker is lifted first so
 * the actor does not block itself, then written back at the final cell whether or not the move
 * happened. Returns false when the actor did not end up somewhere new.
 */
public final boolean moveAndAvoid(final int direction) {
    final short oldX = this.pendingX = this.attrs[8];
    final short oldY = this.pendingY = this.attrs[9];
    final int marker = GameMap.getLayerCell((byte)1, oldX, oldY);
    GameMap.setLayerCell((byte)1, oldX, oldY, (byte)-1);
    this.stepDirection(direction);
    boolean moved = true;
    // Slot 100 accepts any target cell; other slots need an empty cell (0).
    if (this.attrs[4] != 100) {
        moved = (GameMap.getCell(this.pendingX, this.pendingY) == 0);
    }
    // On a cell of type 32, measure the free run to both sides and shift sideways
    if (!moved && GameMap.getCell(this.pendingX, this.pendingY) == 32) {
        final GameActor gameActor = this;
        final int[] array2 = { gameActor.attrs[8], gameActor.attrs[9] };
        final int n2 = gameActor.pendingX;
        final int n3 = gameActor.pendingY;
        int n4 = -1;
        int n5 = -1;
        // The scan axis is chosen by the facing in attrs[15], not by the direction argument. For
        // horizontal facings (0, 1) the scan runs along y from the blocked cell, and for vertical
        // facings along x. Each side stops at the first cell that is empty or has bit 0x40.
        switch (gameActor.attrs[15]) {
            case 0: {
                n4 = 3;
                n5 = 2;
                break;
            }
            case 1: {
                n4 = 2;
                n5 = 3;
                break;
            }
            case 2: {
                n4 = 0;
                n5 = 1;
                break;
            }
            case 3: {
                n4 = 1;
                n5 = 0;
                break;
            }
        }
        int n6 = 0;
        int n7 = 0;
        if (n4 == 3 || n4 == 2) {
            int n8 = 0;
            do {
                n6 += ((n4 == 2) ? -1 : 1);
                final int cell;
                if (((cell = GameMap.getCell(n2, n3 + n6)) & 0x40) != 0x0 || cell == 0) {
                    n8 = 1;
                }
            } while (n8 == 0);
            int n9 = 0;
            do {
                n7 += ((n4 == 2) ? 1 : -1);
                final int cell2;
                if (((cell2 = GameMap.getCell(n2, n3 + n7)) & 0x40) != 0x0 || cell2 == 0) {
                    n9 = 1;
                }
            } while (n9 == 0);
        }
        else if (n4 == 0 || n4 == 1) {
            int n9 = 0;
            do {
                n6 += ((n4 == 1) ? 1 : -1);
                final int cell3;
                if (((cell3 = GameMap.getCell(n2 + n6, n3)) & 0x40) != 0x0 || cell3 == 0) {
                    n9 = 1;
                }
            } while (n9 == 0);
            int n10 = 0;
            do {
                n7 += ((n4 == 1) ? -1 : 1);
                final int cell4;
                if (((cell4 = GameMap.getCell(n2 + n7, n3)) & 0x40) != 0x0 || cell4 == 0) {
                    n10 = 1;
                }
            } while (n10 == 0);
        }
        // The actor shifts toward the side with the shorter run; ties go to n5. Example: facing 0,
        // with a run of 3 downward and 1 upward, it moves up by combat[2].
        if (Math.abs(n6) >= Math.abs(n7)) {
            if (n5 == 0) {
                array2[0] -= gameActor.combat[2];
            }
            else if (n5 == 1) {
                array2[0] += gameActor.combat[2];
            }
            else if (n5 == 3) {
                array2[1] += gameActor.combat[2];
            }
            else if (n5 == 2) {
                array2[1] -= gameActor.combat[2];
            }
        }
        else if (n4 == 0) {
            array2[0] -= gameActor.combat[2];
        }
        else if (n4 == 1) {
            array2[0] += gameActor.combat[2];
        }
        else if (n4 == 3) {
            array2[1] += gameActor.combat[2];
        }
        else if (n4 == 2) {
            array2[1] -= gameActor.combat[2];
        }
        // Keeps the sideways target one unit inside the map edges.
        if (array2[0] <= 0) {
            array2[0] = 1;
        }
        else if (array2[0] >= GameMap.getWidth()) {
            array2[0] = GameMap.getWidth() - 1;
        }
        if (array2[1] <= 0) {
            array2[1] = 1;
        }
        else if (array2[1] >= GameMap.getHeight()) {
            array2[1] = GameMap.getHeight() - 1;
        }
        this.pendingX = (short)array2[0];
        this.pendingY = (short)array2[1];
        if (GameMap.getCell(this.pendingX, this.pendingY) == 0) {
            moved = true;
        }
    }
    // Any ActiveGuard can veto the target cell even when the map allows it.
    for (int i = 0; i < Game.actors.length; ++i) {
        final GameActor gameActor2;
        if ((gameActor2 = Game.actors[i]) != null && gameActor2 instanceof ActiveGuard && !((ActiveGuard)gameActor2).canPass(this, this.pendingX, this.pendingY)) {
            moved = false;
            break;
        }
    }
    if (!moved) {
        this.pendingX = this.attrs[8];
        this.pendingY = this.attrs[9];
    }
    else {
        this.setPosition(this.pendingX, this.pendingY);
    }
    if (oldX == this.pendingX && this.pendingY == oldY) {
        moved = false;
    }
    // The marker saved at the start is written back at wherever the actor ends up.
    GameMap.setLayerCell((byte)1, this.pendingX, this.pendingY, (byte)marker);
    return moved;
}

/**
 * 0 is -x, 1 is +x, 2 is -y and 3 is +y. A step that would reach or cross the map edge leaves
 * pending unchanged. Example: step 4 at x 4 does not move left.
 */
private final void stepDirection(final int direction) {
    final int step = this.combat[2];
    switch (direction) {
        case 0: {
            if (this.pendingX > step) {
                this.pendingX -= step;
                break;
            }
            break;
        }
        case 1: {
            if (this.pendingX < GameMap.getWidth() - step) {
                this.pendingX += step;
                break;
            }
            break;
        }
        case 2: {
            if (this.pendingY > step) {
                this.pendingY -= step;
                break;
            }
            break;
        }
        case 3: {
            if (this.pendingY < GameMap.getHeight() - step) {
                this.pendingY += step;
                break;
            }
            break;
        }
    }
}

/**
 * True when the other actor's position lies inside this actor's bounds box.
 */
public final boolean collidesWith(final GameActor gameActor) {
    final short[] bounds;
    return GameUtils.containsPoint(gameActor.attrs[8], gameActor.attrs[9], (bounds = this.getBounds())[0], bounds[1], bounds[2], bounds[3]);
}

/**
 * With no text, the amount is shown negated: damage 12 becomes "-12", which paint draws in the
 * damage style. New popups start at age 0.
 */
public final void addPopup(final int n, String string) {
    if (string == null) {
        string = String.valueOf(-n);
    }
    if (this.popups.size() > 0) {
        final int n2 = Integer.parseInt(((String[])this.popups.elementAt(this.popups.size() - 1))[1]);
    }
    this.popups.addElement(new String[] { string, String.valueOf(0) });
}

/**
 * Flag 128 is set before clamping and is not cleared here when HP rises again.
 */
public final void changeHp(final int delta) {
    this.combat[4] += delta;
    if (this.combat[4] <= 0) {
        this.setFlags(128);
    }
    this.clampStats();
}

public final void changeEnergy(final int n) {
    final int[] combat = this.combat;
    final byte n2 = 6;
    combat[n2] += n;
    this.clampStats();
}

/**
 * Keeps HP in 0..combat[5] and energy in 0..combat[7].
 */
public final void clampStats() {
    if (this.combat[4] < 0) {
        this.combat[4] = 0;
    }
    else if (this.combat[4] > this.combat[5]) {
        this.combat[4] = this.combat[5];
    }
    if (this.combat[6] < 0) {
        this.combat[6] = 0;
    }
    else if (this.combat[6] > this.combat[7]) {
        this.combat[6] = this.combat[7];
    }
}

/**
 * applyFrame sees the new attrs[3] and stateTime 0. A switch in progress triggers Game.restart for
 * the hero before anything changes.
 */
public void setState(final short n) {
    if (Game.switching && this instanceof Hero) {
        Game.restart();
    }
    this.prevAction = this.attrs[3];
    this.attrs[3] = n;
    this.stateTime = 0;
    this.stateChanged = true;
    this.applyFrame();
    if (n == 8 && this.canFlee) {
        this.bonusTimer = 50;
        Game.pauseTimer = 10L;
    }
    this.stateIndex = n;
    this.lastAction = this.prevAction;
}

/**
 * Ignored when attrs has no slot 15, the type has flag 16, the animation is missing or has fewer
 * than 3 rows, or the direction is unchanged. Only directions 0 and 1 change the mirrored facing.
 */
public final void setDirection(final short attrDir) {
    if (this.attrs.length <= 15 || this.hasTypeFlag(16)) {
        return;
    }
    final Animation animation;
    if ((animation = Game.anims[this.attrs[6]]) == null) {
        return;
    }
    if (animation.rowCount < 3) {
        return;
    }
    if (this.attrs[15] == attrDir) {
        return;
    }
    this.attrs[15] = attrDir;
    switch (attrDir) {
        case 0: {
        	facing = 0;
            break;
        }
        case 1: {
        	facing = 1;
            break;
        }
        default: {
            break;
        }
    }
    this.applyFrame();
}

/**
 * Called from setState and setDirection after attrs[3] or attrs[15] has changed.
 */
public abstract void applyFrame();

/**
 * Starting a new sequence releases a frame held by holdLastFrame and rewinds the cursor.
 */
public final void setAnimIndex(final short n) {
    if (this.hasFlag(1024)) {
        this.clearFlags(1024);
    }
    this.attrs[7] = n;
    this.frame[1] = 0;
    this.frame[0] = 0;
}

/**
 * Parks the cursor on the final tick of the last frame and sets flag 1024, so refreshFrame stops
 * advancing it. Example: 5 frames, the last with delay 3, gives frame 4, tick 2.
 */
public final void holdLastFrame(final boolean b) {
    final Animation animation;
    final int frameTotal = (animation = this.getAnimation()).getFrameTotal(this.attrs[7]);
    final short n2 = (short)(animation.getFrameDelay(this.attrs[7], frameTotal - 1) - 1);
    final short n3 = (short)(frameTotal - 1);
    this.frame[0] = n3;
    this.frame[1] = n2;
    this.setFlags(1024);
}

private Animation getAnimation() {
    Animation animation = null;
    try {
        final short n;
        if ((n = this.attrs[6]) < 0) {
            return null;
        }
        if ((animation = Game.anims[n]) != null) {
            return animation;
        }
    }
    catch (Exception ex) {
        ex.printStackTrace();
    }
    return animation;
}

/**
 * onRecover and onDie rely on this to wait until the sequence is back at its first tick.
 */
public final boolean isIdle() {
    return this.frame[0] == 0 && this.frame[1] == 0;
}

/**
 * While status 0 is active, the cursor advances only on ticks where that status's timer is odd, so
 * the animation runs at half speed, except in state 8.
 */
public final void refreshFrame() {
    if (this.hasFlag(1024)) {
        return;
    }
    if (this.statusActive[0] && (this.statusTimers[0] & 0x1) == 0x0 && this.attrs[3] != 8) {
        return;
    }
    final short n = this.attrs[6];
    final short n3;
    if (n >= 0 && (n3 = this.attrs[7]) >= 0) {
        final Animation animation;
        if ((animation = Game.anims[n]) == null) {
            return;
        }
        animation.advanceCursor(n3, this.frame);
    }
}

public final short directionTo(final GameActor gameActor) {
    return directionOf(gameActor.attrs[8] - this.attrs[8], gameActor.attrs[9] - this.attrs[9]);
}

public final short directionTo(final int n, final int n2) {
    return directionOf(n - this.attrs[8], n2 - this.attrs[9]);
}

public final byte getReverseDirection() {
    return oppositeDirection(this.attrs[15]);
}

/**
 * Angles use a 256-step circle, matching directionToAngle. 32..96 maps to 3 (+y), 97..160 to 0
 * (-x), 161..223 to 2 (-y), and the rest to 1 (+x).
 */
private static short directionOf(final int n, final int n2) {
    final int approxAngle = GameUtils.approxAngle(n, n2);
    if (32 <= approxAngle && approxAngle <= 96) {
        return 3;
    }
    if (96 < approxAngle && approxAngle <= 160) {
        return 0;
    }
    if (160 < approxAngle && approxAngle < 224) {
        return 2;
    }
    return 1;
}

public static final byte oppositeDirection(final int n) {
    switch (n) {
        case 0: {
            return 1;
        }
        case 1: {
            return 0;
        }
        case 2: {
            return 3;
        }
        case 3: {
            return 2;
        }
        default: {
            return -1;
        }
    }
}

/**
 * Inverse of directionOf: the centre angle of each direction on the 256-step circle.
 */
public static final short directionToAngle(final int n) {
    switch (n) {
        case 0: {
            return 128;
        }
        case 1: {
            return 0;
        }
        case 2: {
            return 192;
        }
        case 3: {
            return 64;
        }
        default: {
            return 0;
        }
    }
}

/**
 * Sixteen sectors 16 steps wide, centred on multiples of 16; sector 0 covers everything above 248
 * or at 8 and below. Example: 30 gives 2.
 */
public static final short toSector(final int n, final int n2) {
    if (8 < n && n <= 24) {
        return 1;
    }
    if (24 < n && n <= 40) {
        return 2;
    }
    if (40 < n && n <= 56) {
        return 3;
    }
    if (56 < n && n <= 72) {
        return 4;
    }
    if (72 < n && n <= 88) {
        return 5;
    }
    if (88 < n && n <= 104) {
        return 6;
    }
    if (104 < n && n <= 120) {
        return 7;
    }
    if (120 < n && n <= 136) {
        return 8;
    }
    if (136 < n && n <= 152) {
        return 9;
    }
    if (152 < n && n <= 168) {
        return 10;
    }
    if (168 < n && n <= 184) {
        return 11;
    }
    if (184 < n && n <= 200) {
        return 12;
    }
    if (200 < n && n <= 216) {
        return 13;
    }
    if (216 < n && n <= 232) {
        return 14;
    }
    if (232 < n && n <= 248) {
        return 15;
    }
    return 0;
}

/**
 * True on the first tick of a frame whose flags have bit 1.
 */
public final boolean isHitFrame() {
    final int flags = Game.anims[this.attrs[6]].getFlags(this.attrs[7], this.frame[0]);
    return (flags & 0x1) != 0x0 && this.frame[1] == 0;
}

public final boolean isFrameReady() {
    final boolean hasLayer = Game.anims[this.attrs[6]].hasLayer(this.attrs[7], this.frame[0]);
    return this.frame[1] == 0 && hasLayer;
}

/**
 * Takes box kind 2 of the current frame. When mirrored, and the box is not zero at both x edges,
 * it shifts both x edges by |x0 + x2|. Example: x0 5, x2 15 become 25 and 35. The box is then
 * moved to the actor's position.
 */
public final short[] getHitBox() {
    final short n = this.attrs[6];
    final short n2 = this.attrs[7];
    final short n3 = this.frame[0];
    final short n4 = this.attrs[8];
    final short n5 = this.attrs[9];
    final short n6 = n4;
    final Animation animation = Game.anims[n];
    short[] array;
    if ((((array = animation.getBoxes((byte)2, n2, n3))[0] != 0 || array[0] != array[2]) && (facing == 1))) {
        short n7;
        if ((n7 = (short)(array[0] + array[2])) < 0) {
            n7 = (short)(-n7);
        }
        final short[] array2 = array;
        final byte n8 = 0;
        array2[n8] += n7;
        final short[] array3 = array;
        final byte n9 = 2;
        array3[n9] += n7;
    }
    GameUtils.translateRect(array, n6, n5);
    return array;
}

/**
 * Box kind 1 of the current frame, moved to the actor's position.
 */
public final short[] getScreenBox() {
    final short[] boxes;
    GameUtils.translateRect(boxes = Game.anims[this.attrs[6]].getBoxes((byte)1, (short)this.attrs[7], this.frame[0]), this.attrs[8], this.attrs[9]);
    return boxes;
}

public final int getFrameTime() {
    final int frameTime;
    return frameTime = Game.anims[this.attrs[6]].getFrameTime(this.attrs[7], this.frame[0]);
}

public final int getFrameCount() {
    final int frameCount;
    return frameCount = Game.anims[this.attrs[6]].getFrameCount(this.attrs[7], this.frame[0]);
}

public final int getFrameValue() {
    final int frameValue;
    return frameValue = Game.anims[this.attrs[6]].getFrameValue(this.attrs[7], this.frame[0]);
}

/**
 * The frame value temporarily replaces combat[2] as the step size; facing (0 or 1) moves left or
 * right, and the old step is restored afterwards.
 */
public final void moveOneStep() {
    final short n;
    if ((n = (short)this.getFrameValue()) != 0) {
        final int[] combat = this.combat;
        final byte n2 = 2;
        final short n3 = (short)combat[n2];
        this.combat[n2] = n;
        this.moveAndAvoid(this.facing);
        this.combat[n2] = n3;
    }
}

/**
 * Pushes along lastAttackDir until moveAndAvoid reports no progress.
 */
public final void moveRepeatedly() {
    final short n;
    if ((n = (short)this.getFrameValue()) != 0) {
        final int[] combat = this.combat;
        final byte n2 = 2;
        final short n3 = (short)combat[n2];
        this.combat[n2] = n;
        while (this.moveAndAvoid(this.lastAttackDir)) {}
        this.combat[n2] = n3;
    }
}

public final void moveWithStep() {
    final short n;
    if ((n = (short)this.getFrameValue()) != 0) {
        final int[] combat = this.combat;
        final byte n2 = 2;
        final short n3 = (short)combat[n2];
        this.combat[n2] = n;
        this.moveAndAvoid(this.lastAttackDir);
        this.combat[n2] = n3;
    }
}

/**
 * Displaces by the frame value along angle, clamped 8 px inside the map. The move is dropped if
 * any ActiveGuard objects or the cell is not empty. Unlike moveAndAvoid, it does not try a
 * sideways step.
 */
public final void moveSliding() {
    final short n;
    if ((n = (short)this.getFrameValue()) == 0) {
        return;
    }
    final int sinScaled = GameUtils.sinScaled(n, this.angle);
    final int cosScaled = GameUtils.cosScaled(n, this.angle);
    final short oldX = this.pendingX = this.attrs[8];
    final short oldY = this.pendingY = this.attrs[9];
    final int layer = GameMap.getLayerCell((byte)1, oldX, oldY);
    GameMap.setLayerCell((byte)1, oldX, oldY, (byte)-1);
    this.pendingX += cosScaled;
    this.pendingY += sinScaled;
    if (this.pendingX <= 0) {
        this.pendingX = 8;
    }
    else if (this.pendingX >= GameMap.getWidth()) {
        this.pendingX = (short)(GameMap.getWidth() - 8);
    }
    if (this.pendingY <= 0) {
        this.pendingY = 8;
    }
    else if (this.pendingY >= GameMap.getHeight()) {
        this.pendingY = (short)(GameMap.getHeight() - 8);
    }
    boolean b = true;
    for (int i = 0; i < Game.actors.length; ++i) {
        final GameActor gameActor2;
        if ((gameActor2 = Game.actors[i]) != null && gameActor2 instanceof ActiveGuard && !((ActiveGuard)gameActor2).canPass(this, this.pendingX, this.pendingY)) {
            b = false;
            break;
        }
    }
    if (b && GameMap.getCell(this.pendingX, this.pendingY) == 0) {
        this.attrs[8] = this.pendingX;
        this.attrs[9] = this.pendingY;
    }
    GameMap.setLayerCell((byte)1, this.attrs[8], this.attrs[9], (byte)layer);
}

public final void setKnockback(final GameActor gameActor, final int n) {
    this.combo = (byte)n;
    this.updateAngle(gameActor.attrs[8], gameActor.attrs[9]);
}

/**
 * The angle points from (x, y) toward this actor, so moveSliding pushes away from the source.
 */
private void updateAngle(final int x, final int y) {
    this.angle = GameUtils.approxAngle(this.attrs[8] - x, this.attrs[9] - y);
}

/**
 * Enters walk state 4 with flag 64. With b set, flags 4, 8 and 512 are also set and activeMovers
 * is incremented; the walk's end undoes the count.
 */
public final void setDestination(final short destX, final short destY, final short destFlag, final boolean b) {
    this.destX = destX;
    this.destY = destY;
    this.destFlag = destFlag;
    this.stepCount = 0;
    this.setFlags(64);
    this.setState((short)4);
    if (b) {
        this.setFlags(4);
        this.setFlags(8);
        this.setFlags(512);
        ++GameActor.activeMovers;
    }
}

public final void moveTowardDest() {
    // The direction closes the x gap first and then y; at the target it defaults to 1.
    int n = 1;
    if (this.attrs[8] < this.destX) {
        n = 1;
    }
    else if (this.attrs[8] > this.destX) {
        n = 0;
    }
    else if (this.attrs[9] < this.destY) {
        n = 3;
    }
    else if (this.attrs[9] > this.destY) {
        n = 2;
    }
    if (n != this.attrs[15]) {
        this.setDirection((short)n);
    }
    final int n2 = this.attrs[15];
    final GameActor gameActor = this;
    final short oldX = gameActor.pendingX = gameActor.attrs[8];
    final short oldY = gameActor.pendingY = gameActor.attrs[9];
    final int layer = GameMap.getLayerCell((byte)1, oldX, oldY);
    GameMap.setLayerCell((byte)1, oldX, oldY, (byte)-1);
    gameActor.stepDirection(n2);
    // Clamps the step so it never passes the destination on the moving axis.
    switch (n2) {
        case 0: {
            if (gameActor.pendingX < gameActor.destX) {
                gameActor.pendingX = gameActor.destX;
                break;
            }
            break;
        }
        case 1: {
            if (gameActor.pendingX > gameActor.destX) {
                gameActor.pendingX = gameActor.destX;
                break;
            }
            break;
        }
        case 2: {
            if (gameActor.pendingY < gameActor.destY) {
                gameActor.pendingY = gameActor.destY;
                break;
            }
            break;
        }
        case 3: {
            if (gameActor.pendingY > gameActor.destY) {
                gameActor.pendingY = gameActor.destY;
                break;
            }
            break;
        }
    }
    // A blocked step counts toward the 4-step give-up limit and leaves the actor in place.
    if (GameMap.getCell(gameActor.pendingX, gameActor.pendingY) != 0) {
        ++gameActor.stepCount;
        gameActor.pendingX = gameActor.attrs[8];
        gameActor.pendingY = gameActor.attrs[9];
    }
    else {
        gameActor.attrs[8] = gameActor.pendingX;
        gameActor.attrs[9] = gameActor.pendingY;
    }
    GameMap.setLayerCell((byte)1, gameActor.pendingX, gameActor.pendingY, (byte)layer);
    // The walk ends on arrival or after 4 blocked steps. The actor then faces destFlag and, if it
    // was counted, leaves activeMovers.
    if (this.stepCount == 4 || (this.attrs[8] == this.destX && this.attrs[9] == this.destY)) {
        this.setState((short)0);
        this.setDirection(this.destFlag);
        this.clearFlags(64);
        if (this.hasFlag(512)) {
            this.clearFlags(512);
            --GameActor.activeMovers;
        }
    }
}
}
