/*
 * Groups an Image with two int fields for its slot index and count.
 */
import javax.microedition.lcdui.Image;

public class ImageSlot
{
	public Image icon;
	public int slotIndex;
	public int slotCount;
}
