/*
 * Holds the parameters of a JWE protected header: the key-management algorithm and the content
 * encryption as small integer ids, plus zip, apu, apv, an EC ephemeral key, and the PBES2 salt and
 * count. parseAlgId/algName and parseEncId/encName translate the ids to and from the standard
 * names, and the is*Alg and is*Enc tests group the same ids. buildHeaders adds an entry to the
 * supplied Vector for each field that is set. The static buildEpkJson and parseEcJwk convert the
 * ephemeral key to and from a JSON Web Key object.
 */
package GardeZa;

import java.util.Vector;

class JweHeader2 extends HeaderBase {
    /**
     * Index into the parseAlgId/algName table, from 0 to 16, or -1 after an unrecognised name.
     * reset sets it to 0, which algName reports as RSA1_5.
     */
    private int algId;
    /**
     * Uses the same scheme for content encryption through parseEncId/encName: 0 to 5, or -1 when
     * unknown. The 0 left after reset reads as A128CBC-HS256.
     */
    private int encId;
    private ByteBuffer2 zip = new ByteBuffer2();
    private ByteBuffer2 apu = new ByteBuffer2();
    private ByteBuffer2 apv = new ByteBuffer2();
    /**
     * Only x, y and d are used here. x is kept in the CurveB slot, y in CurvePrime and d in
     * CurveA, and getPointFormat selects the crv name.
     */
    private EccParameters ephemeralKey = new EccParameters();
    private ByteBuffer2 pbesSalt = new ByteBuffer2();
    private int pbesCount;

    public int getAlgId() {
        return this.algId;
    }

    public JweHeader2() {
        reset();
    }

    public String getAlgName() {
        return algName(this.algId);
    }

    public void setAlgId(int algId) {
        this.algId = algId;
    }

    /**
     * An unrecognised name sets algId to -1, after which isInvalidAlg is true and getAlgName
     * returns an empty string.
     */
    public void setAlgName(String alg) {
        this.algId = parseAlgId(alg);
    }

    public void setZip(String zip) {
        this.zip.set(zip);
    }

    public String getZip() {
        return this.zip.getString();
    }

    /**
     * A value that starts with [b64] or [B64] is decoded through decodeB64Into; any other text is
     * stored as given.
     */
    public void setApu(String apu) {
        decodeB64Into(apu, this.apu);
    }

    public void setApuBytes(byte[] apu) {
        this.apu.set(apu);
    }

    public byte[] getApuBytes() {
        return this.apu.getBytes();
    }

    public String getApu() {
        return this.apu.getString();
    }

    public void setApv(String apv) {
        decodeB64Into(apv, this.apv);
    }

    public void setApvBytes(byte[] apv) {
        this.apv.set(apv);
    }

    public byte[] getApvBytes() {
        return this.apv.getBytes();
    }

    public String getApv() {
        return this.apv.getString();
    }

    public void loadEphemeralKey(JsonStreamWriter parser) {
        parseEcJwk(parser, this.ephemeralKey);
    }

    public void setEphemeralKey(EccParameters params) {
        this.ephemeralKey.copyParametersFrom(params);
    }

    public void exportEphemeralKey(ByteBuffer2 out) {
        buildEpkJson(this.ephemeralKey, out);
    }

    /**
     * Returns the held instance itself, so changes made to it show up in the next buildHeaders.
     */
    public EccParameters getEphemeralKey() {
        return this.ephemeralKey;
    }

    public void setPbesSaltBytes(byte[] bytes) {
        this.pbesSalt.set(bytes);
    }

    public byte[] getPbesSaltBytes() {
        return this.pbesSalt.getBytes();
    }

    public void setPbesCount(int c) {
        this.pbesCount = c;
    }

    public int getPbesCount() {
        return this.pbesCount;
    }

    /**
     * An unknown name gives encId -1, so isInvalidEnc becomes true and getEncName returns an empty
     * string.
     */
    public void setEnc(String enc) {
        setEncId(parseEncId(enc));
    }

    public void setEncId(int encId) {
        this.encId = encId;
    }

    public int getEncId() {
        return this.encId;
    }

    public String getEncName() {
        return encName(this.encId);
    }

