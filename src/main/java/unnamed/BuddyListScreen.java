/*
 * Shows the IM buddy list as a grouped list of Contact rows, with one GroupEntry per group that
 * keeps an onlineCount. addBuddy, removeBuddy and setBuddyStatus keep that count in step with each
 * contact's status, where status 1 is treated as offline, and activateFocused rebuilds the group
 * labels from it. The showOffline flag decides whether status-1 contacts are hidden, and
 * applyOfflineVisibility applies it to every row. Commands are nested through addListener into
 * submenus, and onCommand dispatches the chosen one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.GroupEntry;
import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ProtocolNames;

/**
 *  List designed for BuddyList, implements IM functions.
 */
public final class BuddyListScreen extends GroupedList implements ActionListener, ProtocolNames {

    /**
     * Commands attached with addListener in the constructor become submenu entries of their parent
     * command instead of top-level menu items.
     */
    private final Command2 showHideCommand = new Command2(this, "Show/Hide Offline");
    private final Command2 buddyCommand = new Command2(this, "Buddy");
    private final Command2 setStatusCommand = new Command2(this, "Set Status");
    private final Command2 addCommand = new Command2(this, "Add...");
    private final Command2 removeCommand = new Command2(this, "Remove...");
    private final Command2 imCommand = new Command2(this, "IM");
    private final Command2 groupCommand = new Command2(this, "Group...");
    private final Command2 newCommand = new Command2(this, "New");
    private final Command2 webcamCommand = new Command2(this, "Start/stop webcam");
    private final Command2 imServicesCommand = new Command2(this, "IM services...");
    private final Command2 yahooCommand = new Command2(this, "Yahoo!...");
    private final Command2 msnCommand = new Command2(this, "MSN...");
    private final Command2 gtalkCommand = new Command2(this, "GTalk...");
    /**
     * Indexed [protocol][status]: rows 0, 1 and 2 hold the Yahoo, MSN and GTalk icons, and columns
     * 0 to 3 hold online, offline, busy and idle, as loaded below.
     */
    private static Image[][] statusIcons = new Image[3][4];
    /**
     * When false, contacts with status 1 are hidden and group labels show only the online count.
     */
    private boolean showOffline = false;
    /**
     * Read and written by other classes through the static accessors at the end of this class.
     */
    private CameraCapture webcam;
    private boolean webcamActive;

