/*
 * In-memory XML element tree. Each node keeps a name, an attribute table, text and an ordered
 * child list, and links itself into a given parent's children. Text and attribute values go
 * through AddressUtil.encode on write and decode on read, while toString writes the stored forms.
 * Children can be looked up by exact name, or the first one case-insensitively.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement
{
	private String name;
	public Hashtable attributes;
	private StringBuffer text;
	/**
	 * Stays 0 with the three-argument constructor and -1 with the no-argument one.
	 */
	public int index;
	private XmlElement parent;
	public Vector children;

	public XmlElement()
	{
		this.index = -1;
	}

	/**
	 * Appends itself to the parent's children, so construction order becomes child order.
	 */
	public XmlElement(XmlElement parent, String tab, Hashtable attlistS)
	{
		this.name = tab;
		this.attributes = attlistS;
		this.parent = parent;
		if (this.parent != null)
		{
			this.parent.addChild(this);
		}
	}

	public XmlElement(XmlElement parent, String tab, Hashtable attlistS, int index)
	{
		this.name = tab;
		this.attributes = attlistS;
		this.parent = parent;
		if (this.parent != null)
		{
			this.parent.addChild(this);
		}
		this.index = index;
	}

	public void setName(String newName)
	{
		this.name = newName;
	}

	/**
	 * Appends this element to the new parent's children; null only clears the link.
	 */
	public void setParent(XmlElement newParent)
	{
		this.parent = newParent;
		if(this.parent != null)
		{
			this.parent.addChild(this);
		}
	}

	public void setText(String _text)
	{
		// Replaces any earlier text.
		this.text = new StringBuffer(AddressUtil.encode(_text));
	}

	public String getText()
	{
		String _s = "";
		if(this.text != null)
		{
			_s = this.text.toString();
		}
		// Without text, decode receives an empty string rather than null.
		return AddressUtil.decode(_s);
	}

	public String getName()
	{
		return this.name;
	}
	/**
	 * The child list is created lazily and stays null until the first child is added.
	 */
	public void addChild(XmlElement child)
	{
		if(this.children == null)
		{
			this.children = new Vector();
		}
		this.children.addElement(child);
	}

	/**
	 * Searches direct children only, by exact case-sensitive name, in child order; the result is
	 * empty if nothing matches.
	 */
	public Vector getChildrenByName(String childName)
	{
		Vector vector = new Vector();
		collectChildrenByName(childName, vector);
		return vector;
	}

	/**
	 * Returns the first direct child whose lower-cased name equals the lower-cased argument. With
	 * no child list, locking null throws a NullPointerException that the catch turns into null; a
	 * child with no name does the same.
	 */
	public XmlElement findChildByName(String childName)
	{
		Vector collected = new Vector();
		String _s = childName.toLowerCase();
		collectChildrenByName(_s, collected);

		XmlElement node;
		try
		{
			synchronized(children)
			{
				for(Enumeration enu = this.children.elements(); enu.hasMoreElements();)
				{
					node = (XmlElement)enu.nextElement();
					if (node.getName().toLowerCase().equals(_s))
						return node;
				}
			}
		}
		catch (Exception _e){}
		return null;
	}

	/**
	 * Appends matches to collected. An exception mid-scan keeps the matches found so far.
	 */
	protected void collectChildrenByName(String childName, Vector collected)
	{
		if(this.children == null)
			return;
		XmlElement node;
		try
		{
			synchronized(children)
			{
				for(Enumeration enu = this.children.elements(); enu.hasMoreElements();)
				{
					node = (XmlElement)enu.nextElement();
					if(node.getName().equals(childName))
						collected.addElement(node);
				}
			}
		}
		catch (Exception _e){}
	}

	public XmlElement getParent()
	{
		return this.parent;
	}

	/**
	 * Serializes recursively: attributes in single quotes in the table's enumeration order, then
	 * the text, then the children. No children and empty text give the self-closing form, for
	 * example <a k='v'/>.
	 */
	public String toString()
	{
		String tabName = this.getName();
		StringBuffer _buffer = new StringBuffer("<");
		_buffer.append(tabName);
		if(this.attributes != null)
		{
			synchronized(attributes)
			{
				for(Enumeration attrEnu = this.attributes.keys(); attrEnu.hasMoreElements();)
				{
					String key = (String)attrEnu.nextElement();
					String value = (String)this.attributes.get(key);
					_buffer.append(' ');
					_buffer.append(key);
					_buffer.append("='");
					_buffer.append(value);
					_buffer.append("'");
				}
			}
		}
		if((this.children == null || this.children.size() == 0) && (this.text == null || this.text.length() == 0))
		{
			_buffer.append("/>");
			return _buffer.toString();
		}
		_buffer.append(">");
		if(this.text != null)
		{
			_buffer.append(this.text.toString());
		}
		if(this.children != null)
		{
			synchronized(children)
			{
				for(Enumeration _e = this.children.elements(); _e.hasMoreElements(); _buffer.append(((XmlElement)_e.nextElement()).toString())) { }
			}
		}
		_buffer.append("</");
		_buffer.append(tabName);
		_buffer.append(">");
		return _buffer.toString();
	}

	public String getAttribute(String attrName)
	{
		if(this.attributes != null && attrName != null)
		{
			// Decodes the stored value; a missing attribute name gives null.
			return AddressUtil.decode((String)this.attributes.get(attrName));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Parses the stored value without decoding. Returns -1 when the attribute is absent, and
	 * Long.parseLong throws NumberFormatException for non-numeric text.
	 */
	public long getLongAttribute(String attrName)
	{
		if(this.attributes != null && attrName != null && this.attributes.get(attrName) != null)
		{
			return Long.parseLong((String)this.attributes.get(attrName));
		}
		else
		{
			return -1L;
		}
	}

	public void setAttribute(String attrName, String attrValue)
	{
		// Null names or values are ignored, and the table is created on first use.
		if(attrName != null && attrValue != null)
		{
			if(attributes == null)
			{
				attributes = new Hashtable();
			}
			this.attributes.put(attrName, AddressUtil.encode(attrValue));
			return;
		}
		else
		{
			return;
		}
	}

	/**
	 * Returns the live list, or null before any child has been added.
	 */
	public Vector getChildren()
	{
		if(this.children == null)
		{
			return null;
		}
		else
		{
			return this.children;
		}
	}

	public int getChildCount()
	{
		if(this.children == null)
		{
			return 0;
		}
		else
		{
			return this.children.size();
		}
	}

	public XmlElement getChild(int index)
	{
		// An out-of-range index or a missing child list gives null.
		if(this.children != null && index >= 0 && index < this.children.size())
		{
			return (XmlElement)this.children.elementAt(index);
		}
		else
		{
			return null;
		}
	}

}
