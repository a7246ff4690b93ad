/*
 * Creates and reads JSON Web Tokens, passing signature work to jwsEngine and encryption work to
 * jweHandler. Registered claims sit in separate text fields and extra ones in customClaims.
 * Signing or encrypting serialises them to JSON unless inputMessage already holds a payload.
 * Verifying, decrypting or parsing loads the decoded JSON back into those fields and reports each
 * claim to errorSink. The encrypted flag records which path ran last and picks the engine that
 * answers getCompactToken and key-only shared property queries. primaryCert decrypts and signs,
 * secondaryCert verifies and tertiaryCert encrypts.
 */
package LanneTro;

import java.util.Vector;

public class JsonWebToken extends CryptoBase2 {

	/**
	 * errorSink is kept only when reportBuilder implements ErrorSink; otherwise onResult and
	 * notifyClaim drop their reports. After clearState the audience delimiter is ';' and claim
	 * times are not checked.
	 */
	public JsonWebToken(Object reportBuilder, Object license) {
		super(license);
		if (reportBuilder instanceof ErrorSink) {
			this.errorSink = (ErrorSink) reportBuilder;
		}
		this.jweHandler = new ForwardingCallback(reportBuilder, license);
		this.jwsEngine = new JwsProcessor(reportBuilder, license);
		clearState();
		audienceDelimiter.setText(";");
		validateClaimTime = false;
	}

	public String getAudience() {
		return audience.getText();
	}

	public void setAudience(String ipBuilder) {
		audience.setText(ipBuilder);
	}

	public String getExpiration() {
		return expiration.getText();
	}

	public void setExpiration(String ipBuilder) {
		expiration.setText(ipBuilder);
	}

	public String getIssuedAt() {
		return issuedAt.getText();
	}

	public void setIssuedAt(String ipBuilder) {
		issuedAt.setText(ipBuilder);
	}

	public String getIssuer() {
		return issuer.getText();
	}

	public void setIssuer(String ipBuilder) {
		issuer.setText(ipBuilder);
	}

	public String getJwtId() {
		return jwtId.getText();
	}

	public void setJwtId(String ipBuilder) {
		jwtId.setText(ipBuilder);
	}

	public String getNotBefore() {
		return notBefore.getText();
	}

	public void setNotBefore(String ipBuilder) {
		notBefore.setText(ipBuilder);
	}

	public String getSubject() {
		return subject.getText();
	}

	public void setSubject(String ipBuilder) {
		subject.setText(ipBuilder);
	}

	public int getJweEncryptionAlgorithm() {
		return jweHandler.getEncryptionAlgorithm();
	}

	public void setJweEncryptionAlgorithm(int newVal) {
		jweHandler.setEncryptionAlgorithm(newVal);
	}

	public int getJweContentEncryptionAlgorithm() {
		return jweHandler.getContentEncryptionAlgorithm();
	}

	public void setJweContentEncryptionAlgorithm(int newVal) {
		jweHandler.setContentEncryptionAlgorithm(newVal);
	}

	public int getJwsAlgorithm() {
		return jwsEngine.getAlgorithmId();
	}

	public void setJwsAlgorithm(int newVal) {
		jwsEngine.setAlgorithmId(newVal);
	}

	public String getJweEncoding() {
		return jweHandler.getKeyPassword();
	}

	public void setJweEncoding(String newVal) {
		jweHandler.setKeyPassword(newVal);
	}

	public byte[] getJweKey() {
		return jweHandler.getKey();
	}

	/**
	 * Both engines get the same key bytes.
	 */
	public void setKey(byte[] newKey) {

		jweHandler.setKey(newKey);
		jwsEngine.setKeyBytes(newKey);
	}

	/**
	 * Before any operation encrypted is false, so the JWS engine answers.
	 */
	public String getCompactToken() {
		if (this.encrypted) {
			return jweHandler.getCompactToken();
		} else {
			return jwsEngine.getCompactToken();
		}
	}

	/**
	 * Both engines receive the token, so either one can process it.
	 */
	public void setCompactToken(String Xvalue) {

		jweHandler.setInput(Xvalue);
		jwsEngine.setInput(Xvalue);
	}

	public String getToken() {
		return token.getText();
	}

	public void setToken(String Xvalue) {
		token.setText(Xvalue);
	}

	public void setPrimaryCertificate(CertificateInfo3 value) {
		primaryCert = value;
	}

	public CertificateInfo3 getPrimaryCertificate() {
		return primaryCert;
	}

