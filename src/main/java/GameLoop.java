/*
 * Runs the game from a full-screen canvas in one of two ways, chosen by flag bit 0x1000. With the
 * bit set, the thread started by startLoop ticks Strategy2, repaints and pads each pass to 50 ms
 * until running turns false, and key presses go to Strategy2.handleKey. Without it, the thread
 * waits up to delay ms or until a key release wakes it, then passes the flags with 0x400 added to
 * owner.runCommand.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameLoop extends FullCanvas implements Runnable 
{
	private Strategy2 owner;
	private int delay;
	private int flags;
	public boolean running;
	public boolean rendering;
	private long frameTime;
	private long lastTickTime;

	public GameLoop(Strategy2 owner, int delay, int flags) 
	{
		this.owner = owner;
		this.delay = delay;
		this.flags = flags;
		Strategy2.screenWidth = getWidth();
		Strategy2.screenHeight = getHeight();
	}

	public final void startLoop(boolean running, boolean rendering) 
	{
		this.running = running;
		this.rendering = rendering;
		new Thread(this).start();
	}

	public final void paint(Graphics graphics) 
	{
		Strategy2.paintState(graphics);
	}

	protected final void keyPressed(int key) 
	{
		if((flags & 0x1000) != 0) 
		{
			Strategy2.handleKey(key);
		}
	}

	protected final void keyRepeated(int key) 
	{
	}

	protected final void keyReleased(int key) 
	{
		if((flags & 0x1000) != 0) 
		{
			Strategy2.noop(key);
		} 
		else 
		{
			// Setting flags to 4 tells run that a key ended the wait, so runCommand receives 4 |
			// 0x400.
			flags = 4;
			synchronized(this) 
			{
				notifyAll();
			}
		}
	}

	public final void run() 
	{
		if((flags & 0x1000) != 0) 
		{
			do 
			{
				if(rendering) 
				{
					long t = System.currentTimeMillis();
					Strategy2.onTick();
					repaint();
					serviceRepaints();
					frameTime = Math.abs(System.currentTimeMillis() - t);
					// frameScale is frame time over 50 ms in 16.16 fixed point, clamped to
					// 1.0–4.0: a 100 ms frame gives (100 << 16) / 50 = 131072, or 2.0.
					int k = (((int)frameTime) << 16)/50;
					k = k < 65536 ? 65536 : k > 262144 ? 262144 : k;
					Strategy2.frameScale = k;
				}
				long elapsed = System.currentTimeMillis() - lastTickTime;
				if(elapsed < 50L) 
				{
					try 
					{
						Thread.sleep(50L - elapsed);
					} 
					catch(Exception e) 
					{
					}
				}
				lastTickTime = System.currentTimeMillis();
			} 
			while(running);
		} 
		else 
		{
			synchronized(this) 
			{
				try 
				{
					// A key released before the wait has already set flags to 4.
					if(flags != 4) wait(delay);
				} 
				catch(Exception e) 
				{
				}
			}
			owner.runCommand((flags | 0x400), false);
		}
	}

	public final void hideNotify() 
	{
		owner.pauseApp();
	}

	public final void showNotify() 
	{
	}
}
