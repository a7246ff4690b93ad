package LanneTro;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URLEncoder;

public class SystemAccessor extends DefaultNetworkAdapter implements NetworkPlatform
{
    public SystemAccessor()
    {
    }

    @Override
    public boolean isBroadcast(DatagramSocket s)
    {
        try
        {
            // Reports whether address reuse is on, which here stands for broadcast; any failure
            // reads as false.
            return s.getReuseAddress();
        }
        catch (Throwable t)
        {
        }

        return false;
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean isBroadcast) throws IOException
    {
        try
        {
            // bind with the requested address reuse setting
            DatagramSocket soc = new DatagramSocket(null);
            soc.setReuseAddress(isBroadcast);
            soc.bind(new InetSocketAddress(addr, port));
            return soc;
        }
        catch (Throwable t)
        {
        }

        // fall back to a plain socket
        return new DatagramSocket(port, addr);
    }

    @Override
    public MulticastSocket createMulticastSocket(InetAddress addr, int port, boolean isBroadcast) throws IOException
    {
        try
        {
            // The address argument is not used; the socket binds to the port only.
            MulticastSocket soc = new MulticastSocket(port);
            soc.setReuseAddress(isBroadcast);
            return soc;
        }
        catch (Throwable t)
        {
        }
        return new MulticastSocket(port);
    }

    /**
     * URL-encodes the path using UTF-8.
     *
     * @param path
     *            path value to encode
     *
     * @return the encoded path
     *
     * @exception IOException
     *                if the encoding is not supported
     */
    @Override
    public String canonicalPath(String path) throws IOException
    {
        String enc = "UTF8";
        String escaped = URLEncoder.encode(path, enc);
        return escaped;
    }

    /**
     * Replaces every match of a regular expression in the path.
     *
     * @param path
     *            the text to search
     * @param sep
     *            regular expression to match
     * @param fileName
     *            replacement text
     *
     * @return the path with all matches replaced
     */
    @Override
    public String joinPath(String path, String sep, String fileName)
    {
        return path.replaceAll(sep, fileName);
    }

    /**
     * Lists available roots.
     *
     * @return file objects for root directories in this system
     */
    @Override
    public File[] listRoots()
    {
        return File.listRoots();
    }

    /**
     * Opens a file for reading and writing, positioned at the given offset and
     * with its length set to that offset.
     *
     * @param name
     *            the system dependent filename
     * @param offset
     *            the position and new length of the file
     *
     * @return RandomAccessFile object for the file
     */
    @Override
    public RandomAccessFile openRandomAccess(String name, long offset) throws IOException
    {
        RandomAccessFile stream = new RandomAccessFile(name, "rw");

        // Setting the length to the offset drops everything after it, so writes start at the new
        // end of the file.
        stream.seek(offset);
        stream.setLength(offset);

        return stream;
    }
}
