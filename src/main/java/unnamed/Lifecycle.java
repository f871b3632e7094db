package unnamed;

public interface Lifecycle {
    public void onShow();

    public void onHide();

    public Command2 getLeftCommand();

    public Command2 getRightCommand();
}
