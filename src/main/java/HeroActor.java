/*
 * Hero actor whose behaviour follows the GameActor state code in attrs[3]. init moves three attrs
 * into combat: slot 28 is an actor id looked up through Game.getActor, and slots 26 and 27 are
 * tick limits. Once active, onRun counts ticks up to combat[26] and then starts a fall (state 9);
 * onStand counts up to combat[27] and then starts a rise (state 11). update moves the hero in
 * those states by an accelerating speed: a fall lands at groundY and settles to 0, and a rise past
 * the view top returns to state 2 and signals the linked Guard. onPain and onDie copy combat slots
 * 4 and 5 to that Guard.
 */
import javax.microedition.lcdui.Graphics;

public final class HeroActor extends GameActor {

    /**
     * Indexed by attrs[3]; applyFrame reads element 0, so the empty rows throw if their state is
     * current.
     */
    private static short[][] stateTable = new short[][]{new short[]{3},
        new short[]{},
        new short[]{0},
        new short[]{},
        new short[]{},
        new short[]{},
        new short[]{4},
        new short[]{},
        new short[]{5},
        new short[]{1},
        new short[]{2},
        new short[]{5},
        new short[]{0}};
    /**
     * Two-element output of Animation.advanceCursor; paint uses element 0 as the x offset.
     */
    private short[] drawPos;
    short originX, groundY;
    int runTicks;
    boolean active = false;
    private int idleTimer;
    
    private byte[] motionFrame;
    private short speedStep;

    {
        motionFrame = new byte[4];
        drawPos = new short[2];
    }

    public final void applyFrame() {
        super.setAnimIndex(stateTable[attrs[3]][0]);
    }

    /**
     * Must run after attrs is filled, since it copies attrs 15 to 17 before clearing attrs[15].
     */
    public final void init() {
        combat = new int[29];
        combat[28] = attrs[15];
        combat[26] = attrs[16];
        combat[27] = attrs[17];
        super.setState((short) 2);
        active = false;
        attrs[15] = 0;
    }

    public final boolean update() {
        short[] hitBox;
        // Hit testing runs only when the hit box has nonzero width, that is when left and right
        // differ, and checks every actor in Game.actors.
        if ((hitBox = getHitBox())[0] != hitBox[2]) {
            HeroActor me = this;
            boolean hit = false;
            for (int i = 0; i < Game.actors.length; i++) {
                if (GameUtils.rectsIntersect(me.getHitBox(), Game.actors[i].getScreenBox())) {
                    if (Game.actors[i].tryHit(me)) {
                        hit = true;
                    }
                }
            }
        }
        // When the base update reports true, the state-specific movement below is skipped for this
        // tick.
        if (super.update()) {
            return true;
        }
        switch (attrs[3]) {
            case 8:
                onDie();
                break;
            case 9://空中
                HeroActor me = this;
                // motionFrame[3] acts as the per-tick acceleration added to speedStep; the fall stops
                // at groundY and the state switches to 10.
                me.speedStep += me.motionFrame[3];
                me.setPosition(me.attrs[8], (short) (me.attrs[9] + me.speedStep));
                if (me.attrs[9] >= me.groundY) {
                    me.attrs[9] = me.groundY;
                    me.setState((short) 10);

                }
                return true;
            case 10:
                me = this;
                if (me.isIdle()) {
                    me.setState((short) 0);
                    me.idleTimer = 0;
                }
                return true;
            case 11:
                me = this;
                me.speedStep += me.motionFrame[3];
                me.setPosition(me.attrs[8], (short) (me.attrs[9] + me.speedStep));
                // The rise ends once the hero's y reaches the camera's view top.
                if(me.attrs[9]<=(short)Camera.getViewY()){
                    me.setState((short) 2);
                    me.active=false;
                    // combat[28] must refer to a Guard or be absent, since the result is cast
                    // before the null check.
                    Guard guard=(Guard) Game.getActor(me.combat[28]);
                    if(guard!=null)guard.setState((short) 16);
                }
                break;
        }
        return false;
    }

    public final void paint(Graphics g, int offX, int offY) {
        super.paint(g, offX, offY);
        // While falling or rising, sprite 6 is also drawn at groundY in screen coordinates.
        if (attrs[3] == 9 || attrs[3] == 11) {
            Animation anim;
            anim = Game.anims[attrs[6]];
            anim.advanceCursor((short) 6, drawPos);
            anim.drawSprites(g, 6, drawPos[0], offX, groundY - Camera.getViewY(), false);
        }
    }

    public final void setState(short s) {
        super.setState(s);
    }

    public final void onRun() {
        if (!active) {
            return;
        }
        // Post-increment: with combat[26] equal to 3, the fall starts on the fourth active call.
        // runTicks is not reset here.
        if (runTicks++ >= combat[26]) {
            //落下
            super.setState((short) 9);
            // Frame attrs[7] sets the motion: element 1 is the starting speed and element 3 the
            // per-tick acceleration used by update.
            motionFrame = Game.anims[attrs[6]].getFrame(attrs[7]);
            speedStep = motionFrame[1];
        }

    }

    public final void onStand() {
        // Same counting as onRun but against combat[27], and it starts the rise instead of the
        // fall.
        if (idleTimer++ >= combat[27]) {
            super.setState((short) 11);
            motionFrame = Game.anims[attrs[6]].getFrame(attrs[7]);
            speedStep = motionFrame[1];
        }
    }

    public final void onDie() {
        super.onDie();
        if (isIdle()) {
            Guard guard=(Guard) Game.getActor(combat[28]);
            // stateChanged is cleared here, so the Guard is sent to state 8 at most once until the
            // flag is set again.
            if (guard != null&&stateChanged) {
                stateChanged=false;
                guard.combo=0;
                guard.setState((short) 8);
                guard.combat[4]=combat[4];
                guard.combat[5]=combat[5];
            }
        }
    }

    /**
     * Keeps the Guard's combat slots 4 and 5 in step with the hero's, then returns to state 0 once
     * idle.
     */
    public final void onPain() {
        GameActor guard=(Guard) Game.getActor(combat[28]);
        if(guard!=null){
            guard.combat[4]=combat[4];
            guard.combat[5]=combat[5];
        }
        if (isIdle()) {
            super.setState((short) 0);
        }
    }
}
