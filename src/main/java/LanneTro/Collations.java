/*
 * Maps numeric collation ids to named Collation entries, and fromHexString parses a hex id before
 * the lookup.
 */
package LanneTro;

public class Collations {
   /**
    * The table is searched in order and matched against getTimestamp().
    */
   private static Collation[] COLLATIONS = new Collation[]{new Collation("SQL_Latin1_General_CP1_CI_AS", 38735446068L), new Collation("SQL_Latin1_General_CP1_CI_AI", 38737543222L), new Collation("Japanese_CI_AS", 73095184384L), new Collation("Japanese_CI_AI", 73097281536L), new Collation("Latin1_General_CI_AS", 38735446016L), new Collation("Latin1_General_CI_AI", 38737543168L)};

   public static Collation fromId(long collationId) {
      for(int i = 0; i < COLLATIONS.length; ++i) {
         if(collationId == COLLATIONS[i].getTimestamp()) {
            return COLLATIONS[i];
         }
      }

      // An unmatched id yields a new Collation named "UnKnown Name" that carries the id, so the
      // result is never null.
      return new Collation("UnKnown Name", collationId);
   }

   public static Collation fromHexString(String collationHexString) {
      if(collationHexString.startsWith("0x") || collationHexString.startsWith("0X")) {
         collationHexString = collationHexString.substring(2);
      }

      // Text that is not hex, or exceeds the signed long range, makes Long.parseLong throw
      // NumberFormatException.
      return fromId(Long.parseLong(collationHexString, 16));
   }
}
