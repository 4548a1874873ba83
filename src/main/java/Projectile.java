/*
 * Moves a point from a start position toward a target in whole pixels and paints it in a style
 * chosen by its type byte. update advances it by Game.game.speeds[type] per call and reports
 * arrival, while paint dispatches on type, sending types 2, 5, 9 and 11 to the sprite image. The
 * trail and spark painters reuse moveTowards for a temporary walk and then restore posX and posY,
 * so painting leaves the position where it was.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Projectile
{
	public Projectile( int x, int y )
	{
		startX = x;
		startY = y;
		posX = startX;
		posY = startY;
		frame = 0;
	}

	public boolean update()
	{
		// Returns true once the projectile already sits on its target.
		return moveTowards( Game.game.speeds[type] );
	}

	/**
	 * Steps the axis with the larger remaining distance by at most speed, clamped so it never
	 * overshoots, and recomputes the other coordinate from the straight start-to-target line. It
	 * returns true only when already at the target on entry, so arrival shows one call after the
	 * last step. Example: start (0,0), target (10,4), speed 3 gives x 3 and y 4 * 3 / 10 = 1.
	 */
	public boolean moveTowards( int speed )
	{
		if( posX == targetX && posY == targetY )
			return true;

		if( posX == targetX )
		{
			if( Math.abs( posY - targetY ) < speed )
				speed = Math.abs( posY - targetY );

			if( targetY > posY )
				posY += speed;
			if( targetY < posY )
				posY -= speed;
		}
		else if( posY == targetY )
		{
			if( Math.abs( posX - targetX ) < speed )
				speed = Math.abs( posX - targetX );

			if( targetX > posX )
				posX += speed;
			if( targetX < posX )
				posX -= speed;
		}
		else
		{
			if( Math.abs( posX - targetX ) > Math.abs( posY - targetY ) )
			{
				if( Math.abs( posX - targetX ) < speed )
					speed = Math.abs( posX - targetX );

				if( targetX > posX )
					posX += speed;
				if( targetX < posX )
					posX -= speed;

				// Deriving y from the start-to-target line, rather than stepping it, keeps the
				// path straight despite integer rounding.
				posY = startY + ( targetY - startY ) * ( posX - startX ) / ( targetX - startX );

			}
			else
			{
				if( Math.abs( posY - targetY ) < speed )
					speed = Math.abs( posY - targetY );

				if( targetY > posY )
					posY += speed;
				if( targetY < posY )
					posY -= speed;

				posX = startX + ( targetX - startX ) * ( posY - startY ) / ( targetY - startY );
			}
		}
		return false;
	}

	public void paint( Graphics g )
	{
		if( isSpecial() )
		{
			drawSprite( g );
			return;
		}
		switch( type )
		{
			case 0:
				drawTrail( g, 0xFF9417, false, 10 );
				break;

			case 1:
				drawTrail( g, 0xFF9417, true, 10 );
				break;
	
			case 3:
				drawTrail( g, 0x4676FF, false, 10 );
				break;

			case 4:
				drawTrail( g, 0x4676FF, true, 10 );
				break;

			case 9:
				drawTrail( g, 0x7A00A2, true, 30 );
				break;

			case 12:
				drawSparks( g, 0x4B66 );
				break;

			case 13:
				drawSparks( g, 0xFF4F02 );
				break;

			case 6:
				drawHit( g );
				break;

			case 7:
				drawSpriteFrames( g );
				break;

			case 8:
				drawSpriteFrames( g );
				break;

			default:
				g.setColor( 0xFF0000 );
				g.drawLine( posX, posY, posX, posY );
				break;
		}
	}

	/**
	 * Grows frame by one per call up to maxFrames plus offset, capped at 40, then draws frame / 3
	 * segments of 3 pixels each, running ahead of the current position toward the target. Example:
	 * frame 12 gives 4 segments with blend amounts 40, 30, 20 and 10.
	 */
	public void drawTrail( Graphics g, int color, boolean doubleTrail, int maxFrames )
	{
		maxFrames += offset;
		if( maxFrames > 40 )
			maxFrames = 40;

		if( frame < maxFrames )
			++frame;

		int xpos = posX;
		int ypos = posY;

		for( int i = 0; i < frame / 3; ++i )
		{
			int xpos1 = posX;
			int ypos1 = posY;
			moveTowards( 3 );

			g.setColor( Text.blend( color, ( frame / 3 - i ) * 10 ) );
			g.drawLine( xpos1, ypos1, posX, posY );

			if( doubleTrail )
			{
				g.setColor( Text.blend( color, ( frame / 3 - i ) * 20 ) );
				g.drawLine( xpos1, ypos1 + 1, posX, posY + 1 );
			}
		}
		// Restore the real position, which the moveTowards calls above advanced while drawing.
		posX = xpos;
		posY = ypos;
	}

	public void drawSprite( Graphics g )
	{
		if( sprite == null )
			return;

		g.drawImage( sprite, posX, posY - 1, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * The two side pixels swap colours depending on whether startX is left of targetX.
	 */
	public void drawHit( Graphics g )
	{
		g.setColor( 0x9604 );
		g.drawLine( posX - 1, posY - 1, posX + 1, posY - 1 );
		g.drawLine( posX - 1, posY + 1, posX + 1, posY + 1 );
		g.setColor( 0xEA06 );
		g.drawLine( posX , posY - 1, posX , posY + 1 );
		g.setColor( 0xC105 );
		g.drawLine( posX, posY, posX , posY );

		if( startX < targetX )
		{
			g.setColor( 0xFF06 );
			g.drawLine( posX + 1, posY, posX + 1 , posY );
			g.setColor( 0x0105 );
			g.drawLine( posX - 1, posY, posX - 1 , posY );
		}
		else
		{
			g.setColor( 0xFF06 );
			g.drawLine( posX - 1, posY, posX - 1 , posY );
			g.setColor( 0x0105 );
			g.drawLine( posX + 1, posY, posX + 1 , posY );
		}

	}

	/**
	 * Clips to a 20 by 20 box centred on the point and shifts the image left 20 pixels per cell,
	 * so frame / 3 picks one of three cells in a horizontal strip. Frame wraps to 0 at 9, so each
	 * cell shows for three calls.
	 */
	public void drawSpriteFrames( Graphics g )
	{
		g.setClip( posX - 10, posY - 10, 20, 20);
		g.drawImage( sprite, posX - 10 - ( frame / 3 ) * 20, posY - 10, Graphics.TOP | Graphics.LEFT );
		++frame;

		if( frame / 3 >= 3 )
			frame = 0;
		
		// Reset the clip to the full screen so later drawing is not confined to the box.
		g.setClip( 0, 0, Game.game.getWidth(), Game.game.getHeight() );
	}

	/**
	 * Walks a fresh path from the start point one pixel at a time, scattering pixels over rows -2
	 * to 1 around it. The outer two rows always use blend amount 40.
	 */
	public void drawSparks( Graphics g, int color )
	{
		if( random == null)
			random = new Random();
                
                int xpos = posX;
                int ypos = posY;

		posX = startX;
		posY = startY;

		for( ;; )
		{
			if( moveTowards( 1 ) )
				break;

			for( int i = -2; i < 2; ++i )
			{
				// Roughly half the rows get a pixel on each step.
				if( ( Math.abs( random.nextInt() % 2 ) == 0 ) )
				{
					int c = Text.blend( color, random.nextInt() % 50 );
					if( i == -2 || i == 1 )
						c = Text.blend( color, 40 );
					g.setColor( c );
					g.drawLine( posX, posY + i, posX, posY + i );
				}
			}
			// Stopping at the real position limits the sparks to the part of the path already
			// travelled.
			if( posX == xpos && posY == ypos )
				break;
		}
		
		posX = xpos;
		posY = ypos;
	}

	public boolean isSpecial()
	{
		return ( type == 5 || type == 11 || type == 9 || type == 2 );
	}

	public Image sprite = null;

	public int startX;
	public int startY;
	public int targetX;
	public int targetY;

	public int posX;
	public int posY;

	public byte type;
	/**
	 * Added to the trail length limit in drawTrail before the cap of 40.
	 */
	public int offset;

	/**
	 * Shared by drawTrail as trail length and drawSpriteFrames as cell counter.
	 */
	public int frame;
	/**
	 * Created on the first drawSparks call.
	 */
	public Random random = null;
}
