import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class hotdog extends MIDlet implements Runnable
{	
    /**
     * State 15, the slot screen, loads the chosen slot; every other state saves to it.
     */
    public void run()
    {
        if (game.gameState == 15)
            game.loadGame();
        else 
            game.saveGame();
    }
    
	public static Game game;
    public static hotdog instance;
    
    public hotdog()
    {
        // The instance is set before Game is built, and the display is shown here, so startApp has
        // nothing to do.
        instance=this;
        game=new Game();
        Display.getDisplay(this).setCurrent(game);
    }
    
    /**
    * This method called when the MIDlet started
    */
    public void startApp()
    {
    }
    
    /**
    * This method called when the MIDlet pushed to background
    */
    public void pauseApp()
    {
        // Pausing only sets the flag, and Game is expected to check it.
        Game.paused=true;
    }
    
    /**
    * This method called when the MIDlet stop working
    */
    public void destroyApp(boolean unconditional)
    {
        Game.exiting = true;
    }
    
}