    @Override
    public void reset() {
        super.reset();
        this.zip.clear();
        this.apu.clear();
        this.apv.clear();
        this.ephemeralKey.clearParameters();
        this.pbesSalt.clear();
        this.pbesCount = 0;
        this.algId = 0;
        this.encId = 0;
    }

    /**
     * Returns the content-key length in bytes. The CBC-HMAC ids 0 to 2 need twice the AES key size
     * because the key holds a MAC half and an encryption half, so A192CBC-HS384 gives 48. The GCM
     * ids 3 to 5 give 16, 24 and 32, and -1 or any other id falls back to 16.
     */
    public int getKeyLength() {
        switch (this.encId) {
            case 0:
                return 32;
            case 1:
                return 48;
            case 2:
                return 64;
            case 3:
                return 16;
            case 4:
                return 24;
            case 5:
                return 32;
            default:
                return 16;
        }
    }

    /**
     * These tests check the id groups laid out in parseAlgId and parseEncId, so renumbering either
     * table means updating them too.
     */
    public boolean isPbes2Alg() {
        return this.algId == 14 || this.algId == 15 || this.algId == 16;
    }

    public boolean isDirectAlg() {
        return this.algId == 6;
    }

    public boolean isRsaAlg() {
        return this.algId == 0 || this.algId == 1 || this.algId == 2;
    }

    public boolean isEcdhAlg() {
        return this.algId == 7 || this.algId == 8 || this.algId == 9 || this.algId == 10;
    }

    public boolean isAesKwAlg() {
        return this.algId == 3 || this.algId == 4 || this.algId == 5;
    }

    public boolean isAesGcmKwAlg() {
        return this.algId == 11 || this.algId == 12 || this.algId == 13;
    }

    public boolean isInvalidAlg() {
        return this.algId == -1;
    }

    public boolean isGcmEnc() {
        return this.encId == 3 || this.encId == 4 || this.encId == 5;
    }

    public boolean isCbcEnc() {
        return this.encId == 0 || this.encId == 1 || this.encId == 2;
    }

    public boolean isInvalidEnc() {
        return this.encId == -1;
    }

