/*
 * Maps text, frame, line and image drawing onto an lcdui Graphics passed in as an Object.
 * initialize, run from the static block, builds the font list and one CharWidthCache per font at
 * the same index, so a FontStyle's font index selects both a Font and its width cache. Every draw
 * method except drawImage snapshots the Graphics colour, font, gray scale and stroke style into
 * static fields and restores them at the end, leaving the caller's Graphics as it was. Images
 * travel as Object and are cast to lcdui Image, and scaleImage resizes them by nearest neighbour.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HtmlGraphics {

	/**
	 * Single shared snapshot filled by saveGraphicsState and applied by restoreGraphicsState, so
	 * one save/restore pair must finish before another save begins.
	 */
	private static int savedColor;
	private static Font savedFont;
	private static int savedGrayScale;
	private static int savedStrokeStyle;

	/**
	 * Parallel lists: element i of charWidths is the cache loaded from element i of fonts.
	 */
	private static Vector charWidths = null;
	private static Vector fonts = null;
	private static boolean initialized = false;

	static {
		initialize();
	}

	public static int charWidth(char c, Bounds out, FontStyle textStyle) {
		int index = textStyle.getFontIndex();
		CharWidthCache widthCache = (CharWidthCache) charWidths.elementAt(index);
		Font font = (Font) fonts.elementAt(index);
		return widthCache.measureChar(c, out, font);
	}

	/**
	 * Sums character widths over the half-open range from start to end, so start equal to end
	 * gives 0.
	 */
	public static int stringWidth(String text, int start, int end, FontStyle textStyle) {
		int width = 0;
		int index = textStyle.getFontIndex();
		CharWidthCache charWidth = (CharWidthCache) charWidths.elementAt(index);
		Font font = (Font) fonts.elementAt(index);
		for (int i = start; i < end; i++) {
			char character = text.charAt(i);
			width += charWidth.measureChar(character, HtmlConstants.colorParser, font);
		}
		return width;
	}

	/**
	 * Both dimensions are zeroed first, so a null image leaves out at 0 by 0 and returns 0;
	 * otherwise the image width is returned.
	 */
	public static int measureImage(Object image, Bounds out) {
		out.width = 0;
		out.height = 0;
		if (image == null) return 0;
		Image loaded = (Image) image;
		out.width = loaded.getWidth();
		out.height = loaded.getHeight();
		return out.width;
	}

	/**
	 * Returns false only for null text, and does so before the Graphics state is touched.
	 */
	public static boolean drawString(String text, int x, int y, Bounds bounds, FontStyle textStyle, Object context) {
		if (text == null) {
			return false;
		}
		Graphics g = (Graphics) context;
		saveGraphicsState(g);
		boolean underline = false;
		Font font = fontFor(textStyle);
		if (font != null) {
			// Underlining is done by hand whether the font or the style asks for it: the underline
			// flag is cleared from the font and a line is drawn after the text.
			if (font.isUnderlined() || textStyle.isUnderlined()){
				underline = true;
				int flags = font.getStyle();
				flags &= ~Font.STYLE_UNDERLINED;
				font = Font.getFont(font.getFace(), flags, font.getSize());
			}
			g.setFont(font);
		}
		g.setColor(textStyle.getColor());
		// In lcdui drawSubstring the first two ints are offset and length, so x and y pick the
		// characters while bounds.x and bounds.y position them.
		g.drawSubstring(text, x, y, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		if (underline){
		
			// The line is inset one pixel at each side and sits two pixels above the bottom of
			// bounds; bounds (10, 20, 50, 14) gives a line from (11, 32) to (59, 32).
			int left = bounds.x + 1;
			int right = bounds.x + bounds.width-1;
			int top = bounds.y + (bounds.height- 2);
			g.drawLine(left, top, right, top);

		}
		restoreGraphicsState(g);
		return true;
	}



	public static boolean drawFrame(int color, int fillColor, int borderStyle, int radius, Bounds bounds, Object context) {
		Graphics g = (Graphics) context;
		saveGraphicsState(g);
		int x = bounds.x;
		int y = bounds.y + 0;
		int width = bounds.width;
		// With the height reduced by one the bottom edge lands on the last row of bounds; y 20 and
		// height 10 put it on row 29.
		int height = bounds.height - 1;

		boolean fillRect = false;
		boolean dotted = false;
		// Style 0 and any unknown value give a solid border with fill, 1 a dotted border with
		// fill, 2 a dotted border only and 3 a solid border only.
		switch (borderStyle) {
		case 0:
			dotted = false;
			fillRect = true;
			break;
		case 1:
			dotted = true;
			fillRect = true;
			break;
		case 2:
			dotted = true;
			fillRect = false;
			break;
		case 3:
			dotted = false;
			fillRect = false;
			break;
		default:
			dotted = false;
			fillRect = true;
			break;
		}

		g.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
		g.setColor(color);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x + width, y , x + width, y + height);
		g.drawLine(x + width, y + height, x, y + height);
		g.drawLine(x, y + height, x, y);

		if (fillRect) {
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}
		restoreGraphicsState(g);
		return true;
	}

	public static boolean drawLine(int color, int stroke, Bounds bounds, Object context) {
		Graphics g = (Graphics) context;
		saveGraphicsState(g);
		boolean dotted = false;
		int strokeStyle;
		// Stroke 1 is dotted; 0 and every other value are solid.
		switch (stroke) {
		case 0:
			strokeStyle = Graphics.SOLID;
			break;
		case 1:
			strokeStyle = Graphics.DOTTED;
			break;
		default:
			strokeStyle = Graphics.SOLID;
			break;
		}
		g.setColor(color);
		g.setStrokeStyle(strokeStyle);
		// Runs from the top-left corner of bounds to the corner offset by width and height, so a
		// zero height gives a horizontal line.
		g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
		restoreGraphicsState(g);
		return true;
	}

	/**
	 * Whenever either dimension differs from bounds, a scaled copy is made on each call. No state
	 * is saved because only drawImage is called on the Graphics.
	 */
	public static boolean drawImage(Object image, Bounds bounds, Object context) {
		if (image == null) return false;
		Graphics g = (Graphics) context;
		Image img = (Image) image;
		if ((bounds.width != img.getWidth() || bounds.height != img.getHeight())) {
			img = scaleImage((Image)image, bounds.width, bounds.height);
		}
		g.drawImage(img, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		return true;
		
	}

	
	
	
	/**
	 * Opens the path through Connector as a read-only FileConnection and decodes its stream as an
	 * image. I/O, mode and security failures are logged and give null.
	 */
	public static Object loadImageFromFile(String filePath){
		if (filePath == null){
			return null;
		}
		Object newImage = null;
		FileConnection fc = null;
		InputStream is = null;
		try
		{
			fc = (FileConnection)Connector.open(filePath, Connector.READ);
						
			is = fc.openDataInputStream();
			newImage =  Image.createImage(is);
		} catch (IOException e)
		{
			Log.writeMessage("error in fetchImageFromFile in HTMLGraphics: " + e.toString());
		} catch (IllegalModeException e)
		{
			e.printStackTrace();
			Log.writeMessage("error in fetchImageFromFile in HTMLGraphics: " + e.toString());
		} catch (SecurityException e)
		{
			e.printStackTrace();
			Log.writeMessage("error in fetchImageFromFile in HTMLGraphics: " + e.toString());
		}finally{
			// Each close has its own catch, so a failure closing the connection does not stop the
			// stream from being closed.
			if (fc != null){
				try
				{
					fc.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				fc = null;
			}
			if (is != null){
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				is = null;
			}
			
		}
		return newImage;
	}
	
	
	/**
	 * Any decoding exception, including the one from a null array, is printed and turns into null.
	 */
	public static Object decodeImage(byte[] data) {
		Image loaded = null;
		try {
			loaded = Image.createImage(data, 0, data.length);
			return loaded;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Nearest-neighbour resize. Two passes fill temp1, mapping each target row to a source row,
	 * and temp2, mapping each target column to a source column. Each output row is then built by
	 * reading one source row through temp2.
	 */
	public static Image scaleImage(Image image, int width, int height) {
		byte[] data = null;

		int[] rawInput;
		int[] rawOutput;
		int w,h;
		int yD;
		int yR;
		int xD;
		int xR;
		int xS;
		int yS;
		int xP;
		int yP;

		w = image.getWidth();
		h = image.getHeight();

		rawInput = new int[w * h];

		image.getRGB(rawInput, 0, w, 0, 0, w, h);

		xS = width;
		yS = height;
		int[] temp1 = new int[yS];
		int[] temp2 = new int[xS];

		yD = h;
		yR = yS;
		xD = w;
		xR = xS;
		yP = 0;
		xP = 0;
		int Q = 0;
		int R = 0;
		int S = 0;
		int T = 0;


		// ltemp is the larger of the source and target heights. Each step adds the source height
		// to S and the target height to T, and the source row R or target slot Q advances whenever
		// its sum passes ltemp. Shrinking 4 rows to 2 gives ltemp 4 and temp1 = {1, 3}.
		int ltemp;
		if (yD > yR) {
			ltemp = yD;
		}
		else {
			ltemp = yR;
		}

		// maps every target row to its source row
		for (int zz = 0; zz <= ltemp; zz++) {
			temp1[Q] = R;

			S = S + yD;

			T = T + yR;

			if (S > ltemp) {
				S = S - ltemp;
				R++;
			}
			if (T > ltemp) {
				T = T - ltemp;
				Q++;
			}
		}

		Q = 0;
		R = 0;
		S = 0;
		T = 0;

		if (xD > xR) {
			ltemp = xD;
		}
		else {
			ltemp = xR;
		}

		// maps every target column to its source column
		for (int zz = 0; zz <= ltemp; zz++) {

			temp2[Q] = (short) R;

			S = S + xD;

			T = T + xR;

			if (S > ltemp) {
				S = S - ltemp;
				R++;
			}

			if (T > ltemp) {
				T = T - ltemp;
				Q++;
			}
		}

		rawOutput = new int[xS * yS];

		int inPos;
		int outPos;
		int old_xSrc;
		int old_ySrc;

		inPos = 0;
		outPos = 0;
		old_xSrc = 0;
		old_ySrc = -1;

		// A target row that maps to the same source row as the one before is copied from the
		// previous output row rather than sampled again.
		for (int y = 0; y < yS; y++) {
			if (old_ySrc == temp1[y]) {
				System.arraycopy(rawOutput, ((outPos) - xS), rawOutput, outPos, xS);

			}
			else {
				xP = 0;
				for (int x = 0; x < xS; x++) {
					rawOutput[outPos + xP] = rawInput[inPos + temp2[x]];
					xP++;
				}

				inPos = inPos + (temp1[y] - old_ySrc) * w;
			}

			old_ySrc = temp1[y];

			outPos = outPos + xS;
		}

		// Alpha processing is on, so source transparency carries over to the scaled image.
		return Image.createRGBImage(rawOutput, xS, yS, true);
	}


	private static void saveGraphicsState(Graphics g) {
		savedColor = g.getColor();
		savedFont = g.getFont();
		savedGrayScale = g.getGrayScale();
		savedStrokeStyle = g.getStrokeStyle();
	}

	private static void restoreGraphicsState(Graphics g) {
		g.setColor(savedColor);
		g.setFont(savedFont);
		g.setGrayScale(savedGrayScale);
		g.setStrokeStyle(savedStrokeStyle);
	}

	/**
	 * Guarded by the initialized flag, so repeated calls do nothing. An empty font list leaves
	 * charWidths empty, with capacity 1.
	 */
	public static void initialize() {
		if (initialized) return;
		fonts = FontStyle.createFontList();
		int size = fonts.size();
		charWidths = new Vector(size == 0 ? 1 : size);
		CharWidthCache widthCache = null;
		Font font = null;
		for (int i = 0; i < size; i++) {
			font = (Font) fonts.elementAt(i);
			widthCache = new CharWidthCache();
			widthCache.loadWidths(font);
			charWidths.addElement(widthCache);
		}
		initialized = true;
	}

	static Font fontFor(FontStyle s) {
		return (Font) fonts.elementAt(s.getFontIndex());
	}

}
