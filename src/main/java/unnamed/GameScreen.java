/*
 * Wraps a full-screen canvas around the game object: painting goes to the game, and hiding the
 * canvas pauses the game. setup must be called to start the thread. In loop mode the thread ticks
 * and repaints, spaces frames at least 50 ms apart, and feeds the measured frame time back as a
 * 16.16 time scale.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * With flag 4096 set, runs the game loop and forwards keys. Otherwise it waits up to delay ms or
 * for a key release, then calls runCommand.
 */
public class GameScreen extends FullCanvas implements Runnable {

	private Strategy2 game;
	private int delay;
	private int flags;
	public boolean running;
	public boolean repaintEnabled;
	private long frameTime;
	private long lastFrameStart;

	public GameScreen(Strategy2 game, int delay, int flags) {
		this.game = game;
		this.delay = delay;
		this.flags = flags;
	}

	public final void setup(boolean running, boolean repaintEnabled) {
		this.running = running;
		this.repaintEnabled = repaintEnabled;
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		game.paint(g);
	}

	public final void keyPressed(int keyCode) {
		if((flags&4096)!=0) {
			game.onKey(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) {}

	public final void keyReleased(int keyCode) {
		if((flags&4096)!=0) {
			game.onKeyRelease(keyCode);
		}else {
			// runCommand then receives 4|1024.
			flags=4;
			synchronized(this) {
				notifyAll();
			}
		}
	}

	public final void run() {
		if((flags&4096)!=0) {
			do {
				if(repaintEnabled) {
					long start=System.currentTimeMillis();
					game.tick();
					repaint();
					serviceRepaints();
					frameTime=Math.abs(System.currentTimeMillis() - start);
					// Frame time relative to 50 ms in 16.16, clamped to 1.0..4.0; a 100 ms frame
					// gives 131072 and a 20 ms frame is raised to 65536.
					int scale=((int)frameTime<<16)/50;
					if(scale<(1<<16)) {
						scale=1<<16;
					}else if(scale>(1<<18)) {
						scale=1<<18;
					}
					game.timeScale=scale;
				}
				// lastFrameStart starts at 0, so the first pass never sleeps.
				long elapsed=System.currentTimeMillis()-lastFrameStart;
				if(elapsed < 50) {
					try {
						Thread.sleep(50 - elapsed);
					} catch(Exception e) {}
				}
				lastFrameStart=System.currentTimeMillis();
			} while(running);
		} else {
			synchronized(this) {
				try {
					// A key released before the wait has already set flags to 4.
					if(flags!=4) wait(delay);
				} catch(Exception e) {}
			}
			// Runs once, passing the constructor flags after a timeout or 4 after a key release,
			// with 1024 added.
			game.runCommand(flags | 1024, false);
		}
	}

	public final void hideNotify() {
		game.pauseApp();
	}

	public final void showNotify() {}
}
