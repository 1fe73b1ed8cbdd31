/**
 * Drives the view and also acts as a zone actor that confines it. Static state holds one 320 by
 * 240 view. updateCamera either eases the view toward a focus actor, clamped into targetRect, or
 * runs a scripted pan started by panTo. setViewPosition clamps the view to the map and refreshes
 * the shared viewport array. A Camera instance locks the view when the focus actor walks into it:
 * follow builds targetRect from its bounds, and onStart or onRun release it back to viewRect,
 * raising event flags on entry and exit. setup must run before resetViewport, follow or
 * setViewPosition, because it allocates their arrays.
 */
public final class Camera extends GameActor {

	private static short camX;

	private static short camY;

	private static short viewWidth;

	private static short viewHeight;

	/**
	 * Fallback rectangle used when no zone is locked; resetViewport puts its corner at 0,0.
	 */
	private static short[] viewRect;

	/**
	 * Updated in place by setViewPosition, so holders of getViewport see each move.
	 */
	public static short[] viewport;

	/**
	 * Replaced by each follow call. The follow branch of updateCamera reads it, so follow must
	 * have run before a focus target is updated.
	 */
	private static short[] targetRect;

	private static GameActor focusTarget;

	private static Camera lockOwner;

	/**
	 * Pixels per call when easing; it is overwritten with the pan speed when a pan ends.
	 */
	private static int moveSpeed = 10;

	private static boolean moving;

	/**
	 * Pan destination as a view corner; -1 when no pan runs.
	 */
	private static short panViewX = -1;

	private static short panViewY = -1;

	/**
	 * View position at the previous pan step; an unchanged position ends the pan as stuck.
	 */
	private static short lastX = -1;

	private static short lastY = -1;

	private static short travelSpeed = 0;

	private static GameActor moveOwner;

	/**
	 * The view always starts at 0,0 with size 320 by 240 and no locked zone.
	 */
	public static void setup(short left, short top, short right, short bottom) {
		camX = 0;
		camY = 0;
		viewWidth = 320;
		viewHeight = 240;
		viewport = new short[4];
		viewport[0] = camX;
		viewport[1] = camY;
		viewport[2] = (short)(camX + viewWidth);
		viewport[3] = (short)(camY + viewHeight);
		viewRect = new short[4];
		lockOwner = null;
	}

	public static void resetViewport(int x, int y, int width, int height) {
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = (short) width;
		viewRect[3] = (short) height;
	}

	/**
	 * Example: zone rect {100,50,400,300}, margins combat[28] = 16 and combat[29] = 8, and all
	 * flags 1 give {84,42,416,308}. A null target yields viewRect with no margins.
	 */
	public static void follow(Camera target, boolean snap) {
		lockOwner = target;
		short[] rect;
		byte[] flags;
		if (target == null) {
			rect = viewRect;
			flags = new byte[] { 1, 1, 1, 1 };
		} else {
			rect = lockOwner.getBounds();
			flags = lockOwner.viewFlags;
		}
		short left = (flags[0] == 1) ? rect[0] : viewRect[0];
		short top = (flags[2] == 1) ? rect[1] : viewRect[1];
		short right = (flags[1] == 1) ? rect[2] : viewRect[2];
		short bottom = (flags[3] == 1) ? rect[3] : viewRect[3];
		if (lockOwner != null) {
			left = (short)(left - lockOwner.combat[28]);
			top = (short)(top - lockOwner.combat[29]);
			right = (short)(right + lockOwner.combat[28]);
			bottom = (short)(bottom + lockOwner.combat[29]);
		}
		short[] tmpRect = { left, top, right, bottom };
		targetRect = tmpRect;
		if (snap) {
			updateCamera(true);
		}
	}

	public static void panTo(GameActor owner, short destX, short destY,
			short speed) {
		moving = true;
		moveOwner = owner;
		// 160 and 120 are half the view, so the destination ends up centred.
		panViewX = (short)(destX - 160);
		panViewY = (short)(destY - 120);
		// -1 never equals a clamped view position, so the first step cannot count as stuck.
		lastX = -1;
		lastY = -1;
		travelSpeed = speed;
	}

