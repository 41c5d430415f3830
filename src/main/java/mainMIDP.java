import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the GameCanvas, which runs the whole game on its own
 * thread.
 */
public class mainMIDP extends MIDlet {
    // 当前运行的MIDlet
    public static mainMIDP app;

    private GameCanvas canvas;

    public mainMIDP() {
        app = this;
    }

    protected void startApp() {
        Display display = Display.getDisplay(this);
        // startApp runs again after a pause; the canvas is made only once so the game keeps its
        // state.
        if (canvas == null) {
            // setCurrent calls showNotify, which repaints at once; with nothing current yet the
            // repaint fails, so a blank Form is made current first.
            display.setCurrent(new Form(""));
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }

    //退出游戏
    public static void exit() {
        // The music is stopped before the platform is told the MIDlet has ended.
        app.destroyApp(true);
        app.notifyDestroyed();
    }
}
