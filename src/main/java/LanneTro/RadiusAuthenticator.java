/*
 * Authenticates a user against a RADIUS server over datagrams. authenticate builds one
 * Access-Request into request through sendPacket, which writes the header, a body chosen by phase,
 * the caller's attributes, and an optional HMAC Message-Authenticator. It then pumps doEvents
 * until onPacket has gathered the full reply, verified it and parsed its attributes in
 * readResponse, and set requestState to RA_FINISHED. The user name, password and secret must be
 * set before authenticate, because the body, password masking and reply check all read them.
 * Decoded reply attributes are also reported to the CipherErrorHandler, when one was given.
 */
package LanneTro;

import java.util.Vector;

public class RadiusAuthenticator extends DatagramConnection
{
	/**
	 * These values serve both phase, which chooses the request body, and requestState, which
	 * tracks whether an exchange is running.
	 */
	static final protected int RA_INIT					= 0;
	static final protected int RA_AUTHENTICATE			= 1;
	static final protected int RA_FINISHED				= 2;

	static final protected int CODE_ACCESS_REQUEST		= 1;
	static final protected int CODE_ACCESS_ACCEPT		= 2;
	static final protected int CODE_ACCESS_REJECT		= 3;
	static final protected int CODE_ACCESS_CHALLENGE	= 11;

	static final protected int ATTR_USER_NAME			= 1;
	static final protected int ATTR_USER_PASSWORD		= 2;
	static final protected int ATTR_VENDOR_SPECIFIC		= 26;
	static final protected int ATTR_MESSAGE_AUTHINTICATOR	= 80;

	static final protected byte PASCAL_PADDING	= (byte)0;
	/**
	 * Written as the four vendor-id bytes of every vendor-specific attribute and matched byte by
	 * byte when one is parsed.
	 */
	static final protected byte DEFAULT_VENDOR[]= { (byte)0, (byte)0, (byte)1, (byte)55 };
	static final protected int MSCHAP_CHALLENGE	= 11;
	static final protected int MSCHAP_RESPONSE	= 25;
	static final protected int MSCHAP_ERROR		= 2;

	private TextBuilder userName;
	private TextBuilder secret;
	private TextBuilder password;

	private int phase;
	private int requestState;
	/**
	 * Packet identifier, written into the header and then incremented. For the first request the
	 * header id is 0, and the CHAP response built afterwards starts with 1.
	 */
	private int sequence;
	private TextBuilder request;
	private TextBuilder response;
	/**
	 * The header's 16 random bytes. They seed the password masking and stand in for the reply's
	 * authenticator field when the reply is checked.
	 */
	private TextBuilder requestAuthenticator;

	/**
	 * Defaults to true and is toggled through the SendMessageAuthenticator config key.
	 */
	private boolean messageAuthEnabled;

	/**
	 * Shared in both directions. Entries present when a request is built are written into it, and
	 * readResponse replaces them with the reply's attributes. getAttributes hands out this live
	 * Vector.
	 */
	private Vector attributes = new Vector();

	private CipherErrorHandler listener = null;

	/**
	 * property becomes the listener only if it is a CipherErrorHandler. Otherwise error and
	 * attribute callbacks go nowhere. The default remote port is set to 1812.
	 */
	public RadiusAuthenticator(Object property, Object lis)
	{
		super(lis, lis);

		if (property instanceof CipherErrorHandler)
			listener = (CipherErrorHandler)property;

		phase = RA_INIT;
		sequence = 0;

		requestAuthenticator = new TextBuilder();
		userName = new TextBuilder();
		secret = new TextBuilder();
		password = new TextBuilder();

		request = new TextBuilder();
		response = new TextBuilder();

		messageAuthEnabled = true;
		setLevel(60);
		setRemotePort(1812);

		clearBuffers();
	}

	/**
	 * RA_INIT makes the request carry the full challenge body, RA_AUTHENTICATE carries only the
	 * user name and masked password, and any other value writes no body.
	 */
	public void setPhase(int p)
	{
		phase = p;
	}

	public int open()
	{
		return phase;
	}

