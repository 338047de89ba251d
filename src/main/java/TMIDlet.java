/*
 * MIDlet lifecycle: the first start creates and shows the GameScreen, and later starts only
 * unfreeze it. Pausing freezes it, and pausing or destroying stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TMIDlet extends MIDlet {
    static TMIDlet instance;
    GameScreen screen;

    protected void startApp() {
        instance = this;
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.frozen = false;
    }

    protected void pauseApp() {
        screen.frozen = true;
        Sound.stop(-1);
    }

    public void destroyApp(boolean unconditional) {
        Sound.stop(-1);
        notifyDestroyed();
    }
}
