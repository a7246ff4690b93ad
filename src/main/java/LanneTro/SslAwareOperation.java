package LanneTro;

import java.util.Vector;

public class SslAwareOperation {
    public static final String SHOWLOG_INPUT = "<input name=showlog             desc='Whether to return the list of log messages generated during the operation.' value='FALSE,TRUE' default='FALSE'/>";
    public static final String SSLCERT_INPUTS = "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/><input name=showsslstatus       desc='Whether to return the list of SSL status messages.' values='FALSE,TRUE' default='FALSE'/>";
    public static final String LOG_OUTPUT = "<output name=log#                desc='The log for all the communication between the client and the server. Only returned if &apos;showlog&apos; is TRUE.'/>";
    public static final String ERROR_OUTPUT = "<output name=error#              desc='List of any nonfatal errors encountered during the operation.'/>";
    public static final String SSL_OUTPUTS = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' /><output name=ssl:subject         desc='The subject of the SSL certificate.' /><output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/><output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/><output name=ssl:issuer           desc='The issuer of the SSL certificate.' /><output name=ssl:publickey        desc='The public key of the certificate.'/><output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/><output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/><output name=ssl:subject          desc='The subject of the SSL certificate.' />";
    protected Vector statusMessages = new Vector();
    protected TokenStore arguments = null;
    protected byte[] certBytes = null;
    protected Vector errorMessages = new Vector();
    protected boolean certAccepted = true;
    private String effectiveDate = null;
    private String expirationDate = null;
    private String issuer = null;
    private String subject = null;
    private String serialNumber = null;
    private boolean autoSendStatus = true;

    public void setAutoSendStatus(boolean autoSendStatus) {
        this.autoSendStatus = autoSendStatus;
    }

    public boolean isAutoSendStatus() {
        return this.autoSendStatus;
    }

    public void finish() throws FunctionException {
        if (this.autoSendStatus) {
            this.sendSslStatus();
        }

        this.sendErrors();
        this.arguments.flush();
    }

    public void finishWith(String name, String value) throws FunctionException {
        if (this.autoSendStatus) {
            this.sendSslStatus();
        }

        this.sendErrors();
        this.arguments.setString(name, value);
    }

    public void sendSslStatus() throws FunctionException {
        if (this.certBytes != null && this.certBytes.length > 0) {
            if (this.subject == null) {
                ContextHolder cert = new ContextHolder();
                cert.load(this.certBytes);
                this.effectiveDate = cert.getEffectiveDate();
                this.issuer = cert.getIssuer();
                this.serialNumber = cert.getSerialNumber();
                this.expirationDate = cert.getExpirationDate();
                this.subject = cert.getSubject();
            }

            this.arguments.putString("ssl:effectivedate", this.effectiveDate);
            this.arguments.putString("ssl:expirationdate", this.expirationDate);
            this.arguments.putString("ssl:issuer", this.issuer);
            this.arguments.putString("ssl:subject", this.subject);
            this.arguments.putString("ssl:serialnum", this.serialNumber);
        }

        if (!FunctionUtil.isEmpty(this.arguments.getStringValue("showsslstatus"))) {
            if (ValueParser.parseBoolean(this.arguments.getStringValue("showsslstatus")) && this.statusMessages != null) {
                for(int i = 0; i < this.statusMessages.size(); ++i) {
                    this.arguments.putString("ssl:status#", (String)this.statusMessages.get(i));
                }
            }
        }

    }

    public void sendErrors() throws FunctionException {
        if (this.errorMessages != null) {
            for(int i = 0; i < this.errorMessages.size(); ++i) {
                this.arguments.putString("error#", (String)this.errorMessages.get(i));
            }
        }

    }

    public static void logSslCert(TokenStore source, String expected, byte[] serverCert, boolean accepted) {
        try {
            logSslAccepted(source.getStringValue("logfile"), expected, serverCert, accepted);
        } catch (Exception ignored) {
        }
    }

    public static void logSslAccepted(String logFile, String expected, byte[] serverCert, boolean accepted) {
        try {
            if (FunctionUtil.isEmpty(logFile)) {
                return;
            }

            FileLogger logger = FileLogger.get(logFile);
            if (logger != null) {
                logger.log(4, "User Authorized SSL Cert: [{0}] Server Cert: [{1}] Accepted: {2}", new String[]{expected, FunctionUtil.bytesToString(serverCert), FunctionUtil.boolToString(accepted)});
            }
        } catch (Exception ignored) {
        }

    }

    public static boolean acceptCert(TokenStore source, byte[] serverCert, boolean defaultAccept) throws FunctionException {
        boolean accepted = defaultAccept;
        if (source == null) {
            return accepted;
        } else {
            String expected = source.getStringValue("sslcert");
            String logFile = source.getStringValue("logfile");
            return matchCert(expected, logFile, serverCert, defaultAccept);
        }
    }

