/*
 * A chat window made of a message log above a single input line, bound to one contact whose ID is
 * the form title. Outgoing text is sent through Main.link and echoed into the log with the same
 * appendMessage path used for incoming text. appendMessage scans the text for smiley codes and
 * replaces each one with an image, loaded lazily from a packed archive and cached in static arrays
 * shared by all chat windows. Commands also open a smiley picker, a camera capture flow that ends
 * in sendImage, or a file browser that uploads a chosen file.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.Main;

public final class ChatForm extends ItemList implements ActionListener {

    /**
     * Created once in the static initializer and shared by every chat window.
     */
    private static SmileyPicker smileyPicker = null;
    // generic widgets:
    private final TextArea log = new TextArea(this);
    // commands:
    private final Command2 closeCommand = new Command2(this, "Close");
    private final Command2 sendCommand = new Command2(this, "Send");
    private final Command2 smileyCommand = new Command2(this,
            "Insert smiley...");
    private final Command2 buzzCommand = new Command2(this, "BUZZ");
    private final Command2 statusCommand = new Command2(this, "Show Status");
    private final Command2 iconCommand = new Command2(this, "View Icon");
    private final Command2 spyCommand = new Command2(this, "Spy");
    private final Command2 captureCommand = new Command2(this,
            "Capture & send...");
    private final Command2 sendFileCommand = new Command2(this, "Send file...");
    // chat input field:
    private final TextField input = new TextField(this);
    /**
     * Image cache indexed by image number, not by registration order; an entry stays null until
     * that smiley is first shown.
     */
    private static Image[] smileyImages = new Image[93];
    /**
     * Smiley code text indexed by image number, filled by registerSmiley. Indexes that are never
     * registered stay null.
     */
    private static String[] smileyCodes = new String[93];
    /**
     * Image numbers in registration order. appendText tries codes in this order.
     */
    private static byte[] smileyIndexes = new byte[93];
    /**
     * Count of registered smileys, and the next free slot in smileyIndexes.
     */
    private static byte smileyCount = 0;
    /**
     * Used only as an object whose class loads the smiley archive resource.
     */
    private static Object resourceLock = new Object();
    /**
     * Optional picture drawn over the top-right corner of the form by paintBackground.
     */
    private Image image = null;

    static {
        // The picker and the smiley tables are built before any ChatForm exists, so every instance
        // finds them ready.
        smileyPicker = new SmileyPicker(ScreenManager.getInstance());
        registerSmileys();
    }

    public ChatForm(BackgroundScreen container) {
        super(container);
        setSpacing(0);
        setPadding(0);
        // Routes the input line's keys to handleFireKey, so the fire key or Enter sends the typed
        // text without the menu.
        input.setMenuHandler(new MenuHandler() {
            public boolean handleKey(int keyCode) {
                return handleFireKey(keyCode);
            }
        });
        addCommand(sendCommand);
        addCommand(buzzCommand);
        addCommand(statusCommand);
        addCommand(iconCommand);
        addCommand(spyCommand);
        addCommand(smileyCommand);
        addCommand(captureCommand);
        addCommand(sendFileCommand);
        addCommand(closeCommand);
        addItem(log);
        addItem(input);
        select(input);
        listener = this;
        // keep a minimum line height:
        if (log.getLineHeight() < 18) log.setLineHeight(18);
    }

    protected final void paintBackground(Graphics g) {
        super.paintBackground(g);
        if (image != null)
            g.drawImage(image, posX + width, posY, Graphics.TOP | Graphics.RIGHT); // overlay
    }

    /**
     * Records the code under its image number and appends the number to the scan order. A second
     * registration of the same image number would overwrite the code but add a second scan entry.
     */
    private static void registerSmiley(String code, byte imageIndex) {
        smileyIndexes[smileyCount++] = imageIndex;
        smileyCodes[imageIndex] = code;
    }

    /**
     * Order matters because appendText takes the first registered code found anywhere in the text.
     * Longer codes are listed before their prefixes, for example ":))" before ":)" and ":-p"
     * before ":p", so "haha :))" becomes one image 21 rather than image 1 followed by ")". All
     * letters are lowercase because matching is done on the lowercased message.
     */
    private static void registerSmileys() {
        registerSmiley("\\:d/", (byte) 69);
        registerSmiley("3:-o", (byte) 50);
        registerSmiley("@};-", (byte) 53);
        registerSmiley(":(|)", (byte) 51);
        registerSmiley("**==", (byte) 55);
        registerSmiley("(~~)", (byte) 56);
        registerSmiley(">:d<", (byte) 6);
        registerSmiley(":\">", (byte) 9);
        registerSmiley("[-o<", (byte) 63);
        registerSmiley(":)>-", (byte) 67);
        registerSmiley("^:)^", (byte) 77);
        registerSmiley(":-??", (byte) 89);
        registerSmiley("<:-p", (byte) 36);
        registerSmiley("<):)", (byte) 48);
        registerSmiley("*-:)", (byte) 58);
        registerSmiley("#:-s", (byte) 18);
        registerSmiley("o:-)", (byte) 25);
        registerSmiley(":-ss", (byte) 42);
        registerSmiley(":-*", (byte) 11);
        registerSmiley(";;)", (byte) 5);
        registerSmiley(":-/", (byte) 7);
        registerSmiley("~x(", (byte) 85);
        registerSmiley("=((", (byte) 12);
        registerSmiley(":-s", (byte) 17);
        registerSmiley(":((", (byte) 20);
        registerSmiley(":))", (byte) 21);
        registerSmiley("/:)", (byte) 23);
        registerSmiley("=))", (byte) 24);
        registerSmiley(":-&", (byte) 31);
        registerSmiley(":-$", (byte) 32);
        registerSmiley("[-(", (byte) 33);
        registerSmiley(":o)", (byte) 34);
        registerSmiley("8-}", (byte) 35);
        registerSmiley("(:|", (byte) 37);
        registerSmiley("=p~", (byte) 38);
        registerSmiley(":-?", (byte) 39);
        registerSmiley("#-o", (byte) 40);
        registerSmiley("=d>", (byte) 41);
        registerSmiley("@-)", (byte) 43);
        registerSmiley(":^o", (byte) 44);
        registerSmiley("i-)", (byte) 28);
        registerSmiley("8-|", (byte) 29);
        registerSmiley("l-)", (byte) 30);
        registerSmiley(":-b", (byte) 26);
        registerSmiley(":-w", (byte) 45);
        registerSmiley("x-(", (byte) 81);
        registerSmiley(":-<", (byte) 46);
        registerSmiley(":->", (byte) 82);
        registerSmiley(">:p", (byte) 47);
        registerSmiley(":@>", (byte) 49);
        registerSmiley("~:>", (byte) 52);
        registerSmiley("%%-", (byte) 54);
        registerSmiley("~o)", (byte) 57);
        registerSmiley("8-x", (byte) 59);
        registerSmiley("=:)", (byte) 60);
        registerSmiley(">-)", (byte) 61);
        registerSmiley(":-l", (byte) 62);
        registerSmiley("b-(", (byte) 66);
        registerSmiley("$-)", (byte) 64);
        registerSmiley("[-x", (byte) 68);
        registerSmiley(">:/", (byte) 70);
        registerSmiley(";))", (byte) 71);
        registerSmiley("o->", (byte) 72);
        registerSmiley("o=>", (byte) 73);
        registerSmiley("o-+", (byte) 74);
        registerSmiley("(%)", (byte) 75);
        registerSmiley(":-\"", (byte) 65);
        registerSmiley(":-@", (byte) 76);
        registerSmiley(":-j", (byte) 78);
        registerSmiley("(*)", (byte) 79);
        registerSmiley(":)]", (byte) 83);
        registerSmiley(":-c", (byte) 84);
        registerSmiley(":-h", (byte) 86);
        registerSmiley(":-t", (byte) 87);
        registerSmiley("8->", (byte) 88);
        registerSmiley("%-(", (byte) 90);
        registerSmiley(":o3", (byte) 91);
        registerSmiley("b-)", (byte) 16);
        registerSmiley(">:)", (byte) 19);
        registerSmiley(":-o", (byte) 13);
        registerSmiley(":-p", (byte) 80);
        registerSmiley(":x", (byte) 8);
        registerSmiley(":p", (byte) 10);
        registerSmiley(":|", (byte) 22);
        registerSmiley(":>", (byte) 15);
        registerSmiley("x(", (byte) 14);
        registerSmiley(":)", (byte) 1);
        registerSmiley(":(", (byte) 2);
        registerSmiley(";)", (byte) 3);
        registerSmiley(":d", (byte) 4);
        registerSmiley("=;", (byte) 27);
    }

    /**
     * Synchronized so only one thread at a time reads the archive. Returns null if the resource
     * cannot be opened, the entry has zero length or decoding fails. A null result is not cached
     * by appendText, so a later call for that smiley tries again.
     */
    private static synchronized Image loadSmileyImage(byte imageId) {
        Image smiley = null;
        InputStream smileys;
        try {
            // a packed image archive:
            smileys = resourceLock.getClass()
                    .getResourceAsStream("/res/img/smileys/smileys.pak");
        } catch (Exception e) {
            e.printStackTrace();
            return smiley;
        }
        try {
            // each entry: 2-byte big-endian length followed by the image data
            for (int i = 0; i < imageId - 1; ++i)
                smileys.skip((smileys.read() << 8) + smileys.read());
            // Image numbers are 1-based. For imageId 3, the loop above skips two entries by their
            // length prefixes, and this reads the third entry's length.
            int dataLen = (smileys.read() << 8) + smileys.read();
            byte[] smileyData = new byte[dataLen];
            // read may return fewer bytes than asked for, so it loops until the whole entry has
            // been copied.
            for (int len = dataLen; len > 0;)
                len -= smileys.read(smileyData, dataLen - len, len);
            if (dataLen != 0)
                smiley = Image.createImage(smileyData, 0, dataLen);
            smileys.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smiley;
    }

    /**
     * Repeatedly looks for the first registered code that occurs anywhere in buf. The text before
     * that code is handled by a recursive call, so it is also scanned for smileys. The image is
     * appended, and the scan restarts on the rest of buf from the first registered code. For "a :)
     * b :-*", ":-*" is registered earlier, so it is found first at offset 7. The recursion turns
     * "a :) b " into text, an image and text, and then image 11 is appended. The loop ends when a
     * full pass finds no code, and any leftover text is appended as plain text.
     */
    private static void appendText(String buf, TextArea box) {
        int seek = 0;
        byte imageId;
        while (seek != -1) {
            for (int i = 0; i < smileyCount; ++i) {
                imageId = smileyIndexes[i];
                // Matching is case-insensitive, so ":D" in a message matches the registered ":d".
                if ((seek = buf.toLowerCase()
                        .indexOf(smileyCodes[imageId])) != -1) {
                    // preceding text:
                    if (seek != 0)
                        appendText(buf.substring(0, seek), box); // recursive
                    if (smileyImages[imageId] == null) smileyImages[imageId] = loadSmileyImage(imageId);
                    box.appendImage(smileyImages[imageId]);
                    buf = buf.substring(seek + smileyCodes[imageId].length());
                    break;
                }
            }
        }
        // remaining chars in buf:
        if (!buf.equals("")) box.appendText(buf, 0);
    }

    /**
     * A newline is added only before lines after the first, so the log never starts with a blank
     * line. Locking on log keeps lines from different threads from interleaving.
     */
    public final void appendLine(String msg, int color) {
        synchronized (log) {
            if (log.isEmpty())
                log.appendText(msg, color);
            else
                log.appendText(new StringBuffer("\n").append(msg)
                        .toString(), color);
        }
    }

    /**
     * The author name in angle brackets is written in the user colour, and the body goes through
     * appendText so smileys become images. sender 1 marks the user's own messages, which get grey;
     * all other values get the default blue.
     */
    public final synchronized void appendMessage(String user, String msg,
            int sender) {
        int userColor = 0xdd;
        if (sender == 1)
            userColor = 0x404040;
        synchronized (log) {
            if (log.isEmpty())
                log.appendText(new StringBuffer("<").append(user)
                        .append("> ").toString(), userColor);
            else
                log.appendText(new StringBuffer("\n<").append(user)
                        .append("> ").toString(), userColor);
            appendText(msg, log);
        }
    }

    /**
     * index is an image number, the same key used by smileyCodes, not a position in the scan
     * order.
     */
    public final void insertSmiley(int index) {
        input.insertText(smileyCodes[index]);
    }

    public final void setImage(Image image) {
        this.image = image;
        requestRepaint();
    }

    /**
     * Every contact action uses the form title as the contact ID and account 0.
     */
    public final void onCommand(Command2 c) {
        if (c.equals(statusCommand)) {
            Main.link.requestStatus(0, getTitle());
        } else if (c.equals(spyCommand)) {
            Main.link.spy(0, getTitle());
        } else if (c.equals(sendCommand)) {
            // The text is sent, echoed into the log under the user's own login name, and then
            // cleared. Unlike handleFireKey, this path does not check for empty input.
            Main.link.sendMessage(0, getTitle(), input.getText());
            appendMessage(Main.getLoginName(0), input.getText(), 1);
            input.setText("");
        } else if (c.equals(buzzCommand)) {
            appendLine("BUZZ", 0xdd0000);
            Main.link.buzz(0, getTitle());
        } else if (c.equals(closeCommand)) {
            // Closing removes this chat's tab, found by the title, from the message list.
            AppController.messageList.removeTab(AppController.messageList.findTab(getTitle(), 0));
        } else if (c.equals(iconCommand)) {
            Main.link.viewIcon(0, getTitle());
        } else if (c.equals(smileyCommand)) {
            smileyPicker.open(this);
        } else if (c.equals(captureCommand)) {
            // capture and send to the contact
            VideoCapture cam = new VideoCapture();
            cam.open(this);
        } else if (c.equals(sendFileCommand)) chooseFile();
    }

    /**
     * Laying out this form means bringing its tab to the front in the message list.
     */
    public final void layoutItems() {
        AppController.messageList.selectTab(this);
    }

    public final void positionItems() {
        // The log takes all the height the input line leaves, which keeps the input at the bottom.
        log.setMinHeight(0, height - input.height);
    }

    /**
     * Returning false means the form shows no scroll bar of its own.
     */
    public final boolean updateScrollBar() {
        return false;
    }

    /**
     * Returns false, letting the key be handled elsewhere, unless it is -5 or carriage return and
     * there is text to send. Otherwise it sends and echoes the text like the Send command and
     * consumes the key.
     */
    public final boolean handleFireKey(int keyCode) {
        if (keyCode != -5 && keyCode != '\r') return false;
        if (input.getText().equals("")) return false;
        Main.link.sendMessage(0, getTitle(), input.getText());
        appendMessage(Main.getLoginName(0), input.getText(), 1);
        input.setText("");
        return true;
    }

    /**
     * Called when a captured camera image is accepted. The title is read on the calling thread,
     * and the upload then runs on a new thread. The file name is built from the current
     * millisecond time plus ".jpg", so repeated sends get different names.
     */
    public final void sendImage(final byte[] imageData) {
        final String title = getTitle();
        appendLine("Sending file...", 0x404040);
        new Thread() {
            private final String contact;
            private final byte[] data;

            {
                this.contact = title;
                this.data = imageData;
            }

            public final void run() {
                // post data
                Main.instance.sendFile(null, new Contact(0, contact, null),
                        new StringBuffer(String
                                .valueOf(System.currentTimeMillis()))
                                .append(".jpg").toString(), data);
            }
        }.start();
    }

    // opens a file browser to pick a file to send to the contact
    private void chooseFile() {
        // When the platform file API is not available, the user gets a three-second toast instead
        // of a browser.
        if (!Main.fileApiAvailable) {
            MainScreen.showToast("Feature not supported on this phone.",
                    3000);
            return;
        }
        final String sel = getTitle();
        // The browser keeps this form so it can report progress back into this log.
        ChatFileBrowser widget = new ChatFileBrowser(this, BaseScreen.display, sel);
        BaseScreen.display.setActiveScreen(widget);
    }

}
