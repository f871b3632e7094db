package unnamed;

public interface Screen {

    public void onShow();
    
    public void onResume();
    
    public void onPause();
    
    public Command2 getMenu();

    public Command2 getBackCommand();
    
    public String getTitle();
    
   
}