	public void setSecondaryCertificate(CertificateInfo3 value) {
		secondaryCert = value;
	}

	public CertificateInfo3 getSecondaryCertificate() {
		return secondaryCert;
	}

	public void setTertiaryCertificate(CertificateInfo3 value) {
		tertiaryCert = value;
	}

	public CertificateInfo3 getTertiaryCertificate() {
		return tertiaryCert;
	}

	/**
	 * Returns the vector itself, so the caller's changes affect later sign and encrypt calls;
	 * getCustomClaims works the same way.
	 */
	public Vector getHeaderEntries() {
		return headerEntries;
	}

	public Vector getCustomClaims() {
		return customClaims;
	}

	@Override
	protected String processProperty(ConnectionOption opt) throws ConfigException {

		// For options shared by both engines, a query is answered by the engine that matches
		// encrypted, while a new value is set on both and yields an empty result.
		if (opt.matchesKey("CloseInputStreamAfterProcess")
				|| opt.matchesKey("CloseOutputStreamAfterProcess")
				|| opt.matchesKey("KeyEncoding")
				|| opt.matchesKey("StrictValidation")
				|| opt.matchesKey("SerializationMethod")
				|| opt.matchesKey("RawHeader")) {

			if (opt.isKeyOnly())
				return this.encrypted ? jweHandler.processProperty(opt) : jwsEngine
						.processProperty(opt);

			jweHandler.processProperty(opt);
			jwsEngine.processProperty(opt);
			return "";

		}

		// JWE-only options go to jweHandler alone, and its answer is returned only for queries.
		if (opt.matchesKey("PBES2Count") || opt.matchesKey("PBES2SaltLength")
				|| opt.matchesKey("CompressionAlgorithm")
				|| opt.matchesKey("PartyUInfo") || opt.matchesKey("PartyVInfo")) {

			String handlerResult = jweHandler.processProperty(opt);
			return opt.isKeyOnly() ? handlerResult : "";

		}

		if (opt.matchesKey("AudienceDelimiter")) {
			if (opt.isKeyOnly()) {
				return audienceDelimiter.getText();
			} else {
				audienceDelimiter.setText(opt.getRawValue());
			}
		} else if (opt.matchesKey("InputMessage")) {
			if (opt.isKeyOnly()) {
				return this.inputMessage.getText();
			} else {
				this.inputMessage.setText(opt.getRawValue());
			}
		} else if (opt.matchesKey("OutputMessage") && opt.isKeyOnly()) {
			// Read-only: an attempt to set OutputMessage, IsSigned or IsEncrypted fails these
			// branches and reaches super.processProperty.
			return currentOutput();
		} else if (opt.matchesKey("ValidateClaimTime")) {
			if (opt.isKeyOnly()) {
				return "" + validateClaimTime;
			} else {
				validateClaimTime = opt.getBoolean();
			}
		} else if (opt.matchesKey("IsSigned") && opt.isKeyOnly()) {
			// A token counts as signed whenever it is not encrypted.
			return "" + !this.encrypted;
		} else if (opt.matchesKey("IsEncrypted") && opt.isKeyOnly()) {
			return "" + this.encrypted;
		} else {
			return super.processProperty(opt);
		}
		return "";

	}

	public void reset() {
		clearState();
	}

	public void decryptJwe() {
		decryptJweToken();
	}

	public void encryptJwe() {
		encryptJweToken();
	}

	public void signJws() {
		signJwsToken();
	}

	public void verifyJws() {
		verifyJwsToken();
	}

	public void parse() {
		parseToken();
	}

	public void addClaim(String Xkey, String Xvalue, int Xtype) {
		addCustomClaim(Xkey, Xvalue, Xtype);
	}

	public void addHeader(String Xkey, String Xvalue, int Xtype) {
		JoseBase.addEntry(headerEntries, Xkey, Xvalue,
				Xtype);
	}

	/**
	 * Clears every claim, message, header and custom claim, resets both engines and sets encrypted
	 * to false; audienceDelimiter and validateClaimTime keep their values.
	 */
	private void clearState() throws ConfigException {

		audience.clear();
		expiration.clear();
		issuedAt.clear();
		issuer.clear();
		jwtId.clear();
		notBefore.clear();
		subject.clear();
		this.inputMessage.clear();
		this.outputMessage.clear();
		token.clear();
		customClaims.clear();
		headerEntries.clear();
		jweHandler.reset();
		jwsEngine.reset();
		encrypted = false;
	}

