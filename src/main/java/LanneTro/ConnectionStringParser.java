package LanneTro;

/**
 * Parse the connection using a state machine parser
 */
public class ConnectionStringParser
{
  private String connectionString;
  private int position;
  private StringBuffer buffer;
  /**
   * When true, a key with no '=' gives a triple with no value, ended by the delimiter or the end
   * of the string, instead of an error.
   */
  private boolean acceptKeyOnly = false;
  /**
   * Separates pairs and ends unquoted values; quoted values may contain it.
   */
  private char delimiter = ';';

  private static final int STATE_START = 1;
  private static final int STATE_KEY = 2;
  private static final int STATE_KEY_END = 3;
  private static final int STATE_VALUE_START = 4;
  private static final int STATE_VALUE_UNQUOTED = 5;
  private static final int STATE_VALUE_DOUBLE_QUOTED = 6;
  private static final int STATE_VALUE_DOUBLE_QUOTE_END = 7;
  private static final int STATE_VALUE_SINGLE_QUOTED = 8;
  private static final int STATE_VALUE_SINGLE_QUOTE_END = 9;
  private static final int STATE_VALUE_END = 10;
  private static final int STATE_TRAILING = 11;
  private static final int STATE_KEY_ONLY = 12;

  /**
   * Only null is rejected here; an empty string is accepted, and the first nextPair call then
   * returns null.
   */
  public ConnectionStringParser(String connString) throws Exception
  {
    if (connString == null)
      throw Messages2.createException("ConnectionStringException", "The connection string is invalid.");

    connectionString = connString;
    position = 0;
    buffer = new StringBuffer();
  }

  public void setAcceptKeyOnly(boolean value)
  {
    acceptKeyOnly = value;
  }

  public void setDelimiter(char delimiter)
  {
    this.delimiter = delimiter;
  }

  public Triple2 next() throws Exception { return nextPair(); }

