/**
 * Fires on a timer. While active, each onStand call counts timer down; once it drops below zero,
 * onStand sets a destination with dir as its flag and sets animation shotType, then restarts the
 * timer. The destination is the centre of tile (tileX, tileY), or the start point once the actor
 * has left it. init loads these settings from attrs, and applyFrame picks the state-0 frame from
 * SHOT_TABLE by attrs[15].
 */
public final class Shooter extends GameActor {
    private int interval;
    private int timer;
    private boolean active;
    private int tileX;
    private int tileY;
    private int dir;
    private int shotType;
    private static short[][] SHOT_TABLE = new short[][]{{0, 1, 2, 2}};

    public final void onStand() {
        if (this.active) {
            // Counting from interval down past zero, a shot comes every interval + 2 calls; for
            // example, interval 0 fires on every second call.
            if (this.timer < 0) {
                // Tile centre: with tile width 32, tileX 3 gives 112.
                int aimX = this.tileX * GameMap.getTileWidth() + (GameMap.getTileWidth() >> 1);
                int aimY = this.tileY * GameMap.getTileHeight() + (GameMap.getTileHeight() >> 1);
                // once moved off its start point, aim back at the start instead of the tile centre
                if (this.attrs[8] != this.startX || this.attrs[9] != this.startY) {
                    aimX = this.startX;
                    aimY = this.startY;
                }

                this.setDestination((short)aimX, (short)aimY, (short)this.dir, false);
                this.setAnimIndex((byte)this.shotType);
                this.timer = this.interval;
            } else {
                --this.timer;
            }
        }

    }

    public Shooter() {
        this.interval = 100;
        this.timer = this.interval;
    }

    public final void init() {
        this.combat = new int[3];
        this.combat[2] = 6;
        this.dir = this.attrs[15];
        this.active = this.attrs[16] != 0;
        this.tileX = this.attrs[17];
        this.tileY = this.attrs[18];
        this.shotType = this.attrs[19];
        this.combat[2] = this.attrs[20];
        this.interval = this.attrs[21];
        this.destX = (short)(this.tileX * GameMap.getTileWidth() + (GameMap.getTileWidth() >> 1));
        this.destY = (short)(this.tileY * GameMap.getTileHeight() + (GameMap.getTileHeight() >> 1));
        this.destFlag = (short)this.dir;
    }

    public final void applyFrame() {
        switch(this.attrs[3]) {
        case 0:
            super.setAnimIndex(SHOT_TABLE[this.attrs[3]][this.attrs[15]]);
        default:
        }
    }
}
