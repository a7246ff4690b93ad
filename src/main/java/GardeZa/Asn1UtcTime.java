/*
 * Holds an ASN.1 time as text and writes it with tag 23 or 24. updateTime picks the tag from the
 * length of the current GMT time string. Decoding takes both the text and the tag from what was
 * read.
 */
package GardeZa;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class Asn1UtcTime extends AbstractSequence2
{
    /**
     * Time text such as yyMMddHHmmssZ (13 chars) or yyyyMMddHHmmssZ (15 chars). It stays empty
     * until it is set or decoded.
     */
    String timeString;
    
    public Asn1UtcTime() {
        this.timeString = "";
        this.expectedTag = 23;
        // Tag checking is off, so decoding accepts either time tag, and onComplete then copies the
        // tag that was read into expectedTag.
        this.setVerifyTag(false);
    }
    
    public Asn1UtcTime(final String val) {
        this.timeString = "";
        this.expectedTag = 23;
        this.timeString = val;
        this.setVerifyTag(false);
    }
    
    public void updateTime() {
        this.timeString = currentUtcTime();
        // Thirteen characters is the two-digit-year form, e.g. 250101120000Z, which gets tag 23.
        // The 15-character four-digit form gets 24.
        if (this.timeString.length() == 13) {
            this.expectedTag = 23;
        }
        else {
            this.expectedTag = 24;
        }
    }
    
    private static String currentUtcTime() {
        String shortTime = "";
        String longTime = "";
        final DateFormat shortForm = new SimpleDateFormat("yyMMddHHmmss");
        shortForm.setTimeZone(TimeZone.getTimeZone("GMT"));
        shortTime = shortForm.format(new Date()) + "Z";
        final DateFormat longForm = new SimpleDateFormat("yyyyMMddHHmmss");
        longForm.setTimeZone(TimeZone.getTimeZone("GMT"));
        longTime = longForm.format(new Date()) + "Z";
        // Years before 2050 use the two-digit form, e.g. 2024... compares below "2050". From 2050
        // on, the four-digit year is returned so the century is kept.
        if (longTime.substring(0, 4).compareTo("2050") < 0) {
            return shortTime;
        }
        return longTime;
    }
    
    @Override
    public void encodeTo(final BerBuffer buf) throws ExceptionFormatter {
        buf.writeRawWithTag(StringUtil.toBytes(this.timeString), this.expectedTag);
    }
    
    @Override
    protected void onComplete() {
        this.timeString = StringUtil.bytesToString(this.content);
        this.expectedTag = this.tagByte;
    }
}
