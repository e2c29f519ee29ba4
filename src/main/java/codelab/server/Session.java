/*
 * Holds one session, made of an identifier, an open flag, user logins and group identifiers.
 * getUserDataList resolves these against the clients of a MepaDataBase. save writes the session
 * back as an XML session element, and describe prints it to the console.
 */
package codelab.server;

import codelab.common.UserData;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/*
 * A Session describes a set of users and groups
 * It comes from a XML configuration file
 */
public class Session {

	private String ident;
	private boolean openned;
	private List<String> users = new ArrayList<String>();
	private List<String> groups = new ArrayList<String>();


	public Session(String ident, boolean openned)
	{
		this.ident = ident;
		this.openned = openned;
	}

	
	public String getIdent(){
		return ident;
	}

	
	public List<String> getUsers(){
		// The live list is returned, so callers that change it change the session.
		return users;
	}

	
	public List<String> getGroups(){
		return groups;
	}

	
	/**
	 * Duplicate logins are not rejected. getUserDataList still lists each client once.
	 */
	public void addUser(String login) {
		users.add(login);
	}

	public void addGroup(String ident) {
		groups.add(ident);
	}

	
	public void setOpenned(boolean openned) {
		this.openned = openned;
	}

	public boolean isOpenned() {
		return openned;
	}


	/*
	 * Returns the list of users data from users and groups 
	 */
	public List<UserData> getUserDataList(MepaDataBase base) {


		List<UserData> ls = new ArrayList<UserData>();
		// Tracks the logins already added, so that each client is added at most once. For example,
		// a client whose login is in users and who also belongs to two listed groups passes all
		// three checks but is added only by the first.
		List<String> logins= new ArrayList<String>();

		// The result follows the iteration order of base.getClients().values(). Entries in users
		// or groups that match no client add nothing.
		for(MepaClient client : base.getClients().values()) {
			
			if ((users.contains(client.getLogin())) && !(logins.contains(client.getLogin()))) {
				ls.add(client.getUserData());
				logins.add(client.getLogin());
			}

			for(String group : groups) {
				if(client.getGroups().contains(group) && !(logins.contains(client.getLogin()))){
					ls.add(client.getUserData());
					logins.add(client.getLogin());
				}
			}
		}
		return ls;
	}

	/* 
	 * save the session to a XML configuration file 
	 */
	public void save(Writer writer) throws IOException {

		// The open attribute is written as TRUE or FALSE.
		String open =  (openned? "TRUE": "FALSE");
		// The identifier, logins and group names are escaped through MepaClient.xmlEscape, so
		// quotes and markup characters cannot break the attribute values.
		writer.append(String.format("   <session id='%s' open='%s'>\n", MepaClient.xmlEscape(ident), open));
		for(String login: users)  writer.append(String.format("      <include login='%s'/>\n", MepaClient.xmlEscape(login)));
		// The loop variable ident shadows the field of the same name here.
		for(String ident: groups)  writer.append(String.format("      <include group='%s'/>\n", MepaClient.xmlEscape(ident)));
		writer.append("   </session>\n\n");
		
	}

	/*
	 * describes a session
	 */
	public void describe() {

		System.out.print("\nIdent  : " + ident);
		if(!openned) System.out.print(" (closed)");
		System.out.print("\nUsers  : ");
		// Each entry is followed by ", ", including the last one.
		for(String id : users) System.out.format("%s, ", id) ;
		System.out.print("\nGroups : ");
		for(String id : groups) System.out.format("%s, ", id) ;
		System.out.println();
	}

}
