package unnamed;

public interface Lifecycle {
    public void onShow();

    public void onHide();

    public MenuItem getLeftCommand();

    public MenuItem getRightCommand();
}
