/**
 * Holds a cell position and whether that cell is selected.
 */
public final class Span
{
	int cellX;
	int cellY;
	boolean selected;
}
