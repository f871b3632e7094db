/*
 * Draws a tree whose node data is a MessageType, a MailItem account, or a String group header,
 * each shown as an icon and label. Every row has one shared height computed in measureItem. An
 * expanded node spans its own row plus its children, counted at the first child's height.
 * findNodeAt and getItemBounds convert between pixel offsets and nodes with those heights, and the
 * scroll methods turn a pixel delta into whole-row moves plus a remainder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MailListView extends TreeView implements ItemPainter {
    int itemHeight;
    StringBuffer textBuffer = new StringBuffer();

    public MailListView() {
        setRenderer(this);
        itemHeight = -1;
    }

    /**
     * Null gives 0, and a leaf, collapsed or childless node gives one row. Otherwise the height is
     * the node's row plus n child rows, e.g. 3 children at 24 pixels give 96. Grandchildren are
     * not measured.
     */
    protected int measureNodeHeight(TreeNode target) {
        if (target != null) {
            if ((target.isLeaf()) || (!target.isExpanded())
                    || (target.getChildCount() <= 0)) {
                return measureItem(target, this);
            }
            return measureItem(target.getChild(0), this)
                    * target.getChildCount() + measureItem(target, this);
        }
        return 0;
    }

    public int measureItem(TreeNode target, TreeView select) {
        // Height is the larger of the selection bar image height and 1.5 font heights, e.g. font
        // 16 with image 20 gives 24, image 30 gives 30. The result is cached once for all nodes.
        if (itemHeight <= 0) {
            int h = ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BAR).getHeight();
            if (h < (3 * getFontHeight()) / 2) {
                itemHeight = (3 * getFontHeight()) / 2;
            } else {
                itemHeight = h;
            }
        }
        return itemHeight;
    }

    /**
     * A value of zero or less makes measureItem recompute on its next call.
     */
    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public void paintItem(Graphics graphics, TreeView select, TreeNode target,
            boolean isSelected, int i, int j, int k, int l1) {
        // Here i and j are the row's left and top, k its width and l1 its height; i2 keeps the
        // original left because i is shifted for indentation.
        int i2 = i;
        graphics.setFont(select.getFont());
        Object obj = null;
        if ((obj = target.getData()) == null)
            return;

        // The bar is painted before any icon lookup, so it remains even when a missing icon ends
        // painting early, before the separators.
        if (isSelected) {
            AddressUtil.drawImage(graphics, ResourceManager.getInstance().getImage(ResourceManager.IMG_SELECTION_BAR), i,
                    j, k, l1, 0x315883);
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(select.getTextColor());
        }
        if (obj instanceof MessageType) {
            int textXPos = 0;
            i += 25;
            MessageType mt = (MessageType) obj;

            int iconId;
            switch (mt.type) {
            case 8:
                iconId = ResourceManager.ICON_ITEM_TYPE_8;
                break;
            case 9:
                iconId = ResourceManager.ICON_ITEM_TYPE_9;
                break;
            case 10:
                iconId = ResourceManager.ICON_ITEM_TYPE_10;
                break;
            default:
                iconId = ResourceManager.ICON_ITEM_DEFAULT;
                break;
            }
            Image img = ResourceManager.getInstance().getImage(iconId);
            if (img == null)
                return;
            graphics.drawImage(img, i, j + ((l1 - img.getHeight()) >> 1),
                    Graphics.LEFT | Graphics.TOP);
            textXPos = i + img.getWidth() + 5;
            textBuffer.setLength(0);
            textBuffer.append(mt.label);
            textBuffer.append(" ");
            textBuffer.append("(");
            textBuffer.append(mt.index);
            textBuffer.append(")");
            graphics.drawString(textBuffer.toString(), textXPos, j
                    + ((l1 - getFontHeight()) >> 1), Graphics.LEFT
                    | Graphics.TOP);
        } else if (obj instanceof MailItem) {
            int textXPos = 0;
            i += 25;
            MailItem mi = (MailItem) obj;
            int iconId = ResourceManager.ICON_ITEM_DEFAULT;
            // The store's active account wins, then an inbox-state item; any other state, such as
            // an authentication failure, gets the error icon.
            if (mi.getKey() == com.netease.rpmms.SettingsStore.activeStore.getKey())
                iconId = ResourceManager.ICON_ACCOUNT_ACTIVE;
            else if (mi.isInbox())
                iconId = ResourceManager.ICON_ACCOUNT_NORMAL;
            else
                iconId = ResourceManager.ICON_ACCOUNT_ERROR;
            Image img = null;
            img = ResourceManager.getInstance().getImage(iconId);
            if (img == null)
                return;
            graphics.drawImage(img, i, j + ((l1 - img.getHeight()) >> 1),
                    Graphics.LEFT | Graphics.TOP);
            textXPos = i + img.getWidth() + 5;
            String text = mi.displayName;
            // fullName replaces an empty or null displayName; the text is then truncated to the
            // width left after the icon and a 30-pixel margin.
            if (mi.displayName == null || mi.displayName.length() == 0)
                text = mi.fullName;
            text = TextUtils.truncateWithEllipsis(text, i2 + k - i - img.getWidth() - 30,
                    graphics.getFont());
            textBuffer.setLength(0);
            textBuffer.append(text);
            textBuffer.append(" ");
            textBuffer.append("(");
            textBuffer.append(mi.unreadCount);
            textBuffer.append(")");
            graphics.drawString(textBuffer.toString(), textXPos, j
                    + ((l1 - getFontHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
        } else {
            i += 5;
            String accountName = (String) obj;
            boolean expanded = target.isExpanded();
            Image icon = null;
            Image arrow = null;
            // The string from SettingsStore.getString(179) gets its own icon; the arrow shows
            // expanded or collapsed.
            if (accountName
                    .equals(com.netease.rpmms.SettingsStore.getString(179))) {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_GROUP_SPECIAL);
            } else {
                icon = ResourceManager.getInstance().getImage(ResourceManager.ICON_GROUP);
            }
            if (expanded) {
                arrow = ResourceManager.getInstance().getImage(ResourceManager.ICON_EXPANDED);
            } else {
                arrow = ResourceManager.getInstance().getImage(ResourceManager.ICON_COLLAPSED);
            }
            graphics.drawImage(icon, i, j + ((l1 - icon.getHeight()) >> 1),
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString(accountName, i + icon.getWidth() + 5, j
                    + ((l1 - getFontHeight()) >> 1), Graphics.LEFT
                    | Graphics.TOP);
            graphics.drawImage(arrow, k - 30, j + 3
                    + ((l1 - icon.getHeight()) >> 1), Graphics.LEFT
                    | Graphics.TOP);
        }
        graphics.setColor(0xc0c0c0);
        if (!target.isRoot()) {
            graphics.drawLine(i2, j, i2 + k, j);
        }
        graphics.drawLine(i2, j + l1, i2 + k, j + l1);
    }

    /**
     * Accumulates child heights from rect.y. Both ends are inclusive, so an offset on a border
     * matches the upper row. An expanded child whose header misses the offset narrows rect, in
     * place, to its body and recurses. The result is null when no child contains the offset.
     */
    protected TreeNode findNodeAt(int index, int offset, Bounds rect, TreeNode target) {
        int c = target.getChildCount();
        int y = rect.y;
        for (int i = 0; i < c; i++) {
            TreeNode child = target.getChild(i);
            if (child.isExpanded()) {
                int t = measureNodeHeight(child);
                if (offset >= y && offset <= y + t) {
                    int r = measureItem(child, this);
                    if (offset >= y && offset <= y + r) {
                        return child;
                    } else {
                        rect.y = y + r;
                        rect.height = t - r;
                        return findNodeAt(index, offset, rect, child);
                    }
                }
                y += t;
            } else {
                int t = measureItem(child, this);
                if (offset >= y && offset <= y + t) {
                    return child;
                }
                y += t;
            }
        }
        return null;
    }

    /**
     * Null gives a one-row box at the view top; otherwise the top is summed while walking from the
     * node up to the root.
     */
    public Bounds getItemBounds(TreeNode target) {
        if (target == null) {
            return new Bounds(getX(), getY(), getWidth2(), measureItem(null,
                    this));
        }
        int k = getY();
        int l = k;
        if (target != null) {
            TreeNode rootNode = target;
            for (TreeNode parent; (target != null) && (target.getParent() != null); target = parent) {
                parent = target.getParent();
                int index = parent.findChildIndex(target);
                // A deep leaf sits index rows below its parent's header, and other nodes add their
                // earlier siblings' full heights. With 24-pixel rows, leaf 2 under group 1 after a
                // collapsed group 0 gives 2*24+24, then 24 more, so 96.
                if ((target.isLeaf()) && (target.getDepth() > 1)) {
                    k = l + index * measureItem(target, this)
                            + measureItem(parent, this);
                } else {
                    for (int i1 = 0; i1 < index; i1++) {
                        TreeNode childNode = parent.getChild(i1);
                        k += measureNodeHeight(childNode);
                    }

                }
                l = k;
            }

            // The loop reused target as its cursor, so the original node is restored for its row
            // height.
            target = rootNode;
        }
        return new Bounds(getX(), k, getWidth2(), measureItem(target, this));
    }

    public Bounds getFocusBounds() {
        TreeNode node = getFocusedNode();
        return getItemBounds(node);
    }

    /**
     * Bounds of the node after the focused one, or null when there is none or nothing is focused.
     */
    public Bounds getHeadBounds() {
        TreeNode node = getFocusedNode();
        TreeNode nextNode = null;
        if (node != null) {
            nextNode = node.getNextNode();
        }
        if (nextNode == null) {
            return null;
        } else {
            return getItemBounds(nextNode);
        }
    }

    public Bounds getTailBounds() {
        TreeNode node = getFocusedNode();
        TreeNode nextNode = null;
        if (node != null) {
            nextNode = node.getPreviousNode();
        }
        if (nextNode == null) {
            return null;
        } else {
            return getItemBounds(nextNode);
        }
    }

    /**
     * itemHeight must already be positive, so measureItem must have run. A delta under one row
     * calls scrollToEnd(0) and returns 0. With 24-pixel rows and d 50, s is 2 and r is 2: when y
     * is at least 72 it moves 3 rows and returns -22, otherwise it moves 2 and returns 2.
     */
    public int scrollDeltaAt(int d, int y) {
        int s = d / itemHeight;
        if (d == 0 || s == 0) {
            scrollToEnd(0);
            return 0;
        } else {
            int r = d % itemHeight;
            if (r != 0 && y >= (s + 1) * itemHeight) {
                moveBy(s + 1);
                return r - itemHeight;
            } else {
                moveBy(s);
                return r;
            }
        }
    }

    /**
     * Same arithmetic as scrollDeltaAt, but it moves by negative steps and calls onRefresh(0) for
     * deltas under one row.
     */
    public int scrollDelta(int d, int y) {
        int s = d / itemHeight;
        if (d == 0 || s == 0) {
            onRefresh(0);
            return 0;
        } else {
            int r = d % itemHeight;
            if (r != 0 && y >= (s + 1) * itemHeight) {
                moveBy(-s - 1);
                return r - itemHeight;
            } else {
                moveBy(-s);
                return r;
            }
        }
    }
}
