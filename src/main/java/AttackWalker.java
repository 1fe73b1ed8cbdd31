/**
 * An actor that follows a route and shoots a fan of three projectiles. onStand counts down a
 * cooldown. After that it either enters state 5, when lineHitTest along its facing with combat[34]
 * and combat[35] reaches the hero, or turns toward the hero. onCast advances the animation, fires
 * on the hit frame and returns to state 0 when idle. Frames come from animTable by state and
 * facing.
 */
public final class AttackWalker extends PathWalker {

	private static short[][] animTable = { { 0, 0, 1, 2 }, { 0, 0, 0, 0 },
			{ 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 0, 0, 0, 0 }, { 3, 3, 4, 5 },
			{ 6, 6, 7, 8 }, { 0, 0, 0, 0 }, { 9, 9, 10, 11 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, };

	public final void init() {
		// combat is allocated before super.init, because that method writes slots 26 to 31 without
		// allocating.
		combat = new int[39];
		combat[8] = attrs[29];
		combat[9] = attrs[30];
		combat[34] = attrs[28];
		combat[35] = attrs[27];
		combat[32] = attrs[26];
		combat[33] = attrs[25];
		combat[3] = attrs[23];
		combat[21] = attrs[24];
		combat[37] = attrs[32];
		combat[36] = attrs[33];
		combat[4] = attrs[34];
		combat[5] = combat[4];
		combat[10] = attrs[35];
		combat[38] = attrs[31];
		super.init();
	}

	public final void applyFrame() {
		super.setAnimIndex(animTable[attrs[3]][attrs[15]]);
	}

	public final void onDie() {
		if (isIdle() && !needsRedraw) {
			needsRedraw = true;
			holdLastFrame(true);
		}
	}

	public final void onPain() {
		stateTime++;
		if (stateTime > 1 && isIdle()) {
			setState((short) 0);
			combo = 0;
		}
	}

	public final void onStand() {
		if (counter > 0) {
			counter--;
			return;
		}
		if (isSelectable()) {
			// combat[38] is the cooldown, counted in onStand calls, before the next shot.
			counter = (short) combat[38];
			setState((short) 5);
			return;
		}
		setDirection(directionTo(Game.hero));
	}

	public final void onCast() {
		// The frame advances on every call except the first one after a state change.
		if (!stateChanged && getFrameCount() > 0) {
			frame[1] += getFrameCount();
		}
		if (isFrameReady()) {
			moveOneStep();
			if (isHitFrame()) {
				short[] aim = getHitBox();
				short angle = GameActor.directionToAngle(attrs[15]);
				// Fan of three shots, one sector apart
				for (int offset = -1; offset <= 1; offset++) {
					int candidate;
					// Wraps by 256, so -16 becomes 240.
					if ((candidate = angle + offset * 16) < 0) {
						candidate += 256;
					}
					if (candidate > 255) {
						candidate -= 256;
					}
					short sector = GameActor.toSector(candidate, 16);
					Projectile.spawn(null,
							5, attrs[6],
							13 + sector, 12, aim[0], aim[1], 0, 0,
							candidate, 8, combat[8], this, false);
				}
			}
		}
		if (isIdle()) {
			setState((short) 0);
		}
	}

	public final boolean isSelectable() {
		return GameUtils.lineHitTest(GameActor.directionToAngle(attrs[15]),
				attrs[8], attrs[9], combat[34], combat[35],
				Game.hero.attrs[8], Game.hero.attrs[9]);
	}
}