	public void setUserName(String n)
	{
		userName.setText(n);
	}

	public String createSocket()
	{
		return userName.getText();
	}

	public void setSecret(byte[] s)
	{
		secret.setBytes(s);
	}

	public void setPassword(String pw)
	{
		password.setText(pw);
	}

	public String close()
	{
		return password.getText();
	}

	public byte[] getSecret()
	{
		return secret.getBytes();
	}

	public Vector getAttributes()
	{
		return attributes;
	}

	/**
	 * Returns normally only on Access-Accept. A reject throws 902 with any server error text, a
	 * challenge throws 903, and other codes throw 901. A second call while an exchange is running
	 * throws 900.
	 */
	public void authenticate()
	{
		if (requestState != RA_INIT)
			throw new ConfigException(900, "Busy performing other action.");

		// Clearing keeps bytes from an earlier exchange out of the new request and stops them
		// mixing into the new reply.
		requestAuthenticator.clear();
		request.clear();
		response.clear();
		sendPacket(CODE_ACCESS_REQUEST);
		try
		{
			setActive(true);
			requestState = RA_AUTHENTICATE;
			send(request.getBytes());
			resetTimer();
			while (requestState != RA_FINISHED)
				doEvents();
			setActive(false);
			int code = response.byteAt(0) & 255;
			if (code != CODE_ACCESS_ACCEPT)
			{
				if (code == CODE_ACCESS_REJECT)
				{
					// If the reply carries a vendor error such as "E=691 ...", the text gains ":
					// Authentication Failure" and the raw error in parentheses, then ends with a
					// period.
					TextBuilder buf = new TextBuilder();
					buf.setText("Server rejected request");
					extractErrorMessage(buf);
					buf.append('.');

					throw new ConfigException(902, buf.getText());
				}
				else if (code == CODE_ACCESS_CHALLENGE)
					throw new ConfigException(903, "Received server challenge response.");
				else
					throw new ConfigException(901, "Unexpected response type.");
			}
		}
		finally
		{
			// Reset even when an exception escapes, so the next authenticate call is not refused
			// as busy.
			requestState = RA_INIT;
			setActive(false);
		}
	}

	@Override
	public void reset()
	{
		clearBuffers();
	}

	@Override
	protected String handleConfig(ConfigOption prop)
	throws ServiceException
	{
		// With only the key given, reports "True" or "False". With a value, it stores the boolean
		// and returns an empty string. Other keys fall through to the superclass.
		if (prop.matchesKey("SendMessageAuthenticator"))
		{
			if (prop.isKeyOnly())
				return (messageAuthEnabled) ? "True" : "False";
			else
			{
				messageAuthEnabled = prop.getBoolean();
				return "";
			}
		}

		return super.handleConfig(prop);
	}

	private void clearBuffers()
	throws ConfigException
	{
		requestAuthenticator.clear();
		userName.clear();
		secret.clear();
		password.clear();
		request.clear();
		response.clear();
		requestState = RA_INIT;
		attributes.clear();
	}

	/**
	 * The order matters. The Message-Authenticator HMAC covers every byte appended before it, so
	 * it must come last, and setPacketLength patches bytes 2 and 3 of the header written first.
	 */
	private void sendPacket(int code)
	{
		writeHeader(code);
		writeRequestBody();
		writeAttributes();
		writeMessageAuthenticator();
	}

	private void writeHeader(int code)
	{
		// Build header
		request.append((byte)(code & 0xFF));
		// The identifier wraps to 0 after 255.
		request.append((byte)(sequence++ & 0xFF));
		// Placeholder length bytes, overwritten by setPacketLength once the packet is complete.
		request.append((byte)0);
		request.append((byte)0);

		requestAuthenticator.clear();
		requestAuthenticator.append(CryptoUtils.generateRandomBytes(16), 16);
		request.append(requestAuthenticator.getBytes(), requestAuthenticator.length());
	}

	private void writeRequestBody()
	{
		// Write the request data according to the phase
		switch (phase)
		{
			case RA_INIT:
				buildInitialAuthenticator();
				break;

			case RA_AUTHENTICATE:
				buildChallengeResponse();
				break;

			default:
				break;
		}
	}

