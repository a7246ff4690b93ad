/*
 * Holds the fields of a JWE header and turns them into header parameters. The key-management
 * algorithm and content encryption are kept as small int ids, translated to and from their JOSE
 * names. zip, apu, apv, the ephemeral EC key and the PBES2 salt live in buffers that the
 * constructor creates once and reset empties, so one instance can be refilled. addHeaders,
 * overriding JoseBase, emits only the fields that are set and writes the key as nested JSON.
 * readEpkJson walks an epk object in a JSON reader back into EccKeyParams.
 */
package LanneTro;

import java.util.Vector;

class JoseHeader extends JoseBase  {

	/**
	 * Algorithm ids 0 to 16 are matched to names only through algorithmIdFromName and
	 * algorithmNameFromId, and -1 marks a name neither knows; id 0 maps to the name RSA1_5.
	 */
	private final static int jwaRS256 = 0;
	private final static int jwaRS384 = 1;
	private final static int jwaRS512 = 2;
	private final static int jwaA128KW = 3;
	private final static int jwaA192KW = 4;
	private final static int jwaA256KW = 5;
	private final static int jwaDir = 6;
	private final static int jwaECDHES = 7;
	private final static int jwaECDHES_A128KW = 8;
	private final static int jwaECDHES_A192KW = 9;
	private final static int jwaECDHES_A256KW = 10;
	private final static int jwaA128GCMKW = 11;
	private final static int jwaA192GCMKW = 12;
	private final static int jwaA256GCMKW = 13;
	private final static int jwaPBES2H256A128 = 14;
	private final static int jwaPBES2H384A196 = 15;
	private final static int jwaPBES2H512A256 = 16;
	private final static int jwaUnknown = -1;

	/**
	 * Content-encryption ids 0 to 5 map to enc names, and -1 marks an unknown one; getKeyLength,
	 * isGcmEnc and isCbcEnc switch on these same values.
	 */
	private final static int jweA128CBC_HS256 = 0;
	private final static int jweA192CBC_HS384 = 1;
	private final static int jweA256CBC_HS512 = 2;
	private final static int jweA128GCM = 3;
	private final static int jweA192GCM = 4;
	private final static int jweA256GCM = 5;
	private final static int jweUnknown = -1;

	private int algorithm, encryption;
	private TextBuilder zip, partyU, partyV;
	private EccKeyParams epk;
	private ByteBufferWriter p2s;
	/**
	 * PBES2 iteration count; addHeaders writes p2c only when it is above zero, so 0 means absent.
	 */
	private int p2c;

	/**
	 * The buffers must exist before reset runs, because reset clears each of them.
	 */
	public JoseHeader()  {		
		this.zip = new TextBuilder();
		this.partyU = new TextBuilder();
		this.partyV = new TextBuilder();
		this.epk = new EccKeyParams();
		this.p2s = new ByteBufferWriter();
		this.reset();
	}

	public int getAlgorithm()  { return this.algorithm; }
	public String getAlgorithmName()  { return algorithmNameFromId(this.algorithm); }
	public void setAlgorithmId(int alg)  { this.algorithm = alg; }
	/**
	 * An unrecognised name stores jwaUnknown, after which getAlgorithmName returns an empty
	 * string.
	 */
	public void setAlgorithm(String alg)  { this.algorithm = JoseHeader.algorithmIdFromName(alg); }

	public void setZip(String zipName)  { this.zip.setText(zipName); }
	public String getZip()  { return this.zip.getText(); }

	/**
	 * Plain text is stored as is; text prefixed with [b64] or [B64] is decoded into bytes by
	 * decodeBase64Into.
	 */
	public void setPartyU(String base64URL)  { decodeBase64Into(base64URL, this.partyU); }
	public void setPartyUBytes(byte[] partyU)  { this.partyU.setBytes(partyU); }
	public byte[] getPartyUBytes()  { return partyU.getBytes(); }	
	public String getPartyU()  { return this.partyU.getText(); }

	public void setPartyV(String base64URL)  { decodeBase64Into(base64URL, this.partyV); }
	public void setPartyVBytes(byte[] partyV)  { this.partyV.setBytes(partyV); }
	public byte[] getPartyVBytes()  { return partyV.getBytes(); }	
	public String getPartyV()  { return this.partyV.getText(); }

