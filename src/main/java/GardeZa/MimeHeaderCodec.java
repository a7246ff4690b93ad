package GardeZa;

import java.util.Locale;
import java.util.Vector;

/**
 * This class is used for MIME-encoding header data.
 */
class MimeHeaderCodec extends ByteUtil2 {
    /**
     * Shared by all instances and filled once in the static block below; nothing else in this
     * class reads it.
     */
    private static Vector presetCharsets = new Vector();
    private String charset;
    private String fallbackCharset;
    private Vector charsetList = new Vector();
    private int mode;

    static {
        presetCharsets.addElement("");
        presetCharsets.addElement("US-ASCII");
    }

    /**
     * Constructs an instance; when <code>useLocale</code> is true, the mode follows the current locale.
     */
    public MimeHeaderCodec(boolean useLocale) {
        if (useLocale) {
            // Set mode based on the locale
            Locale locale = Locale.getDefault();

            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                setMode(1);
            } else {
                setMode(0);
            }
        }
    }

    /**
     * Constructs an instance according to the current locale.
     */
    public MimeHeaderCodec() {
        this(true);
    }

    void setMode(int mode) {
        // Any mode outside 0..1 falls back to 0, so callers cannot select an undefined charset
        // table.
        this.mode = (mode >= 0) && (mode < 2) ? mode : 0;
        // A fresh list on each call means switching mode never keeps charsets from the previous
        // one.
        charsetList = new Vector();

        switch (this.mode) {
        case 0:
            // Mode 0 leaves both charsets null; the getters turn null into "", which makes
            // encodeHeader pass an empty default charset.
            charset = null;
            fallbackCharset = null;
            charsetList.addElement("");
            charsetList.addElement("US-ASCII");

            break;

        case 1:
            // In mode 1 headers are encoded in ISO-2022-JP by default, while decode() still uses
            // the platform default because charset is "".
            fallbackCharset = "ISO-2022-JP";
            charset = "";
            charsetList.addElement("");
            charsetList.addElement("US-ASCII");
            charsetList.addElement("ISO-2022-JP");

            break;
        }
    }

    /**
     * Returns the current charset mode.
     */
    int getMode() {
        return this.mode;
    }

    String getCharsetName() {
        // A null charset is treated as empty so the combined name never contains "null".
        String name = (charset == null) ? "" : charset;

        // The fallback is appended only when it is set and differs from the primary; "A" and "B"
        // give "A/B", "B" and "B" give "B".
        if ((fallbackCharset != null) && (fallbackCharset.length() > 0) &&
                !name.equals(fallbackCharset)) {
            if (name.length() > 0) {
                name = name + "/";
            }

            name = name + fallbackCharset;
        }

        return name;
    }

    void setCharset(String name) {
        if (name == null) {
            name = "";
        }

        // Accepts the form produced by getCharsetName: "A/B" sets charset A and fallback B, while
        // a name without "/" sets both to the same value.
        int delim = name.indexOf("/");
        this.charset = (delim == -1) ? name : name.substring(0, delim);
        this.fallbackCharset = (delim == -1) ? name : name.substring(delim + 1);
    }

    String getCharset() {
        return (charset == null) ? "" : charset;
    }

    /** The charset decode reads with. */
    void setInputCharset(String name) {
        this.charset = name;
    }

    /** The charset encode writes with. */
    void setOutputCharset(String name) {
        this.fallbackCharset = name;
    }

    String getFallbackCharset() {
        return (fallbackCharset == null) ? "" : fallbackCharset;
    }

    private static String charsetFor(char ch) {
        // Any char at or above 0x80 needs UTF-8; plain ASCII returns "", meaning the char is
        // written without encoding.
        return ((ch & 0xff80) != 0) ? "UTF-8" : "";
    }

    /**
     * Encodes a string to the MIME format for a header according to the mode. The method returns a string
     * in which the length of each line does not exceed <code>lineLength</code>.
     *
     * @param  label  The text placed before the encoded value.
     * @param  textValue  The value to be encoded.
     * @param  lineLength  The maximum line length.
     */
    String encodeHeader(String label, String textValue, int lineLength) {
        // The fallback charset, not the primary one, becomes the default for encoding; null maps
        // to "", which lets the encoder choose per character.
        return encodeHeaderWith(label, textValue, lineLength,
            (fallbackCharset == null) ? "" : fallbackCharset);
    }

    /**
     * @param  out  ByteBuilder
     * @param  tok  The token to be written.
     * @param curColumnWithPrefix The column number for the line where the next token is to be written.
     * @param  maxLen  The column after which the line is folded.
     *
     * @return The column number for the line where the next token is to be written.
     */
    private static int writeFolded(ByteBuilder out, byte[] tok, int curColumnWithPrefix, int maxLen) {
        // The token is appended first and then moved to a new line if it pushed the column past
        // maxLen.
        out.append(tok);
        curColumnWithPrefix += tok.length;

        if (curColumnWithPrefix > maxLen) {
            // Fold the line at the last blank.
            int lineStart = Math.max(out.lastIndexOf(WORD_GAP),
                    out.lastIndexOf(ALT_WORD_GAP));

            // If only blanks lie between the gap and an earlier CR or LF, the line has just been
            // broken, and breaking again would leave an empty line, so the column is returned
            // unchanged.
            for (int xe = lineStart - 1; xe > 0; xe--) {
                byte ch = out.byteAt(xe);

                if ((ch == 10) || (ch == 13)) {
                    return curColumnWithPrefix;
                }

                if ((ch != 9) && (ch != 32)) {
                    break;
                }
            }

            byte[] suf = out.copyFrom(lineStart);
            // Everything from the gap onward moves after LINE_BREAK; the new column is just the
            // length of that moved text.
            out.removeFrom(lineStart).append(LINE_BREAK).append(suf);

            return suf.length;
        }

        return curColumnWithPrefix;
    }

    private static void writeWords(ByteBuilder mo, String word, String charset,
        String previousCharset, int maxLen) {
        int prefixLen = 0;

        // Find the last line break.
        int line_feed = mo.lastIndexOf(LINE_BREAK);

        if (line_feed != -1) {
            // found
            prefixLen = line_feed + 2;
        }

        // Cannot be reached after the +2 above; a zero prefix leaves the whole buffer counted as
        // one line.
        if (prefixLen == 1) {
            // Prefix is invalid
            prefixLen = 0;
        }

        int curColumnWithPrefix = mo.length() - prefixLen;

        // Unencoded text is emitted word by word so that writeFolded can fold at each space or
        // tab.
        if (charset.equals("") || charset.equals("US-ASCII")) {
            StringBuffer sb = new StringBuffer();

            // charset not specified or recognized (just append)
            for (int xe = 0; xe < word.length(); xe++) {
                char ch = word.charAt(xe);

                if ((ch == ' ') || (ch == '\t') || (ch == '\r') ||
                        (ch == '\n')) {
                    // Place a string stored in the buffer on mime_encoded_output.
                    curColumnWithPrefix = writeFolded(mo, toAsciiBytes(sb.toString()),
                            curColumnWithPrefix, maxLen);

                    // The blank starts the next token, so a fold places the break before it.
                    sb = new StringBuffer(ch + "");
                } else {
                    sb.append(ch);
                }
            }

            curColumnWithPrefix = writeFolded(mo, toAsciiBytes(sb.toString()),
                    curColumnWithPrefix, maxLen);
        } else {
            // Output the text as B-encoded words in the given charset.
            ByteBuilder appender = new ByteBuilder();
            CodecStream bc = new CodecStream(null, new Object());
            bc.setEncoding(1);
            bc.setLineWrapping(false);

            int xe = 0;

            // A leading blank with no preceding encoded word is written raw. Otherwise the word
            // gap is kept, because blanks between adjacent encoded words are dropped on decoding.
            if (previousCharset.equals("")) {
                // Throws if word is empty; only non-empty words are expected here.
                char ch = word.charAt(xe);

                if ((ch == ' ') || (ch == '\t')) {
                    xe++;
                    curColumnWithPrefix = writeFolded(mo,
                            new byte[] {
                                (byte) ch
                            }, curColumnWithPrefix, maxLen);
                }
            } else {
                appender.set(WORD_GAP);
            }

            byte[] prefix = toAsciiBytes("=?" + charset + "?B?");
            byte[] suffix = toAsciiBytes("?=");
            // The room left for base64 text is the line length minus the "=?cs?B?" and "?="
            // wrappers and 4 more columns.
            int maxColumns = maxLen - 4 - (prefix.length + suffix.length);
            // Base64 turns 3 bytes into 4 chars, so this scales the column count down to a byte
            // count, e.g. 60 columns give 45.
            maxColumns = (maxColumns * 3) / 4;

            while (xe < word.length()) {
                try {
                    int nColumns = maxColumns - curColumnWithPrefix;

                    // If fewer than 16 columns remain, measure from the last blank instead, since
                    // writeFolded will move this token to a new line there.
                    if (nColumns < 16) {
                        // Count the columns from the last blank instead.
                        int coelsce = Math.max(mo.lastIndexOf(WORD_GAP),
                                mo.lastIndexOf(ALT_WORD_GAP));

                        nColumns = maxColumns -
                            (mo.length() -
                            coelsce);
                    }

                    if (nColumns < 16) {
                        // The last resort is nearly a full line, so each chunk always makes
                        // progress.
                        nColumns = maxColumns - 1;
                    }

                    // The column budget goes through 3/4 again and is halved to allow for
                    // multibyte chars, e.g. 40 columns give 15 chars. Backing off 2 at an inner
                    // cut leaves extra margin.
                    int endIndex = xe + ((nColumns * 3) / 4) / 2;

                    if (endIndex > word.length()) {
                        endIndex = word.length();
                    } else {
                        endIndex = endIndex - 2;
                    }

                    if ((endIndex > xe + 1) && (endIndex < word.length()) &&
                            Character.isHighSurrogate(word.charAt(endIndex - 1))) {
                        endIndex--;
                    }

                    // bc reuses one encoder for every chunk; line wrapping is off so the base64
                    // stays on one line inside the encoded word.
                    bc.setInput(toBytes(word.substring(xe, endIndex),
                            charset));
                    bc.encode();

                    byte[] b64 = bc.getEncoded();
                    appender.appendRange(prefix, 0, prefix.length);
                    appender.appendRange(b64, 0, b64.length);
                    appender.appendRange(suffix, 0, suffix.length);

                    // Chunks after the first are split with a line break, so each encoded word
                    // fits on its own line.
                    if (endIndex < word.length()) {
                        appender.appendRange(LINE_BREAK, 0, LINE_BREAK.length);
                    }

                    // Folding uses maxColumns instead of maxLen, so an encoded chunk triggers a
                    // fold earlier than raw text does.
                    curColumnWithPrefix = writeFolded(mo,
                            appender.toByteArray(), curColumnWithPrefix,
                            maxColumns);
                    xe = endIndex;
                    // Later chunks start with a word gap, so consecutive encoded words stay
                    // separated by whitespace.
                    appender.set(WORD_GAP);
                } catch (Exception exception) {
                    break;
                }
            }
        }
    }

    /**
     * Encodes a string to the MIME format for a header. The method returns a string in which the length of
     * each line does not exceed <code>lineLength</code>.
     *
     * @param prefix <code>String</code>
     * @param headerStr <code>String</code>
     * @param lineLength <code>int</code>
     * @param defaultCharset <code>String</code>
     *
     * @return String
     */
    public static String encodeHeaderWith(String prefix, String headerStr, int lineLength,
        String defaultCharset) {
        ByteBuilder encoded = new ByteBuilder(); // buffer for mime-encoded_data
        encoded.appendText(prefix);

        String temp = ""; // temporary buffer
        String word = "";
        String cName = "";
        String curCharset = "";
        String previousCharset = "";

        for (int xe = 0; xe < headerStr.length(); xe++) {
            char current = headerStr.charAt(xe);

            // CR and LF in the value become spaces; the encoder inserts its own line breaks.
            if ((current == '\r') || (current == '\n')) {
                current = ' ';
            }

            if ((current == ' ') || (current == '\t')) {
                // current = [SPC | TAB] ---------

                temp = temp + word; // Add preceding words.  
                // Each word keeps its leading blank, so blanks travel with the word that follows
                // them.
                word = current + ""; // Set a new word.
                cName = ""; // Charset that can express the current word.
            } else {
                // !(current = [SPC | TAB])

                if (current == '"') {

                    // A quote escaped with a backslash stays inside the current word and does not
                    // end the segment.
                    if (word.toString().endsWith("\\")) {
                        word = word + current;
                        continue;
                    }

                    // If the double quotation is not escaped:
                    String valueToEncode = temp + word;

                    // Encode earlier parts if there are any.
                    if (valueToEncode.length() > 0) {
                        // Text before an unescaped quote is flushed in the current charset, then
                        // the quote is written raw and the charset state is reset to plain.
                        writeWords(encoded,
                            valueToEncode.toString(), curCharset,
                            previousCharset, lineLength);
                    }

                    temp = "";

                    // Pass the double quotation as an unencoded string.
                    writeWords(encoded, "\"", "", curCharset, lineLength);
                    previousCharset = "";
                    curCharset = "";
                    cName = "";
                    word = "";
                } else {
                    // !(current = [SPC | TAB | "])
                   
                    String pendingCharset = charsetFor(current);

                    // Charset switches are checked only at the first char that differs from the
                    // current word's charset; words that share a charset build up in temp.
                    if (!pendingCharset.equals(cName)) {
                        // !(pendingCharset = cName): charset of the current word differs from the one of
                        // the preceding word (thus switch the word determiner).
                        if (pendingCharset.equals(curCharset)) {
                            // Use the specified charset.
                            cName = pendingCharset;
                        } else {
                            // With a default charset set, the first char needing a different
                            // charset moves the whole rest into that default and never back,
                            // because curCharset then equals the default.
                            if (!curCharset.equals(defaultCharset) &&
                                    (defaultCharset.length() > 0)) {
                                // A different charset is specified after the other one is selected.
                                if (temp.length() > 0) {
                                    writeWords(encoded,
                                        temp.toString(), curCharset,
                                        previousCharset, lineLength);
                                }

                                temp = "";
                                previousCharset = curCharset;
                                curCharset = defaultCharset;
                                cName = defaultCharset;
                            } else if (!pendingCharset.equals("") &&
                                    (defaultCharset.length() == 0)) {
                                // A charset other than US-ASCII is specified.
                                if (temp.length() > 0) {
                                    writeWords(encoded,
                                        temp.toString(), curCharset,
                                        previousCharset, lineLength);
                                }

                                temp = "";
                                previousCharset = curCharset;
                                curCharset = pendingCharset;
                                cName = pendingCharset;
                            }
                        }
                    }

                    word = word + current;
                }
            }
        }

        // The final flush always runs, so a trailing word or blank is never lost; an empty
        // headerStr still returns just the prefix.
        writeWords(encoded, (temp + word).toString(), curCharset,
            previousCharset, lineLength);

        return fromAsciiBytes(encoded.toByteArray());
    }

    /**
     * Decodes data in the MIME format used for a header. If the data does not comply with the MIME format,
     * the method returns the binary data written into the header as they are.
     */
    String decodeHeader(String textValue) {
        return decodeText(textValue);
    }

    /**
     * Decodes data in the MIME format used for a header. If the data does not comply with the MIME format,
     * the method returns the binary data written into the header as they are.
     */
    public static String decodeText(String dest) {
        String sb = "";
        int selectStart = 0;

        // Decode MIME format.
        CodecStream bc = new CodecStream(null, new Object());

        while (true) {
            // Search for an encoded region.
            int encStart = dest.indexOf("=?", selectStart);

            if (encStart == -1) {
                // No more encoded region was found.
                break;
            }

            encStart = encStart + 2; // Skip `=?'.

            int tokenStart = encStart; // The place where search of a charset starts.

            // Stops as soon as no "?=" follows, keeping everything from selectStart onward as
            // plain text.
            if (dest.indexOf("?=", encStart) == -1) {
                // The encoded region is not closed.
                break;
            }

            // Obtain the part that is not encoded.
            String decQuote = dest.substring(selectStart, // Copy from the right part where the other encoded region ends.
                    tokenStart - 2); // -2: Ignore `=?,' which marks the beginning of the encoded data.

            // Add the unencoded part; after a decoded word, a part that is only whitespace is dropped.
            sb = sb + ((sb.length() > 0 && decQuote.trim().length() == 0) ? "" : decQuote);

            // Search for the end of the first part of the encoded text (= charset name part).
            int tempStart = dest.indexOf("?", tokenStart); // "?" marks the end of the first part.

            if (tempStart == -1) {
                break;
            }

            // Charset name part
            String cname = dest.substring(tokenStart, tempStart);

            // Start the second part of the encoded text (= encoding format part).
            tempStart = tempStart + 1; // +1: Ignore `?'.

            // The end of the second part of the encoded text (= encoding format part).
            int encdTokEnd = dest.indexOf("?", tempStart); // "?" marks the 2nd part of the encoded text.

            if (encdTokEnd == -1) {
                break;
            }

            // Encoding format part
            String encfmt = dest.substring(tempStart, encdTokEnd);

            // Start the third part of the encoded text (= encoded text).
            tempStart = encdTokEnd + 1; // +1: Ignore `?'.

            int encEnd = dest.indexOf("?=", tempStart);

            if (encEnd == -1) {
                // Keep the rest, starting at `=?', as it is.
                selectStart = tokenStart - 2;

                break;
            }

            // Real encoded text
            String encdTok = dest.substring(tempStart, encEnd);

            try {
                // Set up the decoding process.
                int enctyp = 2; // Quoted-printable here

                if (encfmt.equalsIgnoreCase("b")) {
                    // Base64
                    enctyp = 1;
                }

                if (enctyp == 2) {
                    // If Quoted-Printable, convert underscores into spaces.
                    encdTok = encdTok.replace('_', ' ');
                }

                bc.setEncodedInput(toAsciiBytes(encdTok));
                bc.setEncoding(enctyp);
                // A failure here or in fromBytes skips only this encoded word; the loop still
                // moves past it.
                bc.decode(1);

                // read decoded data from the stream.
                String decBuf = fromBytes(bc.getDecoded(), cname);

                sb = sb + decBuf;
            } catch (Exception exception) {
            }

            // Prepare the next word.
            selectStart = encEnd + 2; // 2: Ignore "?=".

            // Skip a single space after the encoded word when another encoded word follows it.
            if (dest.indexOf(" =?", // SPC
                        selectStart) == selectStart) {
                selectStart++;
            }
        }

        // Read the rest of the word.
        String decQuote = dest.substring(selectStart);
        sb = sb + decQuote;

        // Decode encoded data written in the Japanese format.
        String buf = sb.toString();
        String encdTok = "";
        int encStart = 0;
        int encEnd = 0;
        int tempStart = 0;

        while (true) {
            // Finds JIS runs that start with ESC $ @ or ESC $ B and end with ESC ( B or ESC ( J;
            // each run is decoded as ISO-2022-JP.
            tempStart = buf.indexOf("\033" + "$@", encEnd); // Escape sequence

            if (tempStart == -1) {
                // Alternatively, find the Escape sequence.
                tempStart = buf.indexOf("\033" + "$B", // ESC + "$" + "B"
                        encEnd); // Escape sequence
            }

            if (tempStart == -1) {
                break;
            }

            encStart = tempStart;
            encdTok = encdTok + buf.substring(encEnd, encStart);

            encEnd = buf.indexOf("\033" + "(B", // ESC + "(" + "B"
                    encStart);

            if (encEnd == -1) {
                // Alternatively, find the Escape sequence.
                encEnd = buf.indexOf("\033" + "(J", // ESC + "(" + "J"
                        encStart); // Escape sequence
            }

            if (encEnd == -1) {
                encEnd = encStart;
                break;
            }

            // +3 covers the 3-byte escape that closes the run.
            encEnd = encEnd + 3;

            // Decode the ISO-2022-JP part of buf.
            try {
                // The plain text before this run was added above; the decoded run follows it,
                // and the tail after the last run is added after the loop.
                encdTok = encdTok + fromBytes(toAsciiBytes(buf.substring(encStart, encEnd)), "ISO-2022-JP");
            } catch (Exception exception3) {
            }
        }

        if ((encEnd < 0) || (encEnd >= buf.length())) {
        } else {
            // Without a complete run encEnd stays 0, so the whole buffer is appended unchanged.
            encdTok = encdTok + buf.substring(encEnd);
        }

        // The result is trimmed, so leading and trailing whitespace is always lost.
        return encdTok.trim();
    }

    /**
     * Converts the contents of siba into string data according to the mode.
     *
     * @param  siba  Contents to be converted into string data.
     */
    String decode(byte[] siba) {
        // Decoding uses the primary charset and encoding uses the fallback, so the two can differ.
        return ((charset != null) && (charset.length() > 0))
        ? fromBytes(siba, charset) : fromDefaultBytes(siba);
    }

    /**
     * Converts length bytes of siba from offset on, as decode does.
     */
    String decodeRange(byte[] siba, int offset, int length) {
        return decode(java.util.Arrays.copyOfRange(siba, offset, offset + length));
    }

    /**
     * Encodes string data to fit the mode.
     *
     * @param  s  String data to be encoded.
     */
    byte[] encode(String s) throws CodedException2 {
        return ((fallbackCharset != null) && (fallbackCharset.length() > 0))
        ? toBytes(s, fallbackCharset) : toDefaultBytes(s);
    }
}
