/*
 * Checks a student's file commands as a connected tutor sees them, the control path for saved and
 * put files, and restoring from the archive made at server start. Because prepare writes a file
 * first, that archive contains it and the student's first login receives an archive.
 */
package codelab.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codelab.common.SerializedFile;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class FilesTest extends ServerTest {

	Path folder;

	// alice's file before the start, and so in its backup
	@Override
	void prepare() throws Exception
	{
		folder = Files.createDirectories(dir.resolve("sessions/alice/java1"));
		Files.writeString(folder.resolve("Main.java"), "backed up");
	}

	SerializedFile file(String content) throws Exception
	{
		File file = File.createTempFile("codelab", null);
		Files.writeString(file.toPath(), content);
		// Every file is sent under the name Main.java, so each save overwrites the prepared file.
		return new SerializedFile("Main.java", file);
	}

	@Test
	void filesSeenByTutors() throws Exception
	{
		Client tutor = login("tutor");
		Client alice = login("alice");
		alice.send("newFile", "Test.java");
		assertArrayEquals(new Serializable[] { "alice", "Test.java" }, tutor.expect("tutor_newFile"));
		alice.send("renameFile", "Test.java", "Other.java");
		assertArrayEquals(new Serializable[] { "alice", "Test.java", "Other.java" }, tutor.expect("tutor_renameFile"));
		// The rename happened on disk in the student's folder, not only in the notice.
		assertTrue(Files.exists(folder.resolve("Other.java")));

		alice.send("saveFile", file("saved"));
		alice.send("setEditedFile", "Main.java");
		assertArrayEquals(new Serializable[] { "alice", "Main.java" }, tutor.expect("tutor_setEditedFile"));
		tutor.send("getFile", "alice", "Main.java");
		// The tutor reads back what the save wrote, so both commands resolve the same folder.
		assertEquals("saved", content((SerializedFile) tutor.expect("updateFile")[0]));

		// the controller gets the saved files and puts its own
		tutor.send("control", "alice", "true");
		// Waiting for the notice ensures control is set before the next save.
		alice.expect("setControlled");
		alice.send("saveFile", file("saved again"));
		// Under control, each save is also forwarded to the controlling tutor.
		assertEquals("saved again", content((SerializedFile) tutor.expect("updateFile")[0]));
		tutor.send("putFile", "alice", file("put"));
		assertEquals("put", content((SerializedFile) alice.expect("updateFile2")[0]));
		// The put file is written into the student's folder as well as sent.
		assertEquals("put", Files.readString(folder.resolve("Main.java")));
	}

	@Test
	void timeMachine() throws Exception
	{
		Client alice = new Client();
		alice.send("login", "alice", "alice", "java1");
		assertNotNull(alice.expect("initialisation")[2]);
		alice.send("saveFile", file("changed"));
		alice.send("backupDateList");
		String date = (String) alice.expect("returnBackupDateList")[0];
		alice.send("backupFileList", date);
		String entry = "sessions/alice/java1/Main.java";
		// The start-up archive holds only the prepared file, named by its path from the working
		// folder.
		assertEquals(List.of(entry), alice.expect("returnBackupFileList")[0]);
		alice.send("backupFile", date, entry);
		Serializable[] done = alice.expect("backupDone");
		assertEquals("backed up", content((SerializedFile) done[1]));
		// Restoring overwrites the changed file with the archived content and sends that content
		// back.
		assertEquals("backed up", Files.readString(folder.resolve("Main.java")));

		// with the backups folder gone, no dates
		FileUtils.deleteDirectory(dir.resolve("backups").toFile());
		alice.send("backupDateList");
		// With no backups folder, the date list is an empty string rather than an error.
		assertEquals("", alice.expect("returnBackupDateList")[0]);
	}
}
