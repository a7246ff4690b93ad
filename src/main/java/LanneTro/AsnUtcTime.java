/*
 * Holds an ASN.1 time as text and encodes it under tag 0x17 (UTCTime) or 0x18 (GeneralizedTime).
 * Decoding fills value from the content bytes in onComplete, refresh replaces it with the current
 * GMT time, and writeContent emits value under whichever tag expectedTag holds.
 */
package LanneTro;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class AsnUtcTime extends Asn1Object2 {
    String value = "";

    public AsnUtcTime() {
        expectedTag = 0x17;
        setConstructed(false);
    }

    @Override
    protected void onComplete() {
        value = ByteUtils.bytesToString(content);
        // Adopting the tag that was read lets a decoded GeneralizedTime be written back under 0x18
        // rather than the constructor's 0x17.
        expectedTag = tagByte;
    }

    // UTCTime form for years before 2050, GeneralizedTime form otherwise
    private static String currentTime() {
        DateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateTimeStr = formatter.format(new Date()) + "Z";
        formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateTimeStr2 = formatter.format(new Date()) + "Z";
        if (dateTimeStr2.substring(0, 4).compareTo("2050") < 0) {
            return dateTimeStr;
        } else {
            return dateTimeStr2;
        }
    }

    public void refresh() {
        value = currentTime();
        // Thirteen characters is yyMMddHHmmss plus Z; the four-digit-year form is 15 characters.
        if (value.length() == 13) {
            expectedTag = 0x17;
        } else {
            expectedTag = 0x18;
        }
    }

    @Override
    public void writeContent(AsnCodec output) throws EncodingException {
        output.writeTlvBytes(ByteUtils.stringToBytes(value), expectedTag);
    }
}
