/*
 * Turns header text into folded lines of "=?charset?B?data?=" words, and turns such words and raw
 * ISO-2022-JP escape runs back into text. Encoding passes from encodeWord to encodeHeaderValue,
 * which splits the text into runs by charset, then to appendWords, which cuts each run into sized
 * words, then to foldLine, which inserts line breaks. The mode sets the primary and fallback
 * charsets: the fallback drives header encoding and toBytesInCharset, and the primary drives
 * toTextInCharset. A charset taken from a Content-Type value overrides the primary one in
 * getInputCharset until reset clears it.
 */
package LanneTro;

import java.util.Locale;
import java.util.Vector;

class MimeHeaderCodec extends ByteUtils {
   private int mode;
   private String primaryCharset;
   private String fallbackCharset;
   private static Vector charsetNames = new Vector();
   private Vector charsetList = new Vector();
   private String inputCharset = null;

   static {
      charsetNames.addElement("");
      charsetNames.addElement("US-ASCII");
   }

   public MimeHeaderCodec(boolean autoDetect) {
      // When autoDetect is false, setMode is never called, so mode stays 0 and both charsets stay
      // null; the getters report null charsets as empty strings.
      if (autoDetect) {
         Locale locale = Locale.getDefault();
         if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            this.setMode(1);
            return;
         }

         this.setMode(0);
      }

   }

   public MimeHeaderCodec() {
      this(true);
   }

   void setMode(int newMode) {
      // Only 0 and 1 are kept, and any other value, such as 2 or -1, becomes 0. The charset list
      // is rebuilt on every call rather than added to.
      this.mode = newMode >= 0 && newMode < 2 ? newMode : 0;
      this.charsetList = new Vector();
      switch(this.mode) {
      case 0:
         this.primaryCharset = null;
         this.fallbackCharset = null;
         this.charsetList.addElement("");
         this.charsetList.addElement("US-ASCII");
         break;
      case 1:
         // Mode 1 encodes non-ASCII header text as ISO-2022-JP, and its empty primary charset
         // makes toTextInCharset use the default decoding.
         this.fallbackCharset = "ISO-2022-JP";
         this.primaryCharset = "";
         this.charsetList.addElement("");
         this.charsetList.addElement("US-ASCII");
         this.charsetList.addElement("ISO-2022-JP");
      case 2:
      }

   }

   int getMode() {
      return this.mode;
   }

   String getCharsetString() {
      String result = this.primaryCharset == null ? "" : this.primaryCharset;
      // The fallback is added only when it is non-empty and differs from the primary. For example,
      // primary "UTF-8" with fallback "ISO-2022-JP" gives "UTF-8/ISO-2022-JP", mode 1 gives
      // "ISO-2022-JP", and two equal charsets give just one.
      if (this.fallbackCharset != null && this.fallbackCharset.length() > 0 && !result.equals(this.fallbackCharset)) {
         if (result.length() > 0) {
            result = result + "/";
         }

         result = result + this.fallbackCharset;
      }

      return result;
   }

   void setCharsetString(String value) {
      if (value == null) {
         value = "";
      }

      // This reverses getCharsetString. Without a slash, both charsets take the whole value, so
      // "UTF-8" sets both to "UTF-8", and null sets both to "".
      int slash = value.indexOf("/");
      this.primaryCharset = slash == -1 ? value : value.substring(0, slash);
      this.fallbackCharset = slash == -1 ? value : value.substring(slash + 1);
   }

   String getPrimaryCharset() {
      return this.primaryCharset == null ? "" : this.primaryCharset;
   }

   String getFallbackCharset() {
      return this.fallbackCharset == null ? "" : this.fallbackCharset;
   }

   private static String charsetFor(char c) {
      // The mask is non-zero exactly for chars at or above 0x80. So 'A' (65) maps to "", which
      // means plain text, and 'é' (0xE9) maps to "UTF-8".
      return (c & '\uff80') != 0 ? "UTF-8" : "";
   }

   String encodeWord(String prefix, String value, int maxLen) {
      return encodeHeaderValue(prefix, value, maxLen, this.fallbackCharset == null ? "" : this.fallbackCharset);
   }

   // Appends the bytes and, once the line grows past the limit, folds it at the last separator; returns the new column.
   private static int foldLine(ByteArrayBuilder builder, byte[] bytes, int offset, int limit) {
      builder.append(bytes);
      int end = offset + bytes.length;
      if (end > limit) {
         // The fold point is the later of the last SEPARATOR and the last ALT_SEPARATOR. Blanks
         // before it are walked back over; reaching CR or LF first means the line already breaks
         // there, so the bytes are left unfolded.
         int max = Math.max(builder.lastIndexOf(SEPARATOR), builder.lastIndexOf(ALT_SEPARATOR));

         for(int pos = max - 1; pos > 0; --pos) {
            byte ch = builder.byteAt(pos);
            if (ch == 10 || ch == 13) {
               return end;
            }

            if (ch != 9 && ch != 32) {
               break;
            }
         }

         // The separator and everything after it move to a new line, and the length of that moved
         // tail becomes the new column.
         byte[] tail = builder.bytesFrom(max);
         builder.truncate(max).append(LINE_BREAK).append(tail);
         return tail.length;
      }

      return end;
   }

   private static void appendWords(ByteArrayBuilder builder, String text, String charset, String fallback, int maxLen) {
      // This is the index just past the last LINE_BREAK, counted as two bytes. With no break,
      // lastIndexOf gives -1, and the resulting 1 is mapped back to 0, so col becomes the whole
      // builder length.
      int lineLen = builder.lastIndexOf(LINE_BREAK) + 2;
      if (lineLen == 1) {
         lineLen = 0;
      }

      int col = builder.length() - lineLen;
      // Text with no charset or with US-ASCII takes the plain path further down, which only folds
      // at blanks. Any other charset is written as encoded words.
      if (!charset.equals("") && !charset.equals("US-ASCII")) {
         ByteArrayBuilder encoded = new ByteArrayBuilder();
         Pipeline pipe = new Pipeline(null, new Object());
         // Encoding 1 is the method decodeWords picks for "b" words, matching the "?B?" prefix
         // written below.
         pipe.setEncoding(1);
         pipe.setLineBreaks(false);
         int start = 0;
         // With no fallback, a leading blank is written raw so that it separates this word from
         // the text before it. With a fallback, every word instead starts with SEPARATOR.
         if (fallback.equals("")) {
            char first = text.charAt(start);
            if (first == 32 || first == 9) {
               ++start;
               col = foldLine(builder, new byte[]{(byte)first}, col, maxLen);
            }
         } else {
            encoded.resetTo(SEPARATOR);
         }

         byte[] prefix = stringToBytes("=?" + charset + "?B?");
         byte[] suffix = stringToBytes("?=");
         // This is the byte room left for data in one word, scaled by 3/4 for the growth of the
         // encoded data. For "UTF-8" the prefix is 10 bytes and the suffix 2, so maxLen 76 gives
         // (76 - 4 - 12) * 3 / 4 = 45.
         int chunkLimit = (maxLen - 4 - (prefix.length + suffix.length)) * 3 / 4;

         while(start < text.length()) {
            try {
               int room = chunkLimit - col;
               // When the current line is nearly full, the room is measured from the last
               // separator instead. If that is also under 16, nearly a full chunk is allowed,
               // because foldLine will move the word to a new line.
               if (room < 16) {
                  int max = Math.max(builder.lastIndexOf(SEPARATOR), builder.lastIndexOf(ALT_SEPARATOR));
                  room = chunkLimit - (builder.length() - max);
               }

               if (room < 16) {
                  room = chunkLimit - 1;
               }

               // The number of chars taken is a share of the room, and 2 more are taken off unless
               // the text ends in this chunk. For example, room 45 gives 45 * 3 / 4 / 2 = 16, so
               // 14 chars.
               int end = start + room * 3 / 4 / 2;
               if (end > text.length()) {
                  end = text.length();
               } else {
                  end -= 2;
               }

               // A chunk must not end between the two halves of a surrogate pair. The end steps
               // back one, but only while the chunk still keeps at least one char.
               if (end > start + 1 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                  --end;
               }

               pipe.setDecodedData(encodeString(text.substring(start, end), charset));
               pipe.encode();
               byte[] out = pipe.getEncodedData();
               encoded.append(prefix, 0, prefix.length);
               encoded.append(out, 0, out.length);
               encoded.append(suffix, 0, suffix.length);
               // Chunks other than the last end with LINE_BREAK, and the next chunk starts with
               // SEPARATOR, so each encoded word sits on its own line.
               if (end < text.length()) {
                  encoded.append(LINE_BREAK, 0, LINE_BREAK.length);
               }

               col = foldLine(builder, encoded.toByteArray(), col, chunkLimit);
               start = end;
               encoded.resetTo(SEPARATOR);
            } catch (Exception ignored) {
               break;
            }
         }
      } else {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < text.length(); ++i) {
            char charAt = text.charAt(i);
            // Each blank (space, tab, CR or LF) starts a new piece, so the folds foldLine makes
            // always fall before a blank. The last piece is appended after the loop.
            if (charAt == 32 || charAt == 9 || charAt == 13 || charAt == 10) {
               col = foldLine(builder, stringToBytes(buffer.toString()), col, maxLen);
               buffer = new StringBuffer(charAt + "");
            } else {
               buffer.append(charAt);
            }
         }

         foldLine(builder, stringToBytes(buffer.toString()), col, maxLen);
      }

   }

   // Writes runs of non-ASCII text as B-encoded words and keeps quoted sections apart.
   public static String encodeHeaderValue(String prefix, String value, int maxLen, String fallback) {
      ByteArrayBuilder builder = new ByteArrayBuilder();
      builder.append(prefix);
      // pending holds text already grouped in currentCharset, and token holds the word being read
      // since the last blank. previousCharset is passed to appendWords as the fallback, which
      // decides whether a leading blank is written raw.
      String pending = "";
      String token = "";
      String runCharset = "";
      String currentCharset = "";
      String previousCharset = "";

      for(int i = 0; i < value.length(); ++i) {
         char ch = value.charAt(i);
         // Line breaks in the value become spaces, so only folding adds breaks to the output.
         if (ch == 13 || ch == 10) {
            ch = 32;
         }

         if (ch == 32 || ch == 9) {
            pending = pending + token;
            token = ch + "";
            runCharset = "";
         } else if (ch == 34) {
            // A quote after a backslash stays inside the word. Any other quote flushes the text so
            // far, is written as plain text, and resets all charsets, so text after it starts a
            // fresh run.
            if (token.toString().endsWith("\\")) {
               token = token + ch;
            } else {
               String flushed = pending + token;
               if (flushed.length() > 0) {
                  appendWords(builder, flushed.toString(), currentCharset, previousCharset, maxLen);
               }

               pending = "";
               appendWords(builder, "\"", "", currentCharset, maxLen);
               previousCharset = "";
               currentCharset = "";
               runCharset = "";
               token = "";
            }
         } else {
            String cs = charsetFor(ch);
            if (!cs.equals(runCharset)) {
               if (cs.equals(currentCharset)) {
                  runCharset = cs;
               } else {
                  // The first char whose charset differs flushes pending and switches the run.
                  // With a fallback, everything from there on uses the fallback, since
                  // currentCharset then equals it. Without one, a non-ASCII char switches to
                  // "UTF-8".
                  if (!currentCharset.equals(fallback) && fallback.length() > 0) {
                     if (pending.length() > 0) {
                        appendWords(builder, pending.toString(), currentCharset, previousCharset, maxLen);
                     }

                     pending = "";
                     previousCharset = currentCharset;
                     currentCharset = fallback;
                     runCharset = fallback;
                  } else if (!cs.equals("") && fallback.length() == 0) {
                     if (pending.length() > 0) {
                        appendWords(builder, pending.toString(), currentCharset, previousCharset, maxLen);
                     }

                     pending = "";
                     previousCharset = currentCharset;
                     currentCharset = cs;
                     runCharset = cs;
                  }
               }
            }

            // The flush covers only pending, so the whole word holding the switching char is
            // encoded. With no fallback, "abc déf" writes "abc" plain, then " déf" in UTF-8, and
            // the leading space of that is written raw.
            token = token + ch;
         }
      }

      appendWords(builder, (pending + token).toString(), currentCharset, previousCharset, maxLen);
      return bytesToString(builder.toByteArray());
   }

   String decodeHeader(String header) {
      return decodeWords(header);
   }

   /**
    * Folds a plain header line at blanks so that its lines stay within maxLen where they can.
    */
   String foldHeader(String line, int maxLen) {
      ByteArrayBuilder builder = new ByteArrayBuilder();
      appendWords(builder, line, "", "", maxLen);
      return bytesToString(builder.toByteArray());
   }

   /**
    * The charset of the text being read: the one its Content-Type names, else the primary one.
    */
   String getInputCharset() {
      return this.inputCharset != null ? this.inputCharset : this.getPrimaryCharset();
   }

   void setInputCharset(String charset) {
      this.inputCharset = charset;
   }

   /**
    * Takes the input charset from the charset parameter of a Content-Type value, if it has one.
    */
   void setContentType(String contentType) {
      // "charset=" is matched in any case. The value ends at the next ';' and loses its quotes, so
      // `text/plain; Charset="utf-8"; x=y` sets "utf-8". A missing closing quote keeps everything
      // after the opening one.
      int pos = contentType.toLowerCase().indexOf("charset=");
      if (pos == -1) {
         return;
      }

      String charset = contentType.substring(pos + 8).trim();
      int end = charset.indexOf(';');
      if (end != -1) {
         charset = charset.substring(0, end).trim();
      }

      if (charset.length() > 1 && charset.charAt(0) == '"') {
         charset = charset.substring(1, charset.indexOf('"', 1) == -1 ? charset.length() : charset.indexOf('"', 1));
      }

      this.setInputCharset(charset);
   }

   /**
    * Drops the input charset taken from the last text read.
    */
   void reset() {
      this.inputCharset = null;
   }

   // Decodes "=?charset?enc?data?=" words first, then raw ISO-2022-JP escape sequences.
   public static String decodeWords(String input) {
      String result = "";
      int pos = 0;
      Pipeline pipe = new Pipeline(null, new Object());

      while(true) {
         int open = input.indexOf("=?", pos);
         // Without a further "=?" or a closing "?=", the loop stops, and the rest of the input is
         // kept as it stands.
         if (open == -1) {
            break;
         }

         open += 2;
         if (input.indexOf("?=", open) == -1) {
            break;
         }

         String gap = input.substring(pos, open - 2);
         // After the first decoded word, text between words that is only whitespace is dropped, so
         // whitespace between adjacent encoded words is dropped.
         result = result + (result.length() > 0 && gap.trim().length() == 0 ? "" : gap);
         int sep = input.indexOf("?", open);
         if (sep == -1) {
            break;
         }

         String cs = input.substring(open, sep);
         ++sep;
         int sep2 = input.indexOf("?", sep);
         if (sep2 == -1) {
            break;
         }

         String enc = input.substring(sep, sep2);
         ++sep2;
         pos = input.indexOf("?=", sep2);
         if (pos == -1) {
            // The word has no closing "?=" after its encoding field, so pos moves back to its "=?"
            // and the word is kept as raw text.
            pos = open - 2;
            break;
         }

         String data = input.substring(sep2, pos);

         try {
            // Any encoding letter other than b or B is decoded with method 2, after underscores
            // are turned back into spaces.
            int method = enc.equalsIgnoreCase("b") ? 1 : 2;
            if (method == 2) {
               data = data.replace('_', ' ');
            }

            pipe.setEncodedData(stringToBytes(data));
            pipe.setEncoding(method);
            pipe.decode(1);
            result = result + decodeBytes(pipe.getDecodedData(), cs);
         } catch (Exception ignored) {
         }

         pos += 2;
         // A single space right after a word is skipped when another encoded word follows it.
         if (input.indexOf(" =?", pos) == pos) {
            ++pos;
         }
      }

      String joined = result + input.substring(pos);
      String decoded = "";
      int scan = 0;

      // Raw ISO-2022-JP runs from "ESC $@" or "ESC $B" up to "ESC (B" or "ESC (J" are decoded. A
      // run with no closing escape ends the scan, and the text from that run onward is kept as is.
      while(true) {
         int start = joined.indexOf("\u001b$@", scan);
         if (start == -1) {
            start = joined.indexOf("\u001b$B", scan);
         }

         if (start == -1) {
            break;
         }

         decoded = decoded + joined.substring(scan, start);
         scan = joined.indexOf("\u001b(B", start);
         if (scan == -1) {
            scan = joined.indexOf("\u001b(J", start);
         }

         if (scan == -1) {
            scan = start;
            break;
         }

         scan += 3;

         try {
            decoded = decoded + decodeBytes(stringToBytes(joined.substring(start, scan)), "ISO-2022-JP");
         } catch (Exception ignored) {
         }
      }

      if (scan >= 0 && scan < joined.length()) {
         decoded = decoded + joined.substring(scan);
      }

      // The result is trimmed, so whitespace at either end of the whole header is dropped.
      return decoded.trim();
   }

   // Named apart from ByteUtils' static toText and toBytes, which this class inherits.
   String toTextInCharset(byte[] bytes) {
      // Text is decoded with the primary charset and encoded with the fallback one, and an empty
      // or null charset means the default. In mode 1, reading uses the default decoding while
      // writing uses ISO-2022-JP.
      return this.primaryCharset != null && this.primaryCharset.length() > 0 ? decodeBytes(bytes, this.primaryCharset) : decodeDefault(bytes);
   }

   byte[] toBytesInCharset(String text) throws PgpException {
      return this.fallbackCharset != null && this.fallbackCharset.length() > 0 ? encodeString(text, this.fallbackCharset) : encodeDefault(text);
   }
}
