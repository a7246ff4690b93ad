/*
 * Thin static wrappers over JDK calls for time, array copying, thread monitors, maps and sockets,
 * plus helpers that resolve host names and open buffered text readers. Most methods just delegate.
 * The few with logic pick an address of one IP family, turn lookup failures into ApiException or a
 * placeholder array, return fallback values for null sockets and fall back to the default charset.
 * The methods share no state and can be called in any order.
 */
package GardeZa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class CharsetReaders 
{
    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length)
    {
        System.arraycopy(src, srcPos, dest, destPos, length);    
    }

    
    public static Thread currentThread()
    {
        return Thread.currentThread();    
    }
    
    public static void notifyAllOn(Object obj)
    {
        obj.notifyAll();    
    }
    
    /**
     * The caller must hold the monitor of obj. An interrupt ends the wait early and the method
     * returns normally, so callers cannot tell an interrupt from a timeout or a notify.
     */
    public static void waitOn(Object obj, int timeout)
    {
        try 
        {
            obj.wait(timeout);
        }
        catch(InterruptedException e)
        {
        }        
    }
        
    public static String localHostName() throws ApiException
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            throw new ApiException(e);
        }
    }
    
    public static boolean isIpv6(InetAddress addr)
    {
        return addr instanceof Inet6Address;
    }

    /**
     * Returns the first resolved address whose family matches isV6, in the order the resolver
     * gives them. For example, a name resolving to an IPv4 address and then an IPv6 address yields
     * the IPv6 one when isV6 is true and the IPv4 one otherwise. Both a failed lookup and a name
     * with no address of the wanted family end in ApiException.
     */
    public static InetAddress resolveAddress(String hostname, boolean isV6)
    {
        InetAddress inet = null;
        InetAddress addrList[] = null;
        try
        {
            addrList = InetAddress.getAllByName(hostname);
        }
        catch(Exception e)
        {
            throw new ApiException(e);
        }

        for(int ix=0; ix<addrList.length; ix++)
        {
            if(isV6 && isIpv6(addrList[ix]))
            {
                inet = addrList[ix];
                break;
            }
            else if(!isV6 && !isIpv6(addrList[ix]))
            {
                inet = addrList[ix];
                break;
            }
        }
        if(inet == null)
        {
            throw new ApiException(0, "Could not detect an IPv"+
                                   (isV6?"6":"4")+" address for hostname \""+hostname+"\".");
        }
        return inet;
    }
    
    public static String resolveHostAddress(String hostname, boolean isV6) throws ApiException
    {
        return resolveAddress(hostname, isV6).getHostAddress(); 
    }

    /**
     * Gives the textual form of every resolved address, in resolver order. Any lookup failure
     * yields a one-element array holding an empty string instead of an exception, so the result
     * always has at least one element.
     */
    public static String[] resolveAllNames(String hostname)
    {
        String s[] = new String[]{""};
        try
        {
            InetAddress addrList[] = null;
            addrList = InetAddress.getAllByName(hostname);
            if(addrList.length > 0)
            {
                s = new String[addrList.length]; 
            }
            for(int ix=0; ix<addrList.length; ix++)
            {
                s[ix] = addrList[ix].getHostAddress();
            }
        }
        catch(Exception e)
        {
            s = new String[]{""};
        }
        return s;
    }




    public static Object mapGet(Map m, Object obj)
    {
        return m.get(obj);
    }
    
    public static void mapPut(Map m, Object key, Object value)
    {
        m.put(key, value);          
    }
    
    @SuppressWarnings("unchecked")
    public static Enumeration2 keysIterator(Map m)
    {
        // Iterating over a clone of a Hashtable keeps puts and removes on the original from
        // affecting the cursor. Other Map types are iterated through their live key set.
        if (m instanceof Hashtable)
        {
            // iterate over a copy of the hashtable
            m = (Map) ((Hashtable) m).clone();
        }
        return iteratorCursor(m.keySet());        
    }
    
    public static Enumeration2 iteratorCursor(Collection collection)
    {
        return new IteratorCursor(collection.iterator());        
    }
    
    public static int mapSize(Map m)
    {
        return m.size();  
    }
    
    /**
     * A null socket yields port 0 here, and the address helpers below return an empty string for
     * null, instead of failing.
     */
    public static int localPort(ServerSocket ss)
    {
        if (ss == null)
        {
            return 0; 
        }
        return ss.getLocalPort();
    }
    
    public static String localAddress(ServerSocket ss)
    {
        if (ss == null)
        {
            return ""; 
        }
        return ss.getInetAddress().getHostAddress();
    }
    
    public static String remoteAddress(Socket ss)
    {
        if (ss == null)
        {
            return ""; 
        }
        return ss.getInetAddress().getHostAddress();
    }
    
    public static int remotePort(Socket ss)
    {
        if (ss == null)
        {
            return 0; 
        }
        return ss.getPort();
    }
    
    /**
     * If the named charset is unsupported, the reader quietly uses the platform default charset
     * instead of throwing.
     */
    public static BufferedReader openReader(InputStream s, String charset)
    {
        InputStreamReader isr = null;
        
        try
        {
            isr = new InputStreamReader(s, charset);
        }
        catch(UnsupportedEncodingException e)
        {
            isr = new InputStreamReader(s);
        }
        return new BufferedReader(isr);
    }        
    
    
}
