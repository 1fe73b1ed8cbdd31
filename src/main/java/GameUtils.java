import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for stream I/O, fixed-point trigonometry, random numbers, rectangles and text
 * drawing. Scrolling and rotation keep shared static state, and several draw methods reset the
 * clip to the full 320 by 240 screen.
 */
public final class GameUtils
{
	/**
	 * Only static members; the class is never instantiated.
	 */
	private GameUtils() {
	}

	/**
	 * Escribe un arreglo de bytes a un stream de salida.
	 * 
	 * @param array
	 *            : el arreglo de bytes.
	 * @param stream
	 *            : salida al stream.
	 */
	public static final void writeByteArray( byte[] array, DataOutputStream stream ) throws IOException
	{
		final int len = array.length;
		// Format: a 4-byte length, then one byte per element. An empty array writes only the
		// length.
		stream.writeInt( len );
		for ( int i = 0; i < len; i++ ) {
			stream.writeByte( array[ i ] );
		}
	}

	/**
	 * Lee un arreglo de bytes desde un stream de entrada.
	 * 
	 * @param stream
	 *            : input stream.
	 * @return el arreglo de bytes de ese stream.
	 */
	public static final byte[] readByteArray( DataInputStream stream ) throws IOException
	{
		final int size = stream.readInt();
		final byte[] array = new byte[ size ];
		for ( int i = 0; i < array.length; i++ ) {
			array[ i ] = stream.readByte();
		}

		return array;
	}

	/**
	 * Escribe un arreglo de shorts en un stream de salida.
	 * 
	 * @param array
	 *            : el arreglo.
	 * @param stream
	 *            : salida al stream.
	 */
	public static final void writeShortArray( short[] array, DataOutputStream stream ) throws IOException
	{
		final int len = array.length;
		// The count is written as a 16-bit short, so this pairs with readShortArray. readByteArray
		// expects an int prefix instead.
		stream.writeShort( len );
		for ( int i = 0; i < len; i++ ) {
			stream.writeShort( array[ i ] );
		}
	}

	/**
	 * Escribe un arreglo de enteros en un stream de salida.
	 */
	public static final void writeIntArray( int[] array, DataOutputStream stream ) throws IOException
	{
		final int len = array.length;
		stream.writeShort( len );
		for ( int i = 0; i < len; i++ ) {
			stream.writeInt( array[ i ] );
		}
	}

	/**
	 * Escribe una matriz de shorts en un stream de salida.
	 * 
	 * @param matrix
	 *            : la matriz de shorts.
	 * @param stream
	 *            : salida al stream.
	 */
	public static final void writeShortMatrix( short[][] matrix, DataOutputStream stream ) throws IOException
	{
		final int len = matrix.length;
		// Layout: the row count, then each row's own length and values, so ragged rows round-trip.
		stream.writeShort( len );
		for ( int i = 0; i < len; i++ ) {
			stream.writeShort( matrix[ i ].length );
			for ( int j = 0; j < matrix[ i ].length; j++ ) {
				stream.writeShort( matrix[ i ][ j ] );
			}
		}
	}

	/**
	 * Lee un arreglo de shorts desde un stream de entrada.
	 */
	public static final short[] readShortArray( DataInputStream stream ) throws IOException
	{
		final short size = stream.readShort();
		final short[] array = new short[ size ];

		for ( int i = 0; i < size; i++ ) {
			array[ i ] = stream.readShort();
		}
		return array;
	}

	/**
	 * Lee un arreglo de enteros desde un stream de entrada.
	 */
	public static final int[] readIntArray( DataInputStream stream ) throws IOException
	{
		// Pairs with writeIntArray: a short count, then 4 bytes per value.
		final short size = stream.readShort();
		final int[] array = new int[ size ];
		for ( int i = 0; i < size; i++ ) {
			array[ i ] = stream.readInt();
		}
		return array;
	}

	/**
	 * Lee una matriz de shorts desde un stream de entrada.
	 * 
	 * @param stream
	 *            : el InputStream.
	 * @return la matriz de shorts.
	 */
	public static final short[][] readShortMatrix( DataInputStream stream ) throws IOException
	{
		final short rows = stream.readShort();
		final short[][] matrix = new short[ rows ][];

		for ( int i = 0; i < rows; i++ ) {

			matrix[ i ] = new short[ stream.readShort() ];

			// Toma cada columna
			for ( int j = 0; j < matrix[ i ].length; j++ ) {
				matrix[ i ][ j ] = stream.readShort();
			}
		}
		return matrix;
	}

