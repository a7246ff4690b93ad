/*
 * Collects SSL certificate details, SSL status messages and nonfatal errors during an operation
 * and writes them into the shared properties table before pushing it. Certificate acceptance is
 * decided by comparing the server certificate with the user's "sslcert" setting: "*" accepts
 * anything, while empty or "trusted" leaves the caller's decision in place. Otherwise the setting
 * is matched as a SHA-1 or MD5 thumbprint, an RSA public key PEM, a full PEM certificate, or a
 * certificate loaded by CertificateDecoder. onCertificate records the verdict and raw certificate,
 * and finish or finishWithPair later turn them into output entries. startFullLogging keeps a
 * shared log writer open around execute, and decisions and status lines are written to it under
 * the "logfile" name.
 */
package GardeZa;

import java.util.Vector;

public class SslCertValidator {

    public static final String SHOW_LOG_INPUT =
            "<input name=showlog             desc='Whether to return the list of log messages generated during the operation.' value='FALSE,TRUE' default='FALSE'/>";

    /**
     * sslcert defaults to TRUSTED, which validateCertificate treats like an empty value, so the
     * incoming accept flag is returned unchanged.
     */
    public static final String SSL_INPUT_SPEC =
            "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/>" +
                    "<input name=showsslstatus       desc='Whether to return the list of SSL status messages.' values='FALSE,TRUE' default='FALSE'/>";



    public static final String LOG_OUTPUT_SPEC =
            "<output name=log#                desc='The log for all the communication between the client and the server. Only returned if &apos;showlog&apos; is TRUE.'/>";

    public static final String ERROR_OUTPUT_SPEC =
            "<output name=error#              desc='List of any nonfatal errors encountered during the operation.'/>";

    /**
     * These key names match what reportSslInfo writes; ssl:status# entries appear only when
     * showsslstatus is true.
     */
    public static final String SSL_OUTPUT_SPEC =
            "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />" +
                    "<output name=ssl:subject         desc='The subject of the SSL certificate.' />" +
                    "<output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/>" +
                    "<output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/>" +
                    "<output name=ssl:issuer           desc='The issuer of the SSL certificate.' />" +
                    "<output name=ssl:publickey        desc='The public key of the certificate.'/>" +
                    "<output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/>" +
                    "<output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/>" +
                    "<output name=ssl:subject          desc='The subject of the SSL certificate.' />";

    /**
     * Decides whether finish and finishWithPair call reportSslInfo; the field starts as true.
     */
    public void setReportSslStatus(boolean showSslStatus) {
        reportSslStatus = showSslStatus;
    }

    public boolean getReportSslStatus() {
        return reportSslStatus;
    }

    /**
     * SSL fields and error entries are put into the table before push is called, so they are
     * already present when it runs; properties must be non-null here.
     */
    public void finish() throws ApiException2 {
        if (reportSslStatus)
            reportSslInfo();
        reportErrors();
        properties.push();
    }

    /**
     * Same sequence as finish, but the reply and callback reply are handed to push.
     */
    public void finishWithPair(String reply, String callBackReply) throws ApiException2 {
        if (reportSslStatus)
            reportSslInfo();
        reportErrors();
        properties.push(reply, callBackReply);
    }
    
    /**
     * Status lines appended by addSslStatus in arrival order; reportSslInfo copies them out as
     * ssl:status# entries.
     */
    protected Vector sslStatusMessages = new Vector();
    /**
     * Starts null; isCertAccepted then keeps the incoming decision and logMessage swallows the
     * error, but finish, reportSslInfo and addSslStatus need it assigned first.
     */
    protected TableAccessor properties = null;
    
    public void onInfo(String message) {
    }

    /**
     * The verdict is written back into accept[0] so the caller sees it, and it is cached with the
     * raw bytes for reportSslInfo; if anything throws, accept[0], certAccepted and
     * serverCertificate keep their old values.
     */
    public void onCertificate(byte[] cert, String thumbprintSha1, String thumbprintMD5,String commonName,boolean[] accept) {
    	try {
    		certAccepted = accept[0] = SslCertValidator.isCertAccepted(properties, cert, accept[0]);
    		serverCertificate = cert;
    	}
    	catch (Exception e) {			
    	}
    }

