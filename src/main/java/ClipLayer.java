import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ClipLayer
  extends Widget
{
  /**
   * Reads a keyframe count and then one fixed-layout record per keyframe. In each record the
   * fields come in stream order: time, end x/y, curve, one skipped byte, start x/y, enabled flag,
   * start RGB, end RGB.
   */
  public ClipLayer(Animation anim, DataInputStream strm) throws java.io.IOException
  {
    super(anim, strm);
    try
    {
      int i = strm.readShort();
      this.keyTimes = new int[i];
      this.endXs = new short[i];
      this.endYs = new short[i];
      this.curves = new byte[i];
      this.startXs = new short[i];
      this.startYs = new short[i];
      this.enabled = new boolean[i];
      this.startRs = new short[i];
      this.startGs = new short[i];
      this.startBs = new short[i];
      this.endRs = new short[i];
      this.endGs = new short[i];
      this.endBs = new short[i];
      for (int j = 0; j < i; j++)
      {
        this.keyTimes[j] = strm.readInt();
        this.endXs[j] = strm.readShort();
        this.endYs[j] = strm.readShort();
        this.curves[j] = strm.readByte();
        // This byte is read only to keep the stream aligned with the record layout; its value is
        // dropped.
        strm.readByte();
        this.startXs[j] = strm.readShort();
        this.startYs[j] = strm.readShort();
        this.enabled[j] = (strm.readByte() != 0);
        // readUnsignedByte yields 0..255, so stored colour channels are never negative.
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
      // Rethrows the stream's checked IOException unchanged, so the constructor need not declare
      // it.
      throw sneakyThrow(error);
    }
  }
  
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
    // A disabled scene hides the layer without looking at keyframes.
    if (!this.scene.enabled)
    {
      this.active = false;
      return;
    }
    locateIndices(t, this.keyTimes);
    // A lowerIndex of -1, or a disabled lower keyframe, leaves the layer inactive, so paint draws
    // nothing.
    if ((lowerIndex == -1) || (!this.enabled[lowerIndex]))
    {
      this.active = false;
      return;
    }
    // 10-bit fixed-point interpolation between the two surrounding keyframes
    int i = normalizeRatio(t, this.keyTimes[lowerIndex], this.keyTimes[upperIndex]);
    

    // Size comes from the start values through each key's curve, shifted into the same 10-bit
    // fixed point as the ratio.
    int j = scaleHorizontalDefault(this.curves[lowerIndex], this.startXs[lowerIndex]) << 10;
    int k = scaleVerticalDefault(this.curves[lowerIndex], this.startYs[lowerIndex]) << 10;
    
    int m = scaleHorizontalDefault(this.curves[upperIndex], this.startXs[upperIndex]) << 10;
    int n = scaleVerticalDefault(this.curves[upperIndex], this.startYs[upperIndex]) << 10;
    
    this.width = (Animation.lerp(j, m, i) >> 10);
    this.height = (Animation.lerp(k, n, i) >> 10);
    

    // j..n still hold each key's own size, so >> 10 passes the per-key size, not the interpolated
    // one, into the position scaling.
    j = scaleHorizontal(this.curves[lowerIndex], this.endXs[lowerIndex], j >> 10) << 10;
    k = scaleVertical(this.curves[lowerIndex], this.endYs[lowerIndex], k >> 10) << 10;
    m = scaleHorizontal(this.curves[upperIndex], this.endXs[upperIndex], m >> 10) << 10;
    n = scaleVertical(this.curves[upperIndex], this.endYs[upperIndex], n >> 10) << 10;
    this.curX = (Animation.lerp(j, m, i) >> 10);
    this.curY = (Animation.lerp(k, n, i) >> 10);
    

    // Channels blend with weight i out of 1024. For example, with i = 512, start 0 and end 255
    // give (512*0 + 512*255) >> 10 = 127.
    this.startR = (((1024 - i) * this.startRs[lowerIndex] + i * this.startRs[upperIndex]) >> 10);
    this.startG = (((1024 - i) * this.startGs[lowerIndex] + i * this.startGs[upperIndex]) >> 10);
    this.startB = (((1024 - i) * this.startBs[lowerIndex] + i * this.startBs[upperIndex]) >> 10);
    this.endR = (((1024 - i) * this.endRs[lowerIndex] + i * this.endRs[upperIndex]) >> 10);
    this.endG = (((1024 - i) * this.endGs[lowerIndex] + i * this.endGs[upperIndex]) >> 10);
    this.endB = (((1024 - i) * this.endBs[lowerIndex] + i * this.endBs[upperIndex]) >> 10);
    
    this.active = true;
  }
  
  public final void paint(Graphics g)
  {
    if (!this.active) {
      return;
    }
    // The scene offset is applied only here, so curX/curY stay relative to the scene.
    int tmpTranslateX = this.curX + this.scene.offsetX;
    int tmpTranslateY = this.curY + this.scene.offsetY;
    int catI = this.width;
    int catJ = this.height;
    int sr = this.startR;
    int sg = this.startG;
    int sb = this.startB;
    int er = this.endR;
    int eg = this.endG;
    int eb = this.endB;
    int catX = tmpTranslateX;
    int catY = tmpTranslateY;
    int catW = catI;
    int catH = catJ;
    int catSR = sr;
    int catSG = sg;
    int catSB = sb;
    int catER = er;
    int catEG = eg;
    int catEB = eb;
    
    int dr = catER - catSR;
    int dg = catEG - catSG;
    int db = catEB - catSB;
    // A height of 1 or less, or a flat colour, takes a single fill; this also keeps hm1 = 0 out of
    // the division below.
    if ((catH <= 1) || ((dr == 0) && (dg == 0) && (db == 0)))
    {
      g.setColor(catSR << 16 | catSG << 8 | catSB);
      g.fillRect(catX, catY, catW, catH);
    }
    else
    {
      // vertical gradient, drawn one row at a time
      int hm1 = catH - 1;
      for (int i = 0; i < catH; i++)
      {
        // + binds tighter than <<, so each channel is summed before shifting. Row 0 gets the start
        // colour and row hm1 the exact end. For example, with height 5 and dr 100, red rises by 0,
        // 25, 50, 75, 100.
        g.setColor(catSR + i * dr / hm1 << 16 | catSG + i * dg / hm1 << 8 | catSB + i * db / hm1);
        g.fillRect(catX, catY + i, catW, 1);
      }
    }
  }
  
  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The unchecked cast lets any Throwable escape. The RuntimeException return type only lets
    // callers write "throw".
    throw (T) thrown;
  }
  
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
