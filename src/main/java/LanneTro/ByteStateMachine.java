/*
 * Parses a byte stream as a header by asking its buffer base class for blocks of set lengths and
 * handling each one in onBlockReady. It skips three bytes, reads one flag byte, skips six more,
 * then reads optional fields chosen by the flag bits in the fixed order 4, 8, 0x10, 2, and finally
 * requests a zero-length block. The state field records which part the next block belongs to, and
 * the flag byte must be read before any optional field can be chosen.
 */
package LanneTro;

class ByteStateMachine extends BlockBuffer
{
   int flags;
   int state;
   TextBuffer2 buffer11;

   public ByteStateMachine()
   {
      flags = 0;
      state = 100;
      buffer11 = new TextBuffer2();
      setBlockLength(3);
      state = 100;
   }

   @Override
   public void onBlockReady(byte[] data, int offset, int length)
   {
      // Each case sets the length of the next block to request, so state and length must change
      // together.
      switch(state)
      {
         case 100:
            state = 110;
            setBlockLength(1);
            return;

         case 110:
            flags = data[offset];
            state = 120;
            setBlockLength(6);
            return;

         case 120:
            // Each state tests only the bits for fields later in the order, so a field whose bit
            // is clear is skipped without consuming bytes.
            if((flags & 4) != 0)
            {
               state = 130;
               setBlockLength(2);
               return;
            }
            if((flags & 8) != 0)
            {
               state = 140;
               setBlockLength(1);
               return;
            }
            if((flags & 0x10) != 0)
            {
               state = 150;
               setBlockLength(1);
               return;
            }
            if((flags & 2) != 0)
            {
               state = 160;
               setBlockLength(2);
               return;
            } else
            {
               setBlockLength(0);
               return;
            }

         case 130:
         {
            // two-byte little-endian length of the following block
            int k = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
            // For example, bytes 0x10, 0x01 give 16 + 256 = 272, so 272 bytes are taken as one
            // block in state 131; a zero length goes straight on to the next flag.
            if(k > 0)
            {
               state = 131;
               setBlockLength(k);
               return;
            }
            if((flags & 8) != 0)
            {
               state = 140;
               setBlockLength(1);
               return;
            }
            if((flags & 0x10) != 0)
            {
               state = 150;
               setBlockLength(1);
               return;
            }
            if((flags & 2) != 0)
            {
               state = 160;
               setBlockLength(2);
               return;
            } else
            {
               setBlockLength(0);
               return;
            }
         }

         case 131:
            setBlockLength(0);
            if((flags & 8) != 0)
            {
               state = 140;
               setBlockLength(1);
               return;
            }
            if((flags & 0x10) != 0)
            {
               state = 150;
               setBlockLength(1);
               return;
            }
            if((flags & 2) != 0)
            {
               state = 160;
               setBlockLength(2);
               return;
            } else
            {
               setBlockLength(0);
               return;
            }

         case 140:
            // Fields for bits 8 and 0x10 end at a zero byte: a non-zero byte leaves state and
            // length as they are, so bytes keep arriving one at a time.
            if((byte)(data[offset] & 0xff) == 0)
               if((flags & 0x10) != 0)
               {
                  state = 150;
                  setBlockLength(1);
               } else
                  if((flags & 2) != 0)
                  {
                     state = 160;
                     setBlockLength(2);
                  } else
                  {
                     setBlockLength(0);
                  }
            break;

         case 150:
            if((byte)(data[offset] & 0xff) == 0)
               if((flags & 2) != 0)
               {
                  state = 160;
                  setBlockLength(2);
               } else
               {
                  setBlockLength(0);
               }
            break;

         case 160:
            // The two bytes of the bit-2 field are the last field read.
            setBlockLength(0);
            break;

         default:
            return;
      }
   };
}
