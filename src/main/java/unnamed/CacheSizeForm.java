/*
 * Builds a page that shows how much cache traffic has been used and lets the user set a new limit
 * in megabytes. The constructor assembles the widgets once. The save menu command and the button
 * both report through onEvent, which updates the shared TrafficLimiter. The limit is held in
 * bytes, so it is divided by 1024*1024 for display and multiplied back on save. Bad input raises
 * the shared ConfirmDialog instead of leaving the page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.netease.rpmms.SettingsStore;

public class CacheSizeForm extends ScrollPanel implements Screen, Callback {

    NavigationController owner;
    ImageWidget rootMenu;
    TextInputField sizeInput;
    Label cacheLabel;
    MenuCommand cancelCommand;
    MenuCommand saveCommand;
    
    public CacheSizeForm(NavigationController owner){
        this.owner = owner;
        snapToBounds();
    }

    private void snapToBounds() {
        setContent(stepFling());
        setBackground(0xffffff);
    }

    /**
     * Builds the tree only on the first call and returns the cached one on every later call.
     */
    public ImageWidget stepFling() {
        if (rootMenu == null) {
            rootMenu = new ImageWidget();
            rootMenu.setLayoutManager(new FillBoxLayout(1, 5));
            rootMenu.setBackground(0xffffff);
            rootMenu.setPadding(10, 5, 5, 5);
            rootMenu.addChild(getCacheLabel());
            rootMenu.addChild(buildSizeRow());
            Label footerLabel = new Label(SettingsStore.getString(619));
            footerLabel.setBackground(0xffffff);
            footerLabel.setFitToWidth(BaseGameCanvas.screenWidth - 10);
            footerLabel.setTextAlign(Graphics.LEFT);
            rootMenu.addChild(footerLabel);
            rootMenu.addChild(buildSaveButton());
        }
        return rootMenu;
    }

    private ImageWidget buildSizeRow() {
        ImageWidget row = new ImageWidget();
        row.setBackground(0xffffff);
        Label label = new Label(SettingsStore.getString(621));
        label.setBackground(0xffffff);
        row.addChild(label);

        sizeInput = new TextInputField(2);
        sizeInput.setTitle(label.getText());
        sizeInput.setListener(this);
        // Four characters cap the value at 9999 megabytes, so the later conversion to bytes stays
        // well inside long range.
        sizeInput.setMaxLength(4);
        // Integer division drops the remainder: a limit of 20971520 shows 20, and 20000000 shows
        // 19.
        sizeInput.setText("" + TrafficLimiter.getInstance().getLimit() / (1024 * 1024));
        row.addChild(sizeInput);

        Widget unit = new Label("M");
        unit.setBackground(0xffffff);
        row.addChild(unit);
        return row;
    }

    private Label getCacheLabel() {
        // Built once. Here the used count goes through AddressUtil.formatSize, while
        // refreshCacheLabel later writes the raw count with a B suffix.
        if (cacheLabel == null) {
            cacheLabel = new Label();
            cacheLabel.setBackground(0xffffff);
            String used = AddressUtil.formatSize(TrafficLimiter.getInstance().getUsed());
            cacheLabel.setText(SettingsStore.getString(620) + used);
            cacheLabel.setTextAlign(Graphics.LEFT);
        }
        return cacheLabel;
    }

    private BaseItem buildSaveButton() {
        // Id 3301 must match the onEvent case that resets the used counter.
        BaseItem saveItem = new BaseItem(3301, SettingsStore.getString(622));
        Image clearImage =ResourceManager.getInstance().getImage(ResourceManager.CLEAR_ICON);
        Image clearImageSelected =  ResourceManager.getInstance().getImage(ResourceManager.CLEAR_ICON_SELECTED);
        saveItem.setBackground(0xffffff);
        saveItem.setImages(clearImage, clearImageSelected);
        saveItem.setListener(this);
        return saveItem;
    }

    @Override
    public void onEvent(int i, Object obj) {
        // 2004 is the save command from getMenu and 3301 is the button. 1 and 9101 only dismiss
        // the dialog, and other ids, including 2005 from the back command, do nothing here.
        switch (i) {
            case 1:
                ConfirmDialog.getInstance().dismiss();
                break;
            case 2004:
                saveCacheSize();
                break;
            case 3301:
                CacheSizeForm.this.refreshCacheLabel();
                break;
            case 9101:
                ConfirmDialog.getInstance().dismiss();
                break;
            default:
                break;

        }
    }

    /**
     * 清空缓存大小
     */
    private void refreshCacheLabel() {
        // Resets the counter and reads it back, so the label ends in 0B. cacheLabel is not null
        // here because the constructor builds it.
        TrafficLimiter.getInstance().setUsed(0);
        cacheLabel.setText(SettingsStore.getString(620) + TrafficLimiter.getInstance().getUsed() + "B");
    }

    /**
     * 验证并保存当前缓存空间设置
     * （若在范围内则保存，否则弹出错误窗口）
     */
    private void saveCacheSize() {
        if (this.validateInput()) {
            try {
                // The text is parsed untrimmed, so surrounding spaces that pass validateInput land
                // in the NumberFormatException branch.
                long size = Long.parseLong(sizeInput.getText());
                if (size < 0) {
                    ConfirmDialog.show(SettingsStore.getString(500), 1, 1, -1);					
                } else {
                    // Converts megabytes to bytes, e.g. 20 becomes 20971520; this is the only path
                    // that leaves the page.
                    TrafficLimiter.getInstance().setLimit(size * 1024 * 1024);
                    owner.goBack();
                }
            } catch (NumberFormatException e) {
                ConfirmDialog.show(SettingsStore.getString(500), 1, 1, -1);
            }
        }
    }

    /**
     * 验证输入的缓存大小不为空，否则弹出提示
     */
    private boolean validateInput() {
        if (sizeInput == null || sizeInput.getText().trim().length() <= 0) {
            ConfirmDialog.show(SettingsStore.getString(512), 0,
                    1, -1);
            ConfirmDialog.getInstance().setListener(this);
            return false;
        }
        return true;
    }

    @Override
    public void onShow() {
        BaseGameCanvas.getInstance().onVisibilityChanged(false);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public String getTitle() {
        return SettingsStore.getString(474);
    }

    @Override
    public MenuCommand getMenu() {
        if (saveCommand == null) {
            saveCommand = MainMenuHandler.getInstance().createItem(2004, 0, this);
        }
        return saveCommand;
    }

    @Override
    public MenuCommand getBackCommand() {
        if (cancelCommand == null) {
            cancelCommand = MainMenuHandler.getInstance().createItem(2005, 0, this);
        }
        return cancelCommand;
    }

}
