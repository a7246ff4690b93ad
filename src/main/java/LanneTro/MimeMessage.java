/*
 * Parses and builds multipart MIME messages through numbered actions. Action 1 reads a file whose
 * path is held in the root part's data, 2 reads the root part's bytes and 6 reads an external
 * stream. Actions 3, 4 and 7 write to a file, to the root part's data or to an external stream,
 * and 5 clears the parts. Parsing only records each part's headers, offset and length; loadPart
 * later decodes one body by reopening the source chosen by the last action. Writing frames each
 * part with the root boundary and encodes it through the shared Pipeline, reporting headers and
 * progress to an optional listener.
 */
package LanneTro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * A set of MIME parts.
 */
public class MimeMessage extends MimeBase2 {

    /**
     * Shared by every message to generate boundary suffixes when the root part has none.
     */
    private static Random random = new Random();
    /**
     * Reused by loadPart and writePartData. Each call sets input and output, then clears both in
     * its finally block, so the two calls share this state and cannot overlap on one message.
     */
    private Pipeline pipeline = null;
    /**
     * Non-zero while performAction runs; it is checked under syncObject so a second action is
     * rejected.
     */
    private int currentAction = 0;
    /**
     * Recorded when an action ends, even on failure. loadPart uses it to pick the source to
     * reopen: 1 for a file path, 2 for bytes, 6 for the external stream.
     */
    private int lastAction = 0;
    private String boundary = "boundary";
    private int maxParts = 100;
    private boolean dontQuoteBoundary = false;
    private boolean includeHeaders = false;
    private boolean allowBlankLine = false;
    /**
     * Header text waiting for applyHeaders. It holds the root content type set by a parse action,
     * a header block read from the stream, or a part's header block. An empty value makes
     * parseMessage read the root headers from the stream.
     */
    private byte[] boundaryBytes = EMPTY_BYTES;
    /**
     * Copy of the root part's data taken at the start of a parse. It holds the path bytes or
     * message bytes that loadPart reopens.
     */
    private byte[] dataBytes = EMPTY_BYTES;
    /**
     * Progress accounting for writeMessage. totalSize is one plus the sum of the part sizes, and
     * bytesWritten is the share of the 0-100 range already given to earlier parts.
     */
    private long totalSize = 0;
    private int bytesWritten = 0;
    private boolean dontFoldHeaders = false;
    private boolean ignoreInvalidQp = false;
    private boolean writePreamble = true;
    private String tempFilePath = "";
    /**
     * Parsed or added parts, in order. Its size is the index a part gets while it is being parsed,
     * and parsing stops once it reaches maxParts.
     */
    private Vector parts = new Vector();
    private MimePart rootPart = null;
    private InputStream externalInput = null;
    private OutputStream externalOutput = null;
    private MimeListener2 listener = null;
    private boolean requireVersionHeader = false;
    private boolean autoJapaneseCharset = false;
    private boolean allowMissingBoundary = false;
    private boolean sanitizeFilename = false;
    private String alternateCharsetNames = "";

    /**
     * Constructs a new message.
     */
    public MimeMessage(Object listener, Object source) {
        super(source);
        // The listener is accepted as Object and kept only if it implements MimeListener2;
        // otherwise reports are dropped.
        if (listener instanceof MimeListener2) {
            this.listener = (MimeListener2) listener;
        }
        // reset runs after the listener is stored and creates the root part.
        reset();
    }

    /**
     * Restores every field to its declared default and builds a new Pipeline and root part. The
     * listener and alternateCharsetNames are left unchanged.
     */
    private void reset() {
        pipeline = new Pipeline(null, new Object());
        currentAction = 0;
        lastAction = 0;
        boundary = "boundary";
        maxParts = 100;
        dontQuoteBoundary = false;
        includeHeaders = false;
        allowBlankLine = false;
        boundaryBytes = EMPTY_BYTES;
        dataBytes = EMPTY_BYTES;
        totalSize = 0;
        bytesWritten = 0;
        dontFoldHeaders = false;
        ignoreInvalidQp = false;
        writePreamble = true;
        tempFilePath = "";
        parts = new Vector();
        externalInput = null;
        externalOutput = null;
        requireVersionHeader = false;
        autoJapaneseCharset = false;
        allowMissingBoundary = false;
        sanitizeFilename = false;

        rootPart = createRootPart();
    }

