/*
 * Describes a text style as a packed color, a numeric size and a styleBits byte, where bits 2, 4
 * and 8 mean bold, italic and underline and bits 16, 32 and 64 pick a small, medium or large
 * bucket. setSize puts a size into one bucket, getFace2 turns that bit into a MIDP Font size
 * constant, and getFontIndex combines bucket, bold and italic into a slot of the twelve-font
 * Vector from createFontList. merge layers one style over a copy of another.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

class FontStyle
{
	final int defaultSize = Font.getDefaultFont().getSize();
	private int color = 0;
	/**
	 * Starts with the small-size bit, so a new style sits in the small bucket with no attributes.
	 */
	private byte styleBits = 16;
	private int size = 0;

	/**
	 * Adds plain, italic, bold and bold-italic in that order, which getFontIndex's offsets 0 to 3
	 * depend on.
	 */
	static void addFonts(int size, Vector v)
	{
		v.addElement(Font.getFont(Font.getDefaultFont().getFace(), 0, size));
		v.addElement(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_ITALIC, size));
		v.addElement(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, size));
		v.addElement(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size));
	}

	/**
	 * This function creates a list of font options.
	 * @return font list.
	 */
	static Vector createFontList()
	{
		Vector v = new Vector(12);

		addFonts(Font.SIZE_SMALL, v);
		// Zero is Font.SIZE_MEDIUM, so the list holds small, medium and large groups of four.
		addFonts(0, v);
		addFonts(Font.SIZE_LARGE, v);
		return v;
	}

	/**
	 * Computes group times four, plus 2 for bold, plus 1 for italic; a medium bold non-italic
	 * style gives 4 + 2 = 6.
	 */
	int getFontIndex()
	{
		int multiplesOfFourMask = getFace2();
		boolean bold = isBold();
		boolean italic = isItalic();
		int baseReturn = 0;

		if (Font.SIZE_SMALL == multiplesOfFourMask)
		{
			if (bold)
			{
				if (italic)
				{
					return 3 + baseReturn;
				}

				return 2 + baseReturn;
			}

			if (italic)
			{
				return 1 + baseReturn;
			}

			return 0 + baseReturn;
		}

		if (0 == multiplesOfFourMask)
		{
			baseReturn += 4;

			if (bold)
			{
				if (italic)
				{
					return 3 + baseReturn;
				}

				return 2 + baseReturn;
			}

			if (italic)
			{
				return 1 + baseReturn;
			}

			return 0 + baseReturn;
		}

		if (Font.SIZE_LARGE == multiplesOfFourMask)
		{
			baseReturn += 8;

			if (bold)
			{
				if (italic)
				{
					return 3 + baseReturn;
				}

				return 2 + baseReturn;
			}

			if (italic)
			{
				return 1 + baseReturn;
			}

			return 0 + baseReturn;
		}
		return 0;
	}

	boolean isLargeFace()
	{
		return this.getFace2() == Font.SIZE_LARGE;
	}

	boolean isDefaultColor()
	{
		return getColor() == 0;
	}

	public FontStyle(FontStyle fontStyle)
	{
		this.color = fontStyle.color;
		this.styleBits = fontStyle.styleBits;
		this.size = fontStyle.size;
	}

	public boolean sameAs(FontStyle b)
	{
		if (b == null)
		{
			return false;
		}

		// Unlike equals, this also compares color and exact size.
		return (this.color == b.color) &&
			(this.styleBits == b.styleBits) &&
			(this.size == b.size);
	}

	/**
	 * Given to font styles, merges them into one style.
	 * @param a First Style
	 * @param b second Style
	 * @return resulting style
	 */
	public static FontStyle merge(final FontStyle a, final FontStyle b)
	{
		if (a == null || b == null)
		{
			return null;
		}

		// Bold, italic and underline from b are only added, never cleared, and a keeps its size
		// only when b is in the large bucket.
		FontStyle styleA = a.copy();

		if (b.isBold())
		{
			styleA.setBold(true);
		}

		if (b.isItalic())
		{
			styleA.setItalic(true);
		}

		if (b.isUnderlined())
		{
			styleA.setUnderlined(true);
		}

		if (!b.isLargeFace())
		{
			styleA.setSize(b.size);
		}

		// The primary style only supplies its color when no color is set yet
		if (b != HtmlConstants.getPrimaryStyle())
		{
			// Any other style overrides with a non-zero color; zero counts as no color.
			if (b.getColor() != 0)
			{
				styleA.setColor(b.getColor());
			}
		}
		else if (styleA.getColor() == 0)
		{
			styleA.setColor(b.getColor());
		}

		return styleA;
	}

	public FontStyle(boolean isUnderlined, int R, int G, int B)
	{
		this.setUnderlined(isUnderlined);
		this.setRgb(R, G, B);
	}

	public int getFace2()
	{
		// With no bucket bit set this falls back to 0, the medium size.
		if ((styleBits & 16) != 0)
		{
			return Font.SIZE_SMALL;
		}
		else if ((styleBits & 32) != 0)
		{
			return 0;
		}
		else if ((styleBits & 64) != 0)
		{
			return Font.SIZE_LARGE;
		}

		return 0;
	}

	/**
	 * This method sets the new proposed size and the matching size bits.
	 * @param isNewSize proposed size
	 */
	public void setSize(int isNewSize)
	{
		this.size = isNewSize;

		// Example: 12 sets the small bit, 20 the medium bit and 30 the large bit, clearing the
		// other two.
		if (isNewSize <= 15)
		{
			styleBits |= 16;
			styleBits &= ~32;
			styleBits &= ~64;
		}
		else if (isNewSize > 15 && isNewSize < 25)
		{
			styleBits &= ~16;
			styleBits |= 32;
			styleBits &= ~64;
		}
		else
		{
			styleBits &= ~16;
			styleBits &= ~32;
			styleBits |= 64;
		}
	}

	/** Sets bold */
	public void setBold(boolean val)
	{
		if (val)
		{
			styleBits |= 2;
		}
		else
		{
			styleBits &= ~2;
		}
	}

	/** Sets Italic */
	public void setItalic(boolean val)
	{
		if (val)
		{
			styleBits |= 4;
		}
		else
		{
			styleBits &= ~4;
		}
	}

	/** Sets Underlined */
	public void setUnderlined(boolean val)
	{
		if (val)
		{
			styleBits |= 8;
		}
		else
		{
			styleBits &= ~8;
		}
	}

	public boolean isBold()
	{
		return ((styleBits & 2) != 0);
	}

	public boolean isItalic()
	{
		return (styleBits & 4) != 0;
	}

	public boolean isUnderlined()
	{
		return (styleBits & 8) != 0;
	}

	public void setRgb(int r, int g, int b)
	{
		// Packs components as 0xRRGGBB, so 255, 128, 0 gives 0xFF8000.
		this.color = (r << 16) | (g << 8) | b;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public FontStyle copy()
	{
		return new FontStyle(this);
	}

	public FontStyle()
	{
	}

	public int hashCode()
	{
		// Only styleBits count, so equals ignores color and exact size.
		return styleBits;
	}

	public boolean equals(Object obj)
	{
		return this.hashCode() == obj.hashCode();
	}
}
