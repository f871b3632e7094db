/*
 * Paints an image with an optional background fill and outline, painting its children between
 * them. While focused it shows fallbackImage instead when that is set; style 1 draws through
 * AddressUtil.drawImage within the bounds, style 0 unscaled at the top-left. getOffset widens the
 * preferred size to fit the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends ViewContainer
{
	private Image image, fallbackImage;

	private int style;

	public ImageWidget()
	{
	}

	public void setStyle(int style)
	{
		// Other values are ignored.
		if (style == (byte) 0 || style == (byte) 1)
		{
			this.style = style;
		}
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}

	/** Paint the widget content. */
	protected void paintContent(Graphics g)
	{
		if ((getWidth2() > 0) && (getHeight2() > 0))
		{
			paintBackground(g);
			paintChildren(g);
			paintBorder(g);
		}
	}

	/** Paint border. */
	protected void paintBorder(Graphics g)
	{
		if (locked)
		{
			g.setColor(getOutlineColor());
			// MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting one keeps the
			// outline inside the bounds.
			g.drawRect(getX(), getY(), getWidth2() - 1, getHeight2() - 1);
		}
	}

	/** Draw the background. */
	protected void paintBackground(Graphics g)
	{
		if (resizable)
		{
			g.setColor(getBackground());
			g.fillRect(getX(), getY(), getWidth2(), getHeight2());
		}

		Image img = image;

		if (isFocused() && fallbackImage != null)
		{
			img = fallbackImage;
		}

		if (img != null)
		{
			if (style == (byte) 1)
			{
				AddressUtil.drawImage(g, img, getX(), getY(), getWidth2(), getHeight2(), 3233923);
			}
			else
			{
				g.drawImage(img, getX(), getY(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** Returns preferred size of icon. */
	public Size getOffset()
	{
		Size size = super.getOffset();

		if (image != null || fallbackImage != null)
		{
			// image takes precedence over fallbackImage, and sizes only grow past the base size.
			if (image != null)
			{
				size.width = Math.max(size.width, image.getWidth());
				size.height = Math.max(size.height, image.getHeight());
			}
			else if (fallbackImage != null)
			{
				size.width = Math.max(size.width, fallbackImage.getWidth());
				size.height = Math.max(size.height, fallbackImage.getHeight());
			}
		}

		return size;
	}

	/** Column of child {@code index}: the number of focusable children before it. */
	public int getColumnOf(int index)
	{
		int column = 0;
		// An index past the last child counts all children.
		for (int i = 0; i < index && i < getChildCount(); i++)
		{
			Widget child = getChild(i);
			if (child.isFocusable() && child.isVisible() && child.isEnabled())
				column++;
		}
		return column;
	}
}
