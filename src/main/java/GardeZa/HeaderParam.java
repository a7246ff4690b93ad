package GardeZa;

import java.util.Vector;

/**
 * Helper class for parsing and encapsulating parameter values embedded in header lines.
 */
class HeaderParam
{
    private String name = "";
    private String value = "";

    /** Value encoding fields */
    private String charset;
    private String language;
    private boolean encoded = false;
    
    private static final char SEMICOLON = ';';
    private static final char EQUAL = '=';
    private static final char QUOTE = '"';

    /**
     * Simplified version of header strip function which strips leading and
     * trailing white space and any quotes from a string that was found in a char
     * array.
     *
     * @param chars The original char array containing the string.
     * @param begin Inclusive start index for string value.
     * @param end Non inclusive end index for string value.
     * @param ws Should strip white space.
     * @param q Should strip leading and trailing quotes.
     *
     * @return String derived from the original value with undesired characters removed.
     */
    private static String trimQuoted(char[] chars, int begin,
            int end, boolean ws, boolean q)
    {
        if (ws)
        {
            // Leading whitespace is skipped before trailing whitespace so the trailing loop never
            // moves past begin.
            while (begin < chars.length && Character.isWhitespace(chars[begin]))
            {
            	begin++;
            }

            while (end > begin && Character.isWhitespace(chars[end-1]))
            {
            	end--;
            }
        }

        if (q)
        {
            // Strips at most one quote at each end, and each end is checked on its own, so an
            // unbalanced quote is still removed.
            if (begin < end && chars[begin] == QUOTE)
            {
            	begin++;
            }
            
            if (begin < end && chars[end-1] == QUOTE)
            {
            	end--;
            }
        }

        return new String(chars, begin, end-begin);
    }

    /**
     * Parses a semicolon-delimited string containing a list of parameters into a
     * vector of parsed value strings with their names and any available values.
     *
     * @param paramstr Starting parameter string.
     *
     * @return Vector containing each parsed parameter name and parsed value.
     */
    public static Vector parseParams(String paramstr) throws CryptoException4
    {
        return parseParamList(paramstr, SEMICOLON);
    }

    public static Vector parse(String paramstr) throws CryptoException4 { return parseParams(paramstr); }

    private static String decodeCharset(String str, String charset, String lang)
    {
        byte[] bytes = ByteUtil2.toBytes(str);
        ByteBuilder buf = new ByteBuilder();
        buf.setCharset(charset);
        int pos = 0;

        // Each %XX triplet becomes one byte and every other byte is copied unchanged. The bytes
        // are then decoded in the declared charset, so "%E2%82%AC" in UTF-8 yields one character.
        while (pos < bytes.length)
        {
            byte b = bytes[pos++];
            if (b == '%')
            {
                b = CodecStream.decodeHex(bytes, pos);
                // Assumes two hex digits follow the %; a % at the end of the string is passed with
                // an offset past the data.
                pos += 2;
            }
            buf.appendInt(b);
        }

        return buf.toStringWithCharset();
    }


