/*
 * Draws a centred loading bar of 15 segments and repaints it every 100 ms on a separate thread
 * until Game.game.loadProgress reaches 100. Only the Graphics constructor sets up graphics and
 * bounds; the no-argument one leaves them null, so drawProgress needs the former.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBarThread extends Thread
{
	public ProgressBarThread()
	{
		isPreview = true;
	}

	public ProgressBarThread( Graphics g )
	{
		progress = 0;
		graphics = g;
		bounds = new Bounds();
		bounds.y = Game.game.getHeight() / 2 - 3;
		bounds.x = Game.game.getWidth() / 2 - 45;
		segmentCount = 15;
		isPreview = false;
	}

	public void start() 
	{  
		// run executes on the new Thread wrapping this object.
		new Thread( this ).start();
	}

	public void run()
	{
		while( progress < 100 )
		{
			progress = Game.game.loadProgress;
			drawProgress();
			try
			{
				Thread.sleep( 100 );
			}
			catch( InterruptedException e )
			{	
			}
			progress = Game.game.loadProgress;
		}
	}


	public void drawProgress()
	{
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, graphics.getClipWidth(), graphics.getClipHeight() );
		int y = ( Game.game.getHeight() - 11 ) / 2;
		bounds.y = y + 11;

		graphics.setColor( 0x212121 );
		graphics.setStrokeStyle( Graphics.SOLID );
		graphics.drawRect( bounds.x, bounds.y, 92, 6 );

		graphics.setColor( 0x212121 );
		for( int i = 0; i < this.segmentCount; ++i )
		{
			graphics.fillRect( bounds.x + 2 + i * 6, bounds.y + 2, 5, 3 );
		}

		// Lit segments scale with progress: at 60, 15 * 60 / 100 = 9 segments are redrawn in the
		// lighter grey.
		int r = segmentCount * progress / 100;
		graphics.setColor( 0x4B4B4B );
		for( int i = 0; i < r; ++i )
		{
			graphics.fillRect( bounds.x + 2 + i * 6, bounds.y + 2, 5, 3 );
		}
		Game.game.flushGraphics();
	}

	public Graphics graphics;
	public boolean isPreview;
	public int progress;
	public Bounds bounds;
	public int segmentCount = 0;
}
