import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TMIDlet extends MIDlet {
    static TMIDlet instance;
    GameScreen screen;

    protected void startApp() {
        instance = this;
        if (screen == null) {
            screen = new GameScreen();
        }
        screen.frozen = false;
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        screen.frozen = true;
    }

    public void destroyApp(boolean unconditional) {
        Sound.stop(-1);
        notifyDestroyed();
    }
}
