/*
 * Shows a wrapped block of text in a scrollable box over a Navigator screen, under a header label.
 * open sizes the box from defaults and the screen's contentFrame, then init wraps the text into
 * lines and counts how many fit. update moves scrollOffset through key input or vertical drags,
 * and paint draws the visible lines with up and down arrows. All state is static, so one list is
 * shown at a time, and active gates update, paint and relayout.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
    public static boolean active;                        //Boolean , aktivno li je skrollanje
    public static String title;
    public static String label;
    public static BitmapFont font;
    public static int x, y, width, height;
    private static int visibleCount;                     //Broj vidljivih itema
    private static int scrollOffset;                     //Offset skrollanja , offsetuje svaki item
    public static char[][] rows;                         //Chars[][] , BitmapFont.wrap Text
    private static int flags;                            //Flags
    private static int lastCursor;                       //Getuje posledni Input
    private static boolean cursorMoved;                  //Da Li se cursor mrdo
    private static int itemCount;
    private static int scrollStep = 1;

    static
    {
        flags = -1;

    }

    /**
     * The box starts at x = width/8, y = half the display height, width 4/5 and height 5/8 of the
     * screen. Bounds from contentFrame may replace it. Width is then capped at 4/5 of the screen width
     * and height at 3/4 of the screen height, and x or y moves by half the excess so the box stays
     * centred.
     */
    public static void open(String title, String label, BitmapFont font, int flags)
    {
        // Slot 0 of scratch is x, and the other slots are addressed through Navigator's index
        // constants.
        int[] scratch = new int[Navigator.indexCount];
        scratch[0] = Display.screenWidth / 8;
        scratch[Navigator.indexY] = Display.screenHeight >> 1;
        scratch[Navigator.indexWidth] = (Display.screenWidth << 2) / 5;
        scratch[Navigator.indexHeight] = (Display.screenHeight * 5) / 8;
        Navigator.loadScreen(50331912);
        // contentFrame bounds are read while the idle-sequence layer is selected, then layer 0 is
        // selected again.
        Navigator.selectLayer(Navigator.idleSequence);
        Navigator.readBounds(Navigator.contentFrame, scratch);
        Navigator.selectLayer(0);
        // Example on a 240x320 screen: the defaults are x 30, y 160, width 192 and height 200. A
        // frame width of 220 exceeds the cap by 28, so x grows by 14 and the width becomes 192.
        if(scratch[Navigator.indexWidth] > ((Display.screenWidth << 2) / 5))
        {
            scratch[0] += ((scratch[Navigator.indexWidth] - ((Display.screenWidth << 2) / 5)) >> 1);
            scratch[Navigator.indexWidth] = (Display.screenWidth << 2) / 5;
        }
        if(scratch[Navigator.indexHeight] > ((Display.screenHeight * 3) / 4))
        {
            scratch[Navigator.indexY] += ((scratch[Navigator.indexHeight] - ((Display.screenHeight * 3) / 4)) >> 1);
            scratch[Navigator.indexHeight] = (Display.screenHeight * 3) / 4;
        }

        ScrollList.flags = flags;
        ScrollList.init(title, label, font, scratch[0], scratch[Navigator.indexY], scratch[Navigator.indexWidth], scratch[Navigator.indexHeight]);
        // visibleCount never exceeds itemCount, so scrollRange is zero or more.
        int scrollRange = (itemCount - visibleCount);
        if(scrollRange > 35)
        {
            // Long lists move several lines per key so that about 35 steps cover them. For
            // example, 100 lines with 10 visible give a range of 90 and a step of 90/35+1 = 3,
            // reaching the end in 30 presses. The step never exceeds one page.
            int step = (scrollRange / 35) + 1;
            step = Math.min(visibleCount, step);
            scrollStep = step;
        }
        else
        {
            scrollStep = 1;
        }
    }

    public static void init(String title, String label, BitmapFont font, int x, int y, int w, int h)
    {
        Cursors.resetState();
        active = true;
        ScrollList.title = title;
        ScrollList.label = label;
        ScrollList.font = font;
        ScrollList.x = x;
        ScrollList.y = y;
        ScrollList.width = w;
        ScrollList.height = h;
        // The title is wrapped, not the label, which paint draws as the header. paint reads
        // rows[0] as the character backing, rows[1] as line start offsets and rows[2] as line
        // lengths.
        ScrollList.rows = ScrollList.font.wrapText(title, ScrollList.width);
        itemCount = ScrollList.rows[1].length;
        // For example, a height of 200 with 16-pixel lines gives 12 visible lines, or fewer when
        // the text is shorter.
        visibleCount = Math.min(h / ScrollList.font.getLineHeight(), itemCount);
        scrollOffset = 0;
        // Both arrows start visible, and paint recomputes them each frame.
        Cursors.upButtonVisible = true;
        Cursors.downButtonVisible = true;
    }

    public static void update(int elapsed)
    {
        if(!active)
        {
            return;
        }
        Navigator.update(elapsed);
        // Input bit 256 scrolls up and bit 128 scrolls down, each by scrollStep and clamped to 0
        // through itemCount-visibleCount.
        if(Input.wasHeld(256))
        {
            scrollOffset -= scrollStep;
            scrollOffset = Math.max(0, scrollOffset);
        }
        else if(Input.wasHeld(128))
        {
            scrollOffset += scrollStep;
            scrollOffset = Math.min(scrollOffset, itemCount - visibleCount);
        }
        if(InputState.pressed)
        {
            // A press inside the box starts a drag anchored at the press y. A press outside stops
            // dragging until the next press inside.
            if(Cursors.containsPoint(InputState.pointerX, InputState.pointerY, x, y, width, height))
            {
                lastCursor = InputState.pointerY;
                cursorMoved = true;
            }
            else
            {
                cursorMoved = false;
            }
        }
        else if(InputState.pointerDown && cursorMoved)
        {
            // With every line visible there is nothing to scroll.
            if(visibleCount != itemCount)
            {
                int yDiff = InputState.pointerY - lastCursor;
                // Dragging down moves toward the start of the text. The anchor moves one line
                // height toward the pointer per update, so a long drag scrolls at most one line
                // per update. With 16-pixel lines, anchor 100 and pointer 140, the offset changes
                // on this update (anchor becomes 116) and the next (anchor becomes 132), then
                // stops at a gap of 8.
                if(Math.abs(yDiff) > font.getLineHeight())
                {
                    if(yDiff > 0)
                    {
                        scrollOffset--;
                        scrollOffset = Math.max(0, scrollOffset);
                    }
                    else
                    {
                        scrollOffset++;
                        scrollOffset = Math.min(scrollOffset, itemCount - visibleCount);
                    }
                    lastCursor += (yDiff / Math.abs(yDiff)) * font.getLineHeight();
                }
            }
        }
    }

    public static void paint(Graphics g)
    {
        if(!active)
        {
            return;
        }
        int lineHeight = font.getLineHeight();
        ClipStack.fillScreen(g, 1516846);
        Navigator.paint(g);
        ListMenu.drawTitle(g, label);
        int[] scratch = new int[Navigator.indexCount];
        // If contentFrame has no bounds, the background and header are drawn but no text.
        if(!Navigator.readBounds(Navigator.contentFrame, scratch))
        {
            return;
        }
        // Lines start at the top of contentFrame, while clipping uses the box stored by init.
        int y = scratch[Navigator.indexY];
        char[] backing = rows[0];
        char[] offsets = rows[1];
        char[] lengths = rows[2];
        Cursors.upButtonVisible = false;
        Cursors.downButtonVisible = false;
        // tx is the box's horizontal centre. Flags bit 0 anchors each line there instead of at the
        // left edge, and all flags are also passed to the font.
        int tx = x + (width >> 1);
        if(scrollOffset != 0)
        {
            Cursors.upButtonVisible = true;
            // The up arrow sits half a line above the first row and appears only when the list is
            // scrolled away from the top.
            Cursors.upButton.setPosition(tx, y - (lineHeight >> 1));
        }
        // scrollOffset stays within 0 to itemCount-visibleCount, so z stays inside the offsets and
        // lengths arrays.
        for(int z = scrollOffset; z < (scrollOffset + visibleCount); z++)
        {
            font.drawCharsClipped(g, backing, offsets[z], lengths[z], (flags & 1) == 1 ? tx : x, y, x, ScrollList.y, width, height, flags);
            y += lineHeight;
        }
        if(visibleCount < itemCount)
        {
            // The down arrow sits half a line below the last drawn row and appears only while
            // lines remain below it.
            if((scrollOffset + visibleCount) != itemCount)
            {
                Cursors.downButtonVisible = true;
                Cursors.downButton.setPosition(tx, y + (lineHeight >> 1));
            }
        }
    }

    /**
     * Repeats open's box sizing without reading contentFrame bounds; scrollStep keeps the value set by
     * open.
     */
    public static void relayout()
    {
        if(!active)
        {
            return;
        }
        int[] scratch = new int[Navigator.indexCount];
        scratch[0] = Display.screenWidth / 8;
        scratch[Navigator.indexY] = Display.screenHeight >> 1;
        scratch[Navigator.indexWidth] = (Display.screenWidth << 2) / 5;
        scratch[Navigator.indexHeight] = (Display.screenHeight * 5) / 8;
        Navigator.resetLayout();
        if(scratch[Navigator.indexWidth] > ((Display.screenWidth << 2) / 5))
        {
            scratch[0] += ((scratch[Navigator.indexWidth] - ((Display.screenWidth << 2) / 5)) >> 1);
            scratch[Navigator.indexWidth] = (Display.screenWidth << 2) / 5;
        }
        if(scratch[Navigator.indexHeight] > ((Display.screenHeight * 3) / 4))
        {
            scratch[Navigator.indexY] += ((scratch[Navigator.indexHeight] - ((Display.screenHeight * 3) / 4)) >> 1);
            scratch[Navigator.indexHeight] = (Display.screenHeight * 3) / 4;
        }
        // init rewraps the text at the new width and resets scrollOffset to 0, so relayout returns
        // the list to the top.
        ScrollList.init(title, label, font, scratch[0], scratch[Navigator.indexY], scratch[Navigator.indexWidth], scratch[Navigator.indexHeight]);
    }
}
