package unnamed;

/**
 * Lifecycle hooks, plus the menu, back command and title of a screen.
 */
public interface Screen {

    public void onShow();
    
    public void onResume();
    
    public void onPause();
    
    public MenuCommand getMenu();

    public MenuCommand getBackCommand();
    
    public String getTitle();
    
   
}
