/*
 * Background task that asks a mail detail canvas for its message and builds a menu from it,
 * reporting each outcome through numbered notifications.
 */
package unnamed;

public class SyncTask extends Task {
	
	MmsMessage request; 
	MailDetailCanvas callback2; 

    protected SyncTask(TaskRunner scheduler, byte priority) {
        super(scheduler, priority);
    }
    
    public static SyncTask create(MmsMessage request, MailDetailCanvas callback) {
    	SyncTask instance = new SyncTask(TaskRunner.getBackgroundInstance(), (byte) 0);
        instance.request = request;
        instance.callback2 = callback;
        return instance;
    }

    @Override
    public void handleEvent(int i, Object obj) {
    }

    @Override
    public byte handleStringEvent(int i, String string) {
        return 0;
    }

    @Override
    public byte handleObjectEvent(int i, Object obj) {
        return 0;
    }

    @Override
    public byte execute() {
        // A null message sends 5601 and stops. Otherwise 5600 is sent, the menu is built and
        // filled from the body, the canvas reference is released, and 5602 carries the finished
        // form.
        MailMessage message = callback2.stepFling();
        if(message == null) {
            notifyString(5601, null);
            return 0;
        }
        notifyObject(5600, null);
        CommandMenu form = callback2.createMainMenu();
        callback2.fillMailMenu(message.body, form);
        form.resizeAndShow(0, 0);
        callback2 = null;
        notifyObject(5602, form);
        return 0;
    }

}
