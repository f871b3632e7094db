/*
 * Growable array of booleans, one per item of the owning ItemList. Here size counts live entries
 * while bits may be longer. Insert and remove shift later positions so they stay aligned with item
 * indices.
 */
package unnamed;

public class BooleanList {
    boolean[] bits;
    int size;
    private final ItemList owner;

    public BooleanList(ItemList owner, int capacity) {
        this.owner = owner;
        bits = new boolean[capacity];
        // Starts full: every one of the capacity entries exists and is false.
        size = capacity;
    }

    /**
     * Only in owner selection mode 1, returns set positions in ascending order, e.g. [false, true,
     * false, true] gives {1, 3}; other modes return null.
     */
    public int[] getSetIndices() {
        if (this.owner.getSelectionMode() == 1) {
            int[] res = new int[size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (this.bits[i]) {
                    res[count] = i;
                    count++;
                }
            }
            if (count == 0) {
                return new int[0];
            }
            int[] realRes = new int[count];
            System.arraycopy(res, 0, realRes, 0, count);
            return realRes;
        }
        return null;
    }

    public boolean get(int index) {
        if (index < 0 || index >= bits.length) {
            throw new IndexOutOfBoundsException();
        }
        return bits[index];
    }

    public void set(int index, boolean value) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        bits[index] = value;
    }

    protected void add(boolean state) {
        insert(size, state);
    }

    protected void insert(int index, boolean state) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException();
        }

        // A full array grows by 32 slots, e.g. length 4 becomes 36.
        if (size >= bits.length) {
            boolean[] newBits = new boolean[size + 32];
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            bits = newBits;
        }

        if (size > 0) {
            // Copies from the end down to index so no value is overwritten before it moves.
            for (int i = size - 1; i >= index; i--) {
                bits[i + 1] = bits[i];
            }
        }

        bits[index] = state;
        size++;
    }

    protected void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        if (size > 0) {
            for (int i = index; i < size - 1; i++) {
                bits[i] = bits[i + 1];
            }
            size--;
        }
    }

    /**
     * Only resets size; old values stay in the array until insert overwrites them.
     */
    protected void clear() {
        size = 0;
    }

}