	/**
	 * A non-empty inputMessage is used as the payload verbatim and the claim fields are then
	 * ignored.
	 */
	private void fillPayload(TextBuilder payload) {
		if (this.inputMessage.length() > 0) {
			payload.setText(this.inputMessage.getValue());
		} else {
			buildClaims(payload);
		}
	}

	/**
	 * inputMessage takes precedence over token as the encoded token to read.
	 */
	private String currentInput() {
		if (inputMessage.length() > 0) {
			return inputMessage.getText();
		}
		return token.getText();
	}

	/**
	 * outputMessage, filled by the read operations, wins; sign and encrypt clear it so that token
	 * is returned.
	 */
	private String currentOutput() {
		if (outputMessage.length() > 0) {
			return outputMessage
					.getText();
		}
		return token.getText();
	}

	/**
	 * Copies the header entries into jweHandler on every call, then encrypts the payload with
	 * tertiaryCert; the output becomes token.
	 */
	private void encryptJweToken() {

		int i = 0;
		for (i = 0; i < headerEntries.size(); i++) {

			NamedPair entry = (NamedPair) headerEntries
					.get(i);

			jweHandler.addHeaderEntry(entry.getName(),
					entry.getValue(), entry.getType());
		}

		jweHandler.setCertificate(tertiaryCert);

		TextBuilder claims = new TextBuilder();
		fillPayload(claims);
		jweHandler.setInput(claims.getValue());
		jweHandler.encrypt();

		token.setText(jweHandler.getOutput());
		encrypted = true;
		this.outputMessage.clear();

	}

	/**
	 * Without an input token it throws ConfigException 301. Otherwise it decrypts with
	 * primaryCert, stores the plaintext in outputMessage and parses it into the claim fields.
	 */
	private void decryptJweToken() {

		String jwt = currentInput();
		if (lengthOf(jwt) <= 0) {
			throw new ConfigException(301,
					"EncodedJWT must be set before attempting this operation.");
		}

		jweHandler.setCertificate(primaryCert);
		jweHandler.setInput(StringUtil3.normalize(jwt));
		jweHandler.decrypt();
		outputMessage.setText(jweHandler.getOutput());
		parseClaims(outputMessage.getText());
		// Runs after parseClaims, so a payload built from claims reflects the values just read,
		// unless inputMessage is set.
		fillPayload(jweHandler.getPayload());
		encrypted = true;

	}

	/**
	 * Same flow as encryptJweToken, but it signs on jwsEngine with primaryCert.
	 */
	private void signJwsToken() {

		for (int i = 0; i < headerEntries.size(); i++) {

			NamedPair entry = (NamedPair) headerEntries
					.get(i);

			jwsEngine.addHeaderEntry(entry.getName(),
					entry.getValue(), entry.getType());
		}

		TextBuilder claims = new TextBuilder();
		jwsEngine.setCertificate(primaryCert);
		fillPayload(claims);

		jwsEngine.setInput(claims.getValue());
		jwsEngine.sign();

		token.setText(jwsEngine.getOutput());
		encrypted = false;
		this.outputMessage.clear();

	}

	/**
	 * Verification counterpart of decryptJweToken, using secondaryCert.
	 */
	private void verifyJwsToken() {

		String jwt = currentInput();
		if (lengthOf(jwt) <= 0) {
			throw new ConfigException(301,
					"EncodedJWT must be set before attempting this operation.");
		}

		jwsEngine.setCertificate(secondaryCert);
		jwsEngine.setInput(StringUtil3.normalize(jwt));
		jwsEngine.verify();
		outputMessage.setText(jwsEngine.getOutput());
		parseClaims(outputMessage.getText());
		fillPayload(jwsEngine.getPayload());
		encrypted = false;

	}

	/**
	 * Decodes without decrypting or verifying; the segment count chooses the engine, and encrypted
	 * is set to match.
	 */
	private void parseToken() {

		String jwt = currentInput();
		if (lengthOf(jwt) <= 0) {
			throw new ConfigException(301,
					"EncodedJWT must be set before attempting this operation.");
		}

		this.encrypted = isJweToken(jwt);
		if (encrypted) {
			jweHandler.setInput(StringUtil3.normalize(jwt));
			jweHandler.parse();
			fillPayload(jweHandler.getPayload());
			this.outputMessage.setText(jweHandler.getOutput());
		} else {
			jwsEngine.setInput(StringUtil3.normalize(jwt));
			jwsEngine.parse();
			fillPayload(jwsEngine.getPayload());
			this.outputMessage.setText(jwsEngine.getOutput());
		}

		parseClaims(outputMessage.getText());
	}