	private void writeAttributes()
	{
		for (int i = 0; i < attributes.size(); i++)
		{
			BinaryAttribute attr = (BinaryAttribute)attributes.get(i);
			byte[] val = attr.getData();
			writeAttribute(attr.getType(), val, (val == null) ? 0 : val.length, request);
		}
	}

	/**
	 * The HMAC-MD5, keyed with the secret, is taken over a copy of the packet holding a
	 * zero-filled 16-byte attribute and its final length. The real 18-byte attribute is then
	 * appended to request, so the lengths match. When disabled, only the length is updated.
	 */
	private void writeMessageAuthenticator()
	{
		TextBuilder buf = new TextBuilder();
		if (messageAuthEnabled)
		{
			// Build digest
			try
			{
				TextBuilder digbuf = new TextBuilder();
				digbuf.append(request);
				buf.appendRepeated(16, (byte)0);
				writeAttribute(ATTR_MESSAGE_AUTHINTICATOR, buf.getBytes(), buf.length(), digbuf);
				setPacketLength(digbuf);
				buf.clear();
				AbstractBufferedMessage hmac = CryptoUtils.getRandomEngine("hmacmd5");
				CryptoUtils.setVerifyInput(hmac, secret.getBytes());
				CodecUtil.processCipher(hmac, digbuf.getBytes(), digbuf.length(), true, buf);
			}
			catch (ProcessingException ex)
			{
				throw new ConfigException(ex);
			}

			// Add the digest
			writeAttribute(ATTR_MESSAGE_AUTHINTICATOR, buf.getBytes(), buf.length(), request);
		}

		// Update packet length
		setPacketLength(request);
	}

	/**
	 * computeChapPassword must run first, because it fills chap. The attributes follow in order:
	 * User-Name, vendor type 47, the 16-byte challenge ca, the CHAP response, and finally the
	 * masked User-Password.
	 */
	private void buildInitialAuthenticator()
	{
		TextBuilder ca = new TextBuilder();
		TextBuilder chap = new TextBuilder();
		ca.append(CryptoUtils.generateRandomBytes(16), 16);
		try
		{
			computeChapPassword(ca, chap);
		}
		catch (Exception ex)
		{
			throw new ConfigException(ex);
		}

		writeAttribute(ATTR_USER_NAME, userName.getBytes(), userName.length(), request);
		writeVendorSpecific(47,
					new byte[] { PASCAL_PADDING, PASCAL_PADDING, PASCAL_PADDING, (byte)2 }, 4,
					request);
		writeVendorSpecific(MSCHAP_CHALLENGE, ca.getBytes(), ca.length(), request);
		writeVendorSpecific(MSCHAP_RESPONSE, chap.getBytes(), chap.length(), request);
		computeResponseAuthenticator();
	}

	private void buildChallengeResponse()
	{
		writeAttribute(ATTR_USER_NAME, userName.getBytes(), userName.length(), request);
		computeResponseAuthenticator();
	}

	/**
	 * Builds the User-Password attribute, not a response authenticator. The password is cut into
	 * 16-byte blocks, the last padded with zeros, and each block is XORed with MD5(secret +
	 * previous block), starting from the request authenticator. A 20-byte password gives two
	 * blocks and a 32-byte value with length byte 34. An empty password writes a bare 2-byte
	 * attribute.
	 */
	private void computeResponseAuthenticator()
	{
		TextBuilder buf = new TextBuilder();
		TextBuilder temp = new TextBuilder();
		temp.append(requestAuthenticator);

		for (int i = 0; i < password.length() ; i += 16)
		{
			TextBuilder clear = new TextBuilder();
			// Bytes left from offset i. Only the final block can be shorter than 16.
			int len = password.length() - i;
			clear.assign(password.bytesFrom(i), len < 16 ? len : 16);

			// Pad the last block to 16 bytes
			if (len < 16)
			{
				for (int p = 0; p < (16-len); p++)
					clear.append("\0");
			}

			TextBuilder build = new TextBuilder();
			build.append(secret);
			build.append(temp.getText());

			TextBuilder md5 = new TextBuilder();
			try
			{
				md5Digest(build, md5);
			}
			catch (Exception ex)
			{
				throw new ConfigException(ex);
			}

			// The XOR result lands in temp, which is both appended to the output and chained into
			// the next block's MD5.
			xorInto(clear, md5, temp);
			buf.append(temp.getText());
		}

		writeAttribute(ATTR_USER_PASSWORD, buf.getBytes(), buf.length(), request);
	}

