/*
 * Manages one animated screen at a time. loadScreen fills a cache keyed by Integer id, with the
 * eight preset screens centred on the display, then makes the requested screen current and sets
 * its frame indices. update reads soft-key insets from the current frame and steps a state
 * machine: 0 goes to 1 when the first sequence finishes, advance() moves 1 to 2, and 2 goes to 4
 * when closing ends. loadScreen must run before getItemBounds, readBounds, selectLayer or
 * resetLayout, which use currentScreen without a null check.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * High level navigation controller managing screens, layers and input handling.
 */
public final class Navigator {
	
	
	/**
	 * Frame indices within currentScreen; loadScreen reassigns only some of them per id, so the
	 * others keep the values the previous screen left.
	 */
	public	static	int titleFrame = 1;
	public	static	int contentFrame = 0;
	public	static	int scrollbarFrame = 2;
	
	private	static	int softKeyFrame = 0;
	/**
	 * Slots in the array filled by readBounds, with x always in slot 0; indexCount is the minimum
	 * array length.
	 */
	public	static	int indexY = 1;
	public	static	int indexWidth = 2;
	public	static	int indexHeight = 3;
	public	static	int indexCount = 4;
	
	public static Animation currentScreen = null;	
	
	/**
	 * 0 plays sequence 0 until done, 1 loops idleSequence, 2 plays closingSequence until done and
	 * then becomes 4, 5 selects transitionSequence; paint skips drawing only at -1.
	 */
	public static int state = 0;
	
	public	static	int idleSequence;
	private	static	int closingSequence;

	public	static	int transitionSequence;

	public	static	boolean pendingSelect = false;
	public	static	boolean pendingBack = false;	
	
	/**
	 * Integer id to Animation; built on the first loadScreen and grown by each uncached id.
	 */
	private static Hashtable screenCache = null;
	
