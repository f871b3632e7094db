/*
 * Holds an offset, a count, a byte array and a private timestamp.
 */
package unnamed;

public class Record
{
	public long offset;

	public int count;

	public byte[] data;

	private long timestamp;

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public void setTimestamp(long value)
	{
		this.timestamp = value;
	}
}
