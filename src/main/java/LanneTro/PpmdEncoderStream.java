package LanneTro;

class PpmdEncoderStream extends CompressionStream
{
    private boolean headerWritten  = false;
    private PpmdModel model;
    /**Order of model
     */
    private int order      = 16;
    /**Memory size of model   */
    private int memorySize = 64;

    /** Constructor.
     *
     * @param order     the order of the model
     * @param memorySize the memory allocation of the model
     */
    public PpmdEncoderStream(int order, int memorySize)
    {
       super();

       this.order      = order;
       this.memorySize = memorySize;

       output = new BitOutputBuffer();
       state  = 0;
       totalIn = 0L;

       buffer = new byte[65535];
       bufferStart = 0;
       bufferEnd  = 0;

       reset();
    }

    /** Encodes input into the output buffer.
     * @param in        input byte buffer
     * @param inPos     input buffer starting position
     * @param inLen     input buffer length
     * @return          the value returned by readInput
     */
    @Override
    public int encode(byte[] in, int inPos, int inLen)
       throws ServiceException
    {
       try
       {
          switch (state)
          {
          // State 0 writes a two-byte header and allocates the model, then falls through to
          // encoding with state 3.
          case 0:
             {
             //Write header
             int header = ((order - 1) | ((memorySize - 1) << 4)) & 0xFFFF;
             output.writeBits(header & 0xFF, 8);
             output.writeBits((header >>> 8) & 0xFF, 8);

             model = new PpmdModel(order, memorySize);
             if ( !model.allocate(0L) )
                throw new ServiceException(153,
                    "Memory allocation for PPMd failed!");

             // Encoding then runs below the switch with headerWritten set, so case 1 will not
             // write the header again.
             state = 3;
             break;
             }

          case 1:
             if (!headerWritten)
             {
                //Write header
                int hdr = ((order - 1) | ((memorySize - 1) << 4)) & 0xFFFF;
                output.writeBits(hdr & 0xFF, 8);
                output.writeBits((hdr >>> 8) & 0xFF, 8);
             }

             if (model == null)
             {
                model = new PpmdModel(order, memorySize);
                if ( !model.allocate(0L) )
                   throw new ServiceException(153,
                      "Memory allocation for PPMd failed!");
             }

             // The range coder here is built without this stream, unlike the one in the main path.
             PpmdModel.RangeCoder rc2 = (new PpmdModel()).new RangeCoder();
             model.encode(rc2, output);
             int c3 = readInput(in, inPos, inLen);

             state = 2;
             headerWritten = false;

             return c3;

          case 3:
             break;

          default:
             // Any other state, including 2 once finished, consumes nothing.
             return 0;
          }

          headerWritten = true;
          int rc = model.encode(new PpmdModel().new RangeCoder(this), output);
          int c2 = readInput(in, inPos, inLen);
          // A model result of 1 ends the stream by moving to state 2.
          if (rc == 1)
             state = 2;
          return c2;
       }
       catch (Exception ex)
       {
          throw new ServiceException(101,
              "Error encoding data.");
       }
    }

 
}
