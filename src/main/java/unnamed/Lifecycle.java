/*
 * Callbacks for being shown and hidden, plus two soft-key commands.
 */
package unnamed;

public interface Lifecycle {
    public void onShow();

    public void onHide();

    public MenuCommand getLeftCommand();

    public MenuCommand getRightCommand();
}
