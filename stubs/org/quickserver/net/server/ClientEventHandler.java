package org.quickserver.net.server;

/*
 * Stand-in for QuickServer's ClientEventHandler: told when a client drops its connection
 */
public interface ClientEventHandler {

	public void lostConnection(ClientHandler handler) throws Exception;
}