    /**
     * Sets the flag that indicates if headers are left unfolded. By default they are folded.
     *
     * @param value The new value.
     */
    public void setDontFoldHeaders(boolean value) {
        dontFoldHeaders = value;
    }

    /**
     * Gets the flag that indicates if headers are left unfolded.
     *
     * @return The value.
     */
    public boolean isDontFoldHeaders() {
        return dontFoldHeaders;
    }

    /**
     * Automatically reencode content using japanese character sets.
     */
    public boolean isAutoJapaneseCharset() {
        return autoJapaneseCharset;
    }

    /**
     * Sets a value to automatically reencode content using japanese character sets.
     */
    public void setAutoJapaneseCharset(boolean value) {
        autoJapaneseCharset = value;
    }

    /**
     * Allow content to contain no MIME-boundary string.
     */
    public boolean isAllowMissingBoundary() {
        return allowMissingBoundary;
    }

    /**
     * Sets a value to allow content to contain no MIME-boundary string.
     */
    public void setAllowMissingBoundary(boolean value) {
        allowMissingBoundary = value;
    }

    /**
     * Allow auto-sanitization of filenames.
     */
    public boolean isSanitizeFilename() {
        return sanitizeFilename;
    }

    /**
     * Sets a value to allow auto-sanitization of filenames.
     */
    public void setSanitizeFilename(boolean value) {
        sanitizeFilename = value;
    }

    /**
     * Handles special properties for this class.
     *
     * @param property The property to access.
     * @return If value-less, the current value.
     */
    @Override
    protected String getConfigProperty(ConfigEntry4 property) throws PgpException {
        // Each recognized key acts as a getter when valueless, returning the current value as
        // text, and otherwise as a setter that returns an empty string. FoldHeaders is stored
        // inverted in dontFoldHeaders, and unmatched keys go to the base class.
        if (property.matchesKey("TempFilePath")) {
            if (property.isValueless()) {
                return getTempFilePath();
            }
            setTempFilePath(property.getValue());
        } else if (property.matchesKey("MaxParts")) {
            if (property.isValueless()) {
                return "" + getMaxParts();
            }
            setMaxParts(property.asInt());
        } else if (property.matchesKey("IncludeHeaders")) {
            if (property.isValueless()) {
                return "" + includeHeaders;
            }
            includeHeaders = property.asBoolean();
        } else if (property.matchesKey("RequireVersionHeader")) {
            if (property.isValueless()) {
                return "" + requireVersionHeader;
            }
            requireVersionHeader = property.asBoolean();
        } else if (property.matchesKey("DontFoldHeaders")) {
            if (property.isValueless()) {
                return "" + isDontFoldHeaders();
            }
            setDontFoldHeaders(property.asBoolean());
        } else if (property.matchesKey("FoldHeaders")) {
            if (property.isValueless()) {
                return "" + !isDontFoldHeaders();
            }
            setDontFoldHeaders(!property.asBoolean());
        } else if (property.matchesKey("DontQuoteBoundary")) {
            if (property.isValueless()) {
                return "" + isDontQuoteBoundary();
            }
            setDontQuoteBoundary(property.asBoolean());
        } else if (property.matchesKey("AllowBlankLineBeforeHeaders")) {
            if (property.isValueless()) {
                return "" + isAllowBlankLine();
            }
            setAllowBlankLine(property.asBoolean());
        } else if (property.matchesKey("IgnoreInvalidQPEncoding")) {
            if (property.isValueless()) {
                return "" + ignoreInvalidQp;
            }
            ignoreInvalidQp = property.asBoolean();
        } else if (property.matchesKey("AutoJapaneseCharset")) {
            if (property.isValueless()) {
                return "" + isAutoJapaneseCharset();
            }
            setAutoJapaneseCharset(property.asBoolean());
        } else if (property.matchesKey("AllowMissingBoundary")) {
            if (property.isValueless()) {
                return "" + isAllowMissingBoundary();
            }
            setAllowMissingBoundary(property.asBoolean());
        } else if (property.matchesKey("SanitizeFilename")) {
            if (property.isValueless()) {
                return "" + isSanitizeFilename();
            }
            setSanitizeFilename(property.asBoolean());
        } else if (property.matchesKey("AlternateCharsetNames")) {
            if (property.isValueless()) {
                return alternateCharsetNames;
            }
            alternateCharsetNames = property.getValueText();
        } else if (property.matchesKey("BodyOffset") && property.isValueless()) {
            return rootPart != null ? "" + rootPart.bodyOffset : "";
        } else {
            return super.getConfigProperty(property);
        }
        return "";
    }

