/*
 * Speaks a line-based text protocol with the chat server. Each send method formats a keyword
 * followed by space- or colon-separated fields and hands it to the TransferHandler through
 * onError. Incoming lines reach handleLine, which splits off the keyword at the first space and
 * dispatches to the Main instance or to Main's static methods; image payloads go through
 * handleImageData. The authenticated and loggedIn flags record the AUTH and LOGIN replies. LIST
 * lines are applied only after login, and onReady reports a reset only before authentication.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import shm.mobile.shMessengerPlatinum.Main;

public final class ServerLink
{
  
  private TransferHandler connection;
  private Main resolver;
  
  private boolean    authenticated;
  private boolean    loggedIn;
  
  public ServerLink(Main resolver, int type, int authMode) throws Exception
  {
    this.resolver = resolver;
    
    // Type 0 uses a SocketLink and 1 a ChatSession; any other type leaves connection null.
    if (type == 0)
    {
      connection = new SocketLink("socket.chat.example", 6652, this);
    }
    else if (type == 1)
    {
      connection = new ChatSession("wap.chat.example", this, authMode);
    }
  }
  
  public final void sendAuth(String username, String password)
  {
    // Cleared here and set again only by an AUTH reply other than 0. The version follows the
    // keyword directly, so version 2 with user bob and password x sends AUTH2 bob x.
    authenticated = false;
    connection.onError(new StringBuffer("AUTH")
                              .append(resolver.version)
                              .append(" ")
                              .append(username)
                              .append(" ")
                              .append(password)
                              .toString());
  }
  
  public final void sendLogin(String username, String password, boolean invisible)
  {
    if (invisible)
    {
      connection.onError(new StringBuffer("LOGIN_INV ")
                                .append(username)
                                .append(" ")
                                .append(password)
                                .toString());
    }
    else
    {
      connection.onError(new StringBuffer("LOGIN ")
                                .append(username)
                                .append(" ")
                                .append(password)
                                .toString());
    }  
  }
  
  public final void sendLogout()
  {
    // The handler's onStart follows the LOGOUT command, as it also does after AUTH success and
    // after LOGIN replies 1 to 3.
    connection.onError("LOGOUT");
    connection.onStart();
  }
  
  public final void sendMessage(String to, String message)
  {
    connection.onError(new StringBuffer("MSG ")
                              .append(to)
                              .append(" ")
                              .append(message)
                              .toString());
  }
  
  public final void sendBuzz(String to)
  {
    connection.onError(new StringBuffer("BUZZ ").append(to).toString());
  }
  
  public final void sendStatus(String message, boolean global)
  {
    connection.onError(new StringBuffer("STATUS ")
                              .append(message)
                              .append(" ")
                              .append(global ? "1" : "0")
                              .toString());
  }
  
  public final void sendStatusRequest(String from)
  {
    connection.onError(new StringBuffer("STREQ ").append(from).toString());
  }
  
  public final void sendAddRequest(String net, String nick)
  {
    connection.onError(new StringBuffer("ADD_REQ ")
                              .append(net)
                              .append(":")
                              .append(nick)
                              .toString());
  }
  
  public final void sendGroupMessage(String message, String groupName)
  {
    connection.onError(new StringBuffer("MSG_GRP ")
                              .append(groupName)
                              .append(":")
                              .append(message)
                              .toString());
  }
  
  public final void sendRemoveUser(String nick, String group)
  {
    
    connection.onError(new StringBuffer("RM_USER ")
                              .append(nick)
                              .append(":")
                              .append(group)
                              .toString());
  }
  
  public final void sendSpy(String nick)
  {
    connection.onError(new StringBuffer("SPY ").append(nick).toString());
  }
  
  public final void sendImage(String nick)
  {
    connection.onError(new StringBuffer("IMG ").append(nick).toString());
  }
  
  public final void sendAddResponse(String nick, int response)
  {
    connection.onError(new StringBuffer("ADD_RESP ")
                              .append(nick)
                              .append(" ")
                              .append(response)
                              .toString());
  }
  
  public final void sendFile(String nick, String name, 
                             InputStream stream, int size) throws Exception
  {
    connection.onReceive(nick, name, stream, size);
  }
  
  public final synchronized void handleLine( String str )
  {
    int index = -1;
    // Lines without a space carry no arguments and are dropped.
    if ((index = str.indexOf(" ")) == -1)
    {
      return;
    }
    
    String key        = str.substring(0, index);
    String remaining  = str.substring(index + 1);
    
    if (key.equals("AUTH"))
    {
      // Any reply other than 0 counts as authenticated; Main.onSignInStatus gets the raw reply
      // either way.
      if (!remaining.equals("0"))
      {
        authenticated = true;
        connection.onStart();
      }
      Main.onSignInStatus(remaining);
      return;
    }
    if (key.equals("LOGIN"))
    {
      // Reply 0 marks the session logged in; 1 to 3 call onStart before reporting the code, and
      // other values are ignored.
      if (remaining.equals("0"))
      {
        loggedIn = true;
        resolver.onLoginResult(0);
      }
      
      if (remaining.equals("1"))
      {
        connection.onStart();
        resolver.onLoginResult(1);
        return;
      }
      
      if (remaining.equals("2"))
      {
        connection.onStart();
        resolver.onLoginResult(2);
        return;
      }
      
      if (remaining.equals("3"))
      {
        connection.onStart();
        resolver.onLoginResult(3);
        return;
      }
    }
    else if (key.equals("MSG"))
    {
      // User is the text before the first space and message is everything after it, so MSG bob hi
      // there yields bob and hi there.
      index = remaining.indexOf(" ");
      String user       = remaining.substring(0, index);
      String message    = remaining.substring(index + 1);
      resolver.onMessage(user, message);
      return;
    }
    else if (key.equals("BUZZ"))
    {
      resolver.onBuzz(remaining);
    }
    
    else if (key.equals("LIST") && loggedIn)
    {
      // Update a user's status
      String buddy = null;
      int status  = 0;
      
      // Consumes name-status pairs that each end in a space: alice 1 bob 0 plus a trailing space
      // yields (alice,1), then (bob,0), and leaves an empty string, which ends the loop.
      while (remaining.length() > 1)
      {
        buddy           = remaining.substring(0, remaining.indexOf(" "));
        remaining       = remaining.substring(remaining.indexOf(" ") + 1);
        status = Integer.parseInt(remaining.substring(0, remaining.indexOf(" ")));
        remaining       = remaining.substring(remaining.indexOf(" ") + 1);
        
        resolver.onPresenceChanged(buddy, status);
      }
      return;
    }
    else if (key.equals("GROUP"))
    {
      // Load a group
      String buddy   = null;
      String group   = null;
      
      // The group name runs to the first colon; the rest, any later colons included, is passed as
      // the buddy text.
      group           = remaining.substring(0, remaining.indexOf(":"));
      remaining       = remaining.substring(remaining.indexOf(":") + 1);
      buddy  = remaining;
      
      resolver.loadBuddies(group, buddy);
      
      return;
    }
    else if (key.equals("STATUS"))
    {
      Main.setContactStatus(remaining.substring(0, remaining.indexOf(" ")),
      remaining.substring(remaining.indexOf(" ") + 1));
      return;
    }
    
    else if (key.equals("SPY"))
    {
      Main.showSpyMessage(remaining.substring(0, remaining.indexOf(" ")), 
                          remaining.substring(remaining.indexOf(" ") + 1));
      return;
    }
    else if (key.equals("ADD_REQ"))
    {
      resolver.onBuddyRequest(remaining.substring(0, remaining.indexOf(" ")), 
                              remaining.substring(remaining.indexOf(" ") + 1));
      return;
    }
    
    else if (key.equals("ADD_RESP"))
    {
      // Subtracting 48 turns the ASCII digit into its value, and substring(2) drops the digit and
      // its separator. For 0 friends:bob 3, setBuddyGroup gets friends, bob and 3; the last char
      // is read as a digit and the two chars before the end are cut from the name.
      int response = remaining.charAt(0) - 48;
      remaining = remaining.substring(2);
      if (response == 0)
      {
        resolver.setBuddyGroup(remaining.substring(0, remaining.indexOf(":")), 
                               remaining.substring(remaining.indexOf(":") + 1, 
                               remaining.length() - 2), 
                               remaining.charAt(remaining.length() - 1) - 48);
      }
      else
      {
        // Any non-zero response passes the rest of the line, unsplit, to onRequestRejected.
        resolver.onRequestRejected(remaining);
      }
      return;
    }
    else if (key.startsWith("ADMIN_MSG"))
    {
      Main.showInfo(remaining);
    }
  }
    
  public final synchronized void handleImageData(byte[] data)
  {
    try
    {
      // Bytes up to the first zero byte become the name, one char each, and the image is decoded
      // from the byte after it to the end, so a 3-byte name puts the image at offset 4.
      byte segmentPos    = 0; // the scan state
      
      StringBuffer buffer = new StringBuffer();
      
      // Byte 0 marks the end of the name prefix
      while (data[segmentPos++] != 0)
      {
        buffer.append((char)data[segmentPos - 1]);
      }
      
      // Create the image
      Image value = Image.createImage(data, segmentPos, data.length - segmentPos);
      Main.showImage(buffer.toString(), value);
    }
    catch (Exception e)
    {
      // Any failure, such as a missing zero byte or undecodable data, is printed and no image is
      // shown.
      e.printStackTrace();
    }
  }
  
  public final void onDisconnect()
  {
    resolver.onConnectionFailed();
  }
  
  public final void onReady()
  {
    if (!authenticated)
    {
      resolver.onConnectionReset();
    }
  }
  
  public final void onLoggedIn()
  {
    resolver.onConnectionTimeout();
  }
  
}