	private static int[] screenIds =	{	0x03000108,
											0x0300010D,
											0x0300010B,
											0x0300010C,
											0x0300010E,
											0x03000107,
											0x0300010F,
											0x03000109
										};
											
	
	public static void loadScreen(int id)
{
		// The first call preloads every preset id; a constructor exception is swallowed, so that
		// id stays absent and is retried by the miss path below.
		if (screenCache == null)
{
			screenCache = new Hashtable();
		
			int i;
			for (i = 0; i < screenIds.length; ++i)
{
				try
{
					Animation animation;
				
					animation = new Animation(screenIds[i]);	
				
					// Halving the screen size centres the animation, e.g. a 240x320 display gives
					// offsets 120 and 160.
					animation.offsetX = ((Display.screenWidth >>  1));
					animation.offsetY = ((Display.screenHeight >>  1));

					screenCache.put(new Integer(screenIds[i]), animation);
				}
				catch (Exception e)
				{					
				}
			}
		}
		
		
		currentScreen = (Animation)screenCache.get(new Integer(id));
		
		if (currentScreen == null)
{
			try
			{
				currentScreen = new Animation(id);
				
				currentScreen.offsetX = Display.centerX;			
				currentScreen.offsetY = Display.centerY;
				
				screenCache.put(new Integer(id), currentScreen);				
			}
			catch (Exception e)
			{
			}
		}
		else if (currentScreen.offsetX != Display.centerX || currentScreen.offsetY != Display.centerY)
{
			// A cached screen whose offsets no longer match the display centre is re-centred
			// before reuse.
			resetLayout();
		}
			
		// Each screen starts in state 0 on sequence 0, with idle sequence 1 and closing sequence 2
		// unless an id branch below overrides closingSequence.
		idleSequence = 1;
		closingSequence = 2;

		state = 0;
		currentScreen.setSequence(0);
		
		// Per-screen frame layout; an id not listed here keeps the frame indices of the previous
		// screen.
		if (id == 0x03000108)
		{
			contentFrame = 5;
			titleFrame = 6;
			softKeyFrame = 7;
		}
		else if (id == 0x03000109)
		{
			titleFrame = 8;
			contentFrame = 9;
			scrollbarFrame = 10;
			softKeyFrame = 11;
		}
		else if (id == 0x0300010C)
		{
			titleFrame = 3;
			contentFrame = 8;
			softKeyFrame = 15;
		}
		else if (id == 0x03000107)
		{
			contentFrame = 11;
			softKeyFrame = 12;
			closingSequence = 5;
		}
		else if (id == 0x0300010D)
		{
			titleFrame = 5;
			softKeyFrame = 20;
			closingSequence = 6;
		}
		else if (id == 0x0300010E)
		{
			titleFrame = 8;
			scrollbarFrame = 11;
			softKeyFrame = 19;
		}
		else if (id == 0x0300010B)
		{
			titleFrame = 6;
			contentFrame = 9;
			softKeyFrame = 10;
		}
		else if (id == 0x0300010F)
		{
			titleFrame = 6;
			softKeyFrame = 7;
			closingSequence = 6;
		}
	}
	
	
	public static void update(int elapsed)
	{
		if (currentScreen == null)
			return;
		
		FrameAnimation item;
		// The soft-key frame's position sets the input insets; 1000 is used when the frame is
		// hidden.
		item = currentScreen.getFrame(softKeyFrame);
		
		if (item.visible == true)
		{
			Input.leftInset = item.getX();
		}
		else
		{
			Input.leftInset = 1000;
		}

		Input.rightInset = Input.leftInset;
		// Gap from the frame's bottom edge to the screen bottom, e.g. height 320, y 290 and
		// visible height 20 give 10.
		Input.yOffset = Display.screenHeight - (item.getY() + item.getVisibleHeight());
	
		if (item.visible == false)
		{
			Input.yOffset = 1000;
		}

		// State 1 keeps advancing and ignores completion; state 4 and any other state advance
		// nothing.
		if (state == 0)
		{
			if (currentScreen.advance(elapsed))
			{
				setState(1);
			}
		}
		else if (state == 1)
		{
			currentScreen.advance(elapsed);
		}
		else if(state == 2)
		{
			if (currentScreen.advance(elapsed))
			{
				state = 4;
			}
		}
	}
	
	
	public static void paint(Graphics g)
	{
		if (currentScreen == null)
			return;
		
		if (state != -1)
		{
			currentScreen.paint(g);
		}
	}
	
	
	/**
	 * Only state 1 starts closing; calls in other states do nothing.
	 */
	public static void advance()
	{
		if (state  == 1)
		{
			setState(2);
		}
	}	
	
	public static FrameAnimation getItemBounds(int item)
{
		return currentScreen.getFrame(item);		
	}
	
	
	/**
	 * Returns false without writing when the array is shorter than indexCount or the frame is
	 * missing or hidden.
	 */
	public static boolean readBounds(int id, int[] result)
	{
		if (result == null || result.length < Navigator.indexCount)
		{
			return false;
		}

		FrameAnimation item;
		item = currentScreen.getFrame(id);

		if (item == null || item.visible == false)
		{
			return false;
		}
				
		result[0] = item.getX();
		result[Navigator.indexY] = item.getY();
		result[Navigator.indexWidth] = item.getVisibleWidth();
		result[Navigator.indexHeight] = item.getVisibleHeight();

		return true;
	}
	
	public static void selectLayer(int index)
{
		currentScreen.setSequence(index);
	}
	
	
	/**
	 * Other states change only the state value and leave the playing sequence unchanged.
	 */
	public static void setState(int newState)
{
		if (newState == 5)
{
			currentScreen.setSequence(transitionSequence);
		}
		else if (newState == 1)
{
			currentScreen.setSequence(idleSequence);
		}
		else if (newState == 2)
{
			currentScreen.setSequence(closingSequence);
		}
				
		Navigator.state = newState;
	}
	
		
	/**
	 * Re-centres on half the screen size, then refresh lets the animation recompute.
	 */
	public static void resetLayout()
	{
		currentScreen.offsetX =  ((Display.screenWidth >>  1));
		currentScreen.offsetY =  ((Display.screenHeight >>  1));
		
		currentScreen.refresh();
	}	
}