	private void addCustomClaim(String claimName, String claimValue,
			int claimType) {
		TypedNameValue entry = new TypedNameValue();
		entry.setName(claimName);
		entry.setValue(claimValue);
		entry.setType(claimType);
		customClaims.add(entry);
	}

	/**
	 * Replaces all header entries with copies of the given NamedPair list, added through
	 * JoseBase.addEntry.
	 */
	private void replaceHeaders(Vector replacement) {

		headerEntries.clear();
		for (int i = 0; i < replacement.size(); i++) {
			NamedPair entry = (NamedPair) replacement
					.get(i);

			JoseBase.addEntry(headerEntries, entry.getName(),
					entry.getValue(), entry.getType());
		}
	}

	/**
	 * Writes a JSON object that holds only the non-empty registered claims, followed by each
	 * custom claim in insertion order. Audience is split on audienceDelimiter into an array, so
	 * a;b with ';' becomes aud: [a, b]. Time claims use type code 3 and text claims code 2.
	 */
	private void buildClaims(TextBuilder payload) {

		JsonStreamWriter stream = new JsonStreamWriter(this, this);
		stream.writeStartObject();
		if (audience.length() > 0) {
			DelimiterTokenizer tokenizer = new DelimiterTokenizer();
			tokenizer.init(audience.getText(),
					audienceDelimiter.getText());
			tokenizer.setSkipDelims(true);

			stream.writePropertyName("aud");
			stream.writeStartArray();
			while (tokenizer.hasMoreTokens()) {
				stream.writeToken(tokenizer.nextTokenString(), 2);
			}
			stream.writeEndArray();
		}

		if (expiration.length() > 0) {
			stream.writeProperty("exp", expiration.getText(), 3);
		}

		if (issuedAt.length() > 0) {
			stream.writeProperty("iat", issuedAt.getText(), 3);
		}

		if (notBefore.length() > 0) {
			stream.writeProperty("nbf", notBefore.getText(), 3);
		}

		if (issuer.length() > 0) {
			stream.writeProperty("iss", issuer.getText(), 2);
		}

		if (jwtId.length() > 0) {
			stream.writeProperty("jti", jwtId.getText(), 2);
		}

		if (subject.length() > 0) {
			stream.writeProperty("sub", subject.getText(), 2);
		}

		for (int i = 0; i < customClaims.size(); i++) {

			TypedNameValue entry = (TypedNameValue) customClaims
					.get(i);

			stream.writeProperty(entry.getName(), entry.getValue(),
					entry.getType());
		}
		stream.writeEndObject();

		payload.setText(stream.getOutput());
	}

