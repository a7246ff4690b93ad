/*
 * Turns a parenthesized, text-form LDAP search filter held as bytes into a DER-tagged filter built
 * with DerWriter3. getFilter parses lazily from the start offset; parseFilter reads one '(' and
 * then either a composite operator, whose children parseNested finds as balanced groups and hands
 * to fresh parsers sharing the same byte array, or a simple comparison handled by parseSimpleItem.
 * pos is a cursor every step advances, so these methods depend on running in this order on one
 * parser. Reads past the array end are reported as ConfigException 335.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;

class LdapFilterParser {
  private byte[] data;
  private int pos;
  /**
   * Cached encoded filter; null until the first getFilter call.
   */
  private DerWriter3 filter = null;

  LdapFilterParser(byte[] pData, int pPos) {
    data = pData;
    pos = pPos;
  }

  /**
   * Returns a parser for the next balanced '(...)' group and moves pos just past it, or null when
   * the next non-blank byte is not '(' (such as the composite's closing ')'). For "(&(a=1)(b=2))",
   * calls after '&' yield "(a=1)", then "(b=2)", then null.
   */
  private LdapFilterParser parseNested() throws ConfigException {
    // Skips spaces and the control bytes from tab through carriage return.
    while (((char) data[pos] == ' ') || ((char) data[pos] >= '\t' && (char) data[pos] <= '\r'))
      pos++;
    int stackCounter = 0;
    int start = pos;
    if (data[pos] != '(')
      return null;
    while (pos < data.length) {
      switch (data[pos++]) {
      case '(':
        stackCounter++;
        break;
      case ')':
        stackCounter--;
        break;
      // A backslash skips the following byte, so escaped parentheses leave the depth unchanged.
      case '\\':
        pos++;
        break;
      }
      if (stackCounter == 0) {
        return new LdapFilterParser(data, start);
      }
    }
    // Reaching the end with parentheses still open means the group never closed.
    throw new ConfigException(335, "Error in filter.");
  }

  /**
   * Splits an extensible-match item into attribute and rule OID and writes the present parts under
   * tags 0x81 and 0x82, then the value under 0x83 and the :dn flag under 0x84, tagging the whole
   * 0xa9. "cn:dn:1.2.3" gives attribute "cn", OID "1.2.3" and flag true; "cn:1.2.3" gives the same
   * without the flag; "cn" alone is only an attribute.
   */
  private void addAttributeSpec(DerWriter3 filter, String item, String val) {
    int dn = item.indexOf(":dn");
    String attr = "";
    String oid = "";
    boolean hasDn = false;
    if (dn >= 0) {
      hasDn = true;
      attr = item.substring(0, dn);
      // dn + 4 skips ":dn" and the colon after it; Math.min stops "cn:dn" from going past the end
      // and leaves an empty OID.
      oid = item.substring(Math.min(dn + 4, item.length()));
    } else {
      dn = item.indexOf(":");
      if (dn > -1) {
        attr = item.substring(0, dn);
        oid = item.substring(dn + 1);
      } else {
        attr = item;
      }
    }
    if (oid.length() > 0)
      filter.writeBytesWithTag(StringUtil3.toBytes(oid), 0x81);
    if (attr.length() > 0)
      filter.writeBytesWithTag(StringUtil3.toBytes(attr), 0x82);
    filter.writeBytesWithTag(StringUtil3.toBytes(val), 0x83);
    filter.writeBooleanTagged(hasDn, 0x84);
    filter.setTagNumber(0xa9);

  }

  /**
   * Parses one comparison starting at pos, just after the opening '(', taking its tag first from
   * the byte before '=' and then from the '*' pattern of the value.
   */
  private DerWriter3 parseSimpleItem() throws ConfigException {
    int start = pos;
    int paramType = 0;
    DerWriter3 filter = new DerWriter3();
    DerWriter3 sequence = null;

    try {

      // 61 is '='; an item without '=' runs off the array and is reported by the catch below.
      while (data[pos] != 61)
        pos++;
      // The byte before '=' picks the operator: 60 '<' gives 0xa6, 62 '>' gives 0xa5, 126 '~'
      // gives 0xa8, 58 ':' an extensible match; anything else keeps 0 for a plain '='.
      switch (data[pos - 1]) {
      case 60:
        paramType = 0xa6;
        break;
      case 62:
        paramType = 0xa5;
        break;
      case 126:
        paramType = 0xa8;
        break;
      // For "(cn:dn:1.2.3:=Ann)" the item is "cn:dn:1.2.3", with the colon before '=' dropped, and
      // the value runs to the first ')', giving "Ann".
      case 58:
        String item = StringUtil3.fromBytes(data, start, pos - 1 - start);
        String val = StringUtil3.fromBytes(data, pos + 1, data.length - (pos + 1));
        if (val.indexOf(")") > 0)
          val = val.substring(0, val.indexOf(")"));
        addAttributeSpec(filter, item, val);
        DerWriter3 f = new DerWriter3();
        f.writeSubtree(filter);
        return f;
      }

      // The attribute name ends before the operator character, if there is one
      int end = paramType == 0 ? pos : pos - 1;
      // buf keeps the attribute name, so "(age>=30)" gives "age" because '>' is left out; a
      // presence filter later encodes buf alone.
      byte[] buf = new byte[end - start];
      System.arraycopy(data, start, buf, 0, end - start);
      filter.writeOctetString(buf);
      pos++;
      ByteArrayOutputStream currentItem = new ByteArrayOutputStream(); // The
      // current
      // substring
      byte b = 0;
      // Value bytes are read until ')', with '*' switching the state. For "(cn=ab*cd*ef)": "ab"
      // sets equality 0xa3, the first '*' turns it into substrings 0xa4 with "ab" as initial part
      // under 0x80, the next '*' adds "cd" under 0x81, and ')' adds final "ef" under 0x82.
      // "(cn=*)" ends as presence 0x87.
      while (true) {
        b = data[pos++]; // get char without escape
        if (b == '*') { // '*' marks a presence or substrings filter
          switch (paramType) {
          case 0: // '*' right after '=' -> presence
            paramType = 0x87;
            break;
          case 0x87: // second '*' -> substrings
            paramType = 0xa4;
            break;
          case 0xa3: // '*' after a value -> substrings with initial part
            paramType = 0xa4;
            sequence = new DerWriter3(); // Substrings
            sequence.writeBytesWithTag(currentItem.toByteArray(), 0x80);
            break;
          case 0xa4: // '*' in substrings
            byte[] subValue = currentItem.toByteArray();
            if (subValue.length > 0)
              sequence.writeBytesWithTag(subValue, 0x81);
            break;
          default:
            throw new ConfigException(335, "Error in filter.");
          }
          currentItem = new ByteArrayOutputStream(); // Reset buffer
          continue;

        }
        if (b == ')') {
          switch (paramType) {
          case 0x87: // presence
            // Presence discards the octet string already in filter and encodes only the attribute
            // name under 0x87.
            DerWriter3 f = new DerWriter3();
            f.writeBytesWithTag(buf, paramType);
            return f;
          case 0xa3: // equality
          case 0xa5: // >
          case 0xa6: // <
          case 0xa8: // ~
            filter.writeOctetString(currentItem.toByteArray());
            break;
          case 0xa4: // terminated substrings filter
            byte[] subValueEnd = currentItem.toByteArray();
            if (subValueEnd.length > 0)
              sequence.writeBytesWithTag(subValueEnd, 0x82);
            sequence.setSequenceTag();
            filter.writeSubtree(sequence);
            break;
          }
          filter.setTagNumber(paramType);
          return filter;
        }

        // Any other char than star or right bracket:
        // a value after '=' is an equality filter, a value after a leading '*' starts substrings
        switch (paramType) {
        case 0:
          paramType = 0xa3; // equality
          break;
        case 0x87:
          paramType = 0xa4; // substrings
          sequence = new DerWriter3(); // Substrings
          break;
        }

        // Escapes are handled after the '*' and ')' checks, so an escaped '*' or ')' is stored as
        // a literal value byte.
        if (b == '\\') { // Escape character
          if ((data[pos] >= '0' && data[pos] <= '9') || (data[pos] >= 'A' && data[pos] <= 'F')
              || (data[pos] >= 'a' && data[pos] <= 'f')) {
            // two hex digits encode one byte
            b = Pipeline.parseHexByte(data, pos);
            pos += 2;
          } else {
            b = data[pos++];
          }
        }
        currentItem.write(b);

      }
    } catch (ArrayIndexOutOfBoundsException e) {
      String eMsg = "Error in filter: " + ConfigException.messageOf(e);
      throw new ConfigException(335, eMsg);
    }
  }

  /**
   * Consumes the opening '('; '|', '&' and '!' select tags 0xa1, 0xa0 and 0xa2 and read nested
   * groups until parseNested returns null, while any other byte starts a simple comparison.
   */
  private void parseFilter() throws ConfigException {
    int paramType;
    try {
      if (data[pos++] != '(')
        throw new ConfigException(335, "Error in filter.");
      filter = new DerWriter3();



      switch (data[pos]) {
      case '|':
        paramType = 0xa1;
        break;
      case '&':
        paramType = 0xa0;
        break;
      case '!':
        paramType = 0xa2;
        break;
      default:
        filter.writeSubtree(parseSimpleItem());
        return;
      }

      pos++;
      LdapFilterParser p = null;
      // Each child is parsed by its own parser over the same bytes, after pos here has already
      // moved past that child's group.
      while ((p = parseNested()) != null)
        filter.writeSubtree(p.getFilter());

      // Set tag of the list
      filter.setTagNumber(paramType);

    } catch (ArrayIndexOutOfBoundsException e) {
      String eMsg = "Error in filter: " + ConfigException.messageOf(e);
      throw new ConfigException(335, eMsg);
    }
  }

  /**
   * Parses only on the first call; later calls return the same cached writer.
   */
  DerWriter3 getFilter() throws ConfigException {
    if (filter == null) {
      parseFilter();
    }
    return filter;
  }

}
