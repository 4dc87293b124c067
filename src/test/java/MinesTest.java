/*
 * Drives the Mines game through a headless emulator and checks its state by reflection. Each test
 * starts a fresh MIDlet and canvas in start() and tears the context down in stop(). Key presses go
 * through one method handle, so every move follows the game's own key handling. Helpers read the
 * board arrays and counters and find mines or open cells, so tests work with any random layout.
 * The scores tests also restart the MIDlet and edit its record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//===========================================================================
// MinesTest class
//===========================================================================

/**
 * Plays the Mines MIDlet in MicroEmulator's headless host with a memory record store, pressing
 * keys as the phone delivers them. The board and counters are only read, by reflection, since the
 * mines are random.
 **/

public class MinesTest
{
	// key codes as MinesCanvas.keyPressed reads them
	static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, SELECT=-5, SOFT=-6;
	/**
	 * Digit keys as the tests use them: 1 opens a cell, 5 flags it, 3 shows the scores and 7 deals
	 * a fresh medium board.
	 */
	static final int KEY_1=49, KEY_3=51, KEY_5=53, KEY_7=55;

	// status bar smiley and a spot inside the results panel on the 176 pixel screen
	static final int SMILEY_X=88, SMILEY_Y=8, PANEL_X=25, PANEL_Y=60;

	/**
	 * Both are reassigned when a test builds a new MIDlet instance, so the helpers always read the
	 * current canvas.
	 */
	private MIDlet midlet;
	private GameCanvas canvas;
	// a method handle, as reflective calls into the MIDlet's class loader fail once inflated
	private MethodHandle press;

