/*
 * Server-side record of one user account together with its live connection state. The constructor
 * sets the account fields, and save writes them back as one XML user element. connect creates a
 * MepaClientFacade over a ClientHandler, which makes the client connected, and disconnect releases
 * controlled clients, closes and drops the facade, and clears the session fields. The many
 * forwarding methods pass calls to the facade and print any IOException instead of throwing it;
 * they need a prior connect, since they call the facade without a null check. A client acting as
 * controller keeps the list of clients it controls, and resetControlledClients releases that list.
 */
package codelab.server;

import codelab.common.SerializedFile;
import codelab.common.Statut;
import codelab.common.UserData;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quickserver.net.server.ClientHandler;

public class MepaClient
{

	private String login;
	private String passwd;
	private Statut statut;
	private String groups;

	private String name;
	private String mail;
	
	private Date date = null;
	private String address;
	private String sessionId;
	private String controller = null;
	private String editedFile = null;
	/**
	 * Passed to others through getUserData and cleared on disconnect.
	 */
	private boolean helpFlag = false;
	
	/**
	 * Non-null exactly between connect and disconnect; isConnected tests this.
	 */
	private MepaClientFacade facade = null;
	/**
	 * Clients this one controls; callers add and remove entries, and resetControlledClients
	 * releases them all.
	 */
	private List<MepaClient> controlledClients = new ArrayList<MepaClient>();
	
	public void addControlledClient(MepaClient client)
	{
		controlledClients.add(client);
	}
	public void removeControlledClient(MepaClient client)
	{
		controlledClients.remove(client);
	}
	/**
	 * Every controlled client loses its controller, but only connected ones are told, because
	 * setControlled and messageFromServer call their facade, which is null once they have
	 * disconnected. The list is replaced after the loop, so it is never changed while being
	 * iterated.
	 */
	public void resetControlledClients()
	{
		for (MepaClient client : controlledClients)
		{
			client.setController(null);
			if (client.isConnected())
			{
				client.setControlled(false, "");
				client.messageFromServer("ServerWarningMessage_4");
			}
		}
		controlledClients = new ArrayList<MepaClient>();
	}
	public String getLogin()
	{
		return login;
	}

	public String getPasswd()
	{
		return passwd;
	}
	
	public Statut getStatut()
	{
		return statut;
	}

	public String getGroups()
	{
		return groups;
	}

	public String getName()
	{
		return name;
	}

	public String getMail()
	{
		return mail;
	}

	// Controller login or null
	public String getController()
	{
		return controller;
	}
	
	// date de derniere connexion ou deconnexion
	public Date getDate()
	{
		return date;
	}
	
