/*
 * Parses and builds multipart MIME documents. Parsing runs as action 1 (root data is a file name),
 * 2 (root data is the document bytes) or 6 (the stream set by setInputStream). It scans the source
 * for boundary delimiters and records each part's headers, offset and length, and decodePart later
 * reopens the same source, chosen by state, to decode one range. Actions 3, 4 and 7 write the root
 * headers and parts to a file, to the root data or to outputStream, and report progress through
 * the listener. One action runs at a time, guarded by lock, and they share the streams helper.
 */
package GardeZa;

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
 * MIME Document object. Provides methods to work with the MIME document,
 * its boundary, and its parts.
 */
public class MimeDocument extends ComponentBase {
    // global objects
    private static Random random = new Random();

    // input/output objects and variables
    private CipherDecoder streams = null;
    /**
     * Code of the action now running, 0 when idle. performAction refuses to start a second action
     * while this is non-zero.
     */
    private int action = 0;
    /**
     * Code of the last finished action. decodePart and getBytes use it to know whether part ranges
     * point into a file (1), a byte array (2) or the caller's stream (6).
     */
    private int state = 0;
    /**
     * Prefix of the boundary that buildHeaders generates when the root part has none at write
     * time; random printable text is appended to it.
     */
    private String defaultBoundary = "boundary";
    /**
     * -1 means unlimited. parseStream stops reading parts once this many have been collected.
     */
    private int maxParts = 100;
    private boolean dontQuoteBoundary = false;
    private boolean includeHeaders = false;
    private boolean allowBlankLineBeforeHeaders = false;
    /**
     * Raw header block that the next prepareHeaders call parses. parseStream replaces it for the
     * root part and again for each part.
     */
    private byte[] headerBytes = emptyBytes;
    /**
     * Parse source kept for decodePart: the encoded file name in state 1, the document bytes in
     * state 2.
     */
    private byte[] fileData = emptyBytes;
    /**
     * Sum of all part sizes plus one, set by writeTo; writePartContent divides by it to split
     * 0-100 progress among the parts.
     */
    private long totalSize = 0;
    /**
     * Percentage already given to the parts written so far; each part's progress range starts
     * here.
     */
    private int progress = 0;
    private boolean dontFoldHeaders = false;
    private boolean ignoreInvalidQpEncoding = false;
    private boolean writePreamble = true;
    private String tempFilePath = "";

    // results
    private Vector parts = new Vector();
    /**
     * Holds the top-level headers, the boundary and the raw data (document bytes, file name, or
     * the output of action 4). Parsing also records the body offset and length on it.
     */
    private MultipartPart rootPart = null;
    /**
     * Source of action 6. decodePart rereads it later, so neither action closes it.
     */
    private InputStream inputStream = null;
    /**
     * Target of action 7, which does not close it.
     */
    private OutputStream outputStream = null;
    private MimeDocumentListener listener = null;
    private boolean requireVersionHeader = false;
    private boolean autoJapaneseCharset = false;
    private boolean allowMissingBoundary = false;
    private boolean sanitizeFilename = false;

    /**
     * Semicolon-separated from:to charset pairs, applied by prepareHeaders to each part's charset.
     */
    private String alternateCharsetNames = "";

    /**
     * Creates a new MimeDocument object to represent a MIME document.
     */
    public MimeDocument(Object listener, Object cfg) {
        super(cfg);
        if (listener instanceof MimeDocumentListener) {
            this.listener = (MimeDocumentListener) listener;
        }

        resetState();
    }

    /**
     * Initializes all the members of the object to their defaults.
     */
    private void resetState() {
        this.streams = new CipherDecoder(null, new Object());
        this.action = 0;
        this.state = 0;
        this.defaultBoundary = "boundary";
        this.maxParts = 100;
        this.dontQuoteBoundary = false;
        this.includeHeaders = false;
        this.allowBlankLineBeforeHeaders = false;
        this.headerBytes = emptyBytes;
        this.fileData = emptyBytes;
        this.totalSize = 0;
        this.progress = 0;
        this.dontFoldHeaders = false;
        this.ignoreInvalidQpEncoding = false;
        this.writePreamble = true;
        this.tempFilePath = "";
        this.parts = new Vector();
        this.inputStream = null;
        this.outputStream = null;
        this.requireVersionHeader = false;
        this.autoJapaneseCharset = false;
        this.allowMissingBoundary = false;
        this.sanitizeFilename = false;

        // The root part is created last, after every other field has been reset.
        this.rootPart = createRootPart();
    }

