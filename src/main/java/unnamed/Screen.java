package unnamed;

public interface Screen {

    public void onShow();
    
    public void onResume();
    
    public void onPause();
    
    public MenuItem getMenu();

    public MenuItem getBackCommand();
    
    public String getTitle();
    
   
}
