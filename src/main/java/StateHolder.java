/**
 *  Holds a Constants instance together with a few counters and a flag.
 */
public final class StateHolder
{
    /**
     * A new Constants is created for each holder and never replaced within this class.
     */
    public Constants constants;
    int width;
    int height;
    boolean enabled;
    int y;
    int scrollX;
    int scrollY;
    int x;

    public StateHolder()
    {
        constants = new Constants();
        width = 0;
        height = 0;
        scrollX = 0;
        scrollY = 0;
        // A new holder starts enabled with every counter at zero.
        enabled = true;
        x = 0;
        y = 0;
    }

    /**
     * Sets the page of the held Constants.
     */
    public final void setPage(int page)
    {
        constants.page = page;
    }

    /**
     * Resets the layer of the held Constants to zero.
     */
    public final void reset()
    {
        constants.layer = 0;
    }

    /**
     * Plays the given animation of the held Constants.
     */
    public final void play(int animation)
    {
        // The entry is always played looping.
        constants.play(animation, true);
    }
}
