/*
 * Parses MIME messages from a file, a byte array or a seekable stream into a main part plus a
 * Vector of sub-parts that record only offsets and lengths into the source, decodes a part's body
 * on request, and builds messages by writing headers, boundaries and encoded bodies. The public
 * load and save methods pass an action id to runAction, and executeAction rejects overlapping
 * calls through actionState under the lock. The id of the last finished action is kept in
 * lastAction, which loadPartData and getData use to reopen the source. Header events reach the
 * listener through firePartData, and options come from setters or handleConfig.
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
* Parses and builds MIME messages.
*/
public class MimeMessage2 extends MimeBase {

    /**
     * Shared by all instances; used only in buildHeaders to add a random suffix to a generated
     * boundary.
     */
    private static Random random = new Random();

    /**
     * Id of the action in progress, or 0 when idle; it is set under the lock in executeAction, so
     * a second call made while one runs fails with 284 instead of waiting.
     */
    private int actionState;
    /**
     * Id of the last action run (1 file, 2 bytes, 6 stream, and so on); loadPartData reads it to
     * decide where part bodies must be reread from.
     */
    private int lastAction;
    private MimeListener listener;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Holds the input and output of the single part being decoded or encoded; both are set back to
     * null after every use.
     */
    private PartStreams partStreams;
    /**
     * Top-level part holding the message headers, boundary and data; its data also carries the
     * file name for file loads and saves and the raw message for byte loads.
     */
    private MimePart2 mainPart;

    /*
		Total size of all parts and the progress reached so far while writing.
	*/
    private long totalSize;
    private int bodyOffset;

    /*
		Header bytes of the part being parsed, and the source data
		(file name or message bytes) of the last load.
	*/
    private byte[] boundaryBytes;
    /**
     * Kept apart from mainPart.data so loadPartData can still reopen the source after the caller
     * replaces the main part's data.
     */
    private byte[] fileData;
    private String tempFilePath;
    /**
     * Prefix only: the boundary in use lives in mainPart, and buildHeaders appends random digits
     * to this prefix when the main part has none.
     */
    private String boundary;
    /**
     * A value of -1 means no limit; parseStream stops reading parts once this many are stored.
     */
    private int maxParts;
    private boolean dontQuoteBoundary;
    private boolean dontFoldHeaders;
    private boolean allowBlankLineBeforeHeaders;
    private boolean ignoreInvalidQP;
    private boolean includeHeaders;
    /**
     * When true, writeMessage emits a CRLF before the first boundary line.
     */
    private boolean writeLeadingBoundary;

    private boolean requireVersionHeader;
    /**
     * Semicolon-separated "from:to" charset pairs; for example "x-sjis:Shift_JIS" makes
     * prepareHeaders replace a part charset of x-sjis with Shift_JIS.
     */
    private String alternateCharsetNames;
    private boolean autoJapaneseCharset;
    private boolean allowMissingBoundary;
    private boolean sanitizeFilename;

    /**
     * Holds all of the parsed parts.
     */
    private Vector parts;

    /**
     * Fields are given defaults here and then again in initState; a listener object that does not
     * implement MimeListener is ignored, so all events are dropped.
     */
    public MimeMessage2(Object listenerObj, Object config) {
        super(config);
        partStreams = null;
        actionState = 0;
        lastAction = 0;
        listener = null;
        boundary = "boundary";
        maxParts = 100;
        dontQuoteBoundary = false;
        includeHeaders = false;
        allowBlankLineBeforeHeaders = false;
        boundaryBytes = EMPTY_BYTES;
        fileData = EMPTY_BYTES;
        totalSize = 0;
        bodyOffset = 0;
        dontFoldHeaders = false;
        ignoreInvalidQP = false;
        writeLeadingBoundary = true;
        tempFilePath = "";
        parts = new Vector();
        inputStream = null;
        outputStream = null;
        requireVersionHeader = false;
        autoJapaneseCharset = false;
        allowMissingBoundary = false;
        sanitizeFilename = false;
        alternateCharsetNames = "";

        if (listenerObj instanceof MimeListener)
            listener = (MimeListener) listenerObj;

        initState();
    }

    /**
     * Also builds a fresh partStreams and main part, discarding headers and data; the listener and
     * alternateCharsetNames are not touched, so they survive reset().
     */
    private void initState() {
        partStreams = new PartStreams(null, new Object());
        actionState = 0;
        lastAction = 0;
        boundary = "boundary";
        maxParts = 100;
        dontQuoteBoundary = false;
        includeHeaders = false;
        allowBlankLineBeforeHeaders = false;
        boundaryBytes = EMPTY_BYTES;
        fileData = EMPTY_BYTES;
        totalSize = 0;
        bodyOffset = 0;
        dontFoldHeaders = false;
        ignoreInvalidQP = false;
        writeLeadingBoundary = true;
        tempFilePath = "";
        parts = new Vector();
        inputStream = null;
        outputStream = null;
        requireVersionHeader = false;
        autoJapaneseCharset = false;
        allowMissingBoundary = false;
        sanitizeFilename = false;
        mainPart = newMainPart();
    }

