/*
 * Loads the settings file, sends the error stream to the log, zips the sessions folder into a
 * backup, then loads the XML database and opens the client port. An admin console runs on a second
 * port. A single scheduled thread calls ExceptionMonitor.check, with MONITOR_DELAY in seconds as
 * the delay. The one server object lives in INSTANCE. The client handlers lock its monitor, and so
 * do shutdown, restart and getConnectedClients, so these run one at a time. The properties are
 * static and are read once in main, before any getProperty call.
 */
package codelab.server;

import codelab.server.utils.MAIL;
import codelab.server.utils.UTILS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.quickserver.net.qsadmin.QSAdminServer;
import org.quickserver.net.server.QuickServer;

/*
 * The server, run from its working folder: settings, database, students' files, backups and log
 */
public class CodelabServer {

	public static final String LOG_FILE = "codelab.log";
	public static final String SETTINGS_FILE = "codelab.properties";
	public static final String DATABASE_FILE = "codelab.xml";
	/**
	 * Assigned before start is called, so it is set by the time any client handler runs.
	 */
	public static CodelabServer INSTANCE;

	private static Properties properties = new Properties();
	private MepaDataBase dataBase;
	private QuickServer server = null;

	public static void main(String[] args) throws Exception
	{
		properties.load(new FileInputStream(SETTINGS_FILE));
		// what is printed on the error stream, stack traces and client logs, goes to the log
		System.setErr(new PrintStream(new FileOutputStream(LOG_FILE, true), true));
		System.out.println("Codelab server on " + UTILS.getLocalHost() + " in " + UTILS.getCurrentFolder());

		// backup of the students' files
		new File("sessions").mkdirs();
		new File("backups").mkdirs();
		// The archive name carries the start time to the second, so each start adds one archive of
		// the students' files as they were before any client connects.
		UTILS.zipFolder(String.format("backups/sessions-%s.zip", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())), new File("sessions"));

		INSTANCE = new CodelabServer();
		INSTANCE.start();

		QSAdminServer admin = new QSAdminServer(new MepaServerQSAdminAuthenticator(), new MepaServerQSAdminCommandPlugin());
		admin.setBindAddr(getProperty("BIND_ADDRESS"));
		admin.setPort(Integer.parseInt(getProperty("ADMIN_PORT")));
		admin.startServer();

		long delay = Long.parseLong(getProperty("MONITOR_DELAY"));
		// The first check runs one delay after start. Each later run starts one delay after the
		// previous run ends.
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(ExceptionMonitor::check, delay, delay, TimeUnit.SECONDS);
	}

	public static String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public static void clientLog(String login, String message)
	{
		// These lines also land in the log file, because main redirected the error stream.
		System.err.println(String.format("%s %s : %s", UTILS.getDate(), login, message));
	}

	public static void sendExceptionReport()
	{
		try {
			// The body is the whole log file. A read failure is only printed, and so goes to the
			// same log.
			MAIL.send("Codelab server exception on " + UTILS.getLocalHost(), Files.readString(Path.of(LOG_FILE)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public MepaDataBase getDataBase()
	{
		return dataBase;
	}

	public void loadDataBase() throws Exception
	{
		dataBase = new MepaDataBase(DATABASE_FILE);
		dataBase.describe();
	}

	// loads the database and listens for clients
	private void start() throws Exception
	{
		// The database is parsed again on every start, so a restart picks up the file that
		// shutdown saved. A file that fails to parse makes start throw before the port opens.
		loadDataBase();
		QuickServer quickServer = new QuickServer();
		quickServer.setClientObjectHandler(MepaClientHandler.class.getName());
		quickServer.setBindAddr(getProperty("BIND_ADDRESS"));
		quickServer.setPort(Integer.parseInt(getProperty("PORT")));
		quickServer.startServer();
		// Set only once the port is open, so after a failed start, shutdown does nothing.
		server = quickServer;
	}

	public synchronized List<MepaClient> getConnectedClients()
	{
		// Built on each call from the current database's clients, so the result follows a reload.
		return dataBase.getClients().values().stream().filter(MepaClient::isConnected).collect(Collectors.toList());
	}

	// forces the clients out, saves the database and closes the client port
	public synchronized void shutdown()
	{
		// Already stopped: there is nothing to force out or save.
		if (server == null) return;
		try {
			// Every connected client is forced out before the save, so the saved file reflects
			// their logouts.
			for (MepaClient client : getConnectedClients()) MepaClientHandler.forceOut(client);
			dataBase.save();
			server.stopServer();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when the save or the stop throws, so a later restart builds a new server
		// instead of stopping this one again.
		server = null;
	}

	public synchronized boolean restart()
	{
		// Returns false when start throws, for example on a database file that no longer parses.
		// The client port then stays closed.
		shutdown();
		try {
			start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
