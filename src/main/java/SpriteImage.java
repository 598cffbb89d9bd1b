/*
 * Wraps one MIDP Image, packs its size and flag bits into a single int, and draws it with manual
 * anchor handling. An image comes either from encoded bytes through loadImage or from the top-left
 * corner of another SpriteImage's pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage
{
    public Image image;
    public Image[] frames;
    public int[] regions;
    /**
     * Bits 0-11 hold the width, bits 12-23 the height and bits 24-31 the flags, so each dimension
     * must be below 4096. For example, 100x50 packs to 100 | 50<<12 = 204900.
     */
    int packedSize;

    public final int getWidth()
    {
        return packedSize & 4095;
    }

    public final int getHeight()
    {
        return ((packedSize & 16773120) >>> 12);
    }

    private void packSize(int w, int h)
    {
        packedSize = w | (h << 12);
    }

    private void setFlag(int b)
    {
        // Flag b sets bit 24+b, so b must be 0 to 7 to stay inside the flag byte.
        packedSize |= (1 << (b + 24));
    }

    public final boolean hasFlags()
    {
        return (packedSize & 0xFF000000) != 0;
    }

    protected SpriteImage()
    {
    }

    protected SpriteImage(byte[] data)
    {
        loadImage(data, 0);
    }

    protected SpriteImage(SpriteImage source, int w, int h)
    {
        packSize(w, h);
        setFlag(0);
        int[] buf = new int[w * h];
        // The top-left w by h ARGB pixels of the source are copied. The scan length equals w
        // because packSize has already run.
        source.image.getRGB(buf, 0, getWidth(), 0, 0, w, h);
        image = Image.createRGBImage(buf, w, h, true);
    }

    public final void loadImage(byte[] data, int flag)
    {
        // The image is decoded only on the first call, and later calls just add their flag.
        // Because setFlag(0) sets bit 24, any load makes hasFlags true.
        if(image == null)
        {
            image = Image.createImage(data, 0, data.length);
            packSize(image.getWidth(), image.getHeight());
        }
        setFlag(flag);
    }

    public final void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        draw(g, x, y, anchor, 0);
    }

    public final void draw(Graphics g, int x, int y, int anchor, int flip)
    {
        // The anchor is converted here and drawing always uses TOP|LEFT. BOTTOM takes priority
        // over VCENTER, and RIGHT over HCENTER.
        if((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getHeight();
        }
        else if((anchor & Graphics.VCENTER) != 0)
        {
            y -= getHeight() >> 1;
        }
        if((anchor & Graphics.RIGHT) != 0)
        {
            x -= getWidth();
        }
        else if((anchor & Graphics.HCENTER) != 0)
        {
            x -= getWidth() >> 1;
        }
        if(flip != 0)
        {
            g.drawRegion(image, 0, 0, getWidth(), getHeight(), flip, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawRegion(Graphics g, int srcX, int w, int h, int x, int y, int anchor)
    {
        // Anchor offsets use the whole image's size rather than w and h, and the source row is
        // always 0.
        if((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getHeight();
        }
        else if((anchor & Graphics.VCENTER) != 0)
        {
            y -= getHeight() >> 1;
        }
        if((anchor & Graphics.RIGHT) != 0)
        {
            x -= getWidth();
        }
        else if((anchor & Graphics.HCENTER) != 0)
        {
            x -= getWidth() >> 1;
        }
        g.drawRegion(image, srcX, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