    /**
     * Resets the current MimeMessage instance to the state just after creating
     * a new instance, discarding any parsed content.
     */
    public void reset() {
        initState();
    }

    /**
     * If set to true, header lines are written without folding.
     */
    public void setDontFoldHeaders(boolean b) {
        dontFoldHeaders = b;
    }

    public boolean isDontFoldHeaders() {
        return dontFoldHeaders;
    }


    /**
     * Gets whether the AutoJapaneseCharset option is enabled.
     */
    public boolean isAutoJapaneseCharset() {
        return autoJapaneseCharset;
    }

	public void setAutoJapaneseCharset(boolean b) {
		autoJapaneseCharset = b;
	}

	public boolean isAllowMissingBoundary() {
		return allowMissingBoundary;
	}

	public void setAllowMissingBoundary(boolean b) {
		allowMissingBoundary = b;
	}

	public boolean isSanitizeFilename() {
		return sanitizeFilename;
	}

	public void setSanitizeFilename(boolean b) {
		sanitizeFilename = b;
	}

	@Override
	protected String handleConfig(ParseFeature pf) throws DriverException {
		if (pf.hasName("TempFilePath")) {
			if (pf.isGet()) {
				return getTempFilePath();
			} else {
				setTempFilePath(pf.getString());
			}
		} else if (pf.hasName("MaxParts")) {
			if (pf.isGet()) {
				return "" + getMaxParts();
			} else {
				setMaxParts(pf.getInt());
			}
		} else if (pf.hasName("IncludeHeaders")) {
			if (pf.isGet()) {
				return "" + includeHeaders;
			} else {
				includeHeaders = pf.getBoolean();
			}

		} else if (pf.hasName("RequireVersionHeader")) {
			if (pf.isGet()) {
				return "" + requireVersionHeader;
			} else {
				requireVersionHeader = pf.getBoolean();
			}

		} else if (pf.hasName("DontFoldHeaders")) {
			if (pf.isGet()) {
				return "" + isDontFoldHeaders();
			} else {
				setDontFoldHeaders(pf.getBoolean());
			}
		} else if (pf.hasName("FoldHeaders")) {
			// Stored inverted in dontFoldHeaders, so setting FoldHeaders to true makes
			// dontFoldHeaders false.
			if (pf.isGet()) {
				return "" + !isDontFoldHeaders();
			} else {
				setDontFoldHeaders(!pf.getBoolean());
			}
		} else if (pf.hasName("DontQuoteBoundary")) {
			if (pf.isGet()) {
				return "" + isDontQuoteBoundary();
			} else {
				setDontQuoteBoundary(pf.getBoolean());
			}
		} else if (pf.hasName("AllowBlankLineBeforeHeaders")) {
			if (pf.isGet()) {
				return "" + isAllowBlankLineBeforeHeaders();
			} else {
				setAllowBlankLineBeforeHeaders(pf.getBoolean());
			}
		} else if (pf.hasName("IgnoreInvalidQPEncoding")) {
			if (pf.isGet()) {
				return "" + ignoreInvalidQP;
			} else {
				ignoreInvalidQP = pf.getBoolean();
			}
		} else if (pf.hasName("AutoJapaneseCharset")) {
			if (pf.isGet()) {
				return "" + isAutoJapaneseCharset();
			} else {
				setAutoJapaneseCharset(pf.getBoolean());
			}
		} else if (pf.hasName("AllowMissingBoundary")) {
			if (pf.isGet()) {
				return "" + isAllowMissingBoundary();
			} else {
				setAllowMissingBoundary(pf.getBoolean());
			}
		} else if (pf.hasName("SanitizeFilename")) {
			if (pf.isGet()) {
				return "" + isSanitizeFilename();
			} else {
				setSanitizeFilename(pf.getBoolean());
			}
		} else if (pf.hasName("AlternateCharsetNames")) {
			if (pf.isGet()) {
				return alternateCharsetNames;
			} else {
				alternateCharsetNames = pf.getText();
			}
		} else {
			// A set request for BodyOffset is not handled here and falls through to the base
			// class.
			if (pf.hasName("BodyOffset") && pf.isGet()) {
				if (mainPart != null)
					return "" + mainPart.offset;
				return "";
			}
			return super.handleConfig(pf);
		}
		return "";
	}

    /**
     * Sets the maximum number of parts that will be parsed.
     * By default, only 100 parts will be stored.
     * If set to -1, the maximum part limit is ignored.
     */
    public void setMaxParts(int n) {
        maxParts = n;
        // Lowering the limit drops stored parts beyond it; with 5 parts and n = 3, parts 3 and 4
        // are removed, while n = -1 keeps them all.
        if (parts.size() > n && n != -1)
            parts.setSize(n);
    }

    /**
     * Returns the maximum number of parts that will be stored when  parsing.
     */
    public int getMaxParts() {
        return maxParts;
    }

    /**
     * Remove all parts and start with a clean main part.
     */
    public void clearParts() {
        // Replaces the main part object itself, so its headers, boundary and data are lost; the
        // load actions read what they need from it before calling this.
        parts.clear();
        mainPart = newMainPart();
    }

