/*
 * A Ship subclass that packs a unit's owner and design, grid position and grid target into ints,
 * alongside rank, experience and fatigue. Names are kept as an index into Game.game.nameList,
 * registered when first seen. moveStep advances the position toward the target by a move cost from
 * Game.game, and drawPath plots a pixel line whose colours cycle with the animation frame.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Ship
{

	/**
	 * Copies packedA, packedB and the name from base. setPosition treats pos as x and dest as y,
	 * and the target starts equal to the position, so hasMoved is false until setTarget is called.
	 */
	public Unit( int owner, int design, Ship base, int pos, int dest )
	{
		fatigue = 0;
		rank = 0;
		experience = 0;

		// The owner sits in the low 8 bits and the design above it, so the owner must stay in 0..255.
		packedOwner = owner | ( design << 8 );

		packedB = base.packedB;
		name = "";

		setName( base.name );

		packedA = base.packedA;

		setPosition( pos, dest );
		packedTarget = packedPos;
		state = 0;
		selected = false;
		moving = false;
		disabled  = false;
	}

	public Unit()
	{
		state = 0;
		selected = false;
		moving = false;
		disabled  = false;
		name = "";
	}

	/**
	 * Gain is (exp - getField(28) + 1) squared, and a total of 2 or more promotes one rank and
	 * resets experience. Example: exp 3 with field 2 adds 4, so rank rises at once.
	 */
	public void gainExperience( int exp )
	{
		 if( rank >= 4 )
		 	return;

		exp -= getField( 28 ); 
		++exp;

		if( exp <= 0 )
			return;

		experience += exp * exp;
		if( experience < 2 )
			return;

		++rank;
		experience = 0;
	}

	public void relax()
	{
		fatigue -= 20;
		if( fatigue < 0 )
			fatigue = 0;
	}

	public void setOwner( int k )
	{
		packedOwner = k | ( getDesign() << 8 );
	}

	/**
	 * Reuses a matching name-list entry before registering a new one, so units with equal names
	 * share an index.
	 */
	public void setName( String n )
	{
		nameIndex = Game.game.findNameIndex( n );
		if( nameIndex == -1 )
			nameIndex = Game.game.registerName( n );
	}

	/**
	 * Returns "XS" when the index is negative or past the list's end.
	 */
	public String getName()
	{
		if( nameIndex >= 0 && nameIndex < Game.game.nameList.size() )
			return ( String )Game.game.nameList.elementAt( nameIndex );
		else
			return "XS";
	}

	public int getState()
	{
		return state;
	}

	public void setState( int st )
	{
		state = st;
	}

	public int getOwner()
	{
		return packedOwner & 0xFF;
	}

	public int getDesign()
	{
		return ( packedOwner >> 8 );
	}

	/**
	 * x fills the low 16 bits and y the upper 16, so x must stay within 0..65535. Example: (3, 5)
	 * packs to 3 | 5 << 16 = 327683.
	 */
	public void setPosition( int x, int y )
	{
		packedPos = x | ( y << 16 );
	}
        
	public void setTarget( int x, int y )
	{
		packedTarget = x | ( y << 16 );
	}
        
	public int getX()
	{
		return ( packedPos & 0xFFFF );
	}

	public int getY()
	{
		return ( packedPos >> 16 );
	}

	public int getTargetX()
	{
		return ( packedTarget & 0xFFFF );
	}

	public int getTargetY()
	{
		return ( packedTarget >> 16 );
	}

	/**
	 * Grid cells are 20 pixels wide, so cell x 3 maps to pixel 60.
	 */
	public int getPixelX()
	{
		return ( packedPos & 0xFFFF ) * 20;
	}

	public int getPixelY()
	{
		return ( packedPos >> 16 ) * 20;
	}

	/**
	 * Draws a small mark with a centre row in the given colour, side pixels shaded once by
	 * shadeColor and a corner pixel shaded twice.
	 */
	public void drawBadge( Graphics g, int x, int y, int color )
	{
		g.setColor( color );
		g.drawLine( x + 1, y + 1, x + 4, y + 1 );
		color = shadeColor( color );
		g.setColor( color );
		g.drawLine( x + 1, y, x + 2,  y );
		g.drawLine( x + 1, y + 2, x + 2, y + 2 );
		g.drawLine( x + 4, y + 1, x + 5, y + 1 );
		color = shadeColor( color );
		g.setColor( color );
		g.drawLine( x, y + 2, x, y + 2 );
	}

	/**
	 * Plots pixels from (cpx, cpy) toward (x, y), stepping the longer axis and deriving the other
	 * from the line. The start pixel is skipped and the target pixel is drawn last. Colour comes
	 * from a counter starting at animFrame >> 3 and counting down, wrapping from 0 to 5. Example:
	 * animFrame 20 starts at 2, then 1, 0, 5.
	 */
	public void drawPath( Graphics g, int cpx, int cpy, int x, int y, int animFrame )
	{
		int mul = animFrame >> 3;                              
               
		int tpx = cpx;
		int tpy = cpy;
		while( true )
		{
			if( tpx == x && tpy == y )
				break;

			int dipx = x - cpx;
			int dipy = y - cpy;

			if( cpx == x )
			{
				if( y > cpy )
					++tpy;

				if( y < cpy )
					--tpy;
			}
			if( cpy == y )
			{
				if( x > cpx )
					++tpx;

				if( x < cpx )
					--tpx;
			}

			if( !( dipx == 0 || dipy == 0 ) )
			{
				if( Math.abs( dipx ) > Math.abs( dipy ) )
				{
					if( x > cpx )
						++tpx;

					if( x < cpx )
						--tpx;

					tpy = cpy + dipy * ( tpx - cpx ) / dipx;
				}
				else
				{
					if( y > cpy )
						++tpy;

					if( y < cpy )
						--tpy;

					tpx = cpx + dipx * ( tpy - cpy ) / dipy;
				}
			}

			int color = colorForStep( mul );
			g.setColor( color );

			g.drawLine( tpx, tpy, tpx, tpy );
			
			--mul;
			if( mul < 0 )
				mul = 5;
		}
	}


	/**
	 * Steps 0 and 1, 2 and 3, and 4 and 5 share colours, and any other value yields 0.
	 */
	public int colorForStep( int s )
	{
		int c = 0;
		switch( s )
		{
			case 0:
			case 1:
				c = 0xFF00;
				break;

			case 2:
			case 3:
				c = 0x1AB900;
				break;

			case 4:
			case 5:
				c = 0x117700;
				break;

		}
		return c;
	}


	/**
	 * Takes 50 from the strictly largest channel and 20 from the other two, clamping at 0.
	 * Channels with no single largest one stay unchanged. Example: 0xFF9417 becomes 0xCD8003.
	 */
	public static int shadeColor( int color )
	{
		int r = ( color >> 16 ) & 0xFF;
		int g = ( color >> 8 ) & 0xFF;
		int b = color & 0xFF;

		if( r > g && r > b )
		{
			r -= 50;
			g -= 20;
			b -= 20;
		}
		else if( g > r && g > b )
		{
			g -= 50;
			r -= 20;
			b -= 20;
		}
		else if( b > r && b > g )
		{
			b -= 50;
			r -= 20;
			g -= 20;
		}

		if( r < 0 )
			r = 0;
		if( g < 0 )
			g = 0;
		if( b < 0 )
			b = 0;

		color = r << 16 | g << 8 | b;
		return color;
	}


	public boolean hasMoved()
	{
		if( getX() == getTargetX() && getY() == getTargetY() )
			return false;

		return true;
	}

	/**
	 * Moves up to getMoveCost(state) cells, or only one when isOccupied reports the target taken,
	 * clamped to the remaining distance. Example: (0,0) toward (4,2) with cost 3 gives x 3 and y 2
	 * * 3 / 4 = 1.
	 */
	public void moveStep()
	{
		if( !hasMoved() )
			return;

		int nx = getX();
		int ny = getY();
		int dx = getTargetX() - getX();
		int dy = getTargetY() - getY();
		int steps = Game.game.getMoveCost( getState() );

		if( Game.game.isOccupied( this, getTargetX(), getTargetY() ) )
			steps = 1;

		if( dx == 0 )
		{
			if( Math.abs( dy ) < steps )
				steps = Math.abs( dy );

			if( dy > 0 )
				ny += steps;
			if( dy < 0 )
				ny -= steps;
			setPosition( nx, ny );
			return;
		}
		else if( dy == 0 )
		{
			if( Math.abs( dx ) < steps )
				steps = Math.abs( dx );

			if( dx > 0 )
				nx += steps;
			if( dx < 0 )
				nx -= steps;

			setPosition( nx, ny );
			return;
		}

		if( Math.abs( dx ) > Math.abs( dy ) )
		{
			if( Math.abs( dx ) < steps )
				steps = Math.abs( dx );

			if( dx > 0 )
				nx += steps;
			if( dx < 0 )
				nx -= steps;

			ny += dy * ( nx - getX() ) / dx;
		}
		else
		{
			if( Math.abs( dy ) < steps )
				steps = Math.abs( dy );

			if( dy > 0 )
				ny += steps;
			if( dy < 0 )
				ny -= steps;

			nx += dx * ( ny - getY() ) / dy;
		}

		setPosition( nx, ny );
	}

	/**
	 * The same getField(28) value indexes Game.game.hulls in drawInfo and offsets gainExperience.
	 */
	public boolean isColonist()
	{
		return getField( 28 ) == 5;
	}
	
	public String describe()
	{
		return Text.localize( "А:" ) + getAttack() + " " + 
			Text.localize( "З:" ) + getDefence() + " " + 
			Text.localize( "С:") + getSpeed();
	}

	/**
	 * Draws five label and value rows 8 pixels apart, starting 12 below y. Values are
	 * right-aligned at 5 pixels per character, so a 6-character value in width 100 starts at x +
	 * 65.
	 */
	public void drawInfo( Graphics g, int x, int y, int width )
	{
		y += 12;
		Game.game.drawText( g, x + 7, y, Text.localize( "КОРПУС" ) + ":", Game.game.labelFont );
		int dx = x + width - Game.game.hulls[ getField( 28 )].label.length() * 5 - 5;
		Game.game.drawText( g, dx, y, Game.game.hulls[ getField( 28 )].label, Game.game.valueFont );
		y += 8;

		String label = getField( 12 ) + "-" + Game.game.engines[ getField( 20 )].label;
		dx = x + width - label.length() * 5 - 5;
		Game.game.drawText( g, dx, y, label, Game.game.valueFont );
		Game.game.drawText( g, x + 7, y, Text.localize( "ДВИЖОК" ) + ":", Game.game.labelFont );
		y += 8;

		label = getField( 0 ) + "-" + Game.game.shields[ getField( 8 )].label;
		dx = x + width - label.length() * 5 - 5;
		Game.game.drawText( g, dx, y, label, Game.game.valueFont );

		Game.game.drawText( g, x + 7, y, Text.localize( "БРОНЯ" ) + ":", Game.game.labelFont );
		y += 8;

		label = Game.game.devices[ getField( 24 )].label;
		dx = x + width - label.length() * 5 - 5;
		Game.game.drawText( g, dx, y, label, Game.game.valueFont );

		Game.game.drawText( g, x + 7, y, Text.localize( "КОМП" ) + ":", Game.game.labelFont );
		y += 8;

		label = getCount() + "-" + Game.game.weapons[ getLevel()].label;
		dx = x + width - label.length() * 5 - 5;
		Game.game.drawText( g, dx, y, label, Game.game.valueFont );
	
		Game.game.drawText( g, x + 7, y, Text.localize( "ОРУЖИЕ" ) + ":", Game.game.labelFont );
		y += 8;
	}


	/**
	 * Scales the price by the remaining (100 - fatigue) percent, cut to a tenth unless the slot at
	 * the unit's cell has an occupant whose id matches the owner. Example: price 200 with fatigue
	 * 20 gives 160, or 16.
	 */
	public int getPower()
	{
		int p = getPrice( getOwner() ) * ( 100 - fatigue ) / 100;

		Slot slot = Game.game.getSlot( getX(), getY() );
		if( slot != null && slot.occupant != null && slot.occupant.id == getOwner() )
			return p;

		p /= 10;
		return p;
	}

	/**
	 * Equal designs return false, so only differing designs with matching field 28, owner and
	 * position match.
	 */
	public boolean isSameKindAs( Unit other )
	{
		if( getField( 28 ) != other.getField( 28 ) )
			return false;

		if( other.getDesign() == getDesign() )
			return false;

		if( other.getOwner() != getOwner() )
			return false;

		if( other.packedPos != packedPos )
			return false;

		return true;
	}


	public void swapRank( Unit other )
	{
		byte t = this.rank;
		this.rank = other.rank;
		other.rank = t;
	}
	

	/**
	 * Bounds are strict, so radius 1 matches only the exact cell (u, v).
	 */
	public boolean isNear( int u, int v, int radius )
	{
		if( getX() > u - radius && getX() < u + radius &&
		getY() > v - radius && getY() < v + radius )
			return true;

		return false;
        }

		
        public int packedOwner;
	public int packedPos;

	public int packedTarget;
	
	public int nameIndex;

	/**
	 * Passed to getMoveCost to size each moveStep.
	 */
	private int state;
	public boolean selected;
	public boolean moving;
	public boolean disabled;
	/**
	 * Percentage taken off getPower, and relax lowers it by 20 down to 0.
	 */
	public byte fatigue;
	/**
	 * gainExperience stops adding once this reaches 4.
	 */
	public byte rank;
        
	public byte experience;
}
