/*
 * Each connection gets its own handler object, since the server registers the class by name.
 * QuickServer calls handleObject for each received object and lostConnection when the socket
 * drops. The handler stays unbound until a valid login sets its client, and it ignores every other
 * command before that. Each command runs under the lock of the CodelabServer instance, which also
 * guards shutdown, restart and the connected-client list. Most commands act on the sender's folder
 * sessions/<login>/<session id>, then echo the change to the connected tutors of the same session.
 */
package codelab.server;

import codelab.common.MepaCommand;
import codelab.common.SerializedFile;
import codelab.server.utils.UTILS;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.quickserver.net.server.ClientEventHandler;
import org.quickserver.net.server.ClientHandler;
import org.quickserver.net.server.ClientObjectHandler;

/*
 * Takes the MepaCommands of one client connection: a login first, then the commands of the
 * logged-in user
 */
public class MepaClientHandler implements ClientObjectHandler, ClientEventHandler {

	/**
	 * Null until a login succeeds, and null again after a logout or a lost connection.
	 */
	private MepaClient client = null;

	/*
	 * the connected users of a client's session but the client, or only its tutors
	 */
	private static List<MepaClient> others(MepaClient client, boolean tutorsOnly)
	{
		// Excludes the client itself by reference and keeps only its session by comparing session
		// ids. With tutorsOnly false, students of the session are returned too.
		List<MepaClient> ls = new ArrayList<MepaClient>();
		for (MepaClient c : CodelabServer.INSTANCE.getConnectedClients()) {
			if (c != client && c.getSessionId().equals(client.getSessionId()) && (c.isTutor() || !tutorsOnly)) ls.add(c);
		}
		return ls;
	}

	static void logout(MepaClient client) throws IOException
	{
		MepaDataBase base = CodelabServer.INSTANCE.getDataBase();
		// The controller's record is looked up by login, so its list of controlled clients drops
		// this one before the disconnect.
		if (client.isControlled()) base.getClients().get(client.getController()).removeControlledClient(client);
		client.disconnect();
		// Each connected tutor of the client's session is told of the exit, by login.
		for (MepaClient tutor : others(client, true)) tutor.tutor_exitClient(client.getLogin());
		client.logger("logout");
		base.save();
	}

	static void forceOut(MepaClient client) throws IOException
	{
		// Used for a second login of the same user and at shutdown. The old connection is closed,
		// then the user goes through the normal logout.
		client.forceDisconnect();
		logout(client);
	}

	@Override
	public void lostConnection(ClientHandler handler) throws IOException
	{
		// Takes the same lock as handleObject, so a dropped connection is never handled in the
		// middle of another connection's command.
		synchronized (CodelabServer.INSTANCE) {
			if (client != null) logout(client);
			client = null;
		}
	}

	private void login(ClientHandler handler, MepaDataBase base, Serializable[] args) throws IOException
	{
		// The arguments are login, password and session id. Refusal reasons are checked in this
		// order: unknown login, wrong password, unknown or closed session, user not in the
		// session. For example, a correct password with a session id missing from the database
		// gets ServerErrorMessage_3.
		MepaClient c = base.getClients().get(args[0]);
		Session session = base.getSessions().get(args[2]);
		String refusal = null;
		if (c == null) refusal = "ServerErrorMessage_1";
		else if (!c.getPasswd().equals(UTILS.encodeSHA256((String) args[1]))) refusal = "ServerErrorMessage_2";
		else if (session == null || !session.isOpenned()) refusal = "ServerErrorMessage_3";
		else if (session.getUserDataList(base).stream().noneMatch(u -> u.login().equals(c.getLogin()))) refusal = "ServerErrorMessage_4";
		// A refused connection gets only its key and is closed, and this handler stays unbound.
		if (refusal != null) {
			MepaClientFacade facade = new MepaClientFacade(null, handler);
			facade.messageFromServer(refusal);
			facade.closeConnection();
			return;
		}
		// A user already connected elsewhere is forced out first, so tutors see an exit, then a
		// new init.
		if (c.isConnected()) forceOut(c);
		c.connect(handler, handler.getHostAddress());
		c.setSessionId(session.getIdent());
		c.logger("login");

		// the user's files of the session, zipped
		File folder = folder(c.getLogin(), c);
		folder.mkdirs();
		SerializedFile codelabFile = null;
		// An empty folder sends null instead of an archive, as on a first login.
		if (folder.list().length > 0) {
			File zip = File.createTempFile("codelab", ".zip");
			zip.delete();
			UTILS.zipFolder(zip.getPath(), folder);
			codelabFile = new SerializedFile(folder.getName() + ".zip", zip);
			zip.delete();
		}
		c.initialisation(c.getStatut(), c.getGroups(), codelabFile, session.getUserDataList(base),
				CodelabServer.getProperty("CONTROLLER_COLOR"), c.getEditedFile(), c.isControlled());
		for (MepaClient tutor : others(c, true)) tutor.tutor_initClient(c.getLogin(), c.getSessionId(), c.getDate());
		client = c;
	}

