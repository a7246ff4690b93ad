package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that feeds everything written to a checksum recorder under
 * the given name. An optional (possibly null) target stream may be specified,
 * and output will be duplicated to it; flush and close are passed on to it.
 */   
class ChecksumOutputStream extends OutputStream
{
	/**
	 * A null checksum makes writes only forward to target.
	 */
	private ChecksumRecorder checksum = null;
	private String checksumName = null;
	private byte[] singleByte = new byte[1];
	private OutputStream target = null;

	/**
	 * Initializes the stream with the checksum recorder and the name under
	 * which data is recorded. Also takes a target stream, to wrap and mirror,
	 * that may be null.
	 */
	public ChecksumOutputStream(OutputStream target, ChecksumRecorder checksum, String checksumName)
	{
		this.checksum = checksum;
		this.checksumName = checksumName;
		this.target = target;
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException
	{
		if (target != null)
			target.write(b);
		
		if (this.checksum != null){
			// Only the low 8 bits are recorded, as OutputStream.write(int) specifies.
			singleByte[0] = (byte)(b & 0xff);
			checksum.update(checksumName, singleByte, 0, 1);
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] b) throws IOException 
	{
		// A null array throws NullPointerException here.
		write(b, 0, b.length);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		// The target gets the data before the checksum is updated, so a failed write leaves the
		// checksum untouched.
		if (target != null)
			target.write(b, off, len);
		
		if (checksum != null) 
			checksum.update(checksumName, b, off, len);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException 
	{
		if (target != null)
			target.flush();
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException 
	{
		// close does not touch the checksum recorder.
		if (target != null) {
			target.close();
		}
	}
}
