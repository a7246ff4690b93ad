/*
 * Frame whose payload holds a single int version. toBytes writes the version into the payload
 * before the base class serializes, and parse reads it back after the base class has filled the
 * payload.
 */
package GardeZa;

	class VersionedRecord extends HttpFrame
	{

	  private int version;
	  
	  public void setVersion(int version) {
		  this.version=version;
	  }
	  
	  public int getVersion()
	  {
	    return version;
	  }
	  
	  @Override
	  public byte [] toBytes()
	  {
	    int datalen = 8;
	    setDataLength(datalen);
	    AbstractByteBuffer cntBbuf = new AbstractByteBuffer();
	    cntBbuf.writeInt(version);
	    setPayload( cntBbuf.toByteArray());
	    return super.toBytes();
	  }
	  
	  @Override
	  public void parse(byte[] data)
	  {
	    super.parse(data);
	    AbstractByteBuffer buffer = new AbstractByteBuffer(getPayload());
	    version = buffer.readInt();
	  }
}
