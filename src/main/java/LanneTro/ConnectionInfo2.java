package LanneTro;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * Interface for client connection info.
 */
interface ConnectionInfo2 {
    /**
     * Contract for connection data: commands, credentials, cookies, ports and file paths. Methods
     * throwing FunctionException may reject their input.
     */
    public void setEncodingMarker(EncodingMarker marker);

	public void setCredentials(String user, String password);

	public void setOtpCredentials(String user, String otpPassword)
		throws FunctionException;

	public void setUserCredentials(String username, String password);

    public String buildCommand()
        throws FunctionException;

    public String formatFingerprint(String fp)
        throws FunctionException;

    public String getFingerprint()
        throws FunctionException;

    public String buildParams(String params)
        throws FunctionException;

    public String getParams()
        throws FunctionException;

    public String encodeOutput(String outString)
        throws FunctionException;

    public String getOutput()
        throws FunctionException;

    public String encodePassword(String password)
        throws FunctionException;

    public String getEncodedPassword()
        throws FunctionException;

    public String encodeOtpPassword(String otpPassword)
        throws FunctionException;

    public String signWithKey(String privateKey)
        throws FunctionException;

    /**
     * Clears the connection data so the object can be used again.
     */
    public void reset();

    public String getName();

    public int getPort();

    public String getAddress();

    public String getProtocol();

    public String getVersion();

    public byte[] getData();

    public ByteArrayInputStream getDataStream()
        throws FunctionException;

    public Hashtable getHeaders();

    public Hashtable getProperties();

    public String getStatus();

    public String getMessage();

    public String getResponse();

    public void setOutputFileFolder(String outputFileFolder)
        throws FunctionException;

    public String getSessionCookie();

    public void setSessionCookie(String sessionCookie);

    public Hashtable getAttributes();

    public void setAttributes(Hashtable h);

    public String getClientCookie();

    public void setClientCookie(String clientCookie);

    public String getFileList();

    public void setFileList(String listOfFiles);

    public String getFileName();

    public void setFileName(String fileName);

    public String getServerCookie();

    public void setServerCookie(String serverCookie);

    public int getAsyncCallbackPort();

    public void setAsyncCallbackPort(int asyncCallbackPort);

    public String getComment();

    public void setComment(String comment);

    public String getRemoteUser();

    public void setRemoteUser(String remoteUserFrom);

    public String getUserId();

    public void setUserId(String userID);

    public String getTempDirectory();

    public void setTempDirectory(String tempDirectory);

    public void setArchiveFilePath(String archiveFilePath);

    public String getArchiveFilePath();

    public String getLowerCaseCommand();

    public void setLowerCaseCommand(String lowerCaseCommand);

    public int getUploadPort();

    public void setUploadPort(int uploadPort);

    public void setSessionToken(String sessionCookie);

    public String getClientToken();

    public void setClientToken(String clientCookie);

    public String getReplyText();

    public String getCommandString();

    public void setCommandString(String commandString);

    public Hashtable getParameterTable();

    public void setParameterTable(Hashtable h);

    public void putParameter(String index, String commKey);

    public int getDataPort();

    public void setDataPort(int uploadPort);

    public String getRemoteFileName();

    public void setRemoteFileName(String fileName)
        throws FunctionException;

    public String getReplyCookie();

    public void setReplyCookie(String replyCookie)
        throws FunctionException;

    public String getCookie();

    public void setCookie(String sessionCookie);

    public String getServerName();

    public boolean isPortForInput();

    public void setPortForInput(boolean portForInput);

    public String getCommandLine();

    public void setCommandLine(String commandString);
}
