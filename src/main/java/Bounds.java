/**
 * Plain holder for a rectangle's position, size and origin, all public ints.
 */
public class Bounds
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int originX;
	public int originY;
}
