/**
 * Holds one item's id, score, moves, title, labels and values.
 */
public final class ItemData
{
    int id;
    int score;
    int moves;
    String title;
    String[] labels;
    int[] values;

    public ItemData()
    {
    }
}
