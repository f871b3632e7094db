/*
 * Provides the soft-key bar docked at the bottom of the canvas. It holds up to three slot buttons
 * (left 0, middle 1, right 2) plus fixed ok/cancel commands. The ok/cancel pair shows only while
 * the bar is on screen as a pushed Lifecycle screen; the slot buttons show otherwise. Expanded
 * TreeItem slot buttons act as popup menus: getFocusedItem walks expanded items down to the
 * selected one, and the key and pointer handlers route to it. Keys 15, 16 and 14 stand for left,
 * right and select. Painting layers the bar, a pressed icon, a rotating animation and a centred
 * status text. Events 4404 to 4406 set the icon and pressed state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MessageDialog extends ImageWidget implements
        Lifecycle, Callback {

    /**
     * The left-hand command, laid out at the same position as slot 0; visibility decides which of
     * them shows.
     */
    private MenuCommand okButton;

    private MenuCommand cancelButton;

    /**
     * Three slots indexed 0 left, 1 middle, 2 right, where null means empty. The array is
     * allocated in initialize so the loops can index it without a null check.
     */
    private MenuCommand[] buttons;

    /**
     * The bar background image. Its height is one candidate for the bar height in applyLayout.
     */
    private Image background3;
    /**
     * Set by event 4404. Values 1 to 3 pick an icon in paintIcon; any other value draws none.
     */
    private int iconType;

    /**
     * Raised by event 4405 and cleared by 4406. The icon is painted only while it is true.
     */
    private boolean pressed;

    private EventSink listener;

    /**
     * 当前活动的子item, 例如在Tree或者List中当前选中的item
     */
    MenuCommand activeItem;

    /**
     * 最近一次pointer pressed时的的activeItem对象
     */
    MenuCommand lastActiveItem;

    /**
     * True when a pointer press picks the same focused item as the previous press.
     * onPointerReleased then skips replaying the tap.
     */
    boolean toggled;

    public MessageDialog(MenuCommand okCommnad, MenuCommand cancelCommand) {
        okButton = okCommnad;
        cancelButton = cancelCommand;
        initialize();
    }

    /**
     * The status text drawn centred by paintText and set through showText.
     */
    String text = "";

    boolean textVisible = true;

    private void initialize() {
        setBackground(0xffffff);
        setTextColor(0);
        // 设置上边界线的颜色, 绘制背景会在paintBackground处绘制

        setOutlineColor(0xa4a4a4);

        // With no layout manager, children keep the bounds that layoutButton gives them.
        setLayoutManager(null);
        if(okButton == null)
            okButton = new MenuCommand(-1, "确定");
        if(cancelButton == null)
            cancelButton = new MenuCommand(-2, "取消");
        // Ok and cancel are children from the start but hidden until onShow.
        addChild(okButton);
        addChild(cancelButton);
        okButton.setVisible(false);
        cancelButton.setVisible(false);

        if (buttons == null) {
            buttons = new MenuCommand[3];
        }
        background3 = ResourceManager.getInstance().getImage(
                ResourceManager.dialogBar);

    }

    /**
     * type must be 0, 1 or 2. Any button already in the slot is removed and unlinked first, so
     * each slot holds at most one child. A null item just empties the slot.
     */
    public void setButton(MenuCommand item, int type) {
        if (buttons == null) {
            buttons = new MenuCommand[3];
        }
        if (buttons[type] != null) {
            removeButton(type);
        }
        if (item == null) {
            return;
        }
        if (0 == type || // 左按钮
                2 == type || // 右按钮
                1 == type) { // 中间按钮
            buttons[type] = item;
            addChild(item);
            // The button points back to this bar as its focus owner; removal clears that link
            // again.
            item.focusOwner = this;
            invalidate2();
        }
    }

    /**
     * Detaches every slot button, clearing its focusOwner, so no button keeps a reference to this
     * bar.
     */
    public void clearButtons() {
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                removeChild(buttons[i]);
                buttons[i].focusOwner = null;
                buttons[i] = null;
            }
        }
    }

    public void removeButton(int type) {
        if (buttons == null) {
            return;
        }
        if ((0 == type || // 左按钮
                2 == type || // 右按钮
                1 == type) && // 中间按钮
                buttons[type] != null) {
            removeChild(buttons[type]);
            buttons[type].focusOwner = null;
            buttons[type] = null;
        }
    }

    public void setListener(EventSink listener) {
        this.listener = listener;
    }

    /**
     * Docks the bar at the canvas bottom. A non-zero offset size is used as-is. Otherwise the bar
     * is full width and as tall as the larger of 1.5 × font height and the image height; with no
     * image it is font height + 5. For example, font 20 and image 28 give 30, placed at
     * canvasHeight − 30.
     */
    public void applyLayout() {
        Size size = getOffset();
        int canvasWidth = BaseGameCanvas.screenWidth;
        int canvasHeight = BaseGameCanvas.screenHeight;
        if (size.width != 0 && size.height != 0) {
            setBounds(0, canvasHeight - size.height, size.width,
                    size.height);

        } else {
            if (background3 != null) {
                // 字体高度的1.5倍大于背景图片的高度,采用字体高度的1.5倍
                if (getFontHeight() * 3 / 2 > background3.getHeight()) {
                    setBounds(0, canvasHeight - getFontHeight() * 3
                            / 2, canvasWidth, getFontHeight() * 3 / 2);
                } else {
                    setBounds(0, canvasHeight
                            - background3.getHeight(), canvasWidth,
                            background3.getHeight());
                }

            } else {
                int height = getFontHeight() + 5;
                setBounds(0, canvasHeight - height, canvasWidth,
                        height);
            }
        }
        // Ok and cancel share the left and right positions with slots 0 and 2.
        layoutButton(okButton, 0);
        layoutButton(cancelButton, 2);
        for (int i = 0; i < buttons.length; i++) {
            layoutButton(buttons[i], i);
        }
    }

    /**
     * The width is the item's offset width + 4, or its image width when it has an image, and the
     * item takes the full bar height. The middle slot's x uses (width2 − width) >> 1, because
     * minus binds tighter than the shift. For example, a 240-pixel bar with a 60-pixel item puts
     * the middle at 90 and the right at 180.
     */
    private void layoutButton(MenuCommand item, int type) {
        if (item == null) {
            return;
        }
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        width = item.getOffset().width + 4;
        if (item.getImage() != null) {
            width = item.getImage().getWidth();
        }

        // 0: 左, 1: 中, 2: 右
        switch (type) {
        case 0:
            x = getX();
            y = getY();
            height = getHeight2();
            break;
        case 1:
            x = getX() + (getWidth2() - width >> 1);
            y = getY();
            height = getHeight2();
            break;
        case 2:
            x = getX() + getWidth2() - width;
            y = getY();
            height = getHeight2();
            break;
        }

        item.setBounds(x, y, width, height);
    }

    /**
     * Expanded TreeItem popups are drawn after the bar itself so that their lists overlay it.
     */
    protected void render(Graphics g) {
        super.render(g);
        for (int i = 0; i < buttons.length; i++) {
            MenuCommand item = buttons[i];
            if (item != null && item instanceof TreeItem) {
                if (((TreeItem) item).isExpanded()) {
                    ((TreeItem) item).childList.render(g);
                }
            }
        }
    }

    public void invalidate() {
        super.invalidate();
    }

    private void paintIcon(Graphics g) {
        if(pressed){
            Image icon=null;
            if(iconType==1){
                icon = ResourceManager.getInstance().getImage(
                ResourceManager.iconImage1);
            }else if(iconType==2){
                icon = ResourceManager.getInstance().getImage(
                ResourceManager.iconImage2);
            }else if(iconType==3){
                icon = ResourceManager.getInstance().getImage(
                ResourceManager.iconImage3);
            }

            if(icon !=null){
                // The icon is centred both ways within the bar bounds.
                g.drawImage(icon, getX()+getWidth2()/2-icon.getWidth()/2,getY()+(getHeight2()-icon.getHeight())/2, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

	/**
	 * Without an image, the bar is a flat fill with a one-pixel outline line along its top edge.
	 * Icon, animation and text are painted in that order, so the text ends up on top.
	 */
	protected void paintBackground(Graphics g) {
		if (background3 != null) {
			AddressUtil.drawImage(g, background3, getX(), getY(),
					getWidth2(), getHeight2(), 0x00becfdc);
		} else {
			g.setColor(getBackground());
			g.fillRect(getX(), getY(), getWidth2(), getHeight2());
			g.setColor(getOutlineColor());
			g.drawLine(getX(), getY(), getX() + getWidth2(), getY());
		}
		paintIcon(g);
		paintAnimation(g);
		paintText(g);
	}

    /**
     * The repeating task, read for its presence by start and stop; paintAnimation uses frameIndex
     * to choose the image.
     */
    ExpandAction animTask;

    String animText;

    Image frames[];

    int frameIndex = 0;

    private void paintAnimation(Graphics g) {
        int x = getX(), y = getY();
        int width = getWidth2(), height = getHeight2();
        if (frames == null || animText == null) {
            return;
        }

        // index picks the frame, and state counts full passes modulo 8 / frames.length to choose a
        // rotation. For example, with 2 frames and frameIndex 5, index is 1 and state is 2 % 4 =
        // 2, giving ROT180. States above 3, which only occur with one frame, keep trans 0
        // (TRANS_NONE).
        int index = frameIndex % frames.length, state = frameIndex
                / frames.length % (8 / frames.length);
        Image currentImage = frames[index];
        int trans = 0;
        switch (state) {
        case 0:
            trans = Sprite.TRANS_NONE;
            break;
        case 1:
            trans = Sprite.TRANS_ROT90;
            break;
        case 2:
            trans = Sprite.TRANS_ROT180;
            break;
        case 3:
            trans = Sprite.TRANS_ROT270;
            break;
        }

        // Centres the icon and text as one group, with x becoming the icon's centre. For example,
        // a 240-pixel bar, a 20-pixel frame and 80-pixel text give a group width of 105, so x =
        // 120 − 52 + 10 = 78 and the text starts at 93.
        int textWidth = frames[0].getWidth()
                + 5 // text--> padding +5 px
                + TextUtils.stringWidthCjk(getFont(), animText);
        x = x + (width >> 1) - textWidth / 2
                + frames[0].getWidth() / 2;
        y = y + (height >> 1);
        g.drawRegion(currentImage, 0, 0, currentImage.getWidth(),
                currentImage.getHeight(), trans, x, y, Graphics.VCENTER
                        | Graphics.HCENTER);

        g.setColor(0x7D7D7D);
        g.drawString(animText, x + frames[0].getWidth() / 2 + 5, y
                - (getFont().getHeight() >> 1), Graphics.LEFT
                | Graphics.TOP);
    }

    private void paintText(Graphics g) {
        if (!textVisible) {
            return;
        }
        g.setColor(0x7D7D7D);
        int x = getX() + (getWidth2() >> 1) - TextUtils.stringWidthCjk(getFont(), text)
                / 2;
        int y = getY() + (getHeight2() >> 1) - (getFont().getHeight() >> 1);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        // The check runs after the draw. Once the text is empty, later paints skip it until
        // showText turns it back on.
        if (text == null || text.length() == 0) {
            textVisible = false;
        }

    }

    /**
     * Key 15 selects the focused popup item, or else slot 0, by sending it 14. Key 16 closes this
     * screen while a popup is open, or else selects slot 2. Key 14 goes to the focused item, and
     * other keys go to it unchanged. The method returns true when nothing handled the key.
     */
    protected boolean handleKey(int keyCode) {

        // 15 对应左按钮, 16 对应右按钮
        MenuCommand item = getFocusedItem();
        if (keyCode == 15) {
            if (item != null) {
                activeItem = item;
                lastActiveItem = activeItem;
            } else if (buttons[0] != null) {
                activeItem = buttons[0];
                lastActiveItem = activeItem;
            }
            if (activeItem != null) {
                activeItem.handleKey(14);
            }
        } else if (keyCode == 16) {
            if (item != null) {
                // While a popup is open, the right key dismisses this pushed screen with argument
                // 1 instead of pressing slot 2.
                BaseGameCanvas.getInstance().popScreen(this, 1);
            } else if (buttons[2] != null) {
                activeItem = buttons[2];
                lastActiveItem = activeItem;
                activeItem.handleKey(14);
            }
        } else if (keyCode == 14) {
            if (item != null) {
                activeItem = item;
                lastActiveItem = activeItem;
                return activeItem.handleKey(keyCode);
            }
        } else {
            if (item != null) {
                return item.handleKey(keyCode);
            }
        }
        return true;
    }

    /**
     * Releases are mapped the same way as presses: root items and the left key receive 14.
     * activeItem is cleared so that each press gets a single release.
     */
    protected boolean handleKeyReleased(int keyCode) {
        boolean ret = false;
        if (activeItem != null) {
            if (activeItem.isRoot()) {
                ret = activeItem.handleKeyReleased(14);
            } else if (15 == keyCode) {
                ret = activeItem.handleKeyReleased(14);
            } else {
                ret = activeItem.handleKeyReleased(keyCode);
            }
        }
        activeItem = null;
        return ret;
    }

    /**
     * Inside the bar, taps on ok or cancel become left or right key presses. Outside it, a press
     * matters only while a popup is focused.
     */
    protected void onPointerPressed(int x, int y) {
        MenuCommand item = getFocusedItem();
        if (getBounds().contains(x, y)) {
            if (okButton.getBounds().contains(x, y)) {
                handleKey(15);
            } else if (cancelButton.getBounds().contains(x, y)) {
                handleKey(16);
            }
            return;
        }
        if (item == null) {
            return;
        }
        if (item.getBounds().contains(x, y)) {
            activeItem = item;
            lastActiveItem = activeItem;
            toggled = false;
        } else {
            MenuCommand parent = (MenuCommand) item.getParentMenu();

            // The press goes to the parent menu, which may change the selection, so focus is read
            // again afterwards.
            parent.onPointerPressed(x, y);

            item = getFocusedItem();

            // Hitting the item that was active before flips toggled, so the matching release does
            // not fire it again.
            if (lastActiveItem == item) {
                toggled = !toggled;
            } else {
                activeItem = item;
                lastActiveItem = activeItem;
                toggled = false;
            }
        }
    }

    protected void onPointerReleased(int x, int y) {
        if (getBounds().contains(x, y)) {
            if (okButton.getBounds().contains(x, y)) {
                handleKeyReleased(15);
            } else if (cancelButton.getBounds().contains(x, y)) {
                handleKeyReleased(16);
            }
            return;
        }
        // The release replays a full press and release on the active item, then clears it.
        if (activeItem != null && !toggled) {
            activeItem.onPointerPressed(x, y);
            activeItem.onPointerReleased(x, y);
            activeItem = null;
        }
    }

    public void onHide() {
        MenuCommand item = getFocusedItem();
        if (item == null) {
            return;
        }
        MenuCommand parent = item;
        // Collapses every ancestor menu of the focused item, so that the popup closes from the
        // leaf up to the root.
        while (parent.getParentMenu() != null) {
            parent.getParentMenu().setExpanded(false);
            parent = parent.getParentMenu();
        }
        // Swaps back to the slot buttons and hides ok/cancel, the reverse of onShow.
        for(int i = 0; i < buttons.length; i++) {
            if(buttons[i] != null) {
                buttons[i].setVisible(true);
            }
        }
        okButton.setVisible(false);
        cancelButton.setVisible(false);
        invalidate();
    }

    public void onShow() {
        for(int i=0; i<buttons.length; i++){
            if(buttons[i] !=null){
                buttons[i].setVisible(false);
            }
        }
        okButton.setVisible(true);
        cancelButton.setVisible(true);
    }

    /**
     * Expands the item before pushing this bar as a screen, so getFocusedItem finds it. A null
     * item does nothing.
     */
    public void activate(TreeItem item) {
        if (item != null) {
            item.setExpanded(true);
            BaseGameCanvas.getInstance().pushScreen(
                    (Lifecycle) this);
        }
    }

    public MenuCommand getFocusedItem() {
        int index = indexOfFocusedItem();
        if (index >= 0) {
            return resolveFocus((TreeItem) buttons[index]);
        } else {
            return null;
        }
    }

    /**
     * Returns the first slot, scanning 0 to 2, whose button is an expanded TreeItem, or −1 when
     * there is none.
     */
    private int indexOfFocusedItem() {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && buttons[i] instanceof TreeItem) {
                if (((TreeItem) buttons[i]).isExpanded()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Descends through expanded TreeItems by following getSelected. It returns the first selected
     * item that is not expanded, or the deepest expanded node when that node has no selection. For
     * example, an expanded root that selects a collapsed A returns A, and one with no selection
     * returns the root.
     */
    protected MenuCommand resolveFocus(TreeItem parent) {
        MenuCommand item = (MenuCommand) parent;
        while (item != null && item instanceof TreeItem) {
            if (((TreeItem) item).isExpanded()) {
                parent = (TreeItem) item;
                item = ((TreeItem) item).getSelected();
                if (item == null) {
                    return parent;
                }
            } else {
                break;
            }
        }
        return item;
    }

    public void onEvent(int eventId, Object object) {
        switch (eventId) {
        case 4404:
            // Non-Integer payloads leave iconType unchanged, but the bar still repaints.
            if(object!=null&&object instanceof Integer){
                iconType = ((Integer)object).intValue();
            }
            invalidate();
            break;
        case 4405:
            pressed = true;
            if (listener != null) {
                // Press and release events are passed on to the listener with the same id and
                // payload.
                listener.handleNotify(4405, object);
            }
            break;
        case 4406:
            pressed = false;
            if (listener != null) {
                listener.handleNotify(4406, object);
            }
            break;
        default:
            break;
        }
    }

    public MenuCommand getLeftCommand() {
        return null;
    }

    public MenuCommand getRightCommand() {
        return null;
    }

    /**
     * Marks this bar for relayout and repaint. TreeItem children are reset rather than just
     * invalidated.
     */
    public void invalidate2() {
        needsLayout = true;
        dirty = true;
        for (int i = 0; children != null && i < children.size(); i++) {
            Object obj = children.elementAt(i);
            if (obj instanceof TreeItem) {
                ((TreeItem) children.elementAt(i)).reset();
            } else {
                ((Widget) obj).invalidate();
            }
        }
    }

    public void showText(String cont) {
        textVisible = true;
        text = cont;
        invalidate();
        // Schedules a ClearTextListener after 5000 ms. Each call schedules its own listener.
        TaskScheduler.getInstance().scheduleRepeating(
                new ClearTextListener(this), 5000, -1);
    }

    public void startAnimation(String cont, Image[] fms, int inter) {
        // Stopping first nulls animTask, so every start creates a fresh ExpandAction and restarts
        // from frame 0.
        stopAnimation();
        frameIndex = 0;
        animText = cont;
        frames = fms;
        if (animTask == null) {
            animTask = new ExpandAction(this);
        }
        TaskScheduler.getInstance().scheduleRepeating(animTask, inter, 100);
    }

    public void stopAnimation() {
        if (animTask != null) {
            // Clearing frames and animText makes paintAnimation return early, and the repaint
            // removes the last frame.
            TaskScheduler.getInstance().cancel(animTask);
            animTask = null;
            frames = null;
            animText = null;
            invalidate();
        }
    }
}
