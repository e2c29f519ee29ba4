package codelab.common;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * What the clients receive of a user
 */
public record UserData(String login, String name, String groups, Statut statut, boolean connected,
		boolean helpFlag, Date date, String address, String sessionId, String editedFile) implements Serializable {

	// format of the dates in the XML database
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
}
