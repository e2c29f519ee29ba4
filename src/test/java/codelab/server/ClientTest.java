/*
 * Checks the login flow as seen by a student and by a tutor of the same session. It covers
 * refusals, the initialisation data, the notices the tutor gets, a second login that forces out
 * the first, and logout.
 */
package codelab.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import codelab.common.Statut;
import codelab.common.UserData;

import java.io.Serializable;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientTest extends ServerTest {

	@Test
	void loginRefused() throws Exception
	{
		// A wrong password and an unknown session each get their own key. The connection then
		// closes, so next returns null.
		for (String[] refused : new String[][] { { "alice", "bob", "java1", "ServerErrorMessage_2" }, { "alice", "alice", "java0", "ServerErrorMessage_3" } }) {
			Client client = new Client();
			client.send("login", refused[0], refused[1], refused[2]);
			assertArrayEquals(new Serializable[] { refused[3] }, client.expect("messageFromServer"));
			assertNull(client.next());
		}
	}

	@Test
	void loginAndLogout() throws Exception
	{
		Client tutor = login("tutor");
		Client alice = new Client();
		alice.send("login", "alice", "alice", "java1");
		Serializable[] init = alice.expect("initialisation");
		assertEquals(Statut.STUDENT, init[0]);
		assertEquals("g1", init[1]);
		assertNull(init[2]);
		List<?> users = (List<?>) init[3];
		// The session lists four users in the test database, with the student third and already
		// marked connected. The controller colour is red and the student starts uncontrolled.
		assertEquals(4, users.size());
		assertEquals("alice", ((UserData) users.get(2)).login());
		assertEquals(true, ((UserData) users.get(2)).connected());
		assertEquals("red", init[4]);
		assertEquals(false, init[6]);
		assertEquals("alice", tutor.expect("tutor_initClient")[0]);

		// a second login forces the first connection out
		Client again = login("alice");
		assertNull(alice.next());
		// The tutor sees the old connection's exit before the new init.
		assertEquals("alice", tutor.expect("tutor_exitClient")[0]);
		assertEquals("alice", tutor.expect("tutor_initClient")[0]);

		again.logout();
		assertEquals("alice", tutor.expect("tutor_exitClient")[0]);
	}
}
