/*
 * Singly linked entry pairing a fixed id with a short array and flags.
 */
package unnamed;

public final class NodeEntry {
    public final int id;
    public short[] data;
    public short flags;
    public NodeEntry next;

    public NodeEntry(int id, short[] data) {
        this.id = id;
        this.data = data;
    }
}
