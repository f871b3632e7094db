/*
 * Wraps a document parsed from HTML by HtmlText and forwards painting, hit testing and link
 * navigation to it. The ConfigStore callback supplies the viewport, string lookups and resource
 * values, and its save is used to request repaints. Image keys are resolved through three caches:
 * textCache maps a key to a file path or a marker, objectCache holds loaded objects with
 * oldest-first eviction past 16 entries, and rectCache keeps measured sizes. Keys that are not
 * available at once wait in pendingLoads until onResourceLoaded caches the result and lays the
 * document out again.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RichTextView
{

	Bounds clipBounds;

	/**
	 * Shared by all instances; layoutBounds falls back to the last nonzero margin and min height
	 * passed by any instance.
	 */
	private static int rightMargin = 0;

	private static int minHeight = 0;

	public static int foregroundColor = 255;

	/**
	 * Built with new String so == tells the markers apart from equal text. EMPTY_MARKER records
	 * that the callback had no string for a key; SPACE_MARKER records that a path came back but
	 * its image failed to load.
	 */
	private static final String EMPTY_MARKER = new String("");

	private static final String SPACE_MARKER = new String(" ");

	public static int backgroundColor = 0;

	public static int selectedIndex = -1;

	public static int linkColor = 0xfa9632;

	private final int defaultCapacity;

	private ItemSelector document;

	Hashtable objectCache;

	Hashtable textCache;

	Hashtable rectCache;

	/**
	 * Keys requested from the callback whose data has not arrived; while a key is here, loadObject
	 * returns nullValue without asking again.
	 */
	Hashtable pendingLoads;

	/**
	 * Insertion order used for objectCache eviction; a key cached twice appears twice.
	 */
	Vector cacheKeys;

	ConfigStore callback;

	/**
	 * nullValue is returned while a resource is missing or loading, fallbackValue stands in for
	 * objects that could not be loaded, and failedValue is stored when the callback had no data;
	 * all three are set by setDefaults.
	 */
	Object nullValue;

	Object fallbackValue;

	Object failedValue;

	Bounds bounds;

	boolean enabled;

	private int leftPadding;

	public RichTextView(ConfigStore callback)
	{
		this.clipBounds = new Bounds();
		this.defaultCapacity = 16;
		this.objectCache = null;
		this.textCache = null;
		this.rectCache = null;
		this.pendingLoads = null;
		this.cacheKeys = null;
		this.callback = null;
		this.nullValue = null;
		this.fallbackValue = null;
		this.failedValue = null;
		this.bounds = null;
		this.enabled = false;
		this.leftPadding = 2;
		this.callback = callback;
	}

	/**
	 * Parses from scratch; appendContent passes the existing document to be extended, and
	 * setContentKeepingState passes it with the last flag true.
	 */
	public void setContent(String html)
	{
		document = HtmlText.parseHtml(html, this, null, false);
	}

	public void appendContent(String html)
	{
		document = HtmlText.parseHtml(html, this, document, false);
	}

	public boolean isReady()
	{
		if (document == null) return false;
		return document.hasPendingImage();
	}

	public static void setLinkColor(int rgb)
	{
		linkColor = rgb;
	}

	public static void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}

	public static void setForegroundColor(int rgb)
	{
		foregroundColor = rgb;
	}

	public void relayout()
	{
		if (document == null) return;
		document.refreshItems();
	}

	public void setContentKeepingState(String html)
	{
		document = HtmlText.parseHtml(html, this, document, true);
	}

	/**
	 * Copies the Graphics clip into the reused clipBounds so the document paints only what
	 * intersects it.
	 */
	public void paint(Graphics g)
	{
		if (document == null || clipBounds == null) return;
		clipBounds.x = g.getClipX();
		clipBounds.y = g.getClipY();
		clipBounds.width = g.getClipWidth();
		clipBounds.height = g.getClipHeight();
		document.paint(g, clipBounds);
	}

	public void setDefaults(Object nullValue, Object fallbackValue, Object failedValue)
	{
		this.nullValue = nullValue;
		this.fallbackValue = fallbackValue;
		this.failedValue = failedValue;
	}

	public void setBounds(Bounds bounds)
	{
		this.bounds = bounds;
	}

	/**
	 * Does nothing until setBounds has supplied bounds; a zero minHeight or rightMargin means
	 * reuse the stored static value.
	 */
	public void updateLayout(int minHeight, int rightMargin, boolean refreshHint)
	{
		if (bounds != null) layoutBounds(bounds, minHeight, rightMargin, refreshHint);
	}

	/**
	 * Takes the document's extent and swaps in the view's horizontal span, so callers get
	 * full-width bounds; it expects setBounds to have been called.
	 */
	public Bounds getCursorRect()
	{
		if (document == null) return null;
		Bounds bounds = document.getBounds3();
		if (bounds != null)
		{
			bounds.x = this.bounds.x;
			bounds.width = this.bounds.width;
		}
		return bounds;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Lays the document out from the left edge plus leftPadding to the right edge minus
	 * rightMargin, starting at bounds.y; x 0, width 240 and margin 10 give 2 to 230. With
	 * refreshHint the document keeps its selection during the pass.
	 */
	private void layoutBounds(Bounds bounds, int minHeight, int rightMargin, boolean refreshHint)
	{
		if (minHeight == 0)
		{
			minHeight = RichTextView.minHeight;
		}
		if (rightMargin == 0)
		{
			rightMargin = RichTextView.rightMargin;
		}
		if (rightMargin != 0)
		{
			RichTextView.rightMargin = rightMargin;
		}
		if (minHeight != 0)
		{
			RichTextView.minHeight = minHeight;
		}
		ItemState state = new ItemState();
		state.enabled = true;
		state.bottom = bounds.x + this.leftPadding;
		state.index = bounds.x + bounds.width - rightMargin;
		state.left = state.bottom;
		state.top = bounds.y;
		state.right = state.top;
		state.kind = 0;
		if (this.document != null)
		{
			if (refreshHint)
			{
				this.document.setKeepSelection(true);
			}
			this.document.loadItems(state, null);
			if (refreshHint)
			{
				this.document.setKeepSelection(false);
			}
		}
		if (minHeight != 0 && rightMargin != 0)
		{
			// content shorter than minHeight: lay out again without the right margin
			Bounds hint = this.getCursorRect();
			if (hint != null && hint.height < minHeight)
			{
				state.enabled = true;
				state.bottom = bounds.x + this.leftPadding;
				state.index = bounds.x + bounds.width;
				state.left = state.bottom;
				state.top = bounds.y;
				state.right = state.top;
				state.kind = 0;
				if (this.document != null)
				{
					if (refreshHint)
					{
						this.document.setKeepSelection(true);
					}
					this.document.loadItems(state, null);
					if (refreshHint)
					{
						this.document.setKeepSelection(false);
					}
				}
			}
		}
		this.bounds = bounds;
		this.requestRepaint();
	}

	/**
	 * Acts only on keys in pendingLoads. Data is decoded, and on success the image is cached and
	 * the key's marker in textCache is dropped so the next lookup asks the callback again; layout
	 * is then redone keeping the selection. Null data caches failedValue instead. Returns true
	 * only when an image was decoded and cached.
	 */
	public boolean onResourceLoaded(String key, Object data, int size)
	{
		if (this.pendingLoads == null || key == null) return false;
		else if (this.pendingLoads.containsKey(key) && data != null)
		{
			Object value = null;
			this.pendingLoads.remove(key);
			value = (Object) HtmlGraphics.decodeImage((byte[]) data);
			if (value != null)
			{
				this.cacheValue(key, value);
				if (this.textCache.containsKey(key))
				{
					String text = (String) this.textCache.get(key);
					if (text == RichTextView.SPACE_MARKER || text == RichTextView.EMPTY_MARKER)
					{
						this.textCache.remove(key);
					}
				}
				this.updateLayout(0, 0, true);
				if (this.callback != null)
				{
					this.callback.setEnabled(true);
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (this.pendingLoads.containsKey(key) && data == null)
			{
				this.pendingLoads.remove(key);
				this.cacheValue(key, this.failedValue);
				this.updateLayout(0, 0, true);
				if (this.callback != null)
				{
					this.callback.setEnabled(true);
				}
			}
			return false;
		}
	}

	public boolean canScrollUp(int unused)
	{
		return false;
	}

	public boolean canScrollDown(int unused)
	{
		return false;
	}

	public void onPointerPressed(int x, int y)
	{
		if (this.document != null) this.document.findItemAt(x, y);
	}

	/**
	 * An item hit that reports not available is selected directly. Otherwise the document extracts
	 * text for the hit into the shared textBuffer, reset to 0 first, and non-null text is passed
	 * with the buffer value to the callback.
	 */
	public void onTap(int x, int y)
	{
		if (this.document != null && this.callback != null)
		{
			Selectable selected = this.document.hitTest(x, y);
			if (selected != null && !selected.isAvailable())
			{
				selected.select();
			}
			else
			{
				HtmlConstants.textBuffer.setValue(0);
				String text = this.document.extractText(selected, HtmlConstants.textBuffer);
				if (text != null)
				{
					this.callback.setValue(HtmlConstants.textBuffer.getValue(), text);
				}
			}
		}
	}

	/**
	 * Same as onTap but acts on the currently selected item, and after selecting it also asks the
	 * callback to save.
	 */
	public void activateFocus()
	{
		if (this.document != null && this.callback != null)
		{
			Selectable selected = this.document.getSelectedItem();
			if (selected != null && !selected.isAvailable())
			{
				selected.select();
				this.callback.save();
			}
			else
			{
				HtmlConstants.textBuffer.setValue(0);
				String text = this.document.extractText(selected, HtmlConstants.textBuffer);
				if (text != null)
				{
					this.callback.setValue(HtmlConstants.textBuffer.getValue(), text);
				}
			}
		}
	}

	public void scroll(boolean up, int step)
	{
		if (this.document == null) return;
		this.document.setFlag(up,step);
	 }

	 public Bounds getSelectionRect()
	 {
		if (this.document == null) return null;
		return this.document.getSelectionBounds();
	 }

	 /**
	  * Finds the next selectable index, and if that item's bounds intersect the viewport the
	  * document moves its range to it. The bounds are returned even when off-screen; the result is
	  * null when there is no item.
	  */
	 public Bounds getNextLinkRect()
	 {
		if (this.document != null && this.callback != null)
		{
			int index = this.document.findNextIndex(true);
			Bounds bounds = null;
			Selectable selected = this.document.getItemAt(index);
			if (selected != null)
			{
				bounds = selected.getBounds();
				Bounds viewport = this.callback.getBounds2();
				if (bounds.intersects(viewport))
				{
					this.document.updateRange(index);
					}
				}
			return bounds;
		}
		else
		{
			return null;
		}
    }

	/**
	 * Mirrors getNextLinkRect, searching backwards.
	 */
	public Bounds getPrevLinkRect()
	{
	if (this.document != null && this.callback != null)
	{
		int index = this.document.findNextIndex(false);
		Bounds bounds = null;
		Selectable selected = this.document.getItemAt(index);
		if (selected != null)
		{
			bounds = selected.getBounds();
			Bounds viewport = this.callback.getBounds2();
			if (bounds.intersects(viewport))
			{
				this.document.updateRange(index);
				}
		}
			return bounds;
	}
	else
	{
		return null;
	}
	}

	 public void pageUp()
	 {
		if (this.document != null && this.callback != null)
		{
		this.document.selectFirst();
		}
	 }

	 public void pageDown()
	 {
		if (this.document != null && this.callback != null)
		{
		this.document.restoreSelection();
		}
	 }

	public int getCharIndexAt(int x, int y)
	{
		if (this.document != null && this.callback != null)
		{
			return this.document.selectNext(x, y);
		}
	else
	{
			return 0;
		}
	}

	public int getLineAt(int x, int y)
	{
		if (this.document != null && this.callback != null)
		{
			return this.document.selectPrevious(x, y);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns the path the callback gives for key, memoized in textCache. A missing path is stored
	 * as EMPTY_MARKER and a path whose image fails to load as SPACE_MARKER; later calls for either
	 * return null without asking the callback. On success the loaded image also goes into
	 * objectCache.
	 */
	public String lookupString(String key)
	{
		if (key != null && this.callback != null)
		{
			String text;
			if (this.textCache == null)
			{
				this.textCache = new Hashtable(16);
			}
			if (this.textCache.containsKey(key))
			{
				String value = (String) this.textCache.get(key);
				if (value != RichTextView.EMPTY_MARKER && value != RichTextView.SPACE_MARKER)
				{
					return value;
				}
				else
				{
					return null;
				}
			}
			text = this.callback.getString(key);
			if (text == null)
			{
				this.textCache.put(key, RichTextView.EMPTY_MARKER);
			}
			else
			{
				Object image = (Object) HtmlGraphics.loadImageFromFile(text);
				if (image == null)
				{
					this.textCache.put(key, RichTextView.SPACE_MARKER);
					return null;
				}
				this.textCache.put(key, text);
				this.cacheValue(key, image);
			}
			return text;
		}
		else
		{
			return null;
		}
	}

	/**
	 * True only when the key's cached text is SPACE_MARKER, meaning a path existed but its image
	 * failed; unknown keys or no callback give false.
	 */
	public boolean isBlankEntry(String key)
	{
		String entry;
		if (key != null && this.callback != null)
		{
			if (this.textCache == null)
			{
				this.textCache = new Hashtable(16);
			}
			if (this.textCache.containsKey(key))
			{
				entry = (String) this.textCache.get(key);
				if (entry == RichTextView.SPACE_MARKER)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Null keys count as present; otherwise true only for a cached object that is none of the
	 * three default values.
	 */
	boolean hasCachedValue(String key)
	{
		if (key == null) return true;
		if (this.objectCache == null) return false;
		if (this.objectCache.containsKey(key))
		{
			Object value = this.objectCache.get(key);
			if (value != this.fallbackValue && value != this.nullValue && value != this.failedValue)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * A null value becomes fallbackValue, and nothing is stored when both are null. Once
	 * objectCache holds 16 entries the oldest key in cacheKeys is evicted first, so the 17th
	 * distinct key removes the first.
	 */
	private void cacheValue(String key, Object value)
	{
		if (value == null && this.fallbackValue == null) return;
		if (value == null)
		{
			value = this.fallbackValue;
		}
		if (key == null) return;
		if (this.objectCache == null)
		{
			this.objectCache = new Hashtable(16);
		}
		if (this.objectCache.size() >= 16 && this.cacheKeys != null && this.cacheKeys.size() > 0)
		{
			String oldKey = (String) this.cacheKeys.elementAt(0);
			this.cacheKeys.removeElementAt(0);
			if (this.objectCache.containsKey(oldKey))
			{
				this.objectCache.remove(oldKey);
			}
		}
		if (this.cacheKeys == null)
		{
			this.cacheKeys = new Vector(16);
		}
		this.cacheKeys.addElement(key);
		this.objectCache.put(key, value);
	}

	/**
	 * Writes the key's size into bounds and always returns true. A known key reuses its cached
	 * rect, updated in place if the resolved image now measures differently. A new key caches a
	 * copy of the measured image size, or measures nullValue without caching when nothing
	 * resolves.
	 */
	public boolean measureRect(String key, Bounds bounds, boolean requestLoad)
	{
		if (this.rectCache == null)
		{
			this.rectCache = new Hashtable(36);
		}
		if (this.rectCache.containsKey(key))
		{
			Bounds currentBounds = (Bounds) this.rectCache.get(key);
			Bounds measuredBounds;
			Object image = this.resolveObject(key,false);
			if (image != null)
			{
				measuredBounds = new Bounds(0,0,0,0);
				HtmlGraphics.measureImage(image, measuredBounds);
				if(measuredBounds.width != currentBounds.width || measuredBounds.height != currentBounds.height)
				{
					//应该是原来有不一样
					currentBounds.width = measuredBounds.width;
					currentBounds.height = measuredBounds.height;
				}
			}
			bounds.width = currentBounds.width;
			bounds.height = currentBounds.height;
			return true;
		}
		else
		{
			Object image = this.resolveObject(key, requestLoad);
			if (image != null)
			{
				HtmlGraphics.measureImage(image, bounds);
				Bounds copy = new Bounds(bounds);
				this.rectCache.put(key, copy);
				return true;
			}
			else {
				HtmlGraphics.measureImage(nullValue, bounds);
			}
			return true;
		}
	}

	/**
	 * Tries in order: the cached object, retried through loadObject when it is failedValue and
	 * load is true; a path from lookupString loaded from file; without load, fallbackValue for a
	 * key whose image failed. Finally it calls loadObject when load is true and returns nullValue
	 * otherwise.
	 */
	public Object resolveObject(String key, boolean load)
	{
		if (this.objectCache == null)
		{
			this.objectCache = new Hashtable(16);
		}
		if (this.objectCache.containsKey(key))
		{
			Object object = this.objectCache.get(key);
			if (object == this.failedValue && load)
			{
				return this.loadObject(key, false);
			}
			return object;
		}
		else
		{
			String value = lookupString(key);
			if (value != null) 
			{
				Object image = (Object) HtmlGraphics.loadImageFromFile(value);
				if (image != null) 
				{
					cacheValue(key, image);
					return image;
				}
				else if (this.fallbackValue != null) 
				{
					return this.fallbackValue;
				}
			}
			else if (!load && this.isBlankEntry(key))
			{
				if (this.fallbackValue != null) return this.fallbackValue;
			}
			if (load)
			{
				return loadObject(key, false);
			}
			else
			{
				return this.nullValue;
			}
	    }
	}

	public void requestRepaint()
	{
		if (this.callback != null) this.callback.save();
	}

	public Bounds getViewport()
	{
		if (this.callback != null) return this.callback.getBounds2();
		else return null;
	}

	/**
	 * False when no callback supplies a viewport.
	 */
	public boolean containsRect(Bounds bounds)
	{
		Bounds viewport = this.getViewport();
		if (viewport != null)
		{
			return viewport.intersects(bounds);
		}
		else
		{
			return false;
		}
	}

	/**
	 * A cached object other than fallbackValue is returned unless fromFile is set, and fromFile
	 * loads key as a file path. Otherwise the callback is asked: a pending key or one the callback
	 * lacks gives nullValue, and a null value caches and returns failedValue. A non-null value is
	 * recorded in pendingLoads, and nullValue is returned until onResourceLoaded completes it.
	 */
	public Object loadObject(String key, boolean fromFile)
	{
		if (key == null) return null;
		if (this.objectCache == null)
		{
			this.objectCache = new Hashtable(16);
		}
		if (this.objectCache.containsKey(key))
		{
			Object value = this.objectCache.get(key);
			if (value != this.fallbackValue && !fromFile) return value;
		}
		if (fromFile)
		{
			Object image = (Object) HtmlGraphics.loadImageFromFile(key);
			if (image != null)
			{
				this.cacheValue(key, image);
				return image;
			}
			else if (this.fallbackValue != null)
			{
				return this.fallbackValue;
			}
		}
		else if (this.callback != null)
		{
			if (this.pendingLoads == null)
			{
				this.pendingLoads = new Hashtable(16);
			}
			if (this.pendingLoads.containsKey(key))
			{
				return this.nullValue;
			}
			else if (this.callback.hasKey(key))
			{
				Object res = this.callback.getValue(key);
				if (res == null)
				{
					this.cacheValue(key, this.failedValue);
					return this.failedValue;
				}
				else
				{
					this.pendingLoads.put(key, res);
				}
				return this.nullValue;
			}
			else
			{
				return this.nullValue;
			}
		}
		return this.nullValue;
	}
}
