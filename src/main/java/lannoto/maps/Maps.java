/*
 * Runs the map application: the constructor builds the MapCanvas, attaches an Exit command handled
 * by this object, and startApp puts the canvas on the display. Leaving through that command saves
 * the map position before quitting.
 */
package lannoto.maps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Maps
extends MIDlet
implements CommandListener {

    Display display;
    MapCanvas mapCanvas;
    Command exitCommand = new Command("Exit", Command.EXIT, 1);
    /**
     * Set at the end of the constructor, so the static exit method can reach this MIDlet.
     */
    static Maps instance;

    public Maps() {
        display = Display.getDisplay(this);
        mapCanvas = new MapCanvas(this);
        mapCanvas.addCommand(exitCommand);
        mapCanvas.setCommandListener(this);
        instance = this;
    }

    protected void startApp() {
        display.setCurrent(mapCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.quit();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Saving comes before quit, because quit ends the MIDlet through notifyDestroyed.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            mapCanvas.saveState();
            quit();
        }
    }
}
