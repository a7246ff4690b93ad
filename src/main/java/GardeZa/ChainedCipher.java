/*
 * Encodes and decodes a structure of three DerFieldB stages under tag 0x30, always in the fixed
 * order first, second, third.
 */
package GardeZa;

class ChainedCipher extends ByteFilter2
   {                  // tag 0x30
   DerFieldB firstStage = new DerFieldB();
   DerFieldB secondStage = new DerFieldB();
   DerFieldB thirdStage = new DerFieldB();

   public ChainedCipher()
      {
      super();
      tag = 0x30;
      }

   @Override
   public void encode(ByteWriter3 os) throws CodedException2
      {
      // The stages are written into a scratch writer first, so that their joined content can be
      // wrapped under this tag in one raw write.
      ByteWriter3 berl = new ByteWriter3();
      firstStage.encode(berl);
      secondStage.encode(berl);
      thirdStage.encode(berl);
      berl.setTagOverride(tag);
      os.writeRaw(berl.buildEncoding());
      }

   @Override
   protected int decodeContent(byte[] Buf, int index)
      {
      index = firstStage.decode(Buf, index);
      // Decoding stops at the first stage that fails and returns the index reached there;
      // finishDecode runs only after all three stages decode.
      if (!firstStage.decoded)
         return index;
      index = secondStage.decode(Buf, index);
      if (!secondStage.decoded)
         return index;
      index = thirdStage.decode(Buf, index);
      if (!thirdStage.decoded)
         return index;
      index = finishDecode(Buf, index);

      return index;
      }
   }
