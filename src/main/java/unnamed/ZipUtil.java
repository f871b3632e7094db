package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ZipUtil
{
	public static final int[] lengthTable = {0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19,
		2, 23, 2, 27, 2, 31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5, 131, 5, 163, 5, 195,
		5, 227, 0, 258};

	public static final int findCode(int[] table, int offset)
	{
		int i;

		for (i = 0; i < (table.length >> 1) && offset >= table[(i << 1) | 1]; i++)
		{

		}

		return (i - 1);
	}

	public static final int[] distTable = {0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49, 5, 65,
		5, 97, 6, 129, 6, 193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073, 11, 4097,
		11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577};

	public static final void assignCodes(int[] codes, byte[] len)
	{
		int max = 0;
		int[] next_code;
		short[] bl_count;

		for (int i = 0; i < len.length; i++)
		{
			max = (max > len[i]) ? max : len[i];
		}

		max++;
		bl_count = new short[max];

		for (int i = 0; i < len.length; i++)
		{
			bl_count[len[i]]++;
		}

		int code = 0;
		next_code = new int[max];
		bl_count[0] = 0;

		for (int i = 1; i < max; i++)
		{
			code = ((code + bl_count[i - 1]) << 1);
			next_code[i] = code;
		}

		for (int n = 0; n < codes.length; n++)
		{
			int l = len[n];

			if (l != 0)
			{
				codes[n] = next_code[l]++;
			}
		}
	}

	public static final void reverseBits(int[] dcode, byte[] dlen)
	{
		for (int i = 0; i < dcode.length; i++)
		{
			int p = 0;
			int t = dcode[i];

			for (int j = 0; j < dlen[i]; j++)
			{
				p = ((p | ((t >>> j) & 1)) << 1);
			}

			dcode[i] = p >>> 1;
		}
	}

	public static final void fixedTables(int[] literalv, byte[] literall, int[] distv, byte[] distl)
	{
		for (int b = 0; b <= 143; b++)
		{
			literalv[b] = 48 + b;
			literall[b] = 8;
		}

		for (int b = 144; b <= 255; b++)
		{
			literalv[b] = 400 + (b - 144);
			literall[b] = 9;
		}

		for (int b = 256; b <= 279; b++)
		{
			literalv[b] = b - 256;
			literall[b] = 7;
		}

		for (int b = 280; b < 286; b++)
		{
			literalv[b] = 192 + (b - 280);
			literall[b] = 8;
		}

		reverseBits(literalv, literall);

		for (int b = 0; b < distv.length; b++)
		{
			distv[b] = b;
			distl[b] = 5;
		}

		reverseBits(distv, distl);
	}

	public static final void buildLengths(int[] moves, byte[] dst, int sz)
	{
		int min0;
		int min1;
		int off;
		int[] levels;
		int[] heap_codes;
		levels = new int[moves.length];
		heap_codes = new int[moves.length];

		for (short i = 0; i < moves.length; i++)
		{
			levels[i] = (moves[i] != 0) ? moves[i] : 0x7fffffff;
			heap_codes[i] = i;
		}

		off = 0;

		while (true)
		{
			if (levels[0] < levels[1])
			{
				min0 = 0;
				min1 = 1;
			}
			else
			{
				min0 = 1;
				min1 = 0;
			}

			for (int j = 2; j < moves.length; j++)
			{
				if (levels[j] < levels[min0])
				{
					min1 = min0;
					min0 = j;
				}
				else if (levels[j] < levels[min1])
				{
					min1 = j;
				}
			}

			if (levels[min1] == 0x7fffffff)
			{
				break;
			}

			levels[min0] += levels[min1];
			int a = heap_codes[min1];
			levels[min1] = 0x7fffffff;

			for (int i = 0; i < moves.length; i++)
			{
				if (heap_codes[i] == a)
				{
					heap_codes[i] = heap_codes[min0];
					dst[i]++;
				}
				else if (heap_codes[i] == heap_codes[min0])
				{
					dst[i]++;
				}
			}
		}

		off = 0;

		for (int k = 0; k < dst.length; k++)
		{
			if (dst[k] > sz)
			{
				off++;
			}
		}

		if (off == 0)
		{
			return;
		}

		short[] ofi = new short[off];
		off = 0;

		for (short i = 0; i < dst.length; i++)
		{
			if (dst[i] > sz)
			{
				ofi[off++] = i;
			}
		}

		int ch1 = 0;

		for (int i = 0; i < dst.length; i++)
		{
			if (dst[i] != 0)
			{
				ch1 = dst[ch1] > dst[i] ? i : ch1;
			}
		}

		for ( ;off != 0;)
		{
			int ch0 = ch1;

			for (int k = 0; k < dst.length; k++)
			{
				if (dst[k] < sz)
				{
					if (dst[ch0] < dst[k])
					{
						ch0 = k;
					}
				}
			}

			short f3 = 0;
			short f4 = 0;

			for (int k = 0; k < ofi.length; k++)
			{
				if (dst[ofi[k]] > dst[f3])
				{
					f3 = ofi[k];
				}
				else if (dst[ofi[k]] == dst[f3])
				{
					f4 = ofi[k];
				}
			}

			dst[ch0]++;
			dst[f3] = dst[ch0];
			dst[f4]--;
			off--;

			if (dst[f4] == sz)
			{
				off--;
			}
		}
	}

	public static final void buildTree(int[] codes, byte[] len, int[] value, short[] storage)
	{
		for (int bc = 0; bc < storage.length; bc++)
		{
			storage[bc] = 0;
		}

		short head = 1;
		short offset;

		for (short start_val = 0; start_val < codes.length; start_val++)
		{
			if (len[start_val] != 0)
			{
				offset = 0;

				for (short i = 0; i < len[start_val]; i++)
				{
					if (storage[offset * 2] == 0)
					{
						storage[offset * 2] = head++;
						storage[offset * 2 + 1] = head++;
					}

					offset = storage[offset * 2 + ((codes[start_val] >>> i) & 1)];
				}

				storage[offset * 2] = -1;
				storage[offset * 2 + 1] = (short) value[start_val];
			}
		}
	}

	public static final int decodeSymbol(long[] info, short[] storage) throws IOException
	{
		short offset = 0;

		while (storage[offset * 2] != -1)
		{
			offset = storage[(offset * 2) + (int) (info[0] & 1)];
			info[0] >>>= 1;
			info[1]--;

			if (offset == 0)
			{
				throw new IOException("5");
			}
		}

		return storage[offset * 2 + 1];
	}

	static public final void skipGzipHeader(InputStream src) throws IOException
	{
		if ((src.read() == 0x1f) && (src.read() == 0x8b) && (src.read() == 8))
		{
			int flg = src.read();
			src.skip(6);

			if ((flg & 0x04) == 4)
			{
				int l1 = src.read();
				int l2 = src.read();
				src.skip((l2 << 8) | l1);
			}

			if ((flg & 0x08) == 0x08)
			{
				while (src.read() != 0)
				{

				}
			}

			if ((flg & 0x10) == 0x10)
			{
				while (src.read() != 0)
				{

				}
			}

			if ((flg & 0x02) == 2)
			{
				src.skip(2);
			}
		}

		else
		{
			throw new IOException("0");
		}
	}

	final private static void initCrcTable(int[] crc)
	{
		int crc2;

		for (int n = 0; n < 256; n++)
		{
			crc2 = n;

			for (int k = 0; k < 8; k++)
			{
				if ((crc2 & 1) == 1)
				{
					crc2 = 0xedb88320 ^ (crc2 >>> 1);
				}
				else
				{
					crc2 = (crc2 >>> 1);
				}
			}

			crc[n] = crc2;
		}
	}

	final static public int crc32(int[] crc, int crc2, byte[] data, int off, int len)
	{
		if (crc[2] == 0)
		{
			initCrcTable(crc);
		}

		crc2 = 0xFFFFFFFF ^ crc2;

		for (int k = 0; k < len; k++)
		{
			crc2 = crc[(crc2 ^ data[k + off]) & 0xFF] ^ ((crc2 >>> 8));
		}

		crc2 = 0xFFFFFFFF ^ crc2;
		return crc2;
	}
}
