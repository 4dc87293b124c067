/*
 * Runs a mine-sweeping game on a full-screen canvas: the constructor loads tile images and the
 * saved best times, then starts a medium board. Each key press goes through keyPressed, which
 * moves the cursor, flags or opens cells, starts a new level or edits the name for a new best
 * time, and then redraws the whole screen with render and flushes it. A Timer drives ClockTask,
 * which calls tickClock once a second to redraw only the status bar into the same off-screen
 * Graphics that render stored. tickClock and keyPressed share the lock on this canvas, so a tick
 * never interleaves with a key's board update. Best times are packed into one fixed-width string
 * and kept as the single record of the "caveStore" record store.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

//===========================================================================
// MinesCanvas class
//===========================================================================

/**
 * This class contains the actual game code.
 *
 **/

public final class MinesCanvas extends GameCanvas 
{
	// vars
	
	private Image Tile1;
	private Image Tile2;
	private Image Tile3;
	private Image Tile4;
	private Image Tile5;
	private Image Tile6;
	private Image Tile7;
	private Image Tile8;
	private Image TileUnknown;
	private Image TileFlag;
	private Image TileMask;
	private Image TileBomb;
	private Image Smiley;
	private Image SmileyLost;
	private Image SmileyCool;
	
	/**
	 * Board geometry in pixels, worked out by startGame from the grid size, cell size and screen
	 * width; BoardRight and BoardBottom are the exclusive right and bottom edges.
	 */
	private short BoardX;
	private short BoardY;
	private short BoardWidth;
	private short BoardHeight;
	private short BoardRight;
	private short BoardBottom;
	
	private short CellWidth;
	private short CellHeight;
	
	private short ScreenWidth;
	private short ScreenHeight;
	
	/**
	 * Cursor cell, kept within 0..GridCol-1 and 0..GridRow-1 by the arrow-key handlers.
	 */
	private byte CursorCol;
	private byte CursorRow;
	
	/**
	 * Indexed [column][row]. BoardState holds what the player sees: 0 covered, 1 flagged, 2
	 * opened, 3 marked unknown. BoardSpecial holds the layout: 3 empty, 4 mine.
	 */
	private byte[][] BoardState;
	private byte[][] BoardSpecial;
	
	/**
	 * Set by render from getGraphics and reused by tickClock, so render must run once before the
	 * first tick.
	 */
	private Graphics graphics;
	
	private int GridCol;
	private int GridRow;
	
	/**
	 * Mines still to find as shown in the status bar; flagging lowers it and unflagging raises it,
	 * so it can go below zero if more cells are flagged than there are mines.
	 */
	private byte MinesLeft;
	
	/**
	 * 5 while playing, 7 after opening a mine, 9 after opening every empty cell.
	 */
	private byte GameState;
	
	private Mines midlet;
	
	private Font font;
	
	private Timer Clock;
	private ClockTask Ticker;
	private int Seconds;
	/**
	 * True only between startTimer and stopTimer (or startGame); tickClock ignores ticks while it
	 * is false.
	 */
	private boolean Ticking;
	/**
	 * NewScore is set when a win beats the stored time for the level, and it enables name editing;
	 * SeeScores is set once the results panel is shown after a game ends.
	 */
	private boolean NewScore;
	private boolean SeeScores;
	
	/**
	 * Indexes 1 to 4 hold easy, medium, hard and the 18-column level; index 0 is never read or
	 * written. Names are 5 characters and times are whole seconds.
	 */
	private String[] ScoreNames;
	private int[] ScoreTimes;
	private String ScoreData;
	/**
	 * ScoreSlot is the level index of the finished game; ScoreEditCursor is the position, 0 to 4,
	 * of the name letter being edited.
	 */
	private int ScoreSlot;
	private int ScoreEditCursor;
 
	// methods
	
