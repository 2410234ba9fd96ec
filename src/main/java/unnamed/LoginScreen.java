/*
 * Edits one IM service's login in a frame anchored to the bottom of the screen. selectService sets
 * the field labels, pushes the screen and fills the fields from Main.settings under the
 * protocolNames prefix. Set pops the screen, stores username, password, the invisible flag and the
 * login flag, checks the host's toggle, and connects when a login is pending. Cancel only pops the
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ProtocolNames;

public final class LoginScreen extends ItemList implements ActionListener, ProtocolNames {

   private TextField usernameField;
    private PasswordField passwordField;
    private CheckBoxItem invisibleBox;
    private int serviceIndex;
    private final Command2 setButton = new Command2(this,"Set");
    private final Command2 cancelButton = new Command2(this,"Cancel");

    private ConfigForm host;

    public LoginScreen(ConfigForm form) {
        super(form);
        host=form;
        setSpacing(5);
        setPadding(5);
        usernameField=new TextField(this,"Username:");
        passwordField=new PasswordField(this,"Password:");
        invisibleBox=new CheckBoxItem(this,"Invisible");
        addItem(usernameField);
        addItem(passwordField);
        addItem(invisibleBox);
        addCommand(setButton);
        addCommand(cancelButton);
        setListener(this);
    }

    protected final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // The first setBounds lets the items lay out at full size. The height is then reduced to
        // their sum plus padding and anchored to the bottom. Example: h 300 and a computed height
        // of 100 put the top at y + 200.
        int computedHeight=invisibleBox.getContentHeight()+usernameField.getContentHeight()+passwordField.getContentHeight()+2*getPadding();
        super.setBounds(x, y+h-computedHeight, w, computedHeight);
    }

    public final void selectService(int serviceIndex) {
        this.serviceIndex=serviceIndex;
        // Indices outside 0 to 2 keep the previous labels.
        switch (serviceIndex) {
            case 0:
                usernameField.setLabel("Yahoo! ID:");
                passwordField.setLabel("Yahoo! password:");
                break;

            case 1:
                usernameField.setLabel("MSN email:");
                passwordField.setLabel("MSN password:");
                break;

            case 2:
                usernameField.setLabel("Google ID:");
                passwordField.setLabel("Google password:");
                break;
        }
        BaseScreen.display.pushScreen(this);
        select(usernameField);
        // Settings keys are the protocol name followed by Username, Password or Invisible.
        String prefix=protocolNames[serviceIndex];
        String existingValue=(String)Main.settings.get(prefix+"Username");
        usernameField.setText((existingValue==null)?"":existingValue);
        existingValue=(String)Main.settings.get(prefix+"Password");
        passwordField.setText((existingValue==null)?"":existingValue);
        existingValue=(String)Main.settings.get(prefix+"Invisible");
        // Invisible is checked only when the stored value is exactly "1", matching what onCommand
        // writes.
        invisibleBox.setChecked(existingValue!=null && existingValue.equals("1"));
        requestRepaint();
    }

    protected final void paintBackground(Graphics g) {
        int x = this.getPosX();
        int y = this.getPosY();
        int w = this.getContentWidth();
        int h = this.getContentHeight();
        MainScreen.drawStretchedFrame(g, Theme.frameImage, x, y, w, h);
        BaseScreen.display.paintSoftKeys(g);
    }

    protected final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public final void onCommand(Command2 command) {
        // Both buttons close the screen first; only Set saves anything.
        BaseScreen.display.popScreen(this);
        if(command==setButton) {
            String username=usernameField.getText();
            String password=passwordField.getText();
            String prefix=protocolNames[serviceIndex];
            Main.settings.put(prefix+"Username",usernameField.getText());
            Main.settings.put(prefix+"Password",passwordField.getText());
            Main.settings.put(prefix+"Invisible",invisibleBox.isChecked()?"1":"0");
            Main.settings.put(prefix+"Login","1");
            // The host's toggle for this same service index is checked to match the saved login.
            host.toggles[serviceIndex].setChecked(true);
            // Connects only when a link exists and it is waiting for a login.
            if (Main.link!=null && Main.link.loginPending)
                Main.connect();
        }

    }

}
