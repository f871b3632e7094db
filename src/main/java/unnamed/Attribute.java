/*
 * Holds a name and value pair with type, position and size fields, plus two short, duplicate-free
 * lists: names, each with a flag byte, and values. addName and addValue append through growNames
 * and growFlags, whose arrays may be longer than the live counts, so readers walk only up to
 * nameCount or valueCount. getAllNames merges both lists without duplicates, and resolveNames maps
 * indexes into that merged result back to strings.
 */
package unnamed;

import java.util.Vector;

public class Attribute
{
	public long start;

	public String name;
	public String value;
	/**
	 * Only the first nameCount or valueCount slots are live; slots beyond them may still hold old
	 * entries.
	 */
	protected String[] names;
	protected String[] values;
	protected byte[] nameFlags;
	private int nameCount = 0;
	private int valueCount = 0;
	public long end;
	public byte type;
	public long size;
	public long position;

	// ///////////////////////////////////
	// Attribute Constructors
	// ///////////////////////////////////
	public Attribute()
	{

	}

	public Attribute(byte type)
	{
		this.type = type;
	}

	// ///////////////////////////////////
	// State handling
	// ///////////////////////////////////
	public boolean isDirectory()
	{
		// Type 2 marks a directory and type 1 a file; any other value is neither.
		return this.type == 2;
	}

	public boolean isFile()
	{
		return this.type == 1;
	}

	public void setPosition(long pos)
	{
		this.position = pos;
	}

	public long getPosition()
	{
		return position;
	}

	public void setNameAndValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public int getNameCount()
	{
		return nameCount;
	}

	public int getValueCount()
	{
		return valueCount;
	}

	/**
	 * Returns -1 for a null target and 0 otherwise, including when no name was ever added;
	 * checking names is enough because addName grows names and nameFlags together.
	 */
	public int addFlagsTo(Vector target)
	{
		if (target == null)
		{
			return -1;
		}

		if (names == null)
		{
			return 0;
		}

		for (int i = 0; i < nameCount; i++)
		{
			target.addElement(new Byte(nameFlags[i]));
		}

		return 0;
	}

	public int addNamesTo(Vector target)
	{
		if (target == null)
		{
			return -1;
		}

		if (names == null)
		{
			return 0;
		}

		for (int i = 0; i < nameCount; i++)
		{
			target.addElement(names[i]);
		}

		return 0;
	}

	public int addValuesTo(Vector target)
	{
		if (target == null)
		{
			return -1;
		}

		if (values == null)
		{
			return 0;
		}

		for (int i = 0; i < valueCount; i++)
		{
			target.addElement(values[i]);
		}

		return 0;
	}

	public void clearNames()
	{
		// Resets only the count, so later adds overwrite from slot 0.
		nameCount = 0;
	}

	public void clearValues()
	{
		valueCount = 0;
	}

	/**
	 * Returns -1 for null, for a name already held (by equals), or once eight names exist, since
	 * the check rejects when nameCount is above 7; returns 0 on success.
	 */
	public int addName(String name, byte flag)
	{
		if (name == null)
		{
			return -1;
		}
		else if (nameCount > 7)
		{
			return -1;
		}

		if (nameCount > 0)
		{
			for (int i = 0; i < nameCount; i++)
			{
				if (name.equals(names[i]))
				{
					return -1;
				}
			}
		}

		// Both arrays grow in step so index i of each refers to the same name.
		names = growNames(names, nameCount + 1);
		nameFlags = growFlags(nameFlags, nameCount + 1);
		names[nameCount] = name;
		nameFlags[nameCount] = flag;
		nameCount++;
		return 0;
	}

	/**
	 * Same rules as addName but capped at three values: a fourth call fails because valueCount is
	 * then 3.
	 */
	public int addValue(String value)
	{
		if (value == null)
		{
			return -1;
		}
		else if (valueCount > 2)
		{
			return -1;
		}

		if (valueCount > 0)
		{
			for (int i = 0; i < valueCount; i++)
			{
				if (value.equals(values[i]))
				{
					return -1;
				}
			}
		}

		values = growNames(values, valueCount + 1);
		values[valueCount] = value;
		valueCount++;
		return 0;
	}

	/**
	 * Null gives length max(2, size); an array already long enough comes back unchanged; otherwise
	 * the length doubles, or jumps to size if doubling falls short. Example: length 2 and size 3
	 * give a new length-4 array with both entries copied.
	 */
	public String[] growNames(String[] names, int size)
	{
		if (names == null)
		{
			return new String[(size <= 2) ? 2 : size];
		}
		else
		{
			if (names.length >= size)
			{
				return names;
			}

			int realSize = (2 * names.length < size) ? size : 2 * names.length;
			String tmp[] = new String[realSize];
			System.arraycopy(names, 0, tmp, 0, names.length);
			return tmp;
		}
	}

	public byte[] growFlags(byte[] flags, int size)
	{
		if (flags == null)
		{
			return new byte[(size <= 2) ? 2 : size];
		}
		else
		{
			if (flags.length >= size)
			{
				return flags;
			}

			int realSize = (2 * flags.length < size) ? size : 2 * flags.length;
			byte tmp[] = new byte[realSize];
			System.arraycopy(flags, 0, tmp, 0, flags.length);
			return tmp;
		}
	}

	public boolean hasFlag()
	{
		// True when any live flag has its lowest bit set.
		if (nameFlags == null || nameFlags.length < nameCount)
		{
			return false;
		}

		for (int i = 0; i < nameCount; i++)
		{
			byte flags = nameFlags[i];

			if ((1 & flags) != 0)
			{
				return true;
			}
		}

		return false;
	}

	public String[] getNames()
	{
		return names;
	}

	/**
	 * Names come first, each converted by ContactUtil.toEmailAddress and dropped when that returns
	 * null, then values; order and deduplication fix the indexes resolveNames uses.
	 */
	public String[] getAllNames()
	{
		final Vector result = new Vector();

		for (int i = 0; i < this.nameCount; i++)
		{
			String addr = ContactUtil.toEmailAddress(this.names[i]);

			if (addr != null && !result.contains(addr))
			{
				result.addElement(addr);
			}
		}

		for (int i = 0; i < this.valueCount; i++)
		{
			if (!result.contains(this.values[i]))
			{
				result.addElement(this.values[i]);
			}
		}

		final String[] output = new String[result.size()];
		result.copyInto(output);
		return output;
	}

	/**
	 * Returns a list of resolved names. The input to this method is a vector
	 * containing integer-type objects which represent the index of the
	 * information to render.
	 *
	 * @param namesToResolve A list of name indexes to render.
	 * @return List of resolved names that match those indexes.
	 */
	public String[] resolveNames(Vector namesToResolve)
	{
		if (namesToResolve == null)
		{
			return new String[0];
		}

		final String[] resolvedNames = new String[namesToResolve.size()];
		final String[] allNames = this.getAllNames();
		int nameIndex = -1;

		for (int i = 0; i < namesToResolve.size(); ++i)
		{
			// Each element must be an Integer, and an index outside the getAllNames result throws
			// ArrayIndexOutOfBoundsException.
			nameIndex = ((Integer) namesToResolve.elementAt(i)).intValue();
			resolvedNames[i] = allNames[nameIndex];
		}

		return resolvedNames;
	}
}
