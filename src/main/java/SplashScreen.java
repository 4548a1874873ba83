import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: shows an optional background picture, then slides two halves of the ward image
 * together from opposite edges. Each paint call is one frame.
 */
public class SplashScreen
{
	public Image wardImage = null;
	public Image backgroundImage = null;
	public int frameCount;
	public int scrollLength = 150;
	
	public String caption = null;
	
	public static boolean showBackground = true;
	
	public boolean ready = false;
        
	public SplashScreen()
	{
		frameCount = 0;
		
		try
		{
			wardImage = Image.createImage("/images/wardreams.png");
			
			if (showBackground)
			{
				backgroundImage = Image.createImage("/mimage/playfon.png");
				scrollLength = 2 * 150;
			}
		}
		catch (IOException exc)
		{
		}
		
		caption = Text.localize("\u041f\u0420\u0415\u0414\u0421\u0422\u0410\u0412\u041b\u042f\u0415\u0422");
	}
	
	public int scrollOffset = 0;
	
	public void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		
		// the caption, centred under the place where the ward image comes to rest
		Game.display.drawText(g, (g.getClipWidth() - Game.display.textFont.stringWidth(caption)) / 2, (g.getClipHeight() + wardImage.getHeight()) / 2 + 4, caption, Game.display.labelFont);
		
		// show the background picture for the first 150 frames
		if (frameCount <= 150 && showBackground)
		{
                    // The anchor is the top left corner, so the image is centred by offsetting half the
                    // spare space; a null backgroundImage throws here if loading failed.
                    g.drawImage(backgroundImage, (g.getClipWidth() - backgroundImage.getWidth()) / 2, (g.getClipHeight()-backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			Game.display.flushGraphics();
			
			frameCount++;
			
			return;
		}
		
		int wardImageLoc;
		int wardImageRect;
		
		wardImageLoc   = (g.getClipWidth() - wardImage.getWidth()) / 2;
		wardImageRect = (g.getClipHeight() - wardImage.getHeight()) / 2;
		
		byte cropImagesLeft = 0;
		
		// left half slides in from the left edge and stops at the centre
		int leftX = scrollOffset - 28;
		
		// Clamping stops the left half at the centred position; cropImagesLeft counts how many
		// halves have reached their resting place.
		if (leftX > wardImageLoc)
		{
			leftX = wardImageLoc;
			cropImagesLeft += 1;
		}
		
		g.setClip(leftX, wardImageRect, 28, 13);
		
		g.drawImage(wardImage, leftX, wardImageRect, Graphics.TOP | Graphics.LEFT);
		
		// right half slides in from the right edge and stops next to the left half
		int rightX = Game.display.getWidth() - scrollOffset;
		
		if (rightX < wardImageLoc + 28)
		{
			rightX = wardImageLoc + 28;
			cropImagesLeft += 1;
		}
		
		// The clip shows only the right part of the image, which is drawn 28 pixels further left
		// so its column 28 lands at rightX.
		g.setClip(rightX, wardImageRect, 57, 13);
		
		g.drawImage(wardImage, rightX - 28, wardImageRect, Graphics.TOP | Graphics.LEFT);
		// Restore the full clip, because the next frame's fillRect sizes itself from the clip.
		g.setClip(0, 0, Game.display.getWidth(), Game.display.getHeight());
		
		Game.display.flushGraphics();
		frameCount++;
		
		// Both halves move 3 pixels per frame, e.g. after 10 frames leftX is 2.
		scrollOffset += 3;
	}
}
