/*
 * Drives a progress and status panel for background mail work, keyed by a numeric kind that each
 * factory method fixes. Factories store the kind, an optional target message and a starting text
 * from SettingsStore. open later builds the ConfirmDialog from that stored text. handleNotify
 * routes progress codes by kind to the detail, transfer, connect or sync handlers, which update
 * text and the bar through setMessage and setProgress. handleError swaps the buttons for a single
 * retry button. Button presses come back through onEvent, which closes the dialog, may finish or
 * detach the task, and forwards every event to the outer listener.
 */
package unnamed;

import com.netease.rpmms.ErrorMessages;
import com.netease.rpmms.SettingsStore;

public class TaskScreen implements EventSink, Callback
{
    private TaskScreen(int type)
    {
        this.kind = type;
    }

    /**
     * Kind 0 keeps the message as target, so that releaseTask can later look up its sync task by
     * the message's sort key.
     */
    public static TaskScreen createDetail(final MmsMessage msg)
    {
        TaskScreen details = new TaskScreen(0);
        details.assignItem(msg);
        details.setMessage(SettingsStore.getString(318));
        return details;
    }

    public static TaskScreen createLoading()
    {
        TaskScreen details = new TaskScreen(1);
        details.setMessage(SettingsStore.getString(319));
        return details;
    }

    public static TaskScreen createRemove(final MmsMessage m)
    {
        TaskScreen details = new TaskScreen(2);
        details.assignTarget(m);
        details.setMessage(SettingsStore.getString(320));
        return details;
    }

    public static TaskScreen createUpload(final MmsMessage m)
    {
        TaskScreen details = new TaskScreen(3);
        details.assignTarget(m);
        details.setMessage(SettingsStore.getString(322));
        return details;
    }

    /**
     * Kind 7 gets no starting text and registers with MailService right away, so it receives sync
     * notifications before open is called.
     */
    public static TaskScreen createRefresh()
    {
        TaskScreen details = new TaskScreen(7);
        MailService.getInstance().addListener(details);
        return details;
    }

    public static TaskScreen createConnect()
    {
        TaskScreen details = new TaskScreen(5);
        details.setMessage(SettingsStore.getString(399));
        return details;
    }

    public static TaskScreen createDisconnect()
    {
        TaskScreen details = new TaskScreen(6);
        details.setMessage(SettingsStore.getString(400));
        return details;
    }

    public void setTask(Task t)
    {
        this.task = t;
    }

    private void assignItem(MmsMessage item)
    {
        this.target = item;
    }

    private void assignTarget(MmsMessage account)
    {
        this.target = account;
    }

    /**
     * A null text leaves the stored message unchanged. The stored message is what open shows, so
     * text set before the dialog exists is not lost.
     */
    private void setMessage(String text)
    {
        if (text != null) this.message = text;
        if (this.dialog != null)
        {
            this.dialog.setText(text);
            this.dialog.invalidate2();
        }
    }

    private void setProgress(int value)
    {
        this.progress = value;
        if (this.dialog != null) this.dialog.setProgress(this.progress);
    }

    /**
     * Replaces the dialog's buttons with one cancel entry in slot 0 of a three-slot array, leaving
     * the other slots null. The text is applied after the buttons and mode, and it is stored even
     * when no dialog is open.
     */
    private void showWithCancel(String text, int redim)
    {
        if (this.dialog != null)
        {
            MenuCommand[] btns = new MenuCommand[BUTTON_COUNT];
            btns[0] = createCancelButton();
            this.dialog.applyButtons(btns);
            this.dialog.setMode(redim);
        }
        setMessage(text);
    }

    /**
     * Same layout as showWithCancel, but slot 0 holds the retry command, code 2003.
     */
    private void showWithRetry(String text, int redim)
    {
        if (this.dialog != null)
        {
            MenuCommand[] btns = new MenuCommand[BUTTON_COUNT];
            btns[0] = createRetryButton();
            this.dialog.applyButtons(btns);
            this.dialog.setMode(redim);
        }
        setMessage(text);
    }