	public MinesCanvas(Mines midlet)	
	{
		// Passing false keeps key events flowing to keyPressed instead of suppressing them.
		super(false);
		
	  // Both arrays are sized for the largest level, 18 by 13, so smaller levels use only their
	  // top-left part and never reallocate.
	  setFullScreenMode(true);
	  
  	// init board state array
  	BoardState=new byte[18][13];
  	
  	// init mine array
  	BoardSpecial=new byte[18][13];
  	
  	
  	// init score arrays
  	ScoreTimes=new int[5];
  	ScoreNames=new String[5];
	
  	// remember midlet
  	this.midlet=midlet;
	  
	  try		
		{
			// load images
			
			// mines
			Tile1=Image.createImage("/images/_1.png");
			Tile2=Image.createImage("/images/_2.png");
			Tile3=Image.createImage("/images/_3.png");
			Tile4=Image.createImage("/images/_4.png");
			Tile5=Image.createImage("/images/_5.png");
			Tile6=Image.createImage("/images/_6.png");
			Tile7=Image.createImage("/images/_7.png");
			Tile8=Image.createImage("/images/_8.png");
			
			// mask
		  TileMask=Image.createImage("/images/_mask.png");
			
			// flag
		  TileFlag=Image.createImage("/images/_flag.png");
			
      // bomb
      TileBomb=Image.createImage("/images/_bomb.png");
			
			// fuzzy unknown
      TileUnknown=Image.createImage("/images/_fuzzy.png");
      
      // smily
      Smiley=Image.createImage("/images/_smily.png");
      SmileyLost=Image.createImage("/images/_smilyLost.png");
      SmileyCool=Image.createImage("/images/_smilyCool.png");
			
		  try
		  {  // open the record store
		     // Opening without create throws if no scores were saved yet, which sends control to
		     // the catch below and its defaults; a record that is too short to parse ends up there
		     // too.
		     RecordStore scoresStore=RecordStore.openRecordStore("caveStore", false);
		     
		     // get last record
		     byte[] Data=scoresStore.getRecord(scoresStore.getNextRecordID() - 1);
		     
		     // read in high scores
		     ScoreData=new String(Data);
		     // Record layout is four 5-character names (characters 0 to 19) followed by four
		     // 3-digit times (characters 20 to 31). For example, "_____" repeated four times then
		     // "042999999999" gives the easy level a time of 42.
		     ScoreNames[1]=ScoreData.substring(0,5);
		     ScoreNames[2]=ScoreData.substring(5,5*2);
		     ScoreNames[3]=ScoreData.substring(5*2,5*3);
		     ScoreNames[4]=ScoreData.substring(5*3,5*4);
		     
		     ScoreTimes[1]=Integer.parseInt(ScoreData.substring(5*4,5*4 + 3));
		     ScoreTimes[2]=Integer.parseInt(ScoreData.substring(5*4 + 3,5*4 + 3*2));
		     ScoreTimes[3]=Integer.parseInt(ScoreData.substring(5*4 + 3*2,5*4 + 3*3));
		     ScoreTimes[4]=Integer.parseInt(ScoreData.substring(5*4 + 3*3,5*4 + 3*4));
		     
		     // close and delete the record store
		     scoresStore.closeRecordStore();
		     // The store is deleted after reading; the saveRecords call at the end of startGame
		     // creates it again with one record holding the same scores.
		     RecordStore.deleteRecordStore("caveStore");
		  }
		  catch (Exception e)
		  {  // create defaults
		  	// Default entries have a blank name of underscores and the time 999, so any win of
		  	// fewer than 999 seconds becomes a new best.
		  	ScoreNames[1]="_____";
		  	ScoreTimes[1]=999;
		  	ScoreNames[2]="_____";
		  	ScoreTimes[2]=999;
		  	ScoreNames[3]="_____";
		  	ScoreTimes[3]=999;
		  	ScoreNames[4]="_____";
		  	ScoreTimes[4]=999;
		  }
		  
		  // start game
		  startGame((byte)12,(byte)9,(byte)17);
		}
		catch(Exception e)
		{
				// If an image fails to load, startGame is skipped and the board fields keep their
				// zero defaults, so render below draws an empty screen.
				System.out.println(e.toString());
				e.printStackTrace(); 
		}
		
		render();
		
	}
	
