package org.quickserver.net.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for QuickServer's ClientHandler: one client socket, spoken to in lines or in serialized
 * objects
 */
public class ClientHandler {

	private Socket socket;
	private BufferedReader reader;
	private ObjectInputStream input;
	private ObjectOutputStream output;
	private volatile boolean closed = false;

	public ClientHandler(Socket socket)
	{
		this.socket = socket;
	}

	public String readLine() throws IOException
	{
		if (reader == null) reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		return reader.readLine();
	}

	public void sendClientMsg(String msg) throws IOException
	{
		socket.getOutputStream().write((msg + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	public Object readObject() throws Exception
	{
		if (input == null) input = new ObjectInputStream(socket.getInputStream());
		return input.readObject();
	}

	public synchronized void sendClientObject(Object object) throws IOException
	{
		if (output == null) output = new ObjectOutputStream(socket.getOutputStream());
		output.writeObject(object);
		output.reset();
		output.flush();
	}

	public String getHostAddress()
	{
		return socket.getInetAddress().getHostAddress();
	}

	// true once the server closed the connection
	public boolean isClosed()
	{
		return closed;
	}

	public void closeConnection()
	{
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void forceClose()
	{
		closeConnection();
	}
}