    /**
     * Chooses the text to show and always ends with a retry button, mode 0. For codes 620 to 622,
     * kinds 0, 2 and 3 use their own strings, and every other kind keeps the generic message for
     * the code. Code 5105 fills %x with msg. Codes 6000, 6005 and all others use the plain error
     * message.
     */
    public void handleError(final int code, String msg)
    {
        String text = ErrorMessages.getErrorMessage(code);
        switch (code)
        {
            case 621:
            case 622:
            case 620:

                switch (this.kind)
                {
                    case 0:
                        text = SettingsStore.getString(548);
                        showWithRetry(text, 0);
                        return;
                    case 2:
                        text = SettingsStore.getString(547);
                        showWithRetry(text, 0);
                        return;
                    case 3:
                        text = SettingsStore.getString(546);
                        showWithRetry(text, 0);
                        return;
                }
                showWithRetry(text, 0);
                return;

            case 5105:
                text = TextUtils.replaceAll(text, "%x", msg);
                break;

            case 6000:
            case 6005:
                text = ErrorMessages.getErrorMessage(code);
                break;

            default:
                text = ErrorMessages.getErrorMessage(code);
                break;
        }
        showWithRetry(text, 0);
    }

    /**
     * Kind 4 matches no case and is ignored. Kinds 1, 2 and 3 share the transfer handler, and
     * kinds 5 and 6 share the connect handler.
     */
    public void handleNotify(final int code, Object param)
    {
        switch (this.kind)
        {
            case 0:
                handleDetailEvent(code, param);
                break;

            case 2:
            case 3:
            case 1:
                handleTransferEvent(code, param);
                break;

            case 5:
            case 6:
                handleConnectEvent(code, param);
                break;

            case 7:
                handleSyncEvent(code, param);
                break;
        }
    }

    /**
     * Only code 5006 is acted on. It opens the shared confirm dialog with this object as its
     * listener and unregisters from MailService, so any later sync events no longer arrive here.
     */
    private void handleSyncEvent(int code, Object param)
    {
        switch (code)
        {
            case 5006:
                ConfirmDialog.show(SettingsStore.getString(496), 1, 1, -1);
                ConfirmDialog.getInstance().setListener(this);
                MailService.getInstance().removeListener(this);
                break;

            default:
                break;
        }
    }

    /**
     * After its own display update, every code, including unknown ones, is passed on to the outer
     * listener.
     */
    private void handleConnectEvent(int code, Object param)
    {
        String text;
        switch (code)
        {
            case 5219:
            case 5220:
                if (param != null && param instanceof Integer)
                {
                    this.setProgress(((Integer) param).intValue());
                }
                break;
            case 5212:
                text = SettingsStore.getString(323);
                showWithCancel(text, 7);
                break;
            case 5214:
                if (param instanceof Integer)
                {
                    Integer theInd = (Integer) param;
                    text = SettingsStore.getString(403);
                    text = TextUtils.replaceAll(text, "%x", theInd.toString());
                    showWithCancel(text, 7);
                }
                break;

            // Combines two strings: the count in param fills %x of string 323, and
            // MessageManager.maxMessages fills %x of string 556. The joined text is shown with
            // mode 0 rather than 7.
            case 5221:
                if (param instanceof Integer)
                {
                    Integer theInd = (Integer) param;
                    text = SettingsStore.getString(323);
                    text = TextUtils.replaceAll(text, "%x", theInd.toString());
                    String t01 = SettingsStore.getString(556);
                    t01 = TextUtils.replaceAll(t01, "%x", MessageManager.maxMessages + "");
                    text = text + t01;
                    showWithCancel(text, 0);
                }
                break;
            case 5224:
            case 5225:
                if (param instanceof Integer)
                {
                    text = SettingsStore.getString(416);
                    showWithCancel(text, 7);
                }
                break;

            default:
                break;
        }

        if (this.listener != null) this.listener.onEvent(code, param);
    }