	// start a new game
	private void startGame(byte iGridCol, byte iGridRow, byte iMinesLeft)
	{
		// Every call resets the whole game: geometry, cursor, clock, flags and a fresh random mine
		// layout, then it saves the scores. The arguments are columns, rows and mine count;
		// callers pass 9x7/9, 12x9/17, 15x11/28 or 18x13/43, and keyPressed relies on these column
		// counts to pick the score slot.
		GridCol=iGridCol;
		GridRow=iGridRow;
		
		MinesLeft=iMinesLeft;
		
  	// get device dimensions
  	ScreenWidth=(short)getWidth();
  	ScreenHeight=(short)getHeight();
  	
  	// init cells
  	CellWidth=11;
  	CellHeight=11;
  	
  	// init cursor
  	CursorCol=0;
  	CursorRow=0;
		
		// set board size
		BoardWidth=(short)(CellWidth * GridCol);
		BoardHeight=(short)(CellHeight * GridRow);
		
		// Centres the board horizontally. For example, with a 176-pixel-wide screen and 12
		// columns: BoardWidth = 132 and BoardX = (176 - 132) / 2 = 22, so BoardRight = 154.
		BoardX=(short)((ScreenWidth - BoardWidth)/2);
	  // The board starts below the 17-pixel status bar drawn across the top by render and
	  // tickClock.
	  BoardY=17;
  	
  	// set boardright, bottom
  	BoardRight=(short)(BoardX + BoardWidth);
  	BoardBottom=(short)(BoardY + BoardHeight);
		
		// init timer
		Seconds=0;
		
		// state = playing
		GameState=5;
		
		// see scores
		SeeScores=false;
		
		// new score
		NewScore=false;
	
	  // ticking off
	  Ticking=false;
  	
  	// Small system font, used for the status bar numbers in render.
  	font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
	  // get random generator
	  Random RandomNumberGenerator=new Random();
  	
  	// clear mines
  	for(byte x=0;x<GridCol;x++)
  	{
  		for(byte y=0;y<GridRow;y++)
  		{
  			// Only the active GridCol by GridRow area is cleared, and it is the only area the rest
  			// of the code reads.
  			BoardState[x][y]=0;
  			BoardSpecial[x][y]=3;
  		}
  	}
  	
  	// generate mines
  	for(byte m=0;m < MinesLeft;m++)
  	{
  		byte x;
  		byte y;
  		
  		do
  		{
  		  // Draws random cells until one without a mine turns up, so exactly MinesLeft distinct
  		  // cells become mines; this needs MinesLeft below GridCol*GridRow or the loop never ends.
  		  x=(byte)(Math.abs(RandomNumberGenerator.nextInt()) % GridCol);
  		  y=(byte)(Math.abs(RandomNumberGenerator.nextInt()) % GridRow);
  		} while (BoardSpecial[x][y]==4);
  		BoardSpecial[x][y]=4;
  	}
  	
  	// save scores
  	saveRecords();
	}
	
  /**
   * Packs the scores into the 32-character layout read by the constructor and stores it as the
   * only record of "caveStore". Any store error is swallowed, so the call always returns normally
   * and the in-memory scores are kept.
   */
  public final void saveRecords()
  {  // make new data
  	ScoreData=ScoreNames[1]+ScoreNames[2]+ScoreNames[3]+ScoreNames[4];
  	// Zero-pads each time to three digits: for 42, String.valueOf gives "42" of length 2,
  	// "000".substring(2) gives "0", and the result is "042".
  	ScoreData=ScoreData + "000".substring(String.valueOf(ScoreTimes[1]).length());
  	ScoreData=ScoreData + ScoreTimes[1];
  	ScoreData=ScoreData + "000".substring(String.valueOf(ScoreTimes[2]).length());
  	ScoreData=ScoreData + ScoreTimes[2];
  	ScoreData=ScoreData + "000".substring(String.valueOf(ScoreTimes[3]).length());
  	ScoreData=ScoreData + ScoreTimes[3];
  	ScoreData=ScoreData + "000".substring(String.valueOf(ScoreTimes[4]).length());
  	ScoreData=ScoreData + ScoreTimes[4];
     	
  	// convert new data to bytes
  	byte[] data=ScoreData.getBytes();
  	
  	// add or set record to data
  	try
  	{  // open the record store
  		 // Opens with create enabled. An empty store gets its first record; otherwise the newest
  		 // record, whose ID is one below getNextRecordID, is overwritten, so the store keeps one
  		 // current record.
  		 RecordStore ScoreStore=RecordStore.openRecordStore("caveStore", true);
  		 if (ScoreStore.getNumRecords()==0)
  		 {	ScoreStore.addRecord(data, 0, data.length);
  		 }
  		 else
  		 {  ScoreStore.setRecord(ScoreStore.getNextRecordID() - 1, data, 0, data.length);
			 }
		   // close the record store
		   ScoreStore.closeRecordStore();
		}
		catch (Exception e)
		{}	
  }
	
