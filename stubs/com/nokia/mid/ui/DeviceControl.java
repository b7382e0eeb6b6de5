/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members the game calls. There is no handset here, so each call prints what the handset would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: lights " + num + " at level " + level);
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibrate at " + freq + " for " + duration + " ms");
	}
}
