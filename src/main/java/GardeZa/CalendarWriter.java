package GardeZa;

/**
 * Writes iCalendar (RFC 5545) content lines, "NAME[;PARAMS]:VALUE" ended by CRLF, into a buffer.
 * A property with no value is left out, so callers can write optional properties unconditionally.
 */
class CalendarWriter {
    private static final String CRLF = "\r\n";

    /**
     * Writes name:value; nothing when value is null or empty.
     */
    public static void writeProperty(ByteBuffer2 out, String name, String value) {
        writePropertyWithParams(out, name, value, null);
    }

    /**
     * Writes name:value for a count; 0 means no value and writes nothing (REPEAT of an alarm
     * that does not repeat).
     */
    public static void writeIntProperty(ByteBuffer2 out, String name, int value) {
        if (value != 0)
            writeProperty(out, name, String.valueOf(value));
    }

    /**
     * Writes name;params:value, params being already in "PARAM=value" form (e.g.
     * "FMTTYPE=audio/basic"); an empty params gives the plain name:value line.
     */
    public static void writePropertyWithParams(ByteBuffer2 out, String name, String value, String params) {
        if (value == null || value.length() == 0)
            return;
        out.append(name);
        if (params != null && params.length() > 0) {
            out.append(";");
            out.append(params);
        }
        out.append(":");
        out.append(value);
        out.append(CRLF);
    }
}
