/*
 * Drives the client side of an NTLM handshake on top of HttpAuthenticator. createType1 builds the
 * first token and sets state to 1. The caller then supplies the server's challenge through
 * setType2Token, which Base64-decodes it when decodeToken is set. createType3 builds the response
 * from that challenge and sets state back to 0. When encodeToken is set, the token getters
 * Base64-encode into one shared encodedOutput buffer. processProperty reads an option when only a
 * key is given and sets it otherwise.
 */
package LanneTro;

public class NtlmAuthenticator extends CryptoBase2 {

    private TextBuilder user = new TextBuilder();
    private TextBuilder password = new TextBuilder();
    private TextBuilder type1Token = new TextBuilder();
    private TextBuilder type2Token = new TextBuilder();
    private TextBuilder type3Token = new TextBuilder();
    private TextBuilder encodedOutput = new TextBuilder();
    private HttpAuthenticator ntlm;
    private boolean decodeToken;
    private boolean encodeToken;
    private boolean usePlatformApi;
    private int state;
    private Marker3 owner;

    public NtlmAuthenticator(Object ownerObject, Object context) {
        super(context);
        if (ownerObject instanceof Marker3) {
            owner = (Marker3) ownerObject;
        }

        ntlm = new HttpAuthenticator(false, false, false);
        // Leaves state at 0, so the setUsePlatformApi call below cannot hit the busy check.
        clearState();
        encodeToken = true;
        decodeToken = true;
        usePlatformApi = false;
        // Pushes the initial false into the HttpAuthenticator so both sides agree.
        setUsePlatformApi(usePlatformApi);
    }

    public void setUser(String val) {
        user.set(val);
    }

    public String getUser() {
        return user.get();
    }

    public void setPassword(String val) {
        password.set(val);
    }

    public String getPassword() {
        return password.get();
    }

    public void setVersion(int version) {
        // Only version 1 turns Unicode off. Any other value, such as 0 or 3, turns it on, and
        // getVersion then reports 2.
        if (version == 1) {
            ntlm.setUnicode(false);
        } else {
            ntlm.setUnicode(true);
        }

    }

    public int getVersion() {
        return ntlm.isUnicode() ? 2 : 1;
    }

    public byte[] getType3Token() {
        if (encodeToken) {
            // All three getters overwrite the same encodedOutput buffer on each call.
            encodedOutput.setBytes(StringUtil3.encodeBase64(type3Token.getBytes(), false));
            return encodedOutput.getBytes();
        }
        return type3Token.getBytes();
    }

    public void setType2Token(byte[] val) {
        type2Token.setBytes(val);
        // Decoding happens once, when the token is stored, so type2Token holds raw bytes and
        // getType2Token re-encodes them when encodeToken is set.
        if (decodeToken) {
            type2Token.decodeBase64();
        }
    }

    public byte[] getType2Token() {
        if (encodeToken) {
            encodedOutput.setBytes(StringUtil3.encodeBase64(type2Token.getBytes(), false));
            return encodedOutput.getBytes();
        }
        return type2Token.getBytes();
    }

    public byte[] getType1Token() {
        if (encodeToken) {
            encodedOutput.setBytes(StringUtil3.encodeBase64(type1Token.getBytes(), false));
            return encodedOutput.getBytes();
        }
        return type1Token.getBytes();
    }

    public void setUsePlatformApi(boolean enabled) {
        // A change is refused only while state is 1, between createType1 and createType3. Setting
        // the current value again is always allowed.
        if (state != 0 && usePlatformApi != enabled) {
            throw new ConfigException(101, "Component is busy.");
        }
        usePlatformApi = enabled;
        ntlm.setUsePlatformApi(usePlatformApi);
    }

    public CertificateInfo3 getCredentials() {
        return ntlm.getCredentials();
    }

    public void setCredentials(CertificateInfo3 cred) {
        // null only marks the credentials as unset; setCredentials is not called.
        if (cred != null) {
            ntlm.setCredentials(cred);
            ntlm.setCredentialsSet(true);
        } else {
            ntlm.setCredentialsSet(false);
        }

    }

    public void createType1() {
        // The first token passes EMPTY_BYTES where createType3 passes the challenge bytes.
        byte[] out = ntlm.createToken("NTLM",
                user.get(), "",
                password.get(), "", EMPTY_BYTES, null);
        type1Token.setBytes(out);
        state = 1;
    }

    public void createType3() {
        if (type2Token.length() <= 0) {
            throw new ConfigException(103, "ChallengeToken must be specified.");
        }
        // One of user or password is enough. Both empty is accepted only when the platform API is
        // in use.
        if (user.length() <= 0 && password.length() <= 0 && !usePlatformApi) {
            throw new ConfigException(102, "User and password must be specified.");
        }
        byte[] out = ntlm.createToken("NTLM",
                user.get(), "",
                password.get(), "",
                type2Token.getBytes(), null);
        type3Token.setBytes(out);
        // Back to 0, so the platform-API setting can be changed again.
        state = 0;
    }

    public void reset() {
        // Wipes the user and password as well as all tokens and the encoded buffer.
        clearState();
    }

    public void close() {
        clearState();
    }

    @Override
    protected String processProperty(ConnectionOption option) throws ConfigException {
        // Setting an option returns this empty string; only key-only queries return a current
        // value.
        String retVal = "";
        if (option.matchesKey("UsePlatformNTLMAPI")) {
            if (option.isKeyOnly()) {
                return usePlatformApi ? "True" : "False";
            }
            setUsePlatformApi(option.getBoolean());
        } else if (option.matchesKey("Workstation")) {
            if (option.isKeyOnly()) {
                return ntlm.getWorkstation();
            }
            ntlm.setWorkstation(option.getValue());
        } else if (option.matchesKey("EncodeToken")) {
            if (option.isKeyOnly()) {
                return encodeToken ? "True" : "False";
            }
            encodeToken = option.getBoolean();
        } else if (option.matchesKey("DecodeToken")) {
            if (option.isKeyOnly()) {
                return decodeToken ? "True" : "False";
            }
            decodeToken = option.getBoolean();
        } else {
            // Keys not handled here go to the base class; this last key is handled locally.
            if (!option.matchesKey("m_ntlmNoLMResponseNTLMv1")) {
                return super.processProperty(option);
            }
            if (option.isKeyOnly()) {
                return ntlm.isNoLmResponse() ? "True" : "False";
            }
            ntlm.setNoLmResponse(option.getBoolean());
        }
        return retVal;
    }

    private void clearState() {
        user.clear();
        password.clear();
        type1Token.clear();
        type2Token.clear();
        type3Token.clear();
        encodedOutput.clear();
        state = 0;
    }
}
