/*
 * Stand-in for the handset's Motorola full-screen API (com.hellomoto.fullscreen), which no
 * registry serves: a plain Canvas.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
