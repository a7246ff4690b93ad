/*
 * Provides a NetworkPlatform that maps calls onto java.net and java.io, with fixed answers where
 * no tuning is done. Timeout and buffer setters do nothing and the matching getters return
 * constants, while the socket factories create plain sockets and ignore the reuse flags. The file
 * helpers pick unused names of the form ipw, thread hash, counter, .tmp, and cut an existing file
 * down to a given length before opening it.
 */
package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

public class DefaultNetworkAdapter
    implements NetworkPlatform
{

    @Override
    public boolean isBroadcast(DatagramSocket s)
    {
        return false;
    }

    @Override
    public void setSocketTimeout(Socket s, int timeout)
        throws SocketException
    {
    }

    @Override
    public int getSocketTimeout(Socket s)
        throws SocketException
    {
        // A constant rather than a value read from the socket; setSocketTimeout stores nothing, so
        // a timeout set there is never reported here.
        return 2048;
    }

    @Override
    public void setSendBufferSize(Socket s, int size)
        throws SocketException
    {
    }

    @Override
    public int getSendBufferSize(Socket s)
        throws SocketException
    {
        return 2048;
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean reuseAddress)
        throws IOException
    {
        // reuseAddress is not used; the socket is bound to the given port and local address.
        return new DatagramSocket(port, addr);
    }

    @Override
    public void connectDatagram(DatagramSocket s, InetAddress addr, int port)
        throws IllegalArgumentException, SecurityException
    {
    }

    @Override
    public void setDatagramTimeout(DatagramSocket s, int timeout)
        throws SocketException
    {
    }

    @Override
    public int getDatagramTimeout(DatagramSocket s)
        throws SocketException
    {
        return 0;
    }

    @Override
    public void setDatagramBufferSize(DatagramSocket s, int size)
        throws SocketException
    {
    }

    @Override
    public int getDatagramBufferSize(DatagramSocket s)
        throws SocketException
    {
        return 0;
    }

    @Override
    public MulticastSocket createMulticastSocket(InetAddress addr, int port, boolean reuse)
        throws IOException
    {
        return new MulticastSocket(port);
    }

    @Override
    public void setMulticastTtl(MulticastSocket s, int ttl)
        throws IOException
    {
        // The cast keeps the low 8 bits, so a ttl of 300 becomes 44.
        s.setTTL((byte)ttl);
    }

    @Override
    public int getMulticastTtl(MulticastSocket s)
        throws IOException
    {
        return s.getTTL();
    }

    @Override
    public void fillPacket(DatagramPacket p, byte data[], int offset, int len)
    {
        // Copies the slice into a new array, so later changes to the caller's buffer do not alter
        // the packet.
        byte packetData[] = new byte[len];
        System.arraycopy(data, offset, packetData, 0, len);
        p.setData(packetData);
        p.setLength(len);
    }

    @Override
    public File getTempDirectory()
        throws ServiceException
    {
        // Returns a free file name in the working directory, not a directory, and creates nothing.
        // The counter follows the thread hash directly, so hash 123 and counter 4 give
        // ipw1234.tmp; names 0 to 9999 are tried, and error 285 is thrown once name 9999 also
        // exists.
        int hashcode = Thread.currentThread().hashCode();
        int cnt = 0;
        String prefix = "ipw";
        File f = new File(prefix + hashcode + "" + cnt + ".tmp");
        cnt++;
        for(; f.exists(); cnt++)
        {
            if(cnt == 10000)
                throw new ServiceException(285, "Could not create temporary file.");
            f = new File(prefix + hashcode + "" + cnt + ".tmp");
        }

        return f;
    }

    private String resolveDirectory(String dir)
        throws ServiceException
    {
        // Null, empty or nonexistent directories yield an empty prefix, so getFileFor uses the
        // working directory; an existing one gets a trailing slash so the file name can be
        // appended.
        if(dir == null || dir.length() <= 0)
            return "";
        String slash = "/";
        if(!dir.endsWith(slash))
            dir = dir + slash;
        File f = new File(dir);
        if(f.exists())
            return dir;
        else
            return "";
    }

    @Override
    public File getFileFor(String dir)
        throws ServiceException
    {
        int hashcode = Thread.currentThread().hashCode();
        int cnt = 0;
        String prefix = "ipw";
        String ext = ".tmp";
        dir = resolveDirectory(dir);
        File f = new File(dir + prefix + hashcode + "" + cnt + ext);
        cnt++;
        for(; f.exists(); cnt++)
        {
            if(cnt == 10000)
                throw new ServiceException(285, "Could not create temporary file.");
            f = new File(dir + prefix + hashcode + "" + cnt + ext);
        }

        return f;
    }

    @Override
    public String canonicalPath(String path)
        throws IOException
    {
        // The one-argument URLEncoder.encode uses the platform default charset; for example "a
        // b/c" becomes "a+b%2Fc".
        return URLEncoder.encode(path);
    }

    @Override
    public String joinPath(String path1, String path2, String sep)
    {
        // Replaces every occurrence of path2 in path1 with sep rather than joining: ("a;b;c", ";",
        // "/") gives "a/b/c", and a path1 ending in path2 ends in sep.
        int path2Len = path2.length();
        StringBuffer res = new StringBuffer();
        int i = 0;
        do
        {
            if(i >= path1.length())
                break;
            int j = path1.indexOf(path2, i);
            if(j == -1)
            {
                res.append(path1.substring(i));
                break;
            }
            res.append(path1.substring(i, j)).append(sep);
            i = j + path2Len;
        } while(true);
        return res.toString();
    }

    @Override
    public File[] listRoots()
    {
        return new File[0];
    }

    @Override
    public RandomAccessFile openRandomAccess(String file, long len)
        throws IOException
    {
        File f = new File(file);
        // A zero length discards any existing file and opens a new empty one.
        if(len == 0L)
        {
            if(f.exists())
                f.delete();
            return new RandomAccessFile(file, "rw");
        }
        if(f.exists())
        {
            // Moves the file aside under a name made unique by the static counter shared by all
            // instances, copies back at most len bytes in 4096-byte reads, then deletes the moved
            // copy. For len 5000 the first read writes 4096 bytes and the second only the
            // remaining 904.
            File origf = new File(file + tempCounter++);
            f.renameTo(origf);
            FileInputStream fis = new FileInputStream(origf);
            FileOutputStream fos = new FileOutputStream(file);
            byte data[] = new byte[4096];
            boolean done = false;
            long bstream = 0L;
            do
            {
                int rd;
                if((rd = fis.read(data)) == -1)
                    break;
                done = bstream + (long)rd >= len;
                long toCopy = done ? len - bstream : (long)rd;
                fos.write(data, 0, (int)toCopy);
                bstream += toCopy;
                if(done)
                    break;
            } while(true);
            fos.close();
            fis.close();
            origf.delete();
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // The pointer is left at len, which lies past the end when the file was shorter than len.
        raf.seek(len);
        return raf;
    }

    static int tempCounter = 0;

}