    static {
        // A single try covers every image, so one failing resource leaves it and all later entries
        // null, and only a stack trace is printed.
        try {
            statusIcons[0][0] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/ymsgOnline.png"));
            statusIcons[0][1] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/ymsgOffline.png"));
            statusIcons[0][2] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/ymsgBusy.png"));
            statusIcons[0][3] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/ymsgIdle.png"));
            statusIcons[1][0] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/msnOnline.png"));
            statusIcons[1][1] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/msnOffline.png"));
            statusIcons[1][2] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/msnBusy.png"));
            statusIcons[1][3] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/msnIdle.png"));
            statusIcons[2][0] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/gtalkOnline.png"));
            statusIcons[2][1] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/gtalkOffline.png"));
            statusIcons[2][2] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/gtalkBusy.png"));
            statusIcons[2][3] = Image.createImage(statusIcons.getClass().getResourceAsStream("/res/img/gtalkIdle.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BuddyListScreen(BackgroundScreen parent) {
        super(parent);
        // Starts with no groups, so each group is created later through getOrCreateGroup.
        groups.removeAllElements();
        // buddyCommand opens Add and Remove, imCommand opens Group and New, and New opens one
        // entry per protocol.
        buddyCommand.addListener(addCommand);
        buddyCommand.addListener(removeCommand);
        imCommand.addListener(groupCommand);
        imCommand.addListener(newCommand);
        newCommand.addListener(yahooCommand);
        newCommand.addListener(msnCommand);
        newCommand.addListener(gtalkCommand);
        addCommand(showHideCommand);
        addCommand(setStatusCommand);
        addCommand(buddyCommand);
        addCommand(imCommand);
        addCommand(imServicesCommand);
        addCommand(webcamCommand);
        addCommand(AppController.settingsCommand);
        addCommand(AppController.exitCommand);
        setListener((ActionListener) this);
        setListener(this);
        setTitle("Buddylist");
        setMenuHandler(new StarKeyListener(this));
    }

    /** Finds a buddy by protocol and name. */
    public final Contact findBuddy(int protocol, String name) {
        // Returns the first contact whose name matches exactly and whose protocol field equals
        // protocol.
        Object clo;
        Contact bh = null;
        // rows can hold entries that are not Contact, such as group rows; these are skipped.
        for (int n = 0; n < rows.size(); n++) {
            clo = rows.elementAt(n);
            if (clo instanceof Contact) {
                bh = (Contact) clo;
                if (bh.name.equals(name) && bh.protocol == protocol) {
                    return bh;
                }
            }
        }
        // Callers use null as the stop or ignore signal, as in the loop in removeBuddy and the
        // early return in setBuddyStatus.
        return null;
    }

    /** Adds a buddy, keeping the group sorted by name. */
    public final void addBuddy(int protocol, int side, String username, String
            displayed, int status, boolean updateNow) {
        // protocol must be 0 to 2 and status 0 to 3, otherwise the icon lookup throws
        // ArrayIndexOutOfBoundsException.
        Contact buddy = new Contact(protocol, username, statusIcons[protocol][status]);
        buddy.status = status;
        buddy.label = displayed;
        MenuItem2 item = buddy;
        // side is used directly as the group index.
        int groupTop = side;
        int groupCount;
        // Names compare case-insensitively. If the group is empty or the new name is not below the
        // last item, it is appended; otherwise it goes before the first larger item. Example:
        // [ann, Bob, carl] plus "bill": "bill" < "carl", then the scan stops at "bob", so it is
        // inserted at index 1.
        if ((groupCount = getGroupItemCount(groupTop)) != 0 && item.toString().toLowerCase().compareTo(getItem(groupTop, groupCount - 1).toString().toLowerCase()) < 0) {
            for (int n = 0; n < groupCount; n++) {
                if (item.toString().toLowerCase().compareTo(getItem(groupTop, n).toString().toLowerCase()) < 0) {
                    insertItem(groupTop, n, item);
                    break;
                }
            }
        } else {
            insertItem(groupTop, groupCount, item);
        }
        // Only contacts not at status 1 raise the group's online count. An offline contact is
        // hidden unless showOffline is set.
        if (status == 1 && !showOffline) {
            hideItem(buddy);
        } else if (status != 1) {
            ((GroupEntry) groups.elementAt(side)).onlineCount++;
        }
        // With updateNow false the group labels keep their old counts until a later call refreshes
        // them.
        if (updateNow) {
            activateFocused();
        }
    }

    /** Removes existing buddy. */
    public final void removeBuddy(Contact removed, boolean updateList) {
        // A null contact is ignored.
        if (removed == null) {
            return;
        }

        // Removes every entry with the same protocol and name. It decrements the online count of
        // the group at groupNumber once for each removed entry that was online.
        do {
            removeItem(removed, false);
            // Each removed entry uses its own groupNumber, so the count drops in whichever group
            // held that copy.
            if (removed.status != 1) {
                ((GroupEntry) groups.elementAt(removed.groupNumber)).onlineCount--;
            }
        } while ((removed = findBuddy(removed.protocol, removed.name)) != null);

        // Passing false lets callers such as removeProtocolBuddies delay the label refresh until
        // all removals are done.
        if (updateList) {
            activateFocused();
        }
    }

    /** Removes all buddies of the given protocol and prunes groups. */
    public final void removeProtocolBuddies(int protocol) {
        Object clo;
        Contact bh;
        // Walks backwards so removals don't shift entries not yet visited. removeBuddy also drops
        // the buddy's entries in other groups, so the position is kept inside the shrunken list.
        for (int n = rows.size() - 1; n >= 0; n = Math.min(n, rows.size()) - 1) {
            clo = rows.elementAt(n);
            if (clo instanceof Contact) {
                bh = (Contact) clo;
                if (bh.protocol == protocol) {
                    removeBuddy(bh, false);
                }
            }
        }

        GroupEntry group;
        // Walking groups from the end keeps the indices of groups not yet visited valid as groups
        // are removed. A group is dropped when its entryCount is 1 or less.
        for (int n = groups.size() - 1; n >= 0; n--) {
            group = (GroupEntry) groups.elementAt(n);
            if (group.entryCount <= 1) {
                removeGroup(group);
            }
        }
        // Refreshes labels once, after all buddies and groups are gone.
        activateFocused();
    }

    /** Updates buddy status. */
    public final void setBuddyStatus(int protocol, String name, int icon) {
        Contact buddy;
        // Unknown contacts are ignored. Only the first matching entry is updated.
        if ((buddy = findBuddy(protocol, name)) == null) {
            return;
        }
        // The count changes only when the status crosses status 1. Example: 0 to 2 leaves it
        // unchanged, 1 to 3 adds one, and 2 to 1 subtracts one. Labels are rebuilt only in those
        // cases.
        if (icon != 1 && buddy.status == 1) {
            ((GroupEntry) groups.elementAt(buddy.groupNumber)).onlineCount++;
            activateFocused();
        } else if (icon == 1 && buddy.status != 1) {
            ((GroupEntry) groups.elementAt(buddy.groupNumber)).onlineCount--;
            activateFocused();
        }
        buddy.status = icon;
        // icon also indexes the status column of statusIcons, so it must be 0 to 3.
        setItemLabelAndImage(buddy, buddy.label, statusIcons[protocol][icon]);
        // Re-applies the offline rule to the changed contact, so a contact going offline
        // disappears at once when showOffline is off.
        if (icon == 1 && !showOffline) {
            hideItem(buddy);
        } else {
            showItem(buddy);
        }
    }

    /** Gets status of specified contact. */
    public final int getBuddyStatus(int protocol, String name) {
        Contact bh;
        if ((bh = findBuddy(protocol, name)) != null) {
            return bh.status;
        } else {
            // -1 cannot be a valid status, because statuses index the 0 to 3 icon columns.
            return -1;
        }
    }

    /** Gets an existing group or creates a new one. */
    public final int getOrCreateGroup(String groupName) {
        GroupEntry group;
        // The name match is exact and case-sensitive. An existing group returns its position, and
        // a new group returns the groupNumber it holds after addGroup.
        for (int n = 0; n < groups.size(); n++) {
            group = (GroupEntry) groups.elementAt(n);
            if (group.groupName.equals(groupName)) {
                return n;
            }
        }
        group = new GroupEntry(groupName);
        addGroup(group);
        return group.groupNumber;
    }

    /**
     * Applies the showOffline rule to every contact row, then rebuilds labels, whose format
     * depends on showOffline, and repaints.
     */
    public final void applyOfflineVisibility() {
        Object item;
        for (int n = 0; n < rows.size(); n++) {
            if ((item = rows.elementAt(n)) instanceof Contact) {
                Contact buddy = (Contact) item;
                if (buddy.status == 1 && !showOffline) {
                    hideItem(buddy);
                } else {
                    showItem(buddy);
                }
            }
        }

        activateFocused();
        super.requestRepaint();
    }

    /**
     * Rebuilds every group label. With 2 online contacts it gives "Friends (2)" when offline
     * contacts are hidden. With 5 items in the group and showOffline on it gives "Friends (2/5)".
     */
    private void activateFocused() {
        GroupEntry group;
        for (int n = 0; n < groups.size(); n++) {
            group = (GroupEntry) groups.elementAt(n);
            setGroupLabel(n, group.groupName + " (" + group.onlineCount
                    + (showOffline ? ("/" + getGroupItemCount(n)) : "") + ")");
        }
    }

    /**
     * Handles menu actions.
     */
    public final void onCommand(Command2 click) {
        if (click.equals(setStatusCommand)) {
            AppController.canvas.setActiveScreen(AppController.statusChooser);
        } else if (click.equals(showHideCommand)) { // show/hide offline
            // Flips the flag and then re-applies it to every row.
            showOffline = !showOffline;
            applyOfflineVisibility();
        } else if (click.equals(addCommand)) {
            AppController.showSearch(groups, "", 0);
        } else if (click.equals(groupCommand)) { // Group
            // Passes the live groups vector, not a copy.
            Vector groupList = groups;
            AppController.groupMessageForm.setGroups(groupList);
            AppController.canvas.setActiveScreen(AppController.groupMessageForm);
        } else if (click.equals(webcamCommand)) {
            try {
                // If a capture exists and is playing, it is stopped through resizeVideo, the
                // reference is dropped for garbage collection, and the status text is sent.
                // Otherwise a WebcamShareThread is started for this screen.
                if (webcam != null && CameraCapture.isPlaying()) {
                    webcam.resizeVideo();
                    webcam = null;
                    System.gc();
                    Main.link.sendStatus("Mobile Messenger www.mobile-messenger.example", false);
                } else {
                    new WebcamShareThread(this).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (click.equals(removeCommand)) {
            String groupName;
            int answer;
            // Nothing happens when the focus is on a group row, because only contact rows are cast
            // to Contact.
            if (!isFocusOnGroup()) {
                Contact bh = (Contact) getFocusedItem();
                groupName = ((GroupEntry) groups.elementAt(bh.groupNumber)).groupName;
                // ask blocks until a key answers it, and only a result of 0 removes the contact.
                // Main.link is told first, then every local entry with that protocol and name is
                // removed and labels are refreshed.
                if ((answer = new ConfirmDialog().ask("Remove " + bh + " from your list?")) == 0) {
                    Main.link.removeBuddy(bh.protocol, bh.name, groupName);
                    removeBuddy(bh, true);
                }
            }
        } else if (click.equals(yahooCommand)) {
            // Each protocol entry returns early when its protocol index (0 Yahoo, 1 MSN, 2 Google)
            // is inactive. An empty ID opens no chat.
            if (!Main.isProtocolActive(0)) {
                return;
            }
            String uin = new InputPrompt(BaseScreen.display).promptText("Send an Instant Message", "Yahoo! ID:");
            if (!uin.equals("")) {
                AppController.openChat(0, uin).show();
            }
        } else if (click.equals(msnCommand)) {
            if (!Main.isProtocolActive(1)) {
                return;
            }
            String uin = new InputPrompt(BaseScreen.display).promptText("Send an Instant Message", "MSN ID:");
            if (!uin.equals("")) {
                AppController.openChat(1, uin).show();
            }
        } else if (click.equals(gtalkCommand)) {
            if (!Main.isProtocolActive(2)) {
                return;
            }
            String uin = new InputPrompt(BaseScreen.display).promptText("Send an Instant Message", "Google ID:");
            if (!uin.equals("")) {
                AppController.openChat(2, uin).show();
            }
        } else if (click.equals(imServicesCommand)) {
            AppController.showMenu();
        }
    }

    /**
     * Activates buddy for IM.
     */
    public final void handleSelect(MenuItem2 selected) {
        // Assumes the selected item is a Contact row.
        Contact buddy = (Contact) selected;
        AppController.openChat(buddy.protocol, buddy.name).show();
    }

    /**
     * Returns group index or -1.
     */
    public final int indexOfGroup(String groupName) {
        GroupEntry group;
        // Same lookup as getOrCreateGroup, but it returns -1 instead of creating a group.
        for (int i = 0; i < groups.size(); ++i) {
            group = (GroupEntry) groups.elementAt(i);
            if (group.groupName.equals(groupName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the groups.
     */
    public final Vector getGroups() {
        // Returns the field itself, so changes made by the caller change this list's groups.
        return groups;
    }

    /**
     * Public entry point that forwards to GroupedList's repaint.
     */
    public final void requestRepaint() {
        super.requestRepaint();
    }

    /**
     * Static accessors that give other classes access to the private webcam fields.
     */
    static CameraCapture getWebcam(BuddyListScreen blScreen) {
        return blScreen.webcam;
    }

    static void setWebcam(BuddyListScreen blScreen, CameraCapture webcam) {
        blScreen.webcam = webcam;
    }

    static boolean isWebcamActive(BuddyListScreen blScreen) {
        return blScreen.webcamActive;
    }

    static void setWebcamActive(BuddyListScreen blScreen, boolean webcamActive) {
        blScreen.webcamActive = webcamActive;
    }
}