    /**
     * Parses a string containing a list of parameters into a vector of parsed value
     * strings with their names and any available values.
     * <p>
     * The delimiter character used between parameter values may be specified on a
     * call to this method.
     *
     * @param paramstr Starting parameter string.
     * @param delimiter Delimiter between parameter values.
     *
     * @return Vector containing each parsed parameter name and parsed value.
     */
    public static Vector parseParamList(String paramstr, char delimiter) throws CryptoException4
    {
        Vector params = new Vector();
        int STRT = 0;
        int NAME = 1;
        int state = STRT;
        int quotecnt = 0;
        int begin = 0;
        int end = 0;
        String name = "";
        String value = "";
        char[] buf = new char[0];

        // Null or empty input yields an empty vector.
        if (paramstr != null && paramstr.length() > 0)
        {
        	buf = paramstr.toCharArray();
        }

        for (end = 0; end < buf.length; end++)
        {
            char c = buf[end];
            switch (state)
            {
                case 0:
                {
                    // Before a name is found, a semicolon always resets the start, whatever
                    // delimiter is passed; text with no '=' is dropped.
                    if (c == SEMICOLON)
                    {
                        begin = end+1;
                    }
                    else if (c == EQUAL)
                    {
                        name = trimQuoted(buf, begin, end, true, false);
                        begin = end+1;
                        state = NAME;
                    }
                    break;
                }
                case 1:
                {
                    // Inside a value, quotes toggle a flag so that a delimiter between quotes does
                    // not end the value.
                    if (c == QUOTE)
                    {
                        quotecnt = ((quotecnt == 0)? 1: 0);
                    }
                    else if (c == delimiter)
                    {
                        if (quotecnt == 0)
                        {
                            value = trimQuoted(buf, begin, end, true, true);
                            params.addElement(new HeaderParam(name, value));
                            begin = end+1;
                            state = STRT;
                        }
                    }
                    break;
                }
            }
        }

        // A trailing value with no closing delimiter is still kept.
        if (state == NAME)
        {
            value = trimQuoted(buf, begin, end, true, true);
            params.addElement(new HeaderParam(name, value));
        }

        String attr = "";
        String oattr = "";
        String continuation = "*";
        HeaderParam cp = null;
        String charset = null;
        String language = null;

        for (int i = 0; i < params.size(); i++)
        {
            HeaderParam p = (HeaderParam) params.elementAt(i);
            attr = p.getName();
            value = p.getValue();

            // handle continuation attribute
            int cpos = attr.indexOf(continuation+"0");
            // cpos > 0 requires at least one name character before "*0". A name like "title*0*"
            // starts a continuation chain under the base name "title".
            if (cpos > 0)
            {
                oattr = attr.substring(0,cpos+1);
                cp = p;
                p.setName(attr.substring(0,cpos));
            }

            if (attr.endsWith(continuation))
            {
                if (cpos < 0)
                {
                    p.setName(attr.substring(0,attr.length()-1));
                }

                // An extended value has the form charset'language'text; the charset part must not
                // be empty (cs > 0) for the prefix to be split off.
                int cs = value.indexOf('\'', 0);
                int ce = value.indexOf('\'', cs+1);

                if (cs > 0 && ce > cs)
                {
                    charset = value.substring(0,cs);
                    language = value.substring(cs+1,ce);
                    value = value.substring(ce+1);

                    p.charset = charset;
                    p.language = language;
                }

                p.encoded = true;
                p.setValue(value);
            }

            // process encoded continuation value
            if (cp != null && cpos < 0)
            {
                // Later segments whose names share the "name*" prefix are appended to the first
                // segment and removed. i is stepped back to revisit the shifted element, and also
                // when the chain ends, so the current element is checked again with no active
                // chain.
                if (attr.startsWith(oattr))
                {
                    cp.setValue(cp.getValue() + value);
                    params.removeElementAt(i);
                }
                else
                {
                    cp = null;
                    oattr = "";
                }
                i--;
            }
        }

        HeaderParam param;

        // Percent-decoding runs only after all segments are joined, so an escape split across
        // segments still decodes.
        for (int i=0; i<params.size(); i++)
        {
            param = (HeaderParam) params.elementAt(i);
            if (param.encoded)
            {
                param.decodeValue();
            }
        }

        return params;
    }

    public static String getValue(Vector params, String name) { return getParamValue(params, name); }

    public static String getParamValue(Vector params, String name)
    {
        HeaderParam param;

        for (int i=0; i< params.size(); i++)
        {
            param = (HeaderParam) params.elementAt(i);
            if (param.matchesName(name))
            {
                return param.getValue();
            }
        }
        // A missing parameter gives "" rather than null.
        return "";
    }

    /**
     * Initializes the parameter instance with its name and value.
     *
     * @param name Name for the parameter.
     * @param value Value for the parameter.
     */
    public HeaderParam(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Sets the parameter name.
     *
     * @param name The new name for the param.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Retrieves the current parameter name.
     *
     * @return Parameter name value.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the parameter value.
     *
     * @param value The new value for the param.
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Retrieves the current parameter value.
     *
     * @return Parameter value string.
     */
    public String getValue()
    {
        return this.value;
    }

    /**
     * Tests if this parameter has the same name as a specified attribute
     * name. The test is not case sensitive.
     *
     * @param name The attribute name to test against the parameter name.
     *
     * @return True if the names in a case independent comparison.
     */
    public boolean matchesName(String name)
    {
        // Throws NullPointerException if name is null.
        return name.equalsIgnoreCase(this.name);
    }

    /**
     * This method converts this object to a string for use in debugging.
     *
     * @return The string value of this object.
     */
    @Override
    public String toString()
    {
        return name + "=" + QUOTE + value + QUOTE;
    }

    //
    // ENCODING SUPPORT
    //

    private void decodeValue()
    {
        if (!encoded)
        {
            return;
        }

        value = decodeCharset(value, charset, language);
    }



}
