package LanneTro;

import java.util.List;

/**
 * Immutable holder; the lists are stored as given, not copied.
 */
public final class KeyBundle
{
   public final BinaryMessage header;
   public final List<UserIdPacket> userIds;
   public final List<UserAttributePacket> signatures;

   public KeyBundle(BinaryMessage header, List<UserIdPacket> userIds,
         List<UserAttributePacket> signatures)
   {
      this.header = header;
      this.userIds = userIds;
      this.signatures = signatures;
   }

}
