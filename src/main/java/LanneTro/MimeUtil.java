/*
 * Parses header parameter lists into name/value objects in the style of RFC 2231. parseList splits
 * the text with a two-state scan. It then folds numbered continuations into their first part,
 * strips charset and language prefixes from parameters whose names end in '*', and percent-decodes
 * those values last. hasKey and findValue then look up parsed parameters by name, ignoring case.
 */
package LanneTro;

import java.util.Vector;

/**
 * Internal class for handling RFC2231 parameters.  This should not be used
 * by external classes.
 */
class MimeUtil
{
   private String name = "";
   private String value = "";   
   private String encoding;
   private String language;
   private boolean encoded = false;
 
   public MimeUtil(String name, String value)
   {
      this.name = name;
      this.value = value;
   }
   
   public void setName(String name)
   {
      this.name = name;
   }
   
   public String getName()
   {
      return name;
   }
   
   public void setValue(String value)
   {
      this.value = value;
   }
   
   public String getValue()
   {
      return value;
   }
      
   /**
    * Compares ignoring case; the argument must not be null, since equalsIgnoreCase is called on
    * it.
    */
   public boolean matchesName(String nameToMatch)
   {
      return nameToMatch.equalsIgnoreCase(name);
   }
   
   /**
    * Trims whitespace first, then at most one leading and one trailing double quote. For example,
    * the text ` "a b" ` becomes `a b`.
    */
   private static String extractToken(char[] content, int start, int end, boolean trimWhiteSpace, boolean trimDoubleQuotes)
   {
      int start2 = start;
      int end2 = end;
      
      if (trimWhiteSpace)
      {
         while (start2 < content.length && Character.isWhitespace(content[start2]))
            start2++;
         while (end2 > start2 && Character.isWhitespace(content[end2 - 1]))
            end2--;
      }
      
      if (trimDoubleQuotes)
      {
         if (start2 < end2 && content[start2] == '"')
            start2++;
         if (start2 < end2 && content[end2 - 1] == '"')
            end2--;
      }
    
      return new String(content, start2, end2 - start2);
   }
   
   public String toString()
   {
      return name + "=\"" + value + "\"";
   }
   
   /**
    * Uses ';' as the value separator.
    */
   public static Vector parse(String data) throws EncodingException
   {
      return parseList(data, ';');
   }
   
   /**
    * Each '%' is followed by two hex characters that become one byte, and every other byte is
    * copied. For example, "a%20b" gives the bytes 'a', 0x20, 'b', which the builder decodes with
    * the given charset to "a b".
    */
   private static String decodePercent(String data, String encoding, String language)
   {
      byte[] bytes;
      ByteArrayBuilder builder;
      byte b;

      bytes = ByteUtils.toBytes(data);
      builder = new ByteArrayBuilder();
   
      builder.setEncoding(encoding);

      int i = 0;
      while (i < bytes.length)
      {
         b = bytes[i++];
         if (b == '%')
         {
            b = Pipeline.parseHexByte(bytes, i);
            i = i + 2;
         }
      
         builder.appendInt((int)b);
      }

      return builder.decode();
   }
   
