/*
 * Turns the app's actions into text commands on a Transport and turns the server's text and binary
 * messages into calls on Main. Each text command has an optional one-digit protocol prefix, then
 * the command name, a NUL and a body. authenticate and login block: they clear notification and
 * answered, send the request, and wait until onMessage handles AUTH or LOGIN, or onDisconnected
 * fires. A null notification means success. Per-protocol login state sits in arrays indexed 0 to
 * 2, the same indexes as protocolNames.
 */
package shm.mobile.shMessengerPlatinum;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.ServerConnection;
import unnamed.SocketChatConnection;
import unnamed.Transport;

public final class ServerLink implements ProtocolNames
{
	/**
	 * Chosen once in the constructor: a socket connection for type 0, an HTTP connection for type
	 * 1.
	 */
	private Transport transport;

	/** If waiting for notification, contains the notification string */
	private String notification;

	/** Set once the awaited answer has come, or the connection is lost */
	private boolean answered;

	private boolean loggedIn[] = new boolean[3];
	/**
	 * Set after authentication succeeds; close and onDisconnected clear it, and
	 * Main.handleDisconnect uses it to decide whether to show "Disconnected".
	 */
	public boolean loginPending;
	String[] loginNames = new String[3];

	/**
	 * Captured when the link is built, so Main.startApp must have run first.
	 */
	private Main main = Main.instance;
	int connType;

	public ServerLink(int connType, int delay) throws IOException
	{
		this.connType = connType;

		if(connType == 0)
		{
			// socket connection
			transport = new SocketChatConnection("sockserver.chat.example",
					6652, this);
		}
		else
			if(connType == 1)
			{
				// HTTP connection
				transport = new ServerConnection("wapserver.chat.example", this,
						0);
			}
	}

