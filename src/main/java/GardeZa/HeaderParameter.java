package GardeZa;

import java.util.Vector;

class HeaderParameter {

  /** The parameter name */
  private String name = "";

  /** The parameter value */
  private String value = "";

  /** Character set of this parameter, if encoded */
  private String charset;

  /** Language of this parameter, if encoded */
  private String language;

  /** A boolean flag saying whether the parameter is encoded or not */
  private boolean encoded = false;
  
  /**
   * When trim is set, whitespace is removed first and then clip strips at most one leading and one
   * trailing double quote, so " "a" " becomes a.
   */
  private static String trimSlice(char[] slice, int startPos, int endPos, boolean trim, boolean clip) {
    if( trim ) {
      for(;startPos<slice.length && Character.isWhitespace(slice[startPos]); startPos++);
      for(;endPos>startPos && Character.isWhitespace(slice[endPos-1]); endPos--);
    }
    if( clip ) {
      if( startPos<endPos && slice[startPos]=='"') startPos++;
      if( startPos<endPos && slice[endPos-1]=='"') endPos--;
    }
    return new String(slice, startPos, endPos-startPos);
  }

  /**
   * Parses a header value into its ';' separated name=value parameters.
   * Continued parameters (name*0, name*1, ...) are joined and encoded
   * parameters (name*=charset'language'value) are decoded.
   */
  public static Vector parseHeader(String value)
 		throws ApiException {
    return parseParameters(value, ';');
  }

  private static String decodeEncoded(String PV, String charset2, String language2) {
	// Each % is followed by two hex digits that are decoded to one raw byte; the bytes are then
	// decoded with the given charset.
	byte[] buffer = ByteUtils.getBytes(PV); // bytes with '%' escapes
	ByteArrayBuilder decodeTarget = new ByteArrayBuilder(); // work on a copy
	decodeTarget.setCharset(charset2);
	int p = 0;
	while( p<buffer.length ) {
		byte b = buffer[p++];
		if( b=='%' ) {
			b = CipherDecoder.parseHexByte(buffer,p);
			// The index moves past two characters without a bounds check, so a trailing % is left
			// to parseHexByte.
			p += 2;
		}
		decodeTarget.appendInt(b); // append raw 8-bit (dependent on charSet escape)
	}
	return decodeTarget.decode();
}
     
