package LanneTro;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Platform hooks for JDK levels 2 and 3: socket and datagram timeouts, send buffer sizes, datagram
 * connect, multicast TTL, packet slices and file system roots use the JDK calls; everything else
 * is as in DefaultNetworkAdapter.
 */
public class DefaultSocketAndFileHelper
    extends DefaultNetworkAdapter
{

    @Override
    public void setSocketTimeout(Socket s, int timeout)
        throws SocketException
    {
        s.setSoTimeout(timeout);
    }

    @Override
    public int getSocketTimeout(Socket s)
        throws SocketException
    {
        return s.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(Socket s, int size)
        throws SocketException
    {
        s.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize(Socket s)
        throws SocketException
    {
        return s.getSendBufferSize();
    }

    @Override
    public void connectDatagram(DatagramSocket s, InetAddress addr, int port)
        throws IllegalArgumentException, SecurityException
    {
        s.connect(addr, port);
    }

    @Override
    public void setDatagramTimeout(DatagramSocket s, int timeout)
        throws SocketException
    {
        s.setSoTimeout(timeout);
    }

    @Override
    public int getDatagramTimeout(DatagramSocket s)
        throws SocketException
    {
        return s.getSoTimeout();
    }

    @Override
    public void setMulticastTtl(MulticastSocket s, int ttl)
        throws IOException
    {
        s.setTimeToLive(ttl);
    }

    @Override
    public int getMulticastTtl(MulticastSocket s)
        throws IOException
    {
        return s.getTimeToLive();
    }

    @Override
    public void fillPacket(DatagramPacket p, byte data[], int offset, int len)
    {
        // The packet refers to the caller's array; no copy is made.
        p.setData(data, offset, len);
    }

    @Override
    public File[] listRoots()
    {
        return File.listRoots();
    }
}
