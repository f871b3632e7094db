/*
 * Keeps the selectable pieces of a laid-out rich-text node in list order and tracks a highlighted
 * run of them as an inclusive index range, with -1 at both ends meaning nothing is selected.
 * loadItems empties the list and reruns layout. findNextIndex, selectFirst and restoreSelection
 * pick a focusable piece whose bounds fit inside the owning RichTextView, and updateRange widens
 * that index to its whole group as isSameGroup decides. paint draws pieces inside the range as
 * selected, extractText turns a piece into a link target or joined text, and several queries are
 * forwarded to the owner view.
 */
package unnamed;

import java.util.Vector;

public class ItemSelector extends ContentNode {
    private RichTextView owner;
    /**
     * Piece last found under a point by findItemAt; hitTest accepts only this one.
     */
    private Selectable selected;
    /**
     * Inclusive end of the selected run; it is -1 together with startIndex when nothing is
     * selected.
     */
    private int endIndex;
    private int startIndex;
    private Vector items;
    /**
     * Lazily created list of LayoutState entries that map an index to the boolean given to
     * setFlag.
     */
    private Vector flags;
    /**
     * Reused by getSelectionBounds, so every caller receives the same object, and the next call
     * overwrites it.
     */
    private Bounds bounds2;
    private LayoutEngine renderer;
    /**
     * When true, loadItems keeps the current range instead of clearing it.
     */
    private boolean keepSelection;

    public ItemSelector(RichTextView view) {
        super((byte) 1, null);
        this.flags = null;
        this.selected = null;
        this.startIndex = -1;
        this.endIndex = -1;
        this.items = new Vector(64);
        this.bounds2 = new Bounds();
        this.renderer = new LayoutEngine();
        this.keepSelection = false;
        this.owner = view;
    }

    Vector getItems() {
        return this.items;
    }

    /**
     * Returns the first piece in list order that contains the point, or null. selected is cleared
     * before the scan, so a miss also forgets the previous hit, and that changes what a later
     * hitTest accepts.
     */
    Selectable findItemAt(int x, int y) {
        if (this.items == null) {
            return null;
        }
        int size = this.items.size();
        this.selected = null;
        for (int i = 0; i < size; i++) {
            Selectable obj = (Selectable) this.items.elementAt(i);
            if (obj.contains(x, y)) {
                this.selected = obj;
                break;
            }
        }
        return this.selected;
    }

