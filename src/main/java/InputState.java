/*
 * Collects pointer events for the game loop. The three request methods filter and scale raw canvas
 * coordinates into the pending fields. update, run once per frame, publishes those fields and
 * walks the registered button groups. Events are dropped while the display is closing or while the
 * canvas shape does not match the required orientation. reset clears only the pending side, so its
 * effect shows after the next update.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pointer events are latched into pending fields and copied into the public ones by update, so
 * code reading pressed, released and the position sees one snapshot per update. pointerX and
 * pointerY hold the pointer's x and y, not the screen size.
 */
public final class InputState
{
    public static int pointerX;
    public static int pointerY;
    private static int pendingX;
    private static int pendingY;
    public static boolean pressed;
    public static boolean released;
    public static boolean pointerDown;
    private static boolean pendingPress;
    private static boolean pendingRelease;
    private static boolean pendingDown;
    /**
     * Each element is an Object[] of buttons, and update walks the elements and their buttons from
     * last to first.
     */
    private static Vector handlers = new Vector(0, 1);

    static
    {
        new Hashtable();
    }

    public static final void requestPress(int x, int y)
    {
        if(Display.closing)
        {
            return;
        }
        if(Display.orientation != null)
        {
            // Landscape needs the width strictly greater than the height, and portrait needs the
            // height strictly greater than the width, so a square canvas drops the event in either
            // mode.
            if(Display.orientation.equals("landscape") && Display.canvas.getHeight() >= Display.canvas.getWidth() || Display.orientation.equals("portrait") && Display.canvas.getHeight() <= Display.canvas.getWidth())
            {
                return;
            }
        }
        if(Display.halfScale != 0)
        {
            // Integer halving truncates, so a raw 301 becomes 150.
            x /= 2;
            y /= 2;
        }
        pendingX = x;
        pendingY = y;
        // pointerDown becomes true on press and false on release, so it reads as pointer down.
        pendingDown = true;
        // The flag stays set until the next update publishes it, so several presses between two
        // updates count as one.
        pendingPress = true;
    }

    public static final void requestRelease(int x, int y)
    {
        if(Display.closing)
        {
            return;
        }
        if(Display.orientation != null)
        {
            if(Display.orientation.equals("landscape") && Display.canvas.getHeight() >= Display.canvas.getWidth() || Display.orientation.equals("portrait") && Display.canvas.getHeight() <= Display.canvas.getWidth())
            {
                return;
            }
        }
        if(Display.halfScale != 0)
        {
            x /= 2;
            y /= 2;
        }
        pendingX = x;
        pendingY = y;
        pendingDown = false;
        pendingRelease = true;
    }

    public static final void requestDrag(int x, int y)
    {
        if(Display.closing)
        {
            return;
        }
        if(Display.orientation != null)
        {
            if(Display.orientation.equals("landscape") && Display.canvas.getHeight() >= Display.canvas.getWidth() || Display.orientation.equals("portrait") && Display.canvas.getHeight() <= Display.canvas.getWidth())
            {
                return;
            }
        }
        if(Display.halfScale != 0)
        {
            x /= 2;
            y /= 2;
        }
        // Only the position changes here. update notices a drag by comparing coordinates, and
        // pointerDown keeps its value from the last press or release.
        pendingX = x;
        pendingY = y;
    }

    public static final void update()
    {
        // Both flags are copied even when nothing changed. The pending flags are cleared whenever
        // one of them was set, so each press reads true for exactly one update.
        pressed = pendingPress;
        released = pendingRelease;
        // With no event and no movement, the public position and pointerDown keep their previous
        // values.
        if(pressed ||released || pointerX != pendingX || pointerY != pendingY)
        {
            pendingPress = false;
            pendingRelease = false;
            pointerX = pendingX;
            pointerY = pendingY;
            pointerDown =  pendingDown;

            // Once one button is hit, handled stops the buttons visited after it from also
            // matching, so the last registered handler takes the pointer.
            boolean handled = false;
            for (int i = handlers.size() - 1; i >= 0; i--)
            {
                Object[] buttons = (Object[]) handlers.elementAt(i);
                for (int j = buttons.length - 1; j >= 0; j--)
                {
                    // The hit area is empty, so this test never succeeds
                    boolean hit = !handled && pointerX >= 0 && pointerX < 0 && pointerY >= 0 && pointerY < 0;
                    if (hit)
                    {
                        handled = true;
                    }
                    boolean hitWhileDown = hit && pointerDown;
                    if(hitWhileDown){
                        Input.setHeld(0);
                    } else {
                        // Held state 0 is cleared whenever a button is not hit while the pointer
                        // is down.
                        if(Input.isHeld(0)){
                            Input.clearHeld(0);
                        }
                    }
                    if (pressed && hit)
                    {
                        LoadState.onStageEvent(0);
                    }
                    if (released && hit)
                    {
                        LoadState.onStageEvent(1);
                    }
                }
            }
        }
    }

    public static void reset()
    {
        // Unless the public position is already -1, the next update sees a change, copies -1 into
        // pointerX and pointerY and runs the handler pass without new input.
        pendingX = -1;
        pendingY = -1;
        pendingPress = false;
        pendingRelease = false;
        pendingDown = false;
    }
}
