/*
 * Boots the game as a MIDlet: the constructor gets the Display, builds the GameCanvas and runs it
 * on its own thread. The lifecycle callbacks pass pause, resume and destroy on to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet
extends MIDlet
{
    private static Display display = null;
	public static MainMIDlet instance = null;
	private static GameCanvas gameLoop = null;
    private Thread gameThread = null;
    
    public MainMIDlet()
	{
        display = Display.getDisplay(this);
        gameLoop = new GameCanvas(this, display);
        gameThread = new Thread(gameLoop);
        gameThread.start();
    }

    protected void startApp() throws MIDletStateChangeException
    {
        // resumed after pauseApp (MicroEmulator's window restored): the canvas is shown again
        if (display.getCurrent() == gameLoop)
            gameLoop.showNotify();
    }
    
    public final void sleepMillis(long millis) 
	{
        try {
            Thread t = gameThread;
            // sleep is static, so this pauses the calling thread, not gameThread itself.
            t.sleep(millis);
        }
        catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    
    public final void flashBacklight()
	{
        display.flashBacklight(1000000);
    }
    
    public void destroy() {
	    destroyApp(true);
    }

    /**
     * The display is detached before the loop is destroyed and its static reference cleared, and
     * only then is the platform told the MIDlet has finished.
     */
    protected void destroyApp( boolean unconditional )
	{
		display.setCurrent(null);
        
        gameLoop.destroy();
        gameLoop = null;
        
		notifyDestroyed();  
    }
    
    protected void pauseApp()
	{
        gameLoop.hideNotify();
        notifyPaused();
    }
}
