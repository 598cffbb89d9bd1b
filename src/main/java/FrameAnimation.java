/*
 * Places a rectangle whose position and size follow keyframes read from the stream, scaled from
 * scene units to the screen and anchored per keyframe. activate(time) has Widget.locateIndices
 * find the keyframes around time and leave them in the static Widget.lowerIndex and
 * Widget.upperIndex, which must be read right after that call. Widths and heights are resolved
 * first because the resolved sizes feed the centre, right and bottom anchoring of the positions.
 * The public getters report zero while the last activate left the widget hidden.
 */
import java.io.DataInputStream;

public final class FrameAnimation extends Widget {
    private int x;

    private int y;

    private int width;

    int height;

    boolean visible;

    private int[] timestamps;

    private short[] keyX;

    private short[] keyY;

    private byte[] flags;

    private short[] keyWidth;

    private short[] keyHeight;

    private boolean[] enabled;

    /**
     * Each keyframe takes 16 bytes: int time, short x and y, a flag byte and a skipped byte, short
     * width and height, an enabled byte and a skipped byte. The count is read as a signed short.
     */
    public FrameAnimation(Animation host, DataInputStream dis) throws java.io.IOException {
        super(host, dis);
        try {
            int count = dis.readShort();
            this.timestamps = new int[count];
            this.keyX = new short[count];
            this.keyY = new short[count];
            this.flags = new byte[count];
            this.keyWidth = new short[count];
            this.keyHeight = new short[count];
            this.enabled = new boolean[count];
            int i = 0;
            while (i < count) {
                this.timestamps[i] = dis.readInt();
                this.keyX[i] = dis.readShort();
                this.keyY[i] = dis.readShort();
                this.flags[i] = dis.readByte();
                dis.readByte();
                this.keyWidth[i] = dis.readShort();
                this.keyHeight[i] = dis.readShort();
                this.enabled[i] = dis.readByte() != 0;
                dis.readByte();
                i++;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Flag 0x20 rescales x from scene width to screen width; then flag 4 subtracts half the
     * resolved width, or flag 8 all of it. Screen 240, scene 176, x 88 and width 40 give 120, or
     * 100 when centred. resolveY works the same way with flags 0x10, 1 and 2.
     */
    private int resolveX(byte flags, int value, int scaledW) {
        if ((flags & 0x20) != 0) {
            value = Display.screenWidth * value / this.scene.width;
        }
        if ((flags & 4) != 0) {
            value -= scaledW >> 1;
        } else if ((flags & 8) != 0) {
            value -= scaledW;
        }
        return value;
    }

    private int resolveY(byte flags, int value, int scaledH) {
        if ((flags & 0x10) != 0) {
            value = Display.screenHeight * value / this.scene.height;
        }
        if ((flags & 1) != 0) {
            value -= scaledH >> 1;
        } else if ((flags & 2) != 0) {
            value -= scaledH;
        }
        return value;
    }

    /**
     * Flags 0x80 and 0x40 rescale width and height the same way, independent of the position
     * flags.
     */
    private int resolveScaleX(byte flags, int value) {
        if ((flags & 0x80) != 0) {
            value = Display.screenWidth * value / this.scene.width;
        }
        return value;
    }

    private int resolveScaleY(byte flags, int value) {
        if ((flags & 0x40) != 0) {
            value = Display.screenHeight * value / this.scene.height;
        }
        return value;
    }

    /**
     * getX and getY add the scene offset; getOffsetX and getOffsetY return the values without it.
     */
    public final int getX() {
        return this.visible ? this.x + this.scene.offsetX : 0;
    }

    public final int getY() {
        return this.visible ? this.y + this.scene.offsetY : 0;
    }

    public final int getVisibleWidth() {
        return this.visible ? this.width : 0;
    }

    public final int getVisibleHeight() {
        return this.visible ? this.height : 0;
    }

    protected final int getOffsetX() {
        return this.x;
    }

    protected final int getOffsetY() {
        return this.y;
    }

    protected final int getWidth() {
        return this.width;
    }

    protected final int getHeight() {
        return this.height;
    }

    /**
     * The widget hides when its scene is disabled, when there is no lower keyframe (lowerIndex
     * -1), or when the lower keyframe is disabled. Values are shifted left by 10 before
     * Animation.lerp and right by 10 after, so interpolation keeps 10 fractional bits. t comes
     * from Widget.normalizeRatio over the two keyframe times.
     */
    public final void activate(int time) {
        super.activate(time);
        if (!this.scene.enabled) {
            this.visible = false;
            return;
        }
        Widget.locateIndices(time, this.timestamps);
        if (Widget.lowerIndex == -1 || !this.enabled[Widget.lowerIndex]) {
            this.visible = false;
            return;
        }
        int t = Widget.normalizeRatio(time,
                this.timestamps[Widget.lowerIndex], this.timestamps[Widget.upperIndex]);
        int sx0 = this.resolveScaleX(this.flags[Widget.lowerIndex],
                this.keyWidth[Widget.lowerIndex]) << 10;
        int sy0 = this.resolveScaleY(this.flags[Widget.lowerIndex],
                this.keyHeight[Widget.lowerIndex]) << 10;
        int sx1 = this.resolveScaleX(this.flags[Widget.upperIndex],
                this.keyWidth[Widget.upperIndex]) << 10;
        int sy1 = this.resolveScaleY(this.flags[Widget.upperIndex],
                this.keyHeight[Widget.upperIndex]) << 10;
        this.width = Animation.lerp(sx0, sx1, t) >> 10;
        this.height = Animation.lerp(sy0, sy1, t) >> 10;
        int xl = this.resolveX(this.flags[Widget.lowerIndex],
                this.keyX[Widget.lowerIndex], sx0 >> 10) << 10;
        int yl = this.resolveY(this.flags[Widget.lowerIndex],
                this.keyY[Widget.lowerIndex], sy0 >> 10) << 10;
        int xh = this.resolveX(this.flags[Widget.upperIndex],
                this.keyX[Widget.upperIndex], sx1 >> 10) << 10;
        int yh = this.resolveY(this.flags[Widget.upperIndex],
                this.keyY[Widget.upperIndex], sy1 >> 10) << 10;
        this.x = Animation.lerp(xl, xh, t) >> 10;
        this.y = Animation.lerp(yl, yh, t) >> 10;
        this.visible = true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
