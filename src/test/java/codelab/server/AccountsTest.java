/*
 * Exercises the account commands on a running test server: admin mode with a database upload,
 * students created by a tutor, and a password change. Each test acts as one or more logged-in
 * users and waits for the server's replies by command name.
 */
package codelab.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import codelab.common.SerializedFile;
import codelab.common.UserData;
import codelab.server.utils.UTILS;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AccountsTest extends ServerTest {

	@Test
	void adminMode() throws Exception
	{
		Client alice = login("alice");
		alice.send("adminMode");
		// A student gets 0 and no database file. The next reply is the answer to the next command,
		// which shows nothing more was sent.
		assertEquals(0, alice.expect("adminModeMessage")[0]);
		alice.send("backupDateList");
		assertEquals("returnBackupDateList", alice.next().getCmd());

		Client admin = login("admin");
		admin.send("adminMode");
		assertEquals(1, admin.expect("adminModeMessage")[0]);
		String xml = content((SerializedFile) admin.expect("adminModeXMLFile")[0]);
		// The sent content equals the database file in the test folder.
		assertEquals(Files.readString(dir.resolve("codelab.xml")), xml);

		// a database with one more student
		Path file = Files.writeString(dir.resolve("new.xml"), xml.replace("</database>",
				"<user login='carol' passwd='" + UTILS.encodeSHA256("carol") + "' statut='STUDENT' groups='g1'/></database>"));
		// The adminMode round trip waits until the upload is handled. Logging in as the added user
		// then shows the database was replaced and reloaded.
		admin.send("adminXMLFile", new SerializedFile("new.xml", file.toFile()));
		admin.send("adminMode");
		admin.expect("adminModeXMLFile");
		login("carol");
	}

	@Test
	void newStudent() throws Exception
	{
		Client tutor = login("tutor");
		tutor.send("newStudent", "dave", "Dave", "g1", "dave@localhost", "dave");
		Serializable[] added = tutor.expect("tutor_newStudent");
		assertEquals("dave", ((UserData) added[0]).login());
		assertEquals("dave", added[1]);
		// The new account works at once with the password the tutor typed. A second creation with
		// the same login gets the warning with that login.
		login("dave");
		tutor.send("newStudent", "dave", "Dave", "g1", "dave@localhost", "dave");
		assertArrayEquals(new Serializable[] { "ServerWarningMessage_3", "dave" }, tutor.expect("messageFromServer"));
	}

	@Test
	void changePassword() throws Exception
	{
		Client alice = login("alice");
		alice.send("changePassword", "secret");
		alice.logout();
		alice = new Client();
		alice.send("login", "alice", "alice", "java1");
		// After the change, the old password is refused as wrong and the new one is accepted.
		assertEquals("ServerErrorMessage_2", alice.expect("messageFromServer")[0]);
		alice = new Client();
		alice.send("login", "alice", "secret", "java1");
		alice.expect("initialisation");
	}
}
