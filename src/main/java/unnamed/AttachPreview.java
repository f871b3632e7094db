/*
 * Displays the text of a cached mail attachment as markup inside a scrolling CommandMenu, with a
 * pager row for multi-page entries and a back stack for links that open nested entries. Link
 * clicks arrive in onEvent as code 5000 and are routed by link type to page flips, to opening
 * another entry, or to option lists whose choices come back as code 9105. When MailService has no
 * cached text, a fetch is queued, a loading dialog is shown, and loadState records which stack
 * change to apply when the text arrives in handleNotify as code 5304. Inline images are requested
 * through getObject, counted in loadingCount and drawn as 5310 notifications return, while
 * cancelPending drops them all.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.netease.rpmms.SettingsStore;

/**
 * Serves as listener and data source for its own toolbar, and as listener for ConfirmDialog and
 * for the MailService tasks it queues.
 */
public class AttachPreview extends ScrollPanel implements KeyValueStore,EventSink,Screen,Callback {
   
    NavigationController controller;
    /**
     * Passed to ComposeScreen under key 7 when a mail is started from a link.
     */
    long messageId;
    /**
     * The single page fetch tied to the loading dialog; cleared on success, on failure, or when
     * the user cancels that dialog.
     */
    Task pendingRequest;
    /**
     * Entry now shown: flags is used as its current page index, count as its page total, and size
     * is passed as the lookup key for every MailService attachment call.
     */
    CacheEntry current;
    /**
     * Markup shown as the toolbar title: the page text followed by the pager row.
     */
    String baseTitle;
    MenuCommand backCommand;
    CommandMenu toolbar;
    /**
     * Target page of a pending flip; navigatePage sets it before scrollBy so that a 5304 arrival
     * in loadState 1 can copy it into current.flags.
     */
    int pageIndex;
    /**
     * Back stack of entries left by following links; indexStack holds the matching scroll offsets,
     * and the two are always pushed and popped together.
     */
    Vector attachmentStack;
    Vector indexStack;
    /**
     * Chosen before a fetch is queued and read when 5304 arrives, so the stacks change only once
     * the new text is actually in hand.
     */
    int loadState = 0;  // 0 = idle, 1 = flip pages, 2 = open resource, 3 = back
    int actionType;
    String targetAddress;
    /**
     * Name of the entry being fetched, used again on arrival to look up its cache entry.
     */
    String pendingTarget;
    /**
     * Image lookup tasks started by getObject, kept so cancelPending can finish them all.
     */
    Vector pendingRequests;
    /**
     * When true, getObject refuses new lookups and image callbacks leave the menu bar animation
     * alone, because cancelPending has already stopped it.
     */
    boolean stopped = false;
    int loadingCount = 0;

    public AttachPreview(NavigationController navigationController,long messageId,CacheEntry current,String baseTitle){
        this.controller = navigationController;
        this.messageId = messageId;
        this.current = current;
        this.baseTitle = baseTitle;
        attachmentStack = new Vector();
        indexStack = new Vector();
        pendingRequests = new Vector();
        // Builds the toolbar now, so buildView reads the page links from the entry passed in.
        snapToBounds();
    }

    private void snapToBounds(){
        setContent(buildView());
    }

    /**
     * Creates the toolbar only once; later calls just return it, which makes repeated calls from
     * layoutChildren cheap.
     */
    private CommandMenu buildView(){
        if(toolbar == null){
            // Appends the pager row on first build only; showContent rebuilds the whole title
            // later.
            baseTitle += buildPageLinks();
            Image image1 = ResourceManager.getInstance().loadImage(ResourceManager.imageLeft);
            Image image2 = ResourceManager.getInstance().loadImage(ResourceManager.imageCenter);
            Image image3 = ResourceManager.getInstance().loadImage(ResourceManager.imageRight);
            toolbar = new CommandMenu(baseTitle,true,image1,image2,image3);
            toolbar.setBackground(0xffffff);
            toolbar.setListener(this);
            toolbar.setDataSource(this);
            // Width and height 5 in resizeAndShow are repeated in showContent and layoutChildren,
            // so all three layouts match.
            toolbar.setOffset(BaseGameCanvas.screenWidth,0);
            toolbar.setPosition(getX(),TitleBar.getInstance().getHeight2());
            toolbar.resizeAndShow(BaseGameCanvas.screenWidth,5);
        }
        return toolbar;
    }

