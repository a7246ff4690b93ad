/*
 * Builds signed HTTP requests: headers are stored through setHeaderValue in dedicated fields or
 * name/value lists, then appendExtraHeaders writes an "Authorization: SharedKey" line followed by
 * every stored header. The signature is an HMAC-SHA256 over a canonical string whose layout
 * depends on authType2 and on whether apiVersion passes usesDateBasedVersion. buildRequestUrl
 * assembles the target URL from url or the account and host, the encoded path, and query pairs
 * added through addHeaderPair. reset and resetRequestState clear per-request state, and
 * getOrSetProperty exposes configuration by name.
 */
package GardeZa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class SharedKeyRequest extends DocumentParser {
	/**
	 * Parallel lists: xmsHeaderNames.get(i) pairs with xmsHeaderValues.get(i); setHeaderValue
	 * fills them for names starting with "x-ms-", and they are both written as headers and
	 * included in the signed string.
	 */
	private StringRecordList xmsHeaderNames = new StringRecordList();
	private StringRecordList xmsHeaderValues = new StringRecordList();

	/**
	 * Parallel lists for headers that match neither a dedicated field nor the x-ms- prefix;
	 * appendExtraHeaders writes them, but no signature string includes them.
	 */
	private StringRecordList headerNames = new StringRecordList();

	private StringRecordList headerValues = new StringRecordList();

	/**
	 * Each standard header holds one value, and setHeaderValue overwrites it; an empty value
	 * leaves the header out of appendExtraHeaders but still adds an empty line to the full
	 * signature string.
	 */
	private TextBuffer contentEncoding = new TextBuffer();

	private TextBuffer contentLanguage = new TextBuffer();

	private TextBuffer contentLength = new TextBuffer();

	private TextBuffer contentMd5 = new TextBuffer();

	private TextBuffer date = new TextBuffer();

	private TextBuffer ifModifiedSince = new TextBuffer();

	private TextBuffer ifNoneMatch = new TextBuffer();

	private TextBuffer ifUnmodifiedSince = new TextBuffer();

	private TextBuffer range2 = new TextBuffer();

	/**
	 * Kept trimmed; used in the Authorization line, the default host name and the canonical
	 * resource path.
	 */
	private TextBuffer accountName = new TextBuffer();

	private TextBuffer accessKey = new TextBuffer();

	/**
	 * Pattern text passed to contextSettings.format by appendEncodedPathChecked; set through the
	 * DateFormat property.
	 */
	private TextBuffer dateFormat = new TextBuffer();
	private DateFormatter contextSettings = new DateFormatter();
	protected TextBuffer url = new TextBuffer();

	protected TextBuffer etag = new TextBuffer();

	protected TextBuffer contentType2 = new TextBuffer();

	protected TextBuffer ifMatch = new TextBuffer();

	/**
	 * Resource path text; appendCanonicalizedPath encodes it for both the request URL and the
	 * canonical resource in the signature.
	 */
	protected TextBuffer encodedChars = new TextBuffer();

	protected TextBuffer pendingData = new TextBuffer();

	/**
	 * reset sets this to "2014-02-14"; it is sent as x-ms-version, and usesDateBasedVersion parses
	 * it to pick the signature layout.
	 */
	protected TextBuffer apiVersion = new TextBuffer();

	protected TextBuffer dataServiceVersion = new TextBuffer();

	protected TextBuffer maxDataServiceVersion = new TextBuffer();

	/**
	 * Header lines separated by CRLF; finishConnect splits them and routes each one through
	 * setHeaderValue.
	 */
	protected TextBuffer rawHeaders = new TextBuffer();

	protected TextBuffer lastModified = new TextBuffer();

	protected TextBuffer host2 = new TextBuffer();

	/**
	 * sendSocks5Begin searches this text for the response status code and raises error 601 when
	 * the code is not contained in it.
	 */
	protected TextBuffer errorCode = new TextBuffer();
	/**
	 * NamePair entries queued by logHeader; addMetaHeaders turns each entry into an x-ms-meta-
	 * header.
	 */
	protected Vector metaList = new Vector();
	/**
	 * Zero selects the layout built by appendSignatureBody; any other value selects
	 * appendSignatureBodyDate. Set by checkJdk.
	 */
	protected int authType2;
	protected int timeout;

	/**
	 * close sets this flag and resetRequestState clears it; sendSocks5Begin throws 301 while it is
	 * set.
	 */
	private boolean interrupted;
	/**
	 * Stays false until the constructor body runs, so reset returns early if it is called before
	 * then, when field initializers may not have run yet.
	 */
	private boolean initialized = false;
	/**
	 * NamePair list filled by addHeaderPair; each entry becomes a query parameter in
	 * buildRequestUrl and a line of the canonical resource.
	 */
	private Vector metaHeaders = new Vector();
	private boolean useHttps;
	private final String gmtDatePattern = "EEE, dd MMM yyyy HH:mm:ss ";
	/**
	 * The pattern ends in a space because appendGmtDate appends the literal "GMT" after the
	 * formatted time.
	 */
	private final SimpleDateFormat gmtDateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss ");
	protected boolean debugTrace;
	private Visitable listener2 = null;

	/**
	 * Sets initialized, sets authType2 to 0, calls contextSettings.initNames, keeps the owner as
	 * listener2 when it is Visitable, then runs reset; any ApiException from reset is dropped.
	 */
	public SharedKeyRequest(Object owner, Object context) {
		super(owner, context);
		initialized = true;

		checkJdk(0);
		contextSettings.initNames();

		if (owner instanceof Visitable) {
			listener2 = (Visitable) owner;
		}

		try {
			reset();
		} catch (ApiException e) {
		}
	}

	/**
	 * Returns the trimmed account name stored by configureProxy.
	 */
	public String sendConnectRequest() {
		return accountName.getText();
	}

	public String getAccessKey() {
		return accessKey.getText();
	}

	/**
	 * Returns the HTTPS flag set by prepareAuth; buildRequestUrl uses it to choose the scheme.
	 */
	public boolean getNullChallenge() {
		return useHttps;
	}

	public int sendNtlmConnect() {
		return authType2;
	}

	@Override
	public String getOtherHeaders() {
		return rawHeaders.getText();
	}

	/**
	 * The trimmed text is what computeSignature later decodes into the HMAC key.
	 */
	public int setAccessKey(String key) {
		accessKey.setText(key);
		accessKey.trim();

		return 0;
	}

	public int prepareAuth(boolean https) {
		useHttps = https;
		return 0;
	}

	public int configureProxy(String account) {
		accountName.setText(account);
		accountName.trim();
		return 0;
	}

	public int checkJdk(int authType) {
		authType2 = authType;
		return 0;
	}

	@Override
	public void setOtherHeaders(String algorithm) {
		rawHeaders.setText(algorithm);
	}

	/**
	 * Writes the Authorization line first, then each non-empty standard header, then the general
	 * and x-ms- lists in insertion order, each ending in CRLF. The signature is computed here from
	 * the current fields, so every header must be set before this runs.
	 */
	@Override
	protected void appendExtraHeaders(StringBuffer s) {
		appendAuthHeader(s);

		if (!(contentEncoding.equals(""))) {
			s.append("Content-Encoding: ");
			s.append(contentEncoding.getText());
			s.append("\r\n");
		}

		if (!(contentLanguage.equals(""))) {
			s.append("Content-Language: ");
			s.append(contentLanguage.getText());
			s.append("\r\n");
		}

		if (!(contentMd5.equals(""))) {
			s.append("Content-MD5: ");
			s.append(contentMd5.getText());
			s.append("\r\n");
		}

		if (!(contentLength.equals(""))) {
			s.append("Content-Length: ");
			s.append(contentLength.getText());
			s.append("\r\n");
		}

		if (!(contentType2.equals(""))) {
			s.append("Content-Type: ");
			s.append(contentType2.getText());
			s.append("\r\n");
		}

		if (!(date.equals(""))) {
			s.append("Date: ");
			s.append(date.getText());
			s.append("\r\n");
		}

		if (!(ifModifiedSince.equals(""))) {
			s.append("If-Modified-Since: ");
			s.append(ifModifiedSince.getText());
			s.append("\r\n");
		}

		if (!(ifMatch.equals(""))) {
			s.append("If-Match: ");
			s.append(ifMatch.getText());
			s.append("\r\n");
		}

		if (!(ifNoneMatch.equals(""))) {
			s.append("If-None-Match: ");
			s.append(ifNoneMatch.getText());
			s.append("\r\n");
		}

		if (!(ifUnmodifiedSince.equals(""))) {
			s.append("If-Unmodified-Since: ");
			s.append(ifUnmodifiedSince.getText());
			s.append("\r\n");
		}

		if (!(range2.equals(""))) {
			s.append("Range: ");
			s.append(range2.getText());
			s.append("\r\n");
		}

		// Repeated names are written as separate lines, one per stored value.
		for (int i = 0; i < headerNames.size(); i++) {
			s.append(headerNames.get(i));
			s.append(": ");
			s.append(headerValues.get(i));
			s.append("\r\n");
		}

		for (int i2 = 0; i2 < xmsHeaderNames.size(); i2++) {
			s.append(xmsHeaderNames.get(i2));
			s.append(": ");
			s.append(xmsHeaderValues.get(i2));
			s.append("\r\n");
		}
	}

	/**
	 * Chooses the canonical layout by authType2, signs it, and writes the result; for example,
	 * account acct and signature S give "Authorization: SharedKey acct:S" followed by CRLF.
	 */
	private void appendAuthHeader(StringBuffer s) {
		TextBuffer signatureBody = new TextBuffer();
		TextBuffer signature = new TextBuffer();

		if (sendNtlmConnect() == 0) {
			appendSignatureBody(signatureBody);
		} else {
			appendSignatureBodyDate(signatureBody);
		}

		computeSignature(signatureBody, signature);
		s.append("Authorization: SharedKey ");
		s.append(sendConnectRequest());
		s.append(":");
		s.append(signature.getText());
		s.append("\r\n");
	}

	/**
	 * Versions that pass usesDateBasedVersion get the full layout; any other version gets the
	 * short one.
	 */
	protected void appendSignatureBody(TextBuffer s) {
		if (usesDateBasedVersion()) {
			appendFullSignatureString(s);
		} else {
			appendShortSignatureString(s);
		}
	}

	/**
	 * Same version test as appendSignatureBody, but both branches lead with the x-ms-date value.
	 */
	protected void appendSignatureBodyDate(TextBuffer s) {
		if (usesDateBasedVersion()) {
			appendDateSignatureString(s);
		} else {
			appendDateOnlyString(s);
		}
	}

	protected int buildRequestUrl(TextBuffer s) {
		s.clear();

		if (url.length() > 0) {
			if (s.endsWith("/")) {
				s.keepRange(0, s.length() - 1);
			}

			s.append(url.getText());
		} else {
			if (useHttps) {
				s.append("https://");
			} else {
				s.append("http://");
			}

			s.append(sendConnectRequest());
			s.append(".");
			s.append(host2.getText());
		}

		TextBuffer tempBuffer = new TextBuffer();
		appendCanonicalizedPath(tempBuffer);
		s.append(tempBuffer.getText());

		// Holds "?" before the first pair and "&" before each later one.
		TextBuffer separator = new TextBuffer();
		separator.setText("?");

		StringRecordList names = new StringRecordList();
		StringRecordList values = new StringRecordList();

		collectHeaderNames(names);

		// Each distinct name appears once, and its values are joined with an encoded comma; pairs
		// (a,1) and (a,2) give "a=1%2c2".
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			TextBuffer value = new TextBuffer();
			TextBuffer valueSeparator = new TextBuffer();

			collectHeaderValues(name, values);

			for (int j = 0; j < values.size(); j++) {
				value.append(valueSeparator.getText());
				value.appendUrlEncoded(values.get(j));
				valueSeparator.setText("%2c");
			}

			s.append(separator.getText());
			s.appendUrlEncoded(name);
			s.append("=");
			s.append(value.getText());
			separator.setText("&");
		}

		return 0;
	}

	protected int buildUrlFromBuffer(UrlContainer container) {
		buildRequestUrl(container.getUrlBuffer());
		return 0;
	}

	/**
	 * The shared formatter gets its time zone on each call before formatting the current time; the
	 * result is the pattern's fields followed by "GMT".
	 */
	protected int appendGmtDate(TextBuffer s) {
		s.clear();
		Date date = new Date();
		gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		s.setText(gmtDateFormat.format(date));
		s.append("GMT");
		return 0;
	}

	/**
	 * Writes dateIn, or the current time when dateIn is empty, shifted by offset seconds, in UTC
	 * yyyy-MM-dd'T'HH:mm:ss'Z' form. An unparsable dateIn raises ApiException 601. The offset is
	 * cast to int, so it must fit in int range.
	 */
	protected void appendOffsetDate(TextBuffer sb, long offset, String dateIn) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		pattern.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (dateIn.length() == 0) {
			cal.setTime(new Date());
		} else {
			try {
				cal.setTime(pattern.parse(dateIn));
			} catch(ParseException p) {
				throw new ApiException(601, "Error when parsing date: " + dateIn +".");
			}
		}
		cal.add(Calendar.SECOND, (int)offset);
		sb.setText(pattern.format(cal.getTime()));
	}

	/**
	 * Restores defaults for the flags, timeout, account, key, url, path and the version strings,
	 * clears per-request state, then runs the superclass reset. Returns at once until the
	 * constructor has set initialized.
	 */
	@Override
	public void reset() throws ApiException {
		if (initialized == false)
			return;

		debugTrace = false;
		useHttps = false;
		timeout = 0;

		metaHeaders.clear();
		metaList.clear();
		accountName.setText("");
		encodedChars.setText("");
		url.setText("");
		accessKey.setText("");

		etag.setText("");
		rawHeaders.setText("");
		lastModified.setText("");
		apiVersion.setText("2014-02-14");
		dataServiceVersion.setText("1.0;NetFx");
		maxDataServiceVersion.setText("1.0;NetFx");


		// rawHeaders was cleared just above, so the finishConnect call inside this adds nothing
		// here.
		resetRequestState();

		super.reset();
	}

	/**
	 * Prefixes each metaList name with "x-ms-" + "meta-" unless it already starts that way, then
	 * stores it through setHeaderValue, which puts it in the x-ms- lists and so in the signed
	 * headers; for example, color becomes x-ms-meta-color.
	 */
	protected void addMetaHeaders() {
		for(int i = 0; i < metaList.size(); i++) {
			NamePair nPair = (NamePair) metaList.get(i);
			TextBuffer name = new TextBuffer();
			name.setText(nPair.getName());

			if(!name.startsWith("x-ms-meta-")) {
				name.setText("x-ms-meta-");
				name.append(nPair.getName());
			}
			setHeaderValue(name.getText(), nPair.getValue());
		}
	}

	/**
	 * The flag set here makes the next sendSocks5Begin throw 301.
	 */
	@Override
	public void close() throws ApiException {
		interrupted = true;
		super.close();
	}

	/**
	 * Clears every per-request header, the interrupted flag and metaHeaders, and empties the
	 * superclass other-headers; finishConnect then reapplies rawHeaders, so lines configured there
	 * are restored after each reset.
	 */
	protected void resetRequestState() {
		pendingData.clear();
		xmsHeaderNames.clear();
		xmsHeaderValues.clear();
		headerNames.clear();
		headerValues.clear();
		contentEncoding.clear();
		contentLanguage.clear();
		contentLength.clear();
		contentMd5.clear();
		contentType2.clear();
		date.clear();
		ifModifiedSince.clear();
		ifMatch.clear();
		ifNoneMatch.clear();
		ifUnmodifiedSince.clear();
		range2.clear();
	
		interrupted = false;
		metaHeaders.clear();

		super.setOtherHeaders("");
		finishConnect();
	}

	/**
	 * Signs stringToSign with HMAC-SHA256, keyed by the access key passed through
	 * ByteUtils.decode, and stores the encoded digest in signature. With debugTrace on, the string
	 * to sign is first reported through fireStatus. If hashing throws, signature is left as it
	 * was; the method always returns 0.
	 */
	protected int computeSignature(TextBuffer stringToSign, TextBuffer signature) {
		int i = 0;

		if (debugTrace) {
			TextBuffer buffer2 = new TextBuffer();
			buffer2.setText("Data to sign: ");
			buffer2.append(stringToSign.getText());
			fireStatus("", -1, buffer2.getText());
		}

		byte[] data = stringToSign.getBytes();
		byte[] key = ByteUtils.decode(getAccessKey());

		try {
			BinaryValue4 mac = CryptoUtils3.createKeyFactory("hmacsha256");
			mac.setKey(key);
			byte[] digest = mac.computeHash(data);
			signature.setText(ByteUtils.encode(digest));
		} catch (Exception ex) {
		}

		return i;
	}

	/**
	 * Adds the pair to metaHeaders, which feeds the query string and the canonical resource; a
	 * zero-length name or value is dropped. Duplicates are kept and later joined per name. Always
	 * returns 0.
	 */
	protected int addHeaderPair(String h, String v) {
		if (lengthOf(h) == 0) {
			return 0;
		}

		int i = 0;

		if (lengthOf(v) > 0) {
			NamePair pair = new NamePair();
			pair.setName(h);
			pair.setValue(v);
			metaHeaders.add(pair);
		}

		return i;
	}

	/**
	 * Standard names are checked before the x-ms- prefix. A recognised name replaces its field's
	 * value, an x-ms- name is appended to the x-ms- lists, and any other name goes to the general
	 * lists.
	 */
	protected void setHeaderValue(String h, String v) {
		TextBuffer temp = new TextBuffer();
		temp.setText(h);

		if (compareText(h, "Content-Encoding") == 0) {
			contentEncoding.setText(v);
		} else if (compareText(h, "Content-Language") == 0) {
			contentLanguage.setText(v);
		} else if (compareText(h, "Content-Length") == 0) {
			contentLength.setText(v);
		} else if (compareText(h, "Content-MD5") == 0) {
			contentMd5.setText(v);
		} else if (compareText(h, "Content-Type") == 0) {
			contentType2.setText(v);
		} else if (compareText(h, "Date") == 0) {
			date.setText(v);
		} else if (compareText(h, "If-Modified-Since") == 0) {
			ifModifiedSince.setText(v);
		} else if (compareText(h, "If-Match") == 0) {
			ifMatch.setText(v);
		} else if (compareText(h, "If-None-Match") == 0) {
			ifNoneMatch.setText(v);
		} else if (compareText(h, "If-Unmodified-Since") == 0) {
			ifUnmodifiedSince.setText(v);
		} else if (compareText(h, "Range") == 0) {
			range2.setText(v);
		} else if (temp.startsWith("x-ms-")) {
			xmsHeaderNames.add(h);
			xmsHeaderValues.add(v);
		} else {
			headerNames.add(h);
			headerValues.add(v);
		}
	}

	/**
	 * Stores the current GMT time as x-ms-date, which the date-led signature layouts read back.
	 */
	protected void setDateHeader() {
		TextBuffer s = new TextBuffer();

		appendGmtDate(s);
		setHeaderValue("x-ms-date", s.getText());
	}

	/**
	 * Adds x-ms-version only when the version passes usesDateBasedVersion; an empty version passes
	 * that test, so it is first set back to the default.
	 */
	protected void sendSocks4aConnect() {
		if (!(usesDateBasedVersion())) {
			return;
		}

		if (apiVersion.length() == 0) {
			apiVersion.setText("2014-02-14");
		}

		setHeaderValue("x-ms-version", apiVersion.getText());
	}

	/**
	 * Parses the response body as XML and sets error to "Code:Message" from /Error/Code and
	 * /Error/Message. With an empty body, or if parsing or selection throws, error keeps its
	 * earlier text.
	 */
	protected void readErrorDetails(TextBuffer error) {
		TextBuffer xml = new TextBuffer();
		TextBuffer errorText = new TextBuffer();
		xml.setBytes(getTransferredData());

		if(xml.length() != 0) {
			try {
				XmlDocument2 document = new XmlDocument2(null, this);
				document.setLenient(true);
				document.parse(xml.getText());
				document.selectPath("/Error/Code");
				errorText.setText(document.getSelectedText());
				errorText.appendChar(':');
				document.selectPath("/Error/Message");
				errorText.append(document.getSelectedText());
				error.setText(errorText.getText());
			} catch(Exception ex) {
			}
		}
	}
	
	/**
	 * Index runs from 0 to sendSocks5Auth() - 1, which is the response header count.
	 */
	protected String getMetaName(int index) {
		return ((HeaderField)getResponseHeaders().get(index)).getName();
	}
	
	protected String getMetaValue(int index) {
		return ((HeaderField)getResponseHeaders().get(index)).getValue();
	}
	
	protected int sendSocks5Auth() {
		return getResponseHeaders().size();
	}

	/**
	 * Takes the second space-separated token of the status line as the status code, so "HTTP/1.1
	 * 404 Not Found" gives 404. Throws 601 unless errorCode contains that code; throws 301 first
	 * if close was called. If tokenizing throws, the status stays empty.
	 */
	protected int sendSocks5Begin() {
		int i = 0;
		String status;

		if (interrupted) {
			throw new ApiException(301, "Interrupted.");
		}

		status = "";

		try {
			Tokenizer2 parser = new Tokenizer2();
			parser.setText(getStatusLine(), " ");
			parser.nextToken();
			status = parser.nextToken();
		} catch (Exception ex) {
		}

		if (errorCode.indexOf(status) < 0) {
			TextBuffer buffer2 = new TextBuffer();
			buffer2.setText("The operation failed with error code[");
			buffer2.append(status);
			buffer2.append("].");
			throw new ApiException(601, buffer2.getText());
		}

		return i;
	}

	/**
	 * Requires a non-empty account name and access key before a request; otherwise throws 601.
	 */
	protected int sendSocks5Connect() {
		int i = 0;
		if (accountName.length() == 0) {
			throw new ApiException(601,
					"The account you provided is invalid.");
		}

		if (accessKey.length() == 0) {
			throw new ApiException(601,
					"The AccessKey you provided is invalid.");
		}

		return i;
	}

	/**
	 * A positive timeout becomes a query pair, so 30 gives timeout=30; zero or a negative value
	 * adds nothing.
	 */
	protected int onProxyConnected() {
		if (timeout > 0) {
			TextBuffer tb = new TextBuffer();
			tb.appendInt(timeout);
			addHeaderPair("timeout", tb.getText());
		}
		return 0;
	}

	protected int appendEncodedPath(TextBuffer tb, String text) {
		return appendEncodedPathChecked(tb, text, true);
	}

	/**
	 * Clears tb, parses text into contextSettings, then formats it into tb with the dateFormat
	 * pattern. Always returns 0.
	 */
	protected int appendEncodedPathChecked(TextBuffer tb, String text, boolean enabled) {
		int i = 0;
		tb.clear();
		contextSettings.parseInput(text, enabled);
		contextSettings.format(tb, dateFormat.getText());
		return i;
	}

	/**
	 * performAction receives 1 after the target URL is stored.
	 */
	@Override
	public void getUrl(String urlA) throws ApiException {
		setUrl(urlA);
		performAction(1);
	}

	/**
	 * Only queues the pair; it has no effect until addMetaHeaders runs.
	 */
	public void logHeader(String name, String value) {
		NamePair nPair = new NamePair();
		nPair.setName(name);
		nPair.setValue(value);
		metaList.add(nPair);
	}


	/**
	 * Splits rawHeaders into trimmed CRLF lines. A line with a colon starts a header named by the
	 * text before the colon; a line without one is appended, after a space, to the previous value.
	 * Example: "A: 1" followed by " 2" yields A with the value "1 2". Every header is then routed
	 * through setHeaderValue.
	 */
	private int finishConnect() {
		int i = 0;

		if (rawHeaders.length() == 0) {
			return 0;
		}

		Tokenizer2 parser = new Tokenizer2();
		TextBuffer name = new TextBuffer();
		StringRecordList nameList = new StringRecordList();
		StringRecordList valueList = new StringRecordList();
		parser.setText(getOtherHeaders(), "\r\n");
		parser.setTrimming(true);

		while (parser.hasMoreTokens()) {
			name.setText(parser.nextToken());
			int colon = name.indexOfChar(':');

			if (colon != -1) {
				nameList.addTruncated(name.getText(), colon);
				name.dropFirst(colon + 1);
				name.trim();
				valueList.add(name.getText());
			} else {
				// a line without a colon continues the previous header value
				valueList.appendToLast(" ");
				valueList.appendToLast(name.getText());
			}
		}

		for (int k = 0; k < nameList.size(); k++) {
			setHeaderValue(nameList.get(k), valueList.get(k));
		}

		return i;
	}

	/**
	 * Collects distinct names in order of first appearance, so repeated headers contribute one
	 * name line when signed.
	 */
	private int collectXmsHeaderNames(StringRecordList names) {
		names.clear();

		for (int i = 0; i < xmsHeaderNames.size(); i++) {
			if (names.indexOf(xmsHeaderNames.get(i)) < 0) {
				names.add(xmsHeaderNames.get(i));
			}
		}

		return 0;
	}

	private int collectHeaderNames(StringRecordList names) {
		names.clear();

		for (int i = 0; i < metaHeaders.size(); i++) {
			NamePair pair = (NamePair) metaHeaders.get(i);

			if (names.indexOf(pair.getName()) < 0) {
				names.add(pair.getName());
			}
		}

		return 0;
	}

	/**
	 * Gathers, in insertion order, every value whose name matches under compareText.
	 */
	private int collectXmsHeaderValues(String name, StringRecordList values) {
		int i = 0;
		values.clear();

		for (int k = 0; k < xmsHeaderNames.size(); k++) {
			if (compareText(name, xmsHeaderNames.get(k)) == 0) {
				values.add(xmsHeaderValues.get(k));
			}
		}

		return i;
	}

	private int collectHeaderValues(String name, StringRecordList values) {
		int i = 0;
		values.clear();

		for (int k = 0; k < metaHeaders.size(); k++) {
			NamePair pair = (NamePair) metaHeaders.get(k);

			if (compareText(name, pair.getName()) == 0) {
				values.add(pair.getValue());
			}
		}

		return i;
	}

	/**
	 * Starts with getRequestUriOverride, then writes eleven standard header values, one per line
	 * even when empty, then the sorted x-ms- headers and the canonical resource with all query
	 * pairs.
	 */
	private void appendFullSignatureString(TextBuffer target) {
		target.append(getRequestUriOverride());
		setLine(target, contentEncoding.getText());
		setLine(target, contentLanguage.getText());
		setLine(target, contentLength.getText());
		setLine(target, contentMd5.getText());
		setLine(target, contentType2.getText());
		setLine(target, date.getText());
		setLine(target, ifModifiedSince.getText());
		setLine(target, ifMatch.getText());
		setLine(target, ifNoneMatch.getText());
		setLine(target, ifUnmodifiedSince.getText());
		setLine(target, range2.getText());
		appendSortedXmsHeaders(target);
		appendCanonicalResource(target);
	}

	/**
	 * Writes only MD5, content type and date before the x-ms- headers; the resource part carries
	 * only the comp parameter.
	 */
	private void appendShortSignatureString(TextBuffer target) {
		target.append(getRequestUriOverride());
		setLine(target, contentMd5.getText());
		setLine(target, contentType2.getText());
		setLine(target, date.getText());
		appendSortedXmsHeaders(target);
		appendResourceComp(target);
	}

	/**
	 * The date line is the first x-ms-date value, so setDateHeader must run before signing in this
	 * layout.
	 */
	private void appendDateSignatureString(TextBuffer target) {
		target.append(getRequestUriOverride());
		setLine(target, contentMd5.getText());
		setLine(target, contentType2.getText());
		StringRecordList dateList = new StringRecordList();
		collectXmsHeaderValues("x-ms-date", dateList);
		setLine(target, dateList.get(0));
		appendResourceComp(target);
	}

	/**
	 * The string to sign is just the x-ms-date value followed by the resource line.
	 */
	private void appendDateOnlyString(TextBuffer target) {
		StringRecordList dateList = new StringRecordList();
		collectXmsHeaderValues("x-ms-date", dateList);
		target.append(dateList.get(0));
		appendResourceComp(target);
	}

	/**
	 * Each distinct x-ms- name is sorted, lower-cased and placed on a new line as
	 * name:value1,value2. Values lose their leading spaces, and line breaks become spaces.
	 */
	private void appendSortedXmsHeaders(TextBuffer signature) {
		StringRecordList headers = new StringRecordList();
		StringRecordList headerValues = new StringRecordList();
		TextBuffer line = new TextBuffer();
		TextBuffer header = new TextBuffer();

		collectXmsHeaderNames(headers);
		sortHeaderNames(headers);

		for (int i = 0; i < headers.size(); i++) {
			signature.append("\n");
			line.setText(headers.get(i));
			line.lowerCase();
			signature.append(line.getText());
			collectXmsHeaderValues(headers.get(i), headerValues);
			header.setText(":");

			for (int k = 0; k < headerValues.size(); k++) {
				line.setText(headerValues.get(k));
				trimLeadingSpaces(line);
				// CRLF is replaced before lone CR and LF, so a CRLF pair yields one space rather
				// than two.
				replaceAll(line,"\r\n", " ");
				replaceAll(line,"\r", " ");
				replaceAll(line,"\n", " ");
				signature.append(header.getText());
				signature.append(line.getText());
				header.setText(",");
			}

		}

	}

	/**
	 * Writes "/account" plus the encoded path, then each metaHeaders name, sorted and lower-cased,
	 * on its own line as name:v1,v2. Example: account acct, path /c and pairs (restype,container),
	 * (comp,list) give "/acct/c", "comp:list" and "restype:container" on separate lines.
	 */
	private void appendCanonicalResource(TextBuffer signature) {
		StringRecordList headers = new StringRecordList();
		StringRecordList headerValues = new StringRecordList();
		TextBuffer line = new TextBuffer();
		TextBuffer header = new TextBuffer();

		signature.append("\n");
		signature.append("/");
		signature.append(accountName.getText());
		TextBuffer temp = new TextBuffer();
		appendCanonicalizedPath(temp);
		signature.append(temp.getText());

		collectHeaderNames(headers);
		sortHeaderNames(headers);

		for (int i = 0; i < headers.size(); i++) {
			signature.append("\n");
			line.setText(headers.get(i));
			line.lowerCase();
			signature.append(line.getText());
			header.setText(":");
			collectHeaderValues(headers.get(i), headerValues);

			for (int k = 0; k < headerValues.size(); k++) {
				signature.append(header.getText());
				line.setText(headerValues.get(k));
				signature.append(line.getText());
				header.setText(",");
			}

		}

	}

	/**
	 * Adds only the first comp value, so path /c with (comp,list) gives "/acct/c?comp=list";
	 * without comp the line ends after the path.
	 */
	private void appendResourceComp(TextBuffer signature) {
		signature.append("\n");
		signature.append("/");
		signature.append(accountName.getText());
		TextBuffer temp = new TextBuffer();
		appendCanonicalizedPath(temp);
		signature.append(temp.getText());
		StringRecordList compList = new StringRecordList();
		collectHeaderValues("comp", compList);

		if (compList.size() > 0) {
			signature.append("?comp=");
			signature.append(compList.get(0));
		}
	}

	private void setLine(TextBuffer b, String text) {
		b.append("\n");
		b.append(text);
	}

	/**
	 * Scans left to right; at a match it appends the replacement and skips past the match,
	 * otherwise it copies one character.
	 */
	private void replaceAll(TextBuffer b, String findA, String replaceByA) {
		TextBuffer result = new TextBuffer();
		TextBuffer findB = new TextBuffer();
		int i = 0;
		int anotherI = 0;

		findB.setText(findA);

		for (i = 0; i < b.length(); i++) {
			for(anotherI = 0; anotherI < findB.length(); anotherI++) {
				if(b.charAt(i + anotherI) != findB.charAt(anotherI)) {
					break;
				}
			}

			if(anotherI == findB.length()) {
				result.append(replaceByA);
				i = i + findB.length() - 1;
			} else {
				result.appendChar(b.charAt(i));
			}
		}

		b.setText(result.getText());
	}

	/**
	 * Insertion sort, ascending by compareText; only strictly greater entries move, so equal names
	 * keep their order. Always returns 0.
	 */
	private int sortHeaderNames(StringRecordList headers) {
		TextBuffer item = new TextBuffer();
		int i = 1;
		int j = 0;

		for (i = 1; i < headers.size(); i++) {
			item.setText(headers.get(i));
			j = i - 1;

			while ((j >= 0) && (compareText(headers.get(j), item.getText()) > 0)) {
				headers.set(j + 1, headers.get(j));

				j--;
			}

			headers.set(j + 1, item.getText());
		}

		return 0;
	}

	private int trimLeadingSpaces(TextBuffer b) {
		TextBuffer result = new TextBuffer();
		int j = 0;

		while (b.charAt(j) == ' ') {
			j++;
		}

		for (; j < b.length(); j++) {
			result.appendChar(b.charAt(j));
		}

		b.setText(result.getText());
		return 0;
	}

	/**
	 * Reads the year, month and day from positions 0-3, 5-6 and 8-9 and compares year*365 +
	 * month*12 + day against 733412; an empty version counts as passing. The default version gives
	 * 735110 + 24 + 14 = 735148, so it passes.
	 */
	private boolean usesDateBasedVersion() {
		if (apiVersion.length() == 0) {
			return true;
		}

		int year = 0;
		int month = 0;
		int day = 0;
		TextBuffer text = new TextBuffer();

		if (apiVersion.length() >= 4) {
			text.setText(apiVersion.getText());
			text.keepRange(0, 4);
			year = text.toInt();
		}

		if (apiVersion.length() >= 7) {
			text.setText(apiVersion.getText());
			text.keepRange(5, 7);
			month = text.toInt();
		}

		if (apiVersion.length() >= 10) {
			text.setText(apiVersion.getText());
			text.keepRange(8, 10);
			day = text.toInt();
		}

		if (year * 365 + month * 12 + day < 733412) {
			return false;
		}

		return true;
	}

	protected int appendCanonicalizedPath(TextBuffer s) {
		return appendUriEncoded(s, encodedChars.getText());
	}

	/**
	 * Passes text and the fixed flag table to s.appendEncoded. Always returns 0.
	 */
	protected int appendUriEncoded(TextBuffer s, String text) {
		s.appendEncoded(text,
				new boolean[]{false, false, false, false, false, false, false, true, true, true, false, false, true,
				true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, true,
				false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false,
				true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, false, false, false, true, false});
		return 0;
	}

	/**
	 * Accepts only lowercase ASCII letters, digits and the hyphen.
	 */
	protected boolean isSafeChar(char c) {
		return ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-');
	}

	/**
	 * Handles configuration by name. For the read-only entries (TransferredData,
	 * TransferredHeaders, LastModified, FullResponse), a set is accepted and returns an empty
	 * string. SentHeaders and FullRequest throw 601 unless transfer tracing is on. Any other name
	 * goes to the superclass.
	 */
	@Override
	protected String getOrSetProperty(ConfigEntry entry) throws ApiException
	{
		if (entry.nameIs("TransferredData")) {
			if(entry.isGet()) {
				return ByteUtils.toText(getTransferredData());
			} else {
				return "";
			}
		} else if (entry.nameIs("TransferredHeaders")) {
			if(entry.isGet()) {
				return getTransferredHeaders();
			} else {
				return "";
			}

		} else if (entry.nameIs("SentHeaders")) {
			if(!isTransferTraceEnabled()) {
				throw new ApiException(601, "You must set TransferredRequest to On first.");
			}

			if(entry.isGet()) {
				return ByteUtils.toText(requestBytes);
			} else {
				return "";
			}

		} else if (entry.nameIs("FullRequest")) {
			if (!isTransferTraceEnabled())
				throw new ApiException(601, "You must set TransferredRequest to On first.");

			if (entry.isGet()) {
				// The full request is the raw request bytes followed by the transferTrace bytes.
				return ByteUtils.toRawText(requestBytes) + ByteUtils.toRawText(transferTrace.getBytes());
			} else {
				return "";
			}

		} else if (entry.nameIs("FullResponse")) {
			if (entry.isGet()) {
				// The full response is the status line, CRLF, the headers, CRLF, then the body as
				// raw text.
				return (super.getStatusLine() + "\r\n" + super.getTransferredHeaders() + "\r\n" + ByteUtils.toRawText(super.getTransferredData()));
			} else {
				return "";
			}

		} else if (entry.nameIs("URL")) {
			if(entry.isGet()) {
				return "" + url.getText();
			} else {
				url.setText(entry.getValueText());
				return "";
			}

		} else if (entry.nameIs("DebugTrace")) {
			if(entry.isGet()) {
				return (debugTrace ? "True" : "False");
			} else {
				debugTrace = entry.getBoolean();
				return "";
			}

		} else if (entry.nameIs("ETag")) {
			if(entry.isGet()){
				return etag.getText();
			} else {
				etag.setText(entry.getValueText());
				return "";
			}

		} else if (entry.nameIs("LastModified")) {
			if(entry.isGet()) {
				return lastModified.getText();
			} else {
				return "";
			}

		} else if (entry.nameIs("AzureTimeout")) {
			if(entry.isGet()) {
				return "" + timeout;
			} else {
				timeout = entry.getInt();
				return "";
			}

		} else if (entry.nameIs("DateFormat")) {
			if(entry.isGet()){
				return dateFormat.getText();
			} else {
				dateFormat.setText(entry.getValueText());
				return "";
			}

		} else if (entry.nameIs("APIVersion")) {
			if(entry.isGet()) {
				return apiVersion.getText();
			} else {
				// A new version changes both the signature layout and whether x-ms-version is
				// sent.
				apiVersion.setText(entry.getValue());
				return "";
			}

		} else if(entry.nameIs("DataServiceVersion")) {
			if(entry.isGet()) {
				return dataServiceVersion.getText();
			} else {
				dataServiceVersion.setText(entry.getValue());
				return "";
			}

		} else if(entry.nameIs("MaxDataServiceVersion")) {
			if (entry.isGet()) {
				return maxDataServiceVersion.getText();
			} else {
				maxDataServiceVersion.setText(entry.getValue());
				return "";
			}
		} else {
			return super.getOrSetProperty(entry);
		}
	}
}
