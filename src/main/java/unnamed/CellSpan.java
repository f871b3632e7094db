/*
 * Holds a zeroed position, total and flag byte bound to one LayoutEngine.
 */
package unnamed;

class CellSpan {
    int position;
    int total;
    byte flags;
    private final LayoutEngine owner;

    public CellSpan(LayoutEngine owner) {
        this.owner = owner;
        position = 0;
        total = 0;
        flags = 0;
    }
}
