/**
 * Plain record pairing a text label with int value, index, limit and a byte category.
 */
public class Option
{
	public String label;
	public int value;
	public int index;
	public int limit;
	public byte category;
}
