package codelab.server;

import codelab.common.MepaCommand;
import codelab.common.SerializedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/*
 * Starts the server as its start does, in a scratch folder holding the shipped settings and
 * database, and speaks to it as its clients and its admin console
 */
abstract class ServerTest {

	Path dir;
	Properties settings = new Properties();
	private Process process;

	// what a test puts in the scratch folder before the server starts
	void prepare() throws Exception {}

	@BeforeEach
	void start() throws Exception
	{
		dir = Files.createTempDirectory("codelab");
		Files.copy(Path.of("server/codelab.xml"), dir.resolve("codelab.xml"));
		settings.load(new FileInputStream("server/codelab.properties"));
		// Each port is picked by binding port 0 and closing the socket, so runs do not collide on
		// fixed ports. Another process could still take the port before the server binds it.
		for (String port : new String[] { "PORT", "ADMIN_PORT" }) {
			try (ServerSocket socket = new ServerSocket(0)) { settings.setProperty(port, "" + socket.getLocalPort()); }
		}
		settings.setProperty("MONITOR_DELAY", "1");
		// prepare runs before the settings are stored, so a test may change them as well as the
		// files.
		prepare();
		settings.store(new FileOutputStream(dir.resolve("codelab.properties").toFile()), null);
		// The server runs in its own JVM on the test class path. The scratch folder is its working
		// directory, so it reads the files placed there, and all its output goes to out.txt.
		process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), CodelabServer.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// This waits up to about 20 s (100 tries, 200 ms apart) for the admin port. If it never
		// opens, start still returns and the first connection in the test fails.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port("ADMIN_PORT"))) { return; }
			catch (Exception e) { Thread.sleep(200); }
		}
	}

	@AfterEach
	void stop()
	{
		process.destroy();
	}

	int port(String key)
	{
		return Integer.parseInt(settings.getProperty(key));
	}

	static String content(SerializedFile file) throws Exception
	{
		// write2 writes to a file, so the content passes through a temporary one.
		File tmp = File.createTempFile("codelab", null);
		file.write2(tmp);
		return Files.readString(tmp.toPath());
	}

	// a client, logged in with its login as password
	Client login(String login) throws Exception
	{
		Client client = new Client();
		// The login doubles as the password.
		client.send("login", login, login, "java1");
		client.expect("initialisation");
		return client;
	}

	class Client {
		Socket socket = new Socket("localhost", port("PORT"));
		/**
		 * The output stream is created and flushed in the constructor so its header reaches the
		 * server at once. The input stream is opened lazily because its constructor blocks until
		 * the server's header arrives.
		 */
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		ObjectInputStream in;

		Client() throws Exception
		{
			// A missing reply fails with a SocketTimeoutException after 5 s instead of hanging the
			// test.
			socket.setSoTimeout(5000);
			out.flush();
		}

		void send(String cmd, Serializable... args) throws Exception
		{
			out.writeObject(new MepaCommand(cmd, args));
			out.flush();
		}

		// the next command from the server, null when it has closed the connection
		MepaCommand next() throws Exception
		{
			try {
				if (in == null) in = new ObjectInputStream(socket.getInputStream());
				return (MepaCommand) in.readObject();
			} catch (java.io.EOFException e) {
				return null;
			}
		}

		// logs out and waits for the connection to close
		void logout() throws Exception
		{
			// Commands still queued are read and dropped until the server closes the connection.
			send("logout");
			while (next() != null);
		}

		// the arguments of the next command of that name
		Serializable[] expect(String cmd) throws Exception
		{
			MepaCommand command;
			while (!(command = next()).getCmd().equals(cmd));
			return command.getArgs();
		}
	}

	// the admin console, its first prompt read
	class Console {
		Socket socket = new Socket("localhost", port("ADMIN_PORT"));
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

		Console() throws Exception
		{
			socket.setSoTimeout(5000);
			// The first prompt is read and dropped so that ask returns the answer to its own line.
			in.readLine();
		}

		// sends a line and returns the first line answered
		String ask(String line) throws Exception
		{
			out.println(line);
			return in.readLine();
		}
	}
}
