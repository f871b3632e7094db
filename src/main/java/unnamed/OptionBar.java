/*
 * Shows OK and Cancel commands as a locked list attached to a parent ItemListScreen, which
 * receives both commands. onShow and onHide keep the active flag that lets a press outside the bar
 * close the parent's list, and applyLayout places the bar above or below the parent inside the
 * nearest ScrollPanel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 选项栏
 * 显示 确定 和 取消 两个选项
 */
class OptionBar extends ItemList implements Lifecycle {
    /** 确定按钮 */
    MenuCommand okButton;
    /** 取消按钮 */
    MenuCommand cancelButton;
    /**
     * Set only by onShow and onHide; read in onPointerPressed.
     */
    boolean active;

    private final ItemListScreen screen;

    public OptionBar(ItemListScreen parent) {
        screen = parent;
        active = false;
        okButton = new MenuCommand(1001, "\u786e\u5b9a");//确定
        cancelButton = new MenuCommand(1002, "\u53d6\u6d88");//取消
        okButton.setListener(screen);
        cancelButton.setListener(screen);
        setLocked(true);
        setDividers(false);
        setHighlightColors(0, 0xffffff);
    }

    public boolean isActive() {
        return active;
    }

    public void onShow() {
        active = true;
    }

    public void onHide() {
        active = false;
    }

    protected void onPointerPressed(int x, int y) {
        // 如果点击在自己区域之外, 并且为显示状态, 代表想要隐藏菜单
        if (!getBounds().contains(x, y) && isActive()) {
            BaseGameCanvas canvas = BaseGameCanvas.getInstance();
            canvas.hideScreen(ItemListScreen.getList(screen), BaseGameCanvas.MODE_PUSH, 1);
        } else {
            super.onPointerPressed(x, y);
        }
    }

    public void applyLayout() {
        Size rs = super.getOffset();

        Widget p1 = null;
        Widget pw = screen;

        // Climbs to the first ScrollPanel ancestor; with none, the bar always goes below the
        // parent.
        p1 = pw.getParent();
        while (p1 != null && !(p1 instanceof ScrollPanel)) {
            p1 = p1.getParent();
        }

        // Example: parent at y 200, height 30, bar 40, panel 0 to 250: 270 overflows 250 and 160
        // is not above 0, so the bar goes to y 160. If neither side fits, it still goes below.
        if (p1 != null && pw.getY() + pw.getHeight2() + rs.height > p1.y + p1.getHeight2()) {// 底部位置不足
            if (pw.getY() - rs.height < p1.getY()) {// 无法上占
                setBounds(pw.getX(), pw.getY() + pw.getHeight2(), pw.getWidth2(), rs.height);
            } else {// 上方空间剩余
                setBounds(pw.getX(), pw.getY() - rs.height, pw.getWidth2(), rs.height);
            }
        } else {// 底部空间足够
            setBounds(pw.getX(), pw.getY() + pw.getHeight2(), pw.getWidth2(), rs.height);
        }
    }

    public void drawItem(Graphics g, ItemList source, int index, Object item, int x, int y, int width, int height, boolean isFocused) {
        g.setFont(source.getFont());

        if (!isFocused) {
            g.setColor(source.getTextColor());
        } else {
            g.setColor(0x3073C4);
            g.fillRect(x, y + 1, width, height - 1);

            Image focus = ResourceManager.getInstance().getImage(ResourceManager.SELECTED_BG);
            // 高亮图片高于条目时裁剪
            if (height < focus.getHeight()) {
                // Crops the focus image from its top so it never draws past the row.
                focus = Image.createImage(focus, 0, 0, focus.getWidth(), height, 0);
            }
            AddressUtil.drawImage(g, focus, x, y, width, height, 0x315883);

            g.setColor(source.getSelectedTextColor());
        }

        // The shift binds after the subtraction, centring the text: a 24 pixel row with a 16 pixel
        // font starts 4 pixels down.
        g.drawString((String) item, x + 5, y + (height - getFontHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    public int getRowHeight() {
        // Touch devices get rows 1.5 times the font height, e.g. 24 for 16; otherwise the row is 4
        // pixels shorter than the parent.
        if (BaseGameCanvas.getInstance().hasPointerEvents2()) {
            return getFontHeight() * 3 / 2;
        } else {
            return screen.getHeight2() - 4;
        }
    }

    public MenuCommand getLeftCommand() {
        return okButton;
    }

    public MenuCommand getRightCommand() {
        return cancelButton;
    }
}