  /**
   * Parse the specified value into name=value parameters.
   * @param value the string to parse
   * @param splitterChar the character separating the parameter values
   * @return the list of parameters
   */
  public static Vector parseParameters(String value, char splitterChar)
 		throws ApiException {

    Vector parameters = new Vector();

    // absolute character positions visible to all states
    int position = 0;

    // enumeration of phases
    int state = 0;

    int nameLength = 0;
    int nameOffset = 0;

    int valueLength = 0;
    int valueOffset = 0;

    String parameterName = "";

    boolean inQuote = false;

    // get value string (or blank if none)
    char[] slice = new char[0];
    if( value!=null && value.length()>0 ) slice = value.toCharArray();

    // process the whole list of value candidates in sequence
    for(;position<slice.length; position++) {

      // get the next character even if undefined
      char c = slice[position];
      switch(state) {
        case 0: // name
          // In the name state only ';' starts a new name, not splitterChar; text before the first
          // '=' with no ';' becomes part of the name.
          if( c == ';' ) {
            nameOffset = position+1;
          }
          else if( c == '=' ) {
            nameLength = position-nameOffset;
            parameterName = trimSlice(slice, nameOffset, nameOffset+nameLength, true, false);
            valueOffset = position+1;
            do {
              state++;
            } while(false);
          }
          break;
        case 1: // value
          if(c == '"'){
            // Quotes only toggle in the value state; a splitter inside quotes stays in the value.
            inQuote=inQuote?false:true;
          } else if(c == splitterChar && !inQuote){
            valueLength = position-valueOffset;
            String parameterValue = trimSlice(slice, valueOffset, valueOffset+valueLength, true, true);
            HeaderParameter param = new HeaderParameter(parameterName, parameterValue);
            parameters.addElement(param);
            do {
              nameOffset = position+1;
              state = 0;
            } while(false);
          }

      }
    }
    // if not terminated, add final parameter
    if( state==1 ) {
      // A value that runs to the end of the input, including one with an unclosed quote, is still
      // added as the last parameter.
      valueLength = position-valueOffset;
      String parameterValue = trimSlice(slice, valueOffset, valueOffset+valueLength, true, true);
      HeaderParameter param = new HeaderParameter(parameterName, parameterValue);
      parameters.addElement(param);
    }
    String currentName2 = "";
    HeaderParameter currentWhole = null;
    // If any joiners (e.g. "parameter*0=xyz;parameter*1=abc)
    for(int pCtr=0; pCtr<parameters.size(); pCtr++) {
      // get the next parameter field
      HeaderParameter hp = (HeaderParameter) parameters.elementAt(pCtr);
      String nextName = hp.getName();
      String nextValue = hp.getValue();
      // check if this starts a joined parameter
      int joinerPosition = nextName.indexOf("*0");
      // The position must be greater than 0, so a name starting with *0 does not begin a join.
      if(joinerPosition>0) {
    	// The prefix keeps the '*', for example title*0 gives title*, so later parts title*1,
    	// title*2 are matched by prefix.
    	currentName2 = nextName.substring(0,joinerPosition+1);
        // store current parameter object
        currentWhole = hp;
        // remove the "*0" suffix from the parameter
        hp.setName(nextName.substring(0,joinerPosition));
      }
      // check for a trailing '*' after the name, marking an encoded value
      if(nextName.endsWith("*")){
        if(joinerPosition<0) {
        	hp.setName(nextName.substring(0,nextName.length()-1));
        }
        int q0 = nextValue.indexOf('\'',0);
        int q1 = nextValue.indexOf('\'',q0+1);
        // A charset is required before the first quote; with no charset the value is kept as is
        // but still marked encoded.
        if( q0>0 && q1>q0 ) {
          // Found a charset'language' prefix on the value
          String charset2 = nextValue.substring(0,q0);
          String language2 = nextValue.substring(q0+1,q1);
          nextValue = nextValue.substring(q1+1);
          hp.charset = charset2;
          hp.language = language2;
        }
        // Decoding waits for the second pass so that joined parts are concatenated first and then
        // decoded as one value.
        hp.encoded = true;
         hp.setValue(nextValue); // decoded in the second pass
      }
      // append continuation values to the joined parameter
      if(currentWhole!=null && joinerPosition<0){
    	if(nextName.startsWith(currentName2)){
    		currentWhole.setValue(currentWhole.getValue()+nextValue);
			// The removed element shifts the list, so pCtr-- rereads the same index on the next
			// loop.
			parameters.removeElementAt(pCtr);
    	}else{
    		currentName2 = "";
    		currentWhole = null;
    	}
        // When the join ends, the counter also steps back so the parameter that ended it is
        // processed again as a possible new join.
        pCtr--;
      }
    }
    // SECOND pass to complete decoding
    for(int pCtr=0; pCtr<parameters.size(); pCtr++) {
      // get the next parameter field
      HeaderParameter hp = (HeaderParameter) parameters.elementAt(pCtr);
      if(hp.encoded) hp.decodeValue();
    }

    return parameters;
  }

  public static boolean containsName(Vector list, String name) {
    for(int i=0; i<list.size(); i++) {
      HeaderParameter item = (HeaderParameter) list.elementAt(i);
      if( item.matchesName(name) ) {
    	  return true;
      }
    }
    return false;
  }

  public static String findValue(Vector list, String name) {
    for(int i=0; i<list.size(); i++) {
      HeaderParameter item = (HeaderParameter) list.elementAt(i);
      if( item.matchesName(name) ) {
    	  return item.getValue();
      }
    }
    // A missing name returns an empty string rather than null, so a caller cannot tell missing
    // from empty.
    return "";
  }

  public HeaderParameter(String name, String value) {
  	this.name = name;
  	this.value = value;
  }

  public void setName(String s) {
  	name = s;
  }

  public String getName() {
  	return name;
  }

  public void setValue(String s) {
    	value = s;
  }

  public String getValue() {
  	return value;
  }

  public boolean matchesName(String name) {
    return name.equalsIgnoreCase(this.name);
  }

  @Override
  public String toString() {
    return name + "=\"" + value + "\"";
  }
  
  
  
  private void decodeValue() {
	  // Only values with a trailing '*' in their name are decoded.
	  if(!encoded) return;
	  value = decodeEncoded(value, charset, language);
  }
  
}
