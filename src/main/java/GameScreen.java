/*
 * Static helpers for a small Java ME game, kept as shared static fields. It picks fonts and
 * measures, wraps and draws text, and turns soft-key and game-action key presses into a navigation
 * code in navAction. That code drives a three-character entry widget. It also saves and loads one
 * record, and does integer maths. A collision grid of 22-pixel cells is tested against a view box
 * and snaps that box to cell edges. Tile layers are loaded from a stream, then drawn and animated.
 * Order of calls: run the constructor once, setKeyActions before mapKeyToAction, resetCode before
 * updateCodeInput, and loadLevel before drawLayers, updateLayers or releaseLayers.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so one construction is enough to fill charset and menuLabels before code
 * entry or the soft-key labels are used.
 */
public final class GameScreen
{
	/**
	 * Stays 0 until setFontSize runs, so drawLines and drawCode stack their lines at the same y
	 * before then.
	 */
	public static int fontHeight;
	
	private static Font smallFont	 = Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL  );
	private static Font mediumFont = Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font largeFont	 = Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_LARGE );
	
	private static Font currentFont = smallFont;
	
	/**
	 * Index into menuLabels bound to each soft key, or -1 when that key has no label; set by
	 * setKeyActions and read by mapKeyToAction.
	 */
	public static int leftAction	= -1;
	public static int rightAction = -1;
	
	public static String[] menuLabels;
	public static int[] menuKeyTypes;
	
	/**
	 * Result of the last mapKeyToAction: 0 select, 1 for up or left, 2 for right or down, 3, 4 or
	 * 5 for the soft-key labels, and -1 for no action.
	 */
	public static int navAction		 = -1;
	/**
	 * Indexed by the values in codeDigits: 0..25 are A..Z, 26..35 are 0..9, 36 is '<' and 37 is
	 * '_'.
	 */
	private static char[] charset	 = new char[38];
	private static int[] codeDigits	 = new int[3];
	
	private static int cursorPos;
	private static boolean codeDone;
	
	public static Random random	= new Random( System.currentTimeMillis() );
	/**
	 * Edges of the view box in pixels; the snap methods treat viewRight and viewBottom as the last
	 * pixel inside the box.
	 */
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	/**
	 * Bounds rectangle tested by isInView and narrowed by updateBounds.
	 */
	public static int maxLeft;
	public static int maxTop;
	public static int minRight;
	public static int minBottom;
	
	/**
	 * One byte per 22-pixel collision cell, row-major with mapWidth bytes per row; separate from
	 * the drawn layer data in tileIndices.
	 */
	public static byte[] tileData;
	public static int mapWidth;
	public static int mapHeight;
	
	private static SpriteSheet[] sprites;
	private static Animation[] layers;
	
	/**
	 * Pairs of bytes per cell index: a sheet id and frame, or -1 and an animation index, as built
	 * by loadLevel.
	 */
	private static byte[] tileRefs;
	private static byte[] tileIndices;
	
	public static int dataRowStride;
	public static int dataSpan;
	public static int cellWidth;
	public static int cellHeight;
	
	/**
	 * Loop state for drawLayers, kept in static fields rather than locals.
	 */
	private static int curX;
	private static int startX;
	private static int curY;
	private static int dataPos;
	private static int colBase;
	private static int rowBase;
	private static int tileCode;
	private static int spriteId;
	
	
	public GameScreen()
	{
		int idx = 0;
		
		// Fills slots 0..25 with A..Z and then 26..35 with 0..9, so idx ends at 36 for the two
		// symbols below.
		for ( char c = 'A'; c <= 'Z'; )
		{
			charset[ idx++ ] = c++;
		}
		
		for ( char d = '0'; d <= '9'; )
		{
			charset[ idx++ ] = d++;
		}
		
		charset[ 37 ] = '_';
		charset[ 36 ] = '<';
		
		initMenuLabels();
	}
	
	
	/**
	 * 0 picks the small font, 1 the medium one, and any other value the large one.
	 */
	public static final void setFontSize( final int i_size )
	{
		switch ( i_size )
		{
			case 0:
				currentFont = smallFont;
				break;
			case 1:
				currentFont = mediumFont;
				break;
			default:
				currentFont = largeFont;
		}
		
		fontHeight = currentFont.getHeight();
		
		// graphics can still be null before the first paint; the font then applies when fontHeight
		// and the measuring calls are used.
		if ( DisplayHost.graphics != null )
		{
			DisplayHost.graphics.setFont( currentFont );
		}
	}
	
	
	public static final int charWidth( final char i_ch )
	{
		return currentFont.charWidth( i_ch );
	}
	
	
	public static final int stringWidth( final String i_str )
	{
		return currentFont.stringWidth( i_str );
	}
	
	
	public static final void initMenuLabels()
	{
		// Type 0 puts a label on the left soft key and type 1 on the right; setKeyActions reads
		// these by label index.
		menuKeyTypes	= new int[4];
		
		menuKeyTypes[0] = 1; //Right
		menuKeyTypes[1] = 0; //Left
		menuKeyTypes[2] = 1; //Right
		menuKeyTypes[3] = 0; //Left
		
		menuLabels	= new String[4];
		
		for ( int i = 0; i < 4; ++i )
		{
			final StringBuffer value = new StringBuffer();
			
			switch ( i )
			{
				case 0:
					value.append( "Men\u00fa" );
					break;
				case 1:
					value.append( "OK" );
					break;
				case 2:
					value.append( "Atr\u00e1s" );
					break;
				case 3:
					value.append( "Salir" );
					break;
			}
			
			menuLabels[i] = value.toString();
		}
	}
	
	
	/**
	 * Either argument may be -1 to leave it out; otherwise it must be a valid index into
	 * menuKeyTypes.
	 */
	public static final void setKeyActions( final int i_firstLabel, final int i_secondLabel )
	{
		leftAction	 = -1;
		rightAction = -1;
		
		int type;
		
		// Each label goes to the side its menuKeyTypes entry names. If both land on the same side,
		// i_secondLabel wins.
		if ( i_firstLabel >= 0 )
		{
			type = menuKeyTypes[ i_firstLabel ];
			
			if ( type == 0 )
			{
				leftAction = i_firstLabel;
			}
			else if ( type == 1 )
			{
				rightAction = i_firstLabel;
			}
		}
		
		if ( i_secondLabel >= 0 )
		{
			type = menuKeyTypes[ i_secondLabel ];
			
			if ( type == 0 )
			{
				leftAction = i_secondLabel;
			}
			else if ( type == 1 )
			{
				rightAction = i_secondLabel;
			}
		}
	}
	
	
	public static final void clearKeyActions()
	{
		leftAction	= -1;
		rightAction = -1;
	}
	
	
	/**
	 * Acts only while GameState.inputTicks is 0; otherwise navAction stays -1.
	 */
	public static final void mapKeyToAction()
	{
		navAction = -1;
		
		if ( GameState.inputTicks == 0 )
		{
			final int key = GameState.keyCode;
			final boolean leftSoftKey;
			final boolean rightSoftKey;
			
			// Key codes -6 and -7 are read as the left and right soft keys; the label bound to
			// that key picks the action: 0 gives 3, 1 gives 0, 2 gives 4 and 3 gives 5.
			if ( key == -6 )
			{
				leftSoftKey = true;
				rightSoftKey = false;
			}
			else if ( key == -7 )
			{
				leftSoftKey = false;
				rightSoftKey = true;
			}
			else
			{
				leftSoftKey = false;
				rightSoftKey = false;
			}
			
			if ( leftSoftKey )
			{
				switch ( leftAction )
				{
					case 0:
						navAction = 3;
						break;
					case 1:
						navAction = 0;
						break;
					case 2:
						navAction = 4;
						break;
					case 3:
						navAction = 5;
						break;
				}
			}
			else if ( rightSoftKey )
			{
				switch ( rightAction )
				{
					case 0:
						navAction = 3;
						break;
					case 1:
						navAction = 0;
						break;
					case 2:
						navAction = 4;
						break;
					case 3:
						navAction = 5;
						break;
				}
			}
			
			// A soft key with a bound label ends here; an unbound soft key falls through to the
			// game-action check.
			if ( navAction != -1 )
			{
				return;
			}
			
			int gameAction = 0;
			
			// If getGameAction throws, gameAction stays 0, which matches no case, so navAction
			// stays -1.
			try
			{
				gameAction = DisplayHost.canvas.getGameAction( key );
			}
			catch ( Exception e )
			{
			}
			
			switch ( gameAction )
			{
				case Canvas.FIRE:
					// When a soft key also maps to FIRE, the left one still selects, while the
					// right one gives no action.
					if ( key == -6 )
					{
						navAction = 0; //Select
						return;
					}
					else if ( key == -7 )
					{
						return;
					}
					
					navAction = 0; //Select
					break;
				case Canvas.UP:
				case Canvas.LEFT:
					navAction = 1;
					break;
				case Canvas.RIGHT:
				case Canvas.DOWN:
					navAction = 2;
					break;
				default:
					break;
			}
		}
	}
	
	
	public static final void drawText( final String i_str, final int i_x, final int i_y, final int i_flags )
	{
		DisplayHost.graphics.drawString( i_str, i_x, i_y, i_flags );
	}
	
	
	public static final int getMaxCharWidth()
	{
		return currentFont.charWidth( 'W' );
	}
	
	
	/**
	 * The entry starts as "A__" with the cursor on the first character.
	 */
	public static final void resetCode()
	{
		codeDigits[0]	= 0;
		codeDigits[1]	= 37;
		codeDigits[2]	= 37;
		
		cursorPos		= 0;
		codeDone		= false;
	}
	
	
	/**
	 * Consumes navAction once per call and returns true once the third character is confirmed;
	 * later calls change nothing.
	 */
	public static final boolean updateCodeInput()
	{
		if ( codeDone || navAction == -1 )
		{
			return codeDone;
		}
		
		switch ( navAction )
		{
			case 0:
				// Selecting '<' blanks the current slot and steps back, so "AB<" with the cursor
				// on the third slot becomes "AB_" with the cursor on the second; '<' in the first
				// slot does nothing.
				if ( codeDigits[ cursorPos ] == 36 )
				{
					if ( cursorPos > 0 )
					{
						codeDigits[ cursorPos ] = 37;
						--cursorPos;
					}
				}
				else if ( cursorPos == 2 )
				{
					codeDone = true;
				}
				else
				{
					// A slot entered for the first time turns from '_' into 'A'.
					++cursorPos;
					
					if ( codeDigits[ cursorPos ] == 37 )
					{
						codeDigits[ cursorPos ] = 0;
					}
				}
				
				break;
			case 1:
				// Up and down cycle through indices 0..36, so '_' is never reached by scrolling:
				// 'A' stepped down becomes '<', and '<' stepped up becomes 'A'.
				--codeDigits[ cursorPos ];
				
				if ( codeDigits[ cursorPos ] < 0 )
				{
					codeDigits[ cursorPos ] = 36;
				}
				
				break;
			case 2:
				++codeDigits[ cursorPos ];
				
				if ( codeDigits[ cursorPos ] >= 37 )
				{
					codeDigits[ cursorPos ] = 0;
				}
				
				break;
		}
		
		return codeDone;
	}
	
	
	public static final String getCodeString()
	{
		final StringBuffer strBuff = new StringBuffer( 3 );
		
		strBuff.append( charset[ codeDigits[0] ] );
		strBuff.append( charset[ codeDigits[1] ] );
		strBuff.append( charset[ codeDigits[2] ] );
		
		return strBuff.toString();
	}
	
	
	/**
	 * Every character gets a cell as wide as 'W', so the code keeps its width while letters
	 * change; alignment flags are applied by hand and each character is drawn top-left.
	 */
	public static final void drawCode( final int i_normal, final int i_blink, int i_x, int i_y, final int i_flags )
	{
		final char[] digits =
		{
			charset[ codeDigits[0] ],
			charset[ codeDigits[1] ],
			charset[ codeDigits[2] ]
		};
		
		final int cw = getMaxCharWidth();
		
		if ( ( i_flags & Graphics.RIGHT ) != 0 )
		{
			i_x -= cw * 3;
		}
		else if ( ( i_flags & Graphics.HCENTER ) != 0 )
		{
			i_x -= ( cw * 3 ) / 2;
		}
		
		if ( ( i_flags & Graphics.BOTTOM ) != 0 )
		{
			i_y -= fontHeight;
		}
		else if ( ( i_flags & Graphics.VCENTER ) != 0 )
		{
			i_y -= fontHeight / 2;
		}
		
		for ( int i = 0; i < 3; ++i, i_x += cw )
		{
			// The character under the cursor uses i_blink until the code is done.
			if ( !codeDone && i == cursorPos )
			{
				DisplayHost.graphics.setColor( i_blink );
			}
			else
			{
				DisplayHost.graphics.setColor( i_normal );
			}
			
			DisplayHost.graphics.drawChar( digits[i], i_x, i_y, Graphics.TOP | Graphics.LEFT );
		}
	}
	
	
	/**
	 * Returns a value from i_min up to i_max - 1. For 3 and 7, the remainder mod 4 lies in -3..3,
	 * its absolute value in 0..3, and the result in 3..6. Equal bounds divide by zero and throw
	 * ArithmeticException.
	 */
	public static final int randomInt( final int i_min, final int i_max )
	{
		return Math.abs( random.nextInt() % ( i_max - i_min ) ) + i_min;
	}
	
	
	public static final void saveRecord( final byte[] i_rec )
	{
		try
		{
			// Deleting the store first means the new record is the only one in a fresh store,
			// which gets record ID 1, the ID loadRecord reads. A missing store is fine; any other
			// delete failure skips the save.
			RecordStore.deleteRecordStore( "c" );
		}
		catch ( RecordStoreNotFoundException e )
		{
		}
		catch ( Exception e )
		{
			return;
		}
		
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore( "c", true );
			rs.addRecord( i_rec, 0, i_rec.length );
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			// If openRecordStore failed, rs is null; the exception from that call is swallowed in
			// closeRecord.
			closeRecord( rs );
		}
	}
	
	
	/**
	 * Closes a store that a failed save or load opened.
	 */
	private static final void closeRecord( final RecordStore i_rs )
	{
		try
		{
			i_rs.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}
	
	
	/**
	 * Returns record 1 of store "c", or null if the store is missing or any step fails.
	 */
	public static final byte[] loadRecord()
	{
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore( "c", false );
			final byte[] v = rs.getRecord( 1 );
			
			rs.closeRecordStore();
			
			return v;
		}
		catch ( Exception e )
		{
			closeRecord( rs );
			return null;
		}
	}

	
	/**
	 * Integer division truncates: from 10 to 20 at step 1 of 3 gives 10 + 10 / 3 = 13. i_steps
	 * must not be 0.
	 */
	public static final int interpolate( final int i_startval, final int i_endval, final int i_iter, final int i_steps )
	{
		return i_startval + ( ( i_endval - i_startval ) * i_iter / i_steps );
	}
	
	
	/**
	 * Floor square root, worked out one bit pair at a time; the search starts at bit 14 for values
	 * below 65536, else at bit 30. For 10: at bit 4 x becomes 6 and result 4, at bit 1 x becomes 1
	 * and result 3, giving 3. Negative input gives 0.
	 */
	public static final int isqrt( int x )
	{
		int result = 0;
		int numBits = 16 + 16;
		int bit;
		
		if ( x < 256 * 256 )
		{
			numBits = 16;
		}
		
		bit = 1 << ( numBits - 2 );
		
		while ( bit != 0 )
		{
			final int n = result + bit;
			
			if ( x >= n )
			{
				x -= n;
				result = n + bit;
			}
			
			result >>>= 1;
			bit >>>= 2;
		}
		
		return result;
	}
	
	
	/**
	 * The map starts zero-filled; i_margin is not read.
	 */
	public static final void allocateMap( final int i_w, final int i_h, final int i_margin )
	{
		mapWidth	= i_w;
		mapHeight	= i_h;
		tileData	= new byte[ i_w * i_h ];
	}
	
	
	/**
	 * ORs i_flags-masked tile bytes across row i_y from pixel i_ax to i_bx, both ends included.
	 * Negative pixels take the quotient minus one, so -5 maps to cell -1. Any out-of-map cell
	 * returns 256 at once.
	 */
	public static final int getRangeFlagsX( final int i_ax, final int i_y, final int i_bx, final int i_flags )
	{
		int result = 0;
		int a = i_ax;
		int b = i_bx;
		
		if ( a < 0 )
		{
			a = a / 22 - 1;
		}
		else
		{
			a /= 22;
		}
		
		int y = i_y;
		
		if ( y < 0 )
		{
			y = y / 22 - 1;
		}
		else
		{
			y /= 22;
		}
		
		if ( b < 0 )
		{
			b = b / 22 - 1;
		}
		else
		{
			b /= 22;
		}
		
		int tile;
		
		while ( a <= b )
		{
			tile = getTileAt( a++, y );
			
			// 256 cannot come from a byte, so it cannot be mistaken for a masked tile value.
			if ( tile == 256 )
			{
				return 256;
			}
			
			result |= tile & i_flags;
		}
		
		return result;
	}
	
	
	/**
	 * Column twin of getRangeFlagsX: walks rows from i_ay to i_by in column i_x.
	 */
	public static final int getRangeFlagsY( final int i_x, final int i_ay, final int i_by, final int i_flags )
	{
		int result = 0;
		int x = i_x;
		int b = i_by;
		
		if ( x < 0 )
		{
			x = x / 22 - 1;
		}
		else
		{
			x /= 22;
		}
		
		int a = i_ay;
		
		if ( a < 0 )
		{
			a = a / 22 - 1;
		}
		else
		{
			a /= 22;
		}
		
		if ( b < 0 )
		{
			b = b / 22 - 1;
		}
		else
		{
			b /= 22;
		}
		
		int tile;
		
		while ( a <= b )
		{
			tile = getTileAt( x, a++ );
			
			if ( tile == 256 )
			{
				return 256;
			}
			
			result |= tile & i_flags;
		}
		
		return result;
	}
	
	
	/**
	 * Columns outside 0..mapWidth-1 and rows from mapHeight + 10 down are solid (256). Rows above
	 * the map repeat row 0, and the ten rows below it are empty (0). Stored bytes are
	 * sign-extended.
	 */
	public static final int getTileAt( final int i_x, final int i_y )
	{
		if ( i_x < 0 )
		{
			return 256;
		}
		
		if ( i_x >= mapWidth )
		{
			return 256;
		}
		
		if ( i_y >= mapHeight + 10 )
		{
			return 256;
		}
		
		int y;
		
		if ( i_y < 0 )
		{
			y = 0;
		}
		else
		{
			y = i_y;
		}
		
		if ( y >= mapHeight )
		{
			return 0;
		}
		
		return tileData[ y * mapWidth + i_x ];
	}
	
	
	/**
	 * Tests only the leading edge after the move: the right edge plus i_vx when moving right, the
	 * left edge when moving left, over the box's full height.
	 */
	public static final int checkMoveX( final int i_flags, final int i_vx )
	{
		if ( 0 == i_vx )
		{
			return 0;
		}
		final int w;
		
		if ( i_vx > 0 )
		{
			w = i_vx + viewRight;
		}
		else
		{
			w = i_vx + viewLeft;
		}
		
		return getRangeFlagsY( w, viewTop, viewBottom, i_flags );
	}
	
	
	/**
	 * Vertical twin of checkMoveX, testing the bottom or top edge over the box's full width.
	 */
	public static final int checkMoveY( final int i_flags, final int i_vy )
	{
		if ( 0 == i_vy )
		{
			return 0;
		}
		
		final int h;
		
		if ( i_vy > 0 )
		{
			h = i_vy + viewBottom;
		}
		else
		{
			h = i_vy + viewTop;
		}
		
		return getRangeFlagsX( viewLeft, h, viewRight, i_flags );
	}
	
	
	/**
	 * Moves the box so its leading edge sits against the cell the move would enter, keeping its
	 * width. With viewRight 40 and i_vx 5, 45 is in cell 2 (44..65), so dx is 3 and viewRight
	 * becomes 43. With viewLeft 50 and i_vx -10, 40 is in cell 1, so viewLeft becomes 44.
	 */
	public static final void snapX( final int i_vx )
	{
		if ( i_vx == 0 )
		{
			return;
		}
		
		final int dx;
		int w;
		
		if ( i_vx > 0 )
		{
			w = i_vx + viewRight;
			
			if ( w < 0 )
			{
				w = w / 22 - 1;
			}
			else
			{
				w /= 22;
			}
			
			w = w * 22 - 1;
			dx = w - viewRight;
		}
		else
		{
			w = i_vx + viewLeft;
			
			if ( w < 0 )
			{
				w = w / 22 - 1;
			}
			else
			{
				w /= 22;
			}
			
			w = w * 22 + 22;
			dx = w - viewLeft;
		}
		
		viewLeft += dx;
		viewRight += dx;
	}
	
	
	/**
	 * Vertical twin of snapX, using viewBottom when moving down and viewTop when moving up.
	 */
	public static final void snapY( final int i_vy )
	{
		if ( i_vy == 0 )
		{
			return;
		}
		
		final int dy;
		int h;
		
		if ( i_vy > 0 )
		{
			h = i_vy + viewBottom;
			
			if ( h < 0 )
			{
				h = h / 22 - 1;
			}
			else
			{
				h /= 22;
			}
			
			h = h * 22 - 1;
			dy = h - viewBottom;
		}
		else
		{
			h = i_vy + viewTop;
			
			if ( h < 0 )
			{
				h = h / 22 - 1;
			}
			else
			{
				h /= 22;
			}
			
			h = h * 22 + 22;
			dy = h - viewTop;
		}
		
		viewTop += dy;
		viewBottom += dy;
	}
	
	
	/**
	 * True when the view box overlaps the bounds rectangle, touching edges included.
	 */
	public static final boolean isInView()
	{
		return viewLeft <= minRight
			&& viewRight >= maxLeft
			&& viewTop <= minBottom
			&& viewBottom >= maxTop;
	}
	
	
	/**
	 * Shrinks the bounds rectangle to its intersection with the view box; repeated calls keep the
	 * overlap of every box seen.
	 */
	public static final void updateBounds()
	{
		maxLeft		= maxLeft > viewLeft ? maxLeft : viewLeft;
		maxTop		= maxTop > viewTop ? maxTop : viewTop;
		minRight	= minRight < viewRight ? minRight : viewRight;
		minBottom	= minBottom < viewBottom ? minBottom : viewBottom;
	}
	
	
	private static void setLayers( final SpriteSheet[] i_ts, final Animation[] i_layers, final byte[] i_refs, final byte[] i_data, final int i_w, final int i_h, final int i_tw, final int i_th )
	{
		sprites			= i_ts;
		layers			= i_layers;
		tileRefs		= i_refs;
		tileIndices		= i_data;
		dataRowStride	= i_w;
		dataSpan		= i_h;
		cellWidth		= i_tw;
		cellHeight		= i_th;
	}
	
	
	/**
	 * Reads layers.length, so it must follow a successful loadLevel; it also drops the sprite
	 * sheets and cell data.
	 */
	public static final void releaseLayers()
	{
		sprites = null;
		
		for ( int i = 0; i < layers.length; ++i )
		{
			layers[i].release();
			layers[i] = null;
		}
		
		layers = null;
		
		tileRefs = null;
		tileIndices = null;
	}
	
	
	/**
	 * Draws the cell grid scrolled by pixel offset (i_x, i_y) into an i_w by i_h area, starting
	 * partway into the first cell. With i_y 30 and 16-pixel cells, curY starts at -14 and the top
	 * row drawn is data row 1.
	 */
	public static final void drawLayers( final int[] i_scratchBuf, final int i_scratchOffset, final int i_x, final int i_y, final int i_w, final int i_h, final boolean i_drawTrans )
	{
		curY = -i_y % cellHeight;
		rowBase = ( i_y / cellHeight ) * dataRowStride;
		startX = -i_x % cellWidth;
		colBase = i_x / cellWidth;
		
		for ( ; curY < i_h; curY += cellHeight, rowBase += dataRowStride )
		{
			curX = startX;
			dataPos = rowBase + colBase;
			
			for ( ; curX < i_w; dataPos++, curX += cellWidth )
			{
				// Doubling the unsigned cell index gives the offset of its pair in tileRefs.
				tileCode = ( tileIndices[ dataPos ] & 0xFF ) << 1;
				
				// cell index 0xFF marks an empty cell
				if ( tileCode == 0x01FE )
				{
					continue;
				}
				
				spriteId = tileRefs[tileCode++];
				
				// A sheet id of 0 or more draws a fixed frame; -1 draws an animation, each of
				// which owns three ints of the scratch buffer, the same layout updateLayers uses.
				if ( spriteId >= 0 )
				{
					sprites[ spriteId ].drawFrame( tileRefs[tileCode], curX, curY );
				}
				else
				{
					final byte layer = tileRefs[tileCode];
					layers[ layer ].draw( i_scratchBuf, i_scratchOffset + layer * 3, curX, curY, 0 );
				}
			}
		}
	}
	
	
	/**
	 * Animation i steps with the three ints at i_scratchOffset + 3 * i, matching what drawLayers
	 * passes to draw.
	 */
	public static final void updateLayers( final int[] i_scratchBuf, int i_scratchOffset, final int i_dt )
	{
		for ( int i = 0; i < layers.length; ++i, i_scratchOffset += 3 )
		{
			layers[i].update( i_scratchBuf, i_scratchOffset, i_dt );
		}
	}
	
	
	/**
	 * Any read or load failure is swallowed before setLayers, so the previous level data stays in
	 * place.
	 */
	public static final void loadLevel( final DataInputStream i_dis )
	{
		try
		{
			// The static mapWidth and mapHeight are left as they are; setLayers stores the layers'
			// size in dataRowStride and dataSpan.
			final int layerWidth	= i_dis.readUnsignedShort();
			final int layerHeight	= i_dis.readUnsignedShort();
			final int tileWidth	= i_dis.readUnsignedByte();
			final int tileHeight	= i_dis.readUnsignedByte();
			// Size of the reference table; it must cover every frame and animation across all
			// sheets.
			final int cellCount	= i_dis.readUnsignedByte();
			// These two header bytes are read only to skip them.
			i_dis.readUnsignedByte();
			i_dis.readUnsignedByte();
			final int animCount	= i_dis.readUnsignedByte();
			final int sheetCount	= i_dis.readUnsignedByte();
			
			final SpriteSheet[] sheets	= new SpriteSheet[ sheetCount ];
			final Animation[] anims	= new Animation[ animCount ];
			final byte[] refs	= new byte[ 2 * cellCount ];
			
			// refPos runs across all sheets, so cell indices number each sheet's frames and then
			// its animations. One sheet with 3 frames and 1 animation gives indices 0..2 for
			// frames 0..2 and 3 for animation 0.
			int refPos	= 0;
			int animPos	= 0;
			
			for ( int j = 0; j < sheetCount; ++j )
			{
				final String sheetName = i_dis.readUTF();
				
				final byte[] frames = new byte[ i_dis.readUnsignedByte() ];
				final byte[] transforms = new byte[ frames.length ];
				
				for ( int i = 0; i < frames.length; ++i, ++refPos )
				{
					frames[i]	= i_dis.readByte();
					transforms[i]	= i_dis.readByte();
					refs[ refPos * 2 + 0 ]	= ( byte )j;
					refs[ refPos * 2 + 1 ]	= (byte)i;
				}
				
				// Each sheet's image data comes from a separate resource named after the sheet,
				// with ".ts" added.
				final DataInputStream dis = DisplayHost.openStream( sheetName + ".ts", true );
				sheets[j] = SpriteSheet.load( dis, frames, transforms, true, false );
				dis.close();
				
				final int animsInSpriteSet = i_dis.readUnsignedByte();
				
				for ( int i = 0; i < animsInSpriteSet; ++i, ++refPos )
				{
					final int framesPerAnim = i_dis.readUnsignedByte();
					final Animation anim = new Animation( sheets[j], framesPerAnim, framesPerAnim, 0 );
					
					for ( int k = 0; k < framesPerAnim; ++k )
					{
						// Each animation frame reads a signed byte and an unsigned short, which
						// setFrame takes together with the frame position k.
						anim.setFrame( k, k, i_dis.readByte(), i_dis.readUnsignedShort(), 0, 0 );
					}
					
					refs[ refPos * 2 + 0 ] = -1;
					refs[ refPos * 2 + 1 ] = ( byte )animPos;
					anims[ animPos++ ] = anim;
				}
				
				GameState.reset();
			}
			
			// One unsigned cell index per layer cell, row-major; 255 marks an empty cell in
			// drawLayers.
			final byte[] map = new byte[ layerWidth * layerHeight ];
			
			for ( int i = 0; i < map.length; ++i )
			{
				map[i] = ( byte )i_dis.readUnsignedByte();
			}
			
			GameState.reset();
			
			setLayers( sheets, anims, refs, map, layerWidth, layerHeight, tileWidth, tileHeight );
		}
		catch ( Exception e )
		{
		}
	}
	
	
	/**
	 * Wraps to DisplayHost.width with the current font, then draws the lines as one block.
	 */
	public static final void drawWrappedText( final String i_text, final int i_x, final int i_y, final int i_flags )
	{
		drawLines( splitLines( i_text ), i_x, i_y, i_flags );
	}
	
	
	public static final void drawLines( final String[] i_lines, final int i_x, int i_y, final int i_flags )
	{
		if ( i_lines == null )
		{
			return;
		}
		
		// Vertical alignment uses the whole block height; horizontal alignment is applied to each
		// line by its own width.
		final int textHeight = i_lines.length * fontHeight;
		
		if ( ( i_flags & Graphics.BOTTOM ) != 0 )
		{
			i_y -= textHeight;
		}
		else if ( ( i_flags & Graphics.VCENTER ) != 0 )
		{
			i_y -= textHeight / 2;
		}
		
		// Skips the block when it lies wholly above or below the screen; inside the loop, lines
		// above the top are skipped and drawing stops at the first line below the bottom.
		if ( i_y >= DisplayHost.height || i_y + textHeight <= 0 )
		{
			return;
		}
		
		int y = i_y;
		
		for ( int i = 0; i < i_lines.length; ++i )
		{
			if ( y + fontHeight > 0 )
			{
				if ( y >= DisplayHost.height )
				{
					break;
				}
				
				int x = i_x;
				final int textWidth = currentFont.stringWidth( i_lines[i] );
				
				if ( ( i_flags & Graphics.RIGHT ) != 0 )
				{
					x -= textWidth;
				}
				else if ( ( i_flags & Graphics.HCENTER ) != 0 )
				{
					x -= textWidth / 2;
				}
				
				if ( x < DisplayHost.width && x + textWidth > 0 )
				{
					DisplayHost.graphics.drawString( i_lines[i], x, y, Graphics.TOP | Graphics.LEFT );
				}
			}
			
			y += fontHeight;
		}
	}
	
	
	/**
	 * Greedy word wrap to DisplayHost.width. Returns null if anything throws, such as null input,
	 * and one empty line for an empty string.
	 */
	public static final Vector wrapText( final String i_str )
	{
		Vector result;
		
		try
		{
			result = new Vector();
			
			int start	= 0;
			int end	= 0;
			int lastBreak	= -1;
			char c;
			final int length = i_str.length();
			boolean more = true;
			
			while ( more )
			{
				// A word runs over characters above space and up to 255; any other character,
				// newline included, ends it.
				while ( more && end < length && ( c = i_str.charAt( end ) ) > ' ' && c <= 255 )
				{
					++end;
				}
				
				final boolean flushOut = end == length;
				
				final int strWidth;
				
				if ( ( end - start ) == 0 )
				{
					strWidth = 0;
				}
				else
				{
					strWidth = currentFont.substringWidth( i_str, start, end - start );
				}
				
				if ( strWidth > DisplayHost.width )
				{
					// No earlier break in this line, so a word wider than the screen goes out
					// whole as its own line rather than being split.
					if ( lastBreak < 0 )
					{
						if ( flushOut )
						{
							result.addElement( i_str.substring( start, end ) );
							more = false;
						}
						else
						{
							result.addElement( i_str.substring( start, end ) );
							
							if ( i_str.charAt( end ) <= ' ' )
							{
								++end;
							}
							
							start = end;
							lastBreak = -1;
						}
					}
					else
					{
						// Emits the line up to the last break and rescans from just after it; the
						// rescan moves the word that overflowed onto the next line.
						result.addElement( i_str.substring( start, lastBreak ) );
						
						end = lastBreak;
						
						if ( i_str.charAt( end ) <= ' ' )
						{
							++end;
						}
						
						start = end;
						lastBreak = -1;
					}
				}
				else if ( flushOut )
				{
					result.addElement( i_str.substring( start, end ) );
					more = false;
				}
				else if ( i_str.charAt( end ) == '\n' )
				{
					result.addElement( i_str.substring( start, end ) );
					++end;
					start = end;
					lastBreak = -1;
				}
				else
				{
					// The separator is kept inside the next measurement, so each measured width
					// includes the spaces between words.
					lastBreak = end++;
				}
			}
		}
		catch ( Exception e )
		{
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * Passes a null from wrapText through, which drawLines then treats as nothing to draw.
	 */
	public static final String[] splitLines( final String i_str )
	{
		final Vector vec = wrapText( i_str );
		
		if ( vec == null )
		{
			return null;
		}
		
		final String[] lines = new String[ vec.size() ];
		
		vec.copyInto( lines );
		
		return lines;
	}
	
	
}
