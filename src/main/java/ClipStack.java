/*
 * Saves and restores Graphics clip rectangles on a static last-in-first-out stack, four ints per
 * entry, so the 40-int array holds ten nested saves. Each pushClip needs a matching later popClip.
 * The two helpers fill or clip to the full Display screen size.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipStack {
    private static int[] clipStack;

    private static int stackDepth;

    static {
        clipStack = new int[40];
        stackDepth = 0;
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
    }

    public static void pushClip(Graphics g) {
        clipStack[stackDepth] = g.getClipX();
        clipStack[stackDepth + 1] = g.getClipY();
        clipStack[stackDepth + 2] = g.getClipWidth();
        clipStack[stackDepth + 3] = g.getClipHeight();
        stackDepth += 4;
    }

    public static void popClip(Graphics g) {
        stackDepth -= 4;
        g.setClip(clipStack[stackDepth], clipStack[stackDepth + 1],
                clipStack[stackDepth + 2], clipStack[stackDepth + 3]);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }
}
