package GardeZa;

class BracketEscaper {
    /**
     * Turns doubled brackets into single ones and escapes lone ones with a backslash. The
     * outermost "[[" ... "]]" pair becomes "[" ... "]", and inner pairs stay doubled, so
     * "a[[b[[c]]]]" gives "a[b[[c]]]". A lone "[" gives "\[", and "" gives "". A null str throws.
     */
    static String escape(String str) {
        int i=0;
        int indent=0;
        String OutStr = "";
        for(i=1; i < str.length(); i++) {
            char before = str.charAt(i-1);
            char current = str.charAt(i);
            if (before == '[') {
                if (current == '[') {
                    OutStr += '[';
                    //skip over the second '['
                    i++;
                    //append '[' again for any level higher than open
                    if(indent++ != 0) {
                        OutStr += '[';
                    }
                } else {
                    //current != '['
                    OutStr += '\\';
                    OutStr += '[';
                }
            } else if (before == ']') {
                if (current == ']') {
                    OutStr += ']';
                    //skip over the second ']'
                    i++;
                    //append ']' again for any level higher than closed
                    if(indent-- != 1) {
                        OutStr += ']';
                    }
                } else {
                    //current != ']'
                    OutStr += '\\';
                    OutStr += ']';
                }
            } else {
                OutStr += before;
            }
        }
        //append the last char when it was not consumed by a doubled bracket
        if (i == str.length()) {
            char last = str.charAt(str.length() - 1);
            if (last == '[' || last == ']') {
                OutStr += '\\';
            }
            OutStr += last;
        }
        return OutStr;
    }
}
