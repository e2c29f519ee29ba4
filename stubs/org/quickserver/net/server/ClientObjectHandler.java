package org.quickserver.net.server;

/*
 * Stand-in for QuickServer's ClientObjectHandler: takes each object that a client sends
 */
public interface ClientObjectHandler {

	public void handleObject(ClientHandler handler, Object object) throws Exception;
}
