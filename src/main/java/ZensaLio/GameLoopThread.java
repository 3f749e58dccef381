/*
 * Refreshes a MinerGameCanvas in a background loop; the first startOrPause call launches the
 * thread, later calls toggle pausing, and requestStop ends the loop.
 */
package ZensaLio;

public final class GameLoopThread extends Thread {
	volatile boolean paused;
	boolean started;
	/**
	 * Static, so this flag is shared by all instances.
	 */
	static boolean stopRequested;
	MinerGameCanvas canvas;

	GameLoopThread(MinerGameCanvas minergamecanvas) {
		canvas = minergamecanvas;
	}

	final void startOrPause() {
		if (!started) {
			started = true;
			// A Thread may be started only once, so the started flag turns later calls into pause
			// toggles.
			start();
		} else {
			paused = !paused;
		}
	}

	static final void requestStop() {
		stopRequested = true;
	}

	public final void run() {
		stopRequested = false;
		paused = false;
		// Spins without sleeping; refreshes the canvas whenever not paused
		while (!stopRequested) {
			if (!paused) {
				canvas.refresh();
			}
		}
	}
}