  /**
   * Creates a fresh Timer and task on each start, because a cancelled Timer cannot be scheduled
   * again; the first tick comes one second after the first flag or open action of a game.
   */
  private void startTimer()
  {  // Create the Task and the timer
  	Ticker=new ClockTask(this);
  	Clock=new Timer();
  	
  	// now we are ticking
  	Ticking=true;
  	
  	// Schedule the task to run every second
  	Clock.schedule(Ticker,1000, 1000);
  }
  
  private void stopTimer()
  {
  	// Clock is null until the first startTimer, so a new-level key pressed before any move only
  	// resets the flag.
  	if (Clock != null)
  	{  // now we're not ticking
  		 Ticking=false;
  		 
  		 // Stop the timer, ignoring any scheduled tasks
       Clock.cancel();
    }
 	}
	
  public final synchronized void tickClock()
  {  // add a second
  	 // Runs on the timer thread; the lock keeps it out of keyPressed, and a tick that waited
  	 // while the clock was stopped is dropped.
  	 if (Ticking==false) {return;}
  	 // Redraws just the status bar with the new count into the shared off-screen graphics,
  	 // restoring the previous colour at the end; ClockTask then calls repaint to show it.
  	 Seconds++;

  	 // render clock
  	 int c=this.graphics.getColor();

  	 // score box
  	 this.graphics.setColor(200,200,200);
  	 this.graphics.fillRect(BoardX +  1,1,BoardWidth -1,15);
  	 
     this.graphics.setColor(0,0,0);
     this.graphics.drawString(String.valueOf(Seconds) ,BoardRight - 2,2,Graphics.RIGHT | Graphics.TOP);  	 
     this.graphics.drawString(String.valueOf(MinesLeft) ,BoardX + 3,2,Graphics.LEFT | Graphics.TOP);
     this.graphics.drawImage(Smiley, ScreenWidth/2,1,Graphics.HCENTER | Graphics.TOP);
  	 this.graphics.setColor(c);
  }
  
