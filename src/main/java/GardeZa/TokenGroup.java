package GardeZa;

import java.util.List;

/**
 * The tokens of a reply that matter to its reader: the DONE header and the extended error
 * tokens that came with it.
 */
public final class TokenGroup {
   public final FlagHeader header;
   public final List<ByteTagBase> errors;

   public TokenGroup(FlagHeader header, List<ByteTagBase> errors) {
      this.header = header;
      this.errors = errors;
   }
}
