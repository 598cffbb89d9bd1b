import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite drawn from a MapData page. The page's item tables are its animations (frame
 * ids and frame durations in ms), its page tables its frames: lists of cells, each with an
 * x << 16 | y offset from the sprite's position. The page layer must be loaded before use.
 */
public final class Constants {
   /**
    * Shared by all sprites and filled by updateBounds for the frame measured last: [0] left, [1]
    * top, [2] right, [3] bottom, [4] width, [5] height, on screen at the sprite's position.
    */
   public static final int[] bounds = new int[6];
   /** the MapData page */
   int page;
   /** the layer of the page */
   int layer;
   int posX;
   int posY;
   /** durations in ms of the frames of the selected animation */
   int[] lengths;
   private short[] frameIds;
   private int frame;
   /** ms since the start of the animation's first frame */
   private int time;
   private boolean playing;
   private boolean looping;

   public Constants() {
   }

   /**
    * Starts on animation 0 of the page, playing and looping.
    */
   public Constants(int page, int layer) {
      setPage(page, layer);
      setAnimation(0);
      playing = true;
      looping = true;
   }

   /**
    * Sets the page and layer; an animation must be selected after it.
    */
   public final void setPage(int page, int layer) {
      this.page = page;
      this.layer = layer;
   }

   /**
    * Selects an animation of the page, from its first frame; playing and looping are kept.
    */
   public final void setAnimation(int animation) {
      // Both tables must hold this animation index for the page, or the lookup throws.
      frameIds = MapData.itemCellIds[page][animation];
      lengths = MapData.itemCellValues[page][animation];
      rewind();
   }

   public final void play(int animation, boolean loop) {
      setAnimation(animation);
      looping = loop;
      playing = true;
   }

   /**
    * Selects a frame of the animation, from its start.
    */
   public final void setFrameIndex(int index) {
      frame = index;
      time = 0;
      // time is put at the start of the frame so the next update goes on from there; index must be
      // within lengths.
      for (int i = 0; i < index; ++i) {
         time += lengths[i];
      }
   }

   /** the frame count of the animation */
   public final int size() {
      return lengths.length;
   }

   public final void start() {
      playing = true;
   }

   public final void stop() {
      playing = false;
   }

   public final boolean isPlaying() {
      return playing;
   }

   public final void loop() {
      looping = true;
   }

   public final void rewind() {
      frame = 0;
      time = 0;
   }

   /**
    * Advances a playing animation by ms. Returns true when its end is reached: a looping one then
    * starts over, another stays on its last frame (and keeps returning true).
    */
   public final boolean update(int ms) {
      if (!playing) {
         return false;
      }
      int total = 0;
      // The length is summed on every call. Example: lengths {100, 50} give 150.
      for (int i = 0; i < lengths.length; ++i) {
         total += lengths[i];
      }
      time += ms;
      boolean ended = time >= total;
      if (ended) {
         // A non-looping animation is held at total, so each later call ends again. A zero total
         // cannot be divided, so even a looping one is held there. Example: 170 ms looping over
         // 150 gives 20.
         time = looping && total > 0 ? time % total : total;
      }
      // A frame shows from its start up to, not including, its end.
      int rest = time;
      // The last frame takes any time left over, so frame never passes lengths.length - 1.
      // Example: time 120 over {100, 50} leaves rest 20 after frame 0, so frame 1.
      for (frame = 0; frame < lengths.length - 1 && rest >= lengths[frame]; ++frame) {
         rest -= lengths[frame];
      }
      return ended;
   }

   /**
    * Measures the current frame at the position into bounds; a frame without cells measures 0 by 0.
    */
   public final void updateBounds() {
      // frameIds maps the animation frame to a page frame; an animation must have been selected,
      // or frameIds is null.
      short[] ids = MapData.pageCellIds[page][frameIds[frame]];
      int[] offsets = MapData.pageCellValues[page][frameIds[frame]];
      int left = 0;
      int top = 0;
      int right = 0;
      int bottom = 0;
      for (int i = 0; i < ids.length; ++i) {
         // The high 16 bits hold the signed x, and the short cast reads the low 16 bits as a
         // signed y. Example: -8 << 16 | -4 & 0xFFFF reads back as -8, -4.
         int x = offsets[i] >> 16;
         int y = (short)offsets[i];
         // The size is packed the same way: width in the high half, height in the low.
         int size = MapData.getCellSize(ids[i]);
         // The first cell sets all four edges, so the box need not contain the sprite's position.
         if (i == 0 || x < left) {
            left = x;
         }
         if (i == 0 || y < top) {
            top = y;
         }
         if (i == 0 || x + (size >> 16) > right) {
            right = x + (size >> 16);
         }
         if (i == 0 || y + (short)size > bottom) {
            bottom = y + (short)size;
         }
      }
      bounds[0] = posX + left;
      bounds[1] = posY + top;
      bounds[2] = posX + right;
      bounds[3] = posY + bottom;
      bounds[4] = right - left;
      bounds[5] = bottom - top;
   }

   public final void setPosition(int x, int y) {
      posX = x;
      posY = y;
   }

   public final void draw(Graphics g) {
      paint(g, 0, 0);
   }

   /**
    * Draws the current frame at the position moved by x, y. Each cell image is drawn with its
    * transform; ids from 940 up are no images and are not drawn.
    */
   public final void paint(Graphics g, int x, int y) {
      short[] ids = MapData.pageCellIds[page][frameIds[frame]];
      int[] offsets = MapData.pageCellValues[page][frameIds[frame]];
      x += posX;
      y += posY;
      for (int i = 0; i < ids.length; ++i) {
         if (MapData.isCell(ids[i])) {
            SpriteImage image = MapData.getCellObject(ids[i], false);
            image.draw(g, x + (offsets[i] >> 16), y + (short)offsets[i], Graphics.TOP | Graphics.LEFT,
                  MapData.getCellLayer(ids[i]));
         }
      }
   }
}