	/**
	 * Checks that bytes 4 to 19 of the reply equal computeAuthenticator's MD5, then walks
	 * type-length-value attributes from offset 20. Each length byte counts the 2-byte header, so
	 * type 18 with length 7 carries 5 data bytes. A length below 2 or one running past the buffer
	 * throws 901.
	 */
	private void readResponse()
	{
		// Verify response authenticator
		TextBuilder buf = new TextBuilder();
		try
		{
			computeAuthenticator(response, requestAuthenticator, secret, buf);
		}
		catch (Exception ex)
		{
			throw new ConfigException(901, "Can not calculate Authenticator.");
		}

		// Compares only as many bytes as the digest produced, which is 16 for MD5.
		if (!buf.equalsBytes(response.bytesFrom(4), buf.length()))
			throw new ConfigException(901, "Invalid response.");

		// Read attributes
		attributes.clear();
		for (int i = 20; i < response.length();)
		{
			if (i + 2 > response.length())
				throw new ConfigException(901, "Invalid response.");

			int type = response.byteAt(i++) & 255;
			int len = (response.byteAt(i++) & 255) - 2;

			if ((len < 0) || (len > response.length() - i))
				throw new ConfigException(901, "Invalid response.");

			addAttribute(type, response.bytesFrom(i), len);
			i += len;
		}
	}

	/**
	 * Stops at the first vendor-specific attribute whose inner type is MSCHAP_ERROR. If none
	 * exists, buf is left unchanged and the caller adds only the period.
	 */
	private void extractErrorMessage(TextBuilder buf)
	{
		for (int i = 0; i < attributes.size(); i++)
		{
			TextBuilder data = new TextBuilder();
			BinaryAttribute attr = (BinaryAttribute)attributes.get(i);
			if (attr.getType() == ATTR_VENDOR_SPECIFIC)
			{
				data.setBytes(attr.getData());
				int type = -1;
				TextBuilder buffer = new TextBuilder();
				type = parseVendorSpecific(data, buffer);
				if (type == MSCHAP_ERROR)
				{
					buf.append(": ");
					// The code is mapped through errorText only when "E=" is found and a space
					// follows it. Otherwise only the parenthesised raw text is added.
					int start = buffer.indexOf("E=");
					int end = buffer.indexOf(" ", start);

					if ((start >= 0) && (end > start))
					{
						buffer.keepRange(start+2, end);
						buf.append(errorText(buffer.getText()));
					}

					buf.append(" (");
					buf.append(buffer.getBytes(), buffer.length());
					buf.append(')');
					break;
				}
			}
		}
	}

	/**
	 * Copies len bytes from data into a new attribute, then reports its type, name and data to the
	 * listener.
	 */
	private void addAttribute(int type, byte[] data, int len)
	{
		BinaryAttribute attr = new BinaryAttribute(type);
		attr.setDataRange(data, 0, len);
		attributes.add(attr);
		notifyAttribute(type, attributeName(type), attr.getData());
	}

	@Override
	public void onPacket(byte[] data, String host, int port)
	{
		// Datagrams that arrive while no request is waiting are ignored.
		if (requestState == RA_AUTHENTICATE)
		{
			// Read the response packet
			int len = data.length;
			try
			{
				response.append(data, len);

				// The reply is treated as complete once the buffered bytes reach the header's
				// length field, so a packet split across datagrams is gathered first.
				int pl = readPacketLength(response);
				if (response.length() >= pl)
				{
					readResponse();
					requestState = RA_FINISHED;
				}
			}
			catch (ConfigException ex)
			{
				// Parse failures go to setError, and requestState stays RA_AUTHENTICATE.
				setError(ex);
			}
		}
	}

