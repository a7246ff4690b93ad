package GardeZa;

/**
 * One TDS packet as the session reads it: its header and its data.
 */
class Fragment extends PacketWrapper2 {

  /**
   * True on the packet that ends its message.
   */
  public boolean isLastPacket() { return isEndStream(); }
}
