/*
 * A frame of message type 2 whose payload is version, written with writeInt, followed by flags as
 * one byte. decode lets FrameBase parse the frame first, then reads both fields back in the same
 * order.
 */
package LanneTro;

class MessageHeader extends FrameBase
{
	private int version = 0;
	private int flags = 0;

	public void setVersion( int value ) { this.version = value; }
	public void setFlags( int value ) { this.flags = value; }

	public int getVersion() { return( this.version ); }
	public int getFlags() { return( this.flags ); }

	@Override
	public byte[] encode()
	{
		SshBuffer sshBstream = new SshBuffer();

		sshBstream.writeInt( this.version );
		// Only the low 8 bits of flags are written.
		sshBstream.writeByte( (byte)this.flags );

		this.setMessageType( 2 );
		this.setPayload( sshBstream.getBytes() );

		return( super.encode() );
	}

	@Override
	public void decode( byte[] value )
	{
		super.decode( value );
		
		SshBuffer s = new SshBuffer( this.getPayload() );

		this.version = s.readInt();
		this.flags = s.readByte();
	}
}