    public void onShow() {
        stopped = false;
    }

    /**
     * Pending image lookups are cancelled on resume as well as on pause; onShow clears the stopped
     * flag again.
     */
    public void onResume() {
        cancelPending();
    }

    public MenuCommand getMenu() {
        // The open command is offered only while the back stack has an entry, which is what
        // openAttachment needs to read lastElement without an empty-stack exception.
        if(attachmentStack.size() == 0){
            return null;
        }
        return stepFling();
    }

    public MenuCommand stepFling() {
        return MainMenuHandler.getInstance().createItem(2701,0,this);
    }

    public MenuCommand getBackCommand(){
        if(backCommand == null){
            backCommand = MainMenuHandler.getInstance().createItem(2023,0,this);
        }
        return backCommand;
    }

    public String getTitle(){
        return SettingsStore.getString(608);
    }

    public void onPause() {
        cancelPending();
    }

    public void onEvent(int eventCode, Object context) {
        switch(eventCode){
        case 2023:
            // back command
            controller.goBack();
            break;
        case 2701:
            // open command
            cancelPending();
            openAttachment();
            break;
        case 5000:
            // link activated in the content
            if(context instanceof String){
                String address = (String)context;
                // Strips the scheme so the link type and the stored target see the bare address.
                if(address.startsWith("mailto:")){
                    address = address.substring("mailto:".length()).trim();
                }
                handleAction(address);
            }
            break;
        case 9101:
            ConfirmDialog.getInstance().dismiss();
            break;
        case 9104:
            ConfirmDialog.getInstance().dismiss();
            // Result code 1001 marks the loading dialog, so dismissing it abandons the page fetch
            // and detaches this screen from it.
            if(ConfirmDialog.getInstance().getResultCode() == 1001 && pendingRequest != null){
                pendingRequest.finish();
                pendingRequest.removeListener(this);
                pendingRequest = null;
            }
            break;
        case 9105:
            handleDialogResult(context);
            break;
        }
    }

    /**
     * Returns to the entry on top of the back stack, restoring its saved scroll offset; if its
     * text is not cached, the pop is deferred to the 5304 handler via loadState 3.
     */
    private void openAttachment(){
        try{
            CacheEntry item = (CacheEntry)attachmentStack.lastElement();
            int y = ((Integer)indexStack.lastElement()).intValue();
            String path = MailService.getInstance().getAttachmentText(item.getTimestamp(),item.flags);
            if(path == null){
                loadState = 3;
                pendingTarget = item.name;
                boolean oversize = false;
                // The boolean passed to enqueueFetchPage is true when the entry is not the bottom
                // one; after the pop the stack would still hold its parent, hence more than one.
                if(attachmentStack.size() > 1){
                    oversize = true;
                }
                pendingRequest = MailService.getInstance().enqueueFetchPage(this,item.name,item.flags,item.size,oversize);

                ConfirmDialog.show(SettingsStore.getString(606),8,4,1001);
                ConfirmDialog.getInstance().setListener(this);
            }else{
                // Cached case: pop both stacks together so entries and offsets stay paired.
                attachmentStack.removeElementAt(attachmentStack.size()-1);
                indexStack.removeElementAt(indexStack.size()-1);
                current = item;
                showContent(path,y);
                BaseGameCanvas.getInstance().restoreOverlay();
            }
        }catch(SecurityException e){
            e.printStackTrace();
        }
    }

    private void handleAction(String address){
        // The trimmed address is kept for handleDialogResult, which runs later when the user picks
        // from the list.
        targetAddress = address.trim();
        actionType = AddressUtil.parseLinkType(address);
        switch(actionType){
        case 1001:
            openPage(address);
            break;
        case 1002:
            // Each list uses its own result code (1200, 1201, 1202), and handleDialogResult
            // branches on that code once the choice comes back as event 9105.
            ConfirmDialog.getInstance().showList(null,SettingsStore.rootNames,1200);
            ConfirmDialog.getInstance().setListener(this);
            break;
        case 1003:
            ConfirmDialog.getInstance().showList(null,SettingsStore.pathNames,1201);
            ConfirmDialog.getInstance().setListener(this);
            break;
        case 1004:
            ConfirmDialog.getInstance().showList(null,SettingsStore.fileNames,1202);
            ConfirmDialog.getInstance().setListener(this);
            break;
        case 1005:
            navigatePage(address);
            break;
        }
    }

