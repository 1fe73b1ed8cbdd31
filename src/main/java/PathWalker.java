/**
 * Base for actors that wait for a start condition and then walk a route from RouteTable. init
 * stores the settings and parks the actor in state 10, where update calls checkTrigger each tick;
 * other actors call it too. Once triggered, startPath aims the actor at the next tile of the
 * current offset pattern. update then moves it there in state 9, advancing step, repeat and
 * segment until the route ends and state 0 resumes. onDie wakes the walkers waiting on this actor.
 */
public abstract class PathWalker extends GameActor {

	/**
	 * Countdown before the trigger fires, set by conditions 1 and 4.
	 */
	private short delayTicks;
	private boolean triggered;
	/**
	 * Route cursor, allocated once: 0 segment, 1 segment count, 2 repeats left, 3 step in the
	 * pattern, 4 pattern index, 5 and 6 tile-centre origin, 7 and 8 per-tick velocity, 9 finished,
	 * 10 saved attrs[7], 11 segment animation.
	 */
	private short[] pathState;

	// Evaluates the start condition selected by combat[26] and starts the route once it is met
	public final void checkTrigger() {
		if (triggered) {
			return;
		}
		// While a delay runs, conditions are not rechecked; the trigger fires on the call that
		// reaches zero.
		if (delayTicks > 0) {
			delayTicks--;
			if (delayTicks <= 0) {
				triggered = true;
			}
		}
		else switch (combat[26]) {
		case 0:
			triggered = true;
			break;
		case 1:
			GameActor other;
			if ((other = Game.getActor(combat[28])) == null
					|| Game.kinds[other.attrs[0]] != 98
					|| other.attrs[3] != 1) {
				break;
			}
			if (combat[27] > 0) {
				delayTicks = (short)combat[27];
				break;
			}
			triggered = true;
			break;
		case 2:
			if (GameUtils.rectsIntersect(Camera.getViewport(), getBounds())) {
				triggered = true;
			}
			break;
		case 3:
			if ((other = Game.getActor(combat[28])) == null || other.needsRedraw || other.hasFlag(256)) {
				triggered = true;
			}
			break;
		case 4:
			// Example: combat[27] = 3 gives 40 ticks.
			delayTicks = (short) (combat[27] * 1000 / 75);
			break;
		case 5:
			if (Game.eventFlags[combat[27]] >= 0) {
				triggered = true;
			}
			break;
		case 6:
			// Condition 6 never starts the route.
			triggered = false;
			break;
		}
		if (!triggered) {
			return;
		}
		PathWalker owner = null;
		triggered = false;
		owner = this;
		owner.setFlags(16);
		owner.setFlags(8);
		// A negative route index means no route, so the actor goes straight to state 0.
		if (owner.combat[31] >= 0) {
			int routeIndex = owner.combat[31];
			if (owner.pathState == null) {
				owner.pathState = new short[12];
			}
			// Patterns are walked from step 1, here and on every repeat, so their first offset
			// pair is never a target.
			owner.startPath(routeIndex, 0, 1);
			// Column 1 of a segment entry is its repeat count, column 0 its pattern index and
			// column 2 its animation.
			owner.pathState[2] = RouteTable.routes[routeIndex][
					owner.pathState[0]][1];
			owner.pathState[9] = 0;
			owner.pathState[10] = owner.attrs[7];
			owner.setState((short) 9);
			return;
		}
		owner.setState((short) 0);
	}

	public void init() {
		// The subclass must allocate combat first, with at least 32 entries. attrs[15], the
		// facing, is then replaced by attrs[21].
		combat[26] = attrs[15];
		combat[27] = attrs[16];
		combat[28] = attrs[17];
		combat[29] = attrs[18];
		combat[30] = attrs[19];
		combat[31] = attrs[20];
		attrs[15] = attrs[21];
		setState((short) 10);
		if (combat[30] > 0) {
			super.setAnimIndex((short) combat[30]);
		}
	}

