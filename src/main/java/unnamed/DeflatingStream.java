package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class DeflatingStream extends OutputStream
{
	private static final int MAX_MATCH = 258;

	private static final int MAX_CHAIN = 32;

	private final OutputStream out;

	private final int type;

	private final byte[] outBuf;

	private int outPos;

	private int bitBuf;

	private int bitCount;

	// plain bytes waiting to be compressed; matches are searched inside this window
	private final byte[] window;

	private int windowLen;

	private final IntMultiMap hash;

	private final int[] litCodes = new int[286];

	private final byte[] litLengths = new byte[286];

	private final int[] distCodes = new int[30];

	private final byte[] distLengths = new byte[30];

	private final int[] crcTable = new int[256];

	private int crc;

	private int totalIn;

	private boolean closed;

	public DeflatingStream(OutputStream out, int bufSize, int type, int plainWindowSize, int huffmanWindowSize) throws IOException
	{
		this.out = out;
		this.type = type;
		this.outBuf = new byte[bufSize > 0 ? bufSize : 1024];

		int size = plainWindowSize;

		if (size > 32768)
		{
			size = 32768;
		}

		if (size < 1)
		{
			size = 1;
		}

		this.window = new byte[size];
		this.hash = new IntMultiMap(size);
		ZipUtil.fixedTables(this.litCodes, this.litLengths, this.distCodes, this.distLengths);

		if (type == 1)
		{
			out.write(new byte[] {(byte) 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
		}
	}

	private void putByte(int b) throws IOException
	{
		if (this.outPos == this.outBuf.length)
		{
			this.out.write(this.outBuf, 0, this.outPos);
			this.outPos = 0;
		}

		this.outBuf[this.outPos++] = (byte) b;
	}

	private void putBits(int value, int n) throws IOException
	{
		this.bitBuf |= value << this.bitCount;
		this.bitCount += n;

		while (this.bitCount >= 8)
		{
			putByte(this.bitBuf & 0xff);
			this.bitBuf >>>= 8;
			this.bitCount -= 8;
		}
	}

	private int keyAt(int pos)
	{
		return ((this.window[pos] & 0xff) << 16) | ((this.window[pos + 1] & 0xff) << 8) | (this.window[pos + 2] & 0xff);
	}

	// writes the window as one fixed-huffman block, with LZ77 matches inside the window
	private void compressWindow(boolean last) throws IOException
	{
		byte[] win = this.window;
		int n = this.windowLen;

		putBits(last ? 1 : 0, 1);
		putBits(1, 2);

		int pos = 0;

		while (pos < n)
		{
			int bestLen = 0;
			int bestPos = 0;

			if (pos + 2 < n)
			{
				int key = keyAt(pos);
				NodeEntry entry = this.hash.getEntry(key);

				if (entry != null)
				{
					int limit = n - pos;

					if (limit > MAX_MATCH)
					{
						limit = MAX_MATCH;
					}

					int stop = entry.flags - MAX_CHAIN;

					if (stop < 0)
					{
						stop = 0;
					}

					for (int i = entry.flags - 1; i >= stop; i--)
					{
						int cand = entry.data[i];
						int len = 0;

						while (len < limit && win[cand + len] == win[pos + len])
						{
							len++;
						}

						if (len > bestLen)
						{
							bestLen = len;
							bestPos = cand;

							if (len == limit)
							{
								break;
							}
						}
					}
				}

				this.hash.put(key, (short) pos);
			}

			if (bestLen >= 3)
			{
				int code = ZipUtil.findCode(ZipUtil.lengthTable, bestLen);
				putBits(this.litCodes[257 + code], this.litLengths[257 + code]);
				putBits(bestLen - ZipUtil.lengthTable[(code << 1) | 1], ZipUtil.lengthTable[code << 1]);

				int distance = pos - bestPos;
				code = ZipUtil.findCode(ZipUtil.distTable, distance);
				putBits(this.distCodes[code], this.distLengths[code]);
				putBits(distance - ZipUtil.distTable[(code << 1) | 1], ZipUtil.distTable[code << 1]);

				for (int q = pos + 1; q < pos + bestLen && q + 2 < n; q++)
				{
					this.hash.put(keyAt(q), (short) q);
				}

				pos += bestLen;
			}
			else
			{
				int b = win[pos] & 0xff;
				putBits(this.litCodes[b], this.litLengths[b]);
				pos++;
			}
		}

		putBits(this.litCodes[256], this.litLengths[256]);
		this.hash.clear();
		this.windowLen = 0;
	}

	public void write(int b) throws IOException
	{
		if (this.windowLen == this.window.length)
		{
			compressWindow(false);
		}

		this.window[this.windowLen++] = (byte) b;
		this.totalIn++;
		this.crc = ZipUtil.crc32(this.crcTable, this.crc, this.window, this.windowLen - 1, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		this.crc = ZipUtil.crc32(this.crcTable, this.crc, b, off, len);
		this.totalIn += len;

		while (len > 0)
		{
			if (this.windowLen == this.window.length)
			{
				compressWindow(false);
			}

			int count = this.window.length - this.windowLen;

			if (count > len)
			{
				count = len;
			}

			System.arraycopy(b, off, this.window, this.windowLen, count);
			this.windowLen += count;
			off += count;
			len -= count;
		}
	}

	public void close() throws IOException
	{
		if (this.closed)
		{
			return;
		}

		this.closed = true;
		compressWindow(true);

		if (this.bitCount > 0)
		{
			putBits(0, 8 - this.bitCount);
		}

		if (this.type == 1)
		{
			for (int i = 0; i < 32; i += 8)
			{
				putByte(this.crc >>> i);
			}

			for (int i = 0; i < 32; i += 8)
			{
				putByte(this.totalIn >>> i);
			}
		}

		this.out.write(this.outBuf, 0, this.outPos);
		this.outPos = 0;
		this.out.flush();
		this.out.close();
	}
}
