/*
 * Makes an actor into a zone that keeps the hero inside a rectangle until a release condition
 * holds. onStand activates the guard when no other guard is active and the hero overlaps it. On
 * activation it raises an entry event flag, copies the guard's edges into its box and calls
 * checkTrigger on every PathWalker. onStart then runs the release test on each call; on release it
 * raises the exit flags, restores the default box and clears the static active guard. canPass
 * reads the box to stop actors stepping out of it.
 */
import javax.microedition.lcdui.Graphics;

public final class ActiveGuard extends GameActor {

	/**
	 * Edge selectors read by captureBounds: entry 0 is left, 1 right, 2 top and 3 bottom. A value
	 * of 1 takes the guard's own edge; any other value takes the default edge.
	 */
	private byte[] flags = new byte[4];

	private short[] bounds = new short[4];

	/**
	 * Default box shared by all guards; resetBounds always puts its corner at 0,0.
	 */
	private static short[] defaultBounds = new short[4];

	/**
	 * The guard currently holding the hero; while it is null, onStand of any guard can activate.
	 */
	public static ActiveGuard active;

	/**
	 * Ids (attrs[1]) of the actors watched by release condition 2; -1 marks a free slot.
	 */
	private short[] slots;

	/**
	 * Calls of onStart since init, used as the clock for release condition 4.
	 */
	private int frameCount;

	public final void init() {
		// Slots 26 to 33 hold the settings: 26 is the state after release, 27 the release
		// condition, 28 its parameter, 29 the actor for condition 1, 30 the entry flag, 31 and 33
		// the exit flags, and 32 the passage mode.
		combat = new int[34];
		combat[26] = attrs[15];
		combat[27] = attrs[16];
		combat[28] = attrs[17];
		combat[29] = attrs[18];
		combat[30] = attrs[19];
		combat[31] = attrs[20];
		combat[32] = attrs[21];
		combat[33] = attrs[26];
		flags[0] = (byte) attrs[24];
		flags[1] = (byte) attrs[25];
		flags[2] = (byte) attrs[22];
		flags[3] = (byte) attrs[23];
		// The slot array survives a re-init and is only cleared, so watched ids never carry over.
		if (slots == null) {
			slots = new short[10];
		}
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
		frameCount = 0;
	}

	/**
	 * Makes guard the active one and builds this guard's box. Example: flags {1,0,1,0}, rect
	 * {32,48,96,112} and default {0,0,320,240} give {32,48,320,240}. A null guard clears active
	 * and copies the default box.
	 */
	private void captureBounds(ActiveGuard guard) {
		if (guard != active) {
			active = guard;
		}
		short[] rect;
		byte[] flagBytes;
		if (active == null) {
			rect = defaultBounds;
			flagBytes = new byte[] { 1, 1, 1, 1 };
		} else {
			rect = guard.getBounds();
			flagBytes = guard.flags;
		}
		short left = (flagBytes[0] == 1) ? rect[0] : defaultBounds[0];
		short top = (flagBytes[2] == 1) ? rect[1] : defaultBounds[1];
		short right = (flagBytes[1] == 1) ? rect[2] : defaultBounds[2];
		short bottom = (flagBytes[3] == 1) ? rect[3] : defaultBounds[3];
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = right;
		bounds[3] = bottom;
	}

	public static void resetBounds(int x, int y, int width, int height) {
		defaultBounds[0] = 0;
		defaultBounds[1] = 0;
		defaultBounds[2] = (short)width;
		defaultBounds[3] = (short)height;
	}

	/**
	 * Stores the actor's id in the first free slot. Returns false when the id is already stored or
	 * all ten slots are taken, so a duplicate never fills two slots.
	 */
	public final boolean addWatched(GameActor actor) {
		int slot = -1;
		for (int index = 0; index < slots.length; index++) {
			if (slots[index] == -1 && slot == -1) {
				slot = index;
			}
			if (slots[index] != -1 && slots[index] == actor.attrs[1]) {
				slot = -1;
				break;
			}
		}
		if (slot == -1) {
			return false;
		}
		slots[slot] = actor.attrs[1];
		return true;
	}

	public final void applyFrame() {
	}

	public final boolean update() {
		if (super.update()) {
			return true;
		}
		return false;
	}

	/**
	 * Only one guard is active at a time, so a guard the hero overlaps while another is active
	 * stays idle.
	 */
	public final void onStand() {
		if (active == null && collidesWith(Game.hero)) {
			ActiveGuard self = this;
			if (combat[30] >= 0) {
				Game.eventFlags[self.combat[30]] = 1;
			}
			self.captureBounds(self);
			self.setState((short) 1);
			// Runs after setState(1), so a walker whose start condition checks this actor for
			// state 1 sees the new state.
			for (int i = 0; i < Game.actors.length; i++) {
				if (Game.actors[i] instanceof PathWalker) {
					((PathWalker) Game.actors[i]).checkTrigger();
				}
			}
		}
	}

