package unnamed;

class ListCommandHandler extends ImageWidget {
    private final ComposeScreen owner;

    ListCommandHandler(ComposeScreen owner) {
        this.owner = owner;
    }

    public boolean handleKey(int event) {
        if (ComposeScreen.chooserOf(this.owner).getRowsPanel()) {
            if (super.handleKey(event)) {
                return true;
            }
        }
        boolean focusChanged = false;
        if (event == 11) {
            int index = ((ImageWidget) getContainer()).getColumnOf(getIndex());
            ViewContainer view = (ImageWidget) getNextSibling();
            if (view != null) {
                view.requestFocus();
                focusChanged = true;
            } else {
                return false;
            }
            if (index > 0) {
                view.focusNext();
            }
        } else if (event == 10) {
            int index = ((ImageWidget) getContainer()).getColumnOf(getIndex());
            ViewContainer view = (ImageWidget) getPreviousSibling();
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
            ((ImageWidget) getContainer()).focusNext();
            focusChanged = true;
        } else if (event == 12) {
            ((ImageWidget) getContainer()).focusPrevious();
            focusChanged = true;
        } else {
            focusChanged = super.handleKey(event);
            return focusChanged;
        }
        return focusChanged;
    }
}