	/**
	 * Handles one key. Digit keys arrive as the character codes '0' to '9' (48 to 57) and '#' as
	 * 35; each branch updates the state, then redraws the whole screen and flushes it.
	 */
	public final synchronized void keyPressed(int iKeyCode)
	{					
   // Check if ok key has been pressed
   if (SeeScores==false && (GameState==7 || GameState==9)) 
  	{
		 // The first key press after a game ends opens the results panel and picks the score slot
		 // from the column count (9, 12, 15, 18 give slots 1 to 4). That same key is then also
		 // handled by the switch below.
		 SeeScores=true;
		 ScoreEditCursor=0;
		 
		 if (GridCol==9) {ScoreSlot=1;}
		 if (GridCol==12) {ScoreSlot=2;}
		 if (GridCol==15) {ScoreSlot=3;}
		 if (GridCol==18) {ScoreSlot=4;}
		 
		 // if winning and score
	   if (GameState==9 && Seconds < ScoreTimes[ScoreSlot])
	   {
		   // A faster win replaces the stored time and resets the name to underscores so the
		   // player can type a new one with the arrow keys.
		   ScoreTimes[ScoreSlot]=Seconds;
		   NewScore=true;
		   
		 	 ScoreNames[ScoreSlot]="_____";
		 }
		}; 
		
		switch(iKeyCode)
	  {
      case -3:
      case 52:  // LEFT (key 4)
      	// While a new best name is being edited, left and right move the letter cursor within 0 to
      	// 4 rather than the board cursor.
      	if (SeeScores==true && NewScore==true && GameState==9)
      	{
      		if (ScoreEditCursor>0) 
          {
      		  ScoreEditCursor--;
      	  }
    	  }
        else
        {
         if (CursorCol>0) 
         {  
           CursorCol--;
  	  	  }
        }
        render();
        flushGraphics();
        break;
        
      case -2:
      case 56:  // DOWN (key 8)
      	if (SeeScores==true && NewScore==true && GameState==9)
      	{
      		char nameLetter;
      		// Down cycles the letter under the edit cursor forward through '_', ' ', 'A' to 'Z'
      		// and back to '_'; for example, 'C' becomes 'D' and 'Z' wraps to '_'. The name is
      		// rebuilt around the one changed character.
      		nameLetter=ScoreNames[ScoreSlot].charAt(ScoreEditCursor);
      		if (nameLetter=='_') {nameLetter=' ';}
      		else
      		{
      		  if (nameLetter==' ') {nameLetter='A';}
      		  else
      		  {
      		    if (nameLetter=='Z') {nameLetter='_';}
      		    else
      		    {
      		    	nameLetter++;
      		    }
      		  }
      	  }
      		
      		ScoreNames[ScoreSlot]=ScoreNames[ScoreSlot].substring(0,ScoreEditCursor) + nameLetter + ScoreNames[ScoreSlot].substring(ScoreEditCursor + 1);
      	}
      	else
        { 
         if (CursorRow<GridRow - 1) 
         {  
           CursorRow++;
  	  	  }
        }
        render();
        flushGraphics();
        break;

      case -1:
      case 50:  // UP (key 2)
      	if (SeeScores==true && NewScore==true && GameState==9)
      	{
      		char nameLetter;
      		// Up cycles the same ring in reverse: 'A' goes to ' ', ' ' to '_', '_' to 'Z', and any
      		// other letter steps back by one.
      		nameLetter=ScoreNames[ScoreSlot].charAt(ScoreEditCursor);
      		if (nameLetter=='A') {nameLetter=' ';}
      		else
      		{
      		  if (nameLetter==' ') {nameLetter='_';}
      		  else
      		  {
      		  	if (nameLetter=='_') {nameLetter='Z';}
      		  	else
      		  	{	      		  
      		      nameLetter--;
      		    }
      		  }
      	  }
      		
      		ScoreNames[ScoreSlot]=ScoreNames[ScoreSlot].substring(0,ScoreEditCursor) + nameLetter + ScoreNames[ScoreSlot].substring(ScoreEditCursor + 1);
      	}
      	else
        {

        	 if (CursorRow>0) 
         {  
           CursorRow--;
  	  	  }
        }
        render();
        flushGraphics();
        break;

      case -4:
      case 54:  // RIGHT (key 6)
      	if (SeeScores==true && NewScore==true && GameState==9)
      	{
      		if (ScoreEditCursor<5 - 1) 
          {
      		  ScoreEditCursor++;
      	  }
    	  } else
        {
         if (CursorCol < GridCol - 1) 
         {  
           CursorCol++;
  	  	  }
        }
        render();
        flushGraphics();
        break;

      case 35:  // PERFORM ACTION (key #)
      	// Each new-level key rebuilds the board first; startGame already clears Ticking, and
      	// stopTimer then cancels the old Timer so the clock stays at 0 until the next move.
      	startGame((byte)9,(byte)7,(byte)9);
      	render();
      	stopTimer();
        flushGraphics();
        break;
        
      case 55:  // PERFORM ACTION (key 7)
      	startGame((byte)12,(byte)9,(byte)17);
      	render();
      	stopTimer();
        flushGraphics();
        break;
        
      case 57:  // PERFORM ACTION (key 9)
      	startGame((byte)15,(byte)11,(byte)28);
      	render();
      	stopTimer();
        flushGraphics();
        break;
        
      case 48:  // PERFORM ACTION (key 0)
      	startGame((byte)18,(byte)13,(byte)43);
      	render();
      	stopTimer();
        flushGraphics();
        break;

      case -10:
      case -5:
      case 53:  // FLAG (key 5)
      	// Flag actions do nothing once the game is lost or won. The first flag or open of a game
      	// starts the clock.
      	if (GameState!=7 && GameState!=9)
      	{
      	 if (Ticking==false)
    	   {
    		 	// Schedule the task
    		  startTimer();
    		  }
      	 // Cycles a cell through covered, flagged and unknown; an opened cell (2) is left as it
      	 // is. Only the covered-to-flag and flag-to-unknown steps change the mine counter.
      	 if (BoardState[CursorCol][CursorRow]==0)
      	 {  // covered -> flag
      	   BoardState[CursorCol][CursorRow]=1;
      	   MinesLeft--;
      	 }
      	 else if (BoardState[CursorCol][CursorRow]==1)
      	 {  // flag -> unknown
      	   BoardState[CursorCol][CursorRow]=3;
      	   MinesLeft++;
      	 }
      	 else if (BoardState[CursorCol][CursorRow]==3)
      	 {  // unknown -> covered
      	   BoardState[CursorCol][CursorRow]=0;
      	 }
      	}
        render();
        flushGraphics();
        break;

		  case -6: 
      case 49:  // PERFORM ACTION (key 1)
      	if (GameState!=7 && GameState!=9)
      	{
      	 if (Ticking==false)
    	   {
    		 	// Schedule the task
    		  startTimer();
    		  }
           
           // Opening a mine loses only if the cell is covered or unknown, so a flagged cell is
           // protected. On a loss, every mine on the board is shown as opened, which render draws
           // with the bomb tile.
           if (BoardSpecial[CursorCol][CursorRow]==4 && (BoardState[CursorCol][CursorRow]==0 || BoardState[CursorCol][CursorRow]==3))
      	   {
      	   	// lost - bang
      	   	for(byte x=0;x<GridCol;x++)
      	   	{
      	   		for(byte y=0;y<GridRow;y++)
      	   		{
      	   			if (BoardSpecial[x][y]==4)
      	   			{
      	   			BoardState[x][y]=2;
      	   		  }
      	   		}
      	   	};
      	  	GameState=7;          	
      	  	stopTimer();
      	  	    
    	      try
    	      {
    	      	// Vibrates for 300 ms; any error, for example on a device without a vibrator, is
    	      	// caught so the loss still finishes.
    	      	Display.getDisplay(midlet).vibrate(300);
    	      }
    	      catch (Exception e)
    	      {
    	      	// no vibrator
    	      }
      	  }
      	  else
    	    {  // if empty - show neighbours
      	    // An empty cell goes to revealCell, which also opens neighbouring empty areas.
      	    revealCell(CursorCol,CursorRow);
          }
      	}

       	// check for win
       	boolean AllClear=true;
        // The game is won when every cell that is not a mine is opened; flags are not needed for a
        // win.
        for(byte x=0;x<GridCol;x++)
        {
       		for(byte y=0;y<GridRow;y++)
       		{
       			if (BoardState[x][y] != 2 && BoardSpecial[x][y] !=4)
       			{
       				AllClear=false;
       			}
       		}
       	}
       	
       	if (AllClear==true)
        {	GameState=9;
          stopTimer();
        }
      render();
      flushGraphics();
      break;
      
      default:
        // Any other key still draws the results panel opened above.
        render();
        flushGraphics();
        break;
	  }
	} 