    /**
     * Sets whether headers should be folded or unfolded.
     *
     * <p>If this property is <b>True</b>, headers will not be folded.</p>
     *
     * <p>If this property is <b>False</b>, headers will be folded. This is the
     * default behavior.</p>
     */
    public void setDontFoldHeaders(boolean value) {
        this.dontFoldHeaders = value;
    }

    /**
     * Returns whether headers should be folded or unfolded.
     */
    public boolean isDontFoldHeaders() {
        return this.dontFoldHeaders;
    }

    public boolean isAutoJapaneseCharset() {
        return autoJapaneseCharset;
    }

    public void setAutoJapaneseCharset(boolean autoJapaneseCharset) {
        this.autoJapaneseCharset = autoJapaneseCharset;
    }

    public boolean isAllowMissingBoundary() {
        return allowMissingBoundary;
    }

    public void setAllowMissingBoundary(boolean allowMissingBoundary) {
        this.allowMissingBoundary = allowMissingBoundary;
    }

    /**
     * Alias of isSanitizeFilename.
     */
    public boolean isSanitizeFileNames() { return isSanitizeFilename(); }

    public boolean isUnquotedBoundary() { return isDontQuoteBoundary(); }

    public String getCharset() { return settings.getCharset(); }

    /**
     * Progress sink called by ProgressInputStream; it forwards straight to the listener.
     */
    public void onProgress(int percentage) { notifyProgress(percentage); }

    public boolean isSanitizeFilename() {
        return sanitizeFilename;
    }

    public void setSanitizeFilename(boolean sanitizeFilename) {
        this.sanitizeFilename = sanitizeFilename;
    }

    /**
     * Sets or returns a configuration setting.
     *
     * <p>Use TempFilePath to get or set the path to the directory in
     * which MimeDocument writes temporary files.</p>
     */
    @Override
    protected String getOrSetProperty(ConfigEntry ce) throws ApiException {
        // Keys are matched in turn. A bare entry returns the current value as text; otherwise the
        // value is applied and an empty string is returned. Unmatched keys, and BodyOffset given
        // with a value, go to the base class.
        if (ce.matchesKey("TempFilePath")) {
            if (ce.isBare()) {
                return getTempFilePath();
            } else {
                setTempFilePath(ce.getValue());
            }
        } else if (ce.matchesKey("MaxParts")) {
            if (ce.isBare()) {
                return getMaxParts() + "";
            } else {
                setMaxParts(ce.getInt());
            }
        } else if (ce.matchesKey("IncludeHeaders")) {
            if (ce.isBare()) {
                return includeHeaders + "";
            } else {
                includeHeaders = ce.getBoolean();
            }
        } else if (ce.matchesKey("RequireVersionHeader")) {
            if (ce.isBare()) {
                return requireVersionHeader + "";
            } else {
                requireVersionHeader = ce.getBoolean();
            }
        } else if (ce.matchesKey("DontFoldHeaders")) {
            if (ce.isBare()) {
                return this.isDontFoldHeaders() + "";
            } else {
                this.setDontFoldHeaders(ce.getBoolean());
            }
        } else if (ce.matchesKey("FoldHeaders")) {
            // FoldHeaders is the inverse view of DontFoldHeaders, so setting it to true clears
            // dontFoldHeaders.
            if (ce.isBare()) {
                return !this.isDontFoldHeaders() + "";
            } else {
                this.setDontFoldHeaders(!ce.getBoolean());
            }
        } else if (ce.matchesKey("DontQuoteBoundary")) {
            if (ce.isBare()) {
                return this.isDontQuoteBoundary() + "";
            } else {
                this.setDontQuoteBoundary(ce.getBoolean());
            }
        } else if (ce.matchesKey("AllowBlankLineBeforeHeaders")) {
            if (ce.isBare()) {
                return this.isAllowBlankLineBeforeHeaders() + "";
            } else {
                this.setAllowBlankLineBeforeHeaders(ce.getBoolean());
            }
        } else if (ce.matchesKey("IgnoreInvalidQPEncoding")) {
            if (ce.isBare()) {
                return ignoreInvalidQpEncoding + "";
            } else {
                ignoreInvalidQpEncoding = ce.getBoolean();
            }
        } else if (ce.matchesKey("AutoJapaneseCharset")) {
            if (ce.isBare()) {
                return this.isAutoJapaneseCharset() + "";
            } else {
                this.setAutoJapaneseCharset(ce.getBoolean());
            }
        } else if (ce.matchesKey("AllowMissingBoundary")) {
            if (ce.isBare()) {
                return this.isAllowMissingBoundary() + "";
            } else {
                this.setAllowMissingBoundary(ce.getBoolean());
            }
        } else if (ce.matchesKey("SanitizeFilename")) {
            if (ce.isBare()) {
                return this.isSanitizeFilename() + "";
            } else {
                this.setSanitizeFilename(ce.getBoolean());
            }
        } else if (ce.matchesKey("AlternateCharsetNames")) {
            if (ce.isBare()) {
                return this.alternateCharsetNames;
            } else {
                this.alternateCharsetNames = ce.getValueText();
            }
        } else if (ce.matchesKey("BodyOffset") && ce.isBare()) {
            // BodyOffset is read-only. It reports where the root body starts after the header
            // block, as recorded by the last parse, or an empty string when there is no root part.
            return rootPart != null ? rootPart.offset + "" : "";
        }
        else {
            return  super.getOrSetProperty(ce);
        }
        return "";
    }

