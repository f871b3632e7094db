/*
 * A menu entry that owns a child MenuScreen as its submenu, where expanding means making that
 * screen visible. Painting draws the entry, adds an arrow when a non-root entry has children, and
 * draws the open submenu on top. Keys and pointer presses open or close submenus, pass input to
 * the parent entry, or pop the menu screen. Event 9005 goes to the listener whenever a submenu is
 * about to open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TreeItem extends MenuCommand {

    protected MenuScreen childList;

    public TreeItem(int i, String string) {
        super();
        this.itemId = i;
        this.text = string;
        initColors();
    }

    protected void initColors() {
        setBackground(0xffffff);
        setTextColor(0);
        setFillColor(0xffffff);
        childList = new MenuScreen(this);
    }

    protected void render(Graphics graphics) {
        super.render(graphics);
        if (isExpanded()) {
            childList.render(graphics);
        }
    }

    protected void paintContent(Graphics graphics) {
        super.paintContent(graphics);
        if (!isRoot() && childList.getItemCount() > 0) {
            paintArrow(graphics);
        }
    }

    protected void paintArrow(Graphics graphics) {

        if (isFocused()) {
            graphics.setColor(getFillColor());
        } else if (!isEnabled()) {
            graphics.setColor(0x999999);
        } else {
            graphics.setColor(getTextColor());
        }

        // A right-pointing triangle one third of the item height, centred vertically and inset two
        // lengths from the right edge. Height 30 at x 0, y 100, width 120 gives points 100,110 and
        // 100,120 and 110,115.
        int arrowLength = getHeight2() / 3;
        int arrowY = getY() + ((getHeight2() - arrowLength) >> 1);
        int arrowX = getX() + getWidth2() - arrowLength * 2;
        graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + arrowLength, arrowX + arrowLength, arrowY + arrowLength / 2);

    }

    @Override
    public void invalidate() {
        dirty = true;
        // The null check covers calls made before initColors creates the list. A collapsed submenu
        // is left out of the repaint.
        if (childList != null && isExpanded()) {
            childList.invalidate();
        }
    }

    public void setExpanded(boolean visible) {
        childList.setVisible(visible);
        if (!visible) {
            BaseGameCanvas.getInstance().getBaseScreen().invalidate();
            BaseGameCanvas.getInstance().topScreen().invalidate();
        }
    }

    public void addChild(MenuCommand item) {
        childList.addItem(item);
        item.setParent(this);
    }

    public MenuCommand getChild(int id) {
        // The argument goes to the same getItem that findChildById calls with an index, so it is a
        // position, not an itemId.
        return (MenuCommand) childList.getItem(id);
    }

    public int getChildCount() {
        return childList.getItemCount();
    }

    public boolean isExpanded() {
        return childList.isVisible();
    }

    public MenuCommand getSelected() {
        return (MenuCommand) childList.getSelectedItem();
    }

    public void reset() {
        if (childList != null) {
            childList.invalidate2();
        }
    }

    public MenuCommand findChildById(int id) {
        int count = childList.getItemCount();
        for (int i = 0; i < count; i++) {
            MenuCommand menuItem = (MenuCommand) childList.getItem(i);
            if (menuItem.itemId == id) {
                return menuItem;
            }
        }
        return null;
    }

    protected boolean handleKey(int keyState) {
        // Key 12 pops the menu screen when the parent is the root, otherwise it collapses the
        // parent's submenu. Keys 13 and 14 open the submenu; 14 activates a root entry through its
        // focus owner and pops the screen for an entry without children. Other keys are handled by
        // the parent's child list.
        if (keyState == 12) {
            if (parentMenu != null) {
                if (parentMenu.isRoot()) {
                    BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
                } else {
                    parentMenu.setExpanded(false);
                }
            }
            return true;
        } else if (keyState == 13) {
            if (listener != null) {
                listener.onEvent(9005, this);
            }
            this.setExpanded(true);
            return true;
        } else if (keyState == 14) {
            if (childList.getItemCount() > 0) {
                if (listener != null) {
                    listener.onEvent(9005, this);
                }
                if (isRoot()) {
                    focusOwner.activate(this);
                } else {
                    setExpanded(true);
                }
            } else {
                BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
            }
            return true;
        }

        if (parentMenu != null) {
            return parentMenu.childList.handleKey(keyState);
        }

        return false;

    }

    @Override
    protected boolean handleKeyReleased(int keyCode) {
        // Releasing key 14 sends the entry's own itemId to the listener, so an item's action is
        // reported on release even after the press popped the screen.
        if (keyCode == 14) {
            if (getListener() != null) {
                getListener().onEvent(itemId, this);
            }
            return true;
        }
        return false;
    }

    /**
     * A press inside an open submenu goes to it, and a press on the entry toggles it. A press
     * elsewhere collapses this entry and passes to the parent, unwinding the chain until an entry
     * without a parent pops the screen.
     */
    protected void onPointerPressed(int x, int y) {
        if (isExpanded() && childList.getBounds().contains(x, y)) {
            childList.onPointerPressed(x, y);
        } else if (getBounds().contains(x, y)) {
            if (!isExpanded() && listener != null) {
                listener.onEvent(9005, this);
            }
            setExpanded(!isExpanded());
            if (childList.getItemCount() <= 0) {
                BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
            }
        } else if (parentMenu != null) {
            setExpanded(false);
            parentMenu.onPointerPressed(x, y);
        } else {
            BaseGameCanvas.getInstance().popScreen(getFocusOwner(), 1);
        }
    }
}
