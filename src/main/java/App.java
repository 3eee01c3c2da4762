/*
 * MIDlet entry point: constructing it stores the instance and its Display in static fields and
 * shows a new GameCanvas at once, while the lifecycle callbacks only acknowledge pause and
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {
    
    public static App instance;
    public static Display display;
    
    /**
     * The canvas is set here because startApp does nothing.
     */
    public App() {
        instance    = this;
        display     = Display.getDisplay(this);
        display.setCurrent( new GameCanvas( ) );
    }

    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
