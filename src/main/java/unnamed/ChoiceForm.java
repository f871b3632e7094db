/*
 * Shows a reusable form with one exclusive choice group (list type 1) and reports the user's pick
 * through a callback. The constructor builds the group with a single placeholder entry. show then
 * retitles the form, refills the entries, preselects defaultId, attaches new OK and cancel
 * commands and resets the result to -1. When either command fires, commandAction stores 1 or 0,
 * passes that code with the stored listenerId to the callback, and makes the shared game canvas
 * current again in full-screen mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class ChoiceForm extends Form implements CommandListener
{
    public ChoiceForm(MIDlet midlet)
    {
        super("");
        this.midlet = midlet;
        this.choices = new ChoiceGroup("", 1, new String[]{""}, null);
        super.append(this.choices);
    }

    MIDlet midlet;
    private ChoiceGroup choices;
    /**
     * Stays -1 from each show until a command arrives; commandAction then sets 1 for the OK
     * command and 0 for the cancel command.
     */
    private int result = -1;
    private short listenerId;
    Command okCommand;
    Command cancelCommand;
    Callback listener;

    public void show(String title, String text, String[] choices, int defaultId, String confim, String cancel, short listenerId, Callback listener)
    {
        this.listener = listener;
        this.listenerId = listenerId;
        this.okCommand = new Command(confim, Command.ITEM, 0);
        this.cancelCommand = new Command(cancel, Command.EXIT, 0);
        super.addCommand(this.okCommand);
        super.addCommand(this.cancelCommand);
        super.setCommandListener(this);
        super.setTitle(title);
        ((Item) this.choices).setLabel(text);
        this.choices.deleteAll();
        for (int i = 0; i < choices.length; i++)
        {
            this.choices.append(choices[i], null);
        }
        // defaultId must index one of the entries just appended, because
        // ChoiceGroup.setSelectedIndex throws IndexOutOfBoundsException otherwise.
        this.choices.setSelectedIndex(defaultId, true);

        this.result = -1;
        BaseGameCanvas.getInstance().onVisibilityChanged(true);
    }
    
    public int getResult()
    {
        return this.result;
    }

    public int getSelectedIndex()
    {
        return this.choices.getSelectedIndex();
    }

    public void commandAction(Command c, Displayable arg1)
    {
        if (c == this.okCommand) this.result = 1;
        else if (c == this.cancelCommand) this.result = 0;

        // The listener is told before the canvas is made current again, so it can still read
        // getSelectedIndex from this form.
        this.listener.onEvent(this.listenerId, new Integer(this.result));
        Display.getDisplay(this.midlet).setCurrent(BaseGameCanvas.getInstance());
        ((Canvas) BaseGameCanvas.getInstance()).setFullScreenMode(true);
    }
}
