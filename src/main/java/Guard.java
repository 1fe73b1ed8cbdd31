/*
 * Drives an actor that watches three zones around itself for actor 0, strikes with its hit box,
 * and works with two actors whose ids are in combat[36] and combat[37]. After a cooldown, onRun
 * scans the zones and starts an attack (state 5 or 13, with kind recording the zone). On a
 * combat[35] chance it enters state 14 instead, and finishing that state places and activates the
 * HeroActor in combat[37]. setState mirrors each accepted state onto the Guard partner in
 * combat[36], and onDie releases both.
 */
import javax.microedition.lcdui.Graphics;

public final class Guard extends PathWalker {
    /**
     * Shared scratch rectangle, written as {left, top, right, bottom} for each zone test in onRun;
     * it carries nothing between calls.
     */
    private static short[] sightRect = new short[4];
    /**
     * Frame per state; state 5 has three entries, indexed by kind 0, 1 and 2, one per zone found
     * in onRun.
     */
    private static short[][] FRAME_TABLE = new short[][]{{0}, new short[0], {0}, new short[0], new short[0], {1, 2, 6}, {13}, new short[0], {12}, {0}, {0}, {4}, {8}, {3}, {9}, {10}, {11}};

    public final boolean update() {
        short[] hitBox;
        if ((hitBox = this.getHitBox())[0] != hitBox[2]) {
            this.strikeOverlapping();
        }

        // 15 to 18 is the range setState passes to a partner's setAnimIndex; while attrs[7] is in
        // it, the tick ends before the base update and the state switch, and setState ignores
        // requests.
        if (this.attrs[7] >= 15 && this.attrs[7] <= 18) {
            return true;
        } else if (super.update()) {
            return true;
        } else {
            switch(this.attrs[3]) {
            case 11:
                if (this.isIdle()) {
                    this.setState((short)5);
                }
                break;
            case 12:
                if (this.isIdle()) {
                    this.setState((short)2);
                    // Holds off the next zone scan in onRun for 15 calls.
                    this.counter = 15;
                }
                break;
            case 13:
                if (this.isIdle()) {
                    this.setState((short)11);
                }
                break;
            case 14:
                if (this.isIdle()) {
                    this.setState((short)15);
                    HeroActor linked;
                    // The linked actor records actor 0's position in originX and groundY and is
                    // placed at that x but at the view's Y. It takes this actor's combat[4], [5],
                    // [8] and [9], and is activated with runTicks cleared.
                    if ((linked = (HeroActor)Game.getActor(this.combat[37])) != null) {
                        linked.originX = Game.actors[0].attrs[8];
                        linked.groundY = Game.actors[0].attrs[9];
                        linked.setPosition(linked.originX, (short)Camera.getViewY());
                        linked.setState((short)2);
                        linked.combat[4] = this.combat[4];
                        linked.combat[9] = this.combat[9];
                        linked.combat[8] = this.combat[8];
                        linked.combat[5] = this.combat[5];
                        linked.active = true;
                        linked.runTicks = 0;
                    }
                }
                break;
            case 15:
                break;
            case 16:
                if (this.isIdle()) {
                    this.setState((short)2);
                }
                break;
            default:
                return true;
            }

            return true;
        }
    }

    public final void onPain() {
        this.setState((short)2);
    }

    public final void onDie() {
        super.onDie();
        Guard partner;
        if ((partner = (Guard)Game.getActor(this.combat[36])) != null) {
            partner.setAnimIndex((short)15);
        }

        HeroActor linked;
        if ((linked = (HeroActor)Game.getActor(this.combat[37])) != null) {
            linked.setState((short)2);
            linked.active = false;
        }

    }

    public final void onStand() {
        this.setState((short)2);
    }