    /**
     * Parses a MIME Message from a file.
     */
    public void loadFromFile() throws DriverException {
        // The main part's data must already hold the file name bytes; they are decoded with the
        // primary charset when one is set.
        runAction(1);
    }

    /**
     * Parses a MIME Message from the bytes stored in the main part's data.
     */
    public void loadFromBytes() throws DriverException {
        runAction(2);
    }

    /**
     * Builds and saves the current MIME message to a file.
     */
    public void saveToFile() throws DriverException {
        // The target file name is taken from the main part's data.
        runAction(3);
    }

    /**
     * Builds and saves the current MIME message to the main part's data.
     */
    public void saveToBytes() throws DriverException {
        // The built message replaces whatever the main part's data held before.
        runAction(4);
    }

    /**
     * Resets the current MIME message.
     */
    public void clearMessage() throws DriverException {
        runAction(5);
    }

    /**
     * Used to parse a MIME message from an InputStream that supports seeking.
     */
    public void loadFromStream(InputStream stream) throws DriverException {
        try {
            if (!stream.markSupported() && (stream.skip(1) != 1 || stream.skip(-1) != -1))
                throw new DriverException(290, "InputStream must have seeking enabled.");
        } catch (IOException e) {
            throw new DriverException(e, 290, "InputStream must have seeking enabled.");
        }

        // The stream is kept open after parsing so loadPartData can reread part bodies from it
        // later.
        inputStream = stream;
        runAction(6);
    }

    /**
     * Used to save the MIME message content to an OutputStream.
     */
    public void saveToStream(OutputStream stream) throws DriverException {
        outputStream = stream;
        runAction(7);
    }