    /**
     * Specifies the maximum number of parts allowed. The default value is 100.
     *
     * <p>-1 specifies that there is no maximum.</p>
     */
    public void setMaxParts(int maxParts) {
        // Lowering the limit also truncates the current part list; the -1 sentinel trims nothing.
        // For example, with 5 parts setMaxParts(3) keeps parts 0 to 2.
        this.maxParts = maxParts;
        if ((parts.size() > maxParts) && (maxParts != -1)) {
            parts.setSize(maxParts);
        }
    }

    /**
     * Returns the maximum number of parts allowed.
     */
    public int getMaxParts() {
        return maxParts;
    }

    /**
     * Removes all existing parts and header information and reinitializes this object.
     */
    public void clearParts() {
        // A new root part replaces the old one, so its headers, boundary and data go too. The
        // parse actions restore the root data right after calling this.
        parts.clear();
        rootPart = createRootPart();
    }

    /**
     * Writes the MIME document to the file specified by the Bytes property.
     */
    public void writeToFile() throws ApiException {
        // The target file name is the root part's data read as text.
        runAction(3);
    }

    /**
     * Saves the document to the Bytes property.
     */
    public void writeToBytes() throws ApiException {
        // The serialized document replaces the root part's data.
        runAction(4);
    }

    /**
     * Removes all parts and header information.
     */
    public void reset() throws ApiException {
        // Action 5 only clears the parts; configuration settings are kept.
        runAction(5);
    }

    /**
     * Sets the path to the directory where temporary files will be created.
     */
    public void setTempFilePath(String sTempFilePath) {
        tempFilePath = ByteUtils.normalizePath(sTempFilePath);
    }

    /**
     * Returns the path to the directory where temporary files will be created. 
     */
    public String getTempFilePath() {
        return tempFilePath;
    }

    /**
     * Obtains the boundary used to separate the various parts of the MIME document.
     */
    public String getBoundary() {
        return rootPart.getBoundary();
    }


    /**
     * Sets the boundary used to separate the various parts of the MIME document.
     */
    public void setBoundary(String b) throws ApiException {
        rootPart.setBoundary(b);
    }

    /**
     * Returns the MimeDocument object in byte array form.
     *
     * <p>After a parse, the content is decoded from the parsed source first.</p>
     */
    public byte[] getBytes() {
        // After a parse from a file or from bytes, the root range is decoded into rootPart.data,
        // replacing the source it held. That range is the text before the first boundary, or the
        // whole body when there is no boundary. A decoding failure returns an empty array.
        if (this.state == 2 || this.state == 1) {
            try {
                decodePart(rootPart, false);
            } catch (ApiException e) {
                return emptyBytes;
            }
        }

        return rootPart.data;
    }

    /**
     * Returns the content-type of the document.
     */
    public String getContentType() {
        return rootPart.getContentTypeHeader();
    }

    /**
     * Returns whether the boundaries are written without quotes.
     */
    public boolean isDontQuoteBoundary() {
        return dontQuoteBoundary;
    }

    /**
     * Set to true to write mime-parts without quotes around the boundaries.
     */
    public void setDontQuoteBoundary(boolean dontQuoteBoundary) {
        this.dontQuoteBoundary = dontQuoteBoundary;
    }

    /**
     * Whether to allow documents to start with a &lt;CR&gt;&lt;LF&gt; before the part's header block.
     */
    public boolean isAllowBlankLineBeforeHeaders() {
        return allowBlankLineBeforeHeaders;
    }

    /**
     * Set this to yes to allow Mime-parts that begin with a CR/LF before their header block.
     */
    public void setAllowBlankLineBeforeHeaders(boolean allowBlankLineBeforeHeaders) {
        this.allowBlankLineBeforeHeaders = allowBlankLineBeforeHeaders;
    }

