/*
 * Serves as the MIDlet entry point and the bridge between the server connection and the user
 * interface. On first start it loads the settings table from the "settings" record store, and on
 * destroy it writes that table back. It owns the single static ServerLink: connect() creates and
 * authenticates it, then signs in to each protocol the settings mark for auto-login. ServerLink
 * then calls the handlers below to update the contact list and chat screens and to play sounds,
 * vibrate or flash the backlight. The link is cleared only in handleDisconnect, so every method
 * that uses it needs a live connection.
 */
package shm.mobile.shMessengerPlatinum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.AppController;
import unnamed.ChatScreen;
import unnamed.MainScreen;
import unnamed.Theme;

public final class Main extends MIDlet implements PlayerListener, ProtocolNames
{
	/**
	 * Set in startApp; ServerLink copies this field when it is constructed, so a link must be
	 * created after startApp has run.
	 */
	public static Main instance = null;

	/** True if the FileConnection API is available */
	public static boolean fileApiAvailable = false;

	/**
	 * Filled from the MIDlet-Version property and sent with the AUTH command.
	 */
	public static String version = "";
	/**
	 * Holds the platform name and a device identifier joined by "/", and is sent as PLATFORM after
	 * authentication succeeds.
	 */
	public static String deviceInfo = "";

	/** Application settings, persisted in the "settings" record store */
	public static Hashtable settings = new Hashtable();

	/**
	 * Kept between calls so that playing the same sound again reuses one Player instead of
	 * creating a new one.
	 */
	private Player player;
	/**
	 * Stops a new sound from starting while one plays; playerUpdate or a failed start clears it.
	 */
	private boolean soundPlaying = false;
	private String currentSound = "";
	/**
	 * startApp also runs again after the app resumes from pause, so this flag limits the setup to
	 * the first start.
	 */
	private boolean started = false;

	private static Display display;
	public static ServerLink link;

	/**
	 * Time of the last vibration, used to allow at most one vibration every 10 seconds.
	 */
	private long lastVibration = 0L;

