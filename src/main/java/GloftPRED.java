/*
 * MIDlet entry point: the first startApp creates one GameCanvas, keeps it in the static engine
 * field and starts it. Every startApp then resumes it, pauseApp pauses it, and destroyApp sets
 * GameCanvas.frameCount to -1 once engine exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPRED extends MIDlet {

    public static GameCanvas engine;
    public static GloftPRED instance;

    public GloftPRED() {
        instance = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new GameCanvas(this, Display.getDisplay(this));
            engine.startGame();
        }
        engine.resumeGame();
    }

    public final void pauseApp() {
        engine.pauseGame();
    }

    public final void destroyApp(boolean flag) {
        if (engine != null) {
            GameCanvas.frameCount = -1;
        }
    }
}
