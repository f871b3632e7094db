package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class InflatingStream extends InputStream
{
	private static final int WINDOW_SIZE = 32768;

	private static final int[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	private final InputStream in;

	private final int type;

	private final boolean checkCrc;

	// bit buffer for ZipUtil.decodeSymbol: [0] = bits (lowest first), [1] = bit count
	private final long[] info = new long[2];

	// zero bits appended after the end of the input
	private int padBits;

	private final byte[] window = new byte[WINDOW_SIZE];

	private int windowPos;

	// decoded bytes not yet handed to the reader
	private int pending;

	private final int[] crcTable = new int[256];

	private int crc;

	private int totalOut;

	private int trailerCrc;

	private int trailerSize;

	private boolean lastBlock;

	private boolean finished;

	private boolean checked;

	// 0 = block header expected, 1 = stored bytes, 2 = huffman symbols
	private int state;

	private int storedLeft;

	private short[] litTree;

	private short[] distTree;

	private short[] fixedLitTree;

	private short[] fixedDistTree;

	private final byte[] single = new byte[1];

	public InflatingStream(InputStream in, int bufSize, int type, boolean checkCrc) throws IOException
	{
		this.in = in;
		this.type = type;
		this.checkCrc = checkCrc;

		if (type == 1)
		{
			ZipUtil.skipGzipHeader(in);
		}
	}

	private void need(int n) throws IOException
	{
		while (this.info[1] < n)
		{
			int b = this.in.read();

			if (b < 0)
			{
				b = 0;
				this.padBits += 8;
			}

			this.info[0] |= ((long) b) << this.info[1];
			this.info[1] += 8;
		}
	}

	private void checkEnd() throws IOException
	{
		if (this.info[1] < this.padBits)
		{
			throw new EOFException();
		}
	}

	private int getBits(int n) throws IOException
	{
		if (n == 0)
		{
			return 0;
		}

		need(n);
		int value = (int) (this.info[0] & ((1L << n) - 1));
		this.info[0] >>>= n;
		this.info[1] -= n;
		checkEnd();
		return value;
	}

	private int nextSymbol(short[] tree) throws IOException
	{
		need(15);
		int value = ZipUtil.decodeSymbol(this.info, tree);
		checkEnd();
		return value;
	}

	private void alignToByte()
	{
		int drop = (int) (this.info[1] & 7);
		this.info[0] >>>= drop;
		this.info[1] -= drop;
	}

	private static short[] makeTree(byte[] lengths)
	{
		int[] codes = new int[lengths.length];
		int[] values = new int[lengths.length];
		int nodes = 1;

		for (int i = 0; i < values.length; i++)
		{
			values[i] = i;
			nodes += lengths[i] << 1;
		}

		ZipUtil.assignCodes(codes, lengths);
		ZipUtil.reverseBits(codes, lengths);
		short[] tree = new short[nodes * 2];
		ZipUtil.buildTree(codes, lengths, values, tree);
		return tree;
	}

	private void readDynamicTables() throws IOException
	{
		int hlit = getBits(5) + 257;
		int hdist = getBits(5) + 1;
		int hclen = getBits(4) + 4;

		byte[] clen = new byte[19];

		for (int i = 0; i < hclen; i++)
		{
			clen[CLEN_ORDER[i]] = (byte) getBits(3);
		}

		short[] clenTree = makeTree(clen);
		byte[] lengths = new byte[hlit + hdist];
		int i = 0;

		while (i < lengths.length)
		{
			int sym = nextSymbol(clenTree);
			int repeat;
			byte value;

			if (sym < 16)
			{
				lengths[i++] = (byte) sym;
				continue;
			}
			else if (sym == 16)
			{
				if (i == 0)
				{
					throw new IOException("6");
				}

				value = lengths[i - 1];
				repeat = 3 + getBits(2);
			}
			else if (sym == 17)
			{
				value = 0;
				repeat = 3 + getBits(3);
			}
			else
			{
				value = 0;
				repeat = 11 + getBits(7);
			}

			if (i + repeat > lengths.length)
			{
				throw new IOException("6");
			}

			while (repeat-- > 0)
			{
				lengths[i++] = value;
			}
		}

		byte[] litLengths = new byte[hlit];
		byte[] distLengths = new byte[hdist];
		System.arraycopy(lengths, 0, litLengths, 0, hlit);
		System.arraycopy(lengths, hlit, distLengths, 0, hdist);
		this.litTree = makeTree(litLengths);
		this.distTree = makeTree(distLengths);
	}

	private void useFixedTables()
	{
		if (this.fixedLitTree == null)
		{
			int[] litCodes = new int[286];
			byte[] litLengths = new byte[286];
			int[] distCodes = new int[30];
			byte[] distLengths = new byte[30];
			ZipUtil.fixedTables(litCodes, litLengths, distCodes, distLengths);

			int[] values = new int[286];

			for (int i = 0; i < values.length; i++)
			{
				values[i] = i;
			}

			this.fixedLitTree = new short[288 * 4];
			ZipUtil.buildTree(litCodes, litLengths, values, this.fixedLitTree);
			this.fixedDistTree = new short[32 * 4];
			ZipUtil.buildTree(distCodes, distLengths, values, this.fixedDistTree);
		}

		this.litTree = this.fixedLitTree;
		this.distTree = this.fixedDistTree;
	}

	private void putByte(int b)
	{
		this.window[this.windowPos] = (byte) b;
		this.windowPos = (this.windowPos + 1) & (WINDOW_SIZE - 1);
		this.pending++;
	}

	private void readTrailer() throws IOException
	{
		if (this.type != 1)
		{
			return;
		}

		alignToByte();
		this.trailerCrc = getBits(16) | (getBits(16) << 16);
		this.trailerSize = getBits(16) | (getBits(16) << 16);
	}

	// decodes one step: a block header, one stored byte or one huffman symbol
	private void step() throws IOException
	{
		if (this.state == 0)
		{
			if (this.lastBlock)
			{
				readTrailer();
				this.finished = true;
				return;
			}

			this.lastBlock = getBits(1) == 1;
			int btype = getBits(2);

			if (btype == 0)
			{
				alignToByte();
				int len = getBits(16);
				int nlen = getBits(16);

				if ((len ^ 0xffff) != nlen)
				{
					throw new IOException("1");
				}

				this.storedLeft = len;
				this.state = 1;
			}
			else if (btype == 1)
			{
				useFixedTables();
				this.state = 2;
			}
			else if (btype == 2)
			{
				readDynamicTables();
				this.state = 2;
			}
			else
			{
				throw new IOException("2");
			}

			return;
		}

		if (this.state == 1)
		{
			if (this.storedLeft == 0)
			{
				this.state = 0;
				return;
			}

			putByte(getBits(8));
			this.storedLeft--;
			return;
		}

		int sym = nextSymbol(this.litTree);

		if (sym < 256)
		{
			putByte(sym);
			return;
		}

		if (sym == 256)
		{
			this.state = 0;
			return;
		}

		sym -= 257;

		if (sym >= 29)
		{
			throw new IOException("3");
		}

		int length = ZipUtil.lengthTable[(sym << 1) | 1] + getBits(ZipUtil.lengthTable[sym << 1]);
		int dsym = nextSymbol(this.distTree);

		if (dsym >= 30)
		{
			throw new IOException("4");
		}

		int distance = ZipUtil.distTable[(dsym << 1) | 1] + getBits(ZipUtil.distTable[dsym << 1]);

		if (distance > this.totalOut + this.pending)
		{
			throw new IOException("4");
		}

		int from = (this.windowPos - distance) & (WINDOW_SIZE - 1);

		while (length-- > 0)
		{
			putByte(this.window[from]);
			from = (from + 1) & (WINDOW_SIZE - 1);
		}
	}

	public int read() throws IOException
	{
		if (read(this.single, 0, 1) <= 0)
		{
			return -1;
		}

		return this.single[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len <= 0)
		{
			return 0;
		}

		if (len > WINDOW_SIZE - 258)
		{
			len = WINDOW_SIZE - 258;
		}

		while (this.pending < len && !this.finished)
		{
			step();
		}

		if (this.pending == 0)
		{
			if (this.checkCrc && this.type == 1 && !this.checked)
			{
				this.checked = true;

				if (this.trailerCrc != this.crc || this.trailerSize != this.totalOut)
				{
					throw new IOException("crc");
				}
			}

			return -1;
		}

		int count = this.pending < len ? this.pending : len;
		int from = (this.windowPos - this.pending) & (WINDOW_SIZE - 1);

		for (int i = 0; i < count; i++)
		{
			b[off + i] = this.window[from];
			from = (from + 1) & (WINDOW_SIZE - 1);
		}

		this.pending -= count;
		this.crc = ZipUtil.crc32(this.crcTable, this.crc, b, off, count);
		this.totalOut += count;
		return count;
	}

	public void close() throws IOException
	{
		this.in.close();
	}
}
