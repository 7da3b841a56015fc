package calrevik.server.communication.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Utility factory to be passed to server objects to be exported.
 * Creates server sockets with given connection backlog.
 */
public class BacklogSocketFactory extends RMISocketFactory
	{
	private static int DEFAULT_BACKLOG=200;
	@Override
	public Socket createSocket(String host,int port) throws IOException
		{
		return new Socket(host,port);
		}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException
		{
		// Queues up to 200 pending connections before new ones are refused; client sockets keep
		// plain defaults.
		return new ServerSocket(port,DEFAULT_BACKLOG);
		}
	}
