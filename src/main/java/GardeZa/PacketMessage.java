package GardeZa;

/**
 * The tag byte passed to the base is fixed for every message.
 */
public final class PacketMessage extends ByteTagBase
	{
		/// <summary>
		/// Gets the type of the message.
		/// </summary>
		/// <value>The type of the message.</value>
		public final byte type;

		/// <summary>
		/// Gets the timestamp of the message.
		/// </summary>
		/// <value>The timestamp of the message.</value>
		public final long timestamp;

		/// <summary>
		/// Gets the label of the message.
		/// </summary>
		/// <value>The label of the message.</value>
		public final String name;

		/// <summary>
		/// Gets the buffer which stores the payload of the message.
		/// </summary>
		/// <value>The buffer.</value>
		public final byte[] payload;

		/**
		 * Initializes a new instance of the <see cref="PacketMessage"/> type.
		 * @param message_type the type of the message
		 * @param message_timestamp the timestamp of the message
		 * @param message_name the label of the message
		 * @param message_payload the buffer which stores the payload of the message
		 */
		public PacketMessage(byte message_type, long message_timestamp, 
							  String message_name, byte[] message_payload)
			{
				// Negative because Java bytes are signed. The bit pattern is 0xAD.
				super((byte) -83);
				type = message_type;
				timestamp = message_timestamp;
				name = message_name;
				// The payload array is stored by reference, so outside changes show through.
				payload = message_payload;
			}
	};
