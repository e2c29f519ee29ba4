package org.quickserver.net.server;

import java.io.IOException;

/*
 * Stand-in for QuickServer's QuickAuthenticator: asks a client for its credentials in lines
 */
public abstract class QuickAuthenticator {

	public abstract boolean askAuthorisation(ClientHandler handler) throws IOException;

	// sends the prompt and returns the line answered, null when the client has gone
	public String askStringInput(ClientHandler handler, String prompt) throws IOException
	{
		handler.sendClientMsg(prompt);
		return handler.readLine();
	}

	public void sendString(ClientHandler handler, String msg) throws IOException
	{
		handler.sendClientMsg(msg);
	}
}
