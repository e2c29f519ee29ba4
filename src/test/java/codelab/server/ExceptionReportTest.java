/*
 * Runs a local SMTP server on port 25 next to the test server. Nothing is mailed while the log
 * holds no exception. Appending one exception line brings one mail to the admin address containing
 * that line, and no second mail follows in the next wait.
 */
package codelab.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class ExceptionReportTest extends ServerTest {

	@Test
	void exceptionInTheLogIsMailed() throws Exception
	{
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.setUser("codelab", "codelab");
		smtp.start();
		try {
			Thread.sleep(2500);
			assertEquals(0, smtp.getReceivedMessages().length);
			Files.writeString(dir.resolve(CodelabServer.LOG_FILE), "java.lang.IllegalStateException: test\n", StandardOpenOption.APPEND);
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
			assertTrue(mail.getContent().toString().contains("IllegalStateException: test"));
			Thread.sleep(2500);
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}
}
