/*
 * Holds an ASN.1 time value as text, encoded with tag 0x17 for UTCTime or 0x18 for
 * GeneralizedTime. refresh sets the text to the current GMT time and encode writes it under the
 * current tag. postDecode takes both the text and the tag from decoded input, so either form is
 * kept as it was read.
 */
package GardeZa;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class UtcTimeValue extends ByteFilter2
{
  String value = "";

  public UtcTimeValue()
  {
    tag = 0x17;
    setConstructed(false);
  }

  public void refresh()
  {
    this.value = currentTimeString();
    // The 13-character form is yyMMddHHmmss plus Z; the 15-character form has a four-digit year.
    if (this.value.length() == 13){
      tag = 0x17; // UTCTime
    }
    else {
      tag = 0x18; // GeneralizedTime
    }
  }

  private static String currentTimeString()
  {
    DateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
    sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
    String utcTime = sdf1.format(new Date()) + "Z";

    DateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
    sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
    String generalizedTime = sdf2.format(new Date()) + "Z";
    // Four-digit strings compare the same way as the numbers they hold, so the two-digit form is
    // used only for years below the cutoff.
    if (generalizedTime.substring(0,4).compareTo("2050") < 0)
      return utcTime;
    else
      return generalizedTime;
  }

  @Override
  public void encode(ByteWriter3 filter)
    throws CodedException2
  {
    filter.writeValue(ByteUtil2.stringToBytes(value), tag);
  }

  @Override
  public void postDecode()
  {
    value = ByteUtil2.bytesToString(content);
    tag = parsedTag;
  }
}
