/*
 * Maps int ids to growing lists of short values using chained hash buckets. put hashes the id to a
 * bucket and appends the value to that id's node, or adds a new node at the end of the chain; it
 * first grows the table when the load exceeds the factor. getEntry uses the same hashing to return
 * the node, and clear empties every bucket.
 */
package unnamed;

public class IntMultiMap
{
	private NodeEntry[] buckets;

	private final int loadFactor;

	/**
	 * Counts distinct ids, not stored values.
	 */
	private int size;

	private final boolean powerOfTwo;

	public IntMultiMap(int maxSize)
	{
		this(maxSize, 75);
	}

	public IntMultiMap(int maxSize, int factor)
	{
		// Capacity is maxSize scaled by the factor in percent and is not rounded; masking is used
		// only if it already is a power of two. E.g. 12 at 75 gives 16 (masked), and 10 at 75
		// gives 13 (modulo).
		int capacity = maxSize * 100 / factor;
		boolean pow2 = true;
		int cap = 1;
		while (capacity > cap) {

			cap <<= 1;
		}

		pow2 = cap == capacity;

		this.powerOfTwo = pow2;
		this.buckets = new NodeEntry[capacity];
		this.loadFactor = factor;
	}

	public boolean put(int id, short index)
	{
		// 检查散列荷载是否过量了
		if (this.size * 100 / this.buckets.length > this.loadFactor) {

			this.rehash();
		}

		// 寻找散列槽
		int slice;
		if (this.powerOfTwo) {

			// Clearing the sign bit keeps the slot non-negative for negative ids.
			slice = id & 0x7FFFFFFF & (this.buckets.length - 1);
		}
		else {

			slice = (id & 0x7FFFFFFF) % this.buckets.length;
		}

		// 寻找到散列槽
		NodeEntry bucket = this.buckets[slice];
		if (bucket == null) {

			bucket = new NodeEntry(id, new short[3]);
			bucket.data[0] = index;
			bucket.flags++;

			this.buckets[slice] = bucket;
			this.size++;
			return true;
		}

		// 最后一个元素
		NodeEntry last = bucket;

		// 遍历映射
		do {

			// 已经存在
			if (bucket.id == id)
			{
				// flags is the number of values held; the array doubles once flags reaches its
				// length, e.g. length 3 grows to 6 when the third value arrives.
				bucket.flags++;

				// 扩大空间
				if (bucket.flags == bucket.data.length)
				{
					short[] data = new short[bucket.data.length * 2];
					System.arraycopy(bucket.data, 0, data, 0, bucket.data.length);
					bucket.data = data;
				}

				bucket.data[bucket.flags - 1] = index;
				return true;
			}

			// 移动位置
			last = bucket;
			bucket = bucket.next;
		}
		while (bucket != null);

		// 在最后一个节点处创建实体..
		bucket = new NodeEntry(id, new short[3]);
		bucket.data[0] = index;
		bucket.flags++;
		this.size++;

		last.next = bucket;
		return true;
	}

	public NodeEntry getEntry(int id)
	{
		// 寻找散列槽
		int slice;
		if (this.powerOfTwo) {

			slice = id & 0x7FFFFFFF & (this.buckets.length - 1);
		}
		else {

			slice = (id & 0x7FFFFFFF) % this.buckets.length;
		}

		// 不存在该入口
		NodeEntry bucket = this.buckets[slice];
		if (bucket == null) {

			return null;
		}

		// 寻找目标节点
		do {

			if (bucket.id == id) {

				return bucket;
			}

			bucket = bucket.next;
		}
		while (bucket != null);

		return null;
	}

	public void clear()
	{
		for (int i = 0; i < this.buckets.length; i++) {

			this.buckets[i] = null;
		}

		this.size = 0;
	}

	private void rehash()
	{
		// 重新计算长度
		int length;
		if (this.powerOfTwo) {

			// Power-of-two tables double so that masking stays valid; others grow to 2n-1.
			length = this.buckets.length << 1;
		}
		else {

			length = (this.buckets.length << 1) - 1;
		}

		// 重新装配
		NodeEntry[] data = new NodeEntry[length];
		for (int i = 0; i < this.buckets.length; i++)
		{
			NodeEntry bucket = this.buckets[i];
			while (bucket != null)
			{
				// 寻找散列槽
				int slice;
				if (this.powerOfTwo) {

					slice = bucket.id & 0x7FFFFFFF & (length - 1);
				}
				else {

					slice = (bucket.id & 0x7FFFFFFF) % length;
				}

				// 装配
				NodeEntry entry = data[slice];
				if (entry == null) {

					data[slice] = bucket;
				}
				else
				{
					while (entry.next != null) {

						entry = entry.next;
					}

					entry.next = bucket;
				}

				// 移动节点
				NodeEntry moved = bucket;
				// next is read before being cleared, because each moved node is appended at the
				// tail of its new chain and must end it.
				bucket = bucket.next;
				moved.next = null;
			}
		}

		this.buckets = data;
	}
}