	public boolean update() {
		boolean handled;
		if ((handled = super.update())) {
			return handled;
		}
		switch (attrs[3]) {
		case 9:
			PathWalker owner;
			if ((owner = this).pathState != null) {
				if (owner.attrs[7] != owner.pathState[11]) {
					owner.setAnimIndex(owner.pathState[11]);
				}
				short[] delta = RouteTable.offsets[owner.pathState[4]];
				int moved = 0;
				int cx = owner.pathState[5] + delta[owner.pathState[3] << 1];
				int cy = owner.pathState[6] + delta[(owner.pathState[3] << 1) + 1];
				int tileX = cx / GameMap.getTileWidth();
				int tileY = cy / GameMap.getTileHeight();
				short ox = owner.attrs[8];
				short oy = owner.attrs[9];
				// The layer 1 cell moves with the actor: it is cleared at the old spot and written
				// back at the new spot, or at the old one if the move was blocked.
				int oldTile = GameMap.getLayerCell((byte)1, ox, oy);
				GameMap.setLayerCell((byte)1, ox, oy, (byte)-1);
				owner.attrs[8] = (short)(owner.attrs[8] + owner.pathState[7]);
				owner.attrs[9] = (short)(owner.attrs[9] + owner.pathState[8]);
				// A non-zero map cell blocks the move, and the actor stays put this tick.
				if (GameMap.getCell(owner.attrs[8], owner.attrs[9]) != 0) {
					owner.attrs[8] = ox;
					owner.attrs[9] = oy;
				}
				GameMap.setLayerCell((byte)1, owner.attrs[8], owner.attrs[9], (byte)oldTile);
				int newTileX = owner.attrs[8] / GameMap.getTileWidth();
				int newTileY = owner.attrs[9] / GameMap.getTileHeight();
				// Reaching the target tile, not its exact centre, counts as arrival.
				if (newTileX == tileX && newTileY == tileY) {
					moved = 1;
				}
				if (moved != 0) {
					// Example: an offsets row of 6 values holds 3 steps, so steps 1 and 2 are
					// walked before the repeat count drops.
					int stepCount = RouteTable.offsets[owner.pathState[4]].length >> 1;
					if (owner.pathState[3] + 1 >= stepCount) {
						if (--owner.pathState[2] <= 0) {
							if (owner.pathState[0] + 1 >= owner.pathState[1]) {
								owner.pathState[9] = 1;
							} else {
								owner.startPath(owner.combat[31], owner.pathState[0] + 1, 1);
								owner.pathState[2] = RouteTable.routes[owner.combat[31]][owner.pathState[0]][1];
							}
						} else {
							// A repeat re-centres on the current tile, so each pass continues from
							// where the last one ended.
							owner.startPath(owner.combat[31], owner.pathState[0], 1);
						}
					} else {
						owner.startPath(owner.combat[31], owner.pathState[0], owner.pathState[3] + 1);
					}
				}
				if (owner.pathState[9] == 1 && owner.isIdle()) {
					// -1 makes any later trigger go straight to state 0 instead of restarting the
					// route.
					owner.combat[31] = -1;
					owner.setState((short) 0);
				}
			}
			return true;
		case 10:
			checkTrigger();
			return true;
		}
		return handled;
	}

	private void startPath(int route, int segment, int column) {
		this.pathState[1] = (short) (RouteTable.routes[route].length);
		this.pathState[0] = (short) segment;
		this.pathState[4] = RouteTable.routes[route][this.pathState[0]][0];
		this.pathState[3] = (short) column;
		// Example: attrs[8] = 37 with 16-pixel tiles gives origin 37/16*16+8 = 40.
		this.pathState[5] = (short)(attrs[8] / GameMap.getTileWidth() * GameMap
				.getTileWidth() + GameMap.getTileWidth() / 2);
		this.pathState[6] = (short)(attrs[9] / GameMap.getTileHeight() * GameMap
				.getTileHeight() + GameMap.getTileHeight() / 2);
		int nextX = this.pathState[5]
				+ RouteTable.offsets[this.pathState[4]][this.pathState[3] << 1];
		int nextY = this.pathState[6]
				+ RouteTable.offsets[this.pathState[4]][(this.pathState[3] << 1) + 1];
		short dir;
		if ((dir = directionTo(nextX, nextY)) != attrs[15]) {
			setDirection(dir);
		}
		int centerX = nextX / GameMap.getTileWidth() * GameMap.getTileWidth()
				+ GameMap.getTileWidth() / 2;
		int centerY = nextY / GameMap.getTileHeight() * GameMap.getTileHeight()
				+ GameMap.getTileHeight() / 2;
		int angle = GameUtils.approxAngle(centerX - attrs[8],
				-(centerY - attrs[9]));
		// The velocity has length combat[2] and points at the target tile's centre.
		this.pathState[7] = (short) GameUtils.cosScaled(combat[2], angle);
		this.pathState[8] = (short) (-GameUtils.sinScaled(combat[2], angle));
		this.pathState[11] = RouteTable.routes[combat[31]][this.pathState[0]][2];
	}

	public void onDie() {
		// Runs once, because needsRedraw marks the death as handled.
		if (isIdle() && !needsRedraw) {
			needsRedraw = true;
			Game.pauseTimer = 0;
			for (int i = 0; i < Game.actors.length; i++) {
				PathWalker walker;
				if (Game.actors[i] == null
						|| !(Game.actors[i] instanceof PathWalker)) {
					continue;
				}
				// Wakes the walkers with start condition 3 that watch this id, which now see it as
				// gone.
				if ((walker = (PathWalker) Game.actors[i]).combat[26] != 3
						|| walker.combat[28] != attrs[1]) {
					continue;
				}
				walker.checkTrigger();
			}
			// Lets the active guard recheck conditions 1 and 2 against the dead actor.
			if (ActiveGuard.active != null) {
				ActiveGuard.active.onStart();
			}
		}
		super.onDie();
	}
}
