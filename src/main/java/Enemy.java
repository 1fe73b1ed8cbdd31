/**
 * Drives an actor that runs a teleport-and-cast loop on top of PathWalker. update advances
 * stateTime and, when the base update does not consume the tick, steps the loop keyed on attrs[3].
 * States 11 and 12 wait for the animation to end. State 13 waits combat[37] ticks and then jumps
 * to another actor's position, alternating several ordinary jumps with one jump to a fixed actor
 * that sets kind to 1. kind then selects the state-5 frame column in applyFrame and whether onCast
 * fires one aimed shot or a ring. init fills combat from attrs before the first state change.
 */
public final class Enemy extends PathWalker {
    private static short[][] ANIM_FRAMES = new short[][]{{0}, new short[0], {5}, new short[0], new short[0], {3, 4}, {6}, new short[0], {7}, {0}, {0}, {2}, {1}, {11}};

    public final void applyFrame() {
        byte column = 0;
        switch(this.attrs[3]) {
        case 5:
            // Case 5 falls through into default, so every state applies a frame and only state 5
            // uses kind as its column; that row holds two entries, one for kind 0 and one for kind
            // 1.
            column = this.kind;
        default:
            super.setAnimIndex(ANIM_FRAMES[this.attrs[3]][column]);
        }
    }

    public final void setState(short state) {
        super.setState(state);
    }

    public final boolean update() {
        ++this.stateTime;
        if (super.update()) {
            return true;
        } else {
            switch(this.attrs[3]) {
            case 11:
                if (this.isIdle()) {
                    super.setState((short) 13);
                    this.stateTime = 0;
                }
                break;
            case 12:
                if (this.isIdle()) {
                    super.setState((short) 0);
                }
                break;
            case 13:
                if (this.stateTime >= this.combat[37]) {
                    GameActor target;
                    // combat[40] counts ordinary jumps. Once it reaches a random threshold from
                    // randomRange(4, 6), the next jump goes to the actor in combat[36] with kind 1
                    // and the count restarts. Otherwise the target is one of the actors in
                    // combat[32] to combat[35].
                    if (this.combat[40] >= GameUtils.randomRange(4, 6)) {
                        target = Game.getActor(this.combat[36]);
                        this.kind = 1;
                        this.combat[40] = 0;
                    } else {
                        target = Game.getActor(this.combat[GameUtils.randomRange(32, 35)]);
                        this.combat[40]++;
                        this.kind = 0;
                    }

                    if (target != null) {
                        this.setPosition(target.attrs[8], target.attrs[9]);
                        super.setState((short) 12);
                    } else {
                        // The state stays 13 and stateTime stays past the threshold, so a new
                        // target is picked on the next tick.
                        System.out.println("张角关联的点没有激活！！！！！！！！");
                    }
                }
            }

            return true;
        }
    }

    public final void onStand() {
        if (this.isIdle()) {
            super.setState((short) 5);
        }

    }

    public final void onCast() {
        if (this.isFrameReady()) {
            short[] hitBox = this.getHitBox();
            if (this.kind == 0) {
                int angle = GameUtils.approxAngle(Game.actors[0].attrs[8] - hitBox[0], Game.actors[0].attrs[9] - hitBox[1]);
                Projectile.spawn(null, 5, this.attrs[6], 9, 10, hitBox[0], hitBox[1], 0, 0, angle, 13, this.combat[8], this, false);
            } else {
                // ring of eight shots
                for(int i = 0; i < 8; ++i) {
                    // Angles 0, 32, ... 224 are spaced 32 apart.
                    Projectile.spawn(null, 5, this.attrs[6], 8, 10, hitBox[0], hitBox[1], 0, 0, i * 32, 11, this.combat[8], this, false);
                }
            }
        }

        if (this.isIdle()) {
            super.setState((short) 2);
        }

    }

    public final void onRun() {
        if (this.isIdle()) {
            super.setState((short) 11);
        }

    }

    public final void onPain() {
        if (this.isIdle()) {
            super.setState((short) 11);
        }

    }

    public final void onDie() {
        super.onDie();
    }

    public final void init() {
        this.combat = new int[41];
        this.combat[4] = this.combat[5] = this.attrs[29];
        this.combat[8] = this.attrs[22];
        this.combat[9] = this.attrs[23];
        this.combat[32] = this.attrs[31];
        this.combat[33] = this.attrs[32];
        this.combat[34] = this.attrs[33];
        this.combat[35] = this.attrs[34];
        this.combat[36] = this.attrs[38];
        this.combat[37] = this.attrs[35];
        this.combat[38] = this.attrs[36];
        this.combat[39] = this.attrs[37];
        this.combat[10] = this.attrs[30];
        super.setState((short) 0);
        super.init();
        this.attrs[15] = 0;
    }
}
