package org.quickserver.net.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/*
 * Stand-in for the QuickServer library's server: listens on a port and serves each connection in a
 * thread of its own, with a new instance of the client object handler class
 */
public class QuickServer {

	private String clientObjectHandler;
	private String bindAddr;
	private int port;
	private ServerSocket serverSocket;
	private Thread acceptor;

	public void setClientObjectHandler(String className) { clientObjectHandler = className; }
	public void setBindAddr(String bindAddr) { this.bindAddr = bindAddr; }
	public void setPort(int port) { this.port = port; }

	public void startServer() throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(bindAddr));
		acceptor = new Thread(() -> {
			try {
				while (true) {
					ClientHandler handler = new ClientHandler(serverSocket.accept());
					new Thread(() -> serve(handler)).start();
				}
			} catch (IOException e) {
				// closed by stopServer
			}
		});
		acceptor.start();
	}

	// the port is free only once the thread blocked in accept has left it
	public void stopServer() throws IOException
	{
		serverSocket.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// objects read are handed to the handler; a connection that the client drops is reported to it
	protected void serve(ClientHandler handler)
	{
		try {
			ClientObjectHandler objectHandler = (ClientObjectHandler) Class.forName(clientObjectHandler).getDeclaredConstructor().newInstance();
			while (true) {
				Object object;
				try {
					object = handler.readObject();
				} catch (Exception e) {
					if (!handler.isClosed() && objectHandler instanceof ClientEventHandler)
						((ClientEventHandler) objectHandler).lostConnection(handler);
					handler.closeConnection();
					return;
				}
				try {
					objectHandler.handleObject(handler, object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
