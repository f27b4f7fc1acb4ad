/*
 * Runs a frame loop on its own thread: each pass updates Scheduler, draws into target under the
 * GameView lock unless Config.verbose is set or target is null, and starts the next pass no sooner
 * than 1500 ms after this one began.
 */
package app.roms.battle;

import app.roms.render.Graphics;
import app.roms.scene.Config;
import app.roms.view.GameView;

public final class RenderLoop implements Runnable {
	private boolean running;
	private boolean working;
	private Graphics target;
	private int delay;
	@Override
	public final void run() {
		running = true;
		working = false;

		while (running) {
			long startTime = System.currentTimeMillis();

			Scheduler.update();
			working = true;
			if (!Config.verbose) {
				if (target != null) {
					GameView.acquireLock();
					target.release();
					Scheduler.draw(target, 0, delay);
					GameView.releaseLock();
				}
			}
			working = false;
			// wait until 1500 ms have passed since this pass began
			while (System.currentTimeMillis() - startTime < 1500) try { Thread.yield(); } catch (Exception e) {}
		}
	}
}
