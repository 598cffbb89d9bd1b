/*
 * Base for widgets stored as layers of an Animation scene. The constructor reads a one-byte parent
 * index, and the alignment helpers place a point relative to that parent's offset and size or,
 * without one, in screen space scaled from the scene size. The scale helpers convert sizes either
 * by the screen-to-scene ratio or by a factor where 1024 means 1.0. activate marks a widget and
 * walks up its parents. Static helpers write big-endian integers, close streams quietly and locate
 * keyframe times; locateIndices stores its answer in shared static fields that callers read right
 * after the call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * UI widget base class handling layout, positioning and activation.
 */
public class Widget {


	/**
	 * Writes the low len bytes of value, most significant first, e.g. 0x0102 with len 2 gives 0x01
	 * then 0x02; higher bytes are dropped.
	 */
	public static void WRITE_ULINT_BE(long value, int len, byte[] data, int offset)
	{
		for (int i = 0; i < len; i++)
		{
			data[offset + len - i - 1] = (byte)(value & 0xFF);
			value >>=  8;
		}
	}
	
	/**
	 * Closes a non-null stream and discards any IOException.
	 */
	public static void SAFE_DELETE_CLOSE(InputStream stream)  
	{	
		try
		{
			if(stream != null)
				stream.close();
		}
		catch(IOException ex)
		{ 	 
		}
	}
	
	
	public static void SAFE_DELETE_CLOSE(OutputStream stream)
	{	
		try
		{
			if(stream != null)
				stream.close();
		}
		catch(IOException ex)
		{ 	 
		}
	}	
	
	
	
	protected Animation scene;

	private short parentIndex;
	
