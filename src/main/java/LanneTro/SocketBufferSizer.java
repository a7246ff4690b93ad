/*
 * Applies a requested receive or send buffer size to a socket only when it exceeds 2048; smaller
 * sizes, zero and negatives leave the socket's setting unchanged.
 */
package LanneTro;

import java.net.Socket;
import java.net.SocketException;

class SocketBufferSizer implements SocketBufferConfig {
    public void setReceiveBuffer(Socket socket, int size) throws SocketException {
        if (size > 2048) {
            socket.setReceiveBufferSize(size);
        }
    }

    public void setSendBuffer(Socket socket, int size) throws SocketException {
        if (size > 2048) {
            socket.setSendBufferSize(size);
        }
    }
}