    /**
     * Sets the maximum number of {@link MimePart} instances to load when parsing message. -1 means unlimited.
     *
     * @param value The value.
     */
    public void setMaxParts(int value) {
        // Shrinking below the current count drops the trailing parts; for example, with 5 parts a
        // value of 3 keeps parts 0 to 2. A value of -1 keeps all parts.
        maxParts = value;
        if ((parts.size() > value) && (value != -1)) {
            parts.setSize(value);
        }
    }

    /**
     * Gets the maximum number of {@link MimePart} instances to load when parsing message. -1 means unlimited.
     *
     * @return The value.
     */
    public int getMaxParts() {
        return maxParts;
    }

    /**
     * Removes the parts.
     */
    public void clearParts() {
        // A new root part replaces the old one, so the old root's data, headers and boundary are
        // lost. performAction saves rootPart.data beforehand and puts it back afterward.
        parts.clear();
        rootPart = createRootPart();
    }

    /**
     * Sets the path to temporary files used when loading parts.
     *
     * @param path The path.
     */
    public void setTempFilePath(String path) {
        // Normalized once here; loadPart passes the result to TempFiles.create.
        tempFilePath = TextUtil.normalizePath(path);
    }

    /**
     * Gets the path to temporary files used when loading parts.
     *
     * @return The path.
     */
    public String getTempFilePath() {
        return tempFilePath;
    }

    /**
     * Gets the MIME-boundary for this message
     *
     * @return The boundary.
     */
    public String getBoundary() {
        // The boundary lives on the root part. The field named boundary only serves as the prefix
        // for generated values in formatHeaders.
        return rootPart.getBoundary();
    }

    /**
     * Sets the MIME-boundary for this message.
     *
     * @param value The boundary.
     */
    public void setBoundary(String value) throws PgpException {
        rootPart.setBoundary(value);
    }

    /**
     * Gets the content-type of this root part.
     *
     * @return The content-type.
     */
    public String getContentType() {
        return rootPart.getContentTypeValue();
    }

    /**
     * Gets the flag that indicates if double-quotes will be added around the boundary value.
     *
     * @return The value of the flag.
     */
    public boolean isDontQuoteBoundary() {
        return dontQuoteBoundary;
    }

    /**
     * Sets the flag that indicates if double-quotes should be added around the boundary value.
     *
     * @param dontQuoteBoundary The value of the flag.
     */
    public void setDontQuoteBoundary(boolean dontQuoteBoundary) {
        this.dontQuoteBoundary = dontQuoteBoundary;
    }

    /**
     * Gets the flag that indicates if a blank line is allowed before any {@link MimePart} headers.
     *
     * @return The value of the flag.
     */
    public boolean isAllowBlankLine() {
        return allowBlankLine;
    }

    /**
     * Sets the flag that indicates if a blank line is allowed before any {@link MimePart} headers.
     *
     * @param allowBlankLine The value of the flag.
     */
    public void setAllowBlankLine(boolean allowBlankLine) {
        this.allowBlankLine = allowBlankLine;
    }

    /**
     * Gets the parts comprising this message.
     *
     * @return A vector containing the parts.
     */
    public Vector getParts() {
        // Returns the live vector, so changes made by callers alter this message's parts.
        return parts;
    }

    /**
     * Access a {@link MimePart} instance for this message.
     *
     * @param i The part number where 0 is the first.
     */
    public MimePart getPart(int i) throws PgpException {
        if ((i >= 0) && (i < parts.size())) {
            return (MimePart) parts.get(i);
        }
        throw new PgpException(202, "MIMEPart index was outside the bounds of the array.");
    }

