import javax.microedition.lcdui.Graphics;

public final class Projectile {

    public int[] stats = new int[18];
    //
    // Projectile stats:
    //
    // [0]  poolIndex — slot in pool[], -1 when free
    // [1]  state — 0=flying, 1=playing its impact action
    // [2]  flags — bitmask (see updateAll)
    // [3]  animIndex — animation slot
    // [4]  action — current action of the animation
    // [5]  impactAction — action played when the flight ends, -1 releases at once
    // [6]  posX — current position X
    // [7]  posY — current position Y
    // [8]  speed
    // [9]  acceleration
    // [10] dX — velocity X
    // [11] dY — velocity Y
    // [12] acceleration X
    // [13] acceleration Y
    // [14] heading angle set when homing
    // [15] heading angle
    // [16] damage

    // Actor that fired the projectile
    public GameActor owner;

    // [0] becomes the pool array index when spawned.
    // A value of -1 means the slot is free.
    public static Projectile[] pool = new Projectile[40];

    // Fast-fail hint: lowest possibly-free slot index
    private static int freeIndex = 0;

    //Number of active (spawned) projectiles
    private static int activeCount = 0;

    static {
        for (int i = 0; i < 40; i++) {
            pool[i] = new Projectile();
            pool[i].stats[0] = -1;
        }
    }

    private short[] offset = new short[2];

    // Static pool management

    //Reset the entire pool
    public static void clearPool() {
        freeIndex = 0;
        activeCount = 0;
        for (int i = 0; i < 40; i++) {
            pool[i].stats[0] = -1;
            pool[i].owner = null;
        }
    }

    // Spawn a new projectile into the pool.
    // Returns the new projectile, or null if the pool is full or the angle is outside 0..359.
    public static Projectile spawn(String deprecated1,
            int type_ignored,
            int animIndex,
            int action,
            int impactAction,
            int startX,
            int startY,
            int srcIndex_ignored,
            int deprecated2_ignored,
            int aimAngle,
            int speed,
            int damage,
            GameActor source,
            boolean flag_ignored) {
        // Validate aimAngle range
        if (aimAngle < 0 || aimAngle >= 360) {
            return null;
        }
        // Pool full?
        if (freeIndex == 40) {
            return null;
        }
        // freeIndex always points at the lowest free slot, or equals 40 when the pool is full.
        // release() lowers it again.
        Projectile proj = pool[freeIndex];
        proj.stats[0] = freeIndex;
        // State 0 = flying
        proj.stats[1] = 0;
        // Default flags: ignore the map (1) and hit enemies (4)
        proj.stats[2] = 5;
        // Animation slot
        proj.stats[3] = animIndex;
        // Current action
        proj.stats[4] = action;
        // Action played on impact
        proj.stats[5] = impactAction;
        proj.stats[14] = 0;
        proj.stats[15] = aimAngle;
        // Start position
        proj.stats[6] = startX;
        proj.stats[7] = startY;
        // Movement speed
        proj.stats[8] = speed;
        // No acceleration
        proj.stats[9] = 0;
        proj.stats[12] = GameUtils.cosScaled(0, 0);
        proj.stats[13] = GameUtils.sinScaled(0, 0);
        // Velocity along the aim angle
        proj.stats[10] = GameUtils.cosScaled(speed, aimAngle);
        proj.stats[11] = GameUtils.sinScaled(speed, aimAngle);
        proj.stats[16] = damage;

        proj.owner = source;

        // Advance freeIndex to the next free slot
        freeIndex++;
        // Scans forward past occupied slots. If every later slot is taken, the loop leaves
        // freeIndex at 40.
        for (int i = freeIndex; i < 40; i++) {
            if (pool[i].stats[0] >= 0) {
                freeIndex++;
                continue;
            }
            freeIndex = i;
            break;
        }

        activeCount++;
        return proj;
    }

    // Switch to the impact action, or release at once if there is none.
    private void advance() {
        if (stats[5] == -1) {
            release();
            return;
        }
        stats[4] = stats[5];
        offset[0] = 0;
        offset[1] = 0;
        stats[1] = 1;  // mark as expiring
    }

    // Free this projectile's pool slot.
    private void release() {
        // Keeps freeIndex at the lowest free slot, so spawn reuses the lowest free index first.
        if (stats[0] < freeIndex) {
            freeIndex = stats[0];
        }
        stats[0] = -1;
        owner = null;
        activeCount--;
    }

    // True when both animation counters are zero.
    private boolean isStopped() {
        if (offset[0] == 0 && offset[1] == 0) {
            return true;
        }
        return false;
    }

    // Draw the projectile in slot i.
    public static void drawOne(Graphics g, int i) {
        if (i < 0 || i >= pool.length) {
            return;
        }
        Projectile proj = pool[i];
        int screenX = pool[i].stats[6] - GameMap.viewX;
        int screenY = pool[i].stats[7] - GameMap.viewY;
        Game.anims[proj.stats[3]].drawSprites(g, proj.stats[4],
                proj.offset[0],
                screenX, screenY,
                (proj.stats[2] & 32) == 32);
    }

