/*
 * Computes and checks challenge-response one-time codes from a suite string such as
 * OCRA-1:HOTP-SHA1-6:C-QN08-PSHA1, a shared HMAC key and a challenge. Setters mark the suite
 * dirty, and getOcraSuite rebuilds the suite text from the fields; setOcraSuite and parseSuite
 * work the other way, filling the fields from text. syncFields parses the suite and creates the
 * challenge. applySuite and verifyResponse parse the stored suite text and run generateOtp, which
 * assembles the data input, takes an HMAC over it and truncates it. reset and dispose clear the
 * buffers and counters but keep the hash, format, challenge type and time-step settings.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;

public class OcraSession extends CryptoBase2 {
    private boolean counterIncluded;
    private boolean passwordIncluded;
    private boolean timeIncluded;
    private int hashAlgorithm;
    private int challengeFormat;
    private int challengeLength;
    private int responseLength;
    private int challengeType;
    /**
     * Moving factor, sent as 8 bytes when the suite includes a counter and counterHex is empty.
     */
    private long counter;
    private TextBuilder key = new TextBuilder();
    private TextBuilder challenge = new TextBuilder();
    private TextBuilder response = new TextBuilder();
    private TextBuilder ocraSuite = new TextBuilder();
    private TextBuilder password = new TextBuilder();
    private TextBuilder sessionData = new TextBuilder();
    /**
     * Clock override in milliseconds; zero or a negative value means the system clock is used.
     */
    private long currentTime;
    private int timeStepSize;
    private int timeStepUnit;
    /**
     * When positive, used directly as the time-step count instead of deriving the count from the
     * clock.
     */
    private int timeStamp;
    private boolean sessionInfoRequired;
    private int passwordHashAlgorithm;
    private TextBuilder sessionInfo = new TextBuilder();
    private int sessionInfoLength;
    /**
     * Hex counter text of up to 16 digits that takes precedence over counter; it is filled with
     * '0' to 16 digits, which makes 8 bytes.
     */
    private TextBuilder counterHex = new TextBuilder();
    /**
     * True when a setter has changed a field the suite text is built from, so getOcraSuite must
     * rebuild the text.
     */
    private boolean dirty;
    private Tagged interfaceReference;

    /**
     * initialize runs before the time-step and session-info defaults are set, since it does not
     * touch them. The defaults are a one-minute step and SHA256 password hashing.
     */
    public OcraSession(Object callback, Object syncObject) {
        super(syncObject);
        if (callback instanceof Tagged) {
            interfaceReference = (Tagged)callback;
        }
        initialize();
        timeStepSize = 1;
        timeStepUnit = 1;
        timeStamp = 0;
        passwordHashAlgorithm = 1;
        sessionInfoRequired = false;
        sessionInfoLength = 0;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long count) {
        counter = count;
    }

    public int getChallengeType() {
        return challengeType;
    }

    public void setChallengeType(int type) {
        if (type != 0 && type != 1) {  // 0 = random challenge, 1 = challenge derived from input
            throw new ConfigException(101, "Invalid challenge type.");
        }
        challengeType = type;
        dirty = true;
    }

    public byte[] getChallenge() {
        return challenge.getBytes();
    }

    public void setChallenge(byte[] value) {
        challenge.setBytes(value);
    }

    public byte[] getResponse() {
        return response.getBytes();
    }

    public void setResponse(byte[] value) {
        response.setBytes(value);
    }

    public byte[] getKey() {
        return key.getBytes();
    }

    public void setKey(byte[] value) {
        key.setBytes(value);
    }

    public byte[] getSessionData() {
        return sessionData.getBytes();
    }

    public void setSessionData(byte[] data) {
        sessionData.setBytes(data);
    }

    public int getChallengeFormat() {
        return challengeFormat;
    }

    public void setChallengeFormat(int format) {
        challengeFormat = format;
        dirty = true;
    }

    public int getChallengeLength() {
        return challengeLength;
    }

    /**
     * Accepts 4 to 64 characters; any other value throws 102 and keeps the old length.
     */
    public void setChallengeLength(int length) {
        if (length <= 64 && length >= 4) {
            challengeLength = length;
            dirty = true;
            return;
        }
        throw new ConfigException(102, "Invalid ChallengeLength.");
    }

    public int getResponseLength() {
        return responseLength;
    }

    /**
     * Zero is allowed and makes generateOtp return the raw HMAC bytes. Otherwise the length must
     * be 4 to 10 digits, and 10 is the largest power of ten in modLookup.
     */
    public void setResponseLength(int length) {
        if (length != 0 && (length > 10 || length < 4)) {
            throw new ConfigException(103, "Invalid ResponseLength.");
        }
        responseLength = length;
        dirty = true;
    }

    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(int algo) {
        hashAlgorithm = algo;
        dirty = true;
    }

    public byte[] getPassword() {
        return password.getBytes();
    }

    public void setPassword(byte[] pwd) {
        password.setBytes(pwd);
    }

    public boolean isCounterIncluded() {
        return counterIncluded;
    }

    public void setCounterIncluded(boolean included) {
        counterIncluded = included;
        dirty = true;
    }

    public boolean isPasswordIncluded() {
        return passwordIncluded;
    }

    public void setPasswordIncluded(boolean included) {
        passwordIncluded = included;
        dirty = true;
    }

    public boolean isTimeIncluded() {
        return timeIncluded;
    }

    public void setTimeIncluded(boolean included) {
        timeIncluded = included;
        dirty = true;
    }

    public boolean isSessionInfoRequired() {
        return sessionInfoRequired;
    }

    public void setSessionInfoRequired(boolean required) {
        sessionInfoRequired = required;
        dirty = true;
    }

    public int getSessionInfoLength() {
        return sessionInfoLength;
    }

    public void setSessionInfoLength(int length) {
        sessionInfoLength = length;
        dirty = true;
    }

    public int getTimeStepSize() {
        return timeStepSize;
    }

    public void setTimeStepSize(int size) {
        timeStepSize = size;
        dirty = true;
    }

    public int getTimeStepUnit() {
        return timeStepUnit;
    }

    public void setTimeStepUnit(int unit) {
        timeStepUnit = unit;
        dirty = true;
    }

    /**
     * Rebuilds from the fields when dirty or when no suite is stored yet, so an unset suite is
     * derived from the current fields.
     */
    public String getOcraSuite() {
        if (dirty || ocraSuite.length() <= 0) {
            buildSuite(ocraSuite);
        }
        return ocraSuite.getText();
    }

    /**
     * Parses first, so text that fails the checks throws 109 before it is stored. The parse resets
     * the counter, password, time and session-info flags, while format, length and step values
     * change only when their token is present.
     */
    public void setOcraSuite(String suite) {
        parseSuite(suite);
        ocraSuite.setText(suite);
        dirty = false;
    }

    public void reset() {
        initialize();
    }

    public void dispose() { initialize(); }

    public void setStrict(boolean value) { setForceSecurityApi(value); }

    public String getCodePage() { return getCharset(); }

    public String config(String setting) throws ConfigException { return getProperty(setting); }

    /**
     * getOcraSuite rebuilds any pending setter changes before parsing. The challenge is then
     * created from sessionData according to challengeType.
     */
    public void syncFields() {
        parseSuite(getOcraSuite());
        prepareChallenge(sessionData.getBytes());
    }

    /**
     * Uses the stored suite text without rebuilding it, so setter changes take effect only after
     * getOcraSuite or syncFields has refreshed the text. The result replaces response.
     */
    public void applySuite() {
        parseSuite(ocraSuite.getText());
        generateOtp(response);
    }

    /**
     * Recomputes the code into a fresh buffer and compares it with the stored response; an empty
     * response throws 104 before any work is done.
     */
    public boolean verifyResponse() {
        TextBuilder expected = new TextBuilder();
        if (response.length() <= 0) {
            throw new ConfigException(104, "Response must be specified.");
        }
        parseSuite(ocraSuite.getText());
        generateOtp(expected);
        if (response.contentEquals(expected.getBytes(), expected.length())) {
            return true;
        }
        return false;
    }

    @Override
    protected String processProperty(ConnectionOption opt) throws ConfigException {
        if (opt.nameIs("TimeStepSize")) {
            if (opt.isQuery()) {
                return "" + getTimeStepSize();
            }
            setTimeStepSize(opt.intValue());
        } else if (opt.nameIs("TimeStepUnit")) {
            if (opt.isQuery()) {
                return "" + getTimeStepUnit();
            }
            setTimeStepUnit(opt.intValue());
        } else if (opt.nameIs("CurrentTime")) {
            if (opt.isQuery()) {
                return "" + currentTime;
            }
            // Stored as given, in milliseconds; getUnixTimeSeconds divides it by 1000.
            currentTime = opt.longValue();
        } else if (opt.nameIs("CounterHex")) {
            if (opt.isQuery()) {
                return "" + counterHex.getText();
            }
            counterHex.setText(opt.rawValue());
        } else if (opt.nameIs("TimeStamp")) {
            if (opt.isQuery()) {
                return "" + timeStamp;
            }
            timeStamp = opt.intValue();
        } else if (opt.nameIs("RequireSessionInfo")) {
            if (opt.isQuery()) {
                return "" + isSessionInfoRequired();
            }
            setSessionInfoRequired(opt.booleanValue());
        } else if (opt.nameIs("SessionInfoLength")) {
            if (opt.isQuery()) {
                return "" + getSessionInfoLength();
            }
            setSessionInfoLength(opt.intValue());
        } else if (opt.nameIs("PasswordHashAlgorithm")) {
            if (opt.isQuery()) {
                return "" + passwordHashAlgorithm;
            }
            passwordHashAlgorithm = opt.intValue();
        } else if (opt.nameIs("SessionInfo")) {
            if (opt.isQuery()) {
                return "" + sessionInfo.getText();
            }
            sessionInfo.setText(opt.textValue());
        } else if (opt.nameIs("ValidityTime")) {
            if (opt.isQuery()) {
                return "" + getRemainingValidity();
            }
        } else {
            return super.processProperty(opt);
        }
        return "";
    }

    /**
     * Restores the default lengths of 6 response digits and 8 challenge characters and clears the
     * counter, clock override and inclusion flags. It also empties the key, challenge, response,
     * suite, password, session data and hex counter buffers, and sets dirty so the suite is
     * rebuilt the next time it is read.
     */
    protected void initialize() throws ConfigException {
        counter = 0L;
        currentTime = 0L;
        responseLength = 6;
        challengeLength = 8;
        counterIncluded = false;
        timeIncluded = false;
        passwordIncluded = false;
        dirty = true;
        key.clear();
        challenge.clear();
        response.clear();
        ocraSuite.clear();
        password.clear();
        sessionData.clear();
        counterHex.clear();
    }

    /**
     * Example: SHA1, 6 digits, counter on, numeric format, challenge length 8 and a SHA1 password
     * hash give OCRA-1:HOTP-SHA1-6:C-QN08-PSHA1; adding a 1-minute time step appends -T1M. Unknown
     * codes throw 105 to 108 before dirty is cleared.
     */
    private void buildSuite(TextBuilder tb) {
        tb.setText("OCRA-1");
        tb.append(":");
        // 0 = HMAC-SHA1, 1 = HMAC-SHA256, 2 = HMAC-SHA512
        switch (hashAlgorithm) {
            case 0:
                tb.append("HOTP-SHA1-");
                break;
            case 1:
                tb.append("HOTP-SHA256-");
                break;
            case 2:
                tb.append("HOTP-SHA512-");
                break;
            default:
                throw new ConfigException(105, "Invalid hash algorithm.");
        }
        // Written in decimal, so 10 becomes two characters; parseSuite reads only one character
        // and maps 1 back to 10.
        tb.append(responseLength);
        tb.append(":");
        if (counterIncluded) {
            tb.append("C-");
        }
        tb.append("Q");
        // 0 = alphanumeric, 1 = numeric, 2 = hexadecimal
        switch (challengeFormat) {
            case 0:
                tb.append("A");
                break;
            case 1:
                tb.append("N");
                break;
            case 2:
                tb.append("H");
                break;
            default:
                throw new ConfigException(106, "Invalid ChallengeFormat.");
        }
        PaddedNumber pn = new PaddedNumber();
        // Writes the challenge length as two digits, so 8 becomes 08.
        pn.appendPadded(challengeLength, 2, '0');
        tb.append(pn.getText());
        
        if (passwordIncluded) {
            tb.append("-P");
            switch (passwordHashAlgorithm) {
                case 0:
                    tb.append("SHA1");
                    break;
                case 1:
                    tb.append("SHA256");
                    break;
                case 2:
                    tb.append("SHA512");
                    break;
                default:
                    throw new ConfigException(107, "Invalid hash algorithm.");
            }
        }
        
        // The S field appears only when session info is required, its length is positive and no
        // session data is set. The length is padded to three digits, for example S064.
        if (sessionInfoRequired && sessionInfoLength > 0 && sessionData.length() <= 0) {
            tb.append("-S");
            pn.clear();
            pn.appendPadded(sessionInfoLength, 3, '0');
            tb.append(pn.getText());
        }
        
        if (timeIncluded && timeStepSize > 0) {
            tb.append("-T");
            tb.append(timeStepSize);
            // 0 = seconds, 1 = minutes, 2 = hours
            switch (timeStepUnit) {
                case 0:
                    tb.append("S");
                    break;
                case 1:
                    tb.append("M");
                    break;
                case 2:
                    tb.append("H");
                    break;
                default:
                    throw new ConfigException(108, "Invalid TimeStepUnit.");
            }
        }
        dirty = false;
    }

    /**
     * Empty text is ignored. The text is lowercased, trimmed and split at colons. The first field
     * must start with ocra-, the second must start with hotp and name a hash, and the third holds
     * the dash-separated data-input tokens.
     */
    private void parseSuite(String suiteStr) {
        int searchPos = 0;
        int nextPos = 0;
        TextBuilder suiteTb = new TextBuilder();
        
        if (lengthOf(suiteStr) <= 0) {
            return;
        }
        
        suiteTb.setText(suiteStr);
        suiteTb.toLowerCase();
        suiteTb.trim();
        
        // Parse "OCRA-1:"
        nextPos = suiteTb.indexOf(":", searchPos);
        TextBuilder tb = new TextBuilder();
        tb.setText(suiteTb.getText(), nextPos - searchPos);
        if (!tb.startsWith("ocra-")) {
            throw new ConfigException(109, "Invalid OCRASuite.");
        }
        
        // Parse "HOTP-SHA1-6"
        searchPos = nextPos + 1;
        nextPos = suiteTb.indexOf(":", searchPos);
        tb.setText(suiteTb.substring(searchPos), nextPos - searchPos);
        if (!tb.startsWith("hotp")) {
            throw new ConfigException(109, "Invalid OCRASuite: Value must define HOTP as the crypto algorithm.");
        }
        
        // Get ocrahashAlgorithm
        if (tb.indexOf("sha1") > 0) {
            hashAlgorithm = 0;
        } else if (tb.indexOf("sha256") > 0) {
            hashAlgorithm = 1;
        } else if (tb.indexOf("sha512") > 0) {
            hashAlgorithm = 2;
        } else {
            throw new ConfigException(109, "Invalid OCRASuite: Invalid hash algorithm.");
        }
        
        // Get ocraResponseLength
        searchPos = tb.lastIndexOf("-") + 1;
        nextPos = searchPos + 1;
        tb.retainRange(searchPos, nextPos);
        responseLength = tb.toInt();
        if (responseLength == 1) {
            responseLength = 10;
        }
        
        // Parse the data input part, e.g. "C-QN08-PSHA1"
        nextPos = suiteTb.indexOf(":", nextPos) + 1;
        suiteTb.removePrefix(nextPos);
        
        // These flags are reset here and set again only by their own tokens, so a suite without a
        // P token turns password use off.
        counterIncluded = false;
        timeIncluded = false;
        passwordIncluded = false;
        sessionInfoRequired = false;
        
        searchPos = 0;
        nextPos = 0;
        int tokenLen = 0;
        // Reads every dash-separated token of the data-input part.
        for (int commaIdx = 0; commaIdx < suiteTb.length(); commaIdx++) {
            if (nextPos >= suiteTb.length()) {
                break;
            }
            // tokenLen holds the index of the next dash, or the text length for the last token;
            // the token runs from searchPos up to that point.
            tokenLen = suiteTb.indexOf("-", searchPos);
            if (tokenLen == -1) {
                tokenLen = suiteTb.length();
            }
            tb.setText(suiteTb.substring(searchPos), tokenLen - searchPos);
            nextPos = searchPos + tb.length();
            if (tb.startsWith("c")) {
                counterIncluded = true;
            } else if (tb.startsWith("q")) {
                if (tb.charAt(1) == 'a') {
                    challengeFormat = 0;
                } else if (tb.charAt(1) == 'n') {
                    challengeFormat = 1;
                } else if (tb.charAt(1) == 'h') {
                    challengeFormat = 2;
                }
                // Example: qn08 gives numeric format and length 8. An unknown format letter leaves
                // the previous format in place.
                challengeLength = parseIntSafe(tb.substring(2));
            } else if (tb.startsWith("p")) {
                if (tb.indexOf("sha1") > 0) {
                    passwordHashAlgorithm = 0;
                } else if (tb.indexOf("sha256") > 0) {
                    passwordHashAlgorithm = 1;
                } else if (tb.indexOf("sha512") > 0) {
                    passwordHashAlgorithm = 2;
                }
                passwordIncluded = true;
            } else if (tb.startsWith("t")) {
                // Example: t30s gives unit seconds and, once the first and last characters are
                // dropped, a step size of 30.
                char lastChar = tb.charAt(tb.length() - 1);
                if (lastChar == 's') {
                    timeStepUnit = 0;
                } else if (lastChar == 'm') {
                    timeStepUnit = 1;
                } else if (lastChar == 'h') {
                    timeStepUnit = 2;
                }
                tb.retainRange(1, tb.length() - 1);
                timeStepSize = parseIntSafe(tb.getText());
                timeIncluded = true;
            } else if (tb.startsWith("s")) {
                // Example: s064 gives a session info length of 64.
                sessionInfoLength = parseIntSafe(tb.substring(1));
                sessionInfoRequired = true;
            }
            searchPos = nextPos + 1;
        }
    }

    /**
     * Builds the data input in this order: suite text, a zero byte, the 8-byte counter, the
     * challenge bytes, the password hash, the session info and the 8-byte time step, each part
     * only when enabled. It then takes an HMAC over the data with the key. The result is either
     * truncated to responseLength digits or, when the length is 0, returned as raw HMAC bytes.
     */
    private void generateOtp(TextBuilder otpTb) {
        long[] modLookup = {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 
                            10000000L, 100000000L, 1000000000L, 10000000000L};
        TextBuilder otpData = new TextBuilder();
        TextBuilder tmp = new TextBuilder();
        TextBuilder pwdTb = new TextBuilder();
        
        if (ocraSuite.length() <= 0) {
            throw new ConfigException(110, "OCRASuite must be specified.");
        }
        if (challenge.length() <= 0) {
            throw new ConfigException(111, "Challenge must be specified.");
        }
        
        // Runs before the data is assembled, so a missing required password throws 113 before any
        // HMAC work.
        hashPassword(pwdTb);
        
        // Ocra_DataInput algorithm
        otpData.append(ocraSuite.getText(), ocraSuite.length());
        otpData.append('\0');
        
        if (counterIncluded) {
            if (counterHex.length() > 0) {
                // More than 16 hex digits would not fit in the 8-byte counter field, so such a
                // value throws 114.
                if (counterHex.length() > 16) {
                    throw new ConfigException(114, "Invalid counter.");
                }
                PaddedNumber pn = new PaddedNumber();
                pn.appendFilled(counterHex.getText(), 16, '0');
                CodecUtil.hexDecodeTo(pn.getText(), otpData);
            } else {
                tmp.clear();
                CodecUtil.writeLongBytes(tmp, counter, 8);
                otpData.append(tmp.getText(), tmp.length());
            }
        }
        
        // Process challenge based on format
        // 1 = numeric
        if (challengeFormat == 1) {
            // Numeric challenges are read as decimal and re-expressed in hex, so 12345678 becomes
            // bc614e. Non-digit text makes the BigInteger constructor throw NumberFormatException.
            BigInteger bi = new BigInteger(challenge.getText(), 10);
            tmp.setText(bi.toString(16));
        } else {
            tmp.clear();
            CodecUtil.computeHash(challenge.getBytes(), challenge.length(), tmp);
        }
        // Zeros are appended on the right up to 256 hex digits, so a shorter challenge is filled
        // out to 128 bytes.
        while (tmp.length() < 256) {
            tmp.append("0");
        }
        CodecUtil.hexDecodeTo(tmp.getText(), otpData);
        
        if (passwordIncluded && pwdTb.length() > 0) {
            otpData.append(pwdTb.getBytes(), pwdTb.length());
        }
        
        if (sessionInfoRequired && sessionInfo.length() > 0) {
            otpData.append(sessionInfo.getBytes(), sessionInfo.length());
        }
        
        if (timeIncluded) {
            PaddedNumber pn = new PaddedNumber();
            tmp.clear();
            tmp.setNumber(getCurrentTimeStep());
            pn.appendFilled(tmp.substring(2), 16, '0');
            CodecUtil.hexDecodeTo(pn.getText(), otpData);
        }
        
        // Compute HMAC on the input data
        computeHmac(otpData.getBytes(), otpData.length(), key.getBytes(), key.length(), hashAlgorithm, tmp);
        
        if (responseLength != 0) {
            // Dynamic truncation to extract response
            byte[] hmacResult = tmp.getBytes();
            // Dynamic truncation: the low 4 bits of the last HMAC byte choose an offset, and the 4
            // bytes starting there form a 31-bit number once the top bit is masked. Example:
            // offset 3 with bytes 12 34 56 78 hex gives 305419896, which mod 10^6 yields 419896.
            int startIdx = (hmacResult[hmacResult.length - 1] & 0xf);
            int otpNumber = ((hmacResult[startIdx] & 0x7f) << 24 |
                                  (hmacResult[startIdx + 1] & 0xff) << 16 | 
                                  (hmacResult[startIdx + 2] & 0xff) << 8 | 
                                  (hmacResult[startIdx + 3] & 0xff));
            // With 10 digits the modulus 10^10 exceeds any 31-bit value, so the whole number is
            // kept and padded to ten digits.
            otpNumber = (int)(otpNumber % modLookup[responseLength]);
            PaddedNumber pn = new PaddedNumber();
            pn.appendPadded(otpNumber, responseLength, '0');
            otpTb.setBytes(pn.getBytes(), pn.length());
        } else {
            otpTb.setBytes(tmp.getBytes(), tmp.length());
        }
    }

    /**
     * Type 1 derives the challenge from the given data through an HMAC and needs non-empty data,
     * otherwise it throws 112. Type 0 draws random characters and ignores the data.
     */
    private void prepareChallenge(byte[] sessionData) {
        // 1 = derived from input, 0 = random
        if (challengeType == 1) {
            if (sessionData == null || sessionData.length <= 0) {
                throw new ConfigException(112, "ChallengeInput is required to create a signature challenge.");
            }
            computeResponse(sessionData, challenge);
        } else if (challengeType == 0) {
            generateRandomChallenge(challenge);
        } else {
            challenge.setBytes(sessionData);
        }
    }

    /**
     * For non-numeric formats the HMAC bytes pass through CodecUtil.computeHash to give text,
     * which is then cut or filled with '0' to challengeLength. The numeric format instead reads
     * the raw HMAC bytes as an unsigned decimal number.
     */
    private void computeResponse(byte[] input, TextBuilder outTb) {
        PaddedNumber pn = new PaddedNumber();
        TextBuilder hashResult = new TextBuilder();
        
        computeHmac(input, input.length, key.getBytes(), key.length(), hashAlgorithm, hashResult);
        
        if (challengeFormat != 1) {  // Not NUMERIC
            pn.setBytes(hashResult.getBytes(), hashResult.length());
            hashResult.clear();
            CodecUtil.computeHash(pn.getBytes(), pn.length(), hashResult);
        }
        
        if (challengeFormat == 0) {  // ALPHANUMERIC
            pn.clear();
            pn.appendFilled(hashResult.getText(), challengeLength, '0');
        } else if (challengeFormat == 1) {  // NUMERIC
            // The signum argument keeps this BigInteger non-negative, so no "-" sign ends up in
            // the challenge text.
            BigInteger bi = new BigInteger(1, hashResult.getBytes());
            pn.clear();
            pn.appendPadded(bi.toString(), challengeLength, '0');
        } else {  // HEX
            pn.clear();
            pn.appendFilled(hashResult.getText(), challengeLength, '0');
        }
        
        outTb.setBytes(pn.getBytes(), pn.length());
    }

    /**
     * Hex challenges use uppercase digits, and alphanumeric ones draw from 62 characters.
     */
    private void generateRandomChallenge(TextBuilder outTb) {
        String numeric = "0123456789";
        String hex = "0123456789ABCDEF";
        String alphanumeric = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        outTb.clear();
        
        if (challengeFormat == 0) {  // ALPHANUMERIC
            appendRandomChars(alphanumeric, challengeLength, outTb);
        } else if (challengeFormat == 1) {  // NUMERIC
            appendRandomChars(numeric, challengeLength, outTb);
        } else {
            appendRandomChars(hex, challengeLength, outTb);
        }
    }

    private void appendRandomChars(String charset, int count, TextBuilder outTb) {
        // Each character index is drawn from SecureRandom within the charset length, so every
        // character is equally likely.
        SecureRandom rnd = new SecureRandom();
        int upperBound = lengthOf(charset);
        for (int i = 0; i < count; i++) {
            outTb.append("" + charset.charAt(rnd.nextInt(upperBound)));
        }
    }

    /**
     * An empty password is skipped unless the suite includes P, in which case it throws 113. Codes
     * 1 and 2 pick SHA256 and SHA512, while 0 or any other value falls back to SHA1. Digest errors
     * are rethrown as ConfigException.
     */
    private void hashPassword(TextBuilder pwdTb) {
        if (password.length() <= 0) {
            if (passwordIncluded) {
                throw new ConfigException(113, "Password must be specified for this operation.");
            }
            return;
        }
        
        String algName = "sha1";
        if (passwordHashAlgorithm == 1) {
            algName = "sha256";
        } else if (passwordHashAlgorithm == 2) {
            algName = "sha512";
        }
        
        try {
            CodecUtil.processCipher(CryptoUtils.getDigestEngine(algName), password.getBytes(), password.length(), true, pwdTb);
        } catch (ProcessingException err) {
            throw new ConfigException(ConfigException.codeOf(err),
                                    ConfigException.messageOf(err));
        }
    }

    /**
     * Picks the HMAC engine by code, keys it with keyData, feeds it the first len bytes and writes
     * the MAC into outTb. Engine failures are rethrown as ConfigException with the same code and
     * message.
     */
    private void computeHmac(byte[] data, int len, byte[] keyData, int keyLen, int algo, TextBuilder outTb) {
        AbstractBufferedMessage buffMes = null;
        try {
            // 0 = HMAC-SHA1, 1 = HMAC-SHA256, 2 = HMAC-SHA512
            switch (algo) {
                case 0:
                    buffMes = CryptoUtils.getRandomEngine("hmacsha1");
                    break;
                case 1:
                    buffMes = CryptoUtils.getRandomEngine("hmacsha256");
                    break;
                case 2:
                    buffMes = CryptoUtils.getRandomEngine("hmacsha512");
                    break;
                default:
                    throw new ConfigException(105, "Invalid hash algorithm.");
            }
            CryptoUtils.setVerifyInput(buffMes, keyData);
            buffMes.update(data, 0, len);
            outTb.setBytes(CryptoUtils.finish(buffMes));
        } catch (ProcessingException err) {
            throw new ConfigException(ConfigException.codeOf(err),
                                    ConfigException.messageOf(err));
        }
    }

    /**
     * A positive timeStamp is returned unchanged as the step count. Otherwise Unix seconds are
     * divided by the step length, so 1200 s with 1-minute steps gives 20.
     */
    private int getCurrentTimeStep() {
        int stepSec;
        int timeSec;
        if (timeStamp > 0) {
            return timeStamp;
        }
        stepSec = getTimeStepSeconds();
        timeSec = (int)(getUnixTimeSeconds() / stepSec);
        return timeSec;
    }

    /**
     * Converts the step to seconds: a size of zero counts as 1, minutes are multiplied by 60 and
     * hours by 3600, and seconds or any other unit stay as they are. Example: 2 hours gives 7200.
     */
    private int getTimeStepSeconds() {
        int stepSize = timeStepSize;
        if (stepSize == 0) {
            stepSize = 1;
        }
        
        // 1 = minutes, 2 = hours
        if (timeStepUnit == 1) {
            stepSize = stepSize * 60;
        } else if (timeStepUnit == 2) {
            stepSize = stepSize * 3600;
        }
        return stepSize;
    }

    private long getUnixTimeSeconds() {
        // currentTime overrides the clock when positive. Both values are in milliseconds and are
        // truncated to whole seconds.
        long currentMillis = currentTime;
        if (currentMillis <= 0) {
            currentMillis = CodecUtil.currentTimeMillis();
        }
        return currentMillis / 1000;
    }

    /**
     * Returns the seconds left in the current time step, from 1 up to the step length, or -1 when
     * the suite has no time step. Example: a 60-second step at 125 s leaves 55.
     */
    private int getRemainingValidity() {
        if (timeIncluded) {
            int stepSec = getTimeStepSeconds();
            int mod = stepSec - (int)(getUnixTimeSeconds() % stepSec);
            if (mod <= 0) {
                mod = 0;
            }
            return mod;
        }
        return -1;
    }
}
