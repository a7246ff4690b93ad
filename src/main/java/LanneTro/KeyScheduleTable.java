package LanneTro;

/**
 * Digest variant that loads its own 256-bit initial state over the shared base algorithm.
 */
public class KeyScheduleTable extends Sha512Base {

   /**
    *  Constructor for the KeyScheduleTable object
    */
   public KeyScheduleTable() {

      super ();

      // Set before reset so the base reset sees the 256-bit output size.
      hashBits = 256;

      // reset is expected to succeed here, so any failure is swallowed and the object keeps the
      // base state.
      try {
         reset();
      }
      catch (Exception e) {
      }
   }

   /**
    *  Clones this digest instance.
    *
    * @return                              The cloned digest object
    * @exception  CloneNotSupportedException  If cloning the digest fails
    */
   @Override
   public Object clone() throws CloneNotSupportedException {

      KeyScheduleTable cloned;

      // Copying into a freshly reset instance carries over the running state and not just the
      // initial values.
      cloned = new KeyScheduleTable();

      copyTo(cloned);

      return cloned;
   }

   /**
    *  Reset the algorithm
    *
    * @exception  CryptoException  Algorithm reset error
    */
   @Override
   public void reset() throws ProcessingException {

      // The base reset must run first, because it would otherwise overwrite the eight words set
      // below.
      super.reset();

      // initial hash values
      state[0] = 2463787394917988140L;
      state[1] = -6965556091613846334L;
      state[2] = 2563595384472711505L;
      state[3] = -7622211418569250115L;
      state[4] = -7626776825740460061L;
      state[5] = -4729309413028513390L;
      state[6] = 3098927326965381290L;
      state[7] = 1060366662362279074L;
   }
}