	/**
	 * Reads into the held key without clearing it first, so members absent from the JSON keep
	 * their earlier values.
	 */
	public void setEpkJson(JsonStreamWriter jsonEpk)  { readEpkJson(jsonEpk, this.epk); }	
	public void setEpk(EccKeyParams epk)  { this.epk.copyFrom(epk); }
	/**
	 * Appends the held key to jsonEpk as a JSON object rather than reading from it; addHeaders
	 * relies on this to build the epk value.
	 */
	public void setEpkText(TextBuilder jsonEpk)  { writeEpkJson(this.epk, jsonEpk); }
	public EccKeyParams getEpk()  { return this.epk; }

	public void setP2sBytes(byte[] p2s)  { this.p2s.setBytes(p2s);  }
	public byte[] getP2sBytes()  { return this.p2s.getBytes(); }
	public void setP2c(int p2c)  { this.p2c = p2c; }
	public int getP2c()  { return this.p2c; }

	/**
	 * An unknown name stores jweUnknown, so getEncryptionName gives an empty string and addHeaders
	 * leaves enc out.
	 */
	public void setEncryption(String encryption)  { 
		this.setEncryptionId(encIdFromName(encryption)); 
	}

	public void setEncryptionId(int encryption)  { 
		this.encryption = encryption; 
	}

	public int getEncryptionId()  { return this.encryption;  }
	public String getEncryptionName()  { return encNameFromId(this.encryption);  }

	/**
	 * JoseBase is reset first, then each local buffer; both ids go to 0, which are real ids
	 * (RSA1_5 and A128CBC-HS256), not the unknown marker -1.
	 */
	@Override
	public void reset()  {
		super.reset();
		this.zip.clear();
		this.partyU.clear();
		this.partyV.clear();
		this.epk.clearKeys();
		this.p2s.clear();
		this.p2c = 0;
		this.algorithm = 0;
		this.encryption = 0;
	}

	/**
	 * Returns the content key size in bytes. CBC-HMAC ids need twice the AES key, since that key
	 * is split into MAC and encryption halves, so A128CBC-HS256 gives 16 + 16 = 32; GCM ids give
	 * the AES key alone, and any other id falls back to 16.
	 */
	public int getKeyLength()  {
		switch (this.encryption)  {
			case jweA128CBC_HS256: return 32;
			case jweA192CBC_HS384: return 48;
			case jweA256CBC_HS512: return 64;
			case jweA128GCM: return 16;
			case jweA192GCM: return 24;
			case jweA256GCM: return 32;
			default: return 16;
		}
	}

	/**
	 * The algorithm families tested by these predicates use disjoint ids (RSA 0-2, AES-KW 3-5, dir
	 * 6, ECDH 7-10, GCM-KW 11-13, PBES2 14-16), so an id matches at most one and -1 matches none.
	 */
	public boolean isPbes2()  { 
		return this.algorithm == JoseHeader.jwaPBES2H256A128 ||
				this.algorithm == JoseHeader.jwaPBES2H384A196 ||
				this.algorithm == JoseHeader.jwaPBES2H512A256;
	}

	public boolean isDirect()  { return this.algorithm == JoseHeader.jwaDir; }

	public boolean isRsa()  { 
		return this.algorithm == JoseHeader.jwaRS256 ||
				this.algorithm == JoseHeader.jwaRS384 ||
				this.algorithm == JoseHeader.jwaRS512;
	}

	public boolean isEcdh()  { 
		return this.algorithm == JoseHeader.jwaECDHES ||
				this.algorithm == JoseHeader.jwaECDHES_A128KW ||
				this.algorithm == JoseHeader.jwaECDHES_A192KW ||
				this.algorithm == JoseHeader.jwaECDHES_A256KW;
	}

	public boolean isAesKw()  { 
		return this.algorithm == JoseHeader.jwaA128KW ||
				this.algorithm == JoseHeader.jwaA192KW ||
				this.algorithm == JoseHeader.jwaA256KW;
	}

