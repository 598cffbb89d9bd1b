/**
 *  Holds a Constants instance together with a few counters and a flag.
 */
public final class StateHolder
{
    /**
     * A new Constants is created for each holder and never replaced within this class.
     */
    public Constants constants;
    int total;
    int offset;
    boolean enabled;
    int index;
    int sequence;
    int limit;
    int depth;

    public StateHolder()
    {
        constants = new Constants();
        total = 0;
        offset = 0;
        sequence = 0;
        limit = 0;
        // A new holder starts enabled with every counter at zero.
        enabled = true;
        depth = 0;
        index = 0;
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
     * Activates the entry at the given index on the held Constants.
     */
    public final void activate(int index)
    {
        // The entry is always played looping.
        constants.play(index, true);
    }
}