	/**
	 * Convierte una matriz de bytes en un entero, en una posición dada y un
	 * tamaño especificado.
	 * 
	 * @param bArray
	 *            : el arreglo de bytes.
	 * @param offset
	 *            : la posición en que comenzará a leer.
	 * @param size
	 *            : el tamaño que ocupará a leer.
	 * @return el número correspondiente a ese tamaño.
	 */
	public static final int bytesToInt( byte[] bArray, int offset, int size )
	{
		int value = 0;

		for ( int i = size - 1; i >= 0; i-- ) {
			// Bytes are big-endian: the byte at offset is the most significant. The mask drops the
			// sign bits Java adds when a byte is widened. For {0x01, 0x02} and size 2, 0x02 lands
			// at shift 0 and 0x01 at shift 8, giving 258.
			final int shift = ( size - i - 1 ) << 3;
			value |= ( ( bArray[ offset + i ] << shift ) & ( 0xff << shift ) );
		}

		// Sizes 1 and 2 are sign-extended, so {0xFF, 0xFE} gives -2. Size 3 stays unsigned, and
		// size 4 already fills every bit.
		switch ( size ) {
		case 1:
			value = ( byte ) value;
			break;
		case 2:
			value = ( short ) value;
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * Generador aleatorio.
	 */
	private static Random random = new Random();

	public static final boolean chance( int chance )
	{
		return rollChance( chance, 100 );
	}

	/**
	 * Devuelve 'true' si un número aleatorio de 0 a 99 es menor o igual al
	 * valor de 'chance'.
	 * 
	 * @param chance
	 *            : probabilidad de que ocurra.
	 * @param maxChance
	 *            : no se usa.
	 * @return true si sucede.
	 */
	public static final boolean rollChance( int chance, int maxChance )
	{
		boolean result = false;
		// maxChance is ignored and the scale is always 100. Values 0 to chance pass, so chance 10
		// succeeds on 11 of the 100 outcomes. A chance of 0 or less never passes; 100 or more
		// always does.
		if ( chance <= 0 ) {
			result = false;
		}
		else if ( chance >= 100 ) {
			result = true;
		}
		else if ( java.lang.Math.abs( random.nextInt() ) % 100 <= chance ) {
			result = true;
		}
		return result;
	}

	/**
	 * Devuelve un número random menor que 'n' (inexclusivo) y mayor o igual a
	 * cero.
	 * 
	 * @param n
	 *            : número para hacer random.
	 * @return un número aleatorio entre 0 y un número.
	 */
	public static final int randomBelow( int n )
	{
		int result = 0;
		// An n of zero returns 0 instead of dividing by zero.
		if ( n == 0 ) {
			result = 0;
		}
		else {
			result = Math.abs( random.nextInt() ) % n;
		}
		return result;
	}

	static {
		// Nombres de los elementos, en kanji.
		final String[] names = { "(金)", // Metal.
				"(木)", // Madera.
				"(水)", // Agua.
				"(火)", // Fuego.
				"(土)", // Tierra.
		};

		// Tabla de elementos.
		final byte[][] elemTable = { { 1, 3, 2, 4 }, // Metal.
				{ 4, 0, 3, 2 }, // Madera.
				{ 3, 4, 1, 0 }, // Agua.
				{ 0, 2, 4, 1 }, // Fuego.
				{ 2, 1, 0, 3 }, // Tierra.
		};

		new Vector( 1 );
	}

	/**
	 * Tabla de 4096 * tan(ang) para ang de 0 a 32 (en base 256).
	 */
	private static final short tanTable32[] = { 0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815,
			1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899, 4095, };

	/**
	 * Tabla de 4096 * sin(ang) para ang de 0 a 64 (en base 256).
	 */
	private static final short[] sineTable64 = { 0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1284, 1379, 1474, 1567, 1659, 1751,
			1841, 1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 3405, 3460,
			3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094, 4096, };

	/**
	 * Tabla de 4096 * cos(ang) para ang de 0 a 64 (en base 256).
	 */
	private static final short[] cosTable64 = { 4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821, 3784,
			3744, 3702, 3658, 3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
			2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567, 1474, 1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 200, 100, 0, };

	/**
	 * Modo de rotación actual.
	 */
	private static byte rotationMode = 0;

	/**
	 * Ángulos de rotación de los sprites.
	 */
	private static short rotationAngles[] = null;

	/**
	 * Devuelve a * cos( theta ), donde 'theta' viene en base de 256.
	 * 
	 * @param a
	 *            : factor inicial.
	 * @param theta
	 *            : el ángulo dado ( entre 0 y 255 ).
	 * @return El resultado de ( a * cos( theta ) ).
	 */
	public static final int cosScaled( int a, int theta )
	{
		// Angles use 256 units per turn, so 64 is a quarter turn, and results are fixed point with
		// 4096 as 1.0. theta must stay within 0..255 or the fold can index outside the table. The
		// two folds map the angle into 0..64: theta 160 becomes 96, then 32.
		int tval = theta;

		if ( theta >= 128 ) {
			tval = 256 - theta;
		}

		if ( tval > 64 ) {
			tval = 128 - tval;
		}

		final int value = ( a * cosTable64[ tval ] ) >> 12;

		// Cosine is negative strictly between a quarter and three quarters of a turn. For a = 100
		// and theta 160, 100 * 2896 >> 12 is 70, returned as -70.
		if ( theta > 64 && theta < 192 ) {
			return -value;
		}
		else {
			return value;
		}
	}

	/**
	 * Devuelve a * sin( theta ), donde 'theta' viene en base de 256.
	 * 
	 * @param a
	 *            : factor inicial.
	 * @param theta
	 *            : el ángulo dado ( entre 0 y 255 ).
	 */

	public static final int sinScaled( int a, int theta )
	{
		int tval = theta;

		if ( theta >= 128 ) {
			tval = 256 - theta;
		}

		if ( tval > 64 ) {
			tval = 128 - tval;
		}

		final int ret = ( a * sineTable64[ tval ] ) >> 12;

		// Sine is negative past a half turn. Theta 192 folds to 64, so a = 100 gives -100.
		if ( theta > 128 ) {
			return -ret;
		}
		else {
			return ret;
		}
	}

	/**
	 * Carga una imagen desde el archivo (en formato PNG) desde /bin/
	 * 
	 * @param filename
	 *            : el nombre del archivo.
	 * @return la imagen desde el archivo.
	 */
	public static final Image loadImage( String filename )
	{
		Image img = null;

		try {
			// Any failure, including a missing file, is swallowed and yields null, so callers must
			// check the result.
			img = Image.createImage( "/bin/" + filename + ".png" );
		}
		catch ( final Exception e ) {
		}

		return img;
	}

	/**
	 * Dibuja un texto con borde, restaurando después el color anterior.
	 * 
	 * @param g
	 *            : el Graphics.
	 * @param str
	 *            : el string a escribir.
	 * @param x
	 *            : posición horizontal.
	 * @param y
	 *            : posición vertical.
	 * @param anchor
	 *            : el ancla.
	 * @param fontColor
	 *            : el color de la fuente.
	 * @param borderColor
	 *            : el color del borde.
	 */
	public static final void drawOutlinedString( Graphics g, String str, int x, int y, int anchor, int fontColor, int borderColor )
	{
		// The four 1-pixel offsets are drawn in the border colour before the text, so the text
		// covers their middle. The caller's colour is restored afterwards.
		final int oldColor = g.getColor();

		// Ajuste vertical para el ancla BASELINE | HCENTER.
		if ( anchor == ( Graphics.BASELINE | Graphics.HCENTER ) ) {
			y += UiConstants.ASCENT_OFFSET;
		}

		g.setColor( borderColor );

		g.drawString( str, x - 1, y, anchor );
		g.drawString( str, x + 1, y, anchor );
		g.drawString( str, x, y - 1, anchor );
		g.drawString( str, x, y + 1, anchor );

		g.setColor( fontColor );
		g.drawString( str, x, y, anchor );

		g.setColor( oldColor );
	}

	/**
	 * Relleno un rectángulo con un color dado.
	 * 
	 * @param g
	 *            : el Graphics.
	 * @param x
	 *            : posición horizontal.
	 * @param y
	 *            : posición vertical.
	 * @param width
	 *            : el ancho.
	 * @param height
	 *            : el alto.
	 * @param color
	 *            : color de relleno.
	 */
	public static final void fillRectColor( Graphics g, int x, int y, int width, int height, int color )
	{
		final int oldColor = g.getColor();
		g.setColor( color );
		g.fillRect( x, y, width, height );
		g.setColor( oldColor );
	}

	public static final void fillQuad( Graphics g, int x, int y, int width, int height, int color )
	{
		final int[] posx = { x, x + width, x + width, x };
		final int[] posy = { y, y, y + height, y + height };

		// DirectGraphics takes ARGB, so the top byte is alpha and 0x80ffffff is about
		// half-transparent white. The Graphics colour is neither used nor changed.
		DirectUtils.getDirectGraphics( g ).fillPolygon( posx, 0, posy, 0, 4, color );
	}

	/**
	 * Rellena un cuadro blanco semitransparente.
	 * 
	 * @param g
	 *            : el Graphics.
	 * @param rect
	 *            : rect[0] los saltos en x; rect[1] los saltos en y; rect[2] la
	 *            anchura; rect[3] la altura
	 * @param args
	 *            : no se usa.
	 */
	public static final void fillShadowRect( Graphics g, short[] rect, int args )
	{
		// Here rect[2] and rect[3] are read as width and height. translateRect and rectsIntersect
		// read them as the far corner.
		fillQuad( g, rect[ 0 ], rect[ 1 ], rect[ 2 ], rect[ 3 ], 0x80ffffff );
	}

	public static void translateRect( short[] rect, int x, int y )
	{
		if ( rect == null ) {
			return;
		}

		// rect holds two corners, so both corners move by the offset.
		rect[ 0 ] += x;
		rect[ 1 ] += y;
		rect[ 2 ] += x;
		rect[ 3 ] += y;
	}

	/**
	 * Indica si el punto (x, y) está dentro del rectángulo dado por dos
	 * esquinas opuestas.
	 */
	public static final boolean containsPoint( int x, int y, int rectX, int rectY, int rectX_2, int rectY_2 )
	{
		// Check the x-axis
		if ( rectX > rectX_2 ) {
			// The corners may come in either order, and points on the edges count as inside.
			if ( x > rectX || x < rectX_2 ) {
				return false;
			}
		}
		else if ( x < rectX || x > rectX_2 ) {
			return false;
		}

		// Check the y-axis
		if ( rectY > rectY_2 ) {
			if ( y > rectY || y < rectY_2 ) {
				return false;
			}
		}
		else if ( y < rectY || y > rectY_2 ) {
			return false;
		}
		return true;
	}

	/**
	 * Verifica si los rectángulos entran en colisión.
	 * 
	 * @param rect_1
	 *            : primer rectángulo.
	 * @param rect_2
	 *            : segundo rectángulo.
	 * @return true si es que colisionan.
	 */
	public static final boolean rectsIntersect( short[] rect_1, short[] rect_2 )
	{
		boolean intersect = false;

		if ( rect_1 != null && rect_2 != null ) {
			// Edges are inclusive, so rectangles that only touch count as intersecting. Indices 0
			// and 1 must be the smaller corner. If either array is null, the result is false.
			if ( rect_1[ 0 ] <= rect_2[ 2 ] && rect_2[ 0 ] <= rect_1[ 2 ] && rect_1[ 1 ] <= rect_2[ 3 ] && rect_2[ 1 ] <= rect_1[ 3 ] ) {
				intersect = true;
			}
			else {
				intersect = false;
			}
		}
		return intersect;
	}

	/**
	 * Dibuja un cuadro de valores.
	 * 
	 * @param g
	 *            : el Graphics.
	 * @param img
	 *            : la imagen de los números.
	 * @param value
	 *            : el número para escribir en string.
	 * @param pos
	 *            : pos[1] la posición horizontal y pos[2] la posición vertical.
	 */
	public static final void drawDigits( Graphics g, Image img, String value, int[] pos )
	{
		// The image is a strip of 11 equal cells: digits 0 to 9, then '-' in cell 10. Each glyph
		// is clipped to one cell, and the strip is shifted left by digit cells so that cell shows
		// through. pos[0] is not read.
		final int digitWidth = img.getWidth() / 11;
		final int digitHeight = img.getHeight();
		int digit = 0;
		final int x = pos[ 1 ];
		final int y = pos[ 2 ];

		for ( int i = 0; i < value.length(); i++ ) {

			switch ( value.charAt( i ) ) {
			case '-':
				digit = 10;
				break;
			default:
				digit = value.charAt( i ) - '0';
				break;
			}

			g.setClip( x + i * digitWidth, y, digitWidth, digitHeight );
			g.drawImage( img, x + i * digitWidth - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT );
		}
		// The clip is reset to the full 320 by 240 screen, not to whatever clip the caller had
		// set.
		g.setClip( 0, 0, 320, 240 );
	}

	private static int scrollOffset = 0;
	private static String scrollText = "";

	/**
	 * Dibuja un texto desplazándose hacia atrás.
	 * 
	 * @param g
	 *            : el Graphics.
	 * @param str
	 *            : la cadena
	 * @param x
	 *            : posición horizontal.
	 * @param y
	 *            : posición vertical.
	 * @param width
	 *            : el ancho.
	 * @param height
	 *            : el alto.
	 */
	public static final void drawScrollingText( Graphics g, String str, int x, int y, int width, int height )
	{
		// Si es una cadena vacía o nula, no la desplaza.
		if ( str == null || str == "" ) {
			return;
		}

		// Si cambia el texto.
		if ( scrollText.equals( str ) == false ) {
			scrollOffset = 0;
			scrollText = str;
		}

		// Indica las áreas de recorte.
		g.setClip( x, y, width - 3, height );
		g.drawString( str, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT );

		// Moves 6 pixels per call. Once the text has fully left, it restarts at -width so it comes
		// back in from the right edge of the box.
		scrollOffset += 6;

		if ( scrollOffset > UiConstants.SMALL_FONT.stringWidth( str ) ) {
			scrollOffset = -width;
		}
		g.setClip( 0, 0, 320, 240 );
	}

	/**
	 * Get angle in base-256 rotation form from an (x,y) vector.
	 * 
	 * @return base-256 angle (0-255)
	 */
	public static final int approxAngle( int dax, int day )
	{
		int ang = 0;
		// A zero vector has no direction, so 0 is returned.
		if ( ( dax == 0 ) && ( day == 0 ) ) {
			return ang;
		}

		int dx = dax >= 0 ? dax : -dax;
		int dy = day >= 0 ? day : -day;

		// Working in the first octant keeps the ratio at or below 4096, which fits tanTable32; the
		// steeper octant is mirrored around 64. Each component must stay below 524288 so the shift
		// by 12 does not overflow.
		if ( dx >= dy ) {
			ang = arcTan( ( dy << 12 ) / dx );
		}
		else {
			ang = 64 - arcTan( ( dx << 12 ) / dy );
		}

		// Quadrant fold: positive y gives 0..128. So (10, 10) gives 32, (-10, 10) gives 96 and
		// (10, -10) gives 224, matching the signs used by sinScaled and cosScaled.
		if ( dax >= 0 ) {
			if ( day >= 0 ) {
				return ang;
			}
			else {
				return 256 - ang;
			}
		}
		else {
			if ( day >= 0 ) {
				return 128 - ang;
			}
			else {
				return ang + 128;
			}
		}
	}

	// Busca el ángulo (0 - 32) cuyo valor 4096 * tan(ang) es el más cercano a 'val'.
	private static final int arcTan( int val )
	{
		// Searches outward from the middle entry in steps of 8, 4, 2 and 1, then picks the nearer
		// of the two bracketing entries. A tie goes to lo, and input above 4095 ends at 32.
		int hi = 32;
		int lo = 0;
		int mid = ( hi + lo ) >> 1;

		int count = mid;
		while ( count > 0 ) {
			count >>= 1;
			if ( tanTable32[ mid ] > val ) {
				hi = mid;
				mid -= count;
			}
			else {
				lo = mid;
				mid += count;
			}
		}

		if ( tanTable32[ hi ] - val < val - tanTable32[ lo ] ) {
			return hi;
		}
		else {
			return lo;
		}
	}

	public static final int approxDistance( int dax, int day )
	{
		int dx = dax >= 0 ? dax : -dax;
		int dy = day >= 0 ? day : -day;

		int lo = dx > dy ? dy : dx;
		// Octagonal estimate with no square root: the larger component plus about 3/8 of the
		// smaller. (30, 40) gives 70 - 15 - 7 + 3 = 51, against an exact 50.
		return ( dx + dy - ( lo >> 1 ) - ( lo >> 2 ) + ( lo >> 3 ) );
	}

	public static final boolean lineHitTest( int ang, int x1, int y1, int angExt, int dist, int x2, int y2 )
	{
		int dx = x2 - x1;
		int dy = y2 - y1;

		// integer distance (square root of the squared distance)
		int n;
		// Newton's iteration, starting from n itself, stops once the estimate no longer shrinks.
		// For (3, 4), n is 25 and the estimates run 13, 7, 5.
		if ( ( n = Math.abs( dx * dx ) + Math.abs( dy * dy ) ) > 0 ) {
			// fast integer square root
			int root = n; // quick and dirty initial guess
			int refine = 0;
			do {
				refine = root;
				root = ( root + n / root ) >> 1;
			}
			while ( root < refine && root > 0 );
			n = root;
		}
		else {
			n = 0;
		}

		// dist is inclusive. (x1, y1) is the origin and (x2, y2) the target.
		if ( n > dist ) {
			return false;
		}

		int off = ang - approxAngle( dx, dy );
		if ( off < 0 ) {
			off = -off;
		}
		// The difference is taken the short way round, so ang 250 and a target at 5 differ by 11,
		// not 245.
		if ( off > 128 ) {
			off = 256 - off;
		}

		// angExt is the full cone width; the target passes when it lies within half of it on
		// either side.
		if ( off <= ( angExt >> 1 ) ) {
			return true;
		}

		return false;
	}

	// ////////////////////////////////
	// ////////Text/////////////////
	// ////////////////////////////////
	/**
	 * Escribe un String dentro de un área limitada.
	 * 
	 * @param graphics
	 *            : el Graphics.
	 * @param str
	 *            : el string para escribir.
	 * @param offY
	 *            : offset en la posición vertical.
	 * @param boundX
	 *            : bound horizontal.
	 * @param boundY
	 *            : bound vertical.
	 * @param boundW
	 *            : ancho.
	 * @param boundH
	 *            : altura.
	 * @param anchor
	 *            : el ancla.
	 * @param textColor
	 *            : color del texto.
	 * @param outlineColor
	 *            : color del margen.
	 * @return la altura ocupada.
	 */
	public static int drawWrappedText( Graphics graphics, String str, int offY, int boundX, int boundY, int boundW, int boundH, int anchor, int textColor,
			int outlineColor )
	{
		int lineWidth = 0;
		int i = 0;
		int ix = boundX;
		int iy = boundY;
		String line = null;

		int heightRet = 0;
		int lineStart = 0;

		graphics.setColor( 0xffffff );

		while ( i < str.length() ) {

			lineWidth += graphics.getFont().charWidth( str.charAt( i ) );

			// Salto de línea explícito.
			if ( str.charAt( i ) == '&' ) {
				line = str.substring( lineStart, i );
				lineStart = i + 1;
				lineWidth = 0;
			}// La línea excede el ancho: se corta antes del caracter actual.
			else if ( lineWidth > boundW ) {
				// Backing up one character leaves it for the next line. The guard keeps a single
				// character wider than boundW on a line of its own; without it, neither lineStart
				// nor i would advance and the loop would never end.
				if ( i > lineStart ) {
					i--;
				}
				line = str.substring( lineStart, i + 1 );
				lineWidth = 0;
				lineStart = i + 1;
			}
			else if ( i == str.length() - 1 ) {
				line = str.substring( lineStart, i + 1 );
				lineWidth = 0;
			}

			if ( line != null ) {

				// Preparación del string que se va a imprimir.
				graphics.setClip( boundX, boundY, boundW, boundH );

				switch ( anchor ) {
				case Graphics.HCENTER | Graphics.TOP:
					// Falls through: the x is centred, then the line is drawn as in the LEFT case.
					ix = boundX + boundW / 2; // sin break

				case Graphics.LEFT | Graphics.TOP:
					drawOutlinedString( graphics, line, ix, iy + offY, anchor, textColor, outlineColor );
					break;
				default:
					break;
				}
				// Height is counted even when the anchor matches neither case and nothing is
				// drawn. Each line costs the font height plus 2 pixels, so three lines of a
				// 14-pixel font return 48.
				heightRet = iy += graphics.getFont().getHeight() + 2;
				line = null;
				graphics.setClip( 0, 0, 320, 240 );
			}
			i++;
		}

		return heightRet - boundY;
	}

	/**
	 * Escribe un string en un área dada.
	 * 
	 * @param graphics
	 *            : el Graphics.
	 * @param str
	 *            : el string para escribir.
	 * @param offY
	 *            : el offset vertical.
	 * @param boundRect
	 *            : el rectangulo el área de contención de la caja de texto.
	 * @param anchor
	 *            : el ancla.
	 * @param textColor
	 *            : el color del texto.
	 * @param outlineColor
	 *            : el color del margen.
	 * @return la altura ocupada.
	 */

	public static int drawWrappedTextInRect( Graphics graphics, String str, int offY, short[] boundRect, int anchor, int textColor, int outlineColor )
	{
		// boundRect is read here as x, y, width, height.
		return drawWrappedText( graphics, str, offY, boundRect[ 0 ], boundRect[ 1 ], boundRect[ 2 ], boundRect[ 3 ], anchor, textColor, outlineColor );
	}

	/**
	 * Devuelve la intersección de dos rectángulos, o null si no colisionan.
	 * 
	 * @param rect_1
	 *            : primer rectángulo.
	 * @param rect_2
	 *            : segundo rectángulo.
	 * @return el rectángulo común.
	 */
	public static short[] rectIntersection( short[] rect_1, short[] rect_2 )
	{
		if ( !rectsIntersect( rect_1, rect_2 ) ) {
			return null;
		}

		// Returns a new array in the same corner form; neither input array is changed.
		final short x1 = rect_1[ 0 ];
		final short y1 = rect_1[ 1 ];
		final short x2 = rect_1[ 2 ];
		final short y2 = rect_1[ 3 ];
		final short otherX1 = rect_2[ 0 ];
		final short otherY1 = rect_2[ 1 ];
		final short otherX2 = rect_2[ 2 ];
		final short otherY2 = rect_2[ 3 ];
		final short left = x1 >= otherX1 ? x1 : otherX1;
		final short top = y1 >= otherY1 ? y1 : otherY1;
		final short right = x2 <= otherX2 ? x2 : otherX2;
		final short bottom = y2 <= otherY2 ? y2 : otherY2;
		return new short[] { left, top, right, bottom };
	}

	/**
	 * Inicializa los ángulos de rotación (el modo siempre queda en 1).
	 * 
	 * @param mode
	 *            : no se usa.
	 */
	public static void initRotation( byte mode )
	{
		if ( rotationAngles == null ) {
			// The array is allocated once and reused. Every call leaves it holding 90, 180, 270
			// and 360.
			rotationAngles = new short[ 4 ];
		}

		rotationMode = 1;
		if ( 1 == -1 ) {
			rotationAngles[ 0 ] = 0;
			rotationAngles[ 1 ] = 90;
			rotationAngles[ 2 ] = 180;
			rotationAngles[ 3 ] = 270;
			return;
		}

		if ( rotationMode == 1 ) {
			rotationAngles[ 0 ] = 90;
			rotationAngles[ 1 ] = 180;
			rotationAngles[ 2 ] = 270;
			rotationAngles[ 3 ] = 360;
		}
	}

	/**
	 * Indica si el punto (x, y) está dentro del rectángulo dado.
	 */
	public static boolean containsPoint( int x, int y, short[] rect )
	{
		return containsPoint( x, y, rect[ 0 ], rect[ 1 ], rect[ 2 ], rect[ 3 ] );
	}

	public static int scrollY = 0;
	public static int scrollDelay = -1;
	static Random rangeRandom = new Random();
	private static int borderColor = 0x876233;
	private static int highlightColor = 0xffffff;

	/**
	 * Se desplaza hacia arriba el texto dentro de la caja de texto.
	 * 
	 * @param g
	 *            : el graphics
	 * @param str
	 *            : el String.
	 * @param rect
	 *            : el rectangulo el área de contención de la caja de texto.
	 * @param args
	 *            : no se usa.
	 */
	public static void animateScroll( Graphics g, String str, short[] rect, int args, int textColor, int outlineColor )
	{
		final int strHeight = drawWrappedTextInRect( g, str, scrollY, rect, Graphics.HCENTER | Graphics.TOP, textColor, outlineColor );
		// Text that fits the box is pinned at offset 0 and never scrolls.
		if ( strHeight < rect[ 3 ] ) {
			scrollY = 0;
			return;
		}

		// Tras 30 llamadas comienza el desplazamiento.
		if ( scrollDelay++ > 30 ) {
			scrollY -= 1;

			// Fija el valor del scroll si llega al punto indicado.
			if ( scrollY < -strHeight ) {
				// Once the text is fully above the box, it restarts from the box's bottom edge and
				// climbs back to 0.
				scrollY = rect[ 3 ];
			}

			// Se resetea el scroll a 0.
			if ( scrollY == 0 ) {
				scrollDelay = 0;
			}
		}
	}

	/**
	 * Dibuja las estrellas del grado ('S', 'A' a 'E') y devuelve el ancho que
	 * ocupan y la posición vertical final.
	 */
	private static short[] drawGradeBadge( Graphics g, String tag, int offY, int anchorX, int anchorY, int width, int height, int x, int y )
	{
		final short[] extent = new short[ 2 ];
		int stars = 0;
		char letter;

		if ( tag.length() == 1 ) {
			letter = tag.charAt( 0 );
		}
		else {
			letter = 'Z';
		}

		// S to E map to 6 down to 1 stars. A tag longer than one character, or any other letter,
		// draws none.
		switch ( letter ) {
		case 'S':
			stars = 6;
			break;
		case 'A':
			stars = 5;
			break;
		case 'B':
			stars = 4;
			break;
		case 'C':
			stars = 3;
			break;
		case 'D':
			stars = 2;
			break;
		case 'E':
			stars = 1;
			break;
		}

		int frame = 0;
		// frame alternates every 5 ticks of Game.blinkTick.
		if ( ( Game.blinkTick % 10 ) < 5 ) {
			frame++;
		}

		int ty = anchorY + y + 5;
		for ( int i = 0; i < stars; i++ ) {
			int tx = anchorX + x;
			if ( tx >= anchorX + width ) {
				ty += ( g.getFont().getHeight() >> 1 );
				tx = anchorX;
			}

			// Stars are 9 pixels apart and are drawn only when strictly inside the box vertically.
			if ( ( ty + offY < anchorY + height ) && ( ( ty + offY ) > anchorY ) ) {
				UiForm.drawTimedAnimation( g, frame, tx + ( i + 1 ) * 9, ty + offY );
			}
		}

		// extent[0] is the width taken. extent[1] is an absolute y, which the caller turns back
		// into an offset by subtracting top.
		extent[ 0 ] = ( short ) ( stars * 9 );
		extent[ 1 ] = ( short ) ty;

		return extent;
	}

	/**
	 * Dibuja el texto con saltos de línea y etiquetas. Las etiquetas tienen la
	 * forma "[/c=valor]" (cambio de color, valor decimal) y "[/x=grado]"
	 * (dibuja las estrellas del grado). El caracter '&' indica un salto de
	 * línea.
	 * 
	 * @param graphics
	 *            : el Graphics.
	 * @param str
	 *            : el texto.
	 * @param offY
	 *            : el desplazamiento vertical.
	 * @param x
	 *            : el recuadro del área donde se localiza el texto a desplazar
	 *            en X.
	 * @param y
	 *            : el recuadro del área donde se localiza el texto a desplazar
	 *            en Y.
	 * @param width
	 *            : el ancho del recuadro.
	 * @param height
	 *            : el alto del recuadro.
	 * @param reserved
	 *            : no se usa.
	 * @return la altura del texto.
	 */
	public static int drawWrappedText( Graphics graphics, String str, int offY, int x, int y, int width, int height, int reserved )
	{
		// Inicialización de las variables.
		x += 1;
		// Content starts 1 pixel in and the height shrinks by 2. The clip below adds that margin
		// back so the 1-pixel outline is not cut off.
		y += 1;
		int xx = 0;
		int yy = 0;
		height -= 2;
		boolean draw = true;
		boolean isTag = false;
		boolean getValue = false;
		char tag = ' ';
		StringBuffer value = null;
		int nextX = 0;
		final int size = str.length();
		final int strWidth = graphics.getFont().stringWidth( str );
		final int top = y;
		final int left = x;

		// Se define el área de impresión limitado por el cuadro definido.
		graphics.setClip( left - 1, top - 1, width, height + 2 );

		// Se comienza a iterar desde cero hasta el tamaño de la cadena.
		char c;
		for ( int i = 0; i < size; ++i ) {

			// Se lee el caracter actual.
			c = str.charAt( i );

			// Procesa etiquetas y caracteres.
			switch ( c ) {
			// Outside a tag a slash is dropped and never drawn; inside one it marks the next
			// character as the tag letter.
			case '/':
				if ( !draw ) {
					isTag = true;
				}
				break;
			case '[':
				draw = false;
				break;
			// An '=' outside a tag is also dropped without being drawn.
			case '=':
				if ( !draw ) {
					isTag = false;
					getValue = true;
					value = new StringBuffer();
				}
				break;
			case '&':
				// An explicit break moves down by LINE_HEIGHT, while an automatic wrap moves down
				// by the font height.
				yy += UiConstants.LINE_HEIGHT;
				xx = 0;
				break;
			case ']':
				draw = true;
				getValue = false;
				// sin break: la etiqueta se aplica al cerrarla
			default:

				if ( isTag ) {
					tag = c;
				}
				else if ( getValue ) {
					value.append( c );
				}

				// Dibuja el valor (siempre y cuando no sea una etiqueta.)
				else if ( draw == true ) {
					// value is non-null only right after a tag. The closing ']' arrives here,
					// applies the tag and is consumed instead of drawn; for example
					// "[/c=16711680]" sets the colour to 0xff0000.
					if ( value != null ) {
						switch ( tag ) {
						case 'c':
							// The value is read as decimal; a non-numeric value makes parseInt
							// throw NumberFormatException out of this method.
							graphics.setColor( Integer.parseInt( value.toString() ) );
							break;

						case 'x':
							final short[] extent = drawGradeBadge( graphics, value.toString(), offY, left, top, width, height, xx,
									yy );
							xx += extent[ 0 ];
							yy = extent[ 1 ] - top;

							graphics.setClip( left, top, width, height );
							break;
						}

						value = null;
					}
					else {
						nextX = xx + graphics.getFont().charWidth( c );

						// Wrapping is per character, not per word, and only happens when the whole
						// string is wider than the box.
						if ( nextX > width && strWidth > width ) {
							xx = 0;
							yy += graphics.getFont().getHeight();
						}

						// Se dibuja el borde del caracter actual en negro.
						final int oldColor = graphics.getColor();
						graphics.setColor( 0 );
						graphics.drawChar( c, left + xx - 1, top + yy + offY, Graphics.TOP | Graphics.LEFT );
						graphics.drawChar( c, left + xx + 1, top + yy + offY, Graphics.TOP | Graphics.LEFT );
						graphics.drawChar( c, left + xx, top + yy + offY - 1, Graphics.TOP | Graphics.LEFT );
						graphics.drawChar( c, left + xx, top + yy + offY + 1, Graphics.TOP | Graphics.LEFT );
						// Se regresa al antiguo color.
						graphics.setColor( oldColor );
						graphics.drawChar( c, left + xx, top + yy + offY, Graphics.TOP | Graphics.LEFT );
						xx += graphics.getFont().charWidth( c );
					}
				}
				break;
			}
		}// fin del bucle for.

		// Restablece el área de impresión.
		graphics.setClip( 0, 0, 320, 240 );
		// Returns the offset of the last line plus one line height, so a single line returns the
		// font height.
		return yy + graphics.getFont().getHeight();
	}

	/**
	 * Devuelve un número aleatorio entre 'min' y 'max' (ambos incluidos).
	 */
	public static int randomRange( int min, int max )
	{
		// Both bounds are inclusive: min 3 and max 5 give a remainder of 0 to 2, plus 3. max must
		// be at least min.
		return Math.abs( rangeRandom.nextInt() ) % ( max - min + 1 ) + min;
	}

	/**
	 * Divide una cadena en líneas.
	 * 
	 * @param str
	 *            : the string
	 * @param font
	 *            : la font.
	 * @param width
	 *            : no se usa; el ancho máximo es 312.
	 * @return las líneas del texto, o null si no hay ninguna.
	 */
	static String[] wrapText( String str, Font font, int width )
	{
		Vector vector = new Vector( 10, 5 );
		StringBuffer string = new StringBuffer();
		final int size = str.length();

		int i = 0;
		int extraWidth = 0;

		for ( ; i < size; ++i ) {
			final char c = str.charAt( i );
			// Each '&' ends a line even when the line is empty, so "a&&b" gives "a", "", "b".
			if ( c == '&' ) {
				vector.addElement( string.toString() );
				string.delete( 0, string.length() );
			}
			else {
				extraWidth = font.stringWidth( string.toString() ) + font.charWidth( c );
				// The width argument is ignored; lines break at 312 pixels. The character that
				// would overflow starts the next line.
				if ( extraWidth > 312 ) {
					vector.addElement( string.toString() );
					string.delete( 0, string.length() );
				}
				string.append( c );
			}
		}

		// El procesamiento está completo.
		if ( i == size && string.length() > 0 ) {
			vector.addElement( string.toString() );
		}

		// Copia el vector al arreglo.
		String[] result = null;
		final int length = vector.size();
		// Empty input gives null, not an empty array.
		if ( length > 0 ) {
			result = new String[ length ];

			for ( i = 0; i < length; i++ ) {
				result[ i ] = ( String ) vector.elementAt( i );
			}
		}
		return result;
	}

	/**
	 * Dibuja una caja de diálogo con un texto y dos textos inferiores.
	 * 
	 * @param graphics
	 *            : el Graphics.
	 * @param str
	 *            : el texto.
	 * @param leftText
	 *            : el texto inferior izquierdo.
	 * @param rightText
	 *            : el texto inferior derecho.
	 * @param x
	 *            : no se usa.
	 * @param y
	 *            : no se usa.
	 */

	public static final void drawDialog( Graphics graphics, String str, String leftText, String rightText, int x, int y )
	{
		final int offX = 10;
		final int offY = 80;
		final int width = 300;
		final int height = 80;
		// The box is fixed at 10, 80 with a size of 300 by 80, ending at 310, 160. x and y are
		// ignored, and the corner images are placed against those edges.
		graphics.setClip( 0, 0, 320, 240 );
		fillQuad( graphics, offX, offY, width, height, 0xff34afd7 );
		// La descripción del ítem
		TextUtil.drawWrappedText( graphics, str, 0, offX, offY + 10, 300, 90, Graphics.HCENTER | Graphics.TOP, 0, 0xffffff );

		// El área de la caja
		graphics.setColor( borderColor );
		graphics.drawRect( offX, offY, width, height );
		graphics.setColor( highlightColor );
		graphics.drawRect( offX + 1, offY + 1, width - 2, height - 2 );

		// Los cuatro cuadros
		if ( Game.cornerImages[ 0 ] != null ) {
			// All four corners are positioned using the size of the first image.
			final int CORNER_WIDTH = Game.cornerImages[ 0 ].getWidth();
			final int CORNER_HEIGHT = Game.cornerImages[ 0 ].getHeight();
			graphics.drawImage( Game.cornerImages[ 0 ], 10, 80, Graphics.TOP | Graphics.LEFT );
			graphics.drawImage( Game.cornerImages[ 1 ], 10, 160 - CORNER_HEIGHT + 1, Graphics.TOP | Graphics.LEFT );
			graphics.drawImage( Game.cornerImages[ 2 ], 310 - CORNER_WIDTH + 1, 80, Graphics.TOP | Graphics.LEFT );
			graphics.drawImage( Game.cornerImages[ 3 ], 310 - CORNER_WIDTH + 1, 160 - CORNER_HEIGHT + 1, Graphics.TOP | Graphics.LEFT );
		}

		// El texto de la izquierda.
		if ( leftText != null ) {
			drawShadowedText( graphics, leftText, 15, 160, Graphics.BOTTOM | Graphics.LEFT, 0, 0xffffff );
		}

		// El texto de la derecha.
		if ( rightText != null ) {
			drawShadowedText( graphics, rightText, 305, 160, Graphics.BOTTOM | Graphics.RIGHT, 0, 0xffffff );
		}
	}

	public static void drawShadowedText( Graphics g, String str, int x, int y, int anchor, int frontColor, int shadeColor )
	{
		// An x of -1 centres the string on the 320-pixel width, measured with SMALL_FONT.
		if ( x == -1 ) {
			x = ( 320 - UiConstants.SMALL_FONT.stringWidth( str ) ) / 2;
		}
		// A negative shadeColor skips the outline, so any value with the top bit set draws no
		// shadow. Unlike drawOutlinedString, this leaves frontColor as the current colour.
		if ( shadeColor >= 0 ) {
			g.setColor( shadeColor );
			g.drawString( str, x + 1, y, anchor );
			g.drawString( str, x - 1, y, anchor );
			g.drawString( str, x, y + 1, anchor );
			g.drawString( str, x, y - 1, anchor );
		}
		g.setColor( frontColor );
		g.drawString( str, x, y, anchor );
	}
}
