/*
 * Declares one callback that receives a peer address and port.
 */
package GardeZa;

public interface ConnectionListener
{
    void notifyConnected(String peerAddress, int peerPort);
}
