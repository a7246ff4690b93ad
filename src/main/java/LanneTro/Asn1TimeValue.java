/*
 * Holds an ASN.1 time value as text and writes it under the tag it carries. refreshTime fills it
 * with the current GMT time in the two-digit or four-digit year form, and decoding keeps the tag
 * that was received.
 */
package LanneTro;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * An Asn1Object containing a time value (UTC format)
 * 
 */

class Asn1TimeValue extends Asn1Object {
    String value = "";

    public Asn1TimeValue() {
        tag = 23;
        setCheckTag(false);
    }

    public Asn1TimeValue(String initValue) {
        tag = 23;
        value = initValue;
        setCheckTag(false);
    }

    /**
     * Tag 23 goes with the 13-character two-digit-year text and tag 24 with the 15-character
     * four-digit-year text.
     */
    public void refreshTime() {
        value = currentTimeString();

        if (value.length() == 13) // YYMMDDHHmmssZ
            tag = 23;
        else
            // YYYYMMDDHHmmssZ
            tag = 24;
    }

    private static String currentTimeString() {
        DateFormat utcTimef;
        String utcTime;

        utcTimef = new SimpleDateFormat("yyMMddHHmmss");
        utcTimef.setTimeZone(TimeZone.getTimeZone("GMT"));

        // format: YYMMDDHHmmssZ
        utcTime = utcTimef.format(new Date()) + "Z";
        utcTimef = new SimpleDateFormat("yyyyMMddHHmmss");
        utcTimef.setTimeZone(TimeZone.getTimeZone("GMT"));

        String utcTime2 = utcTimef.format(new Date()) + "Z";

        // Years before 2050 use the short form, so 2024 gives text like 240315093000Z; from 2050
        // on the 15-character form is returned.
        if (utcTime2.substring(0, 4).compareTo("2050") < 0)
            return utcTime;

        return utcTime2;
    }

    @Override
    public void encodeTo(FieldWriter out) throws ServiceException {
        out.writeTaggedBytes(StringUtil4.toBytes(value), tag);
    }

    @Override
    protected void onComplete() {
        value = StringUtil4.toText(content);

        // ensure the correct tag is pushed through
        tag = decodedTag;
    }
}
