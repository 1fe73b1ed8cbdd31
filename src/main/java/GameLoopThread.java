/** Main game loop, runs on a separate thread. */
final class GameLoopThread extends Thread {

    /** Loops game update and render until the exit condition is met. */
    public final void run() {
        try {
        // Runs until progress reaches 100; any exception ends the loop for good, since the catch
        // sits outside it.
        while (Game.getProgress() < 100) {
            // State 1 means paused: no world update, render or timer step happens on this pass.
            if (Game.getState() == 1) {
                Game.pause();
            } else {
                Game.updateWorld(Game.world, Game.loadedMap);
                Game.updateScene(Game.world);
                Game.render(Game.world);
                // Timers and effects both advance by a fixed 100 per frame, not by measured
                // elapsed time.
                Game.stepTimers(100);
                Game.stepEffects(100);
            }
        }
        } catch (final Exception e) {
        e.printStackTrace();
        }
    }
}