    public final void onRun() {
        if (this.counter > 0) {
            --this.counter;
        } else {
            short playerX = Game.actors[0].attrs[8];
            short playerY = Game.actors[0].attrs[9];
            short selfX = this.attrs[8];
            short selfY = this.attrs[9];
            // zone 0: above-left, zone 1: above-right, zone 2: below
            sightRect[0] = (short)(selfX - this.combat[33]);
            sightRect[1] = (short)(selfY - 120);
            sightRect[2] = selfX;
            sightRect[3] = selfY;
            int zone;
            if (GameUtils.containsPoint(playerX, playerY, sightRect)) {
                zone = 0;
            } else {
                sightRect[0] = selfX;
                sightRect[1] = (short)(selfY - 120);
                sightRect[2] = (short)(selfX + this.combat[33]);
                sightRect[3] = selfY;
                if (GameUtils.containsPoint(playerX, playerY, sightRect)) {
                    zone = 1;
                } else {
                    sightRect[0] = (short)(selfX - 100);
                    sightRect[1] = selfY;
                    sightRect[2] = (short)(selfX + 100);
                    // Zone 2 spans 100 to either side and combat[32] downward. Example with self
                    // at (200, 300), combat[33] 80 and combat[32] 60: zone 0 is (120, 180)-(200,
                    // 300), zone 1 is (200, 180)-(280, 300) and zone 2 is (100, 300)-(300, 360). A
                    // point lying in two zones takes the first zone tested.
                    sightRect[3] = (short)(selfY + this.combat[32]);
                    zone = GameUtils.containsPoint(playerX, playerY, sightRect) ? 2 : -1;
                }
            }

            // Any zone hit may instead start summon state 14 on a combat[35] chance. With no zone,
            // counter stays 0, so the scan repeats on the next call.
            if (zone >= 0 && GameUtils.chance(this.combat[35])) {
                this.setState((short)14);
                return;
            }

            switch(zone) {
            case 0:
                this.kind = 0;
                this.setState((short)5);
                break;
            case 1:
                this.kind = 1;
                this.setState((short)5);
                break;
            case 2:
                this.kind = 2;
                this.setState((short)13);
            }
        }

    }

    public final void onCast() {
        // stateChanged here records whether a strike landed; until one does, frame[1] is advanced
        // by the frame count on each call.
        if (!this.stateChanged && this.getFrameCount() > 0) {
            this.frame[1] += this.getFrameCount();
        }

        if (this.isFrameReady()) {
            this.moveOneStep();
            if (this.isHitFrame()) {
                this.stateChanged = this.strikeOverlapping();
            }
        }

        if (this.isIdle()) {
            this.setState((short)12);
        }

    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        super.paint(g, offsetX, offsetY);
        if (this.stats != null) {
            Animation animation;
            (animation = Game.anims[this.attrs[6]]).advanceCursor((short)13, this.scratch);
            // The overlay is drawn at the centre of the stats rectangle: stats (100, 40, 140, 80)
            // draws at (120, 60) minus the view. stats is cleared once the cursor in scratch
            // returns to 0, 0.
            animation.drawSprites(g, 13, this.scratch[0], (this.stats[0] + this.stats[2]) / 2 - Camera.getViewX(), (this.stats[1] + this.stats[3]) / 2 - Camera.getViewY(), false);
            if (this.scratch[0] == 0 && this.scratch[1] == 0) {
                this.stats = null;
            }
        }

    }

    private boolean strikeOverlapping() {
        int hit = 0;

        boolean result;
        // Every actor, including this one, is tested. Each overlapping actor gets tryHit, and the
        // result is true if any of them accepted.
        for(int i = 0; i < Game.actors.length; ++i) {
            if (GameUtils.rectsIntersect(this.getHitBox(), Game.actors[i].getScreenBox()) && Game.actors[i].tryHit(this)) {
                hit = 1;
            }
        }

        if (hit == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final void setState(short state) {
        if (this.attrs[7] < 15 || this.attrs[7] > 18) {
            if (state == 6) {
                return;
            }

            super.setState(state);
            GameActor partner;
            if ((partner = (Guard)Game.getActor(this.combat[36])) != null) {
                partner.setPosition(this.attrs[8], this.attrs[9]);
                // stateIndex is read after super.setState, so the partner follows the new state:
                // animation 16, 17 or 18 for kind 0, 1 or 2 in state 5, otherwise 15.
                if (this.stateIndex == 5) {
                    if (this.kind == 0) {
                        partner.setAnimIndex((short)16);
                    } else if (this.kind == 1) {
                        partner.setAnimIndex((short)17);
                    } else if (this.kind == 2) {
                        partner.setAnimIndex((short)18);
                    }
                } else {
                    partner.setAnimIndex((short)15);
                }
            }
        }

    }

    public final void applyFrame() {
        byte column = 0;
        switch(this.attrs[3]) {
        case 5:
            column = this.kind;
        default:
            super.setAnimIndex(FRAME_TABLE[this.attrs[3]][column]);
        }
    }

    public final void init() {
        this.combat = new int[38];
        this.combat[4] = this.combat[5] = this.attrs[32];
        this.combat[8] = this.attrs[24];
        this.combat[9] = this.attrs[25];
        this.combat[32] = this.attrs[22];
        this.combat[33] = this.attrs[23];
        this.combat[34] = this.attrs[26];
        this.combat[35] = this.attrs[27];
        this.combat[36] = this.attrs[34];
        this.combat[37] = this.attrs[35];
        this.combat[10] = this.attrs[33];
        this.setState((short)2);
        super.init();
        this.attrs[15] = 0;
    }
}