    private void handleDetailEvent(int code, Object param)
    {
        String text;
        switch (code)
        {
            case 5101:
                this.setMessage(SettingsStore.getString(324));
                break;

            // param is either an Integer percentage or a four-field "kind|done|total|weight"
            // string, split on '|'.
            case 5102:
            {
                if (param != null && param instanceof Integer)
                {
                    this.setProgress(((Integer) param).intValue());
                    this.setMessage(SettingsStore.getString(324));
                }
                else if (param != null && param instanceof String)
                {
                    String s = (String) param;
                    String[] arr = TextUtils.split(s, '|');
                    if (arr != null && arr.length == 4)
                    {
                        int p = 0;
                        if (arr[0].equals("task"))
                        {
                            int resp = Integer.parseInt(arr[1]);
                            int toResp = Integer.parseInt(arr[2]);
                            // A "task" report fixes the base percentage and the share that later
                            // channel reports may add. For example, "task|3|10|40" gives
                            // taskPercent 30 and channelWeight 40, so p is 30.
                            this.taskPercent = resp * 100 / toResp;
                            this.channelWeight = Integer.parseInt(arr[3]);
                            p = this.taskPercent;
                        }
                        else if (arr[0].equals("channel"))
                        {
                            int resp = Integer.parseInt(arr[1]);
                            int toResp = Integer.parseInt(arr[2]);
                            p = resp * 100 / toResp;
                            // A channel report scales its own fraction by the last channel weight
                            // on top of taskPercent. With the values above, "channel|1|2|..."
                            // gives 50, then 30 + 50*40/100 = 50, and toPercent maps that to 10 +
                            // 40 = 50.
                            p = this.taskPercent + (p * this.channelWeight) / 100;
                        }
                        p = toPercent(p);
                        // maxProgress makes the bar only move forward, so a later report with a
                        // smaller value is dropped.
                        if (p > this.maxProgress)
                        {
                            this.maxProgress = p;
                            this.setProgress(p);
                        }
                    }
                }
            }
            break;

            case 5106:
            {
                this.setProgress(100);
                text = SettingsStore.getString(326);
                showWithCancel(text, 7);
            }
            break;

            default:
                break;
        }
    }

    // maps a 0..100 value onto the 10..90 range of the progress bar
    private int toPercent(long p)
    {
        return 10 + (int) (p * 80 / 100);
    }

    private void handleTransferEvent(int code, Object param)
    {
        String text;
        switch (code)
        {
            // Kinds 2 and 3 use fixed strings. Other kinds use string 330 with the Integer param
            // filling %x, or string 329 when no Integer is given.
            case 5159:
            {
                text = SettingsStore.getString(329);
                if (this.kind == 2)
                {
                    text = SettingsStore.getString(337);
                }
                else if (this.kind == 3)
                {
                    text = SettingsStore.getString(338);
                }
                else if (param != null && param instanceof Integer)
                    text = TextUtils.replaceAll(SettingsStore.getString(330), "%x", ((Integer) param).toString());

                showWithCancel(text, 7);
            }
            break;

            case 5160:
                text = SettingsStore.getString(328);
                showWithCancel(text, 7);
                break;

            case 5152:
                if (this.kind == 1)
                    this.setMessage(SettingsStore.getString(317));
                break;

            // param is a '|' string. For kind 1 the first two fields fill %y and %x of the loading
            // text.
            case 5153:
            case 5154:
            {
                if (param != null && param instanceof String)
                {
                    String s = (String) param;
                    String[] arr = TextUtils.split(s, '|');
                    if (this.kind == 1)
                    {
                        String t00 = SettingsStore.getString(331);

                        if (arr != null && arr.length >= 2)
                        {
                            t00 = TextUtils.replaceAll(t00, "%x", arr[1]);
                            t00 = TextUtils.replaceAll(t00, "%y", arr[0]);
                            this.setMessage(t00);
                        }
                    }
                    // For kinds other than 1, field 2 is the percentage. Kind 1 derives it as
                    // field1*100/field0, so "10|4|55" gives 40 for kind 1 and 55 for the others.
                    // With fewer than three fields the bar resets to 0.
                    int p = 0;
                    if (arr != null && arr.length >= 3)
                    {
                        p = Integer.parseInt(arr[2]);

                        if (this.kind == 1)
                        {
                            int resp = Integer.parseInt(arr[1]);
                            int toResp = Integer.parseInt(arr[0]);
                            p = resp * 100 / toResp;
                        }
                        this.setProgress(p);
                    }
                    else 
                    {
                    	this.setProgress(0);
                    }
                }
            }
            break;

            // This goes through handleError's default branch, which shows the generic message for
            // 5162 with a retry button.
            case 5162:
                this.handleError(5162, (String) param);
                break;

            // A non-null param must be a decimal String, or the cast or parseInt throws.
            case 5151:
            {
                if (param != null)
                {
                    int d = Integer.parseInt((String) param);
                    this.setProgress(d);
                }
            }
            break;

            default:
                break;
        }
    }