	@Override
	public void onError(int code, String msg)
	{
		if (listener != null)
			listener.onMessage(code, msg);
	}

	public void notifyAttribute(int attType, String attName, byte[] attData)
	{
		if (listener != null)
			listener.onMessageWithData(attType, attName, attData);
	}

	/**
	 * Unlisted types, and several listed ones, return "UNKNOWN".
	 */
	public static String attributeName(int type)
	{
		String str;
		switch (type)
		{
		case 12:
			str = "Framed-MTU";
			break;
		case 32:
			str = "NAS-Identifier";
			break;
		case 29:
			str = "Termination-Action";
			break;
		case 7:
			str = "Framed-Protocol";
			break;
		case 30:
			str = "Called-Station-ID";
			break;
		case 2:
			str = "User-Password";
			break;
		case 24:
			str = "State";
			break;
		case 16:
			str = "Login-TCP-Port";
			break;
		case 10:
			str = "Framed-Routing";
			break;
		case 14:
			str = "Login-IP-Host";
			break;
		case 27:
			str = "Session-Timeout";
			break;
		case 13:
			str = "Framed-Compression";
			break;
		case 3:
			str = "CHAP-Password";
			break;
		case 23:
			str = "Framed-IPX-Network";
			break;
		case 20:
			str = "Callback-ID";
			break;
		case 6:
			str = "Service-Type";
			break;
		case 19:
			str = "Callback-Number";
			break;
		case 18:
			str = "Reply-Message";
			break;
		case 9:
			str = "Framed-IP-Netmask";
			break;
		case 39:
			str = "Framed-AppleTalk-Zone";
			break;
		case 34:
			str = "Login-LAT-Service";
			break;
		case 15:
			str = "Login-Service";
			break;
		case 33:
			str = "Proxy-State";
			break;
		case 4:
			str = "NAS-IP-Address";
			break;
		case 26:
			str = "Vendor-Specific";
			break;
		case 44:
			str = "Acct-Session-Id";
			break;
		case 0:
			str = "UNKNOWN";
			break;
		case 38:
			str = "Framed-AppleTalk-Network";
			break;
		case 28:
			str = "Idle-Timeout";
			break;
		case 62:
			str = "Port-Limit";
			break;
		case 17:
			str = "UNKNOWN";
			break;
		case 60:
			str = "CHAP-Challenge";
			break;
		case 37:
			str = "Framed-AppleTalk-Link";
			break;
		case 63:
			str = "Login-LAT-Port";
			break;
		case 25:
			str = "Class";
			break;
		case 22:
			str = "Framed-Route";
			break;
		case 35:
			str = "Login-LAT-Node";
			break;
		case 5:
			str = "NAS-Port";
			break;
		case 67:
			str = "Tunnel-Server-Point";
			break;
		case 65:
			str = "Tunnel-Medium-Type";
			break;
		case 64:
			str = "Tunnel-Type";
			break;
		case 21:
			str = "UNKNOWN";
			break;
		case 61:
			str = "NAS-Port-Type";
			break;
		case 66:
			str = "Tunnel-Clint-Endpoint";
			break;
		case 8:
			str = "Framed-IP-Address";
			break;
		case 31:
			str = "Calling-Station-ID";
			break;
		case 1:
			str = "User-Name";
			break;
		case 36:
			str = "Login-LAT-Group";
			break;
		case 11:
			str = "Filter-ID";
			break;
		case 80:
			str = "Message-Authenticator";
			break;
		case 40:
		case 41:
		case 42:
		case 43:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		default:
			str = "UNKNOWN";
			break;
		}

		return str;
	}

	/**
	 * Writes a type byte, a length byte equal to the data length plus 2, then the data, where pos
	 * is the data length. A 5-byte name gives 1, 7, and then the name.
	 */
	private static void writeAttribute(int type, byte[] val, int pos, TextBuilder buf)
	{
		buf.append((byte)type);
		buf.append((byte)(pos + 2));
		buf.append(val, pos);
	}

