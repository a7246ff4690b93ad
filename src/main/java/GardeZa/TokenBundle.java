package GardeZa;

import java.util.ArrayList;

/**
 * The tokens of a login reply: the DONE header, the login acknowledgement, the extended error
 * tokens and the environment changes.
 */
public final class TokenBundle {
   public final FlagHeader header;
   public final PacketMessage loginAck;
   public final ArrayList<ExtendedErrorToken> errors;
   public final ArrayList<KeyValueEntry> envChanges;

   public TokenBundle(FlagHeader header, PacketMessage loginAck, ArrayList<ExtendedErrorToken> errors, ArrayList<KeyValueEntry> envChanges) {
      this.header = header;
      this.loginAck = loginAck;
      this.errors = errors;
      this.envChanges = envChanges;
   }
}
