/*
 * Runs a melee enemy as a state machine driven by attrs[3], on top of PathWalker. init copies the
 * tuning values it needs from attrs into combat, and update and the on* handlers then move it
 * between states. State 11 walks toward the hero and picks attacks, state 5 attacks, state 15
 * backs away and state 6 is hit recoil. Two fields carry data across calls: retreatPending is set
 * in update and consumed by onStand, and savedStep is written in onStand and restored when state
 * 15 ends. applyFrame maps the current state, variant and direction onto an animation row through
 * frameTable.
 */
import javax.microedition.lcdui.Graphics;

public final class Defender extends PathWalker {

    /**
     * Has one row per state from 0 to 15, indexed by attrs[3]. The column is variant * 4 +
     * direction. Only rows 5 and 6 have twelve entries, so only those states can use a variant
     * above 0.
     */
    private static short[][] frameTable = {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14},
        {18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26},
        {15, 15, 16, 17},
        {30, 30, 31, 32},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {3, 3, 4, 5},
        {27, 27, 28, 29},
        {33, 33, 34, 35},
        {40, 40, 42, 41}};
    /**
     * Holds combat[2] while state 15 overwrites it every tick with frame values. Written by
     * onStand when a retreat begins and copied back when the retreat animation ends.
     */
    private int savedStep = 4;
    /**
     * Set by update in state 11 and cleared by onStand. onStand checks it before anything else, so
     * a queued retreat wins over the counter and the blocking test.
     */
    private boolean retreatPending = false;

    /**
     * Allocates combat and fills chosen slots from attrs before super.init is called. combat[4]
     * and combat[5] both start from attrs[57].
     */
    public final void init() {
        combat = new int[47];
        combat[8] = attrs[33];
        combat[9] = attrs[34];
        combat[35] = attrs[28];
        combat[36] = attrs[27];
        combat[33] = attrs[26];
        combat[34] = attrs[25];
        combat[2] = attrs[22];
        combat[3] = attrs[23];
        combat[21] = attrs[24];
        combat[38] = attrs[35];
        combat[41] = attrs[36];
        combat[37] = attrs[37];
        combat[40] = attrs[39];
        combat[39] = attrs[40];
        combat[12] = attrs[45];
        combat[18] = attrs[46];
        combat[13] = attrs[47];
        combat[19] = attrs[48];
        combat[14] = attrs[49];
        combat[20] = attrs[50];
        combat[5] = combat[4] = attrs[57];
        combat[10] = attrs[58];
        combat[24] = attrs[56];
        combat[23] = attrs[51];
        combat[25] = attrs[52];
        combat[44] = attrs[31];
        combat[42] = attrs[30];
        combat[43] = attrs[32];
        combat[45] = attrs[29];
        combat[46] = attrs[59];
        super.init();
    }

    /**
     * Example: in state 5 with kind 2 facing direction 1, the index is (2 << 2) + 1 = 9, which
     * gives frameTable[5][9] = 12. In any state other than 5 or 6, variant stays 0 and only the
     * direction picks the column.
     */
    public final void applyFrame() {
        byte variant = 0;
        switch (attrs[3]) {
            case 5: {
                variant = kind;
                break;
            }
            case 6: {
                variant = combo;
                break;
            }
        }
        super.setAnimIndex(frameTable[attrs[3]][(variant << 2) + attrs[15]]);
    }

    public final boolean update() {
        // Forces state 8 once combat[4] is zero or below, before the base class runs. The attrs[3]
        // check stops state 8 from being re-entered every tick.
        if (combat[4] <= 0 && attrs[3] != 8) {
            setState((short) 8);
        }
        // A true result from the base update means it handled this tick, so the states below are
        // skipped.
        if (super.update()) {
            return true;
        }
        Defender self;
        switch (attrs[3]) {
            case 11: {
                self = this;
                self.stateTime++;
                // Turns to face the hero on the first tick, and again whenever isIdle() holds, but
                // only while flinchTimer is zero. Reloading flinchTimer from combat[41] limits how
                // often this happens.
                if ((self.stateTime == 1 || self.isIdle()) && self.flinchTimer == 0) {
                    self.setDirection(self.directionTo(Game.hero));
                    self.flinchTimer = (byte) self.combat[41];
                }
                boolean moved = self.moveAndAvoid(self.attrs[15]);
                // Leaves the approach once the hero is off the isBlocking line or the move fails.
                // counter = 15 makes onStand wait 15 calls before it tests again.
                if (!self.isBlocking() || !moved) {
                    self.counter = 15;
                    self.setState((short) 0);
                }
                // An attack is chosen only when the isSelectable test passes and cooldown is zero.
                // kind becomes the variant that applyFrame uses for state 5 frames.
                if (self.isSelectable() && self.cooldown == 0) {
                    if (self.combat[46] > 0) {
                        if (GameUtils.chance(50)) {
                            self.kind = 1;
                        } else {
                            self.kind = 0;
                        }
                    } else if (GameUtils.chance(self.combat[37])) {
                        if (self.isIdle()) {
                            self.kind = 2;
                            self.setState((short) 5);
                        }
                    } else if (GameUtils.chance(50)) {
                        self.kind = 1;
                    } else {
                        self.kind = 0;
                    }
                    self.setState((short) 5);
                } else {
                    GameActor actor = self;
                    // Fires only when no attack was chosen. It runs a second line test with
                    // combat[44] and combat[42] and then a chance(combat[43]) roll.
                    if (GameUtils.lineHitTest(GameActor.directionToAngle(self.attrs[15]),
                            actor.attrs[8], actor.attrs[9],
                            actor.combat[44], actor.combat[42],
                            Game.hero.attrs[8], Game.hero.attrs[9])
                            && GameUtils.chance(self.combat[43])) {
                        // The retreat does not start here. onStand picks up retreatPending, saves
                        // combat[2] and turns away from the hero.
                        self.retreatPending = true;
                        self.setState((short) 0);
                    } else if (self.isBlocking() && self.cooldown == 0
                            && self.combat[46] > 0
                            && GameUtils.chance(self.combat[37])
                            && self.isIdle()) {
                        self.kind = 2;
                        self.setState((short) 5);
                    }
                }
                return true;
            }
            case 15: {
                self = this;
                Animation anim = Game.anims[self.attrs[6]];
                // While retreating, the step size follows the animation frame. The original step
                // is restored from savedStep when the animation ends.
                short animRow = frameTable[self.attrs[3]][self.attrs[15]];
                // The current frame's value replaces the step size, so moveAndAvoid covers a
                // different distance on each frame of the retreat.
                self.combat[2] = anim.getFrameValue(animRow, self.frame[0]);
                self.moveAndAvoid(self.attrs[15]);
                if (self.isIdle()) {
                    self.combat[2] = self.savedStep;
                    // The retreat ran away from the hero, so reversing here turns the actor back
                    // toward the hero's side.
                    self.attrs[15] = self.getReverseDirection();
                    self.setState((short) 0);
                }
                // Unlike the other states handled here, state 15 falls through to return false.
                break;
            }
            case 12: {
                return true;
            }
            // When states 13 and 14 each finish their animation they hand on in turn: 13 goes to
            // 14, and 14 goes back to 0. onPain enters state 13 after a combo 2 recoil.
            case 13: {
                self = this;
                if (self.isIdle()) {
                    self.setState((short) 14);
                }
                return true;
            }
            case 14: {
                self = this;
                if (self.isIdle()) {
                    self.setState((short) 0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in priority order: a pending retreat, then the counter countdown, then the isBlocking
     * test (which leads to approach state 11), then state 1.
     */
    public final void onStand() {
        if (retreatPending) {
            retreatPending = false;
            savedStep = combat[2];
            attrs[15] = GameActor.oppositeDirection(directionTo(Game.hero));
            setState((short) 15);
        } else if (counter > 0) {
            counter--;
        } else if (isBlocking()) {
            setState((short) 11);
        } else {
            setState((short) 1);
        }
    }

    /**
     * If the move fails, the actor reverses and is set to stand for 10 calls. The later checks can
     * still override that state in the same call.
     */
    public final void onStart() {
        if (!moveAndAvoid(attrs[15])) {
            setDirection(getReverseDirection());
            counter = 10;
            setState((short) 0);
        }
        if (isBlocking()) {
            setState((short) 11);
        } else if (isIdle()) {
            // Picks one of the four directions at random when the walk animation ends without the
            // hero in line.
            setDirection((short) GameUtils.randomBelow(4));
            counter = 10;
            setState((short) 0);
        }
    }

    public final void onCast() {
        if (!stateChanged && getFrameCount() > 0) {
            frame[1] += getFrameCount();
        }
        if (isFrameReady()) {
            moveOneStep();
            if (isHitFrame()) {
                GameActor self;
                boolean hit = false;
                self = this;
                // Every enemy is tested, so a single swing can land on several of them.
                // stateChanged records whether any tryHit succeeded.
                for (int i = 0; i < Game.enemies.length; i++) {
                    if (GameUtils.rectsIntersect(self.getHitBox(),
                            Game.enemies[i].getScreenBox())
                            && Game.enemies[i].tryHit(self)) {
                        hit = true;
                    }
                }
                stateChanged = hit;
                // Variant 2 with combat[46] equal to 1 also fires a projectile from the hit box
                // corner toward enemies[0]. The angle is reduced to one of 16 sectors to pick the
                // action. spawn returns null and fires nothing if the pool is full.
                if (kind == 2 && combat[46] == 1) {
                    short[] hb = getHitBox();
                    int angle;
                    short dir = GameActor.toSector(angle = GameUtils.approxAngle(
                            Game.enemies[0].attrs[8] - hb[0],
                            Game.enemies[0].attrs[9] - 18 - hb[1]), 16);
                    Projectile.spawn(null, 5,
                            attrs[6], dir + 47, 39,
                            hb[0], hb[1],
                            0,
                            0, angle,
                            13,
                            combat[8],
                            this, false);
                }
            }
        }
        if (isIdle()) {
            // Sets the cooldown that state 11 waits on before it picks another attack.
            cooldown = (short) combat[38];
            setState((short) 0);
        }
        super.onCast();
    }

    /**
     * Pushes the actor backwards by a distance taken from the current animation frame. A popup
     * text is shown on the first tick only.
     */
    public final void onRecover() {
        stateTime++;
        if (stateTime == 1) {
            addPopup(-1, "\u9632\u5fa1");
        }
        // Borrows combat[2] as the step size for a single move, then puts it back so that later
        // movement is unchanged.
        short stepBackup = (short) combat[2];
        combat[2] = Game.anims[attrs[6]].getFrameValue(attrs[7], frame[0]);
        moveAndAvoid(getReverseDirection());
        combat[2] = stepBackup;
        if (isIdle()) {
            // When the animation ends, a chance(combat[40]) roll turns the recovery into a variant
            // 0 attack.
            if (GameUtils.chance(combat[40])) {
                kind = 0;
                setState((short) 5);
            } else {
                setState((short) 0);
            }
        }
    }

    /**
     * combo picks the movement: 0 steps, while 1 and 2 slide. Combo 2 can also end early, but only
     * on the row's last frame, with frame[1] above 20, and on a 1-in-100 roll.
     */
    public final void onPain() {
        boolean done = false;
        stateTime++;
        switch (combo) {
            case 0: {
                moveWithStep();
                break;
            }
            case 1: {
                moveSliding();
                break;
            }
            case 2: {
                moveSliding();
                if (frame[0] + 1 >= Game.anims[attrs[6]].rowFrameCounts[attrs[7]]
                        && frame[1] > 20
                        && GameUtils.rollChance(1, 100)) {
                    done = true;
                }
                break;
            }
        }
        // The stateTime > 1 guard stops the recoil from ending on its first tick. combo is reset
        // so the next hit starts from variant 0.
        if (done || stateTime > 1 && isIdle()) {
            if (combo == 2) {
                setState((short) 13);
            } else {
                setState((short) 0);
            }
            combo = 0;
        }
    }

    public final void onDie() {
        if (isIdle() && !needsRedraw) {
            // Each drop rolls chance(attrs[41]) on its own, so zero to three items can appear.
            // Type 2 needs attrs[44] above 0, while the other two accept 0.
            if (GameUtils.chance(attrs[41]) && attrs[43] >= 0) {
                ItemDrop.spawn((byte) 0, attrs[43]);
            }
            if (GameUtils.chance(attrs[41]) && attrs[42] >= 0) {
                ItemDrop.spawn((byte) 1, attrs[42]);
            }
            if (GameUtils.chance(attrs[41]) && attrs[44] > 0) {
                ItemDrop.spawn((byte) 2, attrs[44]);
            }
        }
        // Runs on every call, not only when the animation ends, and writes -1 into layer 1 at the
        // actor's position.
        GameMap.setLayerCell((byte) 1,
                attrs[8],
                attrs[9],
                (byte) -1);
        super.onDie();
    }

    /**
     * Tests whether the hero lies on the line cast along the facing angle, using combat[33] and
     * combat[34]. update and onStand use it to enter or leave state 11.
     */
    public final boolean isBlocking() {
        return GameUtils.lineHitTest(GameActor.directionToAngle(attrs[15]),
                attrs[8],
                attrs[9],
                combat[33],
                combat[34],
                Game.hero.attrs[8],
                Game.hero.attrs[9]);
    }

    /**
     * Works like isBlocking but uses combat[35] and combat[36]. update uses it to decide when to
     * attack.
     */
    public final boolean isSelectable() {
        return GameUtils.lineHitTest(GameActor.directionToAngle(attrs[15]),
                attrs[8],
                attrs[9],
                combat[35],
                combat[36],
                Game.hero.attrs[8],
                Game.hero.attrs[9]);
    }

    public final boolean tryHit(GameActor attacker) {
        // Without flag 16 the actor cannot be hit at all. States 7 and 2, and state 6 while
        // recoverTimer runs, also refuse the hit.
        if (!hasFlag(16)) {
            return false;
        }
        if (attrs[3] == 7
                || attrs[3] == 2
                || attrs[3] == 6 && recoverTimer > 0) {
            return false;
        }
        int dodgeChance;
        // The dodge chance depends on where the hero is, not the attacker. With combat[39] = 50,
        // it is 50 if the actor faces the hero, 16 if the hero is behind, and 2 * 16 = 32 from the
        // sides.
        if (directionTo(Game.hero) == attrs[15]) {
            dodgeChance = combat[39];
        } else {
            if (getReverseDirection() == directionTo(Game.hero)) {
                dodgeChance = combat[39] / 3;
            } else {
                dodgeChance = 2 * (combat[39] / 3);
            }
        }
        // statusActive[2] cancels any dodge. A successful dodge enters state 7 and reports no hit.
        if (GameUtils.chance(dodgeChance)
                && !statusActive[2]) {
            setDirection(directionTo(attacker));
            setState((short) 7);
            return false;
        } else {
            // A retreating actor turns around before the base class applies the hit.
            if (attrs[3] == 15) {
                attrs[15] = (short) getReverseDirection();
            }
            return super.tryHit(attacker);
        }
    }

    /**
     * Uses the same immunity and dodge rules as tryHit, but skips the flag 16 check and does not
     * turn toward the source.
     */
    public final boolean tryAttack(Projectile proj) {
        if (attrs[3] == 7
                || attrs[3] == 2
                || attrs[3] == 6 && recoverTimer > 0) {
            return false;
        }
        int dodgeChance;
        if (directionTo(Game.hero) == attrs[15]) {
            dodgeChance = combat[39];
        } else {
            if (getReverseDirection() == directionTo(Game.hero)) {
                dodgeChance = combat[39] / 3;
            } else {
                dodgeChance = 2 * (combat[39] / 3);
            }
        }
        if (GameUtils.chance(dodgeChance)
                && !statusActive[2]) {
            setState((short) 7);
            return false;
        } else {
            return super.tryAttack(proj);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }
}
