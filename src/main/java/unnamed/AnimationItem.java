/*
 * Widget that cycles through an array of images and draws the current frame centred in its area.
 * start registers the widget with the shared TaskScheduler for repeating callbacks. Each onFinish
 * call bumps a frame counter and invalidates, so the next paintContent draws the next frame. After
 * each full pass over the frames the image is drawn with the next rotation, and stop cancels the
 * callbacks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationItem extends Widget implements TaskListener {
  private Image[] frames;
  /**
   * Holds this widget, so that start and stop pass the very same listener object to the scheduler.
   */
  private TaskListener self;
  private boolean running;
  private int frameIndex;

  public AnimationItem(Image[] frames) {
    this.frames = frames;
    this.init();
  }

  private void init() {
    this.running = true;
    self = this;
  }

  public void start() {
    TaskScheduler.getInstance().scheduleRepeating(self, 0, 100);
    running = false;
  }

  public void stop() {
    TaskScheduler.getInstance().cancel(self);
    running = true;
  }

  @Override
  protected boolean handleKey(int what) {
    return false;
  }

  @Override
  protected boolean handleKeyReleased(int arg0) {
    return false;
  }

  @Override
  protected void paintContent(Graphics g) {
    int localx = this.getX();
    int localy = this.getY();
    int width = this.getWidth2();
    int height = this.getHeight2();
    if (this.resizable) {
      g.setColor(super.background);
      g.fillRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2());
    }
    if (this.frames != null) {
      // With 2 frames, frameIndex 5 gives frame 1 and count (5 / 2) % (8 / 2) = 2, so the image is
      // turned 180 degrees.
      int index = frameIndex % this.frames.length;
      Image frame = this.frames[index];
      // Each full pass over the frames advances to the next rotation/mirror transform
      int count = (frameIndex / this.frames.length) % (8 / this.frames.length);
      int alignment = 0;

      // The values are the MIDP Sprite transforms for no rotation and for 90, 180 and 270 degrees.
      // With a single frame, counts 4 to 7 fall to default and draw unrotated.
      switch (count) {
        case 0:
          alignment = 0;
          break;
        case 1:
          alignment = 5;
          break;
        case 2:
          alignment = 3;
          break;
        case 3:
          alignment = 6;
          break;
        default:
          break;
      }
      // Anchor 3 is HCENTER | VCENTER, so the frame is centred on the widget's midpoint.
      g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), alignment, localx
          + (width >> 1), localy + (height >> 1), 3);
    }
  }

  @Override
  protected void onPointerPressed(int x, int y) {
  }

  @Override
  protected void onPointerReleased(int x, int y) {
  }

  @Override
  public Size getOffset() {
    Size offset = super.getOffset();
    if (this.frames != null && this.frames.length > 0) {
      Image image = this.frames[0];
      // A preferred size that is unset falls back to the first frame's dimensions.
      if (offset.width <= 0) {
        offset.width = image.getWidth();
      }
      if (offset.height <= 0) {
        offset.height = image.getHeight();
      }
    }
    return offset;
  }

  public void onFinish() {
    ++this.frameIndex;
    this.invalidate();
  }
}
