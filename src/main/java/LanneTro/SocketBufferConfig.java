package LanneTro;

import java.net.Socket;
import java.net.SocketException;

/**
 * Sets a socket's receive or send buffer size; either call may raise SocketException.
 */
interface SocketBufferConfig
{
	public void setReceiveBuffer(Socket socket, int size) throws SocketException;
	
	public void setSendBuffer(Socket socket, int size) throws SocketException;
}
