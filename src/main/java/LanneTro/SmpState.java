package LanneTro;

import java.util.Vector;

/**
 * The state of one SMP (session multiplex) session of a TDS client: the session id (version),
 * the sequence numbers sent (offset) and received (position, length), the window the client
 * allows (size), the sequence number last acknowledged (limit), the packets held back until the
 * window opens (children) and the one packet held for a forced flush (payload).
 */
public class SmpState {
   public int version;
   public long offset;
   public long size;
   public long position;
   public long length;
   public long limit;
   public Vector children;
   public byte[] payload;

   /**
    * Restores the starting state: size, length and limit of 4, all positions zero, and a new
    * empty list.
    */
   public void reset() {
      this.offset = 0L;
      this.size = 4L;
      this.position = 0L;
      this.length = 4L;
      this.limit = 4L;
      this.children = new Vector();
      this.payload = null;
   }
}