    /**
     * Compares the server certificate with the configured one, given as thumbprint,
     * RSA public key, PEM certificate or anything else the certificate parser accepts.
     * An empty value or "trusted" keeps the default decision, "*" accepts any certificate.
     */
    public static boolean matchCert(String expected, String logFile, byte[] serverCert, boolean defaultAccept) throws FunctionException {
        String certSpec = "";
        boolean accepted = defaultAccept;

        try {
            certSpec = expected;
            if (expected != null && expected.length() > 0 && !expected.toLowerCase().equals("trusted")) {
                if (expected.equals("*")) {
                    logSslAccepted(logFile, certSpec, serverCert, true);
                    return true;
                }

                ContextHolder cert = new ContextHolder();
                cert.load(serverCert);
                String thumbprint = "";
                thumbprint = expected.replaceAll(" ", "").replaceAll(":", "");
                if (thumbprint.equalsIgnoreCase(cert.getMd5Thumbprint())) {
                    accepted = true;
                } else if (thumbprint.equalsIgnoreCase(cert.getSha1Thumbprint())) {
                    accepted = true;
                } else if (expected.startsWith("-----BEGIN RSA PUBLIC KEY-----")) {
                    String publicKey = expected.replaceAll(" ", "\r\n").replaceAll("\r\nRSA\r\nPUBLIC\r\n", " RSA PUBLIC ");
                    if (publicKey.startsWith("\r")) {
                        publicKey = publicKey.substring(1);
                    }

                    if (publicKey.startsWith("\n")) {
                        publicKey = publicKey.substring(1);
                    }

                    if (!publicKey.endsWith("\r\n")) {
                        publicKey = publicKey + "\r\n";
                    }

                    if (cert.getPublicKey().equals(publicKey)) {
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                } else if (expected.startsWith("-----BEGIN CERTIFICATE-----")) {
                    byte[] expectedPem = expected.replaceAll(" ", "").replaceAll("\r\n", "").getBytes();
                    byte[] serverPem = FunctionUtil.toPem(serverCert).replaceAll(" ", "").replaceAll("\r\n", "").getBytes();
                    accepted = true;
                    if (expectedPem.length == serverPem.length) {
                        for(int i = 0; i < serverPem.length; ++i) {
                            if (serverPem[i] != expectedPem[i]) {
                                accepted = false;
                                break;
                            }
                        }
                    } else {
                        accepted = false;
                    }
                } else {
                    accepted = true;
                    ContextHolder parsed = new ContextHolder();
                    parsed.parse(expected);
                    if (parsed.getEncoded().length != serverCert.length) {
                        accepted = false;
                    } else {
                        for(int i = 0; i < serverCert.length; ++i) {
                            if (serverCert[i] != parsed.getEncoded()[i]) {
                                accepted = false;
                                break;
                            }
                        }
                    }
                }
            } else {
                logSslAccepted(logFile, certSpec, serverCert, accepted);
                return accepted;
            }
        } catch (Throwable e) {
            accepted = false;
        }

        logSslAccepted(logFile, certSpec, serverCert, accepted);
        return accepted;
    }

    public void onConnected(String host, int port, String description) {
    }

    public void onHeader(String name, String value) {
    }

    public void logMessage(int level, String message) {
        try {
            if (!FunctionUtil.isEmpty(this.arguments.getStringValue("showlog"))) {
                if (ValueParser.parseBoolean(this.arguments.getStringValue("showlog"))) {
                    this.arguments.putString("log#", message);
                }
            }
        } catch (Throwable ignored) {
        }

    }

    public void onStartTransfer(int direction) {
    }

    public void onTransfer(int direction, long bytesTransferred, int percentDone) {
    }

    public void onTransferData(int direction, long bytesTransferred, int percentDone, String text) {
    }

    public void onEndTransfer(int direction) {
    }

    public void addError(int code, String message) {
        this.errorMessages.add(message);
    }

    public void onInfo(String message) {
    }

    public void onCertificate(byte[] certBytes, String certSubject, String certIssuer, String status, boolean[] accept) {
        try {
            this.certAccepted = accept[0] = acceptCert(this.arguments, certBytes, accept[0]);
            this.certBytes = certBytes;
        } catch (Exception ignored) {
        }

    }

    public void addStatus(String message) {
        this.statusMessages.add(message);

        try {
            String logFile = this.arguments.getStringValue("logfile");
            if (FunctionUtil.isEmpty(logFile)) {
                return;
            }

            FileLogger logger = FileLogger.get(logFile);
            if (!FunctionUtil.isEmpty(this.arguments.getStringValue("connectionid"))) {
                logger.log(5, "[Connection {0}] [SSLStatus]: {1}", new String[]{this.arguments.getStringValue("connectionid"), message});
            } else {
                logger.log(5, "[SSLStatus]: {1}", new String[]{this.arguments.getStringValue("connectionid"), message});
            }
        } catch (FunctionException ignored) {
        }

    }

    public void execute(TokenStore source) throws FunctionException {
        String logFile = source.getStringValue("logfile");
        int verbosity = FunctionUtil.parseInt(source.getStringValue("verbosity"), 1);
        FileLogger logger = null;

        try {
            if (verbosity > 1 && !FunctionUtil.isEmpty(logFile)) {
                logger = FileLogger.open(logFile, verbosity, null);
            }

            this.doExecute(source);
        } finally {
            if (logger != null) {
                FileLogger.release(logger.getName());
            }

        }

    }

    protected void doExecute(TokenStore source) throws FunctionException {
    }
}
