/*
 * Gathers static helpers used across the server: sleeping, hashing, Base64 decoding, zip archives,
 * dates, host and OS details, file-name handling, and file operations. Remote properties are also
 * loaded here. Most helpers catch their checked exceptions, print the stack trace, and return
 * false or null instead of throwing.
 */
package codelab.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.PropertyResourceBundle;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

public class UTILS {

	public static void wait(int milliSeconds) {

		try {
			// An interruption ends the sleep early and only prints the stack trace.
			Thread.sleep(milliSeconds);
		}
		catch(InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Encode a string to SHA-256, returned as Base64
	 */
	public static String encodeSHA256(String str){
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] encodedhash = digest.digest(
					str.getBytes(StandardCharsets.UTF_8));
			
			// A SHA-256 digest is 32 bytes, which Base64 encodes as a 44-character string.
			return Base64.getEncoder().encodeToString(encodedhash);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * decodes a string that was encoded with Base64 and drops its last character
	 */
	public static String decode(String base64string) {
		// The decoded bytes are turned into text with the platform default charset.
		String buf = new String(Base64.getDecoder().decode(base64string));
		// For example, if the decoded text is "host\n", the method returns "host".
		return buf.substring(0, buf.length()-1);
	}

	/*
	 * Creates a zip file
	 */
	public static void zipFolder(String destZipFile, File folder) {

		try {
			ZipFile zipFile = new ZipFile(destZipFile);
			// A failure is printed, not thrown, so the caller cannot tell whether the archive was
			// written.
			zipFile.addFolder(folder);
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Extracts the contents of a zip file
	 */
	public static void unzip(String source, String target) {

		try {
			System.out.print(String.format("Extracting %s... ", source));
			// The archive is looked up inside the target folder. For example, unzip("a.zip",
			// "/tmp/x") opens /tmp/x/a.zip and extracts it into /tmp/x.
			ZipFile zipFile = new ZipFile(target + File.separator + source);
			zipFile.extractAll(target);
			System.out.println("OK");
		} catch (ZipException e) {
			System.out.println("ERROR");
			e.printStackTrace();
		}
	}

	/*
	 * Returns current date as a string 
	 */
	public static String getDate() {

		Date date = new Date();
		// The pattern gives a two-digit year and 24-hour time in parentheses.
		return new SimpleDateFormat("dd/MM/yy (HH:mm:ss)").format(date);
	}

	/*
	 * Returns name and IP address of the local host
	 */
	public static String getLocalHost() {

		try {
			return InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {
			return "UnknownHostException";
		}
	}

	/*
	 * Returns current folder as a string
	 */
	public static String getCurrentFolder() {

		return Paths.get(".").toAbsolutePath().normalize().toString();
	}

	/*
	 * Returns operating system type
	 */
	public static String getOperatingSystem() {

		String os = System.getProperty("os.name");
		if(os.startsWith("Windows")) return "Windows";
		// Linux is reported as "Unix".
		if(os.startsWith("Linux")) return "Unix";
		if(os.startsWith("Unix")) return "Unix";
		if(os.startsWith("Mac")) return "Mac";
		return "undetermined";
	}


	public static String noExtension(String s) {

		if(s.indexOf('.') == -1) return s;
		// Only the text after the last dot is removed, so "a.b.txt" gives "a.b".
		return s.substring(0, s.lastIndexOf('.'));
	}

	/*
	 * Creates the missing parent directories of an absolute path
	 */
	public static void checkPath(String path) {

		String[] split = path.split("/");
		// The first element is the empty string before the leading slash, and the last is the file
		// name, so both are dropped. For example, "/a/b/c.txt" yields the directories a and b, and
		// the loop creates /a/ and then /a/b/ if they are missing.
		String[] dirs = Arrays.copyOfRange(split, 1, split.length-1);

		String s = "/";
		for(String dir : dirs) {
			s += dir + "/";
			if(!fileExists(s)) new File(s).mkdir();
		}	
	}


	public static boolean touch(File file){

		try {
			// The delete result is ignored, so the file ends up existing and empty either way.
			file.delete();
			file.createNewFile();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


	public static String getExtension(String filename) {

		if(filename.indexOf('.') == -1) return "";
		// The dot is kept, so "a.tar.gz" gives ".gz". A name without a dot gives "".
		return filename.substring(filename.lastIndexOf('.'), filename.length());
	}

	/*
	 * Cherche un fichier dans le contenu de son répertoire parent
	 */
	public static boolean fileExists(File file) {

		File parent = file.getParentFile();
		// File.equals compares path strings, so a match needs the file to be named as its parent
		// path plus its name.
		for (File f : parent.listFiles()) {
			if (f.equals(file)) return true;
		}  
		return false;
	}

	public static boolean fileExists(String fileName) {
		return fileExists(new File(fileName));
	}

	/*
	 * Returns true if the file does exist (same as above but simpler)
	 */
	public static boolean fileExists2(String filePath) {

		return (Files.exists(Paths.get(filePath)));
	}

	/**
	 * Deletes a file or directory and its contents
	 */
	public static void delete(File file) {
		if (file == null) return; 
		if (file.isDirectory()) {
			// The children are deleted first, because File.delete only removes an empty directory.
			for (File f : file.listFiles())	delete(f);
		}
		file.delete();
	}


	/*
	 * Renames (moves) file
	 */
	public static void rename(File actualName, File destName) {

		actualName.renameTo(destName);
	}

	public static boolean moveFile(File source, File dest) {
		try {
			// No REPLACE_EXISTING option is passed, so an existing destination throws IOException
			// and the method returns false. copyFile does replace.
			Files.move(source.toPath(), dest.toPath());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean moveFile(File source, String destFolderName) {

		// The destination keeps the source's name inside the given folder.
		File dest = new File(destFolderName + '/' + source.getName());
		return moveFile(source, dest);
	}

	public static boolean moveDirectory(File source, File target){
		try {
			FileUtils.moveDirectory(source, target);	
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean copyFile(File source, File dest) {

		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * Loads a property file over the Internet
	 * If it cannot be read, Returns null
	 * 
	 */
	public static PropertyResourceBundle readPropertyResourceBundleOverInternet(String url, int delay) {

		try {
			URL urlSource = new URL(url);
			URLConnection connection = urlSource.openConnection();
			// The same delay, in milliseconds, limits both connecting and reading. A timeout
			// surfaces as an IOException, so the method returns null.
			connection.setConnectTimeout(delay);
			connection.setReadTimeout(delay);

			InputStream stream = connection.getInputStream();
			// The bundle is read completely before the reader is closed.
			try (InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
				return new PropertyResourceBundle(reader);
			}
		} catch (IOException e) {
			return null;
		}
	}

}