	/**
	 * Big-endian 16-bit length in bytes 2 and 3. For example, 300 is stored as 1 and 44.
	 */
	private static void setPacketLength(TextBuilder buf)
	{
		int len = buf.length();
		buf.setByteAt(2, (byte)(len / 256));
		buf.setByteAt(3, (byte)(len % 256));
	}

	/**
	 * Returns -1 when fewer than 4 bytes are buffered.
	 */
	private static int readPacketLength(TextBuilder buf)
	{
		return (buf.length() >= 4) ? (((buf.byteAt(2) & 255) << 8) | (buf.byteAt(3) & 255)) : -1;
	}

	/**
	 * MD5 over the reply's first 4 bytes, then ra in place of the reply's own authenticator, then
	 * everything after offset ra.length()+4, and finally the secret. Only the last call finishes
	 * the digest.
	 */
	private static void computeAuthenticator(TextBuilder buf, TextBuilder ra,
						TextBuilder sec, TextBuilder md5)
	throws Exception
	{
		int len;
		HashAlgorithm hash = CryptoUtils.getDigestEngine("MD5");

		CodecUtil.processCipher(hash, buf.getBytes(), 4, false, md5);
		CodecUtil.processCipher(hash, ra.getBytes(), ra.length(), false, md5);

		byte[] tmp = buf.bytesFrom(ra.length()+4);
		if (tmp != null)
		{
			len = buf.length() - ra.length() - 4;
			CodecUtil.processCipher(hash, tmp, len, false, md5);
		}

		CodecUtil.processCipher(hash, sec.getBytes(), sec.length(), true, md5);
	}

	/**
	 * The outer length is data length plus 8: a 2-byte header, 4 vendor bytes and a 2-byte inner
	 * header. A 16-byte challenge gives an outer length of 24 and an inner length of 18.
	 */
	private static void writeVendorSpecific(int type, byte[] data, int pos, TextBuilder buf)
	{
		buf.append((byte)ATTR_VENDOR_SPECIFIC);
		buf.append((byte)(pos + 8));
		buf.append(DEFAULT_VENDOR[0]);
		buf.append(DEFAULT_VENDOR[1]);
		buf.append(DEFAULT_VENDOR[2]);
		buf.append(DEFAULT_VENDOR[3]);
		buf.append((byte)type);
		buf.append((byte)(pos + 2));
		buf.append(data, pos);
	}

	/**
	 * Needs more than 4 bytes and a matching vendor id. It then returns byte 4, read as a signed
	 * byte, and copies everything from offset 5. Otherwise it returns -1 and leaves data empty.
	 */
	private static int parseVendorSpecific(TextBuilder buf, TextBuilder data)
	{
		int type = -1;
		if (buf.length() > 4)
		{
			if ((buf.byteAt(0) == DEFAULT_VENDOR[0]) &&
				(buf.byteAt(1) == DEFAULT_VENDOR[1]) &&
				(buf.byteAt(2) == DEFAULT_VENDOR[2]) &&
				(buf.byteAt(3) == DEFAULT_VENDOR[3]))
			{
				type = buf.byteAt(4);
				data.append(buf.bytesFrom(5), buf.length()-5);
			}
		}

		return type;
	}

	/**
	 * Unlisted codes return an empty string.
	 */
	private static String errorText(String code)
	{
		String message = "";
		switch ((int)StringUtil3.parseLong(code))
		{
			case 646:
				message = "Restricted logon hours";
				break;
			case 647:
				message = "Acct Disabled";
				break;
			case 648:
				message = "Password Expired";
				break;
			case 649:
				message = "No Dial in Permission";
				break;
			case 691:
				message = "Authentication Failure";
				break;
			case 709:
				message = "Changing Password";
				break;
			default:
				break;
		}

		return message;
	}

	private void md5Digest(TextBuilder buf, TextBuilder md5)
	throws ProcessingException
	{
		CodecUtil.processCipher(CryptoUtils.getDigestEngine("MD5"), buf.getBytes(), buf.length(), true, md5);
	}

