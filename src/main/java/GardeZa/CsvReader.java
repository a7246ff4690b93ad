/*
 * Splits delimited text into fields with a character state machine. It calls handler.onMessage
 * once per field and handler.onComplete at each line end. Input may come in chunks through
 * parseChunk. A field that runs past the end of a chunk is copied into fieldBuffer and continued
 * in the next chunk, so the current field is a start and length in the current array plus any
 * buffered earlier text. Quoted fields may hold delimiters, line breaks and doubled quotes, and
 * unquoted fields are trimmed unless whitespace is kept. Call finish after the last chunk to flush
 * the final field and reset the state.
 */
package GardeZa;

public class CsvReader {

   // VARIABLES

   public final char delimiter;

   public final char carriageReturn = (char) 0x0D;
   public final char lineFeed       = (char) 0x0A;
   public final char quoteChar      = (char) 0x22;

   // states
   public final int STATE_FIELD = 1;
   public final int STATE_QUOTED = 2;
   public final int STATE_QUOTE_IN_QUOTED = 3;
   public final int STATE_AFTER_CR = 4;
   public final int STATE_AFTER_LF = 5;
   public final int STATE_SPACE = 6;
   /**
    * fieldStart and fieldLength mark the current field's span in input; pendingSpaces counts
    * spaces not yet known to be inner or trailing.
    */
   private int    fieldStart = 0;
   private int    fieldLength = 0;
   private int    pendingSpaces = 0;
   /**
    * Counts pending spaces that were moved into fieldBuffer at a chunk end, so they can be dropped
    * if the field ends there.
    */
   private int    trailingSpaces = 0;
   private int    state = STATE_FIELD;

   // options
   private boolean keepWhitespace = false;	// when false, leading and trailing whitespace of unquoted fields is trimmed
   /**
    * True whenever fieldBuffer holds text for the current field, quoted or not; emitField prepends
    * the buffer only then.
    */
   private boolean fieldQuoted = false;

   // STATE 
   private ProgressListener2 handler = null;
   private StringBuffer fieldBuffer = new StringBuffer();
   private char[] input = null;
   private int    pos = -1;

   // PUBLIC INTERFACE 

   public CsvReader(ProgressListener2 procHandler)
   {
      // Defaults to a comma delimiter, with trimming on.
      this(procHandler, ',', true);
   }

   public CsvReader(ProgressListener2 procHandler, char colDelim) 
   {
      this(procHandler, colDelim, true);
   }

   public CsvReader(ProgressListener2 procHandler, char colDelim, boolean trimWhiteSpaces) 
   {
      delimiter = colDelim;
      handler = procHandler;
      keepWhitespace = !(trimWhiteSpaces);
   }

   public void parse(char[] chars) throws Exception 
   {
      parseChunk(chars, 0, chars.length);
   }

   public void parseChunk(char[] chars, int from, int length) throws Exception 
   {
      input = chars;
      // pos is a field so that processChar records field starts as indexes into the current array.
      for(pos = from; pos < from+length; pos++) {
         processChar(chars[pos]);
      }
      int portion = 0;
      // Indexes restart with the next array, so the unfinished span and any pending spaces are
      // buffered here, e.g. chunks "ab,cd" and "e\n" yield the fields ab and cde.
      if (fieldLength > 0) { // In the middle of field.
          portion = fieldLength;
          trailingSpaces = 0;
      }
      if (pendingSpaces > 0) {
          portion += pendingSpaces;
          trailingSpaces += pendingSpaces;
      }
      if (portion > 0) {
         fieldBuffer.append(input, fieldStart, portion);
         fieldQuoted = true;
      }
      pendingSpaces = 0;
      fieldStart = 0;
      fieldLength = 0;
   }

   public void resetState() 
   {
      state = STATE_FIELD;
      fieldStart = 0;
      clearBuffer();
   }

   // Feed \n to the parser after the file contents if missing.
   public void finish() throws Exception 
   {
      // Adds a line feed only when the input did not already end with a line break, so no extra
      // empty record is reported.
      if (state != STATE_AFTER_CR && state != STATE_AFTER_LF) {
         processChar(lineFeed);
      }
      resetState();
   }

   // PRIVATE METHODS

   private void clearBuffer() 
   {
      // The buffer is cleared only when it holds text, but the counters are always reset.
      if (fieldQuoted) {
         fieldBuffer.setLength(0);
         fieldQuoted = false;
      }
      trailingSpaces = 0;
      pendingSpaces = 0;
      fieldLength = 0;
   }

   private void setFieldStart(int curpos) 
   {
      fieldStart = curpos;
      fieldLength = 0;
   }

   private void removeTrailingSpaces() 
   {
      if (trailingSpaces > 0) {
         int l = fieldBuffer.length() - trailingSpaces;
         fieldBuffer.setLength(fieldBuffer.length() - trailingSpaces);
         // When the buffer held only spaces, it is now empty, so the flag is dropped and the span
         // alone is used.
         if (l == 0) {
            fieldQuoted = false;
         }
         trailingSpaces = 0;
      }
   }