	/**
	 * Returns true once the view sits on its goal; with no focus target and no pan it returns true
	 * at once.
	 */
	public static boolean updateCamera(boolean snap) {
		int curX;
		int curY;
		// Follow the focus target, clamped to the target rectangle
		if (focusTarget != null && !moving) {
			curX = camX;
			curY = camY;
			int targetX;
			targetX = curX;
			int targetY;
			targetY = curY;
			short focusX = 0;
			short focusY = 0;
			if (focusTarget != null) {
				focusX = focusTarget.attrs[8];
				focusY = focusTarget.attrs[9];
			}
			if (focusTarget != null) {
				switch (focusTarget.attrs[15]) {
				case 0:
					// viewWidth / 10 * 5 is 160, half the width, so every facing centres the
					// target; any other facing keeps the current position.
					targetX = focusX - viewWidth / 10 * 5;
					targetY = focusY - viewHeight / 2;
					break;
				case 1:
					targetX = focusX - viewWidth / 10 * 5;
					targetY = focusY - viewHeight / 2;
					break;
				case 2:
					targetY = focusY - viewHeight / 10 * 5;
					targetX = focusX - viewWidth / 2;
					break;
				case 3:
					targetY = focusY - viewHeight / 10 * 5;
					targetX = focusX - viewWidth / 2;
					break;
				}
			}
			short rectLeft = targetRect[0];
			short rectTop = targetRect[1];
			int rectW = targetRect[2] - targetRect[0];
			int rectH = targetRect[3] - targetRect[1];
			// A rect narrower than the view centres on it: a rect from 0 to 200 gives 100 - 160 =
			// -60, which setViewPosition clamps to 0.
			if (rectW <= viewWidth) {
				targetX = rectLeft + rectW / 2 - viewWidth / 2;
			} else {
				// Otherwise the goal is clamped so the view stays inside the rect.
				if (targetX < rectLeft) {
					targetX = rectLeft;
				} else {
					if (targetX + viewWidth > rectLeft + rectW) {
						targetX = rectLeft + rectW - viewWidth;
					}
				}
			}
			if (rectH <= viewHeight) {
				targetY = rectTop + rectH / 2 - viewHeight / 2;
			} else {
				if (targetY < rectTop) {
					targetY = rectTop;
				} else {
					if (targetY + viewHeight > rectTop + rectH) {
						targetY = rectTop + rectH - viewHeight;
					}
				}
			}
			if (!snap) {
				// Moves at most moveSpeed per axis per call and never past the goal.
				if (curX > targetX) {
					curX -= moveSpeed;
					if (curX < targetX) {
						curX = targetX;
					}
				} else {
					if (curX < targetX) {
						curX += moveSpeed;
						if (curX > targetX) {
							curX = targetX;
						}
					}
				}
				if (curY > targetY) {
					curY -= moveSpeed;
					if (curY < targetY) {
						curY = targetY;
					}
				} else {
					if (curY < targetY) {
						curY += moveSpeed;
						if (curY > targetY) {
							curY = targetY;
						}
					}
				}
			} else {
				curX = targetX;
				curY = targetY;
			}
			setViewPosition((short) curX, (short) curY);
			if (curX == targetX && curY == targetY) {
				return true;
			}
			return false;
		}
		if (!moving) {
			return true;
		}
		// Scripted pan towards the destination; finishes when reached or stuck
		boolean arrived = false;
		curX = camX;
		curY = camY;
		// A view that did not move, for example one held at a map edge, ends the pan instead of
		// retrying forever.
		if (curX == lastX && curY == lastY) {
			arrived = true;
		} else {
			if (GameUtils.approxDistance(panViewX - curX, panViewY - curY) < travelSpeed) {
				arrived = true;
				curX = panViewX;
				curY = panViewY;
			} else {
				lastX = (short) curX;
				lastY = (short) curY;
				// The y difference is negated into the angle and the sine step is negated back, so
				// the move points at the destination in screen coordinates.
				int angle = GameUtils.approxAngle(panViewX - curX, -(panViewY - curY));
				int dx = GameUtils.cosScaled(travelSpeed, angle);
				int dy = -GameUtils.sinScaled(travelSpeed, angle);
				curX += dx;
				curY += dy;
			}
		}
		setViewPosition((short) curX, (short) curY);
		if (arrived) {
			// moveOwner must be non-null here; after this the next follow eases at the pan's
			// speed.
			moveOwner.dead = false;
			panViewX = -1;
			panViewY = -1;
			moveSpeed = travelSpeed;
			travelSpeed = 0;
			moveOwner = null;
			moving = false;
		}
		return arrived;
	}

