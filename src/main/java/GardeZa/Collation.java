package GardeZa;

/** Utility class for working with collation names and codes.
  */
public class Collation
{
  /**
   * Lookup is by exact code match only; the first entry with a matching code wins.
   */
  private static Asn1Encodable[] COLLATIONS = new Asn1Encodable[] {
    new Asn1Encodable("SQL_Latin1_General_CP1_CI_AS", 38735446068L),
    new Asn1Encodable("SQL_Latin1_General_CP1_CI_AI", 38737543222L),

    new Asn1Encodable("Japanese_CI_AS",               73095184384L),
    new Asn1Encodable("Japanese_CI_AI",               73097281536L),

    new Asn1Encodable("Latin1_General_CI_AS",         38735446016L),
    new Asn1Encodable("Latin1_General_CI_AI",         38737543168L)
  };

  public static Asn1Encodable fromCode(long collationCode) {
    for (int i = 0; i < COLLATIONS.length; i++)
      if (collationCode == COLLATIONS[i].getCode())
        return COLLATIONS[i];

    // An unmatched code still yields an entry carrying that code, never null.
    return new Asn1Encodable("UnKnown Name", collationCode);
  }

  /** Takes a hex string, with an optional leading "0X" or "0x",
    * and converts it to a collation name. */
  public static Asn1Encodable fromHex(String collationHex) {
    if (collationHex.startsWith("0x") || collationHex.startsWith("0X"))
      collationHex = collationHex.substring(2);

    // Throws NumberFormatException for non-hex text or values outside the signed long range.
    return fromCode(Long.parseLong(collationHex, 16));
  }
}
