import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // The host calls startApp again after a pause, and the game keeps running then.
        if (screen == null) {
            screen = new GameScreen(this);
            new Thread(screen).start();
        }
    }

    /**
     * The host does not call destroyApp after notifyDestroyed, so the record is saved here first.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        screen.saveRecord();
    }

    void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
