/*
 * Text entry box with two commands, whose outcome is polled through getResult. The result is -1
 * after show, 1 after the OK command and 2 after cancel, which also empties the text. show resets
 * text, limit, constraints and result, so it comes before each use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class TextInputBox extends TextBox implements CommandListener {
    MIDlet midlet;
    private Command cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
    private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);

    private int result = -1;

    public TextInputBox(String title, MIDlet midlet) {
        super(title, null, 5000, TextField.ANY);
        this.midlet = midlet;
        this.addCommand(this.cancelCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    public void show(String heading, String defaultValue, int limit, int inputMode, boolean clearExisting) {
        // A null or blank heading keeps the previous title.
        if (heading != null && heading.trim().length() > 0) {
            this.setTitle(heading);
        }
        // Emptying first means old text cannot be truncated or rejected by the new limit and
        // constraints. Both branches then give the same text, but insert throws
        // NullPointerException on a null defaultValue, while setString accepts null.
        this.setString("");
        this.setMaxSize(limit);
        this.setConstraints(inputMode);
        if (clearExisting) {
            this.setString(defaultValue);
        } else {
            this.insert(defaultValue, 0);
        }
        this.result = -1;
    }

    public void setResult(int value) {
        this.result = value;
    }

    public int getResult() {
        return this.result;
    }

    public void commandAction(Command cmd, Displayable target) {
        if (cmd == this.cancelCommand) {
            this.setString("");
            this.result = 2;
        } else if (cmd == this.okCommand) {
            this.result = 1;
        }
    }
}