	public boolean isAesGcmKw()  { 
		return this.algorithm == JoseHeader.jwaA128GCMKW ||
				this.algorithm == JoseHeader.jwaA192GCMKW ||
				this.algorithm == JoseHeader.jwaA256GCMKW;
	}

	public boolean isUnknownAlg()  { return this.algorithm == JoseHeader.jwaUnknown; }

	/**
	 * isGcmEnc and isCbcEnc split the six known encryption ids, so for a known id exactly one is
	 * true and for -1 neither.
	 */
	public boolean isGcmEnc()  { 
		return this.encryption == JoseHeader.jweA128GCM ||
				this.encryption == JoseHeader.jweA192GCM ||
				this.encryption == JoseHeader.jweA256GCM;
	}

	public boolean isCbcEnc()  { 
		return this.encryption == JoseHeader.jweA128CBC_HS256 ||
				this.encryption == JoseHeader.jweA192CBC_HS384 ||
				this.encryption == JoseHeader.jweA256CBC_HS512;
	}

	public boolean isUnknownEnc()  { return this.encryption == JoseHeader.jweUnknown; }

	/**
	 * alg is always written, even with an empty name, while the other parameters appear only when
	 * set. The scratch builder is cleared before each use because setEpkText appends to it.
	 */
	@Override
	protected void addHeaders(Vector fields)  {
		TextBuilder temp = new TextBuilder();

		this.addParam(fields, "alg", this.getAlgorithmName(), 2);
		String enc = this.getEncryptionName();
		if (!StringUtil3.isEmpty(enc))
			this.addParam(fields, "enc", enc, 2);

		if (this.zip.length() > 0)  
			this.addParam(fields, "zip", this.zip.getText(), 2);

		if (!this.epk.isEmpty())  {
			temp.clear();
			this.setEpkText(temp);
			this.addParam(fields, "epk", temp.getText(), 0);
		}

		if (this.partyU.length() > 0)  {
			temp.clear();
			CodecUtil.compressTo(this.partyU.getBytes(), 0, this.partyU.length(), temp);
			this.addParam(fields, "apu", temp.getText(), 2);
		}

		if (this.partyV.length() > 0)  {
			temp.clear();
			CodecUtil.compressTo(this.partyV.getBytes(), 0, this.partyV.length(), temp);
			this.addParam(fields, "apv", temp.getText(), 2);
		}

		if (this.p2c > 0)  {
			temp.clear();
			temp.appendInt(this.p2c);
			this.addParam(fields, "p2c", temp.getText(), 3);
		}

		if (this.p2s.length() > 0)  {
			temp.clear();
			CodecUtil.compressTo(this.p2s.getBytes(), 0, this.p2s.length(), temp);
			this.addParam(fields, "p2s", temp.getText(), 2);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException  { 
		return super.clone(); 
	}

	/**
	 * Point format 0 gives P-256, 1 gives P-384 and any other value P-521, the same numbers
	 * readEpkJson sets. x and y are always written, d only when the key is not public-only.
	 */
	private static void writeEpkJson(EccKeyParams epk, TextBuilder jsonEpk)  {
		int pf = epk.getPointFormat();
		String crv;

		if (pf == 0)
			crv = "P-256";
		else if (pf == 1)
			crv = "P-384";
		else
			crv = "P-521";

		JsonStreamWriter writer = new JsonStreamWriter(null, new Object());
		writer.writeStartObject();

		writer.writeProperty("kty", "EC", 2);
		writer.writeProperty("crv", crv, 2);

		TextBuilder b64 = new TextBuilder();

		byte[] x = epk.getPublicX();
		CodecUtil.compressTo(x, 0, x.length, b64);
		writer.writeProperty("x", b64.getText(), 2);

		byte[] y = epk.getPublicY();
		b64.clear();
		CodecUtil.compressTo(y, 0, y.length, b64);
		writer.writeProperty("y", b64.getText(), 2);

		if (! epk.isPublicOnly())  {
			byte[] d = epk.getPrivateKey();
			b64.clear();
			CodecUtil.compressTo(d, 0, d.length, b64);
			writer.writeProperty("d", b64.getText(), 2);
		}

		writer.writeEndObject();
		jsonEpk.append(writer.getOutput());
	}

	/**
	 * Acts only when the reader matches /json/epk, then visits members [1], ../[2], ../[3] until a
	 * path fails to match, taking each name from getLastChunk and its text from getErrorMessage. A
	 * kty other than EC ends the walk with earlier fields kept, and an unknown crv becomes format
	 * 2.
	 */
	private static void readEpkJson(JsonStreamWriter jsonEpk, EccKeyParams epk)  {
		TextBuilder oldXpath = new TextBuilder();
		// The reader's xpath is saved here and restored at the end, so the caller's position is
		// unchanged whether or not epk was found.
		oldXpath.setText(jsonEpk.getXpathNotation());

		if (jsonEpk.isXPathMatched("/json/epk"))  {
			TextBuilder temp = new TextBuilder();

			int i = 1;
			TextBuilder xpath = new TextBuilder();
			TextBuilder name = new TextBuilder();
			TextBuilder value = new TextBuilder();
			xpath.setText("[1]");

			boolean matched = jsonEpk.isXPathMatched(xpath.getText());
			while (matched)  {
				// i is bumped first so the path built below names the next sibling: after [1]
				// comes ../[2].
				i++;
				name.setText(jsonEpk.getLastChunk());
				value.setText(jsonEpk.getErrorMessage());

				if (name.equals("kty"))  {
					if (!value.equals("EC"))
						break;
				}
				else if (name.equals("crv"))  {
					if (value.equals("P-256"))
						epk.setPointFormat(0);
					else if (value.equals("P-384"))
						epk.setPointFormat(1);
					else
						epk.setPointFormat(2);
				}
				else if (name.equals("x"))  {
					temp.clear();
					CodecUtil.decompressStringTo(value.getText(), temp);
					epk.setPublicXRange(temp.getBytes(), 0, temp.length());
				}
				else if (name.equals("y"))  {
					temp.clear();
					CodecUtil.decompressStringTo(value.getText(), temp);
					epk.setPublicYRange(temp.getBytes(), 0, temp.length());
				}
				else if (name.equals("d"))  {
					temp.clear();
					CodecUtil.decompressStringTo(value.getText(), temp);
					epk.setPrivateKeyRange(temp.getBytes(), 0, temp.length());
				}

				xpath.setText("../[");
				xpath.appendInt(i);
				xpath.appendChar(']');
				matched = jsonEpk.isXPathMatched(xpath.getText());
			}
		}

		jsonEpk.setXpathNotation(oldXpath.getText());
	}

	/**
	 * The first exact match in this order wins; any other text, including an enc name such as
	 * A128GCM, gives jwaUnknown.
	 */
	private static int algorithmIdFromName(String algorithm)  {
		TextBuilder temp = new TextBuilder();
		temp.setText(algorithm);

		if (temp.equalsText("RSA1_5"))
			return JoseHeader.jwaRS256;
		else if (temp.equalsText("RSA-OAEP"))
			return JoseHeader.jwaRS384;
		else if (temp.equalsText("RSA-OAEP-256"))
			return JoseHeader.jwaRS512;
		else if (temp.equalsText("A128KW"))
			return JoseHeader.jwaA128KW;
		else if (temp.equalsText("A192KW"))
			return JoseHeader.jwaA192KW;
		else if (temp.equalsText("A256KW"))
			return JoseHeader.jwaA256KW;
		else if (temp.equalsText("dir"))
			return JoseHeader.jwaDir;
		else if (temp.equalsText("ECDH-ES"))
			return JoseHeader.jwaECDHES;
		else if (temp.equalsText("ECDH-ES+A128KW"))
			return JoseHeader.jwaECDHES_A128KW;
		else if (temp.equalsText("ECDH-ES+A192KW"))
			return JoseHeader.jwaECDHES_A192KW;
		else if (temp.equalsText("ECDH-ES+A256KW"))
			return JoseHeader.jwaECDHES_A256KW;
		else if (temp.equalsText("A128GCMKW"))
			return JoseHeader.jwaA128GCMKW;
		else if (temp.equalsText("A192GCMKW"))
			return JoseHeader.jwaA192GCMKW;
		else if (temp.equalsText("A256GCMKW"))
			return JoseHeader.jwaA256GCMKW;
		else if (temp.equalsText("PBES2-HS256+A128KW"))
			return JoseHeader.jwaPBES2H256A128;
		else if (temp.equalsText("PBES2-HS384+A192KW"))
			return JoseHeader.jwaPBES2H384A196;
		else if (temp.equalsText("PBES2-HS512+A256KW"))
			return JoseHeader.jwaPBES2H512A256;
		else
			return JoseHeader.jwaUnknown;
	}

	/**
	 * Any id outside 0 to 16, -1 included, gives an empty string.
	 */
	private static String algorithmNameFromId(int algorithmId)  {
		switch (algorithmId)  {
			case JoseHeader.jwaRS256:
				return "RSA1_5";
			case JoseHeader.jwaRS384:
				return "RSA-OAEP";
			case JoseHeader.jwaRS512:
				return "RSA-OAEP-256";
			case JoseHeader.jwaA128KW:
				return "A128KW";
			case JoseHeader.jwaA192KW:
				return "A192KW";
			case JoseHeader.jwaA256KW:
				return "A256KW";
			case JoseHeader.jwaDir:
				return "dir";
			case JoseHeader.jwaECDHES:
				return "ECDH-ES";
			case JoseHeader.jwaECDHES_A128KW:
				return "ECDH-ES+A128KW";
			case JoseHeader.jwaECDHES_A192KW:
				return "ECDH-ES+A192KW";
			case JoseHeader.jwaECDHES_A256KW:
				return "ECDH-ES+A256KW";
			case JoseHeader.jwaA128GCMKW:
				return "A128GCMKW";
			case JoseHeader.jwaA192GCMKW:
				return "A192GCMKW";
			case JoseHeader.jwaA256GCMKW:
				return "A256GCMKW";
			case JoseHeader.jwaPBES2H256A128:
				return "PBES2-HS256+A128KW";
			case JoseHeader.jwaPBES2H384A196:
				return "PBES2-HS384+A192KW";
			case JoseHeader.jwaPBES2H512A256:
				return "PBES2-HS512+A256KW";
			default:
				return "";
		}
	}

	private static int encIdFromName(String encryption)  {
		TextBuilder temp = new TextBuilder();
		temp.setText(encryption);

		if (temp.equalsText("A128CBC-HS256"))
			return JoseHeader.jweA128CBC_HS256;
		else if (temp.equalsText("A192CBC-HS384"))
			return JoseHeader.jweA192CBC_HS384;
		else if (temp.equalsText("A256CBC-HS512"))
			return JoseHeader.jweA256CBC_HS512;
		else if (temp.equalsText("A128GCM"))
			return JoseHeader.jweA128GCM;
		else if (temp.equalsText("A192GCM"))
			return JoseHeader.jweA192GCM;
		else if (temp.equalsText("A256GCM"))
			return JoseHeader.jweA256GCM;
		else
			return JoseHeader.jweUnknown;
	}

	private static String encNameFromId(int encryptionId)  {
		switch (encryptionId)  {
			case JoseHeader.jweA128CBC_HS256:
				return "A128CBC-HS256";
			case JoseHeader.jweA192CBC_HS384:
				return "A192CBC-HS384";
			case JoseHeader.jweA256CBC_HS512:
				return "A256CBC-HS512";
			case JoseHeader.jweA128GCM:
				return "A128GCM";
			case JoseHeader.jweA192GCM:
				return "A192GCM";
			case JoseHeader.jweA256GCM:
				return "A256GCM";
			default:
				return "";
		}
	}

	/**
	 * The value is first stored as text; only with the five-character prefix is that text replaced
	 * by the decoded remainder.
	 */
	private static void decodeBase64Into(String value, TextBuilder into)  {
		into.setText(value);
		if (into.startsWith("[b64]") || into.startsWith("[B64]"))  {
			TextBuilder temp = new TextBuilder();
			temp.setText(into.substring(5)); // trim the prefix "[B64]"
			into.clear();
			CodecUtil.decompressStringTo(temp.getText(), into);
		}
	}
}
