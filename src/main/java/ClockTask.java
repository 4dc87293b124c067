import java.util.TimerTask;

//===========================================================================
//ClockTask class
//===========================================================================

/**
 * This class is the interface between the timer and the application.
 **/

//---------------------------------------------------------------------
public final class ClockTask extends TimerTask
{
	// vars
	private MinesCanvas Canvas;
	
	// methods
	public ClockTask(MinesCanvas C)
	{       
		Canvas=C;
	}
	
	//---------------------------------------------------------------------

	// This method is called each second to advance the clock.
	public final void run()
	{
    // Called once per second on the timer thread; tickClock draws the status bar, and repaint then
    // shows the updated buffer.
    Canvas.tickClock();
    Canvas.repaint();
	}
}
