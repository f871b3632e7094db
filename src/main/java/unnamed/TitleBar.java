package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleBar extends ImageWidget implements EventSink, Callback, TaskListener {

  private Label iconItem;

  private Label textItem;
  private Label arrowItem;
  private Label clockItem;
  private Label animItem;
  private Label leftIcon;
  private int animFrame;
  private int lastHour;
  private int lastMinute;
  private boolean animating;
  private boolean leftVisible;
  private boolean rightVisible;

  private ImageWidget layout;
  private Vector listeners;

  private Vector messageIds;
  private static TitleBar instance = null;
  private long startTime = System.currentTimeMillis();
  private long tickCount;

  public static TitleBar getInstance() {
    if (instance == null) {
      instance = new TitleBar();
    }
    return instance;
  }

  private TitleBar() {
    this.listeners = new Vector();
    this.messageIds = new Vector();

    Image bg = ResourceManager.getInstance().getImage(ResourceManager.BACKDROP);
    this.setImage(bg);
    this.setStyle(1);
    this.setPadding(0, 0, 5, 0);
    this.setLayoutManager(new FillBoxLayout(0, 5));

    Image app = ResourceManager.getInstance().getImage(ResourceManager.ICON_DEFAULT);
    this.iconItem = new Label(app);
    this.iconItem.setPadding(0, 0, 0, 0);
    this.iconItem.setResizable(false);
    this.addChild(this.iconItem);

    this.textItem = new Label();
    this.textItem.setResizable(false);
    this.addChild(this.textItem);

    this.layout = new ImageWidget();
    this.layout.setFocusable(false);
    this.layout.setLayoutManager(new RowLayout(10));
    this.layout.setResizable(false);
    this.layout.addChild(this.getClockItem());
    this.addChildWithConstraints(this.layout, "Fill");

    this.setSize(BaseGameCanvas.screenWidth, this.getFontHeight() * 3 / 2);
    this.setFocusable(false);
  }

  protected void paintBackground(Graphics g) {
    if (this.resizable) {
      g.setColor(this.getBackground());
      g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
    }

    Image img = this.getImage();
    int y = this.getY() + (this.getHeight2() - img.getHeight());
    int w = this.getWidth2();
    int h = img.getHeight();
    AddressUtil.drawImage(g, img, this.getX(), y, w, h);
  }

  public void refreshItems() {
    if (this.leftVisible) {
      this.getLeftItem().setVisible(false);
      this.layout.removeChild(this.getLeftItem());
    }
    if (this.animating) {
      this.getAnimItem().setVisible(false);
      this.animFrame = 0;
      this.layout.removeChild(this.getAnimItem());
    }
    if (this.rightVisible) {
      this.getRightItem().setVisible(false);
      this.layout.removeChild(this.getRightItem());
    }
    this.messageIds.removeAllElements();
    this.leftVisible = false;
    this.animating = false;
    this.rightVisible = false;
    this.layout.invalidate2();
  }

  private Label getLeftItem() {
    if (this.leftIcon == null) {
      this.leftIcon = new Label();
      this.leftIcon.setResizable(false);
      this.leftIcon.setSelectedIndex(1221);
      this.leftIcon.setListener(this);

      Image img = ResourceManager.getInstance().getImage(ResourceManager.LEFT_ICON);
      this.leftIcon.setIcon(img);

      int width = ResourceManager.getInstance().getImage(ResourceManager.LEFT_ICON).getWidth();
      this.leftIcon.setSize(width, 0);
      this.leftIcon.setVisible(false);
    }
    return this.leftIcon;
  }

  private void hideLeft() {
    if (this.leftVisible) {
      Label item = this.getLeftItem();
      item.setVisible(false);
      if (this.layout != null) {
        this.layout.removeChild(item);
        this.layout.invalidate2();
      }
      this.leftVisible = false;
    }
  }

  private void showLeft() {
    if (!this.leftVisible) {
      this.layout.insertChild(this.getLeftItem(), 0);
      this.getLeftItem().setVisible(true);
      this.layout.invalidate2();
      this.leftVisible = true;
    }
  }

  private Label getAnimItem() {
    if (this.animItem == null) {
      this.animItem = new Label();
      this.animItem.setResizable(false);
      this.animItem.setSelectedIndex(1220);
      this.animItem.setListener(this);

      int width = ResourceManager.getInstance().getImage(ResourceManager.ANIM_FRAME).getWidth();
      int height = ResourceManager.getInstance().getImage(ResourceManager.ANIM_FRAME).getHeight();
      if (height < this.getFontHeight()) {
        height = this.getFontHeight();
      }
      this.animItem.setSize(width, height);
      this.animItem.setVisible(false);
    }
    return this.animItem;
  }

  private void stopAnimation() {
    if (this.animating) {
      this.getAnimItem().setVisible(false);
      this.animFrame = 0;
      if (this.layout != null) {
        this.layout.removeChild(this.getAnimItem());
        this.layout.invalidate2();
      }
      this.animating = false;
    }
  }

  private void startAnimation(int duration) {
    if (!this.animating) {
      this.layout.insertChild(this.getAnimItem(), 0);
      this.getAnimItem().setVisible(true);
      this.animFrame = duration * 2;
      this.layout.invalidate2();
      this.animating = true;
    } else {
      this.animFrame = duration * 2;
      this.layout.invalidate2();
    }
  }

  private Label getClockItem() {
    if (this.clockItem == null) {
      this.clockItem = new Label();
      this.clockItem.setResizable(false);

      String sample = "00:00";
      int width = this.getFont().stringWidth(sample) + 5;
      this.clockItem.setSize(width, 0);

      long offset = AddressUtil.getTimeOffset();
      long current = System.currentTimeMillis();
      long display = current + offset;
      this.updateClock(display);

      TaskScheduler.getInstance().scheduleRepeating(this, 1, 500);
    }
    return this.clockItem;
  }

  private void updateClock(long time) {
    String text = "";
    long minutes = time / 60000L;
    int minute = (int) (minutes % 60L);
    int hour = (int) (minutes / 60L % 24L);

    if (this.lastHour != hour || this.lastMinute != minute) {
      this.lastHour = hour;
      this.lastMinute = minute;

      if (hour < 10) {
        text = text + "0";
      }
      text = text + hour + ':';
      if (minute < 10) {
        text = text + "0";
      }
      text = text + minute;
      this.getClockItem().setText(text);
      this.invalidate();
    }
  }

  private Label getRightItem() {
    if (this.arrowItem == null) {
      this.arrowItem = new Label();
      this.arrowItem.setResizable(false);
      this.arrowItem.setSelectedIndex(1222);
      this.arrowItem.setListener(this);

      Image img = ResourceManager.getInstance().getImage(ResourceManager.ARROW_ICON);
      this.arrowItem.setIcon(img);

      int width = ResourceManager.getInstance().getImage(ResourceManager.ARROW_ICON).getWidth();
      this.arrowItem.setSize(width, 0);
      this.arrowItem.setVisible(false);
    }
    return this.arrowItem;
  }

  private void hideRight() {
    if (this.rightVisible) {
      this.getRightItem().setVisible(false);
      this.layout.removeChild(this.getRightItem());
      this.layout.invalidate2();
      this.rightVisible = false;
    }
  }

  private void showRight() {
    if (!this.rightVisible) {
      this.layout.insertChild(this.getRightItem(), 0);
      this.layout.invalidate2();
      this.getRightItem().setVisible(true);
      this.rightVisible = true;
    }
  }

  public void updateIcon(int status) {
    switch (status) {
      case 0:
        this.getRightItem().setIcon(
              ResourceManager.getInstance().getImage(ResourceManager.STATUS_ICON_0));
        this.showRight();
        break;
      case 1:
        this.getRightItem().setIcon(
              ResourceManager.getInstance().getImage(ResourceManager.ARROW_ICON));
        this.showRight();
        break;
      case 2:
        this.getRightItem().setIcon(
              ResourceManager.getInstance().getImage(ResourceManager.STATUS_ICON_2));
        this.showRight();
        break;
      case 3:
        this.getRightItem().setIcon(
              ResourceManager.getInstance().getImage(ResourceManager.STATUS_ICON_3));
        this.showRight();
        break;
      case 4:
        if (PlatformFlags.isEmulator()) {
          this.hideRight();
        }
        break;
    }
    this.invalidate2();
  }

  public void setText(String label) {
    int textWidth = this.getFont().stringWidth(label);
    int margin = this.getFont().stringWidth("......");
    int available = BaseGameCanvas.screenWidth - this.iconItem.getOffset().width -
          this.layout.getOffset().width - margin;

    if (textWidth > available) {
      label = TextUtils.truncateWithEllipsis(label, available, this.getFont());
    }
    this.textItem.setText(label);
    this.invalidate();
    this.invalidate2();
  }

  public void addListener(EventSink listener) {
    if (!this.listeners.contains(listener)) {
      this.listeners.addElement(listener);
    }
  }

  private void notifyListeners(int eventType, Object payload) {
    int i = 0;
    while (i < this.listeners.size()) {
      ((EventSink) this.listeners.elementAt(i)).handleNotify(eventType, payload);
      i++;
    }
  }

  public void onEvent(int eventId, Object payload) {
    switch (eventId) {
      case 1220:
      case 1221:
      case 1222:
        this.notifyListeners(1240, null);
        return;
      default:
        return;
    }
  }

  private void clearSelection() {
  }

  private void resetSelection() {
  }

  public void handleNotify(int eventType, Object payload) {
    String errorMsg = null;
    MmsMessage message = null;
    String filter = null;

    int i;
    switch (eventType) {
      case 1210:
        this.refreshItems();
        break;
      case 1230:
        this.startAnimation(10);
        break;
      case 1231:
        this.stopAnimation();
        break;
      case 1232:
        this.showLeft();
        break;
      case 1233:
        this.hideLeft();
        break;
      case 1234:
        if (payload != null && payload instanceof Integer) {
          this.updateIcon(((Integer) payload).intValue());
        }
        break;
      case 1250:
        this.clearSelection();
        break;
      case 1251:
        this.resetSelection();
        break;
      case 5001:
        if (payload != null && payload instanceof MmsMessage) {
          message = (MmsMessage) payload;
          if (message.isStarred()) {
            long sortKey = message.getSortKey();
            this.messageIds.addElement(new Long(sortKey));
            this.startAnimation(10);
            this.clearSelection();
            int count = MailService.getInstance().countByFolder((byte) 1, -1L);
            BaseGameCanvas.getInstance().onKeyHold(count);
            BaseGameCanvas.getInstance().onHide(count);
            BaseGameCanvas.getInstance().onTimer(sortKey);
          }
        }
        break;
      case 5002:
      case 5003:
        int count = MailService.getInstance().countByFolder((byte) 1, -1L);
        BaseGameCanvas.getInstance().onKeyHold(count);
        BaseGameCanvas.getInstance().onHide(count);
        break;
      case 5004:
      case 5005:
      case 5006:
      case 5010:
      case 5011:
        if (this.messageIds.size() == 0 || payload == null) {
          count = MailService.getInstance().countByFolder((byte) 1, -1L);
          BaseGameCanvas.getInstance().onKeyHold(count);
          BaseGameCanvas.getInstance().onHide(count);
          BaseGameCanvas.getInstance().onResume();
        } else {
          if (payload instanceof MmsMessage) {
            message = (MmsMessage) payload;
            if (message.isStarred()) {
              this.messageIds.removeElement(new Long(message.getSortKey()));
            }
          } else if (payload instanceof Vector) {
            Vector deleted = (Vector) payload;
            for (i = 0; i < deleted.size(); i++) {
              message = (MmsMessage) deleted.elementAt(i);
              if (message.isStarred()) {
                this.messageIds.removeElement(new Long(message.getSortKey()));
              }
            }
          }
          if (this.messageIds.size() == 0) {
            this.stopAnimation();
            this.resetSelection();
          }
          count = MailService.getInstance().countByFolder((byte) 1, -1L);
          BaseGameCanvas.getInstance().onKeyHold(count);
          BaseGameCanvas.getInstance().onHide(count);
          BaseGameCanvas.getInstance().onResume();
        }
        break;
      case 5309:
        if (payload instanceof Integer) {
          int appType = ((Integer) payload).intValue();
          Image image;
          switch (appType) {
            case 1001:
            case 1004:
            case 1005:
              image = ResourceManager.getInstance().getImage(ResourceManager.ICON_DEFAULT);
              this.iconItem.setIcon(image);
              break;
            case 1002:
              image = ResourceManager.getInstance().getImage(ResourceManager.ICON_ALT);
              this.iconItem.setIcon(image);
              break;
            case 1003:
              image = ResourceManager.getInstance().getImage(ResourceManager.ICON_ALT2);
              this.iconItem.setIcon(image);
              break;
            default:
              break;
          }
        }
        break;
    }

  }

  public Long getLastMessageId() {
    Object last = this.messageIds.isEmpty() ? null : this.messageIds.lastElement();
    Long result = null;
    if (last != null) {
      result = (Long) last;
    }
    return result;
  }

  public void handleError(int errorType, String details) {
    String message = null;
    switch (errorType) {
      case 5051:
      case 6000:
        message = com.netease.rpmms.ErrorMessages.getErrorMessage(errorType);
        ConfirmDialog.show(message, 0, 1, -1);
        ConfirmDialog.getInstance().setListener(this);
        this.notifyListeners(1225, details);
    }
  }

  public void onFinish() {
    Widget top = BaseGameCanvas.getInstance().topScreen();
    if (top != null) {
      return;
    }

    this.tickCount += 1L;
    if (this.tickCount < 0L) {
      this.tickCount = 0L;
    }

    if (this.clockItem != null) {
      long elapsed = System.currentTimeMillis() - this.startTime;
      if (elapsed >= 60000L) {
        this.startTime = System.currentTimeMillis();
        long offset = AddressUtil.getTimeOffset();
        long display = this.startTime + offset;
        this.updateClock(display);
      }
    }

    // Blink the indicator once per tick until the remaining frames run out
    if (this.animItem != null && this.animating) {
      if (this.animFrame > 0) {
        this.animFrame--;
        if (this.animFrame % 2 == 0) {
          this.animItem.setIcon(ResourceManager.getInstance().getImage(ResourceManager.ANIM_FRAME));
        } else if (this.animFrame % 2 == 1) {
          this.animItem.setIcon(null);
        }
        this.invalidate();
      } else if (this.animItem != null && this.animFrame == 0) {
        this.animFrame--;
        this.animItem.setIcon(ResourceManager.getInstance().getImage(ResourceManager.ANIM_FRAME));
        this.animItem.setText(null);
      }
    }
  }

}
