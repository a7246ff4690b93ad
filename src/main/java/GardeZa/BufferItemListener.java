package GardeZa;

/**
 * Receives notice when a ByteBuffer2 item is added or removed.
 */
interface BufferItemListener {
    void onItemAdded(ByteBuffer2 item);

    void onItemRemoved(ByteBuffer2 item);
}
