/*
 * Writes each server-to-client call on the connection's QuickServer handler as one MepaCommand,
 * named after the method. Most methods are one-line wrappers that pass their parameters through,
 * in order, as the command's arguments, and throw the IOException of the write. The facade can
 * also close or force-close the connection and describe it. The client field is read only by
 * getConnectionInformations. So a facade built with a null client, as for a refused login, can
 * still send a message and close.
 */
package codelab.server;

import codelab.common.MepaCommand;
import codelab.common.SerializedFile;
import codelab.common.Statut;
import codelab.common.UserData;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quickserver.net.server.ClientHandler;

/*
 * Sends the calls of a MepaClient to its client program, each as a MepaCommand named after the
 * method, with its parameters as arguments
 */
public class MepaClientFacade {

	/**
	 * May be null, as for a refused login. Only getConnectionInformations reads it.
	 */
	private MepaClient client;
	private ClientHandler handler;

	public MepaClientFacade(MepaClient client, ClientHandler handler)
	{
		this.client = client;
		this.handler = handler;
	}

	/**
	 * Boolean and int parameters are autoboxed to Boolean and Integer, which fit the Serializable
	 * array.
	 */
	private void send(String cmd, Serializable... args) throws IOException
	{
		handler.sendClientObject(new MepaCommand(cmd, args));
	}

	public void closeConnection()
	{
		// The handler calls this right after sending a refused login its refusal key.
		handler.closeConnection();
	}

	public void forceDisconnect()
	{
		handler.forceClose();
	}

	public String getConnectionInformations()
	{
		// Needs a non-null client.
		return String.format("%s since %s", handler.getHostAddress(), client.getDate());
	}

	public void initialisation(Statut statut, String groups, SerializedFile codelabFile, List<UserData> userDataList,
			String controllerColor, String selectedName, boolean selectedFlag) throws IOException
	{
		// The list is copied into an ArrayList because the List interface is not Serializable and
		// could not go into the argument array.
		send("initialisation", statut, groups, codelabFile, new ArrayList<UserData>(userDataList), controllerColor, selectedName, selectedFlag);
	}

	public void messageFrom(UserData userData, String message) throws IOException { send("messageFrom", userData, message); }
	public void messageToAllFrom(UserData userData, String message) throws IOException { send("messageToAllFrom", userData, message); }
	public void messageFromServer(String message) throws IOException { send("messageFromServer", message); }
	/**
	 * The three overloads share one command name. The client tells them apart by argument count: a
	 * key alone, or a key with one or two parameters, such as a login or a controller's login.
	 */
	public void messageFromServer(String message, String param) throws IOException { send("messageFromServer", message, param); }
	public void messageFromServer(String message, String param1, String param2) throws IOException { send("messageFromServer", message, param1, param2); }
	public void messageToConsole(String message) throws IOException { send("messageToConsole", message); }
	public void resetHelpFlag() throws IOException { send("resetHelpFlag"); }
	/**
	 * When control is released, the handler passes an empty controller name.
	 */
	public void setControlled(boolean flag, String controllerName) throws IOException { send("setControlled", flag, controllerName); }
	/**
	 * The handler uses updateFile to send a saved or requested file to a tutor, with the student's
	 * login as message. It uses updateFile2 to send a controller's file to the controlled student,
	 * with the controller's login.
	 */
	public void updateFile(SerializedFile codelabFile, String message) throws IOException { send("updateFile", codelabFile, message); }
	public void updateFile2(SerializedFile codelabFile, String message) throws IOException { send("updateFile2", codelabFile, message); }
	/**
	 * 1 for an administrator and 0 for any other user, as the handler sends it.
	 */
	public void adminModeMessage(int flag) throws IOException { send("adminModeMessage", flag); }
	public void adminModeXMLFile(SerializedFile serializedFile) throws IOException { send("adminModeXMLFile", serializedFile); }
	public void returnBackupDateList(String dateList) throws IOException { send("returnBackupDateList", dateList); }
	public void returnBackupFileList(ArrayList<String> fileList, String date) throws IOException { send("returnBackupFileList", fileList, date); }
	public void backupDone(String filename, SerializedFile serializedFile) throws IOException { send("backupDone", filename, serializedFile); }
	/**
	 * The tutor_ commands keep a tutor's view of the session's students in step. Each one names
	 * the student by login first, except tutor_newStudent, which sends the UserData and the
	 * password as typed.
	 */
	public void tutor_initClient(String login, String sessionId, Date date) throws IOException { send("tutor_initClient", login, sessionId, date); }
	public void tutor_exitClient(String login) throws IOException { send("tutor_exitClient", login); }
	public void tutor_setHelpFlag(String login, boolean flag) throws IOException { send("tutor_setHelpFlag", login, flag); }
	public void tutor_setControlMode(String login, boolean flag) throws IOException { send("tutor_setControlMode", login, flag); }
	public void tutor_createFolder(String login, String filename) throws IOException { send("tutor_createFolder", login, filename); }
	public void tutor_newFile(String login, String filename) throws IOException { send("tutor_newFile", login, filename); }
	public void tutor_deleteFile(String login, String filename) throws IOException { send("tutor_deleteFile", login, filename); }
	public void tutor_renameFile(String login, String oldFilename, String newFilename) throws IOException { send("tutor_renameFile", login, oldFilename, newFilename); }
	public void tutor_moveFile(String login, String filename, String folder) throws IOException { send("tutor_moveFile", login, filename, folder); }
	public void tutor_setEditedFile(String login, String filename) throws IOException { send("tutor_setEditedFile", login, filename); }
	public void tutor_newStudent(UserData userData, String password) throws IOException { send("tutor_newStudent", userData, password); }
}