    /**
     * Provides access to the parts of the MimeDocument object.
     */
    public Vector getParts() {
        return parts;
    }

    public MultipartPart getPart(int i) throws ApiException {
        // Valid indexes run from 0 to size-1; anything else raises error 202.
        if ((i >= 0) && (i < parts.size())) {
            return (MultipartPart) parts.get(i);
        }
        throw new ApiException(202,
            "MIMEPart index was outside the bounds of the array.");
    }

    /**
     * Retrieves the content of the MIME part.
     */
    public void decodePart(MultipartPart part, boolean writeToFile) throws ApiException {
        // Reopens the parse source chosen by state and limits it to the part's offset and length.
        // It then decodes by the part's encoding code: 1 quoted-printable, 2 base64, 5 readHeader
        // then decodeBody, otherwise a raw copy. The result goes to memory or to a temp file.
        InputStream fis = null;
        boolean closeOriginalStreamWhenDone = true;
        int availableBeforeMark = 0;
         
        try {
            switch (state) {
            case 1:
                try {
                    // In state 1 fileData holds the file name, decoded with the configured charset
                    // when one is set.
                    String filename = (settings.getCharset().length() > 0)
                        ? ByteUtils.decode(fileData, settings.getCharset())
                        : ByteUtils.bytesToString(fileData);
                    fis = new BufferedInputStream(new FileInputStream(filename));
                } catch (IOException ioe) {
                    throw new ApiException(303,
                        "Could not open file \"" + ByteUtils.bytesToString(rootPart.data) + "\".");
                }
                break;
                
            case 2:
                // In state 2 the saved document bytes are read afresh, so offsets count from the
                // start of the document.
                fis = new ByteArrayInputStream(fileData);
                break;
                
            case 6:
                // The caller's stream must stay open. It is marked, or its available count is
                // saved, so the finally block can put it back for the next decode.
                fis = inputStream;
                closeOriginalStreamWhenDone = false;
                try {
                    if (fis.markSupported()) {
                        inputStream.mark(inputStream.available() + 1);
                    } else {
                        availableBeforeMark = inputStream.available();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
                break;
                
                default:
                break;
            }

            // Offsets are positions from where parsing began: the file or array start, or the
            // rewound stream position in state 6.
            streams.in = new RangeInputStream(fis, part.offset, part.length,
                closeOriginalStreamWhenDone);

            File cachedFile = null;
            if (writeToFile) {
                try {
                    // The temp file is created under tempFilePath; a failure to create or open it
                    // raises error 306.
                    cachedFile = TempFileFactory.createTempFile(tempFilePath);
                    streams.out =
                        new BufferedOutputStream(
                            new FileOutputStream(cachedFile));
                } catch (IOException ex) {
                    throw new ApiException(306, "Could not create temporary file.");
                }
            } else {
                streams.out = new ByteArrayOutputStream();
            }

            try {
                // Any IOException while decoding or copying raises error 304.
                switch (part.getEncoding()) {
                case 1:
                    streams.decodeQuotedPrintable(ignoreInvalidQpEncoding);
                    break;
                    
                case 2:
                    streams.decodeBase64();
                    break;

                case 5:
                    streams.readHeader();
                    streams.decodeBody();
                    break;

                default:
                    // Parts with no recognised encoding are copied in 64 KiB chunks until read
                    // returns 0 or less.
                    byte[] buffer = new byte[64*1024];
                    int num;
                    while ((num = streams.in.read(buffer)) > 0) {
                        streams.out.write(buffer, 0, num);
                    }
                    break;
                }
            } catch (IOException ioe) {
                throw new ApiException(304, "Could not write to file.");
            }

            if (writeToFile) {
                // When writing to a file, the part now points at the temp file and its data is
                // left unchanged.
                part.setFileName(cachedFile.getAbsolutePath());
            } else {
                part.data = ((ByteArrayOutputStream) streams.out).toByteArray();
            }
        } finally {
            // In state 6 the range stream wraps the caller's stream, so it is not closed.
            if (streams.in != null
                    && 6 != this.state) {
                try {
                    streams.in.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            if (streams.out != null) {
                try {
                    streams.out.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            // Returns the caller's stream to its mark, or skips on the non-mark path, so later
            // decodes and reads start where parsing began.
            if ((6 == this.state)
                    && inputStream != null) {
                try {
                    if (inputStream.markSupported()) {
                        inputStream.reset();
                    } else {
                        inputStream.skip(inputStream.available()
                                - availableBeforeMark);
                    }
                } catch (IOException ioe) {
                    // ignore
                }
            }
            // The shared helper's streams are cleared so the next action does not reuse closed
            // ones.
            streams.in = null;
            streams.out = null;
        }
    }

    public int getPartSize(int partNum) {
        // An out-of-range index raises error 202 from getPart.
        MultipartPart part = getPart(partNum);
        return part.getSize();
    }

    /**
     * Takes the root header block, or reads it from the stream when none is preset, and applies it
     * to the root part. It then walks the boundary delimiters, recording each part's headers and
     * byte range, and finally returns the stream to its start so decodePart can read the ranges.
     */
    void parseStream(InputStream stream, long streamLength) throws ApiException {
        // Progress runs from 0 to 100 over streamLength bytes.
        ProgressInputStream in =
            new ProgressInputStream(stream, streamLength, 0, 100, this, lock);

        MimeLineReader cin =
            new MimeLineReader(in, doubleCrlfBytes);

        // Mark the stream so it can be rewound after parsing.
        if (stream.markSupported()) {
            try {
                // The limit is one more than available(), so the mark stays valid while the whole
                // document is read.
                stream.mark(stream.available() + 1);
            } catch (IOException e) {
                throw new ApiException(e);
            }
        }
        
        // With no Content-Type supplied, the stream's first block, up to the first double CRLF,
        // becomes the root header block with a CRLF appended.
        if (headerBytes.length == 0) {
            ByteArrayBuilder sccb = new ByteArrayBuilder();
            sccb.assign(cin.readLine());
            sccb.appendBytes2(crlfBytes);
            headerBytes = sccb.toBytes();
        }
        
        prepareHeaders(rootPart);
        // The version is compared after removing parenthesised comments and trimming, so
        // 'MIME-Version: 1.0 (x)' passes. A missing header leaves an empty string and raises error
        // 281.
        if (requireVersionHeader) {
          Vector headerList = rootPart.getHeaders();
          String version = "";
          for (int h = 0; h < headerList.size(); h++) {
            PrefixedText field = (PrefixedText) headerList.elementAt(h);
            if (field.hasPrefix("MIME-Version")) {
              version = RegexHelper2.replace(field.getText(), "(\\([^\\)]*\\))", "").trim();
              break;
            }
          }
          if (!version.equals("1.0"))
            throw new ApiException(281, "Unknown MIME Version.");
        }
        // The root body starts right after its header block.
        rootPart.offset = cin.getPosition();
        if (getBoundary().length() != 0) {
          cin.setConsumeDelimiter(true);

          cin.setDelimiter(ByteUtils.toBytes("--" + getBoundary()));
          // Reads and discards the preamble up to and including the first '--boundary'.
          cin.readString(settings);
          
          // The root length covers the text before the first delimiter. For example, with offset
          // 40, boundary 'xyz' and the delimiter ending at 58, the length is 58 - 40 - 5 = 13.
          rootPart.length = (cin.getPosition()
              - rootPart.offset - (getBoundary().length() + 2));
          
          String separator = "--" + getBoundary();
          // The extra 2 counts the CRLF before each separator, which belongs to the delimiter
          // rather than the part body.
          int sepLen = separator.length() + 2;
          
          // Each pass reads one part: its header block up to a blank line, then its body up to the
          // next separator, which is consumed.
          while (maxParts == -1 || parts.size() < maxParts) {
            cin.setConsumeDelimiter(false);
            
            cin.setDelimiter(doubleCrlfBytes);
            byte[] nextLine = cin.readLine();
  
            // With this option an empty block allows one more read. Real headers are then prefixed
            // with CRLF so the check below treats them as a normal header block.
            if (nextLine.length == 0 && isAllowBlankLineBeforeHeaders()) {
              nextLine = cin.readLine();
              if (nextLine.length > 0 && !ByteArrayBuilder.startsWith(nextLine, ByteUtils.toBytes("--")) && !ByteArrayBuilder.startsWith(nextLine, crlfBytes)) {
                ByteArrayBuilder sccb = new ByteArrayBuilder(crlfBytes);
                sccb.appendBytes2(nextLine);
                nextLine = sccb.toBytes();
              }
            }
  
            // Right after a separator, a leading '--' is the closing '--boundary--' marker, so
            // parsing ends.
            if (ByteArrayBuilder.startsWith(nextLine, ByteUtils.toBytes("--"))) break;
            MultipartPart part = createPart();
            // A normal header block starts with the CRLF that ends the separator line. That CRLF
            // is stripped and one is appended at the end. A block without it gives a part with no
            // headers.
            if (ByteArrayBuilder.startsWith(nextLine, crlfBytes)) {
              ByteArrayBuilder sccb = new ByteArrayBuilder();
              sccb.assign(nextLine, 2, nextLine.length-2);
              sccb.appendBytes2(crlfBytes);
              headerBytes = sccb.toBytes();
            }
            else headerBytes = emptyBytes;
            prepareHeaders(part);
            // The part body starts right after its header block.
            part.offset = cin.getPosition();
            cin.setConsumeDelimiter(true);
            cin.setDelimiter(ByteUtils.encodeBytes(separator));
            // A missing next separator raises error 282 unless AllowMissingBoundary is set. In
            // that case the rest of the stream becomes the final part and parsing ends.
            if (!cin.readUntilDelimiter()) {
                if (isAllowMissingBoundary()) {
                    part.length = (cin.getPosition() - part.offset);
                    addPart(part);
                    break;
                } else {
                    throw new ApiException(282, "No MIME-boundary found.");
                }
            }
            
            // For example, with the body at offset 100, separator '--xyz' and the reader ending at
            // 130, sepLen is 7 and the length is 130 - 100 - 7 = 23, which drops the CRLF and the
            // separator.
            part.length = (cin.getPosition() - part.offset - sepLen);
            addPart(part);
          }
        } else {
          // Without a boundary the whole body after the headers is one part, and that part is the
          // root part itself.
          rootPart.length = streamLength - rootPart.offset;
          parts.add(rootPart);
        }


        try {
            // the underlying stream may not support reset
            if (stream.markSupported()) {
                // Rewinding lets decodePart in state 6 read the ranges from the same stream.
                stream.reset();
            } else {
                stream.skip(-cin.getReadAhead());
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Subclasses may override these factories to supply their own MultipartPart type.
     */
    protected MultipartPart createRootPart() {
        return new MultipartPart(false, this);
    }

    protected MultipartPart createPart() {
        return new MultipartPart(false, this);
    }

    /**
     * Renders a part's headers as 'Name: value' lines, each ending in CRLF. For the root part it
     * first generates a boundary if none is set, defaults the content type to multipart/mixed and
     * puts MIME-Version: 1.0 first if absent. These changes stay on the root part.
     */
    private String buildHeaders(MultipartPart part) throws ApiException {
        if (part == rootPart && getBoundary().length() == 0) {
            setBoundary(defaultBoundary
                        + ByteUtils.toPrintable(ByteUtils.encode(1, ByteUtils.intToBytes(random.nextInt()))));
        }
        if (part == rootPart && part.getContentType().equals("")) {
            part.setContentType("multipart/mixed");            
        }
        StringBuffer preamble = new StringBuffer();
        Vector headers = part.getHeaders();

        if (part == rootPart) {
          Vector hdrs = part.getHeaders();
          
          if (!MimeHeaderParser.containsHeader(hdrs, "MIME-Version")) {
            hdrs.insertElementAt(new PrefixedText("MIME-Version", "1.0"), 0);
          }
        }
            
        for (int i = 0; i < headers.size(); i++) {
            PrefixedText fp = (PrefixedText) headers.elementAt(i);
            String prefix = fp.getPrefix() + ": ";
            if (! dontFoldHeaders) {
                // When folding, the charset's header encoder receives 70 as the line width.
                preamble.append(settings.encodeHeader(prefix, fp.getText(), 70));
            } else {
                preamble.append(prefix + fp.getText());
            }
            preamble.append("\r\n");
        }

        return preamble.toString();
    }

    /**
     * Decodes headerBytes with the configured charset, decodes each header value, reports each
     * header to the listener and then applies the list to the part.
     */
    private void prepareHeaders(MultipartPart part) {
        String str = settings.decode(headerBytes);
        Vector headerList = new Vector();
        MimeHeaderParser.parseHeaders(headerList, str);
        int i, lastPart;
        lastPart = parts.size();
        for (i = 0; i < headerList.size(); i++) {
            PrefixedText fp = (PrefixedText) headerList.elementAt(i);
            fp.setText(settings.decodeHeader(fp.getText()));
        }

        // Root headers are reported with part index -1. Other headers use the index this part
        // will have once it is added.
        if (part == rootPart) lastPart = -1;
        for (i = 0; i < headerList.size(); i++) {
          PrefixedText fp = (PrefixedText) headerList.elementAt(i);
          notifyHeader(lastPart, fp.getPrefix(), ByteUtils.toBytes(fp.getText()));
        }
        
        
        part.parseHeaders(headerList, true, (part == rootPart));
        
        // The contains test is a quick pre-check; each ';' entry whose name matches,
        // case-insensitively, is then applied. For example, with 'a:b;c:d' and charset 'C' the
        // charset becomes 'd'.
        if (alternateCharsetNames.length() > 0 && part.charset.length() > 0 && alternateCharsetNames.toLowerCase().contains(part.charset.toLowerCase() + ":")) {
          //replace charset token
          int idx;
          String[] cpMappings = ByteUtils.split(alternateCharsetNames, ";", true);
          for (idx = 0; idx < cpMappings.length; idx++) {
            if (cpMappings[idx].toLowerCase().startsWith(part.charset.toLowerCase() + ":")) {
              part.charset =  cpMappings[idx].substring(part.charset.length() + 1);
            }
          }
        }
    }

    private void writePart(OutputStream outputStream, int partNumber)
            throws ApiException {
        MultipartPart part = getPart(partNumber);
        writePartContent(outputStream, part);
    }

    /**
     * Takes the part's source in order: its input stream, then its file, then its in-memory data.
     * It encodes by code (1 quoted-printable, 2 base64, otherwise a raw copy) and advances
     * progress by this part's share.
     */
    private void writePartContent(OutputStream outputStream,
            MultipartPart part) throws ApiException {
        InputStream fis = null;

        try {
            if (part.getInputStream() != null) {
                fis = part.getInputStream();
            } else if (part.getFileName().length() > 0) {
                try {
                    fis =
                        new BufferedInputStream(
                            new FileInputStream(part.getFileName()));
                } catch (IOException ioe) {
                    throw new ApiException(4,
                        "Could not open file \"" + part.getFileName() + "\" for read.");
                }
            } else {
                fis = new ByteArrayInputStream(part.data);
            }
            
            int bytesToRead = part.getSize();
            // For example, a 300-byte part with totalSize 1001 gets 29 percent, truncated, so the
            // last reported value can stay below 100.
            int bytesInc = (int) (((bytesToRead * 100L) / totalSize));
            streams.in =
                new ProgressInputStream(
                    fis,
                    bytesToRead,
                    progress,
                    progress + bytesInc,
                    this,
                    lock);
            streams.out = outputStream;
            progress += bytesInc;

            try {
                switch (part.getEncoding()) {
                case 1:
                    streams.encodeQuotedPrintable();
                    break;

                case 2:
                    streams.encodeBase64();
                    break;

                default:
                    byte[] buffer = new byte[20000];
                    int num;
                    while ((num = streams.in.read(buffer)) > 0) {
                        streams.out.write(buffer, 0, num);
                    }
                    break;
                }
            } catch (IOException ioe) {
                throw new ApiException(304, "Could not write to file.");
            }
        } finally {
            // Only the input is closed; the output belongs to the caller.
            if (streams.in != null) {
                try {
                    streams.in.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            streams.in = null;
            streams.out = null;
        }
    }

    private static void writeBytes(OutputStream outputStream, byte[] bytes)
            throws ApiException {
        writeBytesRange(outputStream, bytes, 0, bytes.length);
    }

    private static void writeBytesRange(OutputStream outputStream, byte[] bytes, 
                                       int offset, int len) throws ApiException {
        try {
            outputStream.write(bytes, offset, len);
        } catch (Exception ex) {
            // Any write failure becomes error 304.
            throw new ApiException(ex, 304, "Could not write to file.");
        }
    }

    private void writeTo(OutputStream outputStream) throws ApiException {
        
        // buildHeaders runs even when the headers are not written, because it also creates the
        // boundary that the separators below use.
        String preamble = buildHeaders(rootPart);
        if (includeHeaders) {
            writeBytes(outputStream, ByteUtils.encodeBytes(preamble));
        }
        // With no parts, at most the root headers are written.
        if (parts.size() > 0) {
            if (writePreamble) {
                writeBytes(outputStream, crlfBytes);
            }
            byte[] separator = ByteUtils.encodeBytes("--" + getBoundary());
            writeBytes(outputStream, separator);
            progress = 0;
            // Starting at 1 keeps writePartContent from dividing by zero when every part is empty.
            totalSize = 1;
            for (int i = 0; i < parts.size(); i++) {
                totalSize += getPartSize(i);
            }
            // Each part is written as CRLF, headers, blank line, body, CRLF and separator.
            for (int i = 0; i < parts.size(); i++) {
                MultipartPart part = getPart(i);
                writeBytes(outputStream, crlfBytes);
                writeBytes(outputStream, ByteUtils.encodeBytes(buildHeaders(part)));
                writeBytes(outputStream, crlfBytes);
                writePart(outputStream, i);
                writeBytes(outputStream, crlfBytes);
                writeBytes(outputStream, separator);
            }

            // The trailing '--' turns the last separator into the closing delimiter.
            writeBytes(outputStream, ByteUtils.encodeBytes("--\r\n"));
        }
    }

    /**
     * Performs a MimeDocument action.
     */
    public void runAction(int actionCode) throws ApiException {
        performAction(actionCode);
    }

    /**
     * Claims the object under lock, runs the action, and in finally always records it as state and
     * frees the object, even when the action fails.
     */
    private void performAction(int actionCode) throws ApiException {
        InputStream fis = null;
        OutputStream fos = null;

        synchronized (lock) {
            if (action != 0) {
                throw new ApiException(284, "Busy performing current action.");
            } else {
                // initialize data structures to start processing
                action = actionCode;
                fis = null;
                fos = null;
            }
        }

        try {
            switch (actionCode) {
            // The root content type is captured before clearParts recreates the root part, and
            // prepareHeaders then restores the boundary from it. The data is put back so getBytes
            // and decodePart can find the source.
            case 2: {
                fileData  = rootPart.data;
                if (settings.getCharset().length() > 0) {
                  headerBytes = ByteUtils.toBytes(getContentType(), settings.getCharset());
                } else {
                  headerBytes = ByteUtils.toBytes(getContentType());
                }
                fis = new ByteArrayInputStream(rootPart.data);
                clearParts();
                rootPart.data = fileData;
                parseStream(fis,  fileData.length);
            }
            break;
            // Here the root data is a file name; the file's length on disk is the stream length.
            case 1: {
                fileData  = rootPart.data;
                String filename;
                if (settings.getCharset().length() > 0) {
                  headerBytes = ByteUtils.toBytes(getContentType(), settings.getCharset());
                  filename = ByteUtils.decode(fileData, settings.getCharset());
                } else {
                  headerBytes = ByteUtils.toBytes(getContentType());
                  filename = ByteUtils.bytesToString(fileData);
                }
                fis = new BufferedInputStream(new FileInputStream(filename));
                clearParts();
                rootPart.data = fileData;
                File file = new File(filename);
                parseStream(fis, file.length());
                break;
            }
            // The stream length is taken from available(), which for some streams is only an
            // estimate.
            case 6: {
                fileData  = rootPart.data;
                if (settings.getCharset().length() > 0) {
                  headerBytes = ByteUtils.toBytes(getContentType(), settings.getCharset());
                } else {
                  headerBytes = ByteUtils.toBytes(getContentType());
                }
                fis = inputStream;
                clearParts();
                rootPart.data = fileData;
                parseStream(fis, fis.available());
                break;
            }
            // The serialized document replaces the root part's data.
            case 4:
                fos = new ByteArrayOutputStream();
                writeTo(fos);
                rootPart.data = ((ByteArrayOutputStream) fos).toByteArray();
                break;
                    
            case 7:
                fos = outputStream;
                writeTo(fos);
                break;

            case 3:
                fos =
                    new BufferedOutputStream(
                        new FileOutputStream(ByteUtils.bytesToString(rootPart.data)));
                writeTo(fos);
                try {
                    // Flushing here reports a write failure as 304, because errors from close
                    // below are ignored.
                    fos.flush();
                } catch (IOException ioe) {
                    throw new ApiException(304, "Could not write to file.");
                }
                break;
                    
            case 5:
                clearParts();
                break;
            }
        } catch (IOException ioe) {
            throw new ApiException(303, "Could not open file.");
        } finally {
            if (fis != null) {
                // The caller's stream from action 6 is left open so decodePart can reread it.
                if (6 != actionCode) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            fis = null;
            fos = null;

            // finalize actionCode
            state = actionCode;
            action = 0;
        }
    }

    /**
     * Notifies the listener of a parsed header.
     */
    public void notifyHeader(int partIndex, String name, byte[] value) {
        if (listener != null) {
            listener.onHeader(partIndex, name, value);
        }
    }

    /**
     * Notifies the listener of progress.
     */
    public void notifyProgress(int percentage) {
        if (listener != null) {
            listener.onProgress(percentage);
        }
    }

    /**
     * The stream a parse of action 6 reads the document from.
     */
    public void setInputStream(InputStream in) {
        this.inputStream = in;
    }

    /**
     * Adds a part to the document.
     */
    public void addPart(MultipartPart part) {
        // No limit is checked here; parseStream enforces maxParts through its loop condition.
        parts.add(part);
    }

    /** Whether a blank line is written before the first boundary (the default). */
    public void setWritePreamble(boolean value) {
        this.writePreamble = value;
    }
}
