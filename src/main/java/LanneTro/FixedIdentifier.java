package LanneTro;

/**
 * Packet with tag 17.
 */
class FixedIdentifier extends PgpPacket {

    /**
     * Creates the packet.
     */
    public FixedIdentifier() {
	// The tag is fixed at 17 when the packet is created.
	this.setTag(17);
    }
}