    /**
     * Raw bytes from the last onCertificate call; reportSslInfo decodes them and nothing is
     * reported while this stays null or empty.
     */
    protected byte[] serverCertificate = null;
    protected Vector errors = new Vector();
    /**
     * Last verdict from onCertificate; true until one arrives.
     */
    protected boolean certAccepted = true;
    /**
     * Filled lazily by reportSslInfo; a non-null subject marks the certificate as already decoded.
     */
    private String effectiveDate = null;
    private String expirationDate = null;
    private String issuer = null;
    private String subject = null;
    private String serialNumber = null;
    private boolean reportSslStatus = true;

    /**
     * The certificate is decoded at most once, because later calls see a non-null subject and
     * reuse the cached fields. With no certificate, no ssl: fields are written, but status lines
     * can still be copied.
     */
    public void reportSslInfo() throws ApiException2 {
        if (null != serverCertificate && serverCertificate.length > 0) {
            if (null == subject) {
                // only grab the values if they haven't been obtained already
                CertificateDecoder cd = new CertificateDecoder();
                cd.load(serverCertificate);
                effectiveDate = cd.getEffectiveDate();
                issuer = cd.getIssuer();
                serialNumber = cd.getSerialNumber();
                expirationDate = cd.getExpirationDate();
                subject = cd.getSubject();
            }

            properties.put("ssl:effectivedate", effectiveDate);
            properties.put("ssl:expirationdate", expirationDate);
            properties.put("ssl:issuer", issuer);
            properties.put("ssl:subject", subject);
            properties.put("ssl:serialnum", serialNumber);
        }
        // Requires showsslstatus to be non-empty and true; each message becomes its own put under
        // the same key, so three collected messages give three ssl:status# entries.
        if (!TextUtil.isEmpty(properties.get("showsslstatus")) && StringUtil.isTrue(properties.get("showsslstatus")) && null != sslStatusMessages)
            for (int i = 0; i < sslStatusMessages.size(); i++)
                properties.put("ssl:status#", (String) sslStatusMessages.get(i));
    }

    /**
     * Each collected message becomes a separate error# entry, in the order addError received them.
     */
    public void reportErrors() throws ApiException2 {
        if (null != errors) {
            for (int i = 0; i < errors.size(); i++) {
                properties.put("error#", (String) errors.get(i));
            }
        }
    }

    /**
     * Reads logfile from the table and delegates; any exception, including one from a null props,
     * is swallowed so logging cannot change the caller's flow.
     */
    public static void logCertAcceptance(TableAccessor props, String userSpecCertSettings, byte[] serverCertificate, boolean accepted)  
    {
        try {
	        //gets the logfile from the props 	        
	        logCertDecision(props.get("logfile"), userSpecCertSettings, serverCertificate, accepted);
		} 
	 	catch (Exception e2)
	 	{
        }
    }

    /**
     * Writes at level 4 only when the file name is non-empty and SharedLogWriter.find returns a
     * writer; the server certificate is rendered with TextUtil.encodeBytes and every error is
     * ignored.
     */
    public static void logCertDecision(String logFilename, String userSpecCertSettings, byte[] serverCertificate, boolean accepted)
    {
      try {
    	  if (!TextUtil.isEmpty(logFilename))
    	  {   		  
    		  //using shared logwriter to log into there
    		  SharedLogWriter lw = SharedLogWriter.find(logFilename);
    		  if (lw != null)
    			  lw.logWithArgs(4, "User Authorized SSL Cert: [{0}] Server Cert: [{1}] Accepted: {2}", new String[] {    					   			 
        			  userSpecCertSettings,TextUtil.encodeBytes(serverCertificate),TextUtil.boolToString(accepted)});        					
    	  }
      }
      catch (Exception e2) {
      }
    }

    /**
     * Without a table the caller's decision stands; otherwise the sslcert and logfile values drive
     * validateCertificate.
     */
    public static boolean isCertAccepted(TableAccessor props, byte[] cert, boolean accept) throws ApiException2
    {
    	if (null== props) return accept;
    	
    	String acceptedCert = props.get("sslcert");
    	String logFilename = props.get("logfile");    	
    	return validateCertificate(acceptedCert, logFilename, cert, accept);
    }
    
