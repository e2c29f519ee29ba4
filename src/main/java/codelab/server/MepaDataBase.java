/*
 * Reads every user and session element of the XML file into two maps, keyed by login and by
 * session id. The LinkedHashMaps keep file order, and save writes both back in that order. The
 * getters hand out the live maps, so entries the handler puts into them reach the file at the next
 * save. Each client and session writes its own XML element through its save method.
 */
package codelab.server;

import codelab.common.UserData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * The users and the sessions, read from a XML file and written back to it
 */
public class MepaDataBase {

	private String filename;
	/**
	 * A login repeated in the file keeps the later element's values but the first one's position.
	 */
	private Map<String, MepaClient> clients = new LinkedHashMap<String, MepaClient>();
	private Map<String, Session> sessions = new LinkedHashMap<String, Session>();

	public MepaDataBase(String filename) throws Exception
	{
		this.filename = filename;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename)).getDocumentElement();
		NodeList users = root.getElementsByTagName("user");
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			// A missing date attribute reads as empty and becomes null. Any other value must match
			// UserData.DATEFORMAT, or a ParseException aborts the load.
			String date = user.getAttribute("date");
			clients.put(user.getAttribute("login"), new MepaClient(user.getAttribute("login"), user.getAttribute("passwd"),
					user.getAttribute("statut"), user.getAttribute("groups"), user.getAttribute("name"), user.getAttribute("mail"),
					date.isEmpty() ? null : UserData.DATEFORMAT.parse(date), user.getAttribute("address"), user.getAttribute("session")));
		}
		NodeList list = root.getElementsByTagName("session");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			// open='true' in any letter case opens the session. A missing attribute or any other
			// value leaves it closed.
			Session session = new Session(element.getAttribute("id"), element.getAttribute("open").equalsIgnoreCase("TRUE"));
			NodeList includes = element.getElementsByTagName("include");
			for (int j = 0; j < includes.getLength(); j++) {
				Element include = (Element) includes.item(j);
				// An include with a login attribute adds a user. Any other include is taken as a
				// group, read from its group attribute.
				if (include.hasAttribute("login")) session.addUser(include.getAttribute("login"));
				else session.addGroup(include.getAttribute("group"));
			}
			sessions.put(session.getIdent(), session);
		}
	}

	public String getFilename() { return filename; }
	public Map<String, MepaClient> getClients() { return clients; }
	public Map<String, Session> getSessions() { return sessions; }

	public void save() throws IOException
	{
		// The file is truncated and rewritten whole, in UTF-8 to match the header.
		Writer writer = new FileWriter(filename, StandardCharsets.UTF_8);
		writer.append("<?xml version='1.0' encoding='UTF-8'?>\n<database>\n");
		for (MepaClient client : clients.values()) client.save(writer);
		writer.append("\n");
		for (Session session : sessions.values()) session.save(writer);
		writer.append("</database>\n");
		writer.close();
	}

	public void describe()
	{
		for (MepaClient client : clients.values()) client.describe();
		for (Session session : sessions.values()) session.describe();
	}
}
