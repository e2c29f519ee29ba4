/*
 * Asks a QuickServer admin client for a username and then a password, and grants access only when
 * both match fixed values. It replies with a success or failure line either way.
 */
package codelab.server;

import java.io.IOException;

import org.quickserver.net.server.ClientHandler;
import org.quickserver.net.server.QuickAuthenticator;

public class MepaServerQSAdminAuthenticator extends QuickAuthenticator {

	public MepaServerQSAdminAuthenticator() {
		super();
	}

	@Override
	public boolean askAuthorisation(ClientHandler handler) throws IOException {

		String login = askStringInput(handler, "+OK username required");
		String password = askStringInput(handler, "+OK password required");
		// If either prompt returns null, no reply is sent and access is refused.
		if (login != null && password != null) {

			if ((login.equals("admin")) && (password.equals("ADMIN_PASSWORD_PLACEHOLDER"))) {
				sendString(handler, "+OK administrator logged in");
				return true;
			} else {
				sendString(handler, "-ERR authorisation failed");
				return false;
			}
		}
		return false;
	}
}
