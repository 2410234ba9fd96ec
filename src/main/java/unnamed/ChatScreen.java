/*
 * Chat window for one contact: a scrolling text area above an input field, with menu commands that
 * send messages, buzzes, files and requests through Main.link. Both outgoing and incoming text go
 * through appendMessage. It adds a sender and time header only when the sender side or the minute
 * changes, then appendWithSmileys swaps known smiley codes for images. The code table is built
 * once in a static block, and images are loaded lazily from one pack resource and cached for every
 * chat screen. Keys typed in the input field are routed to handleInputKey, which gives shortcuts
 * for send, buzz and close.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ProtocolNames;

public final class ChatScreen extends ItemList implements ActionListener, DataListener, ProtocolNames 
{
	/**
	 * The contact whose protocol and name address every request, and whose label heads incoming
	 * messages.
	 */
	Contact contact;

	
	private final TextArea chatBox = new TextArea(this);
	private final TextField inputField = new TextField(this);	
	private final Command2 closeCommand = new Command2(this, "Close");
	private final Command2 sendCommand = new Command2(this,"Send");
	private final Command2 smileyCommand = new Command2(this, "Insert smiley...");
	private final Command2 buzzCommand = new Command2(this, "BUZZ");
	private final Command2 statusCommand = new Command2(this, "Show Status");
	private final Command2 iconCommand = new Command2(this, "View Icon");
	private final Command2 spyCommand = new Command2(this, "Spy");
	private final Command2 captureCommand = new Command2(this, "Capture & send...");
	private final Command2 sendFileCommand = new Command2(this, "Send file...");
		

	/**
	 * Image cache indexed by smiley id, filled on first use and shared by all chat screens.
	 */
	private static Image smileyImages[] = new Image[93];
	/**
	 * Text code for each smiley, indexed by id rather than by registration order.
	 */
	private static String smileyCodes[] = new String[93];
	/**
	 * Ids in registration order; appendWithSmileys tries codes in exactly this order.
	 */
	private static byte smileyIds[] = new byte[93];
	/**
	 * Number of entries registered so far in smileyIds, and the bound of the matching loop.
	 */
	private static byte smileyCount = 0;
	/**
	 * In the shown code this is used only for its class when opening the smiley pack.
	 */
	private static Object resourceLock = new Object();

	/**
	 * Contact picture drawn at the top right of the screen; null draws nothing.
	 */
	private Image avatar = null;
	
	private static SmileySelectorScreen smileySelector = new SmileySelectorScreen(BaseScreen.display);

	
	/**
	 * Longer codes are registered before shorter ones that share a prefix, because matching tries
	 * them in this order. ':))' (21) comes before ':)' (1), so ':))' becomes one image rather than
	 * ':)' followed by ')'. All codes are lowercase because they are matched against lowercased
	 * text, so ':D' also matches ':d'.
	 */
	static 
	{
		registerSmiley("\\:d/", (byte)69);        
		registerSmiley("3:-o", (byte)50);        
		registerSmiley("@};-", (byte)53);        
		registerSmiley(":(|)", (byte)51);        
		registerSmiley("**==", (byte)55);        
		registerSmiley("(~~)", (byte)56);		
		registerSmiley(">:d<", (byte)6);        
		registerSmiley(":\">", (byte)9);        
		registerSmiley("[-o<", (byte)63);        
		registerSmiley(":)>-", (byte)67);        
		registerSmiley("^:)^", (byte)77);        
		registerSmiley(":-??", (byte)89);        
		registerSmiley("<:-p", (byte)36);        
		registerSmiley("<):)", (byte)48);        
		registerSmiley("*-:)", (byte)58);        
		registerSmiley("#:-s", (byte)18);        
		registerSmiley("o:-)", (byte)25);        
		registerSmiley(":-ss", (byte)42);        
		registerSmiley(":-*", (byte)11);        
		registerSmiley(";;)", (byte)5);        
		registerSmiley(":-/", (byte)7);        
		registerSmiley("~x(", (byte)85);        
		registerSmiley("=((", (byte)12);        
		registerSmiley(":-s", (byte)17);        
		registerSmiley(":((", (byte)20);        
		registerSmiley(":))", (byte)21);        
		registerSmiley("/:)", (byte)23);        
		registerSmiley("=))", (byte)24);        
		registerSmiley(":-&", (byte)31);        
		registerSmiley(":-$", (byte)32);        
		registerSmiley("[-(", (byte)33);        
		registerSmiley(":o)", (byte)34);        
		registerSmiley("8-}", (byte)35);        
		registerSmiley("(:|", (byte)37);        
		registerSmiley("=p~", (byte)38);        
		registerSmiley(":-?", (byte)39);        
		registerSmiley("#-o", (byte)40);        
		registerSmiley("=d>", (byte)41);        
		registerSmiley("@-)", (byte)43);        
		registerSmiley(":^o", (byte)44);        
		registerSmiley("i-)", (byte)28);        
		registerSmiley("8-|", (byte)29);        
		registerSmiley("l-)", (byte)30);        
		registerSmiley(":-b", (byte)26);        
		registerSmiley(":-w", (byte)45);        
		registerSmiley("x-(", (byte)81);        
		registerSmiley(":-<", (byte)46);        
		registerSmiley(":->", (byte)82);        
		registerSmiley(">:p", (byte)47);        
		registerSmiley(":@>", (byte)49);        
		registerSmiley("~:>", (byte)52);        
		registerSmiley("%%-", (byte)54);        
		registerSmiley("~o)", (byte)57);        
		registerSmiley("8-x", (byte)59);        
		registerSmiley("=:)", (byte)60);        
		registerSmiley(">-)", (byte)61);        
		registerSmiley(":-l", (byte)62);        
		registerSmiley("b-(", (byte)66);        
		registerSmiley("$-)", (byte)64);        
		registerSmiley("[-x", (byte)68);        
		registerSmiley(">:/", (byte)70);        
		registerSmiley(";))", (byte)71);        
		registerSmiley("o->", (byte)72);        
		registerSmiley("o=>", (byte)73);        
		registerSmiley("o-+", (byte)74);        
		registerSmiley("(%)", (byte)75);        
		registerSmiley(":-\"", (byte)65);        
		registerSmiley(":-@", (byte)76);        
		registerSmiley(":-j", (byte)78);        
		registerSmiley("(*)", (byte)79);        
		registerSmiley(":)]", (byte)83);        
		registerSmiley(":-c", (byte)84);        
		registerSmiley(":-h", (byte)86);        
		registerSmiley(":-t", (byte)87);        
		registerSmiley("8->", (byte)88);        
		registerSmiley("%-(", (byte)90);        
		registerSmiley(":o3", (byte)91);        
		registerSmiley("b-)", (byte)16);        
		registerSmiley(">:)", (byte)19);        
		registerSmiley(":-o", (byte)13);        
		registerSmiley(":-p", (byte)80);        
		registerSmiley(":x", (byte)8);        
		registerSmiley(":p", (byte)10);        
		registerSmiley(":|", (byte)22);        
		registerSmiley(":>", (byte)15);        
		registerSmiley("x(", (byte)14);        
		registerSmiley(":)", (byte)1);        
		registerSmiley(":(", (byte)2);        
		registerSmiley(";)", (byte)3);        
		registerSmiley(":d", (byte)4);        
		registerSmiley("=;", (byte)27);        
	}
	
	/**
	 * Set to this in the constructor and returned by getSelf.
	 */
	private ChatScreen self;

	public ChatScreen(BackgroundScreen previousScreen, Contact contact) 
	{
		super(previousScreen);
		
		self = this;
		
		this.contact = contact;

		setSpacing(0);
		setPadding(0);		
		
		// The input field's menu handler forwards its keys to handleInputKey.
		inputField.setMenuHandler(new MenuHandler() {
			public boolean handleKey(int keyCode) {
				return handleInputKey(keyCode);
			}
		});
		
		addCommand(sendCommand);		
		addCommand(buzzCommand);
		addCommand(statusCommand);
		addCommand(iconCommand);
		
		// The Spy command is offered only for contacts on protocol 0.
		if (contact.protocol == 0)
			addCommand(spyCommand);
		
		addCommand(smileyCommand);

		addCommand(captureCommand);
		addCommand(sendFileCommand);
		addCommand(closeCommand);

		// The chat box sits above the input field, and the input field is selected so typing goes
		// into it.
		addItem(chatBox);
		addItem(inputField);
		select(inputField);
		
		setListener(this);
		
		if (chatBox.getLineHeight() < 18)
			chatBox.setLineHeight(18);
	}
	
	
	protected final void paintBackground(Graphics g) 
	{
		super.paintBackground(g);
		
		// The avatar is anchored by its top right corner at the right edge of the content area.
		if (avatar != null)
			g.drawImage(avatar, getPosX()+ getContentWidth(), getPosY(), Graphics.TOP | Graphics.RIGHT);
	}				
	

	/**
	 * Records the id in registration order and stores the code under that id, so ids must be below
	 * 93 and a repeated id keeps only the last code.
	 */
	private static void registerSmiley(String s, byte id)
	{
		smileyIds[smileyCount++] = id;
		smileyCodes[id] = s;		
	}


	// smileys.pak holds length-prefixed images, one per smiley id starting at 1
	private static synchronized Image loadSmileyImage(byte id)
	{
		// Reads the pack from its start on every call. Each entry is a two-byte big-endian length
		// followed by that many bytes, so for id 3 two entries are skipped and the third is read.
		// A zero-length entry or any exception gives null.
		Image image = null;

		try
		{
			DataInputStream is = new DataInputStream(resourceLock.getClass().getResourceAsStream("/res/img/smileys/smileys.pak"));

			byte[] tmp;
			for (int i = 0; i < id-1; i++)
			{
				int len = (is.read() << 8) + is.read();
				is.skip(len);
							
			}

			int len = (is.read() << 8) + is.read();
			tmp = new byte[len];
			is.readFully(tmp);

			if (len != 0)
				image = Image.createImage(tmp, 0, len);

			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return image;
	}

	
	/**
	 * Repeatedly finds the first registered code, in registration order, that occurs anywhere in
	 * the lowercased text. Text before that code is handled recursively, so lower-priority codes
	 * there are still converted; then the image is appended and the rest is scanned again. For 'hi
	 * :) ok', 'hi ' is appended as text, then the ':)' image, then ' ok' once no code remains. The
	 * loop ends because st keeps -1 from the last failed search.
	 */
	private static void appendWithSmileys(String m, TextArea d)
	{
		int st = 0;
			
		while (st != -1)
		{
			for (int i = 0; i < smileyCount; i++)
			{
				int s = smileyIds[i];
								
				if ((st = m.toLowerCase().indexOf(smileyCodes[s])) != -1)
				{
					if (st != 0)
						appendWithSmileys(m.substring(0, st), d);
																		
					if (smileyImages[s] == null)
						smileyImages[s] = loadSmileyImage((byte)s);

					d.appendImage(smileyImages[s]);
					
					m = m.substring(st+smileyCodes[s].length());
					
					break;
				}
			}
		}

		// Whatever text remains is appended in color 0.
		if (!m.equals(""))
			d.appendText(m, 0);

	}


	
	/**
	 * Adds a newline only before lines after the first, and holds the chat box lock so lines from
	 * appendMessage do not interleave.
	 */
	public final void appendLine(String m, int color)
	{
		synchronized (chatBox)
		{
			if (chatBox.isEmpty())
				chatBox.appendText(m, color);
			else chatBox.appendText("\n"+m, color);
		}
	}

	

	/**
	 * Sender side and minute of the previous message; the initial -1 makes the first message print
	 * a header.
	 */
	private int lastType = -1;
	private String lastTime = "";
	
	public final synchronized void appendMessage(String m, int type)
	{
		String nick = contact.label;
		int textColor = 0x0000DD;
		
		// Type 1 is the local user's own text: grey, and headed by the login name for the
		// contact's protocol.
		if (type == 1)
		{
			textColor = 0x404040;
			nick = Main.getLoginName(contact.protocol);
		}
		
		synchronized (chatBox)
		{
			Calendar today = Calendar.getInstance();
			int hours = today.get(Calendar.HOUR_OF_DAY);
			int minutes = today.get(Calendar.MINUTE);			                				
			// Zero-padded 24-hour time; for example 9 hours and 5 minutes gives '09:05'.
			String timeNow = (hours < 10 ? "0"+hours : ""+hours) + ":" + (minutes<10 ? "0"+minutes : ""+minutes);
			
			// A header is shown when the sender side changes or the minute differs, so a second
			// message from the same side at the same '09:05' gets only '> '.
			boolean printHeader = type != lastType || !lastTime.equals(timeNow);
						
			String newLine = chatBox.isEmpty() ? "" : "\n";
			if (printHeader)				
				newLine += nick + " (" + timeNow + ")";
			
			// The prompt is drawn in the sender's color, and the message body follows in color 0.
			chatBox.appendText(newLine+ "> ", textColor);
			
			lastType = type;
			lastTime = timeNow;
			
			appendWithSmileys(m, chatBox);
		}						
	}
	
	public final void insertSmiley(int smileyId)
	{
		// Inserts the text code, which appendMessage turns back into an image when the message is
		// shown.
		inputField.insertText(smileyCodes[smileyId]);
	}

	public final void setAvatar(Image avatar)
	{
		this.avatar = avatar;
		requestRepaint();
	}
	
	public final void showBuzz() 
	{
		// Nothing is shown or played while the contact's protocol is inactive.
		if (!Main.isProtocolActive(contact.protocol))
			return;
		
		appendLine("BUZZ!!!", 0xdd0000);
	
		Main.instance.playSound("/res/snd/buzz.wav");	

	}


	/**
	 * Each command maps to one action; status, spy, icon and buzz requests go to Main.link,
	 * addressed by the contact's protocol and name.
	 */
	public final void onCommand(Command2 c) 
	{
		if (c.equals(statusCommand))
		{
			Main.link.requestStatus(contact.protocol, contact.name);
			
		}		
		else if (c.equals(spyCommand))
		{
			Main.link.spy(contact.protocol, contact.name);
		}		
		else if (c.equals(sendCommand))
		{
			// While the protocol is inactive, the text stays in the field and nothing is sent.
			if (!Main.isProtocolActive(contact.protocol))
				return;
			
			// The text is shown in the chat before it is sent, and the field is cleared
			// afterwards.
			appendMessage(inputField.getText(), 1);
				
			Main.link.sendMessage(contact.protocol, contact.name, inputField.getText());	
			inputField.setText("");
		}
		else if (c.equals(buzzCommand))
		{
			showBuzz();
			Main.link.buzz(contact.protocol, contact.name);				
		}
		else if (c.equals(closeCommand))
		{			
			// Closing removes this screen's tab from the message list.
			AppController.messageList.removeTab(this);				
		}
		else if (c.equals(iconCommand))
		{
			Main.link.viewIcon(contact.protocol, contact.name);
		}
		else if (c.equals(smileyCommand))
		{
			smileySelector.showFor(this);
		}
		else if (c.equals(captureCommand))
		{
			new CaptureForm().startCapture(this);
		}
		else if (c.equals(sendFileCommand))
		{
			// File sending needs the phone's file API; otherwise a toast is shown for 3000 ms.
			if (Main.fileApiAvailable)
				BaseScreen.display.setActiveScreen(new InnerCommandListener(this, BaseScreen.display));
			else MainScreen.showToast("Feature not supported on this phone.", 3000);
			
		}
	}

	public final void show() 
	{
		
		AppController.messageList.selectTab(this);
		
	}


	protected final void onShow() 
	{
		// Gives the chat box all of the screen height except what the input field needs.
		chatBox.setMinHeight(0, getHeight()-inputField.getContentHeight());
	}
	
	
	public final boolean handleInputKey(int keyCode) 
	{
		try
		{		
			// select key, carriage return or newline sends the message
			if (keyCode == -5 || keyCode == '\n' || keyCode == '\r')
			{
				// The key is reported as handled, but nothing is sent while the protocol is
				// inactive.
				if (!Main.isProtocolActive(contact.protocol))
					return true;
				
				// An empty field returns false, so the key is left unhandled.
				if (inputField.getText().equals(""))
					return false;

				// Here the message is sent before it is appended, the reverse of the order used by
				// the Send command.
				Main.link.sendMessage(contact.protocol, contact.name, inputField.getText());		
				
				appendMessage(inputField.getText(), 1);				
				inputField.setText("");
				
				return true;
			}
			else if (keyCode == 7)
			{
				// Key code 7 buzzes, like the BUZZ command.
				showBuzz();
				Main.link.buzz(contact.protocol, contact.name);
				
				return true;
			}			
			else if (keyCode == 3)
			{
				// Key code 3 closes the tab but still falls through to return false.
				AppController.messageList.removeTab(this);					
			}
		}
		catch (Exception e)
		{
			// Any exception is shown to the user, and the key is reported as unhandled.
			AppController.showMessage(e.toString());
		}
		
		return false;
	}
	
	
	public final void onData(byte[] data) 
	{
		// Called with captured data, which is sent as a file named from the current time in
		// milliseconds with a .jpg ending.
		appendLine("Sending file...", 0x404040);
		Main.instance.sendFile(this, contact, System.currentTimeMillis()+".jpg", data);
	}


	public final Contact getContact() 
	{
		return contact;
	}



	/**
	 * Returns the self field of the given screen, which is that same screen.
	 */
	static ChatScreen getSelf(ChatScreen x)
	{
		return x.self;
	}
	
	
	
	
}