   private void emitField() 
   {
      // The field is any buffered text (earlier chunks or doubled quotes) followed by the current
      // span.
      String s = new String(input, fieldStart, fieldLength);
      handler.onMessage(fieldQuoted? fieldBuffer.toString() + s: s);
      clearBuffer();
   }

   private void processChar(char c) throws Exception 
   {
      // A delimiter inside quotes falls through to the last branch and counts as data.
      if (c == delimiter && state != STATE_QUOTED) {
         // Trailing spaces are added back only when keepWhitespace is set; otherwise, with an
         // empty span, spaces buffered at a chunk end are stripped too.
         if (state == STATE_SPACE) {
            if (keepWhitespace) {
               fieldLength = fieldLength + pendingSpaces;
            } else {
               if (fieldLength == 0) {
                  removeTrailingSpaces();
               }
            }
         }
         emitField();
         setFieldStart(pos + 1);
         state = STATE_FIELD;

      } else if (c == quoteChar) {
         if (state == STATE_QUOTED) {
            // This may be the closing quote or the first of a doubled pair; the next character
            // decides which.
            state = STATE_QUOTE_IN_QUOTED;
         } else if (state == STATE_QUOTE_IN_QUOTED) {
            // The span plus one quote character is buffered, so "a""b" becomes a"b.
            fieldBuffer.append(input, fieldStart, fieldLength + 1);
            fieldQuoted = true;
            trailingSpaces = 0;
            setFieldStart(pos + 1);
            state = STATE_QUOTED;
         } else if (state == STATE_FIELD || state == STATE_AFTER_CR || state == STATE_AFTER_LF) {
            // A quote after text in an unquoted field is literal, e.g. a"b stays a"b.
            if (fieldLength > 0 || fieldQuoted) { // "a"b"
               fieldLength++; // Accept by default.
            } else {
               setFieldStart(pos + 1);
               state = STATE_QUOTED;
            }
         } else if (state == STATE_SPACE) {
            // A quote after spaces opens a quoted field only when trimming and nothing but spaces
            // came before; otherwise the spaces and the quote are literal.
            if (keepWhitespace || fieldLength > 0 || (fieldQuoted && trailingSpaces != fieldBuffer.length())) { // a b"
               fieldLength += pendingSpaces + 1;
               state = STATE_FIELD; // Accept by default.
            } else {
               clearBuffer();
               setFieldStart(pos + 1);
               state = STATE_QUOTED;
            }
            pendingSpaces = 0;
         }

      } else if (state != STATE_QUOTED && (c == ' ' || c == '\t')) { // whitespace outside of quotes

         // After a closing quote, the quoted text is buffered and the span restarts at this space.
         if (state == STATE_QUOTE_IN_QUOTED) {
            fieldBuffer.append(input, fieldStart, fieldLength);
            fieldQuoted = true;
            trailingSpaces = 0;
            setFieldStart(pos);
         }
         pendingSpaces++;
         state = STATE_SPACE;

      } else if (c == lineFeed || c == carriageReturn) {

         // Inside quotes a line break is field data.
         if (state != STATE_QUOTED) { // !Quote could mean a message value spanning multiple lines.
            if (state == STATE_FIELD || state == STATE_QUOTE_IN_QUOTED) {
               emitField();
            } else if (state == STATE_SPACE) {
               if (keepWhitespace) {
                  fieldLength += pendingSpaces;
               } else if (fieldLength == 0) {
                  removeTrailingSpaces();
               }
               emitField();
               pendingSpaces = 0;
            }
            // For a CR LF pair onComplete fires once, because a line feed straight after a
            // carriage return is skipped; a blank line still calls onComplete without a field.
            if (c != lineFeed || state != STATE_AFTER_CR) {
               handler.onComplete();
            }
            setFieldStart(pos + 1);
            if (c == carriageReturn) {
               state = STATE_AFTER_CR;
            }
            if (c == lineFeed) {
               state = STATE_AFTER_LF;
            }
         } else {
            fieldLength++;
         }

      } else {

         // Spaces between text are kept, e.g. a b; leading spaces are dropped by restarting the
         // span at this character unless keepWhitespace is set.
         if (state == STATE_SPACE) { // space + B
            if (fieldLength > 0 || (fieldQuoted && trailingSpaces != fieldBuffer.length())) { // a b
               fieldLength += pendingSpaces;
            } else {
               if (keepWhitespace) {
                  fieldLength += pendingSpaces;
               } else {
                  setFieldStart(pos);
                  clearBuffer();
               }
            }
            pendingSpaces = 0;
            state = STATE_FIELD; // Accept by default.

         } else if (state == STATE_AFTER_CR || state == STATE_AFTER_LF) {
            state = STATE_FIELD; // B
         } else if (state == STATE_QUOTE_IN_QUOTED) {
            // After a closing quote only a delimiter, a space, a quote or a line break may follow.
            throw new Exception("Unexpected character after the end of quoted string.");
         }
         fieldLength++;

      }

   } // processChar

} // CsvReader