	public final void setHttpDelay(int delay)
	{
		// Only the HTTP connection has a timeout; for a socket connection the call has no effect.
		if(transport instanceof ServerConnection)
			((ServerConnection)transport).setTimeout(delay);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Notification System
	// /////////////////////////////////////////////////////////////////////////////

	private void notifyWaiters()
	{
		synchronized(this)
		{
			// Sets the flag while holding the monitor so that a waiter checking it cannot miss the
			// wake-up.
			answered = true;
			notifyAll();
		}
	}

	private void awaitResponse()
	{
		synchronized(this)
		{
			try
			{
				// wait() releases this object's monitor, which lets the synchronized onMessage,
				// running on the transport's thread, enter and deliver the answer. The loop waits
				// again after a wake-up that happens before the answer arrives.
				while(!answered)
					wait();
			}
			catch(Exception ex)
			{
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Serialization/Deserialization
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * Handles a message received from the server.
	 * 
	 * @param message Message to be handled.
	 */

	public final synchronized void onMessage(String message)
	{
		String command;
		String messageBody;
		int protocol = 0, separatorIndex, userAuthReason, answer;

		// Example: a protocol-1 message command holds "1MSG", NUL, "bob", NUL, "hi", which gives
		// protocol 1, command "MSG" and body "bob", NUL, "hi".
		if(Character.isDigit(message.charAt(0)))
		{
			protocol = Integer.parseInt("" + message.charAt(0));
			message = message.substring(1);
		}

		// A prefix digit of 3 or more has no slot in the three-entry arrays, so the message is
		// dropped.
		if(protocol >= loggedIn.length || protocol >= protocolNames.length)
			return;

		if((separatorIndex = message.indexOf("\0")) == -1) // should never run
			return;
		command = message.substring(0, separatorIndex);
		messageBody = message.substring(separatorIndex + 1);

		if(command.equals("AUTH"))
		{

			// A body of "0" means success; any other body is the error text returned by
			// authenticate, and the transport is dropped.
			if(!messageBody.equals("0"))
			{
				transport.disconnect();
				notification = messageBody;
			}
			notifyWaiters();
		}
		else
			if(command.equals("LOGIN"))
			{
				userAuthReason = Integer.parseInt(messageBody);

				// Codes 1 and 2 set the failure text. Code 3 reports a login from another device
				// and marks the protocol logged out. Any other code leaves notification null,
				// which login() treats as success.
				switch(userAuthReason)
				{
				case 1: // invalid login info
					notification = "You have entered invalid login information ("
						+ protocolNames[protocol] + ").";
					break;
				case 2: // timed out
					notification = "Login timed out ("
						+ protocolNames[protocol] + ").";
					break;
				case 3:
					Main.handleDuplicateLogin(protocol);
					loggedIn[protocol] = false;
					break;
				default:
				}

				notifyWaiters();
			}
			else
				if(command.equals("MSG"))
				{
					String jid = messageBody.substring(0, messageBody.indexOf("\0"));
					String data = messageBody.substring(messageBody.indexOf("\0") + 1);
					main.onMessage(protocol, jid, data);
				}
				else
					if(command.equals("BUZZ"))
					{
						main.onBuzz(protocol, messageBody);
					}
					else
						if(command.equals("LIST"))
						{
							// The body is user, NUL, status digits, NUL. Updates are ignored while
							// the protocol is not logged in.
							if(loggedIn[protocol])
							{
								int status;
								String user = messageBody.substring(0, messageBody.indexOf("\0"));
								messageBody = messageBody.substring(messageBody.indexOf("\0") + 1);
								status = Integer.parseInt(messageBody.substring(0, messageBody.indexOf("\0")));

								main.onStatusChange(protocol, user, status);
							}
						}
						else
							if(command.equals("GROUP"))
							{
								// The group name runs up to the first ':'; the rest is the
								// NUL-separated triples that Main.loadGroup parses.
								Main.loadGroup(protocol, messageBody.substring(0, messageBody.indexOf(":")),
										messageBody.substring(messageBody.indexOf(":") + 1));
							}
							else
								if(command.equals("STATUS"))
								{
									Main.setStatus(protocol, messageBody.substring(0, messageBody.indexOf("\0")),
											messageBody.substring(messageBody.indexOf("\0") + 1));
								}
								else
									if(command.equals("SPY"))
									{
										String user = messageBody.substring(0, messageBody.indexOf("\0"));
										String data = messageBody.substring(messageBody.indexOf("\0") + 1);
										Main.onSpy(protocol, user, data);
									}
									else
										if(command.equals("ADD_REQ"))
										{
											main.onAddRequest(protocol, messageBody.substring(0, messageBody
													.indexOf("\0")), messageBody.substring(messageBody.indexOf("\0") + 1));
										}
										else
											if(command.equals("ADD_RESP"))
											{
												// Subtracting 48 turns the digit character into its
												// value, so '0' becomes 0, meaning accepted.
												// substring(2) skips that digit and the one
												// separator after it.
												answer = messageBody.charAt(0) - 48;
												messageBody = messageBody.substring(2);
												// An accepted body has the form group:name, a
												// separator, then a status digit. For example,
												// "Friends:bob", a separator and "1" gives group
												// "Friends", buddy "bob" and status 1.
												if(answer == 0)
													//add to list
													Main
													.addBuddy(
															protocol,
															messageBody
															.substring(
																	0,
																	messageBody
																	.indexOf(":")),
																	messageBody
																	.substring(
																			messageBody
																			.indexOf(":") + 1,
																			messageBody
																			.length() - 2),
																			messageBody
																			.charAt(messageBody
																					.length() - 1) - 48);
												else
												// request rejected
													Main.onAddRejected(protocol, messageBody);
											}
											else
												if(command.startsWith("ADMIN_MSG"))
												{
													Main.showAdminMessage(messageBody);
												}
	}

	/**
	 * Handles an image received from the server: the sender's protocol byte,
	 * the zero-terminated user name, then the image data.
	 */
	public final synchronized void onData(byte[] data)
	{
		try
		{
			int dataLength = 0;
			int offset = 0;
			StringBuffer stringBuffer = new StringBuffer();
			int i = 0;
			// Byte 0 is the protocol index; the user name follows one character per byte up to a 0
			// byte, and the rest is the encoded image.
			byte sender = data[i++];
			if(sender < 0 || sender >= loggedIn.length)
				return;
			while(true)
			{
				// If no 0 byte ends the name, there is no image, so the data is dropped.
				if(i >= data.length)
					return;
				byte b = data[i++];
				if(b == 0)
					break;
				stringBuffer.append((char)b);
			}
			Image img = Image.createImage(data, i, data.length - i);
			Main.onImage(sender, stringBuffer.toString(), img);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called when the connection is lost.
	 */

	public final void onDisconnected()
	{
		// Marks every protocol logged out before Main clears the roster, then wakes any
		// authenticate or login still waiting so it does not block.
		for(int i = 0; i < 3; ++i)
			loggedIn[i] = false;
		Main.handleDisconnect(loginPending);
		loginPending = false;
		notifyWaiters();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Outgoing Communication
	// /////////////////////////////////////////////////////////////////////////////

	public final String authenticate(String username, String password)
	{
		notification = null;
		answered = false;

		// The version follows "AUTH" with no separator; the username and password come after it,
		// each preceded by a space.
		transport.sendText("AUTH" + Main.version + " " + username + " "
				+ password);
		awaitResponse();

		if(notification == null)
		{
			loginPending = true;
			// Sends the device details only after the server has accepted the credentials.
			transport.sendText("PLATFORM\0" + Main.deviceInfo);
		}

		return notification;
	}

	public final String login(int protocol, String username, String password,
			boolean invisible)
	{
		notification = null;
		answered = false;

		// Invisible sign-in uses the LOGIN_INV command with the same NUL-separated username and
		// password.
		if(invisible)
			transport.sendText("" + protocol + "LOGIN_INV" + "\0" + username
					+ "\0" + password);
		else
			transport.sendText("" + protocol + "LOGIN" + "\0" + username + "\0"
					+ password);
		awaitResponse();

		if(notification == null)
		{
			// The login name is recorded only on success, so getLoginName gives null for a failed
			// protocol.
			loggedIn[protocol] = true;
			loginNames[protocol] = username;
		}

		return notification;
	}

	public final void logout(int protocol)
	{
		if(transport != null)
		{
			transport.sendText("" + protocol + "LOGOUT");
		}

		// Clears the local flag even when there is no transport to send on.
		loggedIn[protocol] = false;
	}

	public final void close()
	{
		// Cleared before disconnecting so that a following disconnect callback does not show a
		// "Disconnected" message.
		loginPending = false;
		if(transport != null)
		{
			transport.sendText("CLOSE");
			transport.disconnect();
		}
	}

	public final void sendMessage(int protocol, String receiver, String message)
	{
		transport.sendText("" + protocol + "MSG" + "\0" + receiver + "\0"
				+ message);
	}

	public final void buzz(int protocol, String receiver)
	{
		transport.sendText("" + protocol + "BUZZ" + "\0" + receiver);
	}

	public final void sendStatus(String string, boolean online)
	{
		// Has no protocol prefix, so the status text and online flag are sent once for the whole
		// session.
		transport.sendText("STATUS\0" + string + "\0" + (online ? "1" : "0"));
	}

	public final void requestStatus(int protocol, String user)
	{
		transport.sendText("" + protocol + "STREQ" + "\0" + user);
	}

	public final void sendAddRequest(int protocol, String user, String group)
	{
		// The user and group share one field, split by ':'.
		transport.sendText("" + protocol + "ADD_REQ" + "\0" + user + ":" + group);
	}

	public final void sendGroupMessage(String message, String group)
	{
		transport.sendText("MSG_GRP\0" + group + ":" + message);
	}

	public final void removeBuddy(int protocol, String user, String cause)
	{
		transport.sendText("" + protocol + "RM_USER" + "\0" + user + ":" + cause);
	}

	public final void spy(int protocol, String user)
	{
		transport.sendText("" + protocol + "SPY" + "\0" + user);
	}

	public final void viewIcon(int protocol, String user)
	{
		transport.sendText("" + protocol + "IMG" + "\0" + user);
	}

	public final void sendBytes(byte[] data)
	{
		transport.sendData(data);
	}

	public final void sendAddResponse(int protocol, String user, int answer)
	{
		// The answer is the dialog result from AddRequestThread, where 0 means accepted.
		transport.sendText("" + protocol + "ADD_RESP" + "\0" + user + "\0"
				+ answer);
	}

	public final void sendFileData(String id, String fileName,
			InputStream stream, int length) throws IOException
	{
		transport.sendStream(id, fileName, stream, length);
	}

	public final String getSessionId()
	{
		return transport.getSessionId();
	}

	public final boolean isLoggedIn(int protocol)
	{
		// Throws for a protocol index outside 0 to 2.
		return loggedIn[protocol];
	}
}