	/**
	 * The canvas field must be read and the handle built before any test presses a key.
	 */
	@Before
	public void start() throws Throwable
	{
		Headless.main(new String[] {"--rms", "memory", "Mines"});
		midlet=MIDletBridge.getCurrentMIDlet();
		canvas=(GameCanvas)get(midlet, "canvas");
		press=MethodHandles.lookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class));
	}

	@After
	public void stop()
	{
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
	}

	// helpers

	static Object get(Object o, String name) throws Throwable
	{
		// Walks up from the runtime class, so fields declared in a superclass of the canvas are
		// found too.
		for (Class<?> c=o.getClass();;c=c.getSuperclass())
		{
			try
			{
				Field f=c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
				// Rethrows only once the top of the hierarchy has been searched without a match.
				if (c.getSuperclass()==null) {throw e;}
			}
		}
	}

	int num(String name) throws Throwable
	{
		return ((Number)get(canvas, name)).intValue();
	}

	byte[][] board(String name) throws Throwable
	{
		return (byte[][])get(canvas, name);
	}

	String name(int slot) throws Throwable
	{
		return ((String[])get(canvas, "ScoreNames"))[slot];
	}

	int best(int slot) throws Throwable
	{
		return ((int[])get(canvas, "ScoreTimes"))[slot];
	}

	void key(int... codes) throws Throwable
	{
		// Codes are delivered one at a time in order, each fully handled before the next.
		for (int code : codes) {press.invoke(canvas, code);}
	}

	/**
	 * Reads the cursor after every press and moves columns first, then rows, one cell per key.
	 */
	void moveTo(int col, int row) throws Throwable
	{
		while (num("CursorCol") < col) {key(RIGHT);}
		while (num("CursorCol") > col) {key(LEFT);}
		while (num("CursorRow") < row) {key(DOWN);}
		while (num("CursorRow") > row) {key(UP);}
	}

	int pixel(int x, int y) throws Throwable
	{
		int[] rgb=new int[1];
		((Image)get(canvas, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte of getRGB's ARGB value so colors compare as plain RGB.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A BoardSpecial value of 4 marks a mine throughout these tests.
	 */
	int mines() throws Throwable
	{
		int n=0;
		for (int x=0;x<num("GridCol");x++)
		{
			for (int y=0;y<num("GridRow");y++)
			{
				if (board("BoardSpecial")[x][y]==4) {n++;}
			}
		}
		return n;
	}

	// whether the cell or one beside it is a mine, or with open, an opened cell with no mine beside it
	boolean near(int col, int row, boolean open) throws Throwable
	{
		// Bounds are clamped to the grid, so a corner such as (0,0) checks only x 0..1 and y 0..1.
		for (int x=Math.max(col - 1, 0);x<=Math.min(col + 1, num("GridCol") - 1);x++)
		{
			for (int y=Math.max(row - 1, 0);y<=Math.min(row + 1, num("GridRow") - 1);y++)
			{
				// In open mode a cell qualifies when a neighbour, or the cell itself, is opened
				// (state 2) and has no mine in its own 3x3 block.
				if (open ? board("BoardState")[x][y]==2 && !near(x, y, false) : board("BoardSpecial")[x][y]==4) {return true;}
			}
		}
		return false;
	}

	// first mine, or first safe cell with no mine beside it, in column order
	int[] find(boolean mine) throws Throwable
	{
		for (int x=0;x<num("GridCol");x++)
		{
			for (int y=0;y<num("GridRow");y++)
			{
				if (mine ? board("BoardSpecial")[x][y]==4 : !near(x, y, false)) {return new int[] {x, y};}
			}
		}
		// Null means every cell has a mine in its 3x3 block; the reveal test redeals until this is
		// not so.
		return null;
	}

	/**
	 * Reads the board again for each cell, so cells already opened by an earlier flood are
	 * skipped.
	 */
	void win() throws Throwable
	{
		for (int x=0;x<num("GridCol");x++)
		{
			for (int y=0;y<num("GridRow");y++)
			{
				if (board("BoardSpecial")[x][y]!=4 && board("BoardState")[x][y]!=2)
				{
					moveTo(x, y);
					key(KEY_1);
				}
			}
		}
	}

	void waitFor(String field, int atLeast) throws Throwable
	{
		// Polls for at most 600 × 100 ms, or 60 seconds, before asserting.
		for (int i=0;i<600 && num(field) < atLeast;i++) {Thread.sleep(100);}
		assertTrue(field + " reached " + atLeast, num(field) >= atLeast);
	}

	Object shown() throws Throwable
	{
		// Waits at most 10 seconds and may still return null.
		for (int i=0;i<100 && Display.getDisplay(midlet).getCurrent()==null;i++) {Thread.sleep(100);}
		return Display.getDisplay(midlet).getCurrent();
	}

	// the jobs

	@Test
	public void startsOnTheMediumBoard() throws Throwable
	{
		assertSame(canvas, shown());
		assertEquals(12, num("GridCol"));
		assertEquals(9, num("GridRow"));
		assertEquals(17, num("MinesLeft"));
		assertEquals(17, mines());
		assertEquals(0, num("Seconds"));
		// 5 is the state of a new, untouched game; 7 means lost and 9 means won in the tests
		// below.
		assertEquals(5, num("GameState"));
		assertEquals(0xFFFF00, pixel(SMILEY_X, SMILEY_Y));
		assertEquals("_____", name(2));
		assertEquals(999, best(2));
	}

	@Test
	public void cursorMovesAndStopsAtTheEdges() throws Throwable
	{
		// Pressing UP and LEFT from the start leaves the cursor at 0,0, so it does not wrap.
		key(UP, LEFT);
		assertEquals(0, num("CursorCol"));
		assertEquals(0, num("CursorRow"));
		// Twenty steps are more than the grid, so the cursor stops at the last column 11 and row
		// 8.
		for (int i=0;i<20;i++) {key(RIGHT, DOWN);}
		assertEquals(11, num("CursorCol"));
		assertEquals(8, num("CursorRow"));
		// These digit keys move left and up, and 54 and 56 move right and down.
		key(52, 50);
		assertEquals(10, num("CursorCol"));
		assertEquals(7, num("CursorRow"));
		key(54, 56);
		assertEquals(11, num("CursorCol"));
		assertEquals(8, num("CursorRow"));
	}

	@Test
	public void revealFloodsToTheNumbersAndAMineLoses() throws Throwable
	{
		// KEY_7 redeals until some cell has no mine in its 3x3 block, so the first reveal floods.
		while (find(false)==null) {key(KEY_7);}
		int[] empty=find(false);
		moveTo(empty[0], empty[1]);
		key(KEY_1);

		// the region: a cell is open exactly when it or one beside it is an opened cell with no mine beside it
		for (int x=0;x<12;x++)
		{
			for (int y=0;y<9;y++) {assertEquals("cell " + x + "," + y, near(x, y, true), board("BoardState")[x][y]==2);}
		}

		int[] mine=find(true);
		moveTo(mine[0], mine[1]);
		// SOFT on a mine loses the game just as a reveal would.
		key(SOFT);
		assertEquals(7, num("GameState"));
		for (int x=0;x<12;x++)
		{
			for (int y=0;y<9;y++)
			{
				if (board("BoardSpecial")[x][y]==4) {assertEquals(2, board("BoardState")[x][y]);}
			}
		}
		assertEquals(0xFF6464, pixel(SMILEY_X, SMILEY_Y));
		// A reveal after losing leaves the game lost.
		key(KEY_1);
		assertEquals(7, num("GameState"));
	}

	@Test
	public void openingEverySafeCellWins() throws Throwable
	{
		win();
		assertEquals(9, num("GameState"));
		assertFalse((Boolean)get(canvas, "Ticking"));
		assertEquals(0x00DCDC, pixel(SMILEY_X, SMILEY_Y));
	}

	@Test
	public void flagCyclesAndTheCounterGoesBelowZero() throws Throwable
	{
		int[] mine=find(true);
		moveTo(mine[0], mine[1]);
		// Flagging sets state 1 and takes one from the counter, 17 to 16.
		key(KEY_5);
		assertEquals(1, board("BoardState")[mine[0]][mine[1]]);
		assertEquals(16, num("MinesLeft"));
		// a flagged mine does not blow up
		key(KEY_1);
		assertEquals(5, num("GameState"));
		assertEquals(1, board("BoardState")[mine[0]][mine[1]]);
		// SELECT turns the flag into state 3 and puts the counter back, and key -10 clears the
		// cell to state 0.
		key(SELECT);
		assertEquals(3, board("BoardState")[mine[0]][mine[1]]);
		assertEquals(17, num("MinesLeft"));
		key(-10);
		assertEquals(0, board("BoardState")[mine[0]][mine[1]]);
		assertEquals(17, num("MinesLeft"));

		// Flags the 18 cells (0,0) to (11,0) and (0,1) to (5,1); the counter does not stop at
		// zero, so 17 - 18 = -1.
		for (int i=0;i<18;i++)
		{
			moveTo(i % 12, i / 12);
			key(KEY_5);
		}
		assertEquals(-1, num("MinesLeft"));
	}

	@Test
	public void levelKeysStartAFreshBoard() throws Throwable
	{
		// Each row holds the key, columns, rows and mines; the last row returns to the medium
		// board.
		int[][] levels={{35, 9, 7, 9}, {57, 15, 11, 28}, {48, 18, 13, 43}, {KEY_7, 12, 9, 17}};
		for (int[] level : levels)
		{
			// Flags a cell first, so the reset can be seen to stop the clock and clear every cell
			// state.
			key(RIGHT, KEY_5);
			assertTrue((Boolean)get(canvas, "Ticking"));
			key(level[0]);
			assertEquals(level[1], num("GridCol"));
			assertEquals(level[2], num("GridRow"));
			assertEquals(level[3], num("MinesLeft"));
			assertEquals(level[3], mines());
			assertEquals(0, num("CursorCol"));
			assertEquals(0, num("Seconds"));
			assertFalse((Boolean)get(canvas, "Ticking"));
			for (int x=0;x<level[1];x++)
			{
				for (int y=0;y<level[2];y++) {assertEquals(0, board("BoardState")[x][y]);}
			}
		}
	}

	@Test
	public void clockStartsOnTheFirstMoveAndStopsOnTheEnd() throws Throwable
	{
		assertFalse((Boolean)get(canvas, "Ticking"));
		key(KEY_5, KEY_5, KEY_5);
		assertTrue((Boolean)get(canvas, "Ticking"));
		waitFor("Seconds", 1);
		int[] mine=find(true);
		moveTo(mine[0], mine[1]);
		key(KEY_1);
		assertEquals(7, num("GameState"));
		assertFalse((Boolean)get(canvas, "Ticking"));
		assertTrue((Boolean)get(get(canvas, "Clock"), "cancelled"));
	}

	@Test
	public void aFastWinStoresTheTimeAndATypedName() throws Throwable
	{
		win();
		key(KEY_3);
		assertTrue((Boolean)get(canvas, "SeeScores"));
		// 200 × 0x10101 is red, green and blue each 200.
		assertEquals(200 * 0x10101, pixel(PANEL_X, PANEL_Y));
		assertEquals(num("Seconds"), best(2));
		// The letter cycle goes '_', ' ', 'A' to 'Z', so three DOWNs give 'B'; RIGHT moves to the
		// second letter, and UP from '_' wraps to 'Z'.
		key(DOWN, DOWN, DOWN, RIGHT, UP);
		assertEquals("BZ___", name(2));

		// the letter cycle wraps both ways: '_', ' ', 'A' to 'Z', then '_' again
		for (int i=0;i<28;i++) {key(DOWN);}
		assertEquals("BZ___", name(2));
		key(UP, UP);
		assertEquals("BX___", name(2));
		// X sits 25 steps after '_' in the 28-entry cycle, so 25 UPs return to '_'.
		for (int i=0;i<25;i++) {key(UP);}
		assertEquals("B____", name(2));

		// the name cursor stops at both ends
		key(LEFT, LEFT, DOWN);
		assertEquals("C____", name(2));
		for (int i=0;i<6;i++) {key(RIGHT);}
		key(DOWN);
		assertEquals("C___ ", name(2));
	}

	@Test
	public void aSlowerWinKeepsTheBestTime() throws Throwable
	{
		win();
		key(KEY_3, DOWN);
		int fastest=best(2);
		key(KEY_7, KEY_5);
		// Waits until the clock passes the stored best, so this win is slower.
		waitFor("Seconds", fastest + 1);
		key(KEY_5, KEY_5);
		win();
		key(KEY_3);
		assertEquals(fastest, best(2));
		assertEquals(" ____", name(2));
	}

	@Test
	public void scoresSurviveARestartAndABrokenRecordGivesDefaults() throws Throwable
	{
		win();
		key(KEY_3, DOWN, DOWN, DOWN);
		int fastest=best(2);
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);

		// A new instance after destroyApp must load slot 2 from the record store.
		midlet=midlet.getClass().newInstance();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		canvas=(GameCanvas)get(midlet, "canvas");
		assertEquals("B____", name(2));
		assertEquals(fastest, best(2));
		assertEquals("_____", name(1));
		assertEquals(999, best(1));

		RecordStore store=RecordStore.openRecordStore("caveStore", false);
		// Overwrites the last added record with only the five name bytes, and the next instance
		// falls back to defaults for slot 2.
		store.setRecord(store.getNextRecordID() - 1, "B____".getBytes(), 0, 5);
		store.closeRecordStore();
		midlet=midlet.getClass().newInstance();
		canvas=(GameCanvas)get(midlet, "canvas");
		assertEquals("_____", name(2));
		assertEquals(999, best(2));
	}

	@Test
	public void pauseAndResumeKeepTheBoard() throws Throwable
	{
		key(RIGHT, KEY_5, DOWN, KEY_1);
		// clone copies only the outer array, so each column is cloned as well to keep an
		// independent snapshot.
		byte[][] before=board("BoardState").clone();
		for (int x=0;x<before.length;x++) {before[x]=before[x].clone();}
		int col=num("CursorCol"), row=num("CursorRow"), left=num("MinesLeft");

		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(canvas, shown());
		for (int x=0;x<before.length;x++)
		{
			for (int y=0;y<before[x].length;y++) {assertEquals(before[x][y], board("BoardState")[x][y]);}
		}
		assertEquals(col, num("CursorCol"));
		assertEquals(row, num("CursorRow"));
		assertEquals(left, num("MinesLeft"));
	}
}
