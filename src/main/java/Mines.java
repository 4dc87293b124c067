import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//===========================================================================
//Mines class
//===========================================================================

/**
 * This class is the interface between the application manager and the game.
 * <P>
 * 
 * Some relevant methods are:
 *
 *  public void startApp()
 *  public void destroyApp()
 *  public void pauseApp()
 * 
 **/

public class Mines extends MIDlet 
{
	// vars
	public MinesCanvas canvas=new MinesCanvas(this);	 
	
	// methods	
	public void destroyApp(boolean unconditional)
	{
		// save scores
		canvas.saveRecords();
	}
	
	public void pauseApp()
	{
	}
	
	public void startApp()
	{
	  // Called on every start and resume; the canvas keeps the board, so resuming shows the game
	  // as it was left.
	  Display.getDisplay(this).setCurrent(canvas);
	}
 
}