	// Checks the release condition selected by combat[27]
	public final void onStart() {
		frameCount++;
		// done starts at 1 when the hero has left; conditions 1, 3 and 4 can only add to that.
		int done = 0;
		if (!collidesWith(Game.hero)) {
			done = 1;
		}
		switch (combat[27]) {
		case 1:
			if (combat[29] < 0) {
				done = 1;
				break;
			}
			GameActor other;
			if ((other = Game.getActor(combat[29])) == null
					|| other.hasFlag(256) || other.needsRedraw) {
				done = 1;
			}
			break;
		case 2:
			// heroLeft keeps the hero test. With no live watched id, the guard releases even while
			// the hero is inside.
			int heroLeft = done;
			done = 1;
			for (int index = 0; index < slots.length; index++) {
				// An id that no longer resolves to an actor counts as gone, as in condition 1; a live
				// one holds the guard only while the hero is still inside.
				if (slots[index] != -1
						&& (other = Game.getActor(slots[index])) != null && !other.needsRedraw) {
					done = heroLeft;
					break;
				}
			}
			break;
		case 3:
			// Consumes the flag, so one raise releases the guard once.
			if (combat[28] >= 0 && Game.eventFlags[combat[28]] > 0) {
				done = 1;
				Game.eventFlags[combat[28]] = 0;
			}
			break;
		case 4:
			// Example: with combat[28] = 3 the guard releases on the 39th call.
			if (frameCount / 13 >= combat[28]) {
				done = 1;
			}
			break;
		}
		if (done != 0) {
			ActiveGuard self = this;
			if (self.combat[31] >= 0) {
				Game.eventFlags[self.combat[31]] = 1;
			}
			if (self.combat[33] >= 0) {
				Game.eventFlags[self.combat[33]] = 1;
			}
			// Clears active and restores the default box before the state change.
			self.captureBounds((ActiveGuard) null);
			// Any other combat[26] value leaves the state as it was.
			if (self.combat[26] == 0) {
				self.setState((short) 2);
				return;
			}
			if (self.combat[26] == 1) {
				self.setState((short) 8);
			}
		}
	}

	/**
	 * Returns false to block a move. Only an actor inside the box that is stepping out of it can
	 * be blocked; actors already outside are never held.
	 */
	public final boolean canPass(GameActor actor, int x, int y) {
		if (combat[32] == 4) {
			return true;
		}
		if (GameUtils.containsPoint(actor.attrs[8], actor.attrs[9], bounds[0],
				bounds[1], bounds[2], bounds[3])) {
			int nextX = actor.attrs[8];
			int nextY = actor.attrs[9];
			// combat[2] is the actor's step; facings 0 to 3 move left, right, up and down.
			int step = actor.combat[2];
			switch (actor.attrs[15]) {
			case 0:
				nextX -= step;
				break;
			case 1:
				nextX += step;
				break;
			case 2:
				nextY -= step;
				break;
			case 3:
				nextY += step;
				break;
			}
			// x and y hold -1 when unset; otherwise the supplied point replaces the facing-based
			// step.
			if (x != -1) {
				nextX = x;
			}
			if (y != -1) {
				nextY = y;
			}
			if (!GameUtils.containsPoint(nextX, nextY, bounds[0], bounds[1],
					bounds[2], bounds[3])) {
				// The hero is always stopped at the edge. For other actors, mode 3 blocks all, and
				// modes 1 and 2 block only PathWalkers linked to this guard's id.
				if (actor instanceof Hero) {
					return false;
				}
				if (combat[32] == 0) {
					if (actor instanceof Hero) {
						return false;
					}
				} else {
					if (combat[32] == 3) {
						return false;
					}
					if (combat[32] == 1) {
						if (actor instanceof PathWalker
								&& actor.combat[29] == attrs[1]) {
							return false;
						}
					} else {
						if (combat[32] == 2 && actor instanceof PathWalker
								&& actor.combat[26] == 1
								&& actor.combat[28] == attrs[1]) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	public static void clearActive() {
		active = null;
	}

	public final void onDie() {
		if (combat[26] == 1) {
			for (int i = 0; i < Game.actors.length; i++) {
				GameActor actor;
				if ((actor = Game.actors[i]) == null
						|| !(actor instanceof PathWalker)) {
					continue;
				}
				ActiveGuard self = this;
				self.getBounds();
			}
		}
		// A dead guard must not stay active, or no other guard could activate.
		if (active == this) {
			active = null;
		}
		super.onDie();
	}

	public final void onRun() {
		// Returning to state 0 lets onStand activate the guard again.
		if (!collidesWith(Game.hero)) {
			setState((short) 0);
		}
	}

	public final void paint(Graphics g, int x, int y) {
	}
}
