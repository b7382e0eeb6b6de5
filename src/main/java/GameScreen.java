import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs its own loop thread. Flag bit 4096 selects the per-frame game loop; without it
 * the screen waits up to delay ms or for a key release.
 */
public class GameScreen extends FullCn implements Runnable {
	private Strategy2 strategy;
	private int delay;
	private int flags;
	public boolean looping;
	public boolean rendering;
	private long frameTime;
	private long lastFrameTime;

	public GameScreen (Strategy2 strategy, int delay, int flags) {
		this.strategy = strategy;
		this.delay = delay;
		this.flags = flags;
		setFullScreenMode (true);
	}

	public final void startLoop (boolean looping, boolean rendering) {
		this.looping = looping;
		this.rendering = rendering;
		new Thread (this).start ();
	}

	public final void paint (Graphics g) {
		Strategy2.paintState (g);
	}

	protected final void keyPressed (int keyCode) {
		// Keys reach the game only in game mode; outside it they are ignored here.
		if ((flags & 4096) != 0) {
			Strategy2.handleKey (keyCode);
		}
	}

	protected final void keyRepeated (int keyCode) {
	}

	protected final void keyReleased (int keyCode) {
		if ((flags & 4096) != 0) {
			Strategy2.noop (keyCode);
		} else {
			// Overwrites all flags with 4, so the waiting run() passes 4 | 0x400 to runCommand
			// instead of the original flags.
			flags = 4;
			synchronized (this) {
				notifyAll ();
			}
		}
	}

	public final void run () {
		if ((flags & 4096) != 0) {
			while (true) {
				if (rendering) {
					long time = System.currentTimeMillis ();
					Strategy2.onTick ();
					repaint ();
					serviceRepaints ();
					// Math.abs keeps the measured frame time non-negative if the clock steps
					// backwards.
					frameTime = Math.abs (System.currentTimeMillis () - time);
					// frame time relative to 50 ms as 16.16 fixed point, clamped to 1..4
					int speed = (int) frameTime;
					// For example, a 100 ms frame gives (100 << 16) / 50 = 131072, which is 2.0.
					speed <<= 16;
					speed /= 50;
					if (speed < 65536) speed = 65536;
					else if (speed > 262144) speed = 262144;
					Strategy2.frameScale = speed;
				}
				long elapsedTime = System.currentTimeMillis () - lastFrameTime;
				// Each pass lasts at least 50 ms. lastFrameTime starts at 0, so the first pass
				// never sleeps.
				if (elapsedTime < 50L) {
					try {
						Thread.sleep (50L - elapsedTime);
					} catch (Exception exception) {}
				}
				lastFrameTime = System.currentTimeMillis ();
				if (!looping) break; // end loop
			}
		} else { // end loop unless user gives some input
			synchronized (this) {
				try {
					// A key released before the wait has already set flags to 4.
					if (flags != 4) wait (delay);
				} catch (Exception exception) {}
			}
			strategy.runCommand (flags | 0x400, false);
		}
	}

	public final void hideNotify () {
		strategy.pauseApp ();
	}

	public final void showNotify () {
		// Returning to view unpauses only when subState is 0 or less, or exactly 1000.
		if (Strategy2.subState <= 0 || Strategy2.subState == 1000)
			Strategy2.paused = false;
	}
}