   public static Vector parseList(String data, char separator) throws EncodingException
   {
      int start = 0, state = 0, pos;
      String name = "", value = "";
      Vector output = new Vector();
      MimeUtil param, mainParam = null;
      boolean inQuote = false;
      char[] content = new char[0];
      String mainName = "";
      
      if (data != null && data.length() > 0)
         content = data.toCharArray();
      
      for (pos = 0; pos < content.length; pos++)
      {
         char ch = content[pos];
         
         switch (state)
         {
            case 0:
            
               // In state 0 only ';' restarts the name, so text before it without '=' is
               // discarded. For example, "foo; a=1" yields only the parameter a.
               if (ch == ';')
                  start = pos + 1;
               else if (ch == '=')
               {
                  name = extractToken(content, start, pos, true, false);
                  start = pos + 1;
                  state = 1;
               }
               
               break;
               
            case 1:
            
               // Quotes toggle inQuote, so a separator inside quotes does not end the value. For
               // example, `a="x;y"; b=2` gives a = x;y and b = 2.
               if (ch == '"')
                  inQuote = (inQuote ? false : true);
               else if (ch == separator && !inQuote)
               {
                  value = extractToken(content, start, pos, true, true);
                  output.addElement(new MimeUtil(name, value));
                  start = pos + 1;
                  state = 0;
               }
                  
               break;
         }
      }
      
      // The last value has no trailing separator, so it is flushed here. A trailing name without
      // '=' produces nothing.
      if (state == 1)
      {
         value = extractToken(content, start, pos, true, true);
         output.addElement(new MimeUtil(name, value));
      }
      
      for (int i = 0; i < output.size(); i++)
      {
         param = (MimeUtil)output.elementAt(i);
         name = param.getName();
         value = param.getValue();
         
         // For "title*0*", ix is 5, so mainName becomes "title*" and the parameter is renamed
         // "title". The check requires ix > 0, so a name that starts with "*0" is not treated as a
         // sequence start.
         int ix = name.indexOf("*0");
         if (ix > 0)
         {
            // A name containing "*0" starts a continuation sequence; this parameter
            // becomes the main one and the later parts are appended to it.
            mainParam = param;
            mainName = name.substring(0, ix + 1);
            param.setName(name.substring(0, ix));
         }
         
         if (name.endsWith("*"))
         {
            if (ix < 0)
               param.setName(name.substring(0, name.length() - 1));
            
            // A value such as "utf-8'en'a%20b" splits into charset "utf-8", language "en" and
            // value "a%20b". An empty charset (quoteStart 0) leaves the value whole, but it is
            // still marked encoded.
            int quoteStart = value.indexOf('\'', 0);
            int ix2 = value.indexOf('\'', quoteStart + 1);
      
            if (quoteStart > 0 && ix2 > quoteStart)
            {
               String charset = value.substring(0, quoteStart);
               String valueLanguage = value.substring(quoteStart + 1, ix2);
               value = value.substring(ix2 + 1);
               
               param.encoding = charset;
               param.language = valueLanguage;
            }
               
            param.encoded = true;           
            param.setValue(value);
         }
         
         // If we're working on folding, make sure this is part of the 
         // current fold sequence.  If so, append the data to the main,
         // then remove the node from the list as it's no longer required.
         if (mainParam != null && ix < 0)
         {
            // A later part such as "title*1*" starts with "title*", so its value is appended to
            // the main parameter and the part is removed. Otherwise the sequence ends. In both
            // branches, i-- makes the loop visit that index again, either the next element or the
            // same one with no active sequence.
            if (name.startsWith(mainName))
            {
               mainParam.setValue(mainParam.getValue() + value);
               output.removeElementAt(i);
            }
            else 
            {
               mainParam = null;
               mainName = ""; 
            }
            
            i--;
         }
      }
      
      // Decoding runs only after the merge, so a folded value is decoded as one string according
      // to the main parameter's encoded flag.
      for (int i = 0; i < output.size(); i++)
      {
         param = (MimeUtil)output.elementAt(i);
         if (param.encoded)
            param.decodeValue();
      }
      
      return output;
   }
  
   /** True when a parameter of the name, matched case-insensitively, is in the list. */
   public static boolean hasKey(Vector parameters, String name)
   {
      for (int i = 0; i < parameters.size(); i++)
      {
         MimeUtil param = (MimeUtil)parameters.elementAt(i);
         if (param.matchesName(name))
            return true;
      }

      return false;
   }

   /**
    * Returns the first match's value, or "" when none matches, so use hasKey to tell a missing
    * parameter from an empty one.
    */
   public static String findValue(Vector parameters, String name)
   {
      for (int i = 0; i < parameters.size(); i++)
      {
         MimeUtil param = (MimeUtil)parameters.elementAt(i);
         if (param.matchesName(name))
            return param.getValue();
      }
      
      return "";
   }
   
   private void decodeValue()
   {
      if (!encoded)
         return;
         
      value = decodePercent(value, encoding, language);
   }
}
