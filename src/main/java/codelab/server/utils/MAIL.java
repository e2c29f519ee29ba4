/*
 * Sends plain-text e-mail over SMTP with JavaMail. The short form of send reads its server,
 * account and addresses from CodelabServer properties and passes them to the full form. Failures
 * are printed to standard error and reported as false, never thrown.
 */
package codelab.server.utils;

import codelab.server.CodelabServer;

import com.sun.mail.smtp.SMTPTransport;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/*
 * sends plain text e-mails over SMTP
 */
public class MAIL {


	/*
	 * sends an e-mail to the address specified in property file 
	 */
	public static  boolean send(String subject, String content) {

		// The host, username and password properties must be Base64 text, because the full form
		// decodes them. The from and to properties are used as they are.
		return send(subject, content,
				CodelabServer.getProperty("SMTP_SERVER"),
				CodelabServer.getProperty("SMTP_USERNAME"),
				CodelabServer.getProperty("SMTP_PASSWORD"),
				CodelabServer.getProperty("EMAIL_FROM"),
				CodelabServer.getProperty("EMAIL_TO"));
	}

	/*
	 * sends an e-mail
	 * @return true if sending was successful
	 */
	public static boolean send(String subject, String content, String base64host, String base64user, String base64password, String from, String to) {

		String host, user, password;
		try {
			// UTILS.decode also drops the last decoded character. Malformed Base64 throws
			// IllegalArgumentException, which ends the method with false.
			host = UTILS.decode(base64host);
			user= UTILS.decode(base64user);
			password = UTILS.decode(base64password);
		} catch (IllegalArgumentException e) {
			System.err.println("*** An error occured in class MAIL while trying to decode a base64 string");
			return false;
		}

		// System.getProperties returns the JVM's own properties object, so these mail settings
		// stay set for the rest of the process.
		Properties props = System.getProperties();
		props.put("mail.smtp.auth", "true");
		// The port is fixed at 25 and authentication is always on.
		props.put("mail.smtp.port", "25");
		props.put("mail.smtp.host", host);


		Session session = Session.getInstance(props, null);
		Message msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(from));
			// InternetAddress.parse accepts a comma-separated list of recipients, and its false
			// argument selects non-strict parsing.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			msg.setSubject(subject);
			msg.setText(content);
			msg.setSentDate(new Date());

			// the transport is closed, even when connecting or sending fails
			try (SMTPTransport transport = (SMTPTransport)session.getTransport("smtp")) {
				transport.connect(host, user, password);
				transport.sendMessage(msg, msg.getAllRecipients());
				System.out.println("Response: " + transport.getLastServerResponse());
			}
			return true;
		} catch (Exception e) {
			System.err.println("*** An error occured in class MAIL while trying to send a notification by e-mail");
			return false;
		}

	}


}