    /**
     * Gets or sets the location where Temporary files are stored on disk.
     */
    public void setTempFilePath(String s) {
        tempFilePath = StringUtil5.normalizePath(s);
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    /**
     * Gets or sets the boundary string (without the preceding --)
     * that will be used to separate MIME parts.
     */
    public String getBoundary() {
        // Reads the boundary stored in the main part, not the boundary prefix field.
        return mainPart.getBoundary();
    }

    public void setBoundary(String x) throws DriverException {
        mainPart.setBoundary(x);
    }

    public String getMediaType() {
        return mainPart.getContentType();
    }

    public void setMediaType(String x) throws DriverException {
        if (x.equals(mainPart.getContentType()))
            return;
        mainPart.setContentType(x);
    }

    public String getMediaSubtype() {
        return mainPart.getContentSubtype();
    }

    public void setMediaSubtype(String x) throws DriverException {
        if (x.equals(mainPart.getContentSubtype()))
            return;
        mainPart.setContentSubtype(x);
    }

    /**
     * Retrieves the data for the current MIME message, decoding it from the
     * source if the message was loaded from a file or bytes.
     */
    public byte[] getData() {
        // After a file or byte load, decodes the main part's own range from the source and
        // replaces mainPart.data with the decoded body, so the file name or raw message is no
        // longer held there. A decode failure returns an empty array instead of throwing, and
        // after a stream load the data is returned unchanged.
        if (lastAction != 2 && lastAction != 1)
            return mainPart.data;

        try {
            loadPartData(mainPart, false);
            return mainPart.data;
        } catch (DriverException e) {
            return EMPTY_BYTES;
        }

    }

    /**
     * Sets the data for the main part.
     */
    public void setData(byte[] x) throws DriverException {
        // Null is stored as an empty array, so data is never null after this call.
        if (x == null)
            x = EMPTY_BYTES;
        mainPart.data = x;
    }

    /**
     * Gets the headers for the current MIME Message.
     */
    public Vector getHeaders() {
        return mainPart.getHeaders();
    }

    public String getSubject() {
        return mainPart.getHeaderText();
    }

    public void setSubject(String x) {
        mainPart.setHeaderText(x);
    }

    /**
     * Controls whether the MIME boundary is enclosed
     * in quotes or not when added to the Content-Type MIME header.
     * By default, the boundary is quoted.
     */
    public boolean isDontQuoteBoundary() {
        return dontQuoteBoundary;
    }

    public void setDontQuoteBoundary(boolean b) {
        dontQuoteBoundary = b;
    }

    /**
     * If set to true, a blank line before the headers of a sub-part
     * is skipped.
     */
    public boolean isAllowBlankLineBeforeHeaders() {
        return allowBlankLineBeforeHeaders;
    }

    public void setAllowBlankLineBeforeHeaders(boolean value) {
        allowBlankLineBeforeHeaders = value;
    }

    /**
     * Used with multipart MIME Messages, a collection of parts.
     */
    public Vector getParts() {
        return parts;
    }

    /**
     * Gets a MIME part from the Parts Vector.
     */
    public MimePart2 getPart(int idx) throws DriverException {
        // Valid indexes run from 0 to size - 1; anything else fails with 202.
        if (idx < 0 || idx >= parts.size())
            throw new DriverException(202, "MIMEPart index was outside the bounds of the array.");

        return (MimePart2) parts.get(idx);
    }

    public void setPartContentType(int idx, String x) throws DriverException {
        getPart(idx).setContentTypeField(x);
    }

    public void setPartContentSubtype(int idx, String x) throws DriverException {
        getPart(idx).setContentSubtype(x);
    }

    public void setPartCharset(int idx, String x) throws DriverException {
        getPart(idx).setCharset(x);
    }

    public void setPartEncoding(int idx, String x) throws DriverException {
        getPart(idx).setEncodingName(x);
    }

    public void setPartSize(int idx, int n) throws DriverException {
        getPart(idx).setSize(n);
    }

    /**
     * Decodes the body of a part from the last loaded source into the part's
     * data, or into a temporary file when toFile is set.
     */
    public void loadPartData(MimePart2 part, boolean toFile) throws DriverException {
        // Reopens the source named by lastAction and reads only the part's offset and length from
        // it. The body is decoded by the part's encoding: 1 is quoted-printable, 2 is base64 and 5
        // is uuencode, and anything else is copied unchanged. The result becomes the part's data,
        // or a temporary file whose path becomes the part's file name.
        InputStream in = null;
        int mimeStreamPos = 0;
        try {
            boolean closeInput = true;

            switch (lastAction) {
                case 1: {
                    try {
                        String fileName;
                        // The file name is decoded the same way executeAction decodes it for a
                        // file load, so both open the same file.
                        if (codec.getPrimaryCharset().length() > 0)
                            fileName = ByteUtil.decode(fileData, codec.getPrimaryCharset());
                        else
                            fileName = StringUtil5.fromBytes(fileData);

                        in = new BufferedInputStream(new FileInputStream(fileName));
                    } catch (IOException ioe) {
                        throw new DriverException(303, "Could not open file \"" + StringUtil5.fromBytes(mainPart.data) + "\".");
                    }
                    break;
                }

                case 2:
                    in = new ByteArrayInputStream(fileData);
                    break;

                // Marks the caller's stream so the finally block can return it to this position;
                // without mark support, the remaining byte count is remembered so the difference
                // can be skipped back later.
                case 6:
                    in = inputStream;
                    try {
                        if (in.markSupported())
                            in.mark(in.available() + 1);
                        else
                            mimeStreamPos = in.available();
                    } catch (IOException ioe) {
                    }
                    // Tells the range stream not to close the caller's stream.
                    closeInput = false;
                    break;
            }

            partStreams.input = new RangeInputStream(in, part.offset, part.length, closeInput);

            File tempFile = null;
            if (toFile) {
                try {
                    // Created under tempFilePath; its absolute path is given to the part once
                    // decoding succeeds.
                    tempFile = TempFiles.create(tempFilePath);
                    partStreams.output = new BufferedOutputStream(new FileOutputStream(tempFile));
                } catch (IOException ioe) {
                    throw new DriverException(306, "Could not create temporary file.");
                }
            } else
                partStreams.output = new ByteArrayOutputStream();

            try {
                switch (part.getEncoding()) {
                    case 1:
                        partStreams.decodeQuotedPrintable(ignoreInvalidQP);
                        break;

                    case 2:
                        partStreams.decodeBase64();
                        break;

                    case 5: {
                        partStreams.readUuHeader();
                        partStreams.decodeUu();
                        break;
                    }
                    default: {
                        // Unencoded bodies are copied in 65536-byte blocks.
                        byte[] block = new byte[0x10000];
                        int read;
                        while ((read = partStreams.input.read(block)) > 0)
                            partStreams.output.write(block, 0, read);
                    }
                }
            } catch (IOException e) {
                throw new DriverException(304, "Could not write to file.");
            }

            if (toFile)
                part.setFileName(tempFile.getAbsolutePath());
            else
                part.data = ((ByteArrayOutputStream) partStreams.output).toByteArray();
        } finally {
            // A stream supplied by the caller is left open; file and byte sources are closed here.
            if (partStreams.input != null && 6 != lastAction) {
                try {
                    partStreams.input.close();
                } catch (IOException ioe) {
                }
            }

            if (partStreams.output != null) {
                try {
                    partStreams.output.close();
                } catch (IOException ioe) {
                }
            }

            // Returns the caller's stream to where it was. For example, with 1000 bytes available
            // at the start and 400 after reading, skip receives 400 - 1000 = -600.
            if (6 == lastAction && inputStream != null) {
                try {
                    if (inputStream.markSupported())
                        inputStream.reset();
                    else
                        inputStream.skip(inputStream.available() - mimeStreamPos);
                } catch (IOException ioe) {
                }
            }

            // Cleared so the next decode or encode cannot pick up a closed stream.
            partStreams.input = null;
            partStreams.output = null;
        }

    }

    public void setPartFileName(int idx, String x) throws DriverException {
        getPart(idx).setFileName(x);
    }

    /*
        Returns the binary data stored in the part at the given index.
    */
    public byte[] getPartData(int idx) throws DriverException {
        MimePart2 nh = getPart(idx);
        return nh.getData();
    }

    /*
        Sets the binary data of the part at the given index.
    */
    public void setPartData(int partIdx, byte[] valueBytes) throws DriverException {
        MimePart2 part = getPart(partIdx);
        part.setData(valueBytes);
    }

    public void setPartLocation(int partIdx, String strValue) throws DriverException {
        MimePart2 part = getPart(partIdx);
        part.setHeaderText(strValue);
    }

    /*
        Returns the size of the part at the given index.
    */
    public int getPartSize(int partIdx) {
        MimePart2 part = getPart(partIdx);
        return part.getSize();
    }

    /*
        Sets the number of parts to the given count.
    */
    public void truncateParts(int count) throws DriverException {
        if (0 > count && count >= maxParts)
            throw new DriverException(280, "Invalid PartIdx index.");

        // Vector.setSize pads with null entries when count is larger than the current size; with 2
        // parts and a count of 4, indexes 2 and 3 hold null.
        parts.setSize(count);
    }

    /*
        Parses the MIME stream into the main part and its sub-parts.
    */
    void parseStream(InputStream mime, long mimeLength) throws DriverException {
        /*
            Reports progress while the stream is read.
        */
        ProgressInputStream pis = new ProgressInputStream(mime, mimeLength, 0, 100, this, lock);

        /*
            Reads sections of the stream up to a given delimiter.
        */
        BoundaryInputStream bm = new BoundaryInputStream(pis, CRLF_X2_BYTES);

        /*
            Remember the start so the stream can be rewound after parsing.
        */
        if (mime.markSupported()) {
            try {
                mime.mark(mime.available() + 1);
            } catch (IOException ioe) {
                throw new DriverException(ioe);
            }
        }

        /*
            Without preset header bytes, read the main header section
            from the stream.
        */
        if (boundaryBytes.length == 0) {
            // Runs only when no header text was preset; a load that found header text through
            // getSubject() skips reading the stream's header section here. A CRLF is appended to
            // the section before it is stored as the header text that prepareHeaders parses.
            ByteAccumulator tmpbb = new ByteAccumulator();
            tmpbb.put(bm.readSection());
            tmpbb.append(CRLF_BYTES);
            boundaryBytes = tmpbb.toByteArray();
        }

        prepareHeaders(mainPart);
        // The first MIME-Version header must read exactly 1.0 once parenthesised comments are
        // removed and the value is trimmed; "1.0 (built)" passes, while a missing header leaves ""
        // and fails with 281.
        if (requireVersionHeader) {
            String mv = "";
            Vector mainHeaders = mainPart.getHeaders();
            for (int mi = 0; mi < mainHeaders.size(); mi++) {
                TextPair mh = (TextPair) mainHeaders.elementAt(mi);
                if (mh.nameEquals("MIME-Version")) {
                    // Remove comments
                    mv = RegexUtil.regexReplace(mh.getText(), "(\\([^\\)]*\\))", "");
                    mv = mv.trim();
                    break;
                }
            }

            if (!mv.equals("1.0"))
                throw new DriverException(281, "Unknown MIME Version.");
        }

        // The main body starts where the header section ended.
        mainPart.offset = bm.getPosition();
        if (getBoundary().length() != 0) {
            bm.setDelimiterCheck(true);
            bm.setBoundary(StringUtil5.toBytes("--" + getBoundary()));
            bm.setCodec(codec);
            bm.scanToBoundary();
            // Subtracts the length of "--" plus the boundary from the position the scan reached;
            // with offset 100, boundary "abc" and position 160, the length is 160 - 100 - 5 = 55.
            mainPart.length = bm.getPosition() - mainPart.offset - (getBoundary().length() + 2);

            String mBoundary = "--" + getBoundary();
            // Two more than the delimiter length, i.e. boundary length + 4; for "abc" the
            // delimiter "--abc" has 5 characters, giving 7, which is subtracted from each part's
            // length below.
            int mBoundaryLen = mBoundary.length() + 2;
            // With the default limit of 100, parsing stops after the 100th part, and the rest of
            // the message is not split into parts.
            while (maxParts == -1 || parts.size() < maxParts) {
                // Each pass first reads the part's header section up to a blank line, then
                // switches to boundary scanning for its body.
                bm.setDelimiterCheck(false);
                bm.setBoundary(CRLF_X2_BYTES);

                byte[] bb = bm.readSection();

                /*
                    A blank line may precede the headers of the part.
                */
                if (bb.length == 0 && isAllowBlankLineBeforeHeaders()) {
                    bb = bm.readSection();

                    // If the section after the skipped blank line is neither the end marker nor
                    // already CRLF-led, a CRLF is prepended so the check below treats it as header
                    // text.
                    if (bb.length > 0 && !ByteAccumulator.startsWith(bb, StringUtil5.toBytes("--")) && !ByteAccumulator.startsWith(bb, CRLF_BYTES)) {
                        ByteAccumulator tmpbb = new ByteAccumulator(CRLF_BYTES);
                        tmpbb.append(bb);
                        bb = tmpbb.toByteArray();
                    }
                }

                // Bytes starting with "--" right after a boundary mark the closing delimiter,
                // which ends the loop.
                if (ByteAccumulator.startsWith(bb, StringUtil5.toBytes("--")))
                    break;

                MimePart2 nh = newSubPart();
                if (ByteAccumulator.startsWith(bb, CRLF_BYTES)) {
                    ByteAccumulator tmpbb = new ByteAccumulator();
                    // Drops the two leading CRLF bytes and appends one at the end, so
                    // "\r\nContent-Type: text/plain" becomes "Content-Type: text/plain\r\n"; a
                    // section without that leading CRLF gives the part no headers.
                    tmpbb.putRange(bb, 2, bb.length - 2);
                    tmpbb.append(CRLF_BYTES);
                    boundaryBytes = tmpbb.toByteArray();
                } else
                    boundaryBytes = EMPTY_BYTES;

                // Listener events use parts.size() as the index, which matches the index this part
                // receives from addPart below.
                prepareHeaders(nh);
                nh.offset = bm.getPosition();
                bm.setDelimiterCheck(true);
                bm.setBoundary(StringUtil5.toRawBytes(mBoundary));

                // When the stream ends without another boundary, AllowMissingBoundary keeps the
                // rest of the stream as the last part with no delimiter length subtracted;
                // otherwise parsing fails with 282.
                if (!bm.scanToBoundary()) {
                    if (isAllowMissingBoundary()) {
                        nh.length = bm.getPosition() - nh.offset;
                        addPart(nh);
                        break;
                    }

                    throw new DriverException(282, "No MIME-boundary found.");
                }
                nh.length = bm.getPosition() - nh.offset - mBoundaryLen;
                addPart(nh);
            }
        } else {
            // With no boundary, everything after the headers is the body and the main part itself
            // becomes the only stored part; with mimeLength 500 and offset 120, the length is 380.
            mainPart.length = mimeLength - mainPart.offset;
            parts.add(mainPart);
        }

        // Rewinds the source so its position matches the start again, which later loadPartData
        // calls rely on for streams.
        try {
            if (mime.markSupported())
                mime.reset();
            else
                mime.skip(-bm.getTotalRead());
        } catch (IOException ioe) {
            throw new DriverException(ioe);
        }
    }

    /**
     * Both factories build parts the same way; a subclass can override either one.
     */
    protected MimePart2 newMainPart() {
        return new MimePart2(false, this);
    }

    protected MimePart2 newSubPart() {
        return new MimePart2(false, this);
    }

    /**
     * For the main part, generates a boundary from the prefix and a random number when none is
     * set, defaults the content type to multipart/mixed, and puts MIME-Version: 1.0 first if it is
     * absent. Each header becomes "Name: value" followed by CRLF, folded through the codec with a
     * limit of 70 unless dontFoldHeaders is set.
     */
    private String buildHeaders(MimePart2 part) throws DriverException {
        if (part == mainPart && getBoundary().length() == 0)
            setBoundary(boundary + StringUtil5.cleanup(StringUtil5.tail(1, StringUtil5.intToString(random.nextInt()))));

        if (part == mainPart && part.getContentType().equals(""))
            part.setContentType("multipart/mixed");

        StringBuffer headers = new StringBuffer();
        Vector headerList = part.getHeaders();

        if (part == mainPart) {
            Vector mainHeaders = part.getHeaders();
            // The header is inserted into the main part's own list, so it remains after the save.
            if (!HeaderUtil2.containsHeader(mainHeaders, "MIME-Version"))
                mainHeaders.insertElementAt(new TextPair("MIME-Version", "1.0"), 0);
        }

        for (int hi = 0; hi < headerList.size(); hi++) {
            TextPair th = (TextPair) headerList.elementAt(hi);
            String headerText = th.getName() + ": ";
            if (!dontFoldHeaders) {
                headers.append(codec.encodeWord(headerText, th.getText(), 70));
            } else {
                headers.append(headerText + th.getText());
            }

            headers.append("\r\n");
        }

        return headers.toString();
    }

    /**
     * Parses the current header text in boundaryBytes into name and value pairs, decodes encoded
     * words in each value, reports every header to the listener, and applies the pairs to the
     * part. After that it renames the part's charset through alternateCharsetNames.
     */
    private void prepareHeaders(MimePart2 part) {
        String boundaryString = codec.toTextInCharset(boundaryBytes);
        Vector headerList = new Vector();

        /*
            Grab the headers and any parameters belonging to
            the headers.
        */
        HeaderUtil2.parseHeaders(headerList, boundaryString);

        for (int hi = 0; hi < headerList.size(); hi++) {
            TextPair header = (TextPair) headerList.elementAt(hi);
            header.setText(codec.decodeHeader(header.getText()));
        }

        // Listeners get -1 for the main part, otherwise the index this part will be stored at.
        int pi = parts.size();
        if (part == mainPart)
            pi = -1;

        for (int hi = 0; hi < headerList.size(); hi++) {
            TextPair header = (TextPair) headerList.elementAt(hi);
            firePartData(pi, header.getName(), StringUtil5.toBytes(header.getText()));
        }

        part.applyHeaders(headerList, true, part == mainPart);

        // The case-insensitive contains test is a quick pre-check; the loop then replaces the
        // charset with the text after "name:" in the matching entry.
        if (alternateCharsetNames.length() > 0 && part.charset.length() > 0 && alternateCharsetNames.toLowerCase().contains(part.charset.toLowerCase() + ":")) {
            String[] alternateCharsetList = StringUtil5.split(alternateCharsetNames, ";", true);
            for (int i = 0; i < alternateCharsetList.length; i++) {
                if (alternateCharsetList[i].toLowerCase().startsWith(part.charset.toLowerCase() + ":"))
                    part.charset = alternateCharsetList[i].substring(part.charset.length() + 1);
            }
        }
    }

    private void writePart(OutputStream stream, int idx) throws DriverException {
        MimePart2 part = getPart(idx);
        writePartTo(stream, part);
    }

    /**
     * Reads the body from the part's input stream if it has one, otherwise from its file,
     * otherwise from its data. Encoding 1 is written as quoted-printable and 2 as base64, and
     * every other value, 5 included, is copied unchanged in 20000-byte blocks. The input is closed
     * afterwards, including a stream the part supplied, while the output stays open for
     * writeMessage.
     */
    private void writePartTo(OutputStream stream, MimePart2 part) throws DriverException {
        try {
            InputStream in;
            if (part.getInputStream() != null)
                in = part.getInputStream();
            else {
                if (part.getFileName().length() > 0) {
                    try {
                        in = new BufferedInputStream(new FileInputStream(part.getFileName()));
                    } catch (IOException e) {
                        throw new DriverException(4, "Could not open file \"" + part.getFileName() + "\" for read.");
                    }
                } else
                    in = new ByteArrayInputStream(part.data);
            }

            int partSize = part.getSize();
            // The part's share of progress: a 50-byte part with totalSize 100 takes 50 points,
            // reported from bodyOffset up to bodyOffset + 50.
            int bodyGoal = (int) (partSize * 100 / this.totalSize);

            /*
                Reports progress while the part is copied.
            */
            this.partStreams.input = new ProgressInputStream(in, partSize, this.bodyOffset, this.bodyOffset + bodyGoal, this, this.lock);
            this.partStreams.output = stream;
            this.bodyOffset += bodyGoal;

            try {
                switch (part.getEncoding()) {
                    case 1:
                        this.partStreams.encodeQuotedPrintable();
                        break;

                    case 2:
                        this.partStreams.encodeBase64();
                        break;

                    default: {
                        byte[] block = new byte[20000];
                        int read;
                        while ((read = this.partStreams.input.read(block)) > 0)
                            this.partStreams.output.write(block, 0, read);
                    }
                }
            } catch (IOException e) {
                throw new DriverException(304, "Could not write to file.");
            }
        } finally {
            if (this.partStreams.input != null) {
                try {
                    this.partStreams.input.close();
                } catch (IOException ioe) {
                }
            }

            this.partStreams.input = null;
            this.partStreams.output = null;
        }
    }

    /*
        @param b  write a line break before the first boundary.
    */
    void setWriteLeadingBoundary(boolean b) {
        writeLeadingBoundary = b;
    }

    /*
        Writes the bytes, wrapping any failure in a DriverException.
    */
    private static void writeBytes(OutputStream stream, byte[] bb) throws DriverException {
        writeBytesRange(stream, bb, 0, bb.length);
    }

    /**
     * Any exception, runtime ones included, is reported as error 304.
     */
    private static void writeBytesRange(OutputStream stream, byte[] bb, int offset, int len) throws DriverException {
        try {
            stream.write(bb, offset, len);
        } catch (Exception e) {
            throw new DriverException(e, 304, "Could not write to file.");
        }
    }

    //Writes the current MIME message to the supplied output stream.
    private void writeMessage(OutputStream stream) throws DriverException {
        // Headers are always built, so a boundary is generated and MIME-Version is inserted even
        // when includeHeaders keeps them from being written. With no parts, nothing but the
        // optional headers is written.
        String headers = buildHeaders(mainPart);
        if (includeHeaders) {
            byte[] headerBytes = StringUtil5.toRawBytes(headers);
            writeBytes(stream, headerBytes);
        }

        if (parts.size() > 0) {
            if (writeLeadingBoundary)
                writeBytes(stream, CRLF_BYTES);

            // This local array shadows the field of the same name and holds only the delimiter
            // line.
            byte[] boundaryBytes = StringUtil5.toRawBytes("--" + getBoundary());
            writeBytes(stream, boundaryBytes);

            bodyOffset = 0;
            // Starting at 1 keeps the progress division in writePartTo from dividing by zero when
            // all parts are empty; sizes 30 and 69 give a total of 100.
            totalSize = 1;
            for (int i = 0; i < parts.size(); i++) {
                totalSize += getPartSize(i);
            }

            for (int i = 0; i < parts.size(); i++) {
                MimePart2 part = getPart(i);
                writeBytes(stream, CRLF_BYTES);
                writeBytes(stream, StringUtil5.toRawBytes(buildHeaders(part)));
                // Each header line already ends in CRLF, so this CRLF makes the blank line that
                // separates headers from the body.
                writeBytes(stream, CRLF_BYTES);
                writePart(stream, i);
                writeBytes(stream, CRLF_BYTES);
                writeBytes(stream, boundaryBytes);
            }

            // Following the last delimiter with "--" turns it into the closing delimiter, for
            // example "--abc--".
            writeBytes(stream, StringUtil5.toRawBytes("--\r\n"));
        }
    }

    /*
        Executes the operation dictated by the supplied action id.
        @param actionId the operation to perform.
    */
    public void runAction(int actionId) throws DriverException {
        executeAction(actionId);
    }

    /**
     * Releases the parts of the message and their data (action 5), as when a request that used
     * it finishes.
     */
    public void release() throws DriverException {
        runAction(5);
    }

    /**
     * Same as release: discards all parts and the main part.
     */
    public void cancel() throws DriverException { release(); }

    //Executes the action.
    private void executeAction(int actionId) throws DriverException {
        InputStream in = null;
        OutputStream out = null;
        byte[] mimeData;
        String mimeFileData;

        // An overlapping or reentrant call fails at once with 284; actionState returns to 0 in the
        // finally block even when the action throws.
        synchronized (lock) {
            if (actionState != 0)
                throw new DriverException(284, "Busy performing current action.");
            actionState = actionId;
        }

        try {
            switch (actionId) {
                case 1:
                    // The subject text and data must be read before clearParts replaces the main
                    // part; the subject becomes the preset header text for parseStream, and the
                    // data, holding the file name, is put back afterwards.
                    fileData = mainPart.data;
                    if (codec.getPrimaryCharset().length() > 0) {
                        boundaryBytes = ByteUtil.encode(getSubject(), codec.getPrimaryCharset());
                        mimeFileData = ByteUtil.decode(fileData, codec.getPrimaryCharset());
                    } else {
                        boundaryBytes = ByteUtil.toAsciiBytes(getSubject());
                        mimeFileData = StringUtil5.fromBytes(fileData);
                    }
                    in = new BufferedInputStream(new FileInputStream(mimeFileData));
                    clearParts();
                    mainPart.data = fileData;
                    // The file length serves as the total for progress reporting.
                    parseStream(in, (new File(mimeFileData)).length());
                    break;

                case 2:
                    fileData = mainPart.data;
                    if (codec.getPrimaryCharset().length() > 0)
                        boundaryBytes = ByteUtil.encode(getSubject(), codec.getPrimaryCharset());
                    else
                        boundaryBytes = ByteUtil.toAsciiBytes(getSubject());
                    in = new ByteArrayInputStream(mainPart.data);
                    clearParts();
                    mainPart.data = fileData;
                    parseStream(in, fileData.length);
                    break;

                case 3:
                    // Unlike a file load, the file name is decoded without the primary charset.
                    out = new BufferedOutputStream(new FileOutputStream(StringUtil5.fromBytes(mainPart.data)));
                    writeMessage(out);
                    try {
                        out.flush();
                    } catch (IOException ex) {
                        throw new DriverException(304, "Could not write to file.");
                    }
                    break;

                case 4:
                    out = new ByteArrayOutputStream();
                    writeMessage(out);
                    mimeData = ((ByteArrayOutputStream) out).toByteArray();
                    mainPart.data = mimeData;
                    break;

                case 5:
                    clearParts();
                    break;

                case 6:
                    fileData = mainPart.data;
                    if (codec.getPrimaryCharset().length() > 0)
                        boundaryBytes = ByteUtil.encode(getSubject(), codec.getPrimaryCharset());
                    else
                        boundaryBytes = ByteUtil.toAsciiBytes(getSubject());
                    in = inputStream;
                    clearParts();
                    mainPart.data = fileData;
                    // available() is used as the message length for progress.
                    parseStream(in, in.available());
                    break;

                case 7:
                    out = outputStream;
                    // The finally block closes this caller-supplied output stream once writing
                    // ends.
                    writeMessage(out);
                    break;
            }
        } catch (IOException e) {
            // An IOException here, such as a file that cannot be opened, becomes 303, while a
            // DriverException passes through unchanged.
            throw new DriverException(303, "Could not open file.");
        } finally {
            if (in != null && 6 != actionId) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }

            in = null;
            out = null;
            // Recorded even when the action failed, so loadPartData uses this source on its next
            // call.
            lastAction = actionId;
            actionState = 0;
        }
    }

    /**
     * Fired for each header parsed out of a part.
     *
     * @param partNumber the zero-based part number, or -1 for the main part
     * @param name       the header name
     * @param value      the header value
     */
    public void firePartData(int partNumber, String name, byte[] value) {
        if (listener != null) {
            listener.onPartData(partNumber, name, value);
        }
    }

    /**
     * Passes an action to the listener.
     */
    public void fireAction(int action) {
        if (listener != null) {
            listener.onAction(action);
        }
    }

    /**
     * No maxParts check is made here; parseStream enforces the limit before calling this.
     */
    public void addPart(MimePart2 part) {
        parts.add(part);
    }
}
