/*
 * Drives the admin console on its own port through a line-based helper: authentication, the
 * command list, the client count, and shutdown and restart of the client server. The restart test
 * also checks that the saved database loads back and is written again unchanged.
 */
package codelab.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AdminConsoleTest extends ServerTest {

	Console admin() throws Exception
	{
		Console console = new Console();
		console.ask("admin");
		assertEquals("+OK administrator logged in", console.ask("ADMIN_PASSWORD_PLACEHOLDER"));
		return console;
	}

	@Test
	void anotherPasswordIsRefused() throws Exception
	{
		Console console = new Console();
		assertEquals("+OK password required", console.ask("admin"));
		// A wrong password ends the console session, so the next question gets no line back.
		assertEquals("-ERR authorisation failed", console.ask("admin"));
		assertNull(console.ask("help"));
	}

	@Test
	void commands() throws Exception
	{
		Console console = admin();
		assertEquals("   shutdown : shutdown server", console.ask("help"));
		// The help text has four lines, and the middle two are skipped.
		console.in.readLine();
		console.in.readLine();
		assertEquals("   help     : list of commands", console.in.readLine());
		assertEquals("No client connected", console.ask("clients"));
		login("alice");
		// The command word is matched after trimming and ignoring case.
		assertEquals("1 clients connected", console.ask(" Clients "));
		// The server's own start, stop and kill commands are refused, and an unknown word gets its
		// own error.
		for (String command : new String[] { "start", "stop", "kill" }) assertEquals("-ERR inhibited command", console.ask(command));
		assertEquals("-ERR unknown command", console.ask("info"));
	}

	@Test
	void shutdownAndRestart() throws Exception
	{
		Console console = admin();
		Client alice = login("alice");
		alice.logout();
		Client bob = login("bob");
		assertEquals("Restart the server", console.ask("shutdown"));
		// The logged-in client's stream ends, and the client port refuses new sockets.
		assertNull(bob.next());
		assertThrows(IOException.class, () -> new Socket("localhost", port("PORT")));
		assertEquals("No client connected", console.ask("clients"));

		// the database saved, then loaded back by a restart with every attribute kept
		Path file = dir.resolve("codelab.xml");
		String saved = Files.readString(file);
		// The saved file keeps the address and session of a user who logged in.
		assertTrue(saved.contains("address='127.0.0.1' session='java1'/>"), saved);
		Files.writeString(file, "<database>");
		// A database that does not parse makes the restart fail. The console sends one more line,
		// which is read and dropped.
		assertEquals("Unable to restart the server", console.ask("restart"));
		console.in.readLine();
		Files.writeString(file, saved);
		assertEquals("Server restarted", console.ask("restart"));
		new Socket("localhost", port("PORT")).close();
		assertEquals("Restart the server", console.ask("shutdown"));
		// Loading and saving again with no change gives the same text.
		assertEquals(saved, Files.readString(file));
	}
}
