package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ExpandableText extends Widget {
	/**
	 * Pointer height and half its base width; for a 320-pixel screen, 320 / 45 gives 7.
	 */
	private final int arrowSize = BaseGameCanvas.screenHeight / 45;
	private String text;
	private String[] lines;
	private int padding = 8;
	/**
	 * Defaults are Graphics.HCENTER (1) and Graphics.VCENTER (2).
	 */
	private int alignment = 1;
	private int verticalAlign = 2;
	
	/**
	 * itemId is the event id for plain text; a nonzero linkType switches to link mode and becomes
	 * the event id instead.
	 */
	private int itemId ;
	private int linkType ;
	private Callback listener;
	private boolean clipText;
	private boolean selectable;
	private Rect margins;
	/**
	 * Content width used for the last split; 0 until setWrapWidth or a wrapped rewrap sets it.
	 */
	private int wrapWidth = 0;
	/**
	 * When false, the whole text is one line and paintContent rebuilds it on every paint.
	 */
	protected boolean wrapped;

	public ExpandableText() {
		initialize();
	}

	public ExpandableText(String text) {
		this.text = text;
		initialize();
	}

	protected void initialize() {
		this.clipText = false;
		this.resizable = true;
		this.wrapped = false;
		this.selectable = false;
		// Starts unfocusable with zero margins; resizable makes paintContent fill the box
		// background.
		this.setFocusable(false);
		margins = new Rect(0, 0, 0, 0);
	}

	protected void paintContent(Graphics graphics) {
		if (text != null) {
			if(wrapped){
				// Wrapped text is split again only when no lines exist yet or the widget is now
				// narrower than the width last used for splitting.
				if (lines == null || wrapWidth > this.getWidth()) {
					rewrapText();
				}
			}else
				rewrapText();
		}

		// The pointer apex sits a quarter of the way across the widget's top edge, with its base
		// arrowSize lower; e.g. x 10, width 100 and arrowSize 7 put the apex at 35 and the base
		// from 28 to 42.
		int x1 = getX()+getWidth2()/4;
		int y1 = getY();
		int x2 = getX()+getWidth2()/4-arrowSize;
		int y2 = getY()+arrowSize;
		int x3 = getX()+getWidth2()/4+arrowSize;
		int y3 = getY()+arrowSize;

		graphics.setColor(getBackground());
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
		
		if (resizable) {
			graphics.setColor(getBackground());
			graphics.fillRect(getLeft(), getTop(), getWidth(), getHeight3());
		}
		
		// The text area is the box shrunk by the margins.
		int contentWidth = getWidth() - margins.left - margins.right;
		int left = getLeft() + margins.left;
		int top = getTop() + margins.top;
		int contentHeight = getHeight3() - margins.top - margins.bottom;

		if (text != null) {
			graphics.setFont(getFont());
			graphics.setColor(getTextColor());
			drawText(graphics, left, top, contentWidth, contentHeight, alignment);
		}

		// A focused plain widget gets a two-pixel frame; link text shows focus through its
		// highlighted span instead.
		if (isFocused() && linkType == 0) {
			graphics.setColor(getForeground());
			graphics.drawRect(getLeft() + 1, getTop() + 1, getWidth() - 3, getHeight3() - 3);

			graphics.setColor(getForeground() + 0x4D4A52);
			graphics.drawRect(getLeft(), getTop(), getWidth() - 1, getHeight3() - 1);
		} else if (locked) {
			// The locked outline runs along the box top with a detour up through the pointer, then
			// down the right side, along the bottom and up the left.
			graphics.setColor(getOutlineColor());
			graphics.drawLine(getLeft(), getTop(), x2, y2);
			graphics.drawLine(x2, y2, x1, y1);
			graphics.drawLine(x1, y1, x3, y3);
			graphics.drawLine(x3, y3, getLeft() + getWidth(), getTop());
			
			graphics.drawLine(getLeft() + getWidth() -1, getTop(), getLeft() + getWidth() -1, getTop() + getHeight3());
			graphics.drawLine(getLeft() + getWidth() -1, getTop() + getHeight3() - 1, getLeft(), getTop() + getHeight3() - 1);
			graphics.drawLine(getLeft(), getTop() + getHeight3(), getLeft(), getTop());
		}
	}

	protected void drawText(Graphics graphics, int left, int top, int width, int height, int alignment) {
		Font font = getFont();
		graphics.setFont(font);

		if (lines != null) {
			// Line pitch is font height plus 2; VCENTER adds half the spare space, e.g. 3 lines of
			// a 12-pixel font fill 42, so a 60-pixel area moves top down by 9; when the lines
			// overflow, top stays put.
			if (verticalAlign != Graphics.TOP) {
				if (verticalAlign == Graphics.VCENTER) {
					int totalHeight = (getFontHeight() + 2) * lines.length;
					if (totalHeight < height)
						top += (height - totalHeight) >> 1;
				} else if (verticalAlign == Graphics.BOTTOM) {
					int totalHeight = (getFontHeight() + 2) * lines.length;
					if (totalHeight < height)
						top += (height - totalHeight);
				}
			}

			int baseLeft = left;
			int clipTop = graphics.getClipY();
			int clipBottom = clipTop + graphics.getClipHeight();
			int fontHeight = getFontHeight();
			
			// index counts the characters in earlier lines and serves as the current line's start
			// offset when compared with the link span.
			int indexLink = 0;
			int key = 0;
			if(linkType != 0){
				indexLink = text.indexOf("http://");
				key = text.indexOf("com")+3;
			}
			int index = 0;
			for (int i = 0; i < lines.length; i++) {
				// Lines wholly above the clip are skipped but still advance index and top, so link
				// offsets and positions stay right for the drawn lines; the first line past the
				// clip ends the loop.
				if (top < clipTop - fontHeight) {
					index += lines[i].length();
					top += fontHeight + 2;
				} else if (top > clipBottom) {
					break;
				} else {
					int x;

					if (alignment == Graphics.LEFT) {
						x = left;
					} else if (alignment == Graphics.RIGHT) {
						x = left + width - font.stringWidth(lines[i]);
					} else {
						x = left + ((width - font.stringWidth(lines[i])) >> 1);
					}
					
					// the link part of the line is drawn highlighted and underlined
					if(linkType != 0 && indexLink != -1){
						if(index + lines[i].length() > indexLink && index < key){
							int sti = indexLink - index < 0?0:indexLink - index;
							int endi = key - index > lines[i].length()? lines[i].length():key - index;
							
							String u = lines[i].substring(0, sti);
							TextUtils.drawAligned(graphics, u, x, top, width, height, Graphics.TOP | Graphics.LEFT, getFontHeight(), clipText);
							int uw = font.stringWidth(u);
							x += uw;
							
							String h = lines[i].substring(sti, endi);
							int hw = font.stringWidth(h);
							
							
							// A focused link gets a fixed colored fill with white text; otherwise
							// the span keeps the background and text color.
							if(isFocused()){
								graphics.setColor(0x1478F4);
								graphics.fillRect(x, top, hw, getFontHeight());
								graphics.setColor(0xffffff);
							}else
							{
								graphics.setColor(getBackground());
								graphics.fillRect(x, top, hw, getFontHeight());
								graphics.setColor(getTextColor());
							}
							
							graphics.drawString(h, x, top, Graphics.TOP | Graphics.LEFT);
							
							// The underline sits 2 pixels above the bottom of the font height.
							graphics.drawLine(x, top+getFontHeight()-2, x+hw, top+font.getHeight()-2);
							
							graphics.setColor(getTextColor());
							u = lines[i].substring(endi, lines[i].length());
							TextUtils.drawAligned(graphics, u, x+hw, top, width, height, Graphics.TOP | Graphics.LEFT, getFontHeight(), clipText);
						}else
							TextUtils.drawAligned(graphics, lines[i], x, top, width, height, Graphics.TOP | Graphics.LEFT, getFontHeight(), clipText);
					}else
						TextUtils.drawAligned(graphics, lines[i], x, top, width, height, Graphics.TOP | Graphics.LEFT, getFontHeight(), clipText);
					
					index += lines[i].length();
					top += fontHeight + 2;
				}
			}
		}
	}
	
	/**
	 * Other values are ignored and the current alignment is kept.
	 */
	public void setAlignment(int f) {
		if (Graphics.RIGHT == f || Graphics.LEFT == f || Graphics.HCENTER == f) {
			this.alignment = f;
			invalidate();
		}
	}

	protected boolean handleKey(int keyCode) {
		return false;
	}

	protected boolean handleKeyReleased(int keyCode) {
		// Release of key code 14 fires the listener when one is set; the method always returns
		// false.
		if (keyCode == 14 && listener != null){
			if(linkType == 0)
				listener.onEvent(itemId, this);
			else
				listener.onEvent(linkType, this);
		}

		return false;
	}

	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
		// A release inside the bounds notifies with itemId for plain text; link text notifies with
		// linkType only when the point hits the link span.
		if (getBounds().contains(x, y))
			if (listener != null){
				if(linkType == 0)
					listener.onEvent(itemId, this);
				else{
					if(hitTestLine(x, y))
						listener.onEvent(linkType, this);
				}
			}
	}
	
	
	
	// returns true if the point lies on the link part of a line
	private boolean hitTestLine(int x, int y) {
		// Uses the widget bounds as the text area and shifts them for vertical alignment by the
		// same slack rule as drawText; breaking out of the loop leaves i below lines.length, which
		// signals a hit.
		Font font = getFont();
		
		Bounds content = getBounds();
		if (lines != null) {
			if (verticalAlign != Graphics.TOP) {
				if (verticalAlign == Graphics.VCENTER) {
					int totalHeight = (font.getHeight() + 2) * lines.length;
					if (totalHeight < content.height)
						content.y += (content.height - totalHeight) >> 1;
				} else if (verticalAlign == Graphics.BOTTOM) {
					int totalHeight = (font.getHeight() + 2) * lines.length;
					if (totalHeight < content.height)
						content.y += (content.height - totalHeight);
				}
			}

			int baseLeft = content.x;
			int fontHeight = font.getHeight();
			
			
			int indexLink = 0;
			int key = 0;
			if (linkType != 0) {
				indexLink = text.indexOf("http://");
				key = text.indexOf("com")+3;
				
			}
			int index = 0;

			int i;
			for (i = 0; i < lines.length; i++) {

				int left;
				if (alignment == Graphics.LEFT) {
					left = content.x;
				} else if (alignment == Graphics.RIGHT) {
					left = content.x + content.width - font.stringWidth(lines[i]);
				} else {
					left = content.x + ((content.width - font.stringWidth(lines[i])) >> 1);
				}
				
				if (linkType != 0 && indexLink != -1){
					if (index + lines[i].length() > indexLink && index < key) {
						int sti = indexLink - index < 0 ? 0 : indexLink - index;
						int endi = key - index > lines[i].length() ? lines[i].length() : key - index;

						String u = lines[i].substring(0, sti);
						int uw = font.stringWidth(u);
						left += uw;

						String h = lines[i].substring(sti, endi);
						int hw = font.stringWidth(h);


						
						// A hit lies within the span's width and within one font height below the
						// current content.y.
						if(x>=left && y >= content.y && x <= left+hw && y <= content.y+fontHeight)
							break;
					}
				}

				index += lines[i].length();
				// shift the point so that the next line is compared against content.y
				y -= fontHeight + 2;
			}
			if(i < lines.length)
				return true;
			else
				return false;
		}
		return false;
	}
	
	
	/**
	 * Turns wrapping on; n becomes the preferred content width in getOffset until rewrapText
	 * replaces it with the actual width.
	 */
	public void setWrapWidth(int n) {
		wrapped = true;
		this.wrapWidth = n;
	}

	private void rewrapText() {
		if (lines != null) {
			lines = null;
		}

		// Null or empty text leaves lines null, so drawText draws nothing; wrapped text is split
		// to the widget width minus horizontal margins, and that width is stored for the narrowing
		// check in paintContent.
		if (text != null && text.length() > 0) {
			int w = getWidth2() - margins.left - margins.right;
			Font f = getFont();
			if(wrapped){
				lines = TextUtils.splitByWidth(text, w, f);
				this.wrapWidth = w;
			}else
				lines = new String[]{text};
		}
	}

	/**
	 * Only nonpositive sizes from the superclass are computed: width is wrapWidth or the CJK-aware
	 * text width, plus horizontal margins; height is line count times (font height + 2) plus
	 * vertical margins and arrowSize, e.g. 3 lines of a 12-pixel font, no margins and arrowSize 7
	 * give 49.
	 */
	public Size getOffset() {
		Size size = super.getOffset();
		Font font = getFont();
		if (size.width <= 0) {
			if (text != null) {
				if(wrapped){
					size.width = wrapWidth;
				} else{
					size.width = TextUtils.stringWidthCjk(font, text);
				}
			}

			size.width += margins.left + margins.right;
		}

		if (size.height <= 0) {
			if (text != null) {
				int linesNum = 1;
				if (wrapped) {
					// recalculate wrapping
					if (lines == null) {
						// Splitting here lets the height count lines before the first paint.
						int w = size.width - margins.left - margins.right;
						lines = TextUtils.splitByWidth(text, w, font);
					}

					if (lines != null)
						linesNum = lines.length;
				}

				size.height = linesNum * (font.getHeight() + 2);
			}

			size.height += margins.top + margins.bottom + arrowSize;
		}

		return size;
	}

	public int getLeft() {
		return getX();
	}

	public int getTop() {
		// The box starts arrowSize below the widget top, under the pointer.
		return getY() + arrowSize;
	}

	public int getWidth() {
		return this.getWidth2();
	}

	public int getHeight3() {
		// Box height without the pointer strip.
		return this.getHeight2() - arrowSize;
	}
}
