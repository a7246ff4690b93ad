/*
 * Holds a type code and a byte payload, read from or written as a short type, a short length, then
 * the bytes.
 */
package LanneTro;

class RedisPayload {
		public int type = 0;
		public byte[] data = ByteArrays.EMPTY;

		// Reads the type and the length-prefixed data from the buffer.
		RedisPayload(PacketBuffer3 buffer) {
			// The two shorts must be read in this order, type before length, to match serialize.
			type = buffer.readShort();
			int size = buffer.readShort();
			data = buffer.readBytes(size);
		}

		public RedisPayload() {
			type = 0;
		}

		public RedisPayload(final int type, byte[] data) {
		    this.type = type;
			this.data = data;
		}

		public byte[] serialize() {
		    ByteBuffer5 buf = new ByteBuffer5();
            buf.writeShort(type);
            // A null payload is written with length 0 and no bytes.
            int length = (data == null) ? 0 : data.length;
            buf.writeShort(length);
            if (length > 0)
                buf.writeBytes(data);
            return buf.toByteArray();
        }
	}
