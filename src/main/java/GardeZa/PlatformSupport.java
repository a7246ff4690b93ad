package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

/**
 * What the runtime platform provides: socket options, and temporary and partly written files.
 */
public interface PlatformSupport {
  void setSocketOption(Socket socket, int interval) throws SocketException;

  void setSocketLinger(Socket socket, int size) throws SocketException;

  File createTempFile(String path) throws ApiException;

  RandomAccessFile openFileAt(String name, long offset) throws IOException;
}
