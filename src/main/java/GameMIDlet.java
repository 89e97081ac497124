/*
 * Creates the screen, loop and engine in the constructor, cross-links them, shows the screen and
 * starts the loop. The lifecycle callbacks then refresh the display, flag a pause or release
 * shared resources.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private GameScreen screen;
    private GameLoop logic;
    private GameEngine manager;

    public GameMIDlet() {
        ServerClient.midlet = this;
        ServerClient.loadStrings();

        this.screen = new GameScreen();
        this.logic = new GameLoop();
        this.manager = new GameEngine();

        // Each object is handed the other two, so all three must exist before any is wired.
        this.logic.init(this, this.screen, this.manager);
        this.screen.start(this, this.logic, this.manager);
        this.manager.attach(this, this.screen, this.logic);

        ServerClient.loop = this.logic;
        ServerClient.resetIndex();
        this.screen.show();

        GameEngine.advance(0);

        this.logic.start();
    }

    public void startApp() {
        GameScreen.refreshDisplay();
    }

    public void pauseApp() {
        GameLoop.pauseRequested = true;
    }

    public void destroyApp(boolean unconditional) {
        ServerClient.release();

        if (this.screen != null) {
            GameScreen.releaseResources();
        }

        this.screen = null;
        this.logic = null;

        if (this.manager != null) {
            GameEngine.detach();
        }

        this.manager = null;

        System.gc();
    }

    public void quit() {
        // Resources are released here because the platform does not call destroyApp after
        // notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