    public void refreshItems() {
        if (this.items == null) {
            return;
        }
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Selectable item = (Selectable) this.items.elementAt(i);
            if (item != null) {
                item.select();
            }
        }
    }

    /**
     * Only y and height are set. They span from the first piece's top to the last piece's bottom,
     * which relies on list order running top to bottom. Example: first at y 10, last at y 50 with
     * height 12, gives y 10 and height 52.
     */
    public Bounds getBounds3() {
        if (this.items == null) {
            return null;
        }
        int size = this.items.size();
        if (size > 0) {
            Selectable first = (Selectable) this.items.elementAt(0);
            Selectable last = (Selectable) this.items.elementAt(size - 1);
            if (first == null || last == null) {
                return null;
            }
            Bounds result = new Bounds();
            result.y = first.getY();
            result.height = last.getY() + last.getHeight() - result.y;
            return result;
        }
        return null;
    }

    /**
     * The coordinates are not read and 0 is always returned. When no further visible focusable
     * piece exists, the range stays as it is.
     */
    public int selectNext(int x, int y) {
        int next = this.findNextIndex(true);
        if (next != -1) {
            this.updateRange(next);
        }
        return 0;
    }

    public int selectPrevious(int x, int y) {
        int prev = this.findNextIndex(false);
        if (prev != -1) {
            this.updateRange(prev);
        }
        return 0;
    }

    /**
     * Clearing the range first makes findNextIndex scan from the top. If nothing qualifies it
     * returns -1, and updateRange then leaves the range at -1.
     */
    public void selectFirst() {
        if (this.items == null) {
            return;
        }
        if (this.items.size() > 0) {
            this.startIndex = -1;
            this.endIndex = -1;
            int next = this.findNextIndex(true);
            this.updateRange(next);
        }
    }

    /**
     * Scans backwards from the last piece for a focusable piece whose bounds lie inside the owner
     * view and selects its group, so the lowest such piece in the list wins.
     */
    public void restoreSelection() {
        if (this.items == null) {
            return;
        }
        int size = this.items.size();
        int oldStart = this.startIndex;
        int oldEnd = this.endIndex;
        this.startIndex = -1;
        this.endIndex = -1;
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                Selectable item = (Selectable) this.items.elementAt(i);
                if (item != null) {
                    ContentNode node = item.getOwner();
                    if (node != null && (item.getType() == 2 || item.getType() == 3 || node.hasAnchor())) {
                        Bounds bounds = item.getBounds();
                        if (this.owner.containsRect(bounds)) {
                            this.endIndex = i;
                            this.updateRange(this.endIndex);
                            break;
                        }
                    }
                }
            }
            // When no such piece was found and there was no earlier start, the previous start and
            // end values are put back.
            if (this.endIndex == -1 && oldStart == -1) {
                this.startIndex = oldStart;
                this.endIndex = oldEnd;
            }
        }
    }

    /**
     * For a type 1 or 3 piece inside a link, returns the anchor's href and sets type_out to 1. For
     * a type 2 piece, returns the joined text of its run and sets type_out from
     * LayoutEngine.detectType. Otherwise returns null and leaves type_out untouched.
     */
    String extractText(Selectable item, TypedValue type_out) {
        if (item != null && this.items != null && type_out != null) {
            if (item.getType() == 1 || item.getType() == 3) {
                ContentNode node = item.getOwner();
                if (node != null) {
                    ContentNode anchor = node.findAnchor();
                    if (anchor != null) {
                        type_out.setValue(1);
                        return anchor.getAttribute("href");
                    }
                }
            }
            if (item.getType() != 2) {
                return null;
            }
            // A small state machine runs over the list: state 0 lasts until the first piece with
            // item's owner, state 1 covers that owner before item, and state 2 runs from item on.
            // In state 1 a non-type-2 piece clears what was collected, in state 2 it ends the
            // scan, and a change of owner in either state also ends it. Example, all with one
            // owner: [2 a, 1 b, 2 c, 2 item, 2 d, 1 e] collects a, clears at b, then collects c,
            // item and d and stops at e.
            Vector collected = new Vector(8);
            int state = 0;
            ContentNode itemOwner = item.getOwner();
            int size = this.items.size();
            for (int i = 0; i < size; i++) {
                Selectable current = (Selectable) this.items.elementAt(i);
                if (current != null) {
                    ContentNode currentOwner = current.getOwner();
                    if (state == 0 && currentOwner == itemOwner && itemOwner != null) {
                        state = 1;
                    }
                    if (current == item && state == 1) {
                        state = 2;
                    }
                    if ((state == 2 || state == 1) && currentOwner != itemOwner && itemOwner != null) {
                        break;
                    }
                    if ((state == 1 || state == 2) && current.getType() == 2) {
                        collected.addElement(current);
                    }
                    if (state == 1 && current.getType() != 2) {
                        collected.removeAllElements();
                    }
                    if (state == 2 && current.getType() != 2) {
                        break;
                    }
                }
            }
            StringBuffer buffer = new StringBuffer(64);
            size = collected.size();
            for (int i = 0; i < size; i++) {
                Selectable part = (Selectable) collected.elementAt(i);
                if (part != null) {
                    String partText = part.getText();
                    if (partText != null) {
                        buffer.append(partText);
                    }
                }
            }
            // With a null item owner the state never leaves 0, so nothing is collected and the
            // text is empty.
            String finalText = buffer.toString();
            int detectedType = LayoutEngine.detectType(finalText);
            type_out.setValue(detectedType);
            return finalText;
        }
        return null;
    }

    /**
     * Returns the union of the start and end pieces' bounds, or null when the range is empty or
     * out of bounds. Example: start (x 10, y 20, w 30, h 8) and end (5, 30, 40, 8) give x 5 and y
     * 20; the right edge is max(40, 45) = 45, so width 40, and the bottom is max(28, 38) = 38, so
     * height 18.
     */
    public Bounds getSelectionBounds() {
        if (this.items == null) {
            return null;
        }
        if (this.items.size() == 0) {
            return null;
        }
        if (this.startIndex < 0 || this.endIndex < this.startIndex || this.items.size() <= this.endIndex) {
            return null;
        }
        Selectable first = (Selectable) this.items.elementAt(this.startIndex);
        Selectable last = (Selectable) this.items.elementAt(this.endIndex);
        if (first == null || last == null) {
            return null;
        }
        Bounds bounds1 = first.getBounds();
        Bounds bounds2 = last.getBounds();
        this.bounds2.x = Math.min(bounds1.x, bounds2.x);
        this.bounds2.y = Math.min(bounds1.y, bounds2.y);
        int width2 = Math.max(bounds1.x + bounds1.width, bounds2.x + bounds2.width);
        int height2 = Math.max(bounds1.y + bounds1.height, bounds2.y + bounds2.height);
        this.bounds2.width = width2 - this.bounds2.x;
        this.bounds2.height = height2 - this.bounds2.y;
        return this.bounds2;
    }

    /**
     * Returns the start piece of a valid range only when the rectangle built here lies inside the
     * owner view, so a run scrolled out of view gives null.
     */
    public Selectable getSelectedItem() {
        if (this.startIndex >= 0 && this.endIndex >= this.startIndex && this.items.size() > this.endIndex) {
            if (this.startIndex > this.endIndex) {
                return null;
            }
            Selectable first = (Selectable) this.items.elementAt(this.startIndex);
            Selectable last = (Selectable) this.items.elementAt(this.endIndex);
            if (first == null || last == null) {
                return null;
            }
            Bounds bounds1 = first.getBounds();
            Bounds bounds2 = first.getBounds();
            int minX = Math.min(bounds2.x, bounds1.x);
            int maxX = Math.max(bounds2.x + bounds2.width, bounds1.x + bounds1.width);
            int minY = Math.min(bounds2.y, bounds1.y);
            int maxY = Math.max(bounds2.y + bounds2.height, bounds1.y + bounds1.height);
            Bounds unionBounds = new Bounds(minX, minY, maxX - minX, maxY - minY);
            if (this.owner.containsRect(unionBounds)) {
                return first;
            }
            return null;
        }
        return null;
    }

    /**
     * Among the pieces hit by the point, it accepts only the one equal to selected, so findItemAt
     * must have found it first. updateRange then selects that piece's group, or clears the range
     * through -1 when nothing matched.
     */
    Selectable hitTest(int x, int y) {
        if (this.items == null) {
            return null;
        }
        int size = this.items.size();
        Selectable candidate = null;
        int candidateIndex = -1;
        for (int i = 0; i < size; i++) {
            Selectable item = (Selectable) this.items.elementAt(i);
            if (item.hits(x, y)) {
                if (this.selected == item) {
                    candidate = this.selected;
                    candidateIndex = i;
                }
            }
        }
        this.updateRange(candidateIndex);
        if (this.owner != null) {
            this.owner.requestRepaint();
        }
        return candidate;
    }

    /**
     * Paints the base node and then every piece, flagging as selected those whose index lies
     * inside a valid range. Returns true when the base or any piece reported painting.
     */
    public boolean paint(Object context, Bounds clip) {
        boolean painted = super.paint(context, clip);
        if (this.items == null) {
            return painted;
        }
        boolean hasSelection = false;
        if (this.startIndex >= 0 && this.endIndex >= this.startIndex && this.items.size() > this.endIndex) {
            hasSelection = true;
        }
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Selectable item = (Selectable) this.items.elementAt(i);
            boolean selected;
            if (hasSelection) {
                selected = this.startIndex <= i && i <= this.endIndex;
                if (item.paint(context, clip, selected)) {
                    painted = true;
                }
            } else if (item.paint(context, clip, false)) {
                painted = true;
            }
        }
        return painted;
    }

    Selectable getItemAt(int index) {
        if (this.items == null || index < 0) {
            return null;
        }
        int size = this.items.size();
        Selectable item = null;
        if (index < size) {
            item = (Selectable) this.items.elementAt(index);
        }
        return item;
    }

    /**
     * Unless keepSelection is set, the range is cleared because its indexes belong to the previous
     * list. The list is emptied before super.layout so the pass starts from nothing, and row
     * heights are then normalized with this selector's own renderer.
     */
    void loadItems(ItemState st, LayoutEngine engine) {
        if (!this.keepSelection) {
            this.startIndex = -1;
            this.endIndex = -1;
        }
        if (this.items != null) {
            this.items.removeAllElements();
        }
        super.layout(st, this.renderer);
        this.renderer.normalizeRowHeights(this);
    }

    /**
     * Turns an index into a selected run and always requests a repaint first. A negative or
     * too-large index, or a piece with no owner node, clears the range. A type 3 piece is selected
     * alone. A type 2 piece, or one under an anchor, is widened both ways while neighbours pass
     * isSameGroup, and any other piece clears the range. Example: if pieces 4 to 7 are type 2 with
     * one style and 3 and 8 are not in that group, index 5 gives start 4 and end 7.
     */
    void updateRange(int index) {
        if (this.owner != null) {
            this.owner.requestRepaint();
        }
        if (this.items != null && index >= 0) {
            int size = this.items.size();
            if (index >= size) {
                this.startIndex = -1;
                this.endIndex = -1;
                return;
            }
            ContentNode node = null;
            Selectable item = (Selectable) this.items.elementAt(index);
            node = item.getOwner();
            if (node == null) {
                this.startIndex = -1;
                this.endIndex = -1;
                return;
            }
            byte type = item.getType();
            if (type == 3) {
                this.startIndex = index;
                this.endIndex = index;
                return;
            }
            if (type == 2 || node.hasAnchor()) {
                int end = index;
                // isSameGroup returns true for a null neighbour, so null entries do not stop the
                // widening.
                for (int i = index; i >= 0; i--) {
                    Selectable current = (Selectable) this.items.elementAt(i);
                    if (!this.isSameGroup(current, item)) {
                        break;
                    }
                    end = i;
                }
                int tmp = index;
                for (int i = index; i < size; i++) {
                    Selectable current = (Selectable) this.items.elementAt(i);
                    if (!this.isSameGroup(current, item)) {
                        break;
                    }
                    tmp = i;
                }
                this.startIndex = end;
                this.endIndex = tmp;
            } else {
                this.startIndex = -1;
                this.endIndex = -1;
            }
        } else {
            this.startIndex = -1;
            this.endIndex = -1;
        }
    }

    /**
     * Null or identical pieces count as one group. Two type 2 pieces group when isSameStyle
     * agrees, and two type 1 pieces when their owners share a tree. Every other pairing, including
     * a type 3 piece against any other piece, is treated as different.
     */
    boolean isSameGroup(Selectable a, Selectable b) {
        if (a == null || b == null) {
            return true;
        }
        if (a == b) {
            return true;
        }
        ContentNode ownerA = a.getOwner();
        ContentNode ownerB = b.getOwner();
        byte typeA = a.getType();
        byte typeB = b.getType();
        if (typeA == 2 && 2 == typeB) {
            return a.isSameStyle(b);
        }
        if (typeA == 1 && typeB == 1) {
            if (ownerA != null) {
                return ownerA.isInSameTree(ownerB);
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the index of the next focusable piece whose bounds lie inside the owner view, or -1.
     * A focusable piece has an owner node and is type 2 or 3 or sits under an anchor. With a valid
     * range the scan goes forward from endIndex or backward from startIndex and skips pieces
     * grouped with that end piece, so the current run is stepped over.
     */
    int findNextIndex(boolean forward) {
        if (this.items == null || this.items.size() == 0) {
            return -1;
        }
        if (this.owner == null) {
            return -1;
        }
        if (this.startIndex >= 0 && this.endIndex < this.items.size() && this.endIndex >= 0 && this.startIndex <= this.endIndex) {
            int size = this.items.size();
            if (forward) {
                int index = this.endIndex;
                Selectable start = (Selectable) this.items.elementAt(index);
                int i = index;
                while (i < size) {
                    Selectable current = (Selectable) this.items.elementAt(i);
                    if (current != null) {
                        ContentNode node = current.getOwner();
                        if (node != null && (current.getType() == 2 || current.getType() == 3 || node.hasAnchor())) {
                            if (!this.isSameGroup(current, start)) {
                                Bounds bounds = null;
                                bounds = current.getBounds();
                                if (this.owner.containsRect(bounds)) {
                                    return i;
                                }
                            }
                        }
                    }
                    i++;
                }
            } else {
                int index = this.startIndex;
                Selectable start = (Selectable) this.items.elementAt(index);
                int i = index;
                while (i >= 0) {
                    Selectable current = (Selectable) this.items.elementAt(i);
                    if (current != null) {
                        ContentNode node = current.getOwner();
                        if (node != null && !this.isSameGroup(current, start) && (current.getType() == 2 || current.getType() == 3 || node.hasAnchor())) {
                            Bounds bounds = null;
                            bounds = current.getBounds();
                            if (this.owner.containsRect(bounds)) {
                                return i;
                            }
                        }
                    }
                    i--;
                }
            }
            return -1;
        }
        // Without a valid range the direction is ignored and the scan starts at index 0.
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Selectable current = (Selectable) this.items.elementAt(i);
            if (current != null) {
                ContentNode node = current.getOwner();
                // Because && binds tighter than ||, a type 2 or 3 piece qualifies here even when
                // it has no owner node.
                if (node != null && node.hasAnchor() || current.getType() == 2 || current.getType() == 3) {
                    Bounds bounds = null;
                    bounds = current.getBounds();
                    if (this.owner.containsRect(bounds)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    boolean hasField(String name) {
        if (this.owner != null) {
            return this.owner.hasCachedValue(name);
        }
        return false;
    }

    public Object getAttribute(String name, boolean resolve) {
        if (this.owner != null) {
            return this.owner.resolveObject(name, resolve);
        }
        return null;
    }

    /**
     * Width and height are zeroed first, so with no owner the caller gets 0 by 0 and false.
     */
    public boolean fillBounds(String name, Bounds size_out, boolean resolve) {
        boolean result = false;
        size_out.height = 0;
        size_out.width = 0;
        if (this.owner != null) {
            result = this.owner.measureRect(name, size_out, resolve);
        }
        return result;
    }

    public boolean canScroll() {
        if (this.owner != null) {
            return this.owner.getEnabled();
        }
        return false;
    }

    /**
     * Updates the entry for this index when one exists and otherwise appends one, so each index
     * has at most one entry. Lookups are linear.
     */
    void setFlag(boolean value, int index) {
        if (this.flags == null) {
            this.flags = new Vector(4);
        }
        if (this.flags == null) {
            return;
        }
        int size = this.flags.size();
        for (int i = 0; i < size; i++) {
            LayoutState state = (LayoutState) this.flags.elementAt(i);
            if (state != null && state.index == index) {
                state.selected = value;
                return;
            }
        }
        LayoutState newState = new LayoutState();
        if (newState != null) {
            newState.index = index;
            newState.selected = value;
            this.flags.addElement(newState);
        }
    }

    boolean getFlag(int index) {
        if (this.flags == null) {
            return false;
        }
        int size = this.flags.size();
        for (int i = 0; i < size; i++) {
            LayoutState state = (LayoutState) this.flags.elementAt(i);
            if (state != null && state.index == index) {
                return state.selected;
            }
        }
        return false;
    }

    RichTextView getOwner() {
        return this.owner;
    }

    void setKeepSelection(boolean keep) {
        this.keepSelection = keep;
    }
}