	/**
	 * Walks the top-level JSON members by XPath: /json/[1], then ../[2], ../[3] and on until no
	 * match. Each member is added to customClaims, registered ones included, and reported through
	 * notifyClaim; known names are also copied to their field. Clearing customClaims first leaves
	 * only this token's claims.
	 */
	private void parseClaims(String claims) {
		int i = 1;

		TextBuilder expath = new TextBuilder();
		TextBuilder path = new TextBuilder();

		customClaims.clear();

		JsonStreamWriter stream = new JsonStreamWriter(null,
				new Object());
		stream.setPendingName(claims);
		stream.setFlushOnEnd(true);
		stream.setStringOptions(1);
		stream.setShowXTextForComplexElement(true);

		try {
			stream.processInput();
		} catch (ConfigException Xx) {
			TextBuilder esb = new TextBuilder();
			esb.setText("Failed to parse claims: ");
			esb.append(Xx.getMessage());
			throw new ConfigException(302, esb.getText());
		}

		path.setText("/json/[1]");
		boolean matched = stream
				.isXPathMatched(path.getText());

		TextBuilder keyBuilder = new TextBuilder();
		while (matched) {

			String value = stream.getErrorMessage();
			int type = stream.getStackDepth();
			keyBuilder.setText(stream.getLastChunk());

			addCustomClaim(keyBuilder.getText(), value, type);
			if (keyBuilder.textEquals("iss")) {
				notifyClaim("iss", value, type);
				issuer.setText(value);
			} else if (keyBuilder.textEquals("sub")) {
				notifyClaim("sub", value, type);
				subject.setText(value);
			} else if (keyBuilder.textEquals("aud")) {
				// The member path is saved here and restored in finally, so the outer walk resumes
				// from aud even if reading the array throws.
				path.setText(stream.getXpathNotation());
				audience.clear();
				try {
					int j = 1;
					matched = stream
							.isXPathMatched("[1]");
					// Array items are joined with the delimiter, so [x, y] with ';' gives x;y, and
					// the joined value is reported once with type 2.
					while (matched) {
						if (audience.length() > 0) {
							audience.append(audienceDelimiter
									.getText());
						}
						audience.append(stream.getErrorMessage());
						expath.setText("../[");
						j++;
						expath.appendInt(j);
						expath.appendChar(']');
						matched = stream
								.isXPathMatched(expath.getText());
					}
					notifyClaim("aud", audience.getText(), 2);

				} finally {
					stream.setXpathNotation(path.getText());
				}
			} else if (keyBuilder.textEquals("exp")) {
				notifyClaim("exp", value, type);
				expiration.setText(value);
			} else if (keyBuilder.textEquals("nbf")) {
				notifyClaim("nbf", value, type);
				notBefore.setText(value);
			} else if (keyBuilder.textEquals("iat")) {
				notifyClaim("iat", value, type);
				issuedAt.setText(value);
			} else if (keyBuilder.textEquals("jti")) {
				notifyClaim("jti", value, type);
				jwtId.setText(value);
			} else {
				notifyClaim(keyBuilder.getText(), value, type);
			}

			i++;
			path.setText("../[");
			path.appendInt(i);
			path.appendChar(']');
			matched = stream.isXPathMatched(path.getText());
		}

		// Runs only after all claims are loaded, so exp and nbf belong to this token.
		if (validateClaimTime) {
			if (checkValidity() != 0) {
				throw new ConfigException(303,
						"The JWT Claim is not within its validity period.");
			}
		}
	}

	/**
	 * Five segments from JweIo.splitInto mark a JWE token; any other count is treated as JWS.
	 */
	private boolean isJweToken(String jwt) {

		StringList tokens = new StringList();
		JweIo.splitInto(jwt, tokens);

		if (tokens.size() == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 before nbf, 1 after exp and 0 otherwise, including when neither value is
	 * positive. Long.parseLong throws NumberFormatException on non-numeric text. With nbf 1000 and
	 * exp 2000, now 1500 gives 0 and now 2500 gives 1.
	 */
	private int checkValidity() {

		long exp = 0;
		long nbf = 0;

		if (expiration.length() > 0) {
			exp = Long.parseLong(expiration.getText());
		}
		if (notBefore.length() > 0) {
			nbf = Long.parseLong(notBefore.getText());
		}

		if (exp <= 0 && nbf <= 0) {
			return 0;
		}

		long now = nowSeconds();
		if (now < nbf) {
			return -1;
		} else if (exp > 0 && now > exp) {
			return 1;
		}
		return 0;
	}

	/**
	 * Integer division drops the milliseconds.
	 */
	private long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	@Override
	public void onResult(int Xcode, String resultString) {
		if (this.errorSink != null) {
			this.errorSink.report(Xcode, resultString);
		}
	}

	public void notifyClaim(String name, String Xvalue, int Xtype) {
		if (this.errorSink != null) {
			this.errorSink.reportClaim(name, Xvalue, Xtype);
		}
	}

	private ErrorSink errorSink;
	private JwsProcessor jwsEngine;
	private ForwardingCallback jweHandler;

	private TextBuilder token = new TextBuilder();
	private TextBuilder inputMessage = new TextBuilder();
	private TextBuilder outputMessage = new TextBuilder();

	private TextBuilder audience = new TextBuilder();
	private TextBuilder expiration = new TextBuilder();
	private TextBuilder issuedAt = new TextBuilder();
	private TextBuilder issuer = new TextBuilder();
	private TextBuilder jwtId = new TextBuilder();
	private TextBuilder notBefore = new TextBuilder();
	private TextBuilder subject = new TextBuilder();

	private Vector customClaims = new Vector();
	private Vector headerEntries = new Vector();
	private TextBuilder audienceDelimiter = new TextBuilder();
	/**
	 * True after a JWE operation, false after a JWS one or a reset.
	 */
	private boolean encrypted;
	/**
	 * When true, parseClaims throws 303 for a token outside its nbf-to-exp window.
	 */
	private boolean validateClaimTime;

	private CertificateInfo3 primaryCert = null;
	private CertificateInfo3 secondaryCert = null;
	private CertificateInfo3 tertiaryCert = null;

}
