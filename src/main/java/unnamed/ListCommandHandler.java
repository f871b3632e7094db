/*
 * Moves focus through rows of fields, each row an ImageWidget. Events 10 and 11 jump to the next
 * or previous focusable row, and 13 and 12 step forward or backward inside the focused row. Any
 * other event goes to ImageWidget. When the owner's chooser reports display text, ImageWidget gets
 * the first chance at every event.
 */
package unnamed;

class ListCommandHandler extends ImageWidget {
    private final ComposeScreen owner;

    ListCommandHandler(ComposeScreen owner) {
        this.owner = owner;
    }

    public boolean handleKey(int event) {
        if (ComposeScreen.fromChooserOf(this.owner).getDisplayText()) {
            if (super.handleKey(event)) {
                return true;
            }
        }
        boolean focusChanged = false;
        if (event == 11) {
            // Column of the focused field in the current row, read before focus leaves it.
            int index = ((ImageWidget) getFocused()).getColumnOf(getIndex());
            ViewContainer view = (ImageWidget) findPreviousFocus();
            if (view != null) {
                view.requestFocus();
                focusChanged = true;
            } else {
                return false;
            }
            // Any column past the first triggers exactly one focusNext on the new row; column 0
            // keeps the new row's own focus.
            if (index > 0) {
                view.focusNext();
            }
        } else if (event == 10) {
            int index = ((ImageWidget) getFocused()).getColumnOf(getIndex());
            ViewContainer view = (ImageWidget) findNextFocus();
            if (view != null) {
                view.requestFocus();
                focusChanged = true;
            } else {
                return false;
            }
            if (index > 0) {
                view.focusNext();
            }
        } else if (event == 13) {
            ((ImageWidget) getFocused()).focusNext();
            focusChanged = true;
        } else if (event == 12) {
            ((ImageWidget) getFocused()).focusPrevious();
            focusChanged = true;
        } else {
            focusChanged = super.handleKey(event);
            return focusChanged;
        }
        return focusChanged;
    }

    /** Index of the focused field inside the focused row. */
    private int getIndex() {
        ViewContainer row = (ViewContainer) getFocused();
        return row.indexOfChild(row.getFocused());
    }
}
