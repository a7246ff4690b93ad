/*
 * Callbacks for a status time difference and for a packet's command id, name and bytes.
 */
package GardeZa;

public interface PacketHandler {

    void onStatus(int tDiff);

    void onPacket(int commandId, String name, byte[] content);

}