    /**
     * Decodes one parsed part's body. It reopens the source of the last parse action, limits
     * reading to the part's bodyOffset and bodyLength, decodes by the part's encoding, and stores
     * the result in a temporary file or in part.data. It relies on lastAction being 1, 2 or 6,
     * since no other case opens a stream.
     */
    public void loadPart(MimePart part, boolean toFile) throws PgpException {
        InputStream in = null;
        boolean closeIn = true;
        int savePosition = 0;
        try {
            switch (lastAction) {
                case 1:
                    try {
                        String inPath;
                        // dataBytes holds the path bytes from action 1, so they are decoded with
                        // the same charset rule that performAction used.
                        if (options.getPrimaryCharset().length() > 0) {
                            inPath = ByteUtil.decode(dataBytes, options.getPrimaryCharset());
                        } else {
                            inPath = TextUtil.toText(dataBytes);
                        }
                        in = new BufferedInputStream(new FileInputStream(inPath));
                    } catch (IOException ex) {
                        throw new PgpException(303, "Could not open file \"" + TextUtil.toText(rootPart.data) + "\".");
                    }
                    break;
                case 2:
                    in = new ByteArrayInputStream(dataBytes);
                    break;
                case 6:
                    in = externalInput;
                    // The caller's stream has to end up where it started. Its position is
                    // remembered first: as a mark whose read limit covers everything available, or
                    // else as the available count.
                    try {
                        if (in.markSupported()) {
                            in.mark(in.available() + 1);
                        } else {
                            savePosition = in.available();
                        }
                    } catch (IOException ex) {
                        // Guess we can't remember the bookmark, but it won't hurt.
                    }
                    // closeIn is passed as false for the external stream, matching the finally
                    // block, which also skips closing it.
                    closeIn = false;
                    break;
            }
            // Only the bytes from part.bodyOffset, for part.bodyLength bytes, reach the decoder;
            // both values were recorded by parseMessage.
            pipeline.input = new RangeInputStream(in, part.bodyOffset, part.bodyLength, closeIn);
            File outFile = null;
            if (toFile) {
                try {
                    outFile = TempFiles.create(tempFilePath);
                    pipeline.output = new BufferedOutputStream(new FileOutputStream(outFile));
                } catch (IOException ex) {
                    throw new PgpException(306, "Could not create temporary file.");
                }
            } else {
                pipeline.output = new ByteArrayOutputStream();
            }
            try {
                // Encoding 1 goes through decodeQuotedPrintable, honoring IgnoreInvalidQPEncoding,
                // and 2 goes through decodeBase64. Encoding 5 passes the data through and then
                // flushes pending output, and any other value copies raw bytes in 64 KiB chunks.
                switch (part.getEncoding()) {
                    case 1:
                        pipeline.decodeQuotedPrintable(ignoreInvalidQp);
                        break;
                    case 2:
                        pipeline.decodeBase64();
                        break;
                    case 5:
                        pipeline.passThrough();
                        pipeline.flushPending();
                        break;
                    default:
                        int n;
                        byte[] buffer = new byte[64*1024];
                        while ((n = pipeline.input.read(buffer)) > 0) {
                            pipeline.output.write(buffer, 0, n);
                        }
                        break;
                }
            } catch (IOException ex) {
                throw new PgpException(304, "Could not write to file.");
            }
            // A file result is referenced by its absolute path; a memory result replaces
            // part.data.
            if (toFile) {
                part.setFilePath(outFile.getAbsolutePath());
            } else {
                part.data = ((ByteArrayOutputStream) pipeline.output).toByteArray();
            }
        } finally {
            // The external stream of action 6 is not closed here, because it belongs to the
            // caller.
            if ((pipeline.input != null) && (6 != lastAction)) {
                try {
                    pipeline.input.close();
                } catch (IOException ex) {
                }
            }
            if (pipeline.output != null) {
                try {
                    pipeline.output.close();
                } catch (IOException ex) {
                }
            }
            // Puts the caller's stream back where it was before this load, so a later loadPart can
            // read another range from it.
            if ((6 == lastAction) && (externalInput != null)) {
                try {
                    if (externalInput.markSupported()) {
                        externalInput.reset();
                    } else {
                        externalInput.skip(externalInput.available() - savePosition);
                    }
                } catch (IOException ex) {
                }
            }
            // Clearing both ends leaves the pipeline ready for the next load or write.
            pipeline.input = null;
            pipeline.output = null;
        }
    }

    public int getPartSize(int i) {
        return getPart(i).getSize();
    }

