package org.quickserver.net.qsadmin;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.quickserver.net.server.ClientHandler;

/*
 * Stand-in for QuickServer's CommandPlugin: true when it has handled the admin command
 */
public interface CommandPlugin {

	public boolean handleCommand(ClientHandler handler, String command) throws SocketTimeoutException, IOException;
}
