/*
 * A keyframed widget, read from a stream, that fills a rectangle with a vertical colour gradient.
 * activate(t) finds the keyframes around t, interpolates size, position and both end colours
 * between them and caches the results; paint then draws from that cache with the scene offset
 * added. paint draws nothing until an activate call has set active, and a disabled scene or
 * keyframe clears it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ClipLayer
  extends Widget
{
  /**
   * A count short comes first. Each keyframe record is then an int time, the end x and y shorts, a
   * curve byte, one byte that is skipped, the start x and y shorts, an enabled byte and six colour
   * bytes, start RGB then end RGB.
   */
  public ClipLayer(Animation anim, DataInputStream strm) throws java.io.IOException
  {
    super(anim, strm);
    try
    {
      int count = strm.readShort();
      this.keyTimes = new int[count];
      this.endXs = new short[count];
      this.endYs = new short[count];
      this.curves = new byte[count];
      this.startXs = new short[count];
      this.startYs = new short[count];
      this.enabled = new boolean[count];
      this.startRs = new short[count];
      this.startGs = new short[count];
      this.startBs = new short[count];
      this.endRs = new short[count];
      this.endGs = new short[count];
      this.endBs = new short[count];
      for (int j = 0; j < count; j++)
      {
        this.keyTimes[j] = strm.readInt();
        this.endXs[j] = strm.readShort();
        this.endYs[j] = strm.readShort();
        this.curves[j] = strm.readByte();
        strm.readByte();
        this.startXs[j] = strm.readShort();
        this.startYs[j] = strm.readShort();
        this.enabled[j] = (strm.readByte() != 0);
        // Colour bytes are read unsigned, so each channel is 0 to 255.
        this.startRs[j] = ((short)strm.readUnsignedByte());
        this.startGs[j] = ((short)strm.readUnsignedByte());
        this.startBs[j] = ((short)strm.readUnsignedByte());
        this.endRs[j] = ((short)strm.readUnsignedByte());
        this.endGs[j] = ((short)strm.readUnsignedByte());
        this.endBs[j] = ((short)strm.readUnsignedByte());
      }
      return;
    }
    catch (Throwable error)
    {
      // Any failure, including an IOException from the stream, propagates with its own type.
      throw sneakyThrow(error);
    }
  }
  
  /**
   * These four getters return what the last activate computed.
   */
  protected final int getOffsetX()
  {
    return this.curX;
  }
  
  protected final int getOffsetY()
  {
    return this.curY;
  }
  
  protected final int getWidth()
  {
    return this.width;
  }
  
  protected final int getHeight()
  {
    return this.height;
  }
  
  public final void activate(int t)
  {
    super.activate(t);
    if (!this.scene.enabled)
    {
      this.active = false;
      return;
    }
    locateIndices(t, this.keyTimes);
    // Only the lower keyframe's enabled flag decides visibility.
    if ((lowerIndex == -1) || (!this.enabled[lowerIndex]))
    {
      this.active = false;
      return;
    }
    // 10-bit fixed-point interpolation between the two surrounding keyframes
    int ratio = normalizeRatio(t, this.keyTimes[lowerIndex], this.keyTimes[upperIndex]);
    

    // Each keyframe's size comes from its start pair scaled through its curve; shifting left by 10
    // keeps fractions through the interpolation before the result is shifted back.
    int lowerX = scaleHorizontalDefault(this.curves[lowerIndex], this.startXs[lowerIndex]) << 10;
    int lowerY = scaleVerticalDefault(this.curves[lowerIndex], this.startYs[lowerIndex]) << 10;
    
    int upperX = scaleHorizontalDefault(this.curves[upperIndex], this.startXs[upperIndex]) << 10;
    int upperY = scaleVerticalDefault(this.curves[upperIndex], this.startYs[upperIndex]) << 10;
    
    this.width = (Animation.lerp(lowerX, upperX, ratio) >> 10);
    this.height = (Animation.lerp(lowerY, upperY, ratio) >> 10);
    

    // These still hold each key's own size, so >> 10 passes the per-key size, not the interpolated
    // one, into the position scaling.
    lowerX = scaleHorizontal(this.curves[lowerIndex], this.endXs[lowerIndex], lowerX >> 10) << 10;
    lowerY = scaleVertical(this.curves[lowerIndex], this.endYs[lowerIndex], lowerY >> 10) << 10;
    upperX = scaleHorizontal(this.curves[upperIndex], this.endXs[upperIndex], upperX >> 10) << 10;
    upperY = scaleVertical(this.curves[upperIndex], this.endYs[upperIndex], upperY >> 10) << 10;
    // Position interpolates the keyframes' end pairs, each scaled with that keyframe's own size.
    this.curX = (Animation.lerp(lowerX, upperX, ratio) >> 10);
    this.curY = (Animation.lerp(lowerY, upperY, ratio) >> 10);
    

    // Channels blend with weight ratio out of 1024. For example, with ratio 512, start 0 and end 255
    // give (512*0 + 512*255) >> 10 = 127.
    this.startR = (((1024 - ratio) * this.startRs[lowerIndex] + ratio * this.startRs[upperIndex]) >> 10);
    this.startG = (((1024 - ratio) * this.startGs[lowerIndex] + ratio * this.startGs[upperIndex]) >> 10);
    this.startB = (((1024 - ratio) * this.startBs[lowerIndex] + ratio * this.startBs[upperIndex]) >> 10);
    this.endR = (((1024 - ratio) * this.endRs[lowerIndex] + ratio * this.endRs[upperIndex]) >> 10);
    this.endG = (((1024 - ratio) * this.endGs[lowerIndex] + ratio * this.endGs[upperIndex]) >> 10);
    this.endB = (((1024 - ratio) * this.endBs[lowerIndex] + ratio * this.endBs[upperIndex]) >> 10);
    
    // Every early return above clears active instead, so paint never draws a stale cache after a
    // hidden frame.
    this.active = true;
  }
  
  public final void paint(Graphics g)
  {
    if (!this.active) {
      return;
    }
    // curX and curY are relative; the scene offset is added only at draw time.
    int x = this.curX + this.scene.offsetX;
    int y = this.curY + this.scene.offsetY;
    int w = this.width;
    int h = this.height;
    int sr = this.startR;
    int sg = this.startG;
    int sb = this.startB;
    int er = this.endR;
    int eg = this.endG;
    int eb = this.endB;
    
    // A delta is negative when a channel falls from start to end; the division below truncates
    // toward zero.
    int dr = er - sr;
    int dg = eg - sg;
    int db = eb - sb;
    // A height of 1 or less, or a flat colour, takes a single fill; this also keeps lastRow = 0 out of
    // the division below.
    if ((h <= 1) || ((dr == 0) && (dg == 0) && (db == 0)))
    {
      g.setColor(sr << 16 | sg << 8 | sb);
      g.fillRect(x, y, w, h);
    }
    else
    {
      // vertical gradient, drawn one row at a time
      int lastRow = h - 1;
      for (int i = 0; i < h; i++)
      {
        // + binds tighter than <<, so each channel is summed before shifting. Row 0 gets the start
        // colour and row lastRow the exact end. For example, with height 5 and dr 100, red rises by 0,
        // 25, 50, 75, 100.
        g.setColor(sr + i * dr / lastRow << 16 | sg + i * dg / lastRow << 8 | sb + i * db / lastRow);
        // Each row is one pixel tall.
        g.fillRect(x, y + i, w, 1);
      }
    }
  }
  
  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so nothing is checked at run time and the throwable leaves as is;
    // the RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
  
  /**
   * One entry per keyframe; every per-keyframe array below shares this index.
   */
  private int[] keyTimes;
  private short[] endXs;
  private short[] endYs;
  private byte[] curves;
  private short[] startXs;
  private short[] startYs;
  private boolean[] enabled;
  private short[] startRs;
  private short[] startGs;
  private short[] startBs;
  private short[] endRs;
  private short[] endGs;
  private short[] endBs;
  /**
   * Written by activate and read by paint and the getters.
   */
  private int width;
  private int height;
  private int curX;
  private int curY;
  private int startR;
  private int startG;
  private int startB;
  private int endR;
  private int endG;
  private int endB;
  private boolean active;
}