    /**
     * Records the root headers and then each part's headers, bodyOffset and bodyLength, without
     * decoding any body. Positions come from BoundaryInputStream2, which reads through a
     * ProgressStream reporting 0 to 100. When marks are supported, the stream is returned to its
     * start at the end.
     */
    void parseMessage(InputStream stream, long totalSize) throws PgpException {
        ProgressStream progressStream = new ProgressStream(stream, totalSize, 0, 100, this, syncObject);

        BoundaryInputStream2 boundary = new BoundaryInputStream2(progressStream, DOUBLE_CRLF_BYTES);

        // The mark's read limit covers all available bytes, so reset still works after the whole
        // message has been read.
        if (stream.markSupported()) {
            try {
                stream.mark(stream.available() + 1);
            } catch (IOException ex) {
                throw new PgpException(ex);
            }
        }

        // With no preset content type, the root header block is read up to the first blank line,
        // and a CRLF is appended before it is parsed as headers.
        if (boundaryBytes.length == 0) {
            ByteArrayBuilder buffer = new ByteArrayBuilder();
            buffer.write(boundary.readBytes());
            buffer.append(CRLF_BYTES);
            boundaryBytes = buffer.toByteArray();
        }

        applyHeaders(this.rootPart);

        // The first MIME-Version header is compared after removing parenthesized comments and
        // trimming, so "1.0 (generated)" passes. A missing header leaves the text empty and fails
        // with 281.
        if (requireVersionHeader) {
            Vector headers = this.rootPart.getHeaders();
            String lineToFind = "";
            for (int i = 0; i < headers.size(); i++) {
                QualifiedName2 nextLine = (QualifiedName2) headers.elementAt(i);
                if (nextLine.isNameEqual("MIME-Version")) {
                    lineToFind = PatternMatcher.replace(nextLine.getText(), "(\\([^\\)]*\\))", "").trim();
                    break;
                }
            }

            if (!lineToFind.equals("1.0")) {
                throw new PgpException(281, "Unknown MIME Version.");
            }
        }

        // all message -> rootPart
        this.rootPart.bodyOffset = boundary.getPosition();

        // With a boundary, the root body is the preamble before the first delimiter. Its length is
        // the distance read minus the boundary and its two leading dashes; boundary "abc"
        // subtracts 5.
        if (getBoundary().length() != 0) {
            boundary.setCheckTerminator(true);
            boundary.setDelimiter(TextUtil.toAsciiBytes("--" + getBoundary()));
            boundary.readString(this.options);
            this.rootPart.bodyLength = boundary.getPosition() - this.rootPart.bodyOffset - (getBoundary().length() + 2);

            String terminator = "--" + getBoundary();
            // delimLength adds two bytes to the delimiter, giving 7 for "--abc". A part starting
            // at offset 100 whose delimiter read ends at position 120 therefore gets bodyLength
            // 13.
            int delimLength = terminator.length() + 2;
            // The loop ends when maxParts is reached (never with -1), at the closing delimiter, or
            // at a missing delimiter when that is allowed.
            while ((this.maxParts == -1) || (this.parts.size() < this.maxParts)) {
                boundary.setCheckTerminator(false);

                // Each part's header block runs to the next blank line.
                boundary.setDelimiter(DOUBLE_CRLF_BYTES);
                byte[] bytes = boundary.readBytes();

                //
                // Tolerate a blank line between the boundary and the part headers.
                //
                if ((bytes.length == 0) && (isAllowBlankLine())) {
                    bytes = boundary.readBytes();

                    // Put the leading line break back unless the block ends the message or already starts with one
                    boolean doIgnore = (bytes.length > 0 && !ByteArrayBuilder.startsWith(bytes, TextUtil.toAsciiBytes("--")) && !ByteArrayBuilder.startsWith(bytes, CRLF_BYTES));
                    if (doIgnore) {
                        ByteArrayBuilder bb = new ByteArrayBuilder(CRLF_BYTES);
                        bb.append(bytes);
                        bytes = bb.toByteArray();
                    }
                }

                // Text right after a delimiter that starts with "--" marks the closing delimiter,
                // so parsing ends.
                if (ByteArrayBuilder.startsWith(bytes, TextUtil.toAsciiBytes("--"))) {
                    break;
                }

                MimePart part = createPart();

                // A normal block starts with the line break left after the delimiter. That break
                // is dropped and a CRLF appended, so applyHeaders sees complete lines. A block
                // without the leading CRLF gives the part no headers.
                if (ByteArrayBuilder.startsWith(bytes, CRLF_BYTES)) {
                    ByteArrayBuilder temp = new ByteArrayBuilder();
                    temp.write(bytes, 2, bytes.length-2);
                    temp.append(CRLF_BYTES);
                    boundaryBytes = temp.toByteArray();
                } else {
                    boundaryBytes = EMPTY_BYTES;
                }

                applyHeaders(part);

                // The body starts right after the part's header block has been consumed.
                part.bodyOffset = boundary.getPosition();

                boundary.setCheckTerminator(true);
                boundary.setDelimiter(TextUtil.toBytes(terminator));
                // The body ends at the next "--boundary". If the stream ends first,
                // AllowMissingBoundary decides between keeping the rest as a final part and
                // failing with 282.
                if (boundary.readUntilDelimiter()) {
                    part.bodyLength = boundary.getPosition() - part.bodyOffset - delimLength;
                    addPart(part);
                } else {
                    if (isAllowMissingBoundary()) {
                        part.bodyLength = boundary.getPosition() - part.bodyOffset;
                        addPart(part);
                        break;
                    } else {
                        throw new PgpException(282, "No MIME-boundary found.");
                    }
                }
            }
        } else {
            // Without a boundary the message is a single part: the root itself, spanning from the
            // end of its headers to totalSize.
            this.rootPart.bodyLength = totalSize - this.rootPart.bodyOffset;
            this.parts.add(rootPart);
        }

        try {
            if (stream.markSupported()) {
                stream.reset();
            } else {
                stream.skip(-boundary.getBytesFetched());
            }
        } catch (IOException ex) {
            throw new PgpException(ex);
        }
    }