    /**
     * Validates a SSL certificate per user specified criteria.
    */
    
    public static boolean validateCertificate(String userSpecCertSettings, String logFilename, byte[] serverCertificate, boolean accept) throws ApiException2
    {
        String userSpec="";
        try {                    
            userSpec = userSpecCertSettings;
            // A null, empty or "trusted" (in any case) setting skips every check, so accept is
            // returned exactly as passed in and is still logged below.
            if ( userSpec != null && userSpec.length() > 0 && !(userSpec.toLowerCase().equals("trusted"))) {
                // The wildcard accepts any certificate without decoding it and logs its own
                // decision before returning.
                if (userSpec.equals("*"))
                {
                    logCertDecision(logFilename, userSpec, serverCertificate, true );
                    return true;
                }
                // Loaded once and used for both thumbprint comparisons and the public key
                // comparison.
                CertificateDecoder pemCertDec = new CertificateDecoder(); 
                pemCertDec.load(serverCertificate);    
                
                String digestCompare = "";            	
                // Spaces and colons are stripped, so "ab:cd ef" becomes "abcdef" and is compared
                // case-insensitively with the SHA-1 thumbprint first, then the MD5 one.
                String thumbprint = userSpec.replaceAll(" ", "");
                thumbprint = thumbprint.replaceAll(":", "");
            	if (thumbprint.equalsIgnoreCase( pemCertDec.getSha1Thumbprint() ))
            	{
            		accept = true;//sha1
            	}
            	else if (thumbprint.equalsIgnoreCase( pemCertDec.getMd5Thumbprint() ))
            	{
            		accept = true; //md5       	
            	}
            	else 
                {            	 		
                	 //try public key match
                    if (userSpec.startsWith("-----BEGIN RSA PUBLIC KEY-----"))
                    { 
                    	// Spaces become CRLF and the split header words are rejoined, so
                    	// "-----BEGIN RSA PUBLIC KEY----- MIIB... -----END RSA PUBLIC KEY-----"
                    	// turns into header, body and footer on separate lines for comparison with
                    	// getPublicKeyPem().
                    	String publicKey = userSpec.replaceAll(" ", "\r\n");
                    	publicKey = publicKey.replaceAll("\r\nRSA\r\nPUBLIC\r\n"," RSA PUBLIC ");
                    	// A leading CR and LF are dropped and a final CRLF is added so the text
                    	// lines up with the decoder's PEM output.
                    	if (publicKey.startsWith("\r") ) publicKey = publicKey.substring(1);
                    	if (publicKey.startsWith("\n") ) publicKey = publicKey.substring(1);
                    	if(!publicKey.endsWith("\r\n") ) publicKey = publicKey+ ("\r\n");
                    	if (pemCertDec.getPublicKeyPem().equals(publicKey))
            		   	{
            		   		accept =true; //compare public key
            		   	}
            		   	else accept = false;
            		}
                    else if (userSpec.startsWith("-----BEGIN CERTIFICATE-----"))
                    {
                    	//full cert                        	                      
                    	    String userCertData =(  userSpec.replaceAll(" ", "").replaceAll("\r\n","") );
                    	    // Both the pasted certificate and the server certificate's PEM form
                    	    // lose spaces and CRLF pairs, so CRLF line wrapping in the pasted text
                    	    // does not affect the comparison.
                    	    String pemCertData = TextUtil.toPem(serverCertificate);                    	
                    	    pemCertData = (  pemCertData.replaceAll(" ", "").replaceAll("\r\n","") );
                    	    // Starts true and turns false at the first differing byte or on a
                    	    // length mismatch.
                    	    accept = true;
                    	    byte[] a1 = userCertData.getBytes();
                    	    byte[] b1 = pemCertData.getBytes();
                    	    if (a1.length==b1.length)
                    	    {
                    	    	for (int i=0; i < b1.length;i++ )
                    	    	{
                    	    		if (b1[i] != a1[i] ) 
                    	    		{
                    	    			accept= false; break;
                    	    		}
                    	    	}
                    	    }
                    	    else accept= false;
                    	    
                    }
                    else
                    {
                    	// Any other text is handed to CertificateDecoder.load, and its encoded
                    	// bytes must equal the server certificate byte for byte.
                    	accept = true;  
                    	//assume cert path
                    	CertificateDecoder userCertCheck = new CertificateDecoder();
                    	userCertCheck.load(userSpec);
                    	if (userCertCheck.getEncoded().length == serverCertificate.length )
                    	{
                    		for (int i=0; i < serverCertificate.length;i++ )
                	    	{
                	    		if (serverCertificate[i] != userCertCheck.getEncoded()[i]  ) 
                	    		{
                	    			accept= false; break;
                	    		}
                	    	}
                    	}
                    	else accept=false;
                         
                    }           	
                }
        	}
        }
        catch (Throwable t) {
            // A failure anywhere in decoding or comparison, such as an unloadable setting, rejects
            // the certificate.
            accept = false;
        }
        // Reached on every path except the wildcard, which logs on its own.
        logCertDecision(logFilename, userSpec, serverCertificate, accept);
        return accept;
    }

