/*
 * Splits a comma- or semicolon-separated address list into display names and addresses, and keeps
 * a Vector of AddressEntry objects in step with such a list for each entry type. addAll replaces
 * every entry of one type with the entries parsed from a string, and joinAddresses turns the
 * entries of one type back into a ", "-joined string. Parsing is a pull loop: each hasNext call
 * scans from the saved position to the next separator outside quotes and leaves the result for
 * getAddress and getDisplayName, so those two are read only after hasNext returns true.
 */
package GardeZa;

import java.util.Vector;

class AddressTokenizer {

    public static void addAll (Vector vToAdd, String strText, int nType){
        AddressEntry temp = null;
        
        // Walking backwards lets removeElementAt drop an element without shifting the indices
        // still to be visited.
        for (int i=vToAdd.size()-1; i >= 0; i--){
            temp = (AddressEntry)vToAdd.get(i);
            if (temp.getType() == nType){
                vToAdd.removeElementAt(i);
            }
        }
        
        AddressTokenizer tokenizer = new AddressTokenizer(strText);
        
        while(tokenizer.hasNext()){
            // Each parsed token becomes an entry of the requested type with an empty third field.
            vToAdd.add(new AddressEntry(tokenizer.getDisplayName(),tokenizer.getAddress(),"",nType));
        }
    }

    public static String joinAddresses (Vector vAddresses, int nType){
        StringBuffer addresses = new StringBuffer();
        AddressEntry temp = null;
        
        for (int i=0; i<vAddresses.size(); i++){
            temp = (AddressEntry)vAddresses.elementAt(i);
            if (temp.getType() == nType) {
                // A separator goes before every entry except the first, so two entries give "a, b"
                // with no trailing comma.
                if (addresses.length() != 0) {
                    addresses.append(", ");
                }
                addresses.append(temp.getFormatted());
            }
        }
        
        return addresses.toString();
    }
    
    
    /**
     * Scan state kept between calls: 0 means between addresses, 1 means inside an address or
     * display name, and 2 means inside an angle-bracketed address that follows a display name.
     */
    private int     state       = 0;
    private int     position    = 0;
    private int     length      = 0;
    private char [] chars       = null;
    private String  address     = "";
    private String  displayName = "";

    AddressTokenizer (String values)
    {
        chars = values.toCharArray();
        length = chars.length;
    }
    
    public boolean hasNext()
    {
        // Once the whole input is consumed there is nothing more, so an empty string yields no
        // tokens at all.
        if (position == length) {
            return false;
        }
    
        
        address       = "";
        displayName   = "";
    
        
        // begin and end delimit the current token as a half-open range; end moves past each
        // non-whitespace character only, so leading and trailing whitespace falls outside it.
        int begin   = position;
        int end     = position;
        // quot is 1 while inside a double-quoted part, so separators and '<' there do not end the
        // token.
        int quot    = 0;
        
        while (position < length) {
            char c = chars[position++];
            
            if (Character.isWhitespace(c)) {
                continue;
            }
            
            switch (state) {
                case 0:
                    // Leading separators are skipped; the first other character starts a token and
                    // falls through into case 1 to be handled there.
                    if (c != ',' && c != ';'){
                        begin = position - 1;
                        state = 1;
                    } else {
                        continue;
                    }
                    
                case 1:
                    if (c == '<' && end > begin && quot == 0) {
                        // i.e. "foo bar" <foo@bar.example>
                        
                        if (chars[begin] == '"') {
                            begin++;
                        }
                        if (chars[end-1] == '"') {
                            end--;
                        }
                        
                        displayName = new String (chars, begin, end-begin);
                        // begin now points at the '<', so the bracket is stripped when the address
                        // is cut out later.
                        begin = position - 1;
                        state = 2;
                        
                    } else if (!Character.isWhitespace(c)) {
                        // <foo@bar.example>
                        if ((c == '"')) {
                            quot = (quot == 0) ? 1 : 0;
                        }
                        
                        if (((quot == 0) && (c == ',' || c == ';'))) {
                            if (chars[begin] == '<') {
                                begin++;
                            }
                        
                            if (chars[end-1] == '>') {
                                end--;
                            }
                        
                            
                            address = new String(chars, begin, end-begin);
                            
                            state = 0;
                            
                            return true;
                        }
    
                        // Inside quotes a backslash consumes the following character, so an
                        // escaped quote does not flip quot.
                        if (c == '\\' && quot != 0) {
                                // Skip the Character

                            if(position < length) {
                                position++;
                            }
                        }
                    }
                    break;
                case 2:

                    if (Character.isWhitespace(c)){
                        break;
                    }

                    // In state 2 only a separator ends the address; the text up to the last
                    // non-whitespace character before it, minus the angle brackets, becomes the
                    // address.
                    if (c == ',' || c == ';'){
                        state = 0;
                        if (chars[begin] == '<') {
                            begin++;
                        }
                        if (chars[end-1] == '>') {
                            end--;
                        }
                        
                        address = new String(chars, begin, end-begin);
                        
                        return true;
                    }
    
                    break;
                default:
                    break;
            }
            end = position;
        }

        // At end of input the last token is emitted without needing a separator; input made only
        // of separators and whitespace leaves begin equal to end and returns false.
        if (begin != end){
            if (chars[begin] == '<'){
                begin++;
            }
            if (chars[end-1] == '>') {
                end--;
            }
            address = new String (chars, begin, end-begin);
        }

        return (begin != end);
    }
    
    /**
     * Both values are reset to "" at the start of each hasNext, so an address without a display
     * name reports "" here.
     */
    public String getAddress()
    {
        return address;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }

}
