/*
 * Scans the server log and sends one exception report for each line containing "Exception" or
 * "exception". nblines holds how many lines earlier calls have read, so each call rereads the
 * whole file but processes only the lines past that count.
 */
package codelab.server;

import java.io.RandomAccessFile;

public class ExceptionMonitor {
	
	private static String filename = CodelabServer.LOG_FILE;
	private static RandomAccessFile raf;
	private static long nblines = 0;
	
	public static void check() 
	{
	    try 
	    {
	        // Open file in read only mode
	        raf = new RandomAccessFile(filename, "r");

	        // only lines added since the previous check are processed
	        String line = null;
	        long nb = 0;
	        while ((line = raf.readLine()) != null) 
	        {
	    	    	if (nb >= nblines) process(line);
	    	    	nb += 1;
	        }
	        raf.close();
	        nblines = nb;
	    } 
	    catch (Exception e) 
	    {
	    		e.printStackTrace();
	    }
	}

	private static void process(String line) 
	{
		if (line.contains("Exception") || line.contains("exception"))
		{
			CodelabServer.sendExceptionReport();
		}
	}
}