	// Render the game.
	private void render()
	{
		// Redraws the whole screen into the off-screen buffer on each call: background, board
		// area, grid lines, each cell's tile, the status bar, the cursor and, once a game has
		// ended and a key was pressed, the results panel.
		graphics=getGraphics();

		graphics.setColor(0,0,0);

	  // clear screen
	  graphics.setColor(100,100,100);
	  
	  graphics.fillRect(0,0,ScreenWidth,ScreenHeight);
   	
  	graphics.setColor(255,255,255);
  	graphics.fillRect(BoardX,BoardY,BoardWidth,BoardHeight);
	
		graphics.setColor(200,200,200);

		// board background
		for(byte col=0;col<=GridCol; col++)
		{
	  	// Loops run to GridCol and GridRow inclusive so the last edge line is drawn too; for 12
	  	// columns that is 13 vertical lines.
	  	short x=(short)(col * CellWidth + BoardX);
	    graphics.drawLine(x, BoardY, x, BoardBottom - 1);
		}

		for(byte row=0;row<=GridRow;row++)
		{
	  	short y=(short)(row * CellHeight + BoardY);
	    graphics.drawLine(BoardX, y, BoardRight - 1, y);
		}
		
		graphics.setColor(0,0,0);
		graphics.setFont(font);
		
		// draw board
		for(byte column=0;column<GridCol;column++)
		{
			short x=(short)(column * CellWidth + BoardX);
		
			for(byte row=0;row<GridRow;row++)
			{
			  short y=(short)(row * CellHeight + BoardY);
			
		    switch(BoardState[column][row])
		    {
		    	case 0:  // covered
		    		graphics.drawImage(TileMask, x, y,Graphics.TOP | Graphics.LEFT);
		    		break;
		    		
		    	case 1: // flag
		    		graphics.drawImage(TileFlag, x, y,Graphics.TOP | Graphics.LEFT);
		    		break;  
		    
		    	case 2:  // opened
		    	  
		    	  // check if this is a mine
		    	  if (BoardSpecial[column][row]==4)
		    	  {	graphics.drawImage(TileBomb, x, y,Graphics.TOP | Graphics.LEFT);
		    	  }
		    	  else
		    	  {  // how many mines near?
		    	     // The count of mines in the up to 8 neighbours is found by scanning the 3x3
		    	     // block clipped to the grid. The cell itself is never a mine in this branch,
		    	     // so including it adds nothing. A count of 0 draws no tile and leaves the
		    	     // white board showing.
		    	     byte Mines=0;

		    	     for(byte nearCol=-1;nearCol<=1;nearCol++)
		    	     {
		    	   	   byte checkCol=(byte)(column + nearCol);
		    	     	 if (checkCol>=0 && checkCol<GridCol)
		    	     	 {  for(byte nearRow=-1;nearRow<=1;nearRow++)
		    	     	    {  byte checkRow=(byte)(row + nearRow);
		    	     	  	   if (checkRow>=0 && checkRow<GridRow)
		    	     	  	   {
		    	     	  		   if (BoardSpecial[checkCol][checkRow]==4)
		    	     	  		   {	Mines++;
		    	     	  		   }
		    	     	  	   }
		    	     	    }
		    	     	 }
		    	     }
		    	    
		    	     // draw the correct tile
		    	     if (Mines==1)
		    	     { 
		    	     	graphics.drawImage(Tile1, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }
		    	     if (Mines==2)
		    	     { 
		    	     	graphics.drawImage(Tile2, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }		    	     
		    	     if (Mines==3)
		    	     { 
		    	     	graphics.drawImage(Tile3, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }
		    	     
		    	     if (Mines==4)
		    	     { 
		    	     	graphics.drawImage(Tile4, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }
		    	     if (Mines==5)
		    	     { 
		    	     	graphics.drawImage(Tile5, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }
		    	     
		    	     if (Mines==6)
		    	     { 
		    	     	graphics.drawImage(Tile6, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }
		    	     if (Mines==7)
		    	     { 
		    	     	graphics.drawImage(Tile7, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }
		    	     
		    	     if (Mines==8)
		    	     { 
		    	     	graphics.drawImage(Tile8, x, y,Graphics.TOP | Graphics.LEFT);
		    	     }		    	   

		    	   }
		    	   break;
		    	   
	    	  case 3: // unknown
		    		graphics.drawImage(TileUnknown, x, y,Graphics.TOP | Graphics.LEFT);
		    		break;
		    	}
			}
		}
    
  	graphics.setColor(100,100,100);
  	// Status bar: a grey frame from y=0 to 17 with a lighter box inside, covering the board width,
  	// with the smiley centred on the screen.
  	graphics.fillRect(BoardX,0,BoardWidth + 1,17);
  	
  	graphics.setColor(200,200,200);
  	graphics.fillRect(BoardX + 1,1,BoardWidth - 1,15);
  	     	
  	graphics.drawImage(Smiley, ScreenWidth/2,1,Graphics.HCENTER | Graphics.TOP);
    	
    // draw focus
	  graphics.setColor(0,0,255);
    // The cursor is drawn as two nested blue rectangles so it stays visible over any tile.
    graphics.drawRect(CursorCol * CellWidth + BoardX,CursorRow * CellHeight + BoardY,CellWidth,CellHeight);
    graphics.drawRect(CursorCol * CellWidth + BoardX+1,CursorRow * CellHeight + BoardY+1,CellWidth-2,CellHeight-2);
    
    // A finished game redraws the bar so the lost or cool smiley covers the normal one; the
    // counters are drawn on top afterwards.
    if (GameState==7)
    {  graphics.setColor(100,100,100);
  	   graphics.fillRect(BoardX,0,BoardWidth + 1,17);
  	
  	   graphics.setColor(200,200,200);
  	   graphics.fillRect(BoardX + 1,1,BoardWidth - 1, 15);  	
 
      	graphics.drawImage(SmileyLost, ScreenWidth/2,1,Graphics.HCENTER | Graphics.TOP);
    }
 
  if (GameState==9)
    {  graphics.setColor(100,100,100);
  	   graphics.fillRect(BoardX,0,BoardWidth + 1,17);
  	
  	   graphics.setColor(200,200,200);
  	   graphics.fillRect(BoardX + 1,1,BoardWidth - 1, 15);  	
 
      	graphics.drawImage(SmileyCool, ScreenWidth/2,1,Graphics.HCENTER | Graphics.TOP);
    }
 
    // render status bar
  	graphics.setColor(0,0,0);
    graphics.drawString(String.valueOf(MinesLeft) ,BoardX + 3,2,Graphics.LEFT | Graphics.TOP);
    graphics.drawString(String.valueOf(Seconds) ,BoardRight - 2,2,Graphics.RIGHT | Graphics.TOP);
    
    if (SeeScores==true)
    {  graphics.setColor(200,200,200);
       // Results panel centred on the screen, listing the best time for each of the four levels;
       // the row of a new best is drawn in white so the player can see which name is being edited.
       graphics.fillRect((ScreenWidth/2) - 64,40-2,62*2 + 5,68 + 5);

       graphics.setColor(0,0,0);
       graphics.drawRect((ScreenWidth/2) - 62,40,62*2,68);
       
  	   graphics.setColor(0,0,0);
  	   
  	   graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
       graphics.drawString("Results",(ScreenWidth/2) - (29*2),40 + 2,Graphics.LEFT | Graphics.TOP);
       
       graphics.setColor(100,100,100);
       
       if (ScoreSlot==1 && NewScore==true && GameState==9) {graphics.setColor(255,255,255);}
       graphics.drawString("Easy  " + ScoreNames[1] + " " + ScoreTimes[1],(ScreenWidth/2) - (29*2),40 + (8*2),Graphics.LEFT | Graphics.TOP);

       graphics.setColor(100,100,100);
       if (ScoreSlot==2 && NewScore==true && GameState==9) {graphics.setColor(255,255,255);}
       graphics.drawString("Medi  " + ScoreNames[2] + " " + ScoreTimes[2],(ScreenWidth/2) - (29*2),68,Graphics.LEFT | Graphics.TOP);

       graphics.setColor(100,100,100);
       if (ScoreSlot==3 && NewScore==true && GameState==9) {graphics.setColor(255,255,255);}
       graphics.drawString("Hard  " + ScoreNames[3] + " " + ScoreTimes[3],(ScreenWidth/2) - (29*2),80,Graphics.LEFT | Graphics.TOP);

       graphics.setColor(100,100,100);
       if (ScoreSlot==4 && NewScore==true && GameState==9) {graphics.setColor(255,255,255);}
       graphics.drawString("Prof  " + ScoreNames[4] + " " + ScoreTimes[4],(ScreenWidth/2) - (29*2),92,Graphics.LEFT | Graphics.TOP);

       // Saving on each panel redraw stores the new best time and every edited letter of the name
       // as it changes.
       saveRecords();
    }

	}
	
  // Reveal connecting caverns 
	private void revealCell(byte column,byte row)
	{
  	
	  // Opens a covered or unknown cell; flagged and already opened cells are left alone, which
	  // also stops the recursion from visiting a cell twice. If any neighbour is a mine, the cell
	  // stays a lone number and nothing more is opened.
	  if (BoardState[column][row]==0 || BoardState[column][row]==3)
	  {	BoardState[column][row]=2;
	  
	  	// for each cell around this one
	    for(byte nearCol=-1;nearCol<=1;nearCol++)
	    {
	    	byte checkCol=(byte)(nearCol + column);
	      if (checkCol >= 0 && checkCol < GridCol)
	      {
	      	for(byte nearRow=-1;nearRow<=1;nearRow++)
	      	{
	      		byte checkRow=(byte)(nearRow + row);
	          if (!(nearCol==0 && nearRow==0) && checkRow >= 0 && checkRow < GridRow)
	    	    {
	   	    	  if (BoardSpecial[checkCol][checkRow]==4)
	   	    	  {	return;
	    	      }
	    	    }
	      	}
	      }
	    }
	    
	    // for each cell around this one
	    for(byte nearCol=-1;nearCol<=1;nearCol++)
	    {
	    	// Only when no neighbour is a mine does it recurse into each non-mine neighbour. Each
	    	// of those opens and spreads further in the same way, so a whole empty area opens
	    	// along with its numbered border.
	    	byte checkCol=(byte)(nearCol + column);
	      if (checkCol >= 0 && checkCol < GridCol)
	      {
	      	for(byte nearRow=-1;nearRow<=1;nearRow++)
	      	{
	      		byte checkRow=(byte)(nearRow + row);
	          if (!(nearCol==0 && nearRow==0) && checkRow >= 0 && checkRow < GridRow)
	    	    {
	   	    	  if (BoardSpecial[checkCol][checkRow]==3)
	   	    	  {
	   	    		  revealCell(checkCol,checkRow);
	   	    	  }
	      			}
	      	}
	      }
	    }
	  }
	}
}
