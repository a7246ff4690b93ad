/*
 * Circular output window for back-reference decoding. writeByte and copyMatch append bytes,
 * copyMatch copying earlier window bytes; fillFrom appends raw bytes from a stream; readInto
 * removes the oldest bytes written. pos is the next write index, and filled counts bytes written
 * but not yet read.
 */
package LanneTro;

public class SlidingWindow {
	
	 private int windowSize = 0;
	 private int windowMask = 0;
	 private byte[] buff = null;
	 private int filled = 0;
	 private int pos = 0;
	

	/**
	 * size must be a power of two because positions wrap by masking; for example, 8 gives mask 7.
	 */
	public SlidingWindow(int size)
	{
	  
	  this.windowSize = size;
	  this.windowMask = size - 1;
	  this.buff = new byte[windowSize];
	  
	}	
	
	public void writeByte(int value)
	{
	  filled++;
	  buff[pos++] = (byte)value;
	  pos &= windowMask;
	}

	// Byte-by-byte copy that wraps both positions around the window end
	private void copyWrapped(int srcPos, int matchLen, int matchPos)
	{
	  for(int i = 0; i < matchLen; ++i)
	  {
	    buff[pos++] = buff[srcPos++];
	    pos &= windowMask;
	    srcPos &= windowMask;
	  }
	}
	 
	public void copyMatch(int matchLen, int matchPos)
	{
	  filled += matchLen;
	  
	  // Subtraction binds tighter than &, so this is (pos - matchPos) masked: with window 8, pos 2
	  // and matchPos 3, the source is 7.
	  int srcPos = pos - matchPos & windowMask;

	
	  // The wrapping loop handles a source or destination that would run past the end. arraycopy
	  // is used only when the copy cannot overlap its own output. Otherwise the forward loop
	  // rereads bytes it just wrote, so matchPos 1 with matchLen 4 repeats the last byte four
	  // times.
	  if(srcPos > windowSize - matchLen || pos >= windowSize - matchLen)
	  {
	    copyWrapped(srcPos, matchLen, matchPos);
	  }
	  else if(matchLen <= matchPos)
	  {
	    System.arraycopy(buff, srcPos, buff, pos, matchLen);
	    pos += matchLen;
	  }
	  else

	    for(int i = 0; i < matchLen; ++i)
	    {
	      buff[pos++] = buff[srcPos + i];
	    }
	}
	
	public int fillFrom(BitInputStream is, int count)
	  throws SshException
	{
	  // count is capped by free window space and by the bytes left in the stream. A read crossing
	  // the end is split into two parts, and the second part is read only if the first part was
	  // read in full.
	  if(windowSize - filled < count ) { count = windowSize - filled; }
	  if(is.remainingBytes() < count ) { count = is.remainingBytes(); }
	  
	  int read = 0;
	  int toEnd = windowSize - pos;
	  if(count > toEnd)
	  {
	    read = is.readBytes(buff, pos, toEnd);
	    if(read == toEnd)
	    {
	      read += is.readBytes(buff, 0, count - toEnd);
	    }
	  }
	  else
	  {
	    read = is.readBytes(buff, pos, count);
	  }
	  
	  pos = (pos + read) & windowMask;
	  filled += read;
	  
	  return read;
	}
	
	public int available()
	{
	  return windowSize - filled;
	}
	
	public int filled()
	{
	  return filled;
	}

	
	public int readInto(byte[] dst, int dstPos, int cnt)
	  throws SshException
	{
	  // Reads the oldest cnt bytes, which end at pos - filled + cnt; if more than filled are
	  // requested, all filled bytes are read. With window 8, pos 2, filled 5 and cnt 5, readPos is
	  // 2 and toEnd is 3, so buff[5..7] is copied and then buff[0..1].
	  int readPos = pos;
	  
	  if(cnt > filled)
	  {
	    cnt = filled;
	  }
	  else
	  {
	    readPos = pos - filled + cnt & windowMask;
	  }
	  
	  int result = cnt;
	  
	
	  int toEnd = cnt - readPos;
	  if(toEnd > 0)
	  {
	    System.arraycopy(buff, windowSize - toEnd, dst, dstPos, toEnd);
	    dstPos += toEnd;
	    cnt = readPos;
	  }
	  
	  System.arraycopy(buff, readPos - cnt, dst, dstPos, cnt);
	  
	  filled -= result;
	  if(filled < 0) 
	  {
	    throw new SshException(199, "window not filled");
	  }
	  
	  return result;
	}
	

}