    /**
     * Entries are added in the order alg, enc, zip, epk, apu, apv, p2c, p2s. alg is always added,
     * even as an empty string for id -1, while each of the others appears only when set. The final
     * argument is 2 for text values, 0 for the epk JSON and 3 for p2c.
     */
    @Override
    protected void buildHeaders(Vector headers) {
        ByteBuffer2 temp = new ByteBuffer2();
        addHeaderEntry(headers, "alg", getAlgName(), 2);
        String enc = getEncName();
        if (!ByteUtil2.isNullOrEmpty(enc)) {
            addHeaderEntry(headers, "enc", enc, 2);
        }
        if (this.zip.length() > 0) {
            addHeaderEntry(headers, "zip", this.zip.getString(), 2);
        }
        if (!this.ephemeralKey.isEmptyParameters()) {
            temp.clear();
            exportEphemeralKey(temp);
            addHeaderEntry(headers, "epk", temp.getString(), 0);
        }
        if (this.apu.length() > 0) {
            temp.clear();
            // The apu, apv and p2s bytes go through CodecUtil2.writeCompressedRange before they
            // are added as text.
            CodecUtil2.writeCompressedRange(this.apu.getBytes(), 0, this.apu.length(), temp);
            addHeaderEntry(headers, "apu", temp.getString(), 2);
        }
        if (this.apv.length() > 0) {
            temp.clear();
            CodecUtil2.writeCompressedRange(this.apv.getBytes(), 0, this.apv.length(), temp);
            addHeaderEntry(headers, "apv", temp.getString(), 2);
        }
        if (this.pbesCount > 0) {
            temp.clear();
            temp.append(this.pbesCount);
            addHeaderEntry(headers, "p2c", temp.getString(), 3);
        }
        if (this.pbesSalt.length() > 0) {
            temp.clear();
            CodecUtil2.writeCompressedRange(this.pbesSalt.getBytes(), 0, this.pbesSalt.length(), temp);
            addHeaderEntry(headers, "p2s", temp.getString(), 2);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Writes a JWK object with kty EC, crv, x and y, and adds d only when params.isCompatible()
     * returns false. Point format 0 maps to P-256, 1 to P-384 and any other value to P-521.
     */
    public static void buildEpkJson(EccParameters params, ByteBuffer2 out) {
        JsonStreamWriter json;
        int curve = params.getPointFormat();
        String crv = curve == 0 ? "P-256" : curve == 1 ? "P-384" : "P-521";
        json = new JsonStreamWriter(null, new Object());
        json.writeObjectStart();
        json.writeProperty("kty", "EC", 2);
        json.writeProperty("crv", crv, 2);
        ByteBuffer2 tempArr = new ByteBuffer2();
        byte[] fx = params.getCurveB();
        CodecUtil2.writeCompressedRange(fx, 0, fx.length, tempArr);
        json.writeProperty("x", tempArr.getString(), 2);
        byte[] fy = params.getCurvePrime();
        tempArr.clear();
        CodecUtil2.writeCompressedRange(fy, 0, fy.length, tempArr);
        json.writeProperty("y", tempArr.getString(), 2);
        if (!params.isCompatible()) {
            byte[] fd = params.getCurveA();
            tempArr.clear();
            CodecUtil2.writeCompressedRange(fd, 0, fd.length, tempArr);
            json.writeProperty("d", tempArr.getString(), 2);
        }
        json.writeObjectEnd();
        out.append(json.getOutput());
    }

    /**
     * Walks the children of the current JSON element by position and reads kty, crv, x, y and d
     * into params. A kty other than EC stops the walk but leaves any fields already read in place.
     * An unknown crv becomes point format 2, and other names are ignored.
     */
    public static void parseEcJwk(JsonStreamWriter json, EccParameters params) {
        ByteBuffer2 key = new ByteBuffer2();
        // Saves the parser's current path so it can be handed back to processString once the walk
        // has moved onto child elements.
        key.set(json.getCurrentPath());
        ByteBuffer2 tempArr = new ByteBuffer2();
        ByteBuffer2 match = new ByteBuffer2();
        int index = 1;
        ByteBuffer2 field = new ByteBuffer2();
        ByteBuffer2 value = new ByteBuffer2();
        // The first child is reached as [1]. From then on the parser sits on a child, so siblings
        // are reached as ../[2], ../[3] and so on until moveTo fails.
        match.set("[1]");
        for (boolean next = json.moveTo(match.getString()); next; next = json.moveTo(match.getString())) {
            index++;
            field.set(json.getElementName());
            value.set(json.getElementValue());
            if (field.equals("kty")) {
                if (!value.equals("EC")) {
                    break;
                }
            } else if (field.equals("crv")) {
                if (value.equals("P-256")) {
                    params.setPointFormat(0);
                } else if (value.equals("P-384")) {
                    params.setPointFormat(1);
                } else {
                    params.setPointFormat(2);
                }
            } else if (field.equals("x")) {
                tempArr.clear();
                // The x, y and d text is passed through writeCompressedString, and the resulting
                // bytes are copied into params.
                CodecUtil2.writeCompressedString(value.getString(), tempArr);
                params.setCurveB(tempArr.getBytes(), 0, tempArr.length());
            } else if (field.equals("y")) {
                tempArr.clear();
                CodecUtil2.writeCompressedString(value.getString(), tempArr);
                params.setCurvePrime(tempArr.getBytes(), 0, tempArr.length());
            } else if (field.equals("d")) {
                tempArr.clear();
                CodecUtil2.writeCompressedString(value.getString(), tempArr);
                params.setCurveA(tempArr.getBytes(), 0, tempArr.length());
            }
            match.set("../[");
            match.append(index);
            match.append(']');
        }
        json.processString(key.getString());
    }

    /**
     * Matches the input with equalsText against the 17 algorithm names in id order 0 to 16, and
     * returns -1 for anything else. algName must keep the same numbering.
     */
    private static int parseAlgId(String input) {
        ByteBuffer2 buff = new ByteBuffer2();
        buff.set(input);
        if (buff.equalsText("RSA1_5")) {
            return 0;
        }
        if (buff.equalsText("RSA-OAEP")) {
            return 1;
        }
        if (buff.equalsText("RSA-OAEP-256")) {
            return 2;
        }
        if (buff.equalsText("A128KW")) {
            return 3;
        }
        if (buff.equalsText("A192KW")) {
            return 4;
        }
        if (buff.equalsText("A256KW")) {
            return 5;
        }
        if (buff.equalsText("dir")) {
            return 6;
        }
        if (buff.equalsText("ECDH-ES")) {
            return 7;
        }
        if (buff.equalsText("ECDH-ES+A128KW")) {
            return 8;
        }
        if (buff.equalsText("ECDH-ES+A192KW")) {
            return 9;
        }
        if (buff.equalsText("ECDH-ES+A256KW")) {
            return 10;
        }
        if (buff.equalsText("A128GCMKW")) {
            return 11;
        }
        if (buff.equalsText("A192GCMKW")) {
            return 12;
        }
        if (buff.equalsText("A256GCMKW")) {
            return 13;
        }
        if (buff.equalsText("PBES2-HS256+A128KW")) {
            return 14;
        }
        if (buff.equalsText("PBES2-HS384+A192KW")) {
            return 15;
        }
        if (buff.equalsText("PBES2-HS512+A256KW")) {
            return 16;
        }
        return -1;
    }

    /**
     * Inverse of parseAlgId. Ids outside 0 to 16 give an empty string, which buildHeaders still
     * writes out as alg.
     */
    private static String algName(int algId) {
        switch (algId) {
            case 0:
                return "RSA1_5";
            case 1:
                return "RSA-OAEP";
            case 2:
                return "RSA-OAEP-256";
            case 3:
                return "A128KW";
            case 4:
                return "A192KW";
            case 5:
                return "A256KW";
            case 6:
                return "dir";
            case 7:
                return "ECDH-ES";
            case 8:
                return "ECDH-ES+A128KW";
            case 9:
                return "ECDH-ES+A192KW";
            case 10:
                return "ECDH-ES+A256KW";
            case 11:
                return "A128GCMKW";
            case 12:
                return "A192GCMKW";
            case 13:
                return "A256GCMKW";
            case 14:
                return "PBES2-HS256+A128KW";
            case 15:
                return "PBES2-HS384+A192KW";
            case 16:
                return "PBES2-HS512+A256KW";
            default:
                return "";
        }
    }

    /**
     * Maps the six content-encryption names to 0 to 5 in the order encName uses, and any other
     * input to -1.
     */
    private static int parseEncId(String input) {
        ByteBuffer2 buff = new ByteBuffer2();
        buff.set(input);
        if (buff.equalsText("A128CBC-HS256")) {
            return 0;
        }
        if (buff.equalsText("A192CBC-HS384")) {
            return 1;
        }
        if (buff.equalsText("A256CBC-HS512")) {
            return 2;
        }
        if (buff.equalsText("A128GCM")) {
            return 3;
        }
        if (buff.equalsText("A192GCM")) {
            return 4;
        }
        if (buff.equalsText("A256GCM")) {
            return 5;
        }
        return -1;
    }

    /**
     * Ids outside 0 to 5 give an empty string, which buildHeaders treats as having no enc entry.
     */
    private static String encName(int encId) {
        switch (encId) {
            case 0:
                return "A128CBC-HS256";
            case 1:
                return "A192CBC-HS384";
            case 2:
                return "A256CBC-HS512";
            case 3:
                return "A128GCM";
            case 4:
                return "A192GCM";
            case 5:
                return "A256GCM";
            default:
                return "";
        }
    }

    /**
     * Stores the input as is. When it starts with [b64] or [B64], it is replaced by the
     * writeCompressedString output for the text after those 5 characters, so "[b64]abc" passes
     * "abc".
     */
    private static void decodeB64Into(String input, ByteBuffer2 out) {
        out.set(input);
        if (out.startsWith("[b64]") || out.startsWith("[B64]")) {
            ByteBuffer2 tmp = new ByteBuffer2();
            tmp.set(out.substring(5));
            out.clear();
            CodecUtil2.writeCompressedString(tmp.getString(), out);
        }
    }
}