	/**
	 * XORs only up to the shorter length. The result array is b1's byte array, assigned into buf.
	 */
	private void xorInto(TextBuilder b1, TextBuilder b2, TextBuilder buf)
	{
		int len = (b1.length() < b2.length()) ? b1.length() : b2.length();
		buf.clear();
		byte[] xor = b1.getBytes();
		for (int i = 0; i < len; i++)
			xor[i] = (byte)((b1.byteAt(i) ^ b2.byteAt(i)) & 0xFF);
		buf.assign(xor, len);
	}

	/**
	 * The 8-byte challenge hash is the first 8 bytes of SHA-1(random challenge + ca + user name).
	 * The MD4 of the UTF-16LE password gets 5 zero bytes, making 21 bytes, which are spread into
	 * 24 DES key bytes. chap becomes sequence, 0, the 16-byte challenge, 8 zeros and three 8-byte
	 * DES blocks, 50 bytes in all.
	 */
	private void computeChapPassword(TextBuilder ca, TextBuilder chap)
	throws Exception
	{
		int tmp;
		TextBuilder challenge = new TextBuilder();
		TextBuilder hashkey = new TextBuilder();
		challenge.append(CryptoUtils.generateRandomBytes(16), 16);

		// Generate challenge hash
		TextBuilder buf = new TextBuilder();
		HashAlgorithm hash = CryptoUtils.getDigestEngine("SHA1");
		CodecUtil.processCipher(hash, challenge.getBytes(), challenge.length(), false, buf);
		CodecUtil.processCipher(hash, ca.getBytes(), ca.length(), false, buf);
		CodecUtil.processCipher(hash, userName.getBytes(), userName.length(), true, buf);

		buf.truncate(8);

		// Generate NT Hash
		TextBuilder ntHash = new TextBuilder();
		hash = CryptoUtils.getDigestEngine("MD4");

		byte[] unicode = password.getText().getBytes("UTF-16LE");
		hashkey.append(unicode, unicode.length);
		CodecUtil.processCipher(hash, hashkey.getBytes(), hashkey.length(), true, ntHash);
		ntHash.appendRepeated(5, (byte)0);
		hashkey.clear();
		hashkey.append(ntHash);
		ntHash.clear();
		// Spread each 7 bits of the hash into a DES key byte with odd parity
		for (int i = 0; i < (hashkey.length() * 8); i += 7)
		{
			int pos = i / 8;
			int val = (i % 8);
			tmp = 1;

			if (val == 0)
			{
				tmp |= (hashkey.byteAt(pos) & 0xFE);
			}
			else
			{
				// The last key byte takes no bits from past the 21st byte.
				int next = (pos + 1 < hashkey.length()) ? (hashkey.byteAt(pos+1) & 0xFF) : 0;
				tmp |= ((((hashkey.byteAt(pos) & 0xFF) << val) & 0xFF) | ((next >> (8-val)) & 0xFE));
			}

			// Bit 0 starts at 1 and is XORed with bits 1 to 7, so every key byte ends with odd
			// parity.
			for (int k = 1; k < 8; k++)
				tmp ^= ((tmp >> k) & 0x01);

			ntHash.append((byte)(tmp & 0xFF));
		}

		// Generate response
		chap.clear();
		// writeHeader has already incremented sequence, so this is the next identifier value.
		chap.append((byte)sequence);
		chap.append((byte)0);
		chap.append(challenge.getBytes(), challenge.length());
		chap.appendRepeated(8, (byte)0);
		BlockCipherSpec3 des = new DesEngine();
		CryptoUtils.setCipherMode(des, 2);
		CryptoUtils.setCipherFlag(des, 1);
		for (int i = 0; i < 3; i++)
		{
			// Key i is ntHash bytes 8i to 8i+7, and each key encrypts the same 8-byte challenge
			// hash.
			byte[] block = des.newEncryptor(StringUtil3.copyRange(ntHash.getBytes(), (i*8), 8), null).process(buf.getBytes(), 0, buf.length());
			chap.append(block, block.length);
		}
	}
}
