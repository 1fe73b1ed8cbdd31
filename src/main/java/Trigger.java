import java.io.DataInputStream;
import java.io.DataOutputStream;

// Map trigger: type 0 runs the script check, type 1 switches map when the hero enters its bounds
public final class Trigger extends GameActor {
    public int type;       // 0 or 1
    public boolean locked = false;  // when set, type 1 fires without the bounds check
    public int levelCount;  // cleared when another trigger becomes active; never read

    public Trigger(int type) {
        this.type = type;
    }

    public final void init() {
    }

    public final void onExit() {
    }
    public final void applyFrame() { }

    /**
     * Type 0 returns false once its script check reports true. Every other path keeps the trigger
     * by returning true.
     */
    public final boolean update() {
        if (type == 0) {
            if (tryRemove()) {
                return false;
            }
        }

        if (type == 1) {
            // The active trigger does nothing until another trigger takes over, so each entry
            // switches the map only once.
            if (Game.activeTrigger == this) {
                return true;
            }
            // Check whether the hero is inside the trigger bounds
            GameActor hero = Game.hero;
            short[] bounds = getBounds();
            if (locked || GameUtils.containsPoint(hero.attrs[8], hero.attrs[9],
                    bounds[0], bounds[1], bounds[2], bounds[3])) {
                // Reset the previously active trigger
                if (Game.activeTrigger != null && Game.activeTrigger != this) {
                    // Runs only when a different trigger was active.
                    Game.activeTrigger.levelCount = -1;
                    setFlags(256);
                }

                short targetMap = attrs[1];
                Game.currentMap = Game.findIndex(targetMap);
                Game.activeTrigger = this;
                Game.activeIndex = -1;
                for (int i = 0; i <= 0; i++) {
                    GameActor actor = Game.actors[0];
                    if (actor.hasFlag(8)) {
                        actor.setState((short) 0);
                    }
                }
                // This clears raw as well. Keys held across the map switch read as released until
                // the keypad reports them again.
                Input.reset();
            }
        }
        return true;
    }

    public final void writeState(DataOutputStream os) {
    }

    public final void readState(DataInputStream is) {
    }

}
