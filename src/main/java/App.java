import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the one GameCanvas, whose render thread runs the whole game.
 */
public final class App extends MIDlet
{
    public static App midlet;

    protected void startApp() {
        // The host calls startApp again on resume; the canvas and its thread are made only once.
        if (App.midlet == null) {
            App.midlet = this;
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    public static void quit() {
        App.midlet.destroyApp(true);
        App.midlet.notifyDestroyed();
    }
}
