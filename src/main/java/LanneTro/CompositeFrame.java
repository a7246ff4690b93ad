/*
 * Encodes and decodes a BER SEQUENCE (tag 48, 0x30) of nine required fields followed by an
 * optional extension. encode writes the fields in a fixed order into a nested codec. It adds the
 * extension under tag [0] only when the extension is marked present, then wraps the whole content
 * in the sequence tag. decodeContent reads the fields in the same order and stops at the first one
 * that fails. After the ninth field it looks at the next tag once to decide whether the extension
 * follows.
 */
package LanneTro;

class CompositeFrame extends Asn1Type {
   DefaultSession partA = new DefaultSession();
   CodeEncoder partB = new CodeEncoder();
   CodeEncoder partC = new CodeEncoder();
   CodeEncoder partD = new CodeEncoder();
   CodeEncoder partE = new CodeEncoder();
   CodeEncoder partF = new CodeEncoder();
   CodeEncoder partG = new CodeEncoder();
   CodeEncoder partH = new CodeEncoder();
   CodeEncoder partI = new CodeEncoder();
   Asn1Type extension = new Asn1Type();
   /**
    * Set once the trailing tag has been examined, so a later decodeContent call on this object
    * skips that check and relies on the extension's present flag as it was left.
    */
   private boolean sawMarker = false;

   public CompositeFrame() {
      this.tag = 48;
   }

   @Override
   public void encode(BerCodec codec) throws DriverException {
      // The fields go into a fresh codec so the outer tag and length can be computed over the
      // complete content before it is appended to the caller's codec.
      BerCodec encoder = new BerCodec();
      this.partA.encode(encoder);
      this.partB.encode(encoder);
      this.partC.encode(encoder);
      this.partD.encode(encoder);
      this.partE.encode(encoder);
      this.partF.encode(encoder);
      this.partG.encode(encoder);
      this.partH.encode(encoder);
      this.partI.encode(encoder);
      if (this.extension.isPresent()) {
         // context-specific tag [0]
         this.extension.setTag(160);
         this.extension.encode(encoder);
      }

      encoder.setTag(this.tag);
      codec.appendData(encoder.encode());
   }

   @Override
   protected int decodeContent(byte[] buffer, int startPosition) {
      int nPos = this.partA.decode(buffer, startPosition);
      if (!this.partA.decoded) {
         // Returning the failed field's position leaves this object undecoded; the same early
         // return repeats for each field below.
         return nPos;
      } else {
         nPos = this.partB.decode(buffer, nPos);
         if (!this.partB.decoded) {
            return nPos;
         } else {
            nPos = this.partC.decode(buffer, nPos);
            if (!this.partC.decoded) {
               return nPos;
            } else {
               nPos = this.partD.decode(buffer, nPos);
               if (!this.partD.decoded) {
                  return nPos;
               } else {
                  nPos = this.partE.decode(buffer, nPos);
                  if (!this.partE.decoded) {
                     return nPos;
                  } else {
                     nPos = this.partF.decode(buffer, nPos);
                     if (!this.partF.decoded) {
                        return nPos;
                     } else {
                        nPos = this.partG.decode(buffer, nPos);
                        if (!this.partG.decoded) {
                           return nPos;
                        } else {
                           nPos = this.partH.decode(buffer, nPos);
                           if (!this.partH.decoded) {
                              return nPos;
                           } else {
                              nPos = this.partI.decode(buffer, nPos);
                              if (!this.partI.decoded) {
                                 return nPos;
                              } else {
                                 if (!this.sawMarker) {
                                    // No bytes remain after the ninth field, so the extension is
                                    // absent and the sequence ends here.
                                    if (nPos >= buffer.length) {
                                       return this.finish(buffer, nPos);
                                    }

                                    this.readMarker(buffer, nPos);
                                 }

                                 // The present flag comes from readMarker in this call or in an
                                 // earlier one; when the peeked tag is neither 48 nor 160 the
                                 // extension is skipped and the position stays where the ninth
                                 // field ended.
                                 if (this.extension.isPresent()) {
                                    nPos = this.extension.decode(buffer, nPos);
                                 }

                                 nPos = this.finish(buffer, nPos);
                                 return nPos;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // A trailing SEQUENCE tag, or the context-specific [0] tag that encode writes, marks the
   // optional extension as present; the extension then reads that tag.
   private void readMarker(byte[] buffer, int nPos) {
      int next = this.tagAt(buffer, nPos);
      if (next == 48 || next == 160) {
         this.extension.setTag(next);
         this.extension.setPresent(true);
      }

      this.sawMarker = true;
   }
}
