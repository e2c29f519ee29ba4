/*
 * Handles commands typed on the QuickServer admin console and acts on the shared
 * CodelabServer.INSTANCE. Returning true tells the caller this plugin answered the command.
 * Returning false, as happens for any word it does not know, means the plugin did not handle it.
 */
package codelab.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.quickserver.net.qsadmin.CommandPlugin;
import org.quickserver.net.server.ClientHandler;

public class MepaServerQSAdminCommandPlugin implements CommandPlugin {

	@Override
	public boolean handleCommand(ClientHandler handler, String cmd) throws SocketTimeoutException, IOException {

		// Trimming and lowercasing make " Clients " and "CLIENTS" match the "clients" case.
		switch(cmd.trim().toLowerCase()) {
		// These three words get an error reply and still return true, so this plugin counts them
		// as handled.
		case "start":
		case "stop":
		case "kill":
			handler.sendClientMsg("-ERR inhibited command");
			return true;

		case "shutdown":
			// The server is shut down before the reply is written to this admin connection.
			CodelabServer.INSTANCE.shutdown();
			handler.sendClientMsg("Restart the server");
			return true;

		case "clients":
			int clients = CodelabServer.INSTANCE.getConnectedClients().size();
			if(clients == 0) handler.sendClientMsg("No client connected");
			else handler.sendClientMsg(String.format("%d clients connected", clients));
			return true;

		case "restart":
			// On failure, two lines tell the admin to act on the host machine.
			boolean restartOk = CodelabServer.INSTANCE.restart();
			if(restartOk) handler.sendClientMsg("Server restarted");
			else {
				handler.sendClientMsg("Unable to restart the server");
				handler.sendClientMsg("Connect to the host machine");
			}
			return true;

		case "help":
			handler.sendClientMsg("   shutdown : shutdown server");
			handler.sendClientMsg("   restart  : restart server");
			handler.sendClientMsg("   clients  : list of connected clients");
			handler.sendClientMsg("   help     : list of commands");
			return true;

		default: return false;
		}
	}
}
