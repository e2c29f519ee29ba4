/*
 * Lists and restores user files from zip archives named sessions-<date>.zip in a backups folder
 * under the current folder. An entry counts only when its extension is in the fixed list and its
 * path starts with sessions/<login>/<sessionId>/. getBackupDateList scans the archives in name
 * order and joins with '#' the dates of those that hold at least one matching entry.
 * getBackupFileList lists the matching entries for one date, and backupFile extracts one entry
 * back under the home folder. The archive path and the extraction target are both rejected when
 * isInside finds they resolve outside their base folder.
 */
package codelab.server;

import codelab.server.utils.UTILS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class CodelabTimeMachine {
	
	private static String HOME = UTILS.getCurrentFolder();
	private static String BACKUPS_DIR = HOME + "/backups";
	private static List<String> extensions = Arrays.asList(".c",".py",".java",".pde",".clp",".blocs",".txt");
	
	/**
	 * Drops the '#' that getBackupDateList puts before its first date; an empty string is returned
	 * unchanged.
	 */
	private static String removeFirstChar(String s)
	{
		if (s.length()>0) return s.substring(1);
		else return s;
	}
	
	private static boolean isInside(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			// The trailing separator keeps a sibling folder such as backups2 from passing the
			// prefix test for backups.
			if (!base.endsWith(File.separator)) base += File.separator;
			// Canonical paths resolve ".." segments and links before the comparison, so
			// "backups/../x" is compared as "x".
			return new File(path).getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A path that cannot be resolved counts as outside, so callers skip it.
			return false;
		}
	}
	
	private static boolean isSessionBackup(String filename)
	{
		String extension = UTILS.getExtension(filename);
		return filename.startsWith("sessions") && extension.equals(".zip");
	}

	private static String getBackupFilename(String date)
	{
		return String.format("%s/sessions-%s.zip", BACKUPS_DIR, date);
	}
	private static boolean notEmpty(String backupFilename, String login, String sessionId)
	{
		return collectFilenames(backupFilename, login, sessionId).size() > 0;
	}
	private static ArrayList<String> collectFilenames(String backup_filename, String login, String sessionId)
	{
		ArrayList<String> files = new ArrayList<String>();
		try 
		{
			ZipFile zipFile =  new ZipFile(backup_filename);
			// A ZipException while reading the headers is printed, and the list is returned as
			// collected so far, possibly empty.
			zipFile.getFileHeaders().stream().forEach((file) ->
			{
				String filename = file.getFileName();
				String extension = UTILS.getExtension(filename);
				
				if (extensions.contains(extension))
				{
					// For login bob and session s1 the prefix is "sessions/bob/s1/"; the trailing
					// slash keeps bob2 or s10 from matching.
					String student_tag = String.format("sessions/%s/%s/", login, sessionId);
					if (filename.startsWith(student_tag)) files.add(filename);
				}
			});
		}
		catch (ZipException e)
		{
			e.printStackTrace();
		}
		return files;
	}
	
	public static String getBackupDateList(String login, String sessionId)
	{
		File folder = new File(BACKUPS_DIR);
		File[] files = folder.listFiles();
		// listFiles returns null when the backups folder is missing, and no dates are reported
		// then.
		if (files == null) return "";
		// Sorting by path makes the dates appear in file-name order.
		Arrays.sort(files);
		String slist = "";
		for (File file : files)
		{
			String filename = file.getName();
			if (isSessionBackup(filename) && notEmpty(BACKUPS_DIR + "/" + filename, login, sessionId))
			{
				// date part of "sessions-<date>.zip"
				int i = filename.indexOf('-')+1;
				int j = filename.indexOf('.');
				if (j > i) 
				{
					String date = filename.substring(i,j);
					slist += String.format("#%s", date);
				}
			}
		}
		return removeFirstChar(slist);
	}
	
	public static ArrayList<String> getBackupFileList(String date, String login, String sessionId)
	{
		String archive = getBackupFilename(date);
		if (!isInside(BACKUPS_DIR, archive)) return new ArrayList<String>();
		return collectFilenames(archive, login, sessionId);
	}
	
	public static void backupFile(String date, String sourceFile)
	{
		try
		{
			String archive = getBackupFilename(date);
			if (!isInside(BACKUPS_DIR, archive)) return;
			// sourceFile is an entry path inside the archive, and it is checked as a path relative
			// to HOME.
			if (!isInside(HOME, HOME + File.separator + sourceFile)) return;
			ZipFile zipFile =  new ZipFile(archive);
			// The entry is written under HOME at its path inside the archive.
			zipFile.extractFile(sourceFile, HOME);
		}
		catch (ZipException e)
		{
			e.printStackTrace();
		}
	}
}
