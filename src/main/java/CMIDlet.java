/*
 * Boots the application: the constructor publishes the instance statically, startApp builds the
 * Game screen only once and shows it, and destroyApp signals exit and clears both static
 * references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    
    public static CMIDlet instance;
    public CMIDlet() {
        instance = this;
    }
    public static Game gameScreen;
    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        gameScreen = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
        if(gameScreen == null)
            gameScreen = new Game();
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

}
