package support;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator without a window, as the handset would, and lets a test press
 * keys and choose commands the way a player does. Each test class runs in a JVM of its own.
 */
public final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet class on a handset of the given screen size, with record stores in memory. */
	public static void start(String midlet, int width, int height) {
		run(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice",
				String.valueOf(width), String.valueOf(height), "--propertiesjad", "strategy2.jad", midlet });
	}

	/** Starts the MIDlet class on the handset that a device profile on the class path describes. */
	public static void start(String midlet, String device) {
		run(new String[] { "--rms", "memory", "--appclassloader", "system", "--device", device,
				"--propertiesjad", "strategy2.jad", midlet });
	}

	private static void run(final String[] args) {
		System.setProperty("java.awt.headless", "true");
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(args);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/** Waits up to ms for the current screen to be of the given class; returns it. */
	public static Displayable waitFor(Class type, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null && type.isInstance(d)) return d;
			sleep(20);
		}
		throw new AssertionError("no " + type.getName() + " within " + ms + " ms; showing " + current());
	}

	/** A key press and release, as the handset sends them. */
	public static void key(int code) {
		display().keyPressed(code);
		sleep(120);
		display().keyReleased(code);
		sleep(120);
	}

	/** Chooses the entry of the current list whose text is given, as the select key does. */
	public static void choose(String text) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(text)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + text + " in " + list.getTitle());
	}

	/** Runs the command of the current screen whose label is given, as its soft key does. */
	public static void command(String label) {
		Displayable d = current();
		Command[] commands = commandsOf(d);
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].getLabel().equals(label)) {
				display().commandAction(commands[i], d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	private static Command[] commandsOf(Displayable d) {
		try {
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			java.util.Vector v = (java.util.Vector) m.invoke(d);
			Command[] c = new Command[v.size()];
			v.copyInto(c);
			return c;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** As start(midlet, device), with the record stores kept as files under home/.microemulator. */
	public static void startWithFiles(String midlet, String device, java.io.File home) {
		System.setProperty("user.home", home.getPath());
		run(new String[] { "--rms", "file", "--appclassloader", "system", "--device", device,
				"--propertiesjad", "strategy2.jad", midlet });
	}

	/** As start(midlet, width, height), with the record stores kept as files under home/.microemulator. */
	public static void startWithFiles(String midlet, int width, int height, java.io.File home) {
		System.setProperty("user.home", home.getPath());
		run(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice",
				String.valueOf(width), String.valueOf(height), "--propertiesjad", "strategy2.jad", midlet });
	}

	/** Ends the running MIDlet and starts its class anew on the same handset, whose record stores stay. */
	public static void restart() {
		try {
			java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
			f.setAccessible(true);
			((org.microemu.app.Common) f.get(null)).initMIDlet(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * From now on the handset notes the length of each vibration the MIDlet asks for (MicroEmulator's
	 * own device ignores them) in the vector returned.
	 */
	public static java.util.Vector vibrations() {
		final java.util.Vector lengths = new java.util.Vector();
		final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
		org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
				Emulator.class.getClassLoader(), new Class[] { org.microemu.device.Device.class },
				new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
						if (m.getName().equals("vibrate"))
							lengths.addElement(args[0]);
						return m.invoke(device, args);
					}
				}));
		return lengths;
	}

	/** From now on a record store the MIDlet creates has one byte of room, as on a handset whose memory is full. */
	public static void fillStorage() {
		try {
			java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
			f.setAccessible(true);
			org.microemu.app.Common common = (org.microemu.app.Common) f.get(null);
			org.microemu.util.MemoryRecordStoreManager full = new org.microemu.util.MemoryRecordStoreManager() {
				public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
					return 1;
				}
			};
			java.lang.reflect.Field stores = org.microemu.util.MemoryRecordStoreManager.class.getDeclaredField("recordStores");
			stores.setAccessible(true);
			stores.set(full, stores.get(common.getRecordStoreManager()));
			common.setRecordStoreManager(full);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
