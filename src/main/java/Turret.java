public final class Turret extends GameActor {

    /**
     * Rows are indexed by state and columns by direction. An empty row means applyFrame throws if
     * it is used in that state.
     */
    private static short[][] idleFrames = {{0, 0, 0, 0}, new short[0], {0, 0, 0, 0}, {0, 0, 0, 0}, new short[0], new short[0], new short[0], new short[0], {3, 3, 3, 3}};
    private static short[][] alertFrames = {{0, 0, 0, 0}, {1, 1, 1, 1}, {3, 3, 3, 3}, new short[0], new short[0], new short[0], new short[0], new short[0], {2, 2, 2, 2}};
    private int mode = 1; // selects the frame table and the behaviour

    public Turret(int subIndex /* unused */) {
    }

    // init — allocate the combat table
    public final void init() {
        combat = new int[26];
    }

    // applyFrame — select frame based on current mode and direction
    public final void applyFrame() {
        switch (mode) {
            case 0:
                super.setAnimIndex(idleFrames[attrs[3]][attrs[15]]);
                return;
            case 1:
                super.setAnimIndex(alertFrames[attrs[3]][attrs[15]]);
                return;
            default:
                return;
        }
    }

    // onStand — mode 0: react to the key while touching the hero; mode 1: react to the hero inside the box
    public final void onStand() {
        if (mode == 0) {
            if (!collidesWith(Game.hero)) {
                return;
            }
            // Acts only while key 16384 is down and attrs[23] <= 0. The keys are cleared so the
            // press is not handled twice.
            if (Input.isKeyDown(16384) && attrs[23] <= 0) {
                Input.reset();
                setState((short) 8);
                setSlot((short) 50);
                return;
            }
            return;
        }
        if (mode == 1) {
            short[] box;
            short bx = (box = getScreenBox())[0];
            short by = box[1];
            GameActor hero = Game.hero;
            int hx = hero.getX();
            int hy = hero.getY();
            short bx2 = box[2];
            short by2 = box[3];
            // Triggers when the hero is inside the box in state 1, or in state 9 when the hero is
            // a Hero.
            if (GameUtils.containsPoint(hx, hy, bx, by, bx2, by2)) {
                if (hero.attrs[3] == 1) {
                    setState((short) 1);
                    return;
                } else if (hero instanceof Hero && hero.attrs[3] == 9) {
                    setState((short) 1);
                    return;
                }
            }
            return;
        }
    }

    // onStart — return to state 0 when the animation ends
    public final void onStart() {
        if (mode == 1 && isIdle()) {
            setState((short) 0);
        }
    }

    // onDie — drop items, then switch to state 2
    public final void onDie() {
        stateTime++;
        // In mode 1, drops roll on each ready frame of the death animation. In other modes, they
        // roll when the animation ends.
        if (isIdle() && mode != 1 || mode == 1 && isFrameReady()) {
            if (GameUtils.chance(attrs[19]) && attrs[21] >= 0) {
                ItemDrop.spawn((byte) 0, attrs[21]);
            }
            if (GameUtils.chance(attrs[19]) && attrs[20] >= 0) {
                ItemDrop.spawn((byte) 1, attrs[20]);
            }
            if (GameUtils.chance(attrs[19]) && attrs[22] > 0) {
                ItemDrop.spawn((byte) 2, attrs[22]);
            }
        }
        if (mode == 0) {
            setState((short) 2);
            return;
        }
        if (isIdle()) {
            setState((short) 2);
            if (attrs[24] == 0) {
                setSlot((short) 0);
            } else {
                setSlot((short) 50);
            }
        }
        // Flag 128 is cleared only after the death animation ends, which allows hits again.
        if (isIdle()) {
            clearFlags(128);
        }
    }

    // tryHit — a hit switches to state 8 unless in mode 0 or already in state 2 or 8
    public final boolean tryHit(GameActor attacker) {
        if (attrs[3] == 2) {
            return false;
        }
        if (mode == 0) {
            return false;
        }
        if (attrs[3] == 8) {
            return false;
        }
        setState((short) 8);
        // Flag 128 blocks further hits while in state 8.
        setFlags(128);
        return true;
    }
}