    /**
     * This and the other empty callbacks below do nothing here; a subclass can override them.
     */
    public void onStart(int operationid) {
    }
    
    /**
     * The severity is ignored; only the message text is kept for reportErrors.
     */
    public void addError(int severity_level, String message) {
        errors.add(message);
    }

    /**
     * The message is stored before any logging, so it is kept even if writing to the log fails.
     * With a connection id the line is prefixed by it; otherwise the shorter format still gets
     * both arguments so the message stays at index 1.
     */
    public void addSslStatus(String message) {
        sslStatusMessages.add(message);
        try {        	
        	String logFilename = properties.get("logfile");
            if (!TextUtil.isEmpty(logFilename))
            {   
            	//using shared logwriter to log into there
            	SharedLogWriter lw = SharedLogWriter.find(logFilename);                                
                if (lw != null) {
                    if (!TextUtil.isEmpty(properties.get( "connectionid") ))                
                    	lw.logWithArgs(5, "[Connection {0}] [SSLStatus]: {1}", new String[] {    					   			 
            			properties.get( "connectionid"),message});        					
                    else
                    	lw.logWithArgs(5, "[SSLStatus]: {1}", new String[] {    					   			 
            			properties.get( "connectionid"),message});   
                }
            }
        }
        catch (ApiException2 e) {
        }
    }

    public void onLogMessage(String connectionId, int logLevel, String message) {
    }

    public void onProgressMessage(int operationid, long current, int total, String message) {
    }
    
    public void onEnd(int rc) {       
    }

    public void onInfoPair(String header, String value) {        
    }

    /**
     * A writer is opened only when verbosity exceeds 1 (the default when missing) and logfile is
     * set, so "3" opens one at level 3. The finally block releases it by key even when execute
     * throws.
     */
    public void startFullLogging(TableAccessor props) throws ApiException2 {
        String logFilename = props.get("logfile");
        int logLevel = TextUtil.parseInt(props.get("verbosity"), 1);
        SharedLogWriter lw = null;
        if( logLevel > 1 && !TextUtil.isEmpty(logFilename) ) {
            lw = SharedLogWriter.open(logFilename, logLevel,null);
        }
        try {
        	execute(props);
        }
        finally {
            if (lw != null)
                SharedLogWriter.release(lw.getKey());
        }
    }

    /**
     * Hook that runs the actual operation; here it does nothing.
     */
    protected void execute(TableAccessor props) throws ApiException2 {
    }

    /**
     * The severity is ignored; a log# entry is added only when showlog is true, and any error,
     * including a null table, is discarded.
     */
    public void logMessage(int severityLevel, String message) {
        try {
            if (!TextUtil.isEmpty(properties.get("showlog")) && StringUtil.isTrue(properties.get("showlog"))) {
                properties.put("log#", message);
            }
        } catch (Throwable t) {
            // ignore any errors in logging debugging messages, safe to ignore
    	}
    }
    
    public void onProgress(int operationid, long progress, int ns) {
    }
}
