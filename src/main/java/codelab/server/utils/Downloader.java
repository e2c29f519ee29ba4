package codelab.server.utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams an HTTP resource to a local file in BUFFER_SIZE chunks.
 */
public class Downloader {
	
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Downloads a file from a URL
	 * @param fileURL HTTP URL of the file to be downloaded
	 * @param saveFileName path of the file to be written
	 * @throws Exception if any error occured
	 */
	public static void downloadFile(String fileURL, String saveFileName) throws Exception {
		URL url = new URL(fileURL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		// Reading the response code sends the request; anything but 200 throws with that code and
		// writes no file.
		int responseCode = httpConn.getResponseCode();
 
		// always check HTTP response code first
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// opens input stream from the HTTP connection and an output stream to save into file;
			// both are closed and the connection released, even when copying fails
			try (InputStream inputStream = httpConn.getInputStream();
					FileOutputStream outputStream = new FileOutputStream(saveFileName)) {
 
				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				// read returns -1 only at end of stream; only bytesRead bytes of the buffer are valid
				// each time.
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			} finally {
				httpConn.disconnect();
			}
			
		} else {
			httpConn.disconnect();
			throw new Exception("ERROR: " + responseCode);
		}
	}
}
