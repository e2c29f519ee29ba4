package org.quickserver.net.qsadmin;

import java.io.IOException;

import org.quickserver.net.server.ClientHandler;
import org.quickserver.net.server.QuickAuthenticator;
import org.quickserver.net.server.QuickServer;

/*
 * Stand-in for QuickServer's QSAdminServer: a line console that asks the authenticator first
 * (closing the connection when it refuses), hands each command to the plug-in and answers an
 * error for those it leaves
 */
public class QSAdminServer extends QuickServer {

	private QuickAuthenticator authenticator;
	private CommandPlugin plugin;

	public QSAdminServer(QuickAuthenticator authenticator, CommandPlugin plugin)
	{
		this.authenticator = authenticator;
		this.plugin = plugin;
	}

	@Override
	protected void serve(ClientHandler handler)
	{
		try {
			if (authenticator.askAuthorisation(handler)) {
				String command;
				while ((command = handler.readLine()) != null) {
					if (!plugin.handleCommand(handler, command)) handler.sendClientMsg("-ERR unknown command");
				}
			}
		} catch (IOException e) {
			// the client has gone
		}
		handler.closeConnection();
	}
}