    /**
     * Factory hook for the root part, used by reset and clearParts; subclasses can return their
     * own MimePart type.
     */
    protected MimePart createRootPart() {
        return new MimePart(false, this);
    }

    /**
     * Factory hook for each part created by parseMessage.
     */
    protected MimePart createPart() {
        return new MimePart(false, this);
    }

    /**
     * Builds a part's header block as CRLF-terminated lines. For the root it first ensures a
     * boundary, a multipart/mixed type and a leading MIME-Version 1.0 header, changing the root
     * part itself. writeMessage calls it even when headers are not written, so a boundary exists
     * before any delimiter is emitted.
     */
    private String formatHeaders(MimePart part) throws PgpException {
        if ((part == rootPart) && (getBoundary().length() == 0)) {
            //
            // Add a boundary if one is required but not given
            //
            setBoundary(boundary + TextUtil.toHex(TextUtil.withPrefix(1, TextUtil.intToBytes(random.nextInt()))));
        }

        if ((part == rootPart) && (part.getType().equals(""))) {
            part.setType("multipart/mixed");
        }

        StringBuffer sb = new StringBuffer();

        Vector headers = part.getHeaders();
        if (part == rootPart) {
            headers = part.getHeaders();
            if (!HeaderUtil.containsHeader(headers, "MIME-Version")) {
                headers.insertElementAt(new QualifiedName2("MIME-Version", "1.0"), 0);
            }
        }

        for (int i = 0; i < headers.size(); i++) {
            QualifiedName2 header = (QualifiedName2) headers.elementAt(i);
            String prefix = header.getName() + ": ";
            // Folding passes each header through options.encodeWord with width 70; with
            // DontFoldHeaders the text is written as is.
            if (!dontFoldHeaders) {
                sb.append(options.encodeWord(prefix, header.getText(), 70));
            } else {
                sb.append(prefix + header.getText());
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Parses boundaryBytes as header text in the configured charset, decodes each value, reports
     * each header to the listener, and installs the list on the part.
     */
    private void applyHeaders(MimePart part) {
        String text = options.toTextInCharset(boundaryBytes);

        Vector lines = new Vector();
        HeaderUtil.parseHeaders(lines, text);
        for (int i = 0; i < lines.size(); i++) {
            QualifiedName2 header = (QualifiedName2) lines.elementAt(i);
            header.setText(options.decodeHeader(header.getText()));
        }

        // Reports root headers with index -1. Part headers use the index the current part will
        // have once it is added.
        int index = parts.size();
        if (part == rootPart) {
            index = -1;
        }
        for (int i = 0; i < lines.size(); i++) {
            QualifiedName2 header = (QualifiedName2) lines.elementAt(i);
            reportPartData(index, header.getName(), TextUtil.toAsciiBytes(header.getText()));
        }
        part.setHeaders(lines, true, (part == rootPart));

        // PROCESS A ALTERNATE CHARSET; IF REQUESTED
        if (this.alternateCharsetNames.length() > 0 && part.headerName.length() > 0 && this.alternateCharsetNames.toLowerCase().contains(part.headerName.toLowerCase() + ":")) {
            String[] headerList = TextUtil.split(this.alternateCharsetNames, ";", true);
            for (int i = 0; i < headerList.length; i++) {
                if (headerList[i].toLowerCase().startsWith(part.headerName.toLowerCase() + ":")) {
                    part.headerName = headerList[i].substring(part.headerName.length() + 1);
                }
            }
        }

    }

    private void writePart(OutputStream out, int i) throws PgpException {
        MimePart part = getPart(i);
        writePartData(out, part);
    }

    /**
     * Copies one part body into out through the pipeline, encoding 1 with encodeQuotedPrintable, 2
     * with encodeBase64, and anything else as raw 20000-byte chunks. The source is the part's
     * stream if set, else its file, else its data. The input is closed afterward but out is not,
     * because it belongs to writeMessage.
     */
    private void writePartData(OutputStream out, MimePart part) throws PgpException {
        InputStream in = null;
        try {
            if (part.getStream() != null) {
                in = part.getStream();
            } else if (part.getFilePath().length() > 0) {
                try {
                    in = new BufferedInputStream(new FileInputStream(part.getFilePath()));
                } catch (IOException ex) {
                    throw new PgpException(4, "Could not open file \"" + part.getFilePath() + "\" for read.");
                }
            } else {
                in = new ByteArrayInputStream(part.data);
            }
            int size = part.getSize();
            // Each part gets a slice of the 0-100 progress range in proportion to its size. With
            // sizes 50 and 49, totalSize is 100 and the slices run 0-50 and 50-99.
            int progressRange = (int) (size * 100 / totalSize);
            this.pipeline.input = new ProgressStream(in, size, bytesWritten, bytesWritten + progressRange, this, syncObject);
            this.pipeline.output = out;
            bytesWritten += progressRange;
            try {
                switch (part.getEncoding()) {
                    case 1:
                        this.pipeline.encodeQuotedPrintable();
                        break;
                    case 2:
                        this.pipeline.encodeBase64();
                        break;
                    default:
                        int n;
                        byte[] buffer = new byte[20000];
                        while ((n = this.pipeline.input.read(buffer)) > 0) {
                            this.pipeline.output.write(buffer, 0, n);
                        }
                }
            } catch (IOException ex) {
                throw new PgpException(304, "Could not write to file.");
            }
        } finally {
            if (this.pipeline.input != null) {
                try {
                    this.pipeline.input.close();
                } catch (IOException ex) {
                }
            }
            this.pipeline.input = null;
            this.pipeline.output = null;
        }
    }

    private static void writeBytes(OutputStream out, byte[] data) throws PgpException {
        writeBytesRange(out, data, 0, data.length);
    }

    /**
     * Write failures of any exception type become PgpException 304.
     */
    private static void writeBytesRange(OutputStream out, byte[] data, int start, int length) throws PgpException {
        try {
            out.write(data, start, length);
        } catch (Exception ex) {
            throw new PgpException(ex, 304, "Could not write to file.");
        }
    }

    /**
     * Emits the optional root headers and an optional leading CRLF, then the first delimiter. For
     * each part it writes CRLF, the part headers, a blank line, the encoded body, CRLF and the
     * delimiter, and it ends with "--" and CRLF. With no parts, nothing follows the headers.
     */
    private void writeMessage(OutputStream out) throws PgpException {
        String headers = formatHeaders(rootPart);

        if (includeHeaders) {
            writeBytes(out, TextUtil.toBytes(headers));
        }

        if (parts.size() > 0) {
            if (writePreamble) {
                writeBytes(out, CRLF_BYTES);
            }
            byte[] boundaryLine = TextUtil.toBytes("--" + getBoundary());
            writeBytes(out, boundaryLine);
            this.bytesWritten = 0;
            // Starting at 1 keeps the divisor in writePartData non-zero even when every part is
            // empty.
            this.totalSize = 1;
            for (int i = 0; i < parts.size(); i++) {
                this.totalSize += getPartSize(i);
            }
            for (int i = 0; i < parts.size(); i++) {
                MimePart part = getPart(i);
                writeBytes(out, CRLF_BYTES);
                writeBytes(out, TextUtil.toBytes(formatHeaders(part)));
                writeBytes(out, CRLF_BYTES);
                writePart(out, i);
                writeBytes(out, CRLF_BYTES);
                writeBytes(out, boundaryLine);
            }
            writeBytes(out, TextUtil.toBytes("--\r\n"));
        }
    }

    /**
     * Runs one numbered action through performAction.
     */
    public void executeAction(int actionId) throws PgpException {
        performAction(actionId);
    }

    /**
     * Allows one action at a time: the busy check and the claim happen under syncObject. The
     * finally block records lastAction and frees currentAction even when the action fails. An
     * IOException from opening or reading becomes 303.
     */
    private void performAction(int actionId) throws PgpException {
        InputStream inStream = null;
        OutputStream outStream = null;
        synchronized (syncObject) {
            if (currentAction != 0) {
                throw new PgpException(284, "Busy performing current action.");
            }
            this.currentAction = actionId;
        }
        try {
            switch (actionId) {
                case 1: {
                    // Remember the source, since clearing the parts replaces the root part
                    this.dataBytes = rootPart.data;
                    String inPath = null;
                    if (options.getPrimaryCharset().length() > 0) {
                        // Parse actions hand the current content type to parseMessage through
                        // boundaryBytes; when it is empty, parseMessage reads the header block
                        // from the input instead.
                        this.boundaryBytes = ByteUtil.encode(getContentType(), options.getPrimaryCharset());
                        inPath = ByteUtil.decode(this.dataBytes, options.getPrimaryCharset());
                    } else {
                        this.boundaryBytes = ByteUtil.toAsciiBytes(getContentType());
                        inPath = TextUtil.toText(this.dataBytes);
                    }
                    // Action 1 treats the root's data as a file path, decoded with the primary
                    // charset when one is set, and uses the file length as totalSize.
                    inStream = new BufferedInputStream(new FileInputStream(inPath));
                    clearParts();
                    rootPart.data = dataBytes;
                    parseMessage(inStream, new File(inPath).length());
                }
                break;
                case 2: {
                    // Remember the source, since clearing the parts replaces the root part
                    this.dataBytes = rootPart.data;
                    if (options.getPrimaryCharset().length() > 0) {
                        this.boundaryBytes = ByteUtil.encode(getContentType(), options.getPrimaryCharset());
                    } else {
                        this.boundaryBytes = ByteUtil.toAsciiBytes(getContentType());
                    }

                    inStream = new ByteArrayInputStream(rootPart.data);
                    clearParts();
                    // Restore the source bytes
                    rootPart.data = this.dataBytes;
                    parseMessage(inStream, this.dataBytes.length);
                }
                break;
                case 3: {
                    // Action 3 writes to the file named by the root's data.
                    outStream = new BufferedOutputStream(new FileOutputStream(TextUtil.toText(rootPart.data)));
                    writeMessage(outStream);
                    try {
                        outStream.flush();
                    } catch (IOException ex) {
                        throw new PgpException(304, "Could not write to file.");
                    }
                }
                break;
                case 4: {
                    outStream = new ByteArrayOutputStream();
                    writeMessage(outStream);
                    // Action 4 replaces the root's data with the generated message.
                    rootPart.data = ((ByteArrayOutputStream) outStream).toByteArray();
                }
                break;
                case 5: {
                    clearParts();
                }
                break;
                case 6: {
                    // Remember the source, since clearing the parts replaces the root part
                    this.dataBytes = rootPart.data;
                    if (options.getPrimaryCharset().length() > 0) {
                        this.boundaryBytes = ByteUtil.encode(getContentType(), options.getPrimaryCharset());
                    } else {
                        this.boundaryBytes = ByteUtil.toAsciiBytes(getContentType());
                    }

                    inStream = externalInput;
                    clearParts();
                    // Restore the source bytes
                    rootPart.data = this.dataBytes;
                    // For the external stream, totalSize is its available() count, and the finally
                    // block leaves the stream open.
                    parseMessage(inStream, inStream.available());
                }
                break;
                case 7:
                    outStream = this.externalOutput;
                    writeMessage(outStream);
                    break;
            }
        } catch (IOException ex) {
            throw new PgpException(303, "Could not open file.");
        } finally {
            if ((inStream != null) && (6 != actionId)) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                }
            }
            inStream = null;
            outStream = null;
            lastAction = actionId;
            this.currentAction = 0;
        }
    }

    /**
     * Root headers arrive with part -1; without a listener, reports are dropped.
     */
    public void reportPartData(int part, String header, byte[] data) {
        if (listener != null) {
            listener.onPartData(part, header, data);
        }
    }

    public void reportProgress(int percent) {
        if (listener != null) {
            listener.onProgress(percent);
        }
    }

    /**
     * Appends without checking maxParts; the limit applies only in parseMessage's loop and in
     * setMaxParts.
     */
    public void addPart(MimePart part) {
        parts.add(part);
    }
}
