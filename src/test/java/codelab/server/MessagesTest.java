/*
 * Tests the server's relaying of messages between logged-in users, its help flag and its control
 * mode, using the socket clients of ServerTest. Each test logs users in with `login`, sends
 * commands and reads answers with `expect`. `expect` skips every command of another name, so other
 * notices the server sends do not break the checks. `prepare` edits the copied database before the
 * server process starts, which adds a second tutor.
 */
package codelab.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codelab.common.UserData;
import codelab.server.utils.UTILS;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MessagesTest extends ServerTest {

	// a second tutor in the session
	@Override
	void prepare() throws Exception
	{
		// `start` calls `prepare` after it copies codelab.xml and before it launches the server,
		// so the server reads this edited file; the password is the SHA-256 of the login because
		// `login` sends the login as password.
		Path file = dir.resolve("codelab.xml");
		Files.writeString(file, Files.readString(file).replace("</database>",
				"<user login='tutor2' passwd='" + UTILS.encodeSHA256("tutor2") + "' statut='TUTOR' groups='g1' name='Tutor2'/></database>"));
	}

	@Test
	void messages() throws Exception
	{
		Client tutor = login("tutor");
		Client alice = login("alice");
		alice.send("message", "tutor", "hello");
		Serializable[] message = tutor.expect("messageFrom");
		assertEquals("alice", ((UserData) message[0]).login());
		assertEquals("hello", message[1]);
		// bob is not logged in yet, so the message is not delivered and alice gets a warning that
		// names bob.
		alice.send("message", "bob", "hello");
		assertArrayEquals(new Serializable[] { "ServerWarningMessage_1", "bob" }, alice.expect("messageFromServer"));

		Client bob = login("bob");
		// Both students get the broadcast; its second argument is the text.
		tutor.send("messageToAll", "to all");
		assertEquals("to all", alice.expect("messageToAllFrom")[1]);
		assertEquals("to all", bob.expect("messageToAllFrom")[1]);
	}

	@Test
	void help() throws Exception
	{
		Client tutor = login("tutor");
		Client alice = login("alice");
		alice.send("help", "true");
		assertArrayEquals(new Serializable[] { "alice", true }, tutor.expect("tutor_setHelpFlag"));
		alice.send("message", "tutor", "?");
		// The help flag travels with the sender's UserData on each message.
		assertTrue(((UserData) tutor.expect("messageFrom")[0]).helpFlag());
		tutor.send("resetHelp", "alice");
		alice.expect("resetHelpFlag");
		assertArrayEquals(new Serializable[] { "alice", false }, tutor.expect("tutor_setHelpFlag"));
	}

	@Test
	void control() throws Exception
	{
		Client tutor = login("tutor");
		Client tutor2 = login("tutor2");
		Client alice = login("alice");
		tutor.send("control", "alice", "true");
		// The student learns that it is controlled and by whom, and the other tutor is told too; a
		// second tutor is then refused while the first holds control.
		assertArrayEquals(new Serializable[] { true, "Tutor" }, alice.expect("setControlled"));
		assertArrayEquals(new Serializable[] { "alice", true }, tutor2.expect("tutor_setControlMode"));
		tutor2.send("control", "alice", "true");
		assertEquals("ServerWarningMessage_2", tutor2.expect("messageFromServer")[0]);

		// the controlling tutor leaving frees the student
		tutor.logout();
		assertArrayEquals(new Serializable[] { false, "" }, alice.expect("setControlled"));
		assertArrayEquals(new Serializable[] { "ServerWarningMessage_4" }, alice.expect("messageFromServer"));
		tutor2.send("control", "alice", "true");
		assertEquals(true, alice.expect("setControlled")[0]);
		tutor2.send("control", "alice", "false");
		assertEquals(false, alice.expect("setControlled")[0]);

		// a controlled student leaving is taken off its controller's list
		tutor2.send("control", "alice", "true");
		alice.expect("setControlled");
		// alice leaves while tutor2 controls her and comes back; if tutor2 still listed her, its
		// logout would send her setControlled, so `next` rather than `expect` checks that the very
		// next command is the message.
		alice.logout();
		alice = login("alice");
		tutor2.logout();
		login("tutor").send("message", "alice", "next");
		assertEquals("messageFrom", alice.next().getCmd());
	}
}