  /**
   * @return The key, value pair of the next field in the connection string.
   */
  public Triple2 nextPair() throws Exception
  {
    int state = STATE_START;
    if (position >= connectionString.length())
      return null;

    Triple2 result = new Triple2();
    buffer.setLength(0);
    int len = connectionString.length();
    char ch = 0;
    while (position < len)
    {
      ch = connectionString.charAt(position);
      switch (state)
      {
        // Start  of a key value pair
        // Beginning of next k/v pair
        case STATE_START :
          // Delimiters and whitespace before a key are skipped, so "a=1;;b=2" yields two pairs. A
          // NUL here moves to the trailing state.
          if ((delimiter != ch) && !Character.isWhitespace(ch))
            if (ch == 0)
            {
              state = STATE_TRAILING;
              break;
            }
            else if ('=' == ch)
            {
              // A leading '=' leaves the key empty, which fails at the key check unless the next
              // char is '=' too.
              state = STATE_KEY_END;
            }
            else
            {
              state = STATE_KEY;
              buffer.append(ch);
            }
          break;

        // Inside a key
        case STATE_KEY :
          // A doubled '=' puts one '=' into the key: "a==b=1" gives key "a=b" and value "1".
          if ('=' == ch)
          {
            state = STATE_KEY_END;
          }
          else if (acceptKeyOnly && (delimiter == ch))
          {
            // The post-switch block stops on this same delimiter, and the final step skips it.
            state = STATE_KEY_ONLY;
            result.first = trimEnd(buffer);
            result.second = StringUtil.trimToNull(result.first);
          }
          else
            buffer.append(ch);
          break;

        // End of this key
        case STATE_KEY_END :
          // We have an embedded = char, keep going
          if ('=' == ch)
          {
            // Add the char to the key name
            state = STATE_KEY;
            buffer.append('=');
          }
          else
          {
            // Store the first = part
            result.first = trimEnd(buffer);
            result.second = StringUtil.trimToNull(result.first);
            if ((result.second == null) || (result.second.length() == 0))
              throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));

            // validate the key
            if (!isValidKey(result.second, delimiter))
              throw Messages2.createException("ConnectionStringException", "Invalid connection string key name [{0}]", result.second);

            // Start reading the value String
            buffer.setLength(0);
            // The char that ended the key is not consumed here; the post-switch block reads it at
            // once as the first char of the value.
            state = STATE_VALUE_START;
          }
          break;

        // These states are handled after the switch
        case STATE_VALUE_START :
        case STATE_VALUE_UNQUOTED :
        case STATE_VALUE_END :
          break;

        // Inside a double quoted value
        case STATE_VALUE_DOUBLE_QUOTED :
          // End of double quotedString
          if ('"' == ch)
          {
            state = STATE_VALUE_DOUBLE_QUOTE_END;
          }
          // Hit the end but not allowed
          else if ('\0' == ch)
          {
            // Reached the end before the string was ended
            throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));
          }
          else
            buffer.append(ch);
          break;

        // End of double quoted String
        case STATE_VALUE_DOUBLE_QUOTE_END :
          // We have another double quote inside the value
          if ('"' == ch)
          {
            state = STATE_VALUE_DOUBLE_QUOTED;
            buffer.append(ch);
          }
          else // Value is in the buffer, we have a delimiter or end
          {
            // Quoted values are not trimmed. This char is checked again after the switch: only
            // whitespace, the delimiter or NUL may follow the closing quote, so a='x'y fails.
            result.third = trimValue(buffer, false);
            state = STATE_VALUE_END;
          }
          break;

        // Inside a single quoted value
        case STATE_VALUE_SINGLE_QUOTED :
          // End of single quotedString
          if ('\'' == ch)
          {
            state = STATE_VALUE_SINGLE_QUOTE_END;
          }
          // Hit the end but not allowed
          else if ('\0' == ch)
          {
            // Reached the end before the string was ended
            throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));
          }
          else
            buffer.append(ch);
          break;

        // End of single quoted String
        case STATE_VALUE_SINGLE_QUOTE_END :
          // We have another quote inside the value
          if ('\'' == ch)
          {
            state = STATE_VALUE_SINGLE_QUOTED;
            buffer.append(ch);
          }
          else // Value is in the buffer, we have a delimiter or end
          {
            result.third = trimValue(buffer, false);
            state = STATE_VALUE_END;
          }
          break;

        // End of the connection string, make sure there is no extra
        case STATE_TRAILING :
          // Extra trailing space is OK
          if (Character.isWhitespace(ch) || (ch == 0))
            break;

          throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));

        default :
          throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));

      } // switch

      // Take action the current state
      if (state == STATE_VALUE_UNQUOTED)
      {
        // Unquoted values run up to the delimiter and may contain quotes and '='.
        if (delimiter == ch)
          break;

        buffer.append(ch);
      }
      // Start of a value, we have to determine if it is quoted or not
      else if (state == STATE_VALUE_START)
      {
        // Look for start of quoted String
        if ('\'' == ch)
        {
          state = STATE_VALUE_SINGLE_QUOTED;
        }
        else if ('"' == ch)
        {
          state = STATE_VALUE_DOUBLE_QUOTED;
        }
        else if ((delimiter == ch) || (ch == 0))
          break;
        else
        {
          state = STATE_VALUE_UNQUOTED;
          buffer.append(ch);
        }
      }
      // Extra trailing space is OK
      else if ((state == STATE_VALUE_END) || (state == STATE_KEY_ONLY))
      {
        if (Character.isWhitespace(ch))
          ;
        else if (delimiter == ch)
          break;
        else if (ch != 0)
          throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));
        else
          state = STATE_TRAILING;
      }
      // Only advanced when the loop did not break, so a break leaves position on the delimiter.
      position++;
    }

    switch (state)
    {
      // The input ended right after '=': "a=" gives the key and no value.
      case STATE_KEY_END :
        result.first = trimEnd(buffer);
        result.second = StringUtil.trimToNull(result.first);
        if ((result.second == null) || (result.second.length() <= 0))
          throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));

        break;

      case STATE_START :
      case STATE_TRAILING :
        break;

      // A bare key at the end of input is an error unless acceptKeyOnly is set.
      case STATE_KEY :
        if (acceptKeyOnly)
        {
          result.first = trimEnd(buffer);
          result.second = StringUtil.trimToNull(result.first);
          result.third = null;
        }
        else
          throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));

        break;

      case STATE_VALUE_DOUBLE_QUOTE_END :
      case STATE_VALUE_SINGLE_QUOTE_END :
      case STATE_VALUE_END :
        result.third = trimValue(buffer, false);
        break;

      // Unquoted values are trimmed on both sides; one ending in a quote, such as a=x', is
      // rejected.
      case STATE_VALUE_UNQUOTED :
        result.third = trimValue(buffer, true);
        if (result.third.length() > 0)
        {
          char last = result.third.charAt(result.third.length() - 1);
          if (('\'' == last) || ('"' == last))
            throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));
        }

        break;

      case STATE_VALUE_START :
        break;

      // The input ended inside an open quote.
      case STATE_VALUE_SINGLE_QUOTED :
      case STATE_VALUE_DOUBLE_QUOTED :
        throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));

      case STATE_KEY_ONLY :
        result.third = null;
        break;

      default :
        throw Messages2.createException("ConnectionStringException", "Invalid connection string syntax at index [{0}]", Integer.valueOf(position));
    }
    // Skips the delimiter the loop stopped on, so the next call starts after it.
    if ((delimiter == ch) && (position < connectionString.length()))
      ++position;

    return result;
  }

  private static String trimEnd(StringBuffer value)
  {
    int count = value.length();
    while (0 < count)
    {
      char ch = value.charAt(count - 1);
      if (!Character.isWhitespace(ch))
        break;

      count--;
    }
    return value.substring(0, count);
  }

  /**
   * Unquoted values lose leading and trailing whitespace; quoted ones are returned as read.
   */
  private static String trimValue(StringBuffer value, boolean unquoted)
  {
    int count = value.length();
    int pos = 0;
    if (unquoted)
    {
      while (pos < count && Character.isWhitespace(value.charAt(pos)))
        pos++;

      while (0 < count)
      {
        char ch = value.charAt(count - 1);
        if (!Character.isWhitespace(ch))
          break;

        count--;
      }
    }
    return value.substring(pos, count);
  }

  /**
   * The key must be non-empty, must not start with the delimiter or whitespace, and must not
   * contain NUL.
   */
  private static boolean isValidKey(String chunk, char delimiter)
  {
    return chunk != null && 0 < chunk.length() && 
          delimiter != chunk.charAt(0) &&
          !Character.isWhitespace(chunk.charAt(0)) && 
          -1 == chunk.indexOf('\0');
  }
}