	// IP address of last connection
	public String getAddress()
	{
		return address;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public String getEditedFile()
	{
		return editedFile;
	}

	/**
	 * statut is never null on a constructed client, because the constructor either sets it or
	 * throws.
	 */
	public boolean isAdmin()
	{
		return statut.isAdmin();
	}
	
	public boolean isTutor()
	{
		return statut.isTutor();
	}
	public boolean isStudent()
	{
		return statut.isStudent();
	}
	
	public boolean isConnected()
	{
		return facade != null;
	}
	
	public boolean isControlled()
	{
		return controller != null;
	}
	
	public void setSessionId(String s)
	{
		sessionId=s;
	}
	
	public void setEditedFile(String filename)
	{
		editedFile=filename;
	}
	
	public void setHelpFlag(boolean flag)
	{
		helpFlag=flag;
	}
	
	public void setController(String s)
	{
		controller=s;
	}
	
	/**
	 * A snapshot of the current values; connection state is evaluated at the moment of the call,
	 * and the password is not included.
	 */
	public UserData getUserData()
	{
		return new UserData(login, name, groups, statut, isConnected(), helpFlag, date, address, sessionId, editedFile);
	}

	public MepaClient(	String login, 
						String passwd, 
						String statut, 
						String groups, 
						String name, 
						String mail,
						Date date,
						String address, 
						String sessionId
	) throws Exception
	{
		this.login = login;
		this.passwd = passwd;
		this.groups = groups;
		this.name = name;
		this.mail = mail;
		
		this.date = date;
		this.address = address;
		this.sessionId = sessionId;
		
		// A String switch matches exactly, so "student" in lower case is rejected, and a null
		// statut throws NullPointerException from the switch itself.
		switch (statut) {
		case "STUDENT":
			this.statut = Statut.STUDENT;
			break;
		case "TUTOR":
			this.statut = Statut.TUTOR;
			break;
		case "ADMIN":
			this.statut = Statut.ADMIN;
			break;
		default:
			// An unknown role makes construction fail, so no client object exists for it.
			throw new Exception(
					String.format(
							"Statut %s not allowed",
							statut
					)
			);
		}

	}

	public void changePassword(String passwd)
	{
		this.passwd = passwd;
	}

	public void logger(String message)
	{
		CodelabServer.clientLog(login, message);
	}

	public void describe()
	{
		System.out.println();
		System.out.println("Login  : " + login);
		System.out.println("Statut : " + statut);
		if (groups != null)
			System.out.println("Groups : " + groups);
		if (name != null)
			System.out.println("Name   : " + name);
		if (facade != null) {
			System.out.println("Infos  : " + facade.getConnectionInformations());
		}
	}

	// escapes a value written inside an XML attribute
	static String xmlEscape(String s)
	{
		// null stays null, and String.format later prints it as the text null.
		if (s == null) return null;
		// & must be replaced first, or the & of the entities added afterwards would become
		// &amp;amp;. Example: a<b becomes a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	public void save(Writer w) throws IOException
	{
		// statut is written through its toString without escaping.
		String str = String.format("   <user login='%s' passwd='%s' statut='%s'", xmlEscape(login), xmlEscape(passwd), statut);
		
		// groups, name and mail must be non-null here since isEmpty is called on them; an empty
		// one is left out of the element.
		if (!groups.isEmpty()) {
			str = str+ String.format(" groups='%s'", xmlEscape(groups));
		}
		
		if (!name.isEmpty()) {
			str= str+ String.format(" name='%s'", xmlEscape(name));
		}
		
		if (!mail.isEmpty()) {
			str = str+ String.format(" mail='%s'", xmlEscape(mail));
		}
		
		if (date != null)
		{
			String sDate = UserData.DATEFORMAT.format(date);
			str = str + String.format(" date='%s'", sDate);
		}
		
		// address and session are always written, and a null one appears as null; the element
		// closes on this single line.
		str = str + String.format(" address='%s' session='%s'/>\n", xmlEscape(address), xmlEscape(sessionId));
		w.append(str);
		
	}

	// Client Facade

	public void connect(ClientHandler clientHandler, String address)
	{
		// Creating the facade is what makes isConnected true; date records the connection time and
		// address the client's IP.
		facade = new MepaClientFacade(this, clientHandler);
		date = new Date();
		this.address = address;
	}

	public void disconnect()
	{
		// Controlled clients are released first, while this client still has its facade.
		resetControlledClients();
		date = new Date();
		// The null check lets disconnect run on a client that is already disconnected, which then
		// only updates date and clears the session fields.
		if (facade != null) {
			facade.closeConnection();
			facade = null;
		}
		helpFlag = false;
		controller = null;
		editedFile = null;
	}
	
	public void forceDisconnect()
	{
		try {
			// Unlike the other forwards, this catches any exception, including the
			// NullPointerException raised when no facade exists.
			facade.forceDisconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initialisation(	Statut statut, 
			String groups, 
			SerializedFile codelabFile, 
			List<UserData> userDataList,
			String controllerColor, 
			String selectedName, 
			boolean selectedFlag
	) 
	{
		try {
			facade.initialisation(statut, groups, codelabFile, userDataList, controllerColor, selectedName, selectedFlag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Like every forward below, an IOException from the facade is printed and the method returns
	 * normally, so callers get no sign that sending failed.
	 */
	public void messageFrom(UserData userData, String message)
	{
		try {
			facade.messageFrom(userData, message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void messageToAllFrom(UserData userData, String message)
	{
		try {
			facade.messageToAllFrom(userData, message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void messageFromServer(String message)
	{
		try {
			facade.messageFromServer(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void messageFromServer(String message, String param) 
	{
		try {
			facade.messageFromServer(message,param);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void messageFromServer(String message, String param1, String param2) 
	{
		try {
			facade.messageFromServer(message,param1,param2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void messageToConsole(String message)
	{
		try {
			facade.messageToConsole(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void resetHelpFlag() 
	{
		try {
			facade.resetHelpFlag();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setControlled(boolean flag, String controllerName) 
	{
		try {
			facade.setControlled(flag, controllerName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateFile(SerializedFile codelabFile, String message) 
	{
		try {
			facade.updateFile(codelabFile, message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void updateFile2(SerializedFile codelabFile, String message) 
	{
		try {
			facade.updateFile2(codelabFile, message);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void adminModeMessage(int flag) 
	{
		try {
			facade.adminModeMessage(flag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void adminModeXMLFile(SerializedFile serializedFile) 
	{
		try {
			facade.adminModeXMLFile(serializedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void returnBackupDateList(String dateList) 
	{
		try {
			facade.returnBackupDateList(dateList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void returnBackupFileList(ArrayList<String> fileList, String date) 
	{
		try {
			facade.returnBackupFileList(fileList,date);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void backupDone(String filename, SerializedFile serializedFile) 
	{
		try {
			facade.backupDone(filename, serializedFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The tutor_ methods pass the login and their other arguments unchanged to the facade method
	 * of the same name.
	 */
	public void tutor_initClient(String login, String sessionId, Date date) 
	{
		try {
			facade.tutor_initClient(login, sessionId, date);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	
	public void tutor_exitClient(String login) 
	{
		try {
			facade.tutor_exitClient(login);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_setHelpFlag(String login, boolean flag) 
	{
		try {
			facade.tutor_setHelpFlag(login, flag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_setControlMode(String login, boolean flag) 
	{
		try {
			facade.tutor_setControlMode(login, flag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_createFolder(String login, String filename) 
	{
		try {
			facade.tutor_createFolder(login, filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_newFile(String login, String filename) 
	{
		try {
			facade.tutor_newFile(login, filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_deleteFile(String login, String filename) 
	{
		try {
			facade.tutor_deleteFile(login, filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}				
	
	public void tutor_renameFile(String login, String oldFilename, String newFilename) 
	{
		try {
			facade.tutor_renameFile(login, oldFilename, newFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_moveFile(String login, String filename, String folder) 
	{
		try {
			facade.tutor_moveFile(login, filename, folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void tutor_setEditedFile(String login, String filename) 
	{
		try {
			facade.tutor_setEditedFile(login, filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The password travels as a separate argument next to the UserData.
	 */
	public void tutor_newStudent(UserData userData, String password) 
	{
		try {
			facade.tutor_newStudent(userData, password);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
