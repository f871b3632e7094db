/*
 * Task listener that, when fired, empties a MessageDialog's text and asks it to repaint.
 */
package unnamed;

class ClearTextListener implements TaskListener {
  private final MessageDialog form;

  ClearTextListener(MessageDialog form) {
    this.form = form;
  }

  public void onFinish() {
    this.form.text = "";
    this.form.invalidate();
  }
}