    public void setListener(Callback listener)
    {
        this.listener = listener;
    }

    /**
     * Button codes come from the commands built below: 2007 is done, 2013 is stop, and 2002 and
     * 2003 are cancel and retry. Each of them closes this panel before the event reaches the outer
     * listener.
     */
    public void onEvent(final int eventCode, final Object eventData)
    {
        switch (eventCode)
        {
            case 2007:
            {
                this.dismiss();
                // Dismiss runs first, then the task matching this kind is finished.
                this.releaseTask();
            }
            break;

            case 2013:
            {
                this.dismiss();
                // Stop only detaches this panel from the task and leaves the task itself running.
                if (this.task != null) this.task.removeListener(this);
            }
            break;

            case 2002://cancel
            case 2003://retry
            {
                this.dismiss();
            }
            break;
            // Falls through to default, so after the shared confirm dialog is closed the event is
            // still forwarded.
            case 9101:
                ConfirmDialog.getInstance().dismiss();

            default:
                break;
        }

        if (this.listener != null) this.listener.onEvent(eventCode, eventData);
    }

    /**
     * Kinds 0 and 2 look up a task by the target's sort key, so they need the target set by their
     * factories. Kinds 1 and 3 take MailService's current or next command. Kinds 5 and 6 finish
     * the task given through setTask and drop the reference. Kind 7 finishes nothing.
     */
    private void releaseTask()
    {
        MailService ms = MailService.getInstance();
        Task t = null;
        switch (this.kind)
        {
            case 0:
                t = ms.findSyncByAccount(this.target.getSortKey());
                break;

            case 1:
                t = ms.getCurrentCommand();
                break;

            case 2:
                t = ms.findPendingFolderSync(this.target.getSortKey());
                break;

            case 3:
                t = ms.getNextCommand();
                break;

            case 5:
            case 6:
                if (this.task != null)
                {
                    this.task.finish();
                    this.task = null;
                }
                break;
        }

        if (t != null) t.finish();
    }

    /**
     * Builds the dialog at most once while none is shown; dismiss nulls it, so a later open
     * creates a new one. Slot 0 gets a stop button only for kinds 0 and 1, and slot 2 always gets
     * done. Kind 7 uses style 8 instead of 4.
     */
    public void open()
    {
        if (this.dialog == null)
        {
            this.dialog = new ConfirmDialog(4);
            MenuCommand[] btns = new MenuCommand[BUTTON_COUNT];
            if (this.kind == 0 || this.kind == 1)
                btns[0] = createStopButton();
            btns[2] = createDoneButton();
            int style = 4;
            if (this.kind == 7) style = 8;
            this.dialog.showPanel(message, style, btns, -1);
        }
    }

    public void dismiss()
    {
        if (this.dialog != null)
        {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    private MenuCommand createDoneButton()
    {
        return MainMenuHandler.getInstance().createItem(2007, 0, this);
    }

    private MenuCommand createStopButton()
    {
        return MainMenuHandler.getInstance().createItem(2013, 0, this);
    }

    private MenuCommand createCancelButton()
    {
        MenuCommand item = new MenuCommand(2002, ErrorMessages.getErrorMessage(2001));
        item.setListener(this);
        return item;
    }

    private MenuCommand createRetryButton()
    {
        MenuCommand item = new MenuCommand(2003, ErrorMessages.getErrorMessage(2001));
        item.setListener(this);
        return item;
    }

    /**
     * Set once by the private constructor, then read by every dispatch switch. Values 0 to 3 and 5
     * to 7 come from the factories.
     */
    int kind;
    /**
     * Null until open and again after dismiss. Every dialog update checks it, so notifications
     * that arrive while it is closed only update the stored fields.
     */
    ConfirmDialog dialog;
    MmsMessage target;
    Task task;
    String message = "";
    int progress;

    public Callback listener;

    private static final byte BUTTON_COUNT = 3;
    /**
     * Highest value the detail handler has applied so far. It starts at 0 and is never reset.
     */
    int maxProgress;
    /**
     * Kept between "task" and "channel" reports so channel progress can be added onto the last
     * task base.
     */
    int taskPercent;
    int channelWeight;
}
