/*
 * Shows a native TextBox for editing a TextField, and on OK copies the text back and returns to
 * the main canvas. The constructor builds both shared boxes and records the instance that show
 * uses, so it must run before the first show.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// Popup to display a text input box.
public final class TextInputScreen implements CommandListener
{
	private final Command okCommand = new Command("OK", 4, 0);

	private TextField targetField;

	private static TextBox defaultTextBox;
	private static TextBox passwordTextBox;
	private static TextBox targetTextBox;

	private static TextInputScreen instance;

	// Constructor: create the popup window
	TextInputScreen()
	{
		defaultTextBox = new TextBox("", "", 512, 0);
		passwordTextBox = new TextBox("", "", 512, 65536);
		passwordTextBox.setConstraints(65536);

		defaultTextBox.addCommand(okCommand);
		defaultTextBox.setCommandListener(this);

		passwordTextBox.addCommand(okCommand);
		passwordTextBox.setCommandListener(this);

		instance = this;
	}

    // Show the text input box
    static void show(TextField target, String title, String text, int constraints) {
        // Only a constraints value of exactly 65536 picks the password box; every other value,
        // even one with more flags set, uses the default box.
        if (constraints == 65536)
            targetTextBox = passwordTextBox;
        else
            targetTextBox = defaultTextBox;

		targetTextBox.setTitle(title);
		targetTextBox.setString(text);

		instance.targetField = target;
        MainScreen.lcdDisplay.setCurrent(targetTextBox);
	}

    public final void commandAction(Command cmd, Displayable d) {
        if(cmd.equals(okCommand)) {
			targetField.setText(targetTextBox.getString());
			// The shared box is emptied after its text is copied; commands other than OK do
			// nothing.
			targetTextBox.setString("");
    		MainScreen.getInstance().showCanvas();
		}
	}
}
