/*
 * Keyframed layer that shows a tiled, scrolling sprite animation inside a scene. The constructor
 * reads one record per key into parallel arrays, loads each key's sprite page, and sets up the
 * pose from key 0 to capture the reference cell size. On each scene refresh, activate() finds the
 * keys around the clock and interpolates size, offset and scroll between them. It also picks the
 * animation frame from the time elapsed since the run of matching keys began. paint() then tiles
 * that frame across the clipped rectangle, shifted by the fractional part of the scroll.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class MotionLayer extends Widget {

    private StateHolder pose = new StateHolder();

    /**
     * Cell width and height of key 0's first frame, read from Constants.bounds[4] and [5]; they
     * serve as the reference size passed to scaleHorizontal and scaleVertical.
     */
    private int scaleX;

    private int scaleY;

    private boolean hasFrame;

    private int[] frameTimes;

    private short[] offsetX;

    private short[] offsetY;

    private byte[] frameFlags;

    private short[] widths;

    private short[] heights;

    private boolean[] frameActive;

    private byte[] frameSprite;

    private byte[] frameGroup;

    private byte[] frameAnimation;

    private boolean[] frameLoop;

    /**
     * Per-key scroll values stored as the raw int shifted right by 6; paint() treats their low 10
     * bits as a fraction of one cell.
     */
    private int[] offsetXFixed;

    private int[] offsetYFixed;


    public MotionLayer(Animation scene, DataInputStream dis) throws IOException {
        super(scene, dis);
        int count = dis.readShort();
        frameTimes = new int[count];
        offsetX = new short[count];
        offsetY = new short[count];
        frameFlags = new byte[count];
        widths = new short[count];
        heights = new short[count];
        frameActive = new boolean[count];
        frameSprite = new byte[count];
        frameGroup = new byte[count];
        frameAnimation = new byte[count];
        frameLoop = new boolean[count];
        offsetXFixed = new int[count];
        offsetYFixed = new int[count];
        for (int i = 0; i < count; i++) {
            frameTimes[i] = dis.readInt();
            offsetX[i] = dis.readShort();
            offsetY[i] = dis.readShort();
            frameFlags[i] = dis.readByte();
            widths[i] = dis.readShort();
            heights[i] = dis.readShort();
            frameActive[i] = dis.readByte() != 0;
            frameSprite[i] = dis.readByte();
            frameGroup[i] = dis.readByte();
            frameAnimation[i] = dis.readByte();
            frameLoop[i] = dis.readByte() != 0;
            // This field is read and discarded so the following reads stay aligned with the
            // record.
            dis.readInt();
            offsetXFixed[i] = dis.readInt() >> 6;
            offsetYFixed[i] = dis.readInt() >> 6;
        }
        hasFrame = false;
        // Each key's sprite page is loaded once here, at construction.
        for (int j = 0; j < count; j++) {
            MapData.loadPageLayer(frameSprite[j], 0);
        }
        // Key 0 is read unconditionally, so the resource must hold at least one key.
        pose.setPage(frameSprite[0]);
        pose.reset();
        pose.play(frameAnimation[0]);
        pose.constants.updateBounds();
        scaleX = Constants.bounds[4];
        scaleY = Constants.bounds[5];
    }

    protected final int getOffsetX() {
        return pose.x;
    }

    protected final int getOffsetY() {
        return pose.y;
    }

    protected final int getWidth() {
        return pose.width;
    }

    protected final int getHeight() {
        return pose.height;
    }

    public final void activate(int frameTime) {
        super.activate(frameTime);
        // A disabled scene hides this layer until it is enabled again.
        if (!scene.enabled) {
            hasFrame = false;
            return;
        }
        locateIndices(frameTime, frameTimes);
        // Draws only when locateIndices found a lower key (not -1) and that key's active flag is
        // set; otherwise hasFrame is cleared.
        if (lowerIndex != -1 && frameActive[lowerIndex]) {
            int i = lowerIndex;
            int j = upperIndex;
            // t is used below as a 10-bit lerp fraction between key i and key j.
            int t = normalizeRatio(frameTime, frameTimes[i], frameTimes[j]);
            // Sizes are shifted left by 10 before lerp and back afterwards; for example, widths of
            // 40 and 60 with t=512 interpolate to 50.
            int ws = scaleHorizontal(frameFlags[i], widths[i], scaleX) << 10;
            int hs = scaleVertical(frameFlags[i], heights[i], scaleY) << 10;
            int we = scaleHorizontal(frameFlags[j], widths[j], scaleX) << 10;
            int he = scaleVertical(frameFlags[j], heights[j], scaleY) << 10;
            pose.width = Animation.lerp(ws, we, t) >> 10;
            pose.height = Animation.lerp(hs, he, t) >> 10;
            // Each key's offset is aligned by its own flags against its own scaled size, and the
            // aligned offsets are then interpolated.
            int ox = alignHorizontal(frameFlags[i], offsetX[i], ws >> 10) << 10;
            int oy = alignVertical(frameFlags[i], offsetY[i], hs >> 10) << 10;
            int ox2 = alignHorizontal(frameFlags[j], offsetX[j], we >> 10) << 10;
            int oy2 = alignVertical(frameFlags[j], offsetY[j], he >> 10) << 10;
            pose.x = Animation.lerp(ox, ox2, t) >> 10;
            pose.y = Animation.lerp(oy, oy2, t) >> 10;
            // Scroll is interpolated directly because it already carries the 10-bit fraction that
            // paint() uses.
            pose.scrollX = Animation.lerp(offsetXFixed[i], offsetXFixed[j], t);
            pose.scrollY = Animation.lerp(offsetYFixed[i], offsetYFixed[j], t);
            // Page and animation come from the lower key only; they switch at key boundaries
            // instead of blending.
            pose.setPage(frameSprite[i]);
            pose.reset();
            pose.play(frameAnimation[i]);
            // the frame clock starts at the first key of the run sharing sprite, group and animation
            int t0 = frameTimes[i];
            // Walks back while the previous key matches in all three, so frame playback
            // continues across those keys without restarting.
            for (int ix = i; ix != 0 && frameSprite[ix - 1] == frameSprite[i] && frameGroup[ix - 1] == frameGroup[i] && frameAnimation[ix - 1] == frameAnimation[i]; ix--) {
                t0 = frameTimes[ix - 1];
            }
            // Finds the first frame whose length covers the remaining time; with lengths {100,
            // 100, 100} and elapsed 250, frames 0 and 1 consume 200 and frame 2 is picked with 50
            // left.
            int elapsed = frameTime - t0;
            int total = 0;
            int pick = -1;
            for (int k = 0; k < pose.constants.size(); k++) {
                if (pose.constants.lengths[k] >= elapsed) {
                    pick = k;
                    break;
                }
                total += pose.constants.lengths[k];
                elapsed -= pose.constants.lengths[k];
            }
            if (pick < 0) {
                // past the last frame: wrap around the whole frame sequence
                int rest = elapsed % total;
                pick = 0;
                for (int k = 0; k < pose.constants.size(); k++) {
                    if (pose.constants.lengths[k] >= rest) {
                        pick = k;
                        break;
                    }
                    rest -= pose.constants.lengths[k];
                }
            }
            pose.constants.setFrameIndex(pick);
            hasFrame = true;
            return;
        }
        hasFrame = false;
    }

    public final void paint(Graphics g) {
        if (hasFrame) {
            StateHolder state = pose;
            int ox = scene.offsetX;
            int oy = scene.offsetY;
            // A zero-sized rectangle draws nothing and leaves the clip untouched.
            if (state.width == 0 || state.height == 0) {
                return;
            }
            state.constants.updateBounds();
            int screenX = Constants.bounds[0];
            int screenY = Constants.bounds[1];
            int cellW = Constants.bounds[4];
            int cellH = Constants.bounds[5];
            int offX = screenX - state.constants.posX;
            int offY = screenY - state.constants.posY;
            int dxFrac;
            int dyFrac;
            // Tiling starts one cell before the rectangle and ends one cell past it, shifted by
            // the scroll fraction times the cell size; a fraction of 512 with a 16-pixel cell
            // shifts by 8 pixels, and offX removes the frame's bounds origin.
            int startX = ox + state.x + ((dxFrac = (state.scrollX & 1023) * cellW) >> 10) - offX - cellW;
            int endX = ox + state.x + state.width + (dxFrac >> 10) - offX + cellW;
            int startY = oy + state.y + ((dyFrac = (state.scrollY & 1023) * cellH) >> 10) - offY - cellH;
            int endY = oy + state.y + state.height + (dyFrac >> 10) - offY + cellH;
            // The clip trims the tiles to the layer's rectangle, since the tile loop overdraws by
            // a cell on each side.
            g.setClip(ox + state.x, oy + state.y, state.width, state.height);
            for (int ty = startY; ty < endY; ty += cellH) {
                for (int tx = startX; tx < endX; tx += cellW) {
                    state.constants.setPosition(tx, ty);
                    state.constants.draw(g);
                }
            }
            // The full-screen clip is restored only when the pose's enabled flag is set.
            if (state.enabled) {
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            }
        }
    }
}