    /**
     * Opens the linked entry as a child of current; the old entry and its scroll offset are pushed
     * only once the text is ready, either right here or later in the 5304 handler.
     */
    private void openPage(String path){

        // A missing cache entry and an entry whose page 0 text is not stored both lead to the same
        // fetch of page 0.
        CacheEntry attach = MailService.getInstance().getAttachment(current.size,path);
        if(attach == null){
            loadState = 2;
            pendingTarget = path;
            pendingRequest = MailService.getInstance().enqueueFetchPage(this,path,0,current.size,true);
            ConfirmDialog.show(SettingsStore.getString(606),8,4,1001);
            ConfirmDialog.getInstance().setListener(this);
        }else{
            try{
                String pagePath = MailService.getInstance().getAttachmentText(attach.getTimestamp(),0);
                if(pagePath == null){
                    loadState = 2;
                    pendingTarget = path;
                    pendingRequest = MailService.getInstance().enqueueFetchPage(this,path,0,current.size,true);
                    ConfirmDialog.show(SettingsStore.getString(606),8,4,1001);
                    ConfirmDialog.getInstance().setListener(this);
                }else{
                    attachmentStack.addElement(current);
                    indexStack.addElement(new Integer(getScrollY()));
                    current = attach;
                    showContent(pagePath,0);
                    BaseGameCanvas.getInstance().restoreOverlay();
                }
            }catch(SecurityException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps the target page to 0..count-1. For example, with flags 3 and count 4, nextPage gives
     * 3+1 >= 4 and stays on 3; with flags 0, prevPage stays on 0 and reloads it.
     */
    private void navigatePage(String address){
        if(address.equals("firstPage")){
            pageIndex = 0;
            scrollBy(0);
        }else if(address.equals("prevPage")){
            if(current.flags - 1 < 0){
                pageIndex = 0;
                scrollBy(0);
            }else{
                pageIndex = current.flags - 1;
                scrollBy(current.flags - 1);
            }
        }else if(address.equals("nextPage")){
            if(current.flags + 1 >= current.count){
                pageIndex = current.count -1;
                scrollBy(current.count - 1);
            }else{
                pageIndex = current.flags + 1;
                scrollBy(current.flags + 1);
            }
        }else if(address.equals("lastPage")){
            pageIndex = current.count - 1;
            scrollBy(current.count - 1);
        }
    }

    /**
     * Branches on the result code of the list that was open, then on the chosen row index; rows
     * not listed here do nothing.
     */
    private void handleDialogResult(Object context){
        switch(ConfirmDialog.getInstance().getResultCode()){
        case 1200:
            if(context != null && context instanceof Integer){
                ConfirmDialog.getInstance().dismiss();
                int index = ((Integer)context).intValue();
                switch(index){
                case 0:
                    AddressUtil.openUrl(targetAddress);
                    break;
                }
           }
            break;
        case 1201:
            if(context != null && context instanceof Integer){
                ConfirmDialog.getInstance().dismiss();
                int index = ((Integer)context).intValue();
                switch(index){
                case 0:
                    // Appends settings string 0 to the target before handing it to the composer.
                    String url = targetAddress + SettingsStore.getString(0);
                    sendMail(url);
                    break;
                case 1:
                    composeMail(targetAddress);
                    break;
                case 2:
                    showPicker();
                    break;
                }
            }
            break;
        case 1202:
            if(context != null && context instanceof Integer){
                ConfirmDialog.getInstance().dismiss();
                int index = ((Integer)context).intValue();
                // mailto: was already stripped in onEvent, so this branch only acts on addresses
                // that reach here still prefixed; mailaddr: carries Base64 text decoded as UTF-8,
                // falling back to the platform charset.
                if(targetAddress.startsWith("mailto:")){
                    targetAddress = targetAddress.substring("mailto:".length()).trim();
                }else if(targetAddress.startsWith("mailaddr:")){
                    byte[] raw = Base64Codec.decode(targetAddress.substring("mailaddr:".length()).getBytes());
                    try{
                        targetAddress = new String(raw,"utf-8");
                    }catch(UnsupportedEncodingException e){
                        targetAddress = new String(raw);
                    }
                }
                switch(index){
                case 0:
                    sendMail(targetAddress);
                    break;
                case 1:
                    composeMail(targetAddress);
                    break;
                case 2:
                    showPicker();
                    break;
                }
            }
            break;
        }
    }

    private void sendMail(String url){

        IntMap data = new IntMap();
        data.putString(9,url);
        data.putObject(7,messageId);
        ComposeScreen dest = new ComposeScreen(data,controller);

        controller.show(dest);
    }

    /**
     * Builds a contact from the link: for 1004 the parsed name and address, for 1003 the raw text
     * as a name; for any other type the contact stays empty.
     */
    private void composeMail(String str){
        Attribute attribute = new Attribute();
        if(actionType == 1004){
            String[] result = ContactUtil.parseAddress(str);
            // With a blank parsed name, the text before the first '@' is used, so str must contain
            // '@' here or substring(0,-1) throws.
            if(result[0].trim().length() == 0){
                result[0] = str.substring(0,str.indexOf("@"));
            }
            attribute.name = result[0];
            attribute.addValue(result[1]);
        }else if(actionType == 1003){
            attribute.addName(str,(byte)0);
        }

        ContactEditScreen dest = new ContactEditScreen(attribute,controller,0);
        controller.show(dest);
    }

    private void showPicker(){
        // test if there is any contact
       Vector vector = new Vector();
       // Fills the vector only to test whether any contact exists; when it is empty a one-button
       // notice is shown instead of the list.
       MessageManager.getInstance().updateMessages(1,vector);
       if(vector.size() > 0){
           ContactListScreen dest = new ContactListScreen(controller,2002);
           dest.setListener(this);
           controller.show(dest);
       }else{
           ConfirmDialog.show(SettingsStore.getString(353),2,1,-1);
           ConfirmDialog.getInstance().setListener(this);
       }
   }

    /**
     * The argument is a page index of current, not a pixel offset; a cached page is shown at once
     * at the top, otherwise page y is fetched and loadState 1 applies it later.
     */
    private void scrollBy(int y){
        try{
            String path = MailService.getInstance().getAttachmentText(current.getTimestamp(),y);
            if(path == null){
                loadState = 1;
                boolean oversize = false;
                // true for any entry above the root, matching the flag passed by openAttachment
                // and openPage.
                if(attachmentStack.size() > 0){
                    oversize = true;
                }
                pendingRequest = MailService.getInstance().enqueueFetchPage(this,current.name,y,current.size,oversize);
                ConfirmDialog.show(SettingsStore.getString(606),8,4,1001);
                ConfirmDialog.getInstance().setListener(this);
            }else{
                current.flags = y;
                showContent(path,0);
            }
        }catch(SecurityException e){
            e.printStackTrace();
        }
    }

    public void handleError(int eventCode, String ticket) {
        switch(eventCode){
        case 5305:
            // loading failed
            loadState = 0;
            pendingRequest = null;
            String message = SettingsStore.getString(610);
            // Turns the still-open loading dialog into a one-button error notice.
            ConfirmDialog.getInstance().setMode(2);
            ConfirmDialog.getInstance().setText(message);
            ConfirmDialog.getInstance().setButtons(1);
            ConfirmDialog.getInstance().setListener(this);
            break;
        case 5311:
            // A failed image still counts as finished, so the animation stops after the last
            // outstanding lookup, and the toolbar field is cleared with code -1.
            loadingCount--;
            if(loadingCount == 0 && !stopped){
                controller.getMenuBar().stopAnimation();
            }
            toolbar.setField(ticket,null,-1);
            break;
        }
    }

    public void handleNotify(int eventCode, Object context) {
        switch(eventCode){
        case 5310:
            // image data arrived
            if(toolbar != null){
                // Payload is {ticket, image bytes}; when the toolbar rejects the bytes, the cached
                // attachment for that ticket is deleted.
                Object[] objects = (Object[])context;
                String ticket = (String)objects[0];
                boolean result = toolbar.setField(ticket,(byte[])objects[1],0);
                if(!result){
                    try{
                        MailService.getInstance().deleteAttachment(ticket,current.size);
                    }catch(SecurityException e){
                        e.printStackTrace();
                    }
                }
                // Counting happens only while the toolbar exists.
                loadingCount--;
                if(loadingCount == 0 && !stopped){
                    controller.getMenuBar().stopAnimation();
                }
            }
            break;
        case 5304:
            // page content loaded
            if(context instanceof byte[]){
                try {
                    int y = 0;
                    // Applies the stack change that was deferred when the fetch was queued: 1
                    // commits the flipped page, 2 pushes current and enters the new entry, 3 pops
                    // to the saved entry and keeps its scroll offset in y.
                    switch(loadState){
                    case 1:
                        current.flags = pageIndex;
                        break;
                    case 2:
                        CacheEntry attach = MailService.getInstance().getAttachment(current.size,pendingTarget);
                        if(attach != null){
                            attachmentStack.addElement(current);
                            indexStack.addElement(new Integer(getScrollY()));
                            current = attach;
                        }else{
                            // If the entry still cannot be found, an error is shown and the method
                            // returns, leaving the display as it was.
                            ConfirmDialog.getInstance().setMode(2);
                            ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
                            ConfirmDialog.getInstance().setButtons(1);
                            ConfirmDialog.getInstance().setListener(this);
                            return;
                        }
                        break;
                    case 3:
                        CacheEntry item = (CacheEntry)attachmentStack.lastElement();
                        y = ((Integer)indexStack.lastElement()).intValue();
                        attachmentStack.removeElementAt(attachmentStack.size()-1);
                        indexStack.removeElementAt(indexStack.size()-1);
                        current = item;
                        break;

                    }
                    loadState = 0;
                    pendingRequest = null;
                    // Page bytes are decoded as UTF-8 before display; the catch below turns an
                    // encoding failure into the same error dialog as a failed load.
                    String str = new String((byte[])context,"utf-8");
                    ConfirmDialog.getInstance().dismiss();
                    showContent(str,y);
                    BaseGameCanvas.getInstance().restoreOverlay();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.writeMessage("error in onHandle in AttachPreviewCanvas: " + e.toString());
                    ConfirmDialog.getInstance().setMode(2);
                    ConfirmDialog.getInstance().setText(SettingsStore.getString(610));
                    ConfirmDialog.getInstance().setButtons(1);
                    ConfirmDialog.getInstance().setListener(this);
                }
            }
            break;
        }
    }

    /**
     * Replaces the title with new page text plus a pager row built from the now-current entry, and
     * clears stopped so the new page's images may load.
     */
    private void showContent(String content, int pos) {

        stopped = false;
        baseTitle = content + buildPageLinks();
        toolbar.setTitle(baseTitle);
        toolbar.resizeAndShow(BaseGameCanvas.screenWidth,5);
        invalidate2();
        // The scroll offset is applied after the relayout, which lets a restored parent page
        // return to where the user left it.
        setPendingScroll(0,pos);
    }

    protected void scrollToBottom(){
        super.scrollToBottom();
    }

    protected void scrollToTop(){
        super.scrollToTop();
    }


    public boolean handleCommand(int action) {
        switch(action){
        case 28003:
            // page up
            int z = (-1) * getHeight2() + getFont().getHeight();
            scrollContentAt(scrollClamped(z),getHeight2());
            return true;
        case 28004:
            // page down
            int p = getHeight2() - getFont().getHeight();
            scrollContentBy((-1) * scrollClamped(p),getHeight2());
            return true;
        default:
            return super.handleCommand(action);
        }
    }

    public boolean handleKey(int keyCode) {
        switch(keyCode){
        // Key codes 12 and 13 map to page down and page up and are consumed; all other keys go to
        // the superclass.
        case 12:
            handleCommand(28004);
            break;
        case 13:
            handleCommand(28003);
            break;
        default:
            return super.handleKey(keyCode);
        }
        return true;
    }

    /**
     * Returns nothing for single-page entries; otherwise emits a row of first, previous, position
     * and next, last links whose hrefs are the keywords navigatePage checks.
     */
    private String buildPageLinks(){
        if(current.count <= 1){
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("<br><div bgcolor=#D0EDFD><stable><str>");
        buffer.append("<std><");
        // On page 0 the first and previous links are written as NotA in grey, and they are blue
        // links otherwise.
        if(current.flags == 0){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append(" href=");
        buffer.append("firstPage");
        buffer.append(" color=");
        if(current.flags == 0){
            buffer.append("#808080");
        }else{
            buffer.append("#1E50A2");
        }
        buffer.append(">");
        buffer.append(SettingsStore.getString(601));
        buffer.append("</");
        if(current.flags == 0){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append("></std>");
        buffer.append("<std><");
        if(current.flags == 0){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append(" href=");
        buffer.append("prevPage");
        buffer.append(" color=");
        if(current.flags == 0){
            buffer.append("#808080");
        }else{
            buffer.append("#1E50A2");
        }
        buffer.append(">");
        buffer.append(SettingsStore.getString(602));
        buffer.append("</");
        if(current.flags == 0){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append("></std>");

        buffer.append("<std><font color=#1E50A2>[");
        // Shows the one-based position, for example flags 2 and count 5 give [3/5].
        buffer.append(current.flags + 1);
        buffer.append("/");
        buffer.append(current.count);
        buffer.append("]</font></std>");

        buffer.append("<std><");
        // Next and last are greyed on the final page, when flags+1 reaches count.
        if(current.flags+1 >= current.count){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append(" href=");
        buffer.append("nextPage");
        buffer.append(" color=");
        if(current.flags+1 >= current.count){
            buffer.append("#808080");
        }else{
            buffer.append("#1E50A2");
        }
        buffer.append(">");
        buffer.append(SettingsStore.getString(603));
        buffer.append("</");
        if(current.flags+1 >= current.count){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append("></std>");

        buffer.append("<std><");
        if(current.flags+1 >= current.count){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append(" href=");
        buffer.append("lastPage");
        buffer.append(" color=");
        if(current.flags+1 >= current.count){
            buffer.append("#808080");
        }else{
            buffer.append("#1E50A2");
        }
        buffer.append(">");
        buffer.append(SettingsStore.getString(604));
        buffer.append("</");
        if(current.flags+1 >= current.count){
            buffer.append("NotA");
        }else{
            buffer.append("a");
        }
        buffer.append("></std>");


        buffer.append("</str></stable></div>");

        return buffer.toString();
    }

    public boolean isContainer() {
        return true;
    }

    public void layoutChildren() {
        // Reuses the single toolbar and reapplies the same offset and size as on creation.
        buildView().setOffset(BaseGameCanvas.screenWidth,0);
        buildView().resizeAndShow(BaseGameCanvas.screenWidth,5);
        invalidate2();
    }

    /**
     * Called for each image the content needs: starts the menu bar animation for the first lookup
     * in flight, queues the lookup by name and counts it; returns null without queuing while
     * stopped.
     */
    public Object getObject(String path) {

        Task task = null;
        if(!stopped){
            if(loadingCount == 0){
                controller.getMenuBar().startAnimation(SettingsStore.getString(348),AddressUtil.getDefaultIcon(),0);
            }
            task = MailService.getInstance().enqueueLookupByName(path,current.size,this);
            pendingRequests.addElement(task);
            loadingCount++;
        }
        return task;
    }

    /**
     * Maps a ticket to the stored path of its cached attachment, or null when MailService has no
     * entry for it.
     */
    public String getString(String ticket) {
        CacheEntry attachment = MailService.getInstance().getAttachment(current.size,ticket);
        if(attachment == null){
            return null;
        }
        return MailService.getInstance().getAttachmentPath(attachment.getTimestamp(),0);
    }

    /**
     * Marks the screen stopped, finishes and detaches every image lookup, and stops the animation
     * only if lookups were still counted, so the count restarts from zero.
     */
    private void cancelPending(){
        stopped = true;
        for(int i = 0;i < pendingRequests.size();i++){
            Task task = (Task)pendingRequests.elementAt(i);
            task.finish();
            task.removeListener(this);
        }
        pendingRequests.removeAllElements();
        if(loadingCount > 0){
            controller.getMenuBar().stopAnimation();
        }
        loadingCount = 0;
    }

}
