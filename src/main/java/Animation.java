/*
 * Loads a layered timeline from a resource stream and plays it. The stream holds a header with
 * size, total duration and a layer count, then one typed record per layer, and each layer's
 * constructor reads its own record from the same stream. advance() moves the shared clock
 * frameTime, then wraps or clamps it either over the whole duration or over one segment taken from
 * the first IntTable layer. refresh() then reactivates every layer at the new time, and paint()
 * draws layers in array order, so later layers cover earlier ones. The static helpers use 16-bit
 * (fixedMul, fixedDiv) and 10-bit (lerp) fractions.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    public int offsetX;

    public int offsetY;

    public int width;

    public int height;

    private boolean looping;

    int duration;

    int frameTime;

    private int sequenceIndex;

    boolean enabled;

    private boolean ended;

    Widget[] layers;


    public Animation() {
    }

    /**
     * Multiplies two 16.16 fixed-point values through a long so the intermediate product cannot
     * overflow, for example 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
     */
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        // Divides 16.16 values by pre-shifting the dividend in a long; a zero b throws
        // ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int millisToFixed(int ms) {
        // Converts milliseconds to 1/1024-second units: 1000 gives 1024 and 500 gives 512.
        return (int) ((long) ms * 1024L / 1000L);
    }

    public static final int lerp(int a, int b, int t) {
        // t is a 10-bit fraction where 1024 means b, so a=0, b=100, t=256 gives 25.
        return a + (int) ((long) (b - a) * (long) t >> 10);
    }

    public Animation(int resourceId) throws IOException {
        offsetX = 0;
        offsetY = 0;
        looping = true;
        frameTime = 0;
        // -1 means no segment is selected, so advance() plays the whole duration.
        sequenceIndex = -1;
        enabled = true;
        ended = false;
        DataInputStream dis = null;
        try {
            dis = Loader.openStream(resourceId);
            width = dis.readShort();
            height = dis.readShort();
            duration = dis.readInt();
            int count = dis.readShort();
            layers = new Widget[count];
            for (int j = 0; j < layers.length; j++) {
                // Type codes 0, 1, 2, 5, 6 and 8 pick the layer class, and each constructor
                // consumes its own bytes, so layer records must appear in the stream in this
                // order.
                switch (dis.readByte()) {
                    case 0:
                        {
                            layers[j] = new ImageLayer(this, dis);
                            break;
                        }
                    case 1:
                        {
                            layers[j] = new MotionLayer(this, dis);
                            break;
                        }
                    case 2:
                        {
                            layers[j] = new SequenceLayer(this, dis);
                            break;
                        }
                    case 5:
                        {
                            layers[j] = new IntTable(this, dis);
                            break;
                        }
                    case 6:
                        {
                            layers[j] = new FrameAnimation(this, dis);
                            break;
                        }
                    case 8:
                        {
                            layers[j] = new ClipLayer(this, dis);
                            break;
                        }
                }
            }
            // Activates every layer at frameTime 0 so the scene has a state before its first
            // advance or paint.
            refresh();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Table values are segment end times, so a segment starts where the previous one ends; with
     * values {100, 250}, index 0 starts at 0, 1 at 100 and 2 at 250.
     */
    private int startTimeOf(int index) {
        for (int i = 0; i < layers.length; ++i) {
            if (layers[i] instanceof IntTable) {
                IntTable table = (IntTable) layers[i];
                return index > 0 ? table.valueAt(index - 1) : 0;
            }
        }
        return 0;
    }

    public final FrameAnimation getFrame(int n) {
        return (layers[n] instanceof FrameAnimation) ? (FrameAnimation) layers[n] : null;
    }

    /**
     * All activated flags are cleared before any layer is activated again, then layers are
     * activated in array order at the current frameTime.
     */
    public final void refresh() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].activated = false;
        }
        for (int h = 0; h < layers.length; h++) {
            layers[h].activate(frameTime);
        }
    }

    public final void setSequence(int index) {
        if (index < 0) {
            sequenceIndex = -1;
            return;
        }
        // With a table of n end times there are n+1 selectable segments, and with no table only
        // segment 0 exists; an out-of-range index is ignored and leaves the clock unchanged.
        int count = 1;
        for (int j = 0; j < layers.length; ++j) {
            if (layers[j] instanceof IntTable) {
                count = ((IntTable) layers[j]).values.length + 1;
                break;
            }
        }
        if (index < count) {
            sequenceIndex = index;
            frameTime = startTimeOf(index);
            refresh();
        }
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            refresh();
        }
    }

    /**
     * Returns true only on the call where the clock reached its end; for example, with duration
     * 1000, frameTime 950 and dt 100, a looping scene wraps to 50 and a non-looping one holds at
     * 999.
     */
    public final boolean advance(int dt) {
        ended = false;
        frameTime += dt;
        if (sequenceIndex < 0) {
            if (frameTime >= duration) {
                if (looping) {
                    frameTime %= duration;
                } else {
                    frameTime = duration - 1;
                }
                ended = true;
            }
        } else {
            // The segment's end time is the table entry at sequenceIndex, or the full duration
            // when no IntTable layer exists.
            int endTime = duration;
            int i = sequenceIndex;
            for (int k = 0; k < layers.length; ++k) {
                if (layers[k] instanceof IntTable) {
                    endTime = ((IntTable) layers[k]).valueAt(i);
                    break;
                }
            }
            if (frameTime >= endTime) {
                if (looping) {
                    int start = startTimeOf(sequenceIndex);
                    int len = endTime - start;
                    // Wraps within the segment rather than the whole timeline; with start 100, end
                    // 250 and frameTime 300, the result is 100 + 200 % 150 = 150, and a
                    // zero-length segment snaps to its start instead of dividing by zero.
                    frameTime = start + (len == 0 ? 0 : (frameTime - start) % len);
                } else {
                    frameTime = endTime - 1;
                }
                ended = true;
            }
        }
        refresh();
        return ended;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].paint(g);
        }
    }
}
