/*
 * Immutable holder for a header message, user-id values and attribute packets. The lists are
 * stored as given and are not copied.
 */
package LanneTro;

import java.util.List;

public final class KeyBundle
{
   public final BinaryMessage header;
   public final List<TypedValue3> userIds;
   public final List<UserAttributePacket> signatures;

   public KeyBundle(BinaryMessage header, List<TypedValue3> userIds,
         List<UserAttributePacket> signatures)
   {
      this.header = header;
      this.userIds = userIds;
      this.signatures = signatures;
   }

}
