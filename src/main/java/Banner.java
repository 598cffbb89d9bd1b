import javax.microedition.lcdui.Graphics;

/**
 * One line of text over the current screen (the splash's loading line), centred horizontally
 * with its top at a given y. Cursors updates and paints it with the other overlays, and its
 * resetState hides it.
 */
final class Banner {
   public static boolean active;
   private static String text;
   private static BitmapFont font;
   private static int top;

   /**
    * Replaces any line already shown. Nothing here clears active, so the line stays up until
    * resetState clears it.
    */
   public static void show(String bannerText, BitmapFont bannerFont, int y) {
      text = bannerText;
      font = bannerFont;
      top = y;
      active = true;
   }

   /** The line does not move; the splash screens under it are not cleared between frames. */
   public static void update(int elapsed) {
   }

   public static void paint(Graphics g) {
      if (active) {
         // text and font are set only by show, which also sets active, so neither is read before a
         // show.
         font.drawStringAligned(g, text, Display.centerX, top, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
