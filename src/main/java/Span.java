/**
 * Holds a range, its start and length, and whether that range is active.
 */
public final class Span
{
	int start;
	int length;
	boolean active;
}
