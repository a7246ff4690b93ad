/*
 * Splits one header line into its name and its value with static helpers.
 */
package LanneTro;

import java.util.Vector;

class HeaderParser2 {
    private String headerName = "";
    private Vector headerValues = new Vector();

    private static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\t');
    }

    /**
     * A line starting with a space or tab gets no name. Otherwise the name is the text before the
     * first ':' (char code 58), or the whole line when there is no colon.
     */
    static String getHeaderName(String header) {
        if (header == null || header.length() == 0 || isWhitespace(header.charAt(0))) {
            return "";
        }

        int separator = header.indexOf(58);
        
        if (separator == -1) {
            separator = header.length();
        }

        return header.substring(0, separator);
    }
    
    static String getHeaderValue(String header) {
        if (header == null || header.length() == 0 || isWhitespace(header.charAt(0))) {
            return header.substring(0);
        }

        // ": " is tried first so that one space is dropped: "Host: a" and "Host:a" both give "a",
        // while "Host:  a" gives " a".
        int index = header.indexOf(": ");

        if (index != -1) {
            return header.substring(index + 2);
        }
        else {
            index = header.indexOf(58);
            if (index == -1) {
                return "";
            }
            else {
                return header.substring(index + 1);
            }
        }
    }
    
}
