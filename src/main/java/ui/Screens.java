package ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the MIDlet's screens and ends the MIDlet; written from its callers in unnamed.Strategy2.
 */
public class Screens {
    /**
     * The running MIDlet, registered by its constructor; null once it has been ended.
     */
    public static MIDlet owner;

    public static void show(Display display, Displayable next) {
        display.setCurrent(next);
    }

    /**
     * Ends the owner. destroyApp calls this twice; the second call finds no owner and does nothing.
     */
    public static void release() {
        MIDlet midlet = owner;
        owner = null;
        if (midlet != null)
            midlet.notifyDestroyed();
    }
}