	public final void startApp()
	{
		instance = this;
		if(!this.started)
		{
			String s = this.getAppProperty("MIDlet-Version");
			if(s != null)
			{
				version = s;
			}
			
			s = System.getProperty("microedition.platform");
			// Tries a series of system properties in turn and keeps the first non-null one; if all
			// are null, string concatenation makes deviceInfo end in "/null".
			String id = System.getProperty("phone.imei");
			if(id == null)
				id = System.getProperty("com.sonyericsson.imei");
			if(id == null)
				id = System.getProperty("com.siemens.IMEI");
			if(id == null)
				id = System.getProperty("com.nokia.mid.imei");
			if(id == null)
				id = System.getProperty("com.nokia.IMEI");
			if(id == null)
				id = System.getProperty("IMEI");	
			if(id == null)
				id = System.getProperty("com.samsung.imei");
			if(id == null)
				id = System.getProperty("com.motorola.IMEI");
			deviceInfo = s + "/" + id;
			// Must run before Theme.setTheme below, because that reads the "theme" entry loaded
			// here.
			loadSettings();
			display = Display.getDisplay(this);
			AppController.initialize(display);

			try
			{
				// Class.forName throws when the optional API is absent; the empty catch then
				// leaves the flag false.
				fileApiAvailable = Class.forName(
						"javax.microedition.io.file.FileConnection").isInterface();
			}
			catch(Exception e)
			{
			}

			Theme.setTheme((String)settings.get("theme"));
			AppController.showMenu();
			MainScreen.getInstance().setMain(this);

			this.started = true;
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		if(link != null)
		{
			MainScreen.showAlert("Disconnecting...");
			link.close();
			link = null;
		}
		MainScreen.showAlert("Saving settings...");
		try
		{
			String s = Theme.getThemeName();
			if(s == null)
				settings.remove("theme");
			else
				settings.put("theme", s);

			try
			{
				// Deletes the whole store first so that keys removed from the table do not survive
				// and each key ends up in exactly one record; if no store exists yet, the failure
				// is ignored.
				RecordStore.deleteRecordStore("settings");
			}
			catch(Exception e)
			{
			}
			RecordStore r = RecordStore.openRecordStore("settings", true);
			byte[] entry = null;
			for(Enumeration keys = settings.keys(); keys.hasMoreElements();)
			{
				s = (String)keys.nextElement();
				// Stores each entry as "key=value" (for example "httpDelay=10000"). loadSettings
				// splits at the first '=', so values may contain '=' but keys may not.
				entry = (s + "=" + settings.get(s)).getBytes();
				r.addRecord(entry, 0, entry.length);
			}
			r.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		MainScreen.dismissAlert();
		this.notifyDestroyed();
	}

	public final void pauseApp()
	{
		System.gc();
		this.notifyPaused();
	}

	public final synchronized void playSound(String name)
	{
		// The "sound" key always exists after loadSettings fills in defaults, so equals is safe to
		// call on it here.
		if(!this.soundPlaying && !settings.get("sound").equals("false"))
		{
			this.soundPlaying = true;
			try
			{
				// A new Player is only built when the name differs from the last one; the old
				// Player is closed first to free it.
				if(!name.equals(this.currentSound))
				{
					this.currentSound = name;
					if(this.player != null)
					{
						this.player.close();
					}
					this.player = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/x-wav");
					this.player.addPlayerListener(this);
				}
				this.player.start();
			}
			catch(Exception e)
			{
				// Clearing the name forces the next call to rebuild the Player rather than reuse
				// one that failed.
				this.currentSound = "";
				this.soundPlaying = false;
			}
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if(event.equals(PlayerListener.END_OF_MEDIA)
				|| event.equals(PlayerListener.ERROR)
				|| event.equals(PlayerListener.CLOSED))
		{
			this.soundPlaying = false;
		}
	}

	private void vibrate()
	{
		if(settings.get("vibration").equals("false"))
			return;
		// Example: messages at 0 s, 5 s and 10.5 s vibrate at 0 s and 10.5 s only, because the gap
		// must exceed 10000 ms.
		if(System.currentTimeMillis() - lastVibration > 10000L)
		{
			lastVibration = System.currentTimeMillis();
			display.vibrate(500);
		}
	}

	private static void flashBacklight()
	{
		if(settings.get("backlight").equals("false"))
			return;
		display.flashBacklight(2000);
	}

	/**
	 * Takes the stored "httpDelay"; setHttpDelay only affects an HTTP transport, so on a socket
	 * link this does nothing.
	 */
	public final void applyHttpDelay()
	{
		if(Main.link != null)
		{
			int httpDelay = Integer.parseInt((String)settings.get("httpDelay"));
			Main.link.setHttpDelay(httpDelay);
		}
	}

	public final void applyDefaultDelay()
	{
		if(Main.link != null)
		{
			// Fixed 30-second delay, in contrast to the stored value used by applyHttpDelay.
			Main.link.setHttpDelay(30000);
		}
	}

	private static void loadSettings()
	{
		try
		{
			// If the store does not exist, opening it with create=false throws; the catch lets the
			// defaults below still be filled in.
			RecordStore r = RecordStore.openRecordStore("settings", false);
			RecordEnumeration e = null;
			for(e = r.enumerateRecords(null, null, false); e.hasNextElement();)
			{
				String s = new String(e.nextRecord());
				settings.put(s.substring(0, s.indexOf("=")),
						s.substring(s.indexOf("=") + 1));
			}
			r.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Only these five keys get defaults; "theme" and the per-protocol login keys stay absent
		// until the user sets them.
		if(settings.get("vibration") == null)
			settings.put("vibration", "true");

		if(settings.get("sound") == null)
			settings.put("sound", "true");

		if(settings.get("backlight") == null)
			settings.put("backlight", "false");

		if(settings.get("connType") == null)
			settings.put("connType", "0");

		if(settings.get("httpDelay") == null)
			settings.put("httpDelay", "10000");
	}

	public static void setStatus(int protocol, String user, String status)
	{
		ChatScreen chat = AppController.findChat(protocol, user);
		if(chat != null)
		{
			chat.appendLine("*STATUS: \" " + status + " \"",
					0x404040);
		}
	}

	public static boolean isProtocolActive(int protocol)
	{
		if(!link.isLoggedIn(protocol))
		{
			AppController.showMessage("The chosen protocol is not active.");
			return false;
		}
		return true;
	}

	public final void setConnection(int connType, int httpDelay)
	{
		// The settings are updated even when there is no link, so the next connect() picks them
		// up.
		settings.put("connType", "" + connType);
		settings.put("httpDelay", "" + httpDelay);

		if(Main.link != null)
		{
			// The transport type is fixed when the link is built, so a changed type closes the
			// link; the new type takes effect on the next connect. With the same type, only the
			// delay changes.
			if(Main.link.connType != connType)
				disconnect();
			else
				Main.link.setHttpDelay(httpDelay);
		}
	}

	public static String getLoginName(int protocol)
	{
		// Filled by ServerLink.login only on success; it stays null for protocols that never
		// signed in.
		return Main.link.loginNames[protocol];
	}

	public static boolean isConnected()
	{
		if(link != null)
			return true;
		else
			return false;
	}

	public static void connect()
	{
		String message = null;

		// When a link already exists, this skips connecting and authenticating and only signs in
		// to protocols not yet logged in.
		if(link == null)
		{
			MainScreen.showAlert("Connecting...");
			try
			{
				int connType = Integer.parseInt((String)settings.get("connType"));
				link = new ServerLink(connType, 0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				MainScreen.dismissAlert();
				AppController.showMessage("Connection failed.");
				return;
			}
			MainScreen.showAlert("Authenticating...");
			if((message = link.authenticate((String)settings.get("proxyUsername"),
					(String)settings.get("proxyPassword"))) != null)
			{
				// A failed authentication drops the new link so the next connect() starts over.
				link = null;
				MainScreen.dismissAlert();
				AppController.showMessage(message);

				System.gc();

				return;
			}
		}

		// log in
		for(int i = 0; i < 3; ++i)
		{
			// Loops over protocol indexes 0 to 2, matching the three entries of protocolNames.
			if(!link.isLoggedIn(i))
			{
				String protocolName = protocolNames[i];
				// Settings keys are built from the protocol's display name; for example, for index
				// 1 the code reads "MSNLogin", "MSNUsername", "MSNPassword" and "MSNInvisible".
				if(settings.get(protocolName + "Login") != null
						&& settings.get(protocolName + "Login").equals("1"))
				{
					MainScreen.showAlert("Signing in (" + protocolNames[i]
					                                                    + ")...");
					if((message = link.login(i, (String)settings.get(protocolName
							+ "Username"), (String)settings.get(protocolName
							+ "Password"), ((String)settings.get(protocolName
									+ "Invisible")).equals("1"))) != null)
					{
						// A failed sign-in shows its message and the loop goes on to the next
						// protocol.
						AppController.showMessage(message);
					}
				}
			}
		}

		// set HTTP delay
		int httpDelay = Integer.parseInt((String)settings.get("httpDelay"));
		link.setHttpDelay(httpDelay);

		AppController.contactList.applyOfflineVisibility();
		AppController.messageList.selectTab(AppController.contactList);
		AppController.showRoster();
		MainScreen.dismissAlert();
	}

	public static void logout(int protocol)
	{
		link.logout(protocol);
		AppController.contactList.removeProtocolBuddies(protocol);
	}

	public static void disconnect()
	{
		if(link != null)
		{
			MainScreen.showAlert("Disconnecting...");

			// The link is not cleared here; that happens in handleDisconnect.
			link.close();
		}
	}

	public static void requestStatus(int protocol, String user)
	{
		link.requestStatus(protocol, user);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Server Link Interface
	// /////////////////////////////////////////////////////////////////////////////

	public final void sendFile(ChatScreen chat, Contact contact, String fileName,
			byte[] bytes)
	{
		uploadFile(chat, contact, fileName, new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * The chat may be null, in which case the file is sent with no progress lines. The size shown
	 * is length/1024, so 2048 bytes appears as "2.0KB".
	 */
	public static void uploadFile(final ChatScreen chat, final Contact contact,
			String fileName, InputStream stream, int length)
	{
		try
		{
			if(chat != null)
				chat.appendLine("Sending file (" + (length / 1024.0f) + "KB)...",
						0x404040);

			String currentUser = (String)settings.get("proxyUsername");
			// The upload must finish before the message below is sent, since that message points
			// the contact to the stored file.
			link.sendFileData(currentUser, fileName, stream, length);

			// Builds the file's location from the proxy username and the file name, and sends it
			// to the contact as an ordinary chat message.
			link.sendMessage(contact.protocol, contact.name, "http://fs.chat.example/fileTransfer/"
					+ currentUser + "/" + fileName);

			if(chat != null)
				chat.appendLine("File sent.", 0x404040);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			MainScreen.showToast(e.toString(), 0);
			if(chat != null)
				chat.appendLine("Error sending file.", 0xdd0000);
		}
	}

	/**
	 * The user has logged in from another device.
	 */
	public static void handleDuplicateLogin(int protocol)
	{
		AppController.showMessage("You have logged in from another device ("
				+ protocolNames[protocol] + ").");
		// Removes only this protocol's buddies and disables its service; the other protocols stay
		// connected.
		AppController.contactList.removeProtocolBuddies(protocol);
		AppController.menuScreen.disableService(protocol);
	}

	public static void handleDisconnect(boolean loginPending)
	{
		AppController.contactList.clear();
		link = null;
		System.gc();
		MainScreen.dismissAlert();
		// ServerLink.close clears loginPending before it disconnects, so a disconnect the user
		// asked for shows no "Disconnected" message.
		if(loginPending)
		{
			AppController.showMessage("Disconnected");
		}
		AppController.showMenu();
	}

	/**
	 * The data holds repeated triples, each field ending in a NUL character: buddy name, nickname,
	 * status digits. For example "bob", NUL, "Bob", NUL, "1", NUL adds bob with nickname Bob and
	 * status 1.
	 */
	public static void loadGroup(int protocol, String groupName, String data)
	{
		// index of the group on the roster
		int currentGroup = AppController.contactList.getOrCreateGroup(groupName);
		// add contacts to the group
		int i = 0;
		int j = 0;
		String buddyName;
		String nick;
		int buddyStatus;
		while(i < data.length())
		{
			// indexOf(0, i) looks for the char with value 0, so every field, including the last
			// status, must be followed by a NUL.
			j = data.indexOf(0, i);
			buddyName = data.substring(i, j);
			i = j + 1;
			j = data.indexOf(0, i);
			nick = data.substring(i, j);
			i = j + 1;
			j = data.indexOf(0, i);
			buddyStatus = Integer.parseInt(data.substring(i, j));
			i = j + 1;
			AppController.contactList.addBuddy(protocol, currentGroup, buddyName, nick,
					buddyStatus, false);
		}
	}

	public final void onStatusChange(int protocol, String user, int status)
	{
		// Status 1 means offline, so a buddy alert fires only on the change between offline and
		// any other status.
		boolean loggedIn = link.isLoggedIn(protocol);
		if(loggedIn)
		{
			// status 1 means offline
			if(AppController.contactList.getBuddyStatus(protocol, user) == 1
					&& status != 1)
			{
				playSound("/res/snd/online.wav");
				MainScreen.showMessage(user + " - online.", 2000);
			}
			else
				if(AppController.contactList.getBuddyStatus(protocol, user) != 1
						&& status == 1)
				{
					playSound("/res/snd/offline.wav");
					MainScreen.showMessage(user + " - offline.", 2000);
				}
			// Asks for the status text only when a chat with this user is open, because setStatus
			// writes it into that chat.
			if(AppController.findChat(protocol, user) != null)
				link.requestStatus(protocol, user);
		}

		AppController.contactList.setBuddyStatus(protocol, user, status);
	}

	public final void onMessage(int protocol, String user, String message)
	{
		ChatScreen chat = AppController.openChat(protocol, user);
		chat.appendMessage(message, 0);
		// Alerts fire only when the chat is not on screen and the protocol is still logged in.
		boolean loggedIn = link.isLoggedIn(protocol);
		if(!chat.isShown() && loggedIn)
		{
			MainScreen.showMessage("Msg. from " + user, 2000);
			vibrate();
			flashBacklight();
			playSound("/res/snd/message.wav");
		}
	}

	public final void onBuzz(int protocol, String user)
	{
		ChatScreen chat = AppController.openChat(protocol, user);
		chat.showBuzz();
		// Unlike onMessage, a buzz vibrates and flashes even when the chat is visible; the
		// settings and the 10-second limit still apply.
		vibrate();
		flashBacklight();
		if(!chat.isShown() && link.isLoggedIn(protocol))
		{
			MainScreen.showMessage("BUZZ from " + user, 2000);
		}
	}

	public final void onAddRequest(int protocol, String sender, String message)
	{
		// Runs on its own thread so the confirmation dialogs run outside ServerLink.onMessage,
		// which calls this while holding the link's lock.
		new AddRequestThread(this, sender, message, protocol).start();
	}

	public static void addBuddy(int protocol, String groupName, String buddyName,
			int status)
	{
		int gid = AppController.contactList.getOrCreateGroup(groupName);
		// The buddy name also serves as the nickname, since the add response carries no nickname.
		AppController.contactList.addBuddy(protocol, gid, buddyName, buddyName, status,
				true);
	}

	public static void onAddRejected(int protocol, String username)
	{
		Contact c = AppController.contactList.findBuddy(protocol, username);
		// remove contact
		AppController.contactList.removeBuddy(c, true);
		AppController.showWarning(username + " has "
				+ "rejected your add request.");
	}

	public static void onSpy(int protocol, String user, String message)
	{
		ChatScreen chat = AppController.findChat(protocol, user);
		if(chat != null)
		{
			chat.appendLine("*SPY: " + message, 0x404040);
		}
	}

	/**
	 * The avatar is applied only when a chat with this user is already open; otherwise the image
	 * is dropped.
	 */
	public static void onImage(int protocol, String user, Image img)
	{
		ChatScreen chat = AppController.findChat(protocol, user);
		if(chat != null)
		{
			chat.setAvatar(img);
		}
	}

	/**
	 * Shows a message sent by the server administrator.
	 */
	public static void showAdminMessage(String message)
	{
		AppController.showWarning(message);
	}
}
