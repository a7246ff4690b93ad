package LanneTro;

/**
 * Represents collection of utility methods for type descriptors.
 */
public class TypeDescriptors {
    
    /**
     * Gets type descriptor for the column.
     * @param system SQL type code of the column.
     * @param intType Version value; from 50334323 on a time column gets the time type.
     * @param len Length in bytes.
     * @param precision Precision for decimal values.
     * @param scale Scale for decimal values.
     * @param forceN Indicates to force usage of nullable types.
     * @return {@link DataType} object corresponding the SQL type.
     */
    public static DataType getTypeDescriptor(int system, long intType, int len, byte precision, byte scale, boolean forceN) {
        // Variable character data becomes Unicode; above 4000, or of unlimited (negative) length,
        // it switches to the unbounded NText type.
        if (12 == system) {
            if (len > 4000 || len < 0) // longer values are described as NTEXT
                return DataType.ofNText(null);
            
            return DataType.ofNVarChar((short)(len), null);
        } else if (4 == system) {
            // forceN selects the nullable variant with an explicit byte width instead of the fixed
            // type.
            if (forceN) 
                return DataType.ofInt((short)(4)); 
            else 
                return DataType.INT4;
        } else if (-5 == system) {
            if (forceN) 
                return DataType.ofInt((short)(8)); 
            else 
                return DataType.INT8;
        } else if (16 == system) {
            if (forceN) 
                return DataType.ofBit(false);
            else 
                return DataType.BIT;
        } else if (6 == system) {
            // Single and double floats map to mantissa widths 24 and 38.
            if (forceN) 
                return DataType.ofFloat((byte)(24));
            else 
                return DataType.FLT4;
        } else if (8 == system) {
            if (forceN) 
                return DataType.ofFloat((byte)(38));
            else 
                return DataType.FLT8;
        } else if (3 == system) {
            return DataType.ofDecimal(precision, scale);
        } else if (93 == system || 91 == system) {
             if (forceN) {
                return DataType.ofDateTime2((short)7);
            } else {
                return DataType.DATETIME;
            }
        } else if (92 == system) {
            // At or above the version threshold, time columns keep their scale; older versions
            // widen them to datetime.
            if (intType >= 50334323L) {
                return DataType.ofTime(scale);
            }
            
            return DataType.ofDateTime((short)8);
        } else {
            // Unknown types become NVarChar at half the byte length, as each character takes two
            // bytes.
            return DataType.ofNVarChar((short)(len/2), null);
        }
    }
    /**
     * Names a wire type byte; unknown codes raise ProtocolException.
     */
    public static String getTypeName(byte type) throws ProtocolException {
    switch (type) {
        case -91:
            return "BIGVARBINTYPE";
        case -89:
            return "BIGVARCHRTYPE";
        case -83:
            return "BIGBINARYTYPE";
        case -81:
            return "BIGCHARTYPE";
        case -25:
            return "NVARCHARTYPE";
        case -17:
            return "NCHARTYPE";
        case -16:
            return "UDTTYPE";
        case -15:
            return "XMLTYPE";
        case 31:
            return "NULLTYPE";
        case 34:
            return "IMAGETYPE";
        case 35:
            return "TEXTTYPE";
        case 36:
            return "GUIDTYPE";
        case 37:
            return "VARBINARYTYPE";
        case 38:
            return "INTNTYPE";
        case 39:
            return "VARCHARTYPE";
        case 40:
            return "DATENTYPE";
        case 41:
            return "TIMENTYPE";
        case 42:
            return "DATETIME2NTYPE";
        case 43:
            return "DATETIMEOFFSETNTYPE";
        case 45:
            return "BINARYTYPE";
        case 47:
            return "CHARTYPE";
        case 48:
            return "INT1TYPE";
        case 50:
            return "BITTYPE";
        case 52:
            return "INT2TYPE";
        case 55:
            return "DECIMALTYPE";
        case 56:
            return "INT4TYPE";
        case 58:
            return "DATETIM4TYPE";
        case 59:
            return "FLT4TYPE";
        case 60:
            return "MONEYTYPE";
        case 61:
            return "DATETIMETYPE";
        case 62:
            return "FLT8TYPE";
        case 63:
            return "NUMERICTYPE";
        case 98:
            return "SSVARIANTTYPE";
        case 99:
            return "NTEXTTYPE";
        case 104:
            return "BITNTYPE";
        case 106:
            return "DECIMALNTYPE";
        case 108:
            return "NUMERICNTYPE";
        case 109:
            return "FLTNTYPE";
        case 110:
            return "MONEYNTYPE";
        case 111:
            return "DATETIMNTYPE";
        case 122:
            return "MONEY4TYPE";
        case 127:
            return "INT8TYPE";
        default:
            throw new ProtocolException(20, ErrorCodes4.formatCode(type));
    }
}


}
