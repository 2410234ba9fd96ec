package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.Main;

// Application controller: creates the screens and handles the global commands.
public final class AppController implements ActionListener
{
	// View screens.
	public static TabBar messageList;
	public static BuddyListScreen contactList;
	public static StatusChooserScreen statusChooser;
	public static ConfigForm menuScreen;
	private static AddBuddyScreen searchScreen;
	public static GroupMessageForm groupMessageForm;
	private static SettingsForm settingsForm;

	// an instance of the program's LCDUI canvas
	static MainScreen canvas;

	// Main's menu actions
	static Command2 exitCommand, settingsCommand;

	// Instance of the controller.
	private static AppController instance;

	// first-time initialization ------------------------------------------------------------

    // application init code
    public static void initialize(Display d) {
        // The canvas must exist first, because every screen below takes it as parent.
        canvas = new MainScreen(Main.instance, d);
        canvas.showCanvas();
		instance = new AppController();
		
		exitCommand = new Command2(canvas, "Exit");
		settingsCommand = new Command2(canvas, "Settings");
		// The commands exist before the controller starts receiving them.
		canvas.setListener(instance);

		menuScreen = new ConfigForm(canvas);

		settingsForm = new SettingsForm(canvas);
		searchScreen = new AddBuddyScreen(canvas);
		groupMessageForm = new GroupMessageForm(canvas);
		statusChooser = new StatusChooserScreen(canvas);

		// create message list and buddy list.
		messageList = new TabBar(canvas);
		// The contact list is a child of the message list and its first tab.
		contactList = new BuddyListScreen(messageList);

		messageList.addTab(contactList);
    }

    // event handling ------------------------------------------------------------------------

    // Command handlers.
    public final void onCommand(Command2 command) {
		// Failures from destroyApp are printed and otherwise ignored.
		if (command.equals(exitCommand)) try {
			Main.instance.destroyApp(true);
		} catch (Exception e) {e.printStackTrace();}
 		else {
 			if (command.equals(settingsCommand)) {
 				settingsForm.positionItems();
 			}
		}
	}

    // Static method to show an alert.
    public static synchronized void showMessage(String prompt) {
        // These static methods are synchronized on the class, so dialogs requested from several
        // threads are shown one at a time.
        new ErrorSound().showMessage(prompt, 0);
	}

    // Static method to show an information message.
    public static synchronized void showWarning(String notice) {
        new InfoDialog().showMessage(notice, 0);
	}

	// Yes/no dialog
    public static synchronized int confirm(String query) {
        // Returns whatever the confirm dialog's ask returns.
        return new ConfirmDialog().ask(query);
	}

	// Static method to show the menu canvas.
    public static void showMenu() {
        canvas.setActiveScreen(menuScreen);
	}

	// Static method to show the roster canvas.
    public static void showRoster() {
        canvas.setActiveScreen(messageList);
	}

	// Static method to show the buddy search canvas.
    public static void showSearch(Vector users, String applet, int idx) {
        searchScreen.populate(users, applet, idx);
        canvas.setActiveScreen(searchScreen);
	}

    // Static method finds an open chat window.
    public static ChatScreen findChat(int groupIdx, String user) {
		ChatScreen chat;
		int skip = 0;
		do {
            // Returns null when the message list has no tab for the user.
            if ((chat = (ChatScreen)messageList.findTab(user, skip++)) == null)
				return null;
        } while (chat.getContact().protocol != groupIdx);
        return chat;
    }

    // Static method opens up a chat window.
    public static ChatScreen openChat(int groupIdx, String user) {
		ChatScreen chat;
        // An open chat is reused. Otherwise the contact comes from the buddy list, or is created
        // with a null third field if unknown.
        if ((chat = findChat(groupIdx, user)) != null)
			return chat;

        Contact buddy;
        if ((buddy = contactList.findBuddy(groupIdx, user)) == null)
            buddy = new Contact(groupIdx, user, null);

        chat = new ChatScreen(messageList, buddy);
        chat.setTitle(user);
        messageList.addTab(chat);

        // Status is requested only when a new chat tab is made.
        Main.requestStatus(groupIdx, buddy.name);

		return chat;
	}
}
