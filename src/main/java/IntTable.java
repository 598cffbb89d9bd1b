/*
 * Reads a widget from a stream, then a short count followed by that many ints. valueAt returns the
 * int at an index and falls back to the scene's duration outside 0 to length-1, for example at -1.
 */
import java.io.DataInputStream;

public final class IntTable extends Widget
{
    int[] values;

    public IntTable(Animation screen, DataInputStream data) throws java.io.IOException
    {
        super(screen, data);
        try
        {
            short count = data.readShort();
            values = new int[count];
            for(int z = 0; z < count; z++)
            {
                values[z] = data.readInt();
            }
        }
        catch(Throwable e)
        {
            // Any failure, including a NegativeArraySizeException from a negative count, reaches
            // the caller unwrapped.
            throw rethrow(e);
        }
    }

    public final int valueAt(int index)
    {
        if(index < 0 || index >= values.length)
        {
            return scene.duration;
        }
        return values[index];
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
