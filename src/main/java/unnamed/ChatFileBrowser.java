/*
 * Lets the user pick a file from a chat and uploads it to that chat's contact on a background
 * thread. Progress is written into the owning ChatForm, and failures are shown as a toast.
 */
package unnamed;

import java.io.DataInputStream;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.Main;

public final class ChatFileBrowser extends FileBrowser {

    public final ChatForm chatForm;
    private final String contact;

    public ChatFileBrowser(ChatForm form, BackgroundScreen c, String contact) {
        super(c);
        this.chatForm = form;
        this.contact = contact;
    }

    /**
     * The file is read and uploaded on a new thread so the caller is not blocked. The path and
     * contact are copied into the thread's own final fields when it is created.
     */
    public final void onFileSelected(final String selectedPath) {
        new Thread() {
            private final String path;
            private final String contact;

            {
                this.path = selectedPath;
                this.contact = ChatFileBrowser.this.contact;
            }

            public final void run() {
                try {
                    chatForm.appendLine("Sending file...", 0x404040);
                    FileHandle fin = new FileHandle(path);
                    DataInputStream in = fin.openDataStream();
                    int dataLen = (int) fin.getSize();
                    // The upload name is the text after the last slash. "/a/b.txt" gives "b.txt",
                    // and a path with no slash gives lastIndexOf -1, so the whole path is used.
                    Main.uploadFile(null, new Contact(0, contact, null), path
                            .substring(path.lastIndexOf('/') + 1), in, dataLen);
                    in.close();
                    fin.close();
                } catch (Exception e) {
                    // Any exception from opening, sizing or uploading the file ends the thread,
                    // with the exception text shown as a toast.
                    MainScreen.showToast(e.toString(), 0);
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
