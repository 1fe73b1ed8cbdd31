/**
 * An actor with step 6 that picks its animation from a one-row table, only in state 0.
 */
public final class IdleBehavior extends GameActor {

	private static short[][] moveTable = { { 0, 1, 2, 2 }, };

	public final void onStand() {
	}

	public final void init() {
		combat = new int[3];
		combat[2] = 6;
	}

	public final void applyFrame() {
		switch (attrs[3]) {
		case 0:
			super.setAnimIndex(moveTable[attrs[3]][attrs[15]]);
			break;
		}
	}
}