	// folder of a user's files in the session of a client
	private static File folder(Serializable login, MepaClient client)
	{
		// For example, a login in session java1 gives sessions/<login>/java1. The session always
		// comes from the client passed in, so a tutor reaching a student's folder uses the tutor's
		// own session.
		return new File(String.format("sessions/%s/%s", login, client.getSessionId()));
	}

	@Override
	public void handleObject(ClientHandler handler, Object object) throws Exception
	{
		MepaCommand command = (MepaCommand) object;
		Serializable[] args = command.getArgs();
		synchronized (CodelabServer.INSTANCE) {
			// a connection forced out takes no more commands
			if (handler.isClosed()) return;
			MepaDataBase base = CodelabServer.INSTANCE.getDataBase();
			if (client == null) {
				// Before a login, any other command is ignored without a reply.
				if (command.getCmd().equals("login")) login(handler, base, args);
				return;
			}
			String login = client.getLogin();
			List<MepaClient> tutors = others(client, true);
			// the user named by the first argument when connected, and the flag given last
			MepaClient other = command.nbArgs() > 0 ? base.getClients().get(args[0]) : null;
			// An unknown login and an offline user both give null, so the cases below treat them
			// alike.
			if (other != null && !other.isConnected()) other = null;
			// Only the string "true" sets the flag. For example, control with arguments (login,
			// "true") sets it, but a Boolean true as last argument would leave it false.
			boolean flag = command.nbArgs() > 0 && "true".equals(args[args.length - 1]);
			File folder = folder(login, client);

			switch (command.getCmd()) {
			case "logout":
				logout(client);
				// Unbinding stops later objects on this connection from acting as the user.
				client = null;
				break;

			case "message":
				// The arguments are the target login and the text. An unknown or offline target
				// gets the sender a warning that names it.
				if (other != null) other.messageFrom(client.getUserData(), (String) args[1]);
				else client.messageFromServer("ServerWarningMessage_1", (String) args[0]);
				break;

			case "messageToAll":
				if (client.isTutor()) {
					// Only a tutor may broadcast, and only to the connected users of its own
					// session, students included.
					for (MepaClient c : others(client, false)) c.messageToAllFrom(client.getUserData(), (String) args[0]);
				}
				break;

			case "help":
				if (client.isStudent()) {
					// Only students raise or lower their help flag, and the session's tutors see
					// the change by login.
					client.setHelpFlag(flag);
					for (MepaClient tutor : tutors) tutor.tutor_setHelpFlag(login, flag);
				}
				break;

			case "resetHelp":
				if (client.isTutor() && other != null) {
					other.setHelpFlag(false);
					other.resetHelpFlag();
					for (MepaClient tutor : others(other, true)) tutor.tutor_setHelpFlag(other.getLogin(), false);
				}
				break;

			case "control":
				if (!client.isTutor() || other == null) break;
				// Control held by another tutor blocks this request, and the sender is told who
				// holds it. If the request equals the current state, nothing happens. For example,
				// "true" for a student this tutor already controls.
				if (other.isControlled() && !login.equals(other.getController())) {
					client.messageFromServer("ServerWarningMessage_2", other.getLogin(), other.getController());
				}
				else if (flag != other.isControlled()) {
					// The controller login, the tutor's controlled list and the student's notice
					// change together, so a later logout can find the controller by login.
					other.setController(flag ? login : null);
					if (flag) client.addControlledClient(other);
					else client.removeControlledClient(other);
					other.setControlled(flag, flag ? client.getName() : "");
					for (MepaClient tutor : others(other, true)) tutor.tutor_setControlMode(other.getLogin(), flag);
				}
				break;

			// the user's files
			case "createFolder":
				new File(folder, (String) args[0]).mkdirs();
				for (MepaClient tutor : tutors) tutor.tutor_createFolder(login, (String) args[0]);
				break;

			case "newFile":
				UTILS.touch(new File(folder, (String) args[0]));
				for (MepaClient tutor : tutors) tutor.tutor_newFile(login, (String) args[0]);
				break;

			case "deleteFile":
				UTILS.delete(new File(folder, (String) args[0]));
				for (MepaClient tutor : tutors) tutor.tutor_deleteFile(login, (String) args[0]);
				break;

			case "renameFile":
				UTILS.rename(new File(folder, (String) args[0]), new File(folder, (String) args[1]));
				for (MepaClient tutor : tutors) tutor.tutor_renameFile(login, (String) args[0], (String) args[1]);
				break;

			case "moveFile":
				UTILS.moveFile(new File(folder, (String) args[0]), new File(folder, (String) args[1]).getPath());
				for (MepaClient tutor : tutors) tutor.tutor_moveFile(login, (String) args[0], (String) args[1]);
				break;

			case "setEditedFile":
				client.setEditedFile((String) args[0]);
				for (MepaClient tutor : tutors) tutor.tutor_setEditedFile(login, (String) args[0]);
				break;

			case "saveFile":
				((SerializedFile) args[0]).write1(folder.getPath());
				MepaClient controller = client.isControlled() ? base.getClients().get(client.getController()) : null;
				if (controller != null && controller.isConnected()) controller.updateFile((SerializedFile) args[0], login);
				break;

			case "getFile":
				if (client.isTutor()) {
					// The arguments are a student login and a file name. The file is read from
					// that student's folder in the tutor's own session.
					client.updateFile(new SerializedFile((String) args[1], new File(folder(args[0], client), (String) args[1])), (String) args[0]);
				}
				break;

			case "putFile":
				// Only the tutor currently controlling the connected target may do this. The file
				// lands in the target's folder and is sent to the target as updateFile2.
				if (other != null && login.equals(other.getController())) {
					((SerializedFile) args[1]).write1(folder(args[0], client).getPath());
					other.updateFile2((SerializedFile) args[1], login);
				}
				break;

			// the time machine
			case "backupDateList":
				// Backups are looked up by the sender's own login and session. The client supplies
				// no argument here.
				client.returnBackupDateList(CodelabTimeMachine.getBackupDateList(login, client.getSessionId()));
				break;

			case "backupFileList":
				client.returnBackupFileList(CodelabTimeMachine.getBackupFileList((String) args[0], login, client.getSessionId()), (String) args[0]);
				break;

			case "backupFile":
				// The arguments are a backup date and an entry path such as
				// sessions/<login>/java1/Main.java. Once the entry is restored, the file at that
				// path is read back and sent.
				CodelabTimeMachine.backupFile((String) args[0], (String) args[1]);
				client.backupDone((String) args[1], new SerializedFile((String) args[1]));
				break;

			// administration and accounts
			case "adminMode":
				// Every sender gets an answer: 0 for a non-administrator, or 1 followed by the
				// database file for an administrator.
				client.adminModeMessage(client.isAdmin() ? 1 : 0);
				if (client.isAdmin()) client.adminModeXMLFile(new SerializedFile(base.getFilename()));
				break;

			case "adminXMLFile":
				if (client.isAdmin()) {
					((SerializedFile) args[0]).write2(base.getFilename());
					CodelabServer.INSTANCE.loadDataBase();
				}
				break;

			case "newStudent":
				if (!client.isTutor()) break;
				// Logins are unique, so an existing one is refused with a warning that names it.
				if (base.getClients().containsKey(args[0])) {
					client.messageFromServer("ServerWarningMessage_3", (String) args[0]);
					break;
				}
				// The arguments are login, name, groups, mail and password. The password is stored
				// encoded, the student joins the tutor's session, and date and address start null.
				MepaClient student = new MepaClient((String) args[0], UTILS.encodeSHA256((String) args[4]), "STUDENT",
						(String) args[2], (String) args[1], (String) args[3], null, null, client.getSessionId());
				base.getClients().put(student.getLogin(), student);
				base.save();
				// The sender is added so that it also gets the notice, since others left it out.
				tutors.add(client);
				for (MepaClient tutor : tutors) tutor.tutor_newStudent(student.getUserData(), (String) args[4]);
				break;

			case "changePassword":
				// Saved at once, so the next login, even after a restart, compares against the new
				// encoding.
				client.changePassword(UTILS.encodeSHA256((String) args[0]));
				base.save();
				break;
			}
		}
	}
}