	public boolean activated;	

		
	public Widget()
{		
	}
		
		
	public Widget(Animation animation, DataInputStream stream) throws IOException
{
		scene = animation;
				
		parentIndex = (short)stream.readUnsignedByte();	
		
		// 0xFF marks a widget without a parent
		if (parentIndex == 0xFF)
		{
			parentIndex = -1;
		}
	}
		
	
	public void paint(Graphics g)
{
	}
	
	
	/**
	 * With a parent, cx counts from the parent's left edge, or its right edge under flag 0x20;
	 * then 8 right-aligns and 4 centres. Without a parent, 0x20 scales cx by the screen-to-scene
	 * width, e.g. 50 in a 100-wide scene on a 240-wide screen gives 120; here flag 4 is checked
	 * before 8.
	 */
	protected final int alignHorizontal(int dstAlign, int cx, int width)
{
		//if parentIndex != -1, then cx, cy is relative to the left-top corner of the widget
		if (parentIndex != -1)
		{
			Widget parent = ((Widget)scene.layers[parentIndex]);
			if ((dstAlign & 0x20) != 0)
			{
				cx += parent.getWidth();
			}
			cx += parent.getOffsetX();
						
			if ((dstAlign & 8) != 0)
			{
				cx -= width;
			}
			else if ((dstAlign & 4) != 0)
			{
				cx -= width >> 1;
			}
		}

		else
{
			if ((dstAlign & 0x20) != 0)
{
				cx = Display.screenWidth * cx / scene.width;
			}
			
			if ((dstAlign & 4) != 0)

{
				cx -= width >> 1;
			}
			else if ((dstAlign & 8) != 0)

{
				cx -= width;
			}
		}
		
		return cx;
	}
	
	
	/**
	 * Vertical twin: 0x10 anchors to the parent's bottom or scales by height, 2 bottom-aligns, 1
	 * centres; without a parent, 1 is checked before 2.
	 */
	protected final int alignVertical(int dstAlign, int cy, int height)

{
		if (parentIndex != -1)

{
			Widget parent = ((Widget)scene.layers[parentIndex]);

			if ((dstAlign & 0x10) != 0)

{
				cy += parent.getHeight();
			}   
			cy += parent.getOffsetY();
			
			if ((dstAlign & 2) != 0)

{
				cy -= height;
			}
			else if ((dstAlign & 1) != 0)

{
				cy -= height >> 1;
			}
		}
		else 

{
			if ((dstAlign & 0x10) != 0)

{
				cy = Display.screenHeight * cy / scene.height;

			}
			
			if ((dstAlign & 1) != 0)
{
				cy -= height >> 1;
			}
			else if ((dstAlign & 2) != 0)

{
				cy -= height;
			}
		}
		
		return cy;
	}
		
	
	protected final int scaleHorizontalDefault(int nScaleFlags, int cx)

{
		return scaleHorizontal(nScaleFlags, cx, 1024);
	}
	
	
	/**
	 * Flag 0x80 scales by screen width over scene width; otherwise nScaleX is a 10-bit fixed
	 * factor, e.g. 30 * 512 >> 10 gives 15.
	 */
	protected final int scaleHorizontal(int nScaleFlags, int cx, int nScaleX)

{
		int result = 0;

		if ((nScaleFlags & 0x80) != 0)

{

			result = Display.screenWidth * cx / scene.width;
		}
		else 
{
			result = cx * nScaleX >> 10;    
		}
		
		return result;
	}

	
	protected final int scaleVerticalDefault(int nScaleFlags, int cy)
{
		return scaleVertical(nScaleFlags, cy, 1024);
	}

	
	/**
	 * Same as scaleHorizontal, using flag 0x40 and heights.
	 */
	protected final int scaleVertical(int nScaleFlags, int cy, int nScaleY)

{
		int result = 0;

		if ((nScaleFlags & 0x40) != 0)
{
			result = Display.screenHeight * cy / scene.height;
		}
		else
{
			result = cy * nScaleY >> 10;
		}
		
		return result;
	}

	
	/**
	 * The base widget reports zero offset and size; overrides supply the values that child widgets
	 * align against.
	 */
	protected int getOffsetX()
{
		return 0;
	}
	
	
	protected int getOffsetY()
{
		return 0;
	}
	
	
	protected int getWidth()
{
		return 0;
	}
	
	
	protected int getHeight()

{
		return 0;
	}

	
	/**
	 * The activated check stops the walk up the parent chain at the first ancestor already active.
	 */
	public void activate(int time)
{
		if (activated)
		{
			return;
		}
		
		activated = true;
		
		if (parentIndex != -1)
		{
			((Widget)scene.layers[parentIndex]).activate(time);
		}    
	}
	
	
	/**
	 * Output of locateIndices, shared by every widget.
	 */
	protected static int lowerIndex;
	protected static int upperIndex;
		
	
	/**
	 * Finds the first time later than timeMillis, e.g. {0,100,200} and 150 give 1 and 2. A time
	 * before the first entry gives -1 and 0; at or past the last entry both take the last index,
	 * and an empty list gives -1 for both.
	 */
	protected static void locateIndices(int timeMillis, int[] timeList)
{
		lowerIndex = -1;
		upperIndex = -1;
		
		int i;
		for (i = 0; i < timeList.length; ++i)
{
			if (timeList[i] > timeMillis)
			{
				if (i > 0)
{              
					lowerIndex = i - 1;
				}
								
				upperIndex = i;
				return;  
			}
		}
		
		lowerIndex = upperIndex = timeList.length - 1;  
	}
	

	/**
	 * Clamps time into the span and returns its position as a fraction out of 1024, computed on
	 * millisToFixed values; a zero-length span returns 0.
	 */
	protected static int normalizeRatio(int timeMillis, int lowerMillis, int upperMillis)
{
		if (timeMillis < lowerMillis)
		{
			timeMillis = lowerMillis;
		}
		else if (timeMillis > upperMillis)
{
			timeMillis = upperMillis;
		}
		
		int time = Animation.millisToFixed(timeMillis);
		int lowerTime = Animation.millisToFixed(lowerMillis);

		int duration;
		if ((duration = (Animation.millisToFixed(upperMillis) - lowerTime)) == 0)
		{
			return 0;
		}
		
		return  (int)(((long)(time - lowerTime) << 10) / (long)duration);

	}

}
