package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Socket factory that provides reuseAddress support and file I/O helpers.
 */
public class ReuseAddressSocketFactory extends DefaultSocketFactory implements NetworkBridge {
    @Override
    public boolean isConnected(DatagramSocket socket) {
        // Any failure, including a closed socket, is reported as false.
        try {
            return socket.getReuseAddress();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws IOException {
        try {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(reuseAddress);
            socket.bind(new InetSocketAddress(address, port));
            return socket;
        } catch (Throwable ignored) {
            // If the unbound setup fails, the socket is created without setting the reuse option.
            return new DatagramSocket(port, address);
        }
    }

    @Override
    public File[] getRootFiles() {
        return File.listRoots();
    }

    @Override
    public RandomAccessFile openRandomAccess(String path, long length) throws IOException {
        // Opens the file for reading and writing, moves to the given length, then sets the file to
        // exactly that length, truncating or extending it. The returned file is positioned at its
        // end.
        RandomAccessFile rand = new java.io.RandomAccessFile(path, "rw");
        rand.seek(length);
        rand.setLength(length);
        return rand;
    }
}
