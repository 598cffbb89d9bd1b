/**
 * Plain holder with no behaviour; every field starts at its Java default.
 */
public final class ItemData
{
    int width;
    int height;
    int flags;
    String title;
    String[] labels;
    int[] values;

    public ItemData()
    {
    }
}
