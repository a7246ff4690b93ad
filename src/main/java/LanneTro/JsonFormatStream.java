/*
 * Reads and writes one record as a flat JSON object. read loads the whole input and runs
 * JsonReader, which calls back into this listener. Text from onValue is buffered, then unescaped
 * and stored by element name in onEndElement. An element named json commits the row. Callback
 * errors are stored in lastError and rethrown once parsing ends. write emits the row's properties,
 * optionally filtered by prefix, and expands multi-valued ones into numbered keys.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class JsonFormatStream extends FeedReader implements JsonStreamListener {
   private static String jsonTag = "json";
   private static String emptyValue = "";
   /**
    * Callbacks cannot throw, so failures are kept here and read rethrows them after parsing; init
    * clears it.
    */
   private Exception lastError = null;
   private StringBuffer text;

   @Override
   public void init() {
      this.lastError = null;
      this.text = new StringBuffer();
   }

   @Override
   public void read(InputStreamReader reader) throws FunctionException {
      this.prepare();
      JsonReader parser = new JsonReader(this);
      char[] chars = new char[1024];
      int read = 0;
      StringBuffer content = new StringBuffer();

      try {
         // Reads in 1024-character chunks until read returns 0 or less, so the whole input is in
         // memory before parsing starts.
         while((read = reader.read(chars, 0, 1024)) > 0) {
            content.append(chars, 0, read);
         }
      } catch (Exception e) {
         throw new FunctionException("rsb:read", "Unable to read from the file.");
      }

      parser.setInput(content.toString());
      parser.start();
      // Only the last recorded callback error is reported; earlier ones are overwritten.
      if (this.lastError != null) {
         throw new FunctionException("rsb:read", this.lastError.getMessage());
      }
   }

   @Override
   public void write(OutputStreamWriter writer) throws FunctionException {
      this.prepare();
      MetadataRow row = this.getTarget().getRow();

      try {
         writer.write("{");
         String prefix = row.getStringProperty("prefix");
         String[] unusedNames = new String[0];
         String[] names;
         if (prefix != null && !prefix.equals("")) {
            // A prefix without a colon (char 58) is widened before the lookup; e.g. foo becomes
            // foo:*.
            if (prefix.indexOf(58) == -1) {
               prefix = prefix + ":*";
            }

            names = row.getValues(prefix);
         } else {
            names = row.getPropertyNames();
         }

         for(int index = 0; index < names.length; ++index) {
            String name = names[index];
            String value = "";
            // Char 44 is a comma; it separates entries here and numbered items in the inner loop.
            if (index > 0) {
               writer.write(44);
            }

            int count = row.getIntProperty(name);
            // A count above 1 writes separate keys name#1 to name#n; e.g. count 3 for tag writes
            // tag#1, tag#2 and tag#3.
            if (count > 1) {
               for(int item = 0; item < count; ++item) {
                  if (item > 0) {
                     writer.write(44);
                  }

                  String itemName = name + "#" + (item + 1);
                  value = row.getStringProperty(itemName);
                  writeEntry(writer, itemName, value);
               }
            } else {
               value = row.getStringProperty(name);
               writeEntry(writer, name, value);
            }
         }

         writer.write("}");
      } catch (Exception e) {
         throw new FunctionException("rsb:write", "Unable to write to file.");
      }
   }

   private static void writeEntry(OutputStreamWriter writer, String name, String value) throws IOException {
      // Char 34 is a double quote; escapeJson turns a null value into an empty string, so every
      // entry is a quoted string pair.
      writer.write(34);
      writer.write(escapeJson(name));
      writer.write(34);
      writer.write(":");
      writer.write(34);
      writer.write(escapeJson(value));
      writer.write(34);
   }

   private static String escapeJson(String value) {
      StringBuffer result = null;
      if (value != null && !value.equals("")) {
         int runStart = 0;
         int runLength = 0;

         for(int pos = 0; pos < value.length(); ++pos) {
            char ch = value.charAt(pos);
            // An escapable character ends the current run of plain characters. The result buffer
            // is created only at the first such character, so strings without one are returned as
            // they are.
            if (ch == '\r' || ch == '\t' || ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '\\' || ch == '\n' || ch == '\b' || ch == '\f' || ch < ' ') {
               if (result == null) {
                  result = new StringBuffer();
               }

               // Copy the pending run of plain characters before the escape.
               if (runLength > 0) {
                  result.append(value.toCharArray(), runStart, runLength);
               }

               runStart = pos + 1;
               runLength = 0;
            }

            switch(ch) {
            case '\b':
               result.append("\\b");
               break;
            case '\t':
               result.append("\\t");
               break;
            case '\n':
               result.append("\\n");
               break;
            case '\f':
               result.append("\\f");
               break;
            case '\r':
               result.append("\\r");
               break;
            case '"':
               result.append("\\");
               result.append('"');
               break;
            // Apostrophes, angle brackets and control characters below space become four-digit
            // unicode escapes.
            case '\'':
            case '<':
            case '>':
               appendUnicodeEscape(result, ch);
               break;
            case '\\':
               result.append("\\\\");
               break;
            default:
               if (ch < ' ') {
                  appendUnicodeEscape(result, ch);
                  break;
               }

               // Plain characters only lengthen the run, which is later copied in one block.
               ++runLength;
            }
         }

         if (result == null) {
            return value;
         } else {
            // Copies the plain tail that follows the last escape.
            if (runLength > 0) {
               result.append(value.toCharArray(), runStart, runLength);
            }

            return result.toString();
         }
      } else {
         return emptyValue;
      }
   }

   private static String unescapeJson(String quoted) throws FunctionException {
      StringBuffer result = new StringBuffer();
      // The first and last characters are dropped without checking, so the input must be quoted
      // and at least two characters long.
      String inner = quoted.substring(1, quoted.length() - 1);
      byte escaping = 0;

      for(int pos = 0; pos < inner.length(); ++pos) {
         char ch = inner.charAt(pos);
         // Two backslashes give one backslash; a single one marks the next character as escaped.
         if (ch == '\\') {
            if (escaping != 0) {
               result.append("\\");
               escaping = 0;
            } else {
               escaping = 1;
            }
         } else if (escaping != 0) {
            // Escaped quotes, apostrophes and slashes are kept as the bare character.
            if (ch != '"' && ch != '\'' && ch != '/') {
               if (ch == 'b') {
                  result.append('\b');
               } else if (ch == 'f') {
                  result.append('\f');
               } else if (ch == 'n') {
                  result.append('\n');
               } else if (ch == 'r') {
                  result.append('\r');
               } else if (ch == 't') {
                  result.append('\t');
               } else {
                  // A u escape needs four characters after it; non-hex characters make parseInt
                  // throw NumberFormatException instead.
                  if (ch != 'u' || pos + 4 >= inner.length()) {
                     throw new FunctionException("rsb:read", "Bad escape character.");
                  }

                  result.append((char)Integer.parseInt(inner.substring(pos + 1, pos + 5), 16));
                  pos += 4;
               }
            } else {
               result.append(ch);
            }

            escaping = 0;
         } else {
            result.append(ch);
         }
      }

      return result.toString();
   }

   private static void appendUnicodeEscape(StringBuffer buffer, char ch) {
      buffer.append("\\u");
      // ORing with 65536 forces five hex digits, and dropping the first leaves four with leading
      // zeros; e.g. < (0x3c) gives 1003c, then 003c.
      buffer.append(Integer.toHexString(ch | 65536).substring(1));
   }

   @Override
   public void onValue(String chunk) {
      try {
         // A value may arrive in several chunks, which are joined until its element ends.
         this.text.append(chunk);
      } catch (Exception e) {
         this.lastError = e;
      }

   }

   @Override
   public void onEndElement(String name) {
      TokenStore target = this.getTarget();

      try {
         // The json element, in any case, ends a record and commits the row; any other element
         // stores its collected text as a field.
         if (name.toLowerCase().equals(jsonTag)) {
            target.commitRow();
         } else {
            target.setString(name, unescapeJson(this.text.toString()));
         }
      } catch (Exception e) {
         this.lastError = e;
      }

   }

   @Override
   public void onError(int code, String message) {
      this.lastError = new FunctionException("rsb:read", code + ":" + message);
   }

   public void startDocument(String name) {
   }

   @Override
   public void onComment(String rawJson) {
   }

   @Override
   public void onWhitespace(String rawJson) {
   }

   @Override
   public void onStartElement(String name) {
      TokenStore target = this.getTarget();
      // Starting an element discards text left over from the previous one.
      this.text = new StringBuffer();

      try {
         // A starttag element adds * to the target columns; failures here are ignored and not
         // recorded.
         if (name.toLowerCase().equals("starttag")) {
            target.getColumns().add("*");
         }
      } catch (Exception e) {
      }

   }
}