	public static void setViewPosition(short x, short y) {
		camX = x;
		camY = y;
		// Upper limits apply before lower ones, so a map smaller than the view pins it at 0.
		if (camX > (short)(GameMap.getWidth() - viewWidth)) {
			camX = (short)(GameMap.getWidth() - viewWidth);
		}
		if (camY > (short)(GameMap.getHeight() - viewHeight)) {
			camY = (short)(GameMap.getHeight() - viewHeight);
		}
		if (camX < 0) {
			camX = 0;
		}
		if (camY < 0) {
			camY = 0;
		}
		viewport[0] = camX;
		viewport[1] = camY;
		viewport[2] = (short)(camX + viewWidth);
		viewport[3] = (short)(camY + viewHeight);
	}

	public static int getViewX() {
		return camX;
	}

	public static int getViewY() {
		return camY;
	}

	public static short[] getViewport() {
		return viewport;
	}

	public static boolean focus(GameActor actor, boolean snap) {
		if (actor != focusTarget) {
			focusTarget = actor;
		}
		if (lockOwner != null) {
			// Re-runs the locked zone's exit test at once, since the new focus may lie outside it.
			lockOwner.onStart();
		}
		if (snap) {
			updateCamera(true);
			return true;
		}
		return false;
	}

	private byte[] viewFlags;

	public final void init() {
		combat = new int[30];
		// combat[26] and combat[27] are the entry and exit flags, and combat[28] and combat[29]
		// the margins follow adds. viewFlags uses follow's edge order: 0 left, 1 right, 2 top, 3
		// bottom.
		combat[26] = attrs[19];
		combat[27] = attrs[20];
		combat[28] = attrs[21];
		combat[29] = attrs[22];
		viewFlags = new byte[4];
		viewFlags[0] = (byte) attrs[17];
		viewFlags[1] = (byte) attrs[18];
		viewFlags[2] = (byte) attrs[15];
		viewFlags[3] = (byte) attrs[16];
	}

	public final void applyFrame() {
	}

	public final void setState(short state) {
		prevAction = attrs[3];
		attrs[3] = state;
		stateTime = 0;
		stateChanged = true;
		Camera camera = this;
		// State 8 also calls setSlot(0) and, when canFlee is set, starts bonusTimer at 50 and
		// pauseTimer at 10.
		if (state == 8) {
			setSlot((short) 0);
			if (camera.canFlee) {
				camera.bonusTimer = 50;
				Game.pauseTimer = 10;
			}
		}
		camera.stateIndex = state;
		lastAction = prevAction;
	}

	public final void onStand() {
		// Locks only when no zone holds the view, so an overlapping zone does not take it over.
		if (focusTarget != null && lockOwner == null
				&& collidesWith(focusTarget)) {
			follow(this, false);
			setState((short) 1);
			if (combat[26] >= 0) {
				Game.eventFlags[combat[26]] = 1;
			}
		}
	}

	public final void onStart() {
		if (focusTarget != null) {
			short[] rect = getBounds();
			// Tests this zone's own bounds, not the widened targetRect.
			if (!GameUtils.containsPoint(focusTarget.attrs[8],
					focusTarget.attrs[9], rect[0], rect[1], rect[2], rect[3])) {
				releaseFocus();
				setState((short) 0);
			}
		}
	}

	public final void onRun() {
		releaseFocus();
		setState((short) 3);
	}

	private void releaseFocus() {
		// follow(null) sets targetRect back to viewRect.
		follow(null, false);
		if (combat[27] >= 0) {
			Game.eventFlags[combat[27]] = 1;
		}
	}
}
