package LanneTro;

/**
 * A byte buffer that uses its own codec for the content data.
 */
class BerByteBuffer
   extends ByteBuffer2 {


   /**
    *  Construct a new empty buffer.
    */
   BerByteBuffer() {
      super();
   }


   /**
    * Constructs a buffer with input data.
    *
    * @param i        the input to utilize.
    * @param byteIndex  the byte position to use as offset.
    * @param v_length   the maximum number of bytes to include.
    *
    */
   BerByteBuffer(byte[] i, int byteIndex, int v_length) {

      this();
      // Only v_length bytes from byteIndex are used; the array bounds are the caller's concern.
      setBytes(i, byteIndex, v_length);
   }


   /**
    * Constructs a buffer with input data.
    *
    * @param i  the input to utilize.
    */
   BerByteBuffer(byte[] i) {
      // A null array throws NullPointerException here.
      this(i, 0, i.length);
   }


   /**
    * Constructs a buffer of the input length.
    *
    * @param i  the maximum length of the input.
    */
   BerByteBuffer(int i) {
      // Starts with i zero bytes.
      this(new byte[i]);
   }


   /**
    *  Creates the codec used by this buffer.
    *
    * @return    the codec
    */
   @Override
   protected ByteStreamCodec createCodec() {
      return new LongEncodingAdapter();
   }

}