    // Register every active projectile with the map.
    public static void drawShadows() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].stats[0] >= 0) {
                GameMap.addSprite((short) i, (byte) 2, (short) pool[i].stats[6], (short) pool[i].stats[7], (short) 50);
            }
        }
    }

    // Advance all active projectiles by one frame.
    public static void updateAll() {
        // Iterates downward, so releasing a slot during the loop never skips an unvisited
        // projectile.
        for (int i = 39; i >= 0; i--) {
            int hit = 0;
            if (pool[i].stats[0] < 0) {
                continue;
            }
            Projectile proj = pool[i];
            Game.anims[proj.stats[3]].advanceCursor((short) proj.stats[4], proj.offset);
            // Expiring (state 1) → release once the animation has finished
            if (proj.stats[1] == 1) {
                if (proj.isStopped()) {
                    proj.release();
                }
                continue;
            }
            // Check for overlap between this frame's hit-box and all attackable targets.
            int hasShape = 1;
            short[] box;
            if ((box = Game.anims[proj.stats[3]].getBoxes((byte) 2, proj.stats[4], proj.offset[0]))[0] == 0
                    && box[1] == 0
                    && box[3] == 0
                    && box[2] == 0) {
                hasShape = 0;
            }
            GameUtils.translateRect(box, proj.stats[6], proj.stats[7]);
            if ((proj.stats[2] & 4) == 4 && hasShape != 0) {
                // Hit enemies
                for (int j = 0; j < Game.enemies.length; j++) {
                    if (GameUtils.rectsIntersect(box, Game.enemies[j].getScreenBox())
                            && Game.enemies[j].tryAttack(proj)
                            && (proj.stats[2] & 64) != 64) {
                        hit = 1;
                    }
                }
            }

            // Hit other actors (flags 8 and 16)
            if ((proj.stats[2] & 8) == 8 || (proj.stats[2] & 16) == 16) {
                for (int j = 0; j < Game.actorCount; j++) {
                    GameActor actor;
                    if ((actor = Game.actors[Game.actorOrder[j]]) != null
                            && !actor.hasFlag(128)
                            && !actor.hasFlag(256)
                            && (Game.terrainFlags[actor.attrs[0]] & 1) == 1
                            && !actor.hasFlag(128)
                            && GameUtils.rectsIntersect(box, actor.getScreenBox())
                            && actor.tryAttack(proj)
                            && (proj.stats[2] & 64) != 64) {
                        hit = 1;
                        // Only the first actor struck in this pass is counted for flag 8/16 hits.
                        break;
                    }
                }
            }

            // Flag 64: keep flying through hits, end when the animation has finished
            if ((proj.stats[2] & 64) == 64 && proj.isStopped()) {
                hit = 1;
            }
            if (hit == 0) {
                // Homing (flag 256): re-aim at the hero
                if ((proj.stats[2] & 256) == 256) {
                    int heading = GameUtils.approxAngle(Game.hero.attrs[8] - proj.stats[6], Game.hero.attrs[9] - proj.stats[7]);
                    proj.stats[14] = heading;
                    proj.stats[15] = heading;
                    int accel = proj.stats[9];
                    int speed = proj.stats[8];
                    proj.stats[12] = GameUtils.cosScaled(accel, heading);
                    proj.stats[13] = GameUtils.sinScaled(accel, heading);
                    proj.stats[10] = GameUtils.cosScaled(speed, heading);
                    proj.stats[11] = GameUtils.sinScaled(speed, heading);
                }
                // Move to next position
                int x = proj.stats[6];
                int y = proj.stats[7];
                // The move uses the velocity from before the acceleration is added.
                int nextX = x + proj.stats[10];
                int nextY = y + proj.stats[11];
                // Apply acceleration
                proj.stats[10] += proj.stats[12];
                proj.stats[11] += proj.stats[13];
                // Check if still within viewport and map bounds
                if (GameUtils.containsPoint(nextX, nextY,
                        Camera.viewport[0], Camera.viewport[1],
                        Camera.viewport[2] - 1, Camera.viewport[3] - 1)
                        && GameUtils.containsPoint(nextX, nextY,
                                0, 0,
                                GameMap.getWidth() - 1, GameMap.getHeight() - 1)) {
                    // Flag 1 ignores the map; flag 2 moves only over empty tiles
                    if ((proj.stats[2] & 1) != 1
                            && ((proj.stats[2] & 2) != 2 || GameMap.getCell(nextX, nextY) != 0)) {
                        proj.advance();
                    } else {
                        // Clear to move: update position
                        proj.stats[6] = nextX;
                        proj.stats[7] = nextY;
                    }
                } else {
                    // Outside the view or the map: end the flight
                    proj.advance();
                }
            } else {
                // Hit something: stop flying
                proj.advance();
            }
        }
    }
}
