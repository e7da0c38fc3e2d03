import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. Builds the game canvas, begins at the logos (state 11, then the sounds and the
 * main menu), shows the canvas and starts its loop. Ending the loop ends the program.
 */
public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas = null;

    protected void startApp()
    {
        // startApp runs again after a pause; the game keeps its canvas and loop.
        if(canvas == null)
        {
            canvas = new GameCanvas(this);
            GameCanvas.nextState = 11;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        quit();
    }

    /**
     * Menu item Exit. The loop stops at its next check, releases sound and destroys the MIDlet.
     */
    public void quit()
    {
        canvas.stopRequested = true;
    }
}
