package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Client of a SharePoint site's document libraries through the site's REST API (/_api/web/...,
 * JSON answers in the verbose OData format). The folder is a path below the site whose first
 * segment is the library; files and folders are addressed by their server-relative URL.
 * Listed items go to the ForwardingListener2 given as the first constructor argument.
 */
class GoogleDriveClient extends HttpConnection {

	/** Set by the session: the scheme this client reports replaces the SharePointAuthScheme value. */
	public boolean autoAuthScheme = false;

	private ForwardingListener2 listener = null;
	private TextBuffer siteUrl = new TextBuffer();
	private TextBuffer folder = new TextBuffer();
	private TextBuffer targetFolder = new TextBuffer();
	private TextBuffer subfolder = new TextBuffer();
	private TextBuffer localPath = new TextBuffer();
	private TextBuffer fileFilter = new TextBuffer();
	private TextBuffer authToken = new TextBuffer();
	private TextBuffer encryptionPassword = new TextBuffer();
	private TextBuffer encryptionIv = new TextBuffer();
	private TextBuffer encryptionKey = new TextBuffer();
	private InputStream uploadStream = null;
	private OutputStream downloadStream = null;
	private long startByte;
	private int transferMode;
	protected JsonReader json = new JsonReader();

	public GoogleDriveClient(Object listener, Object lock) {
		super(listener, lock);
		if (listener instanceof ForwardingListener2) {
			this.listener = (ForwardingListener2) listener;
		}
	}

	public void setSiteUrl(String value) { siteUrl.setValue(value); }

	public void setUser(String value) { setUsername(value); }

	/** An OAuth access token; when set it is sent as a Bearer authorization instead of the user. */
	public void setAuthToken(String value) { authToken.setValue(value); }

	/** The folder below the site, its first segment being the library. */
	public void setFolder(String value) { folder.setValue(value); }

	/** When set, uploads go to this folder instead of the folder. */
	public void setTargetFolder(String value) { targetFolder.setValue(value); }

	public void setLocalPath(String value) { localPath.setValue(value); }

	/** Wildcard mask ('*', '?') the listed files must match; empty lists every file. */
	public void setFileFilter(String value) { fileFilter.setValue(value); }

	public void setTransferMode(int value) { transferMode = value; }

	/** The byte offset a download resumes from. */
	public void setStartByte(long value) { startByte = value; }

	public void setEncryptionPassword(String value) { encryptionPassword.setValue(value); }

	public void setEncryptionIv(String value) { encryptionIv.setValue(value); }

	public void setEncryptionKey(String value) { encryptionKey.setValue(value); }

	public void setUploadStream(InputStream value) { uploadStream = value; }

	public void setDownloadStream(OutputStream value) { downloadStream = value; }

	/** Applies a "name=value" setting, as config does. */
	public String applySetting(String setting) { return config(setting); }

	/** Reads the value of the named setting. */
	public String getSetting(String name) { return config(name); }

	@Override
	protected String getOrSetProperty(ConfigEntry entry) throws ApiException {
		// Subfolder: the full path listItems lists instead of the folder; empty lists the folder.
		if (entry.matchesKey("Subfolder")) {
			if (entry.isBare()) {
				return subfolder.getValue();
			}
			subfolder.setValue(entry.getValue());
			return "";
		}
		return super.getOrSetProperty(entry);
	}

	///////////////////////////////////////////////////
	// Operations...
	///////////////////////////////////////////////////

	/**
	 * Lists the subfolders and the files of the folder (of Subfolder when set). Files not matching
	 * the FileFilter mask are not reported.
	 */
	public void listItems() {
		String path = subfolder.length() > 0 ? subfolder.getValue() : folder.getValue();
		String folderUrl = "GetFolderByServerRelativeUrl('" + quote(serverPath(path, "")) + "')";
		send(1, "/_api/web/" + folderUrl + "/Folders", null, "");
		int n = resultCount();
		for (int i = 1; i <= n; i++) {
			String name = resultValue(i, "Name");
			// Every library holds a hidden "Forms" folder of its view pages.
			if (path.indexOf('/') < 0 && name.equals("Forms")) {
				continue;
			}
			fireItem(name, resultValue(i, "ServerRelativeUrl"), resultValue(i, "TimeCreated"), true);
		}
		send(1, "/_api/web/" + folderUrl + "/Files", null, "");
		n = resultCount();
		for (int i = 1; i <= n; i++) {
			String name = resultValue(i, "Name");
			if (fileFilter.length() > 0 && !WildcardMatcher.matches(name, fileFilter.getValue())) {
				continue;
			}
			fireItem(name, resultValue(i, "ServerRelativeUrl"), resultValue(i, "TimeCreated"), false);
		}
	}

	/** Whether the folder holds a file of this name. */
	public boolean exists(String name) {
		return countNamed("Files", folder.getValue(), name) > 0;
	}

	/**
	 * Downloads the named file of the folder to the download stream, else to the local path.
	 * With encryption settings the content is decrypted on the way.
	 */
	public void downloadFile(String name) {
		String url = "/_api/web/GetFileByServerRelativeUrl('" + quote(serverPath(folder.getValue(), name)) + "')/$value";
		String headers = startByte > 0L ? "Range: bytes=" + startByte + "-\r\n" : "";
		if (!isEncrypted()) {
			try {
				if (downloadStream != null) {
					super.setOutputStream(downloadStream);
				} else if (localPath.length() > 0) {
					super.setOutputPath(localPath.getValue());
					// A resumed download adds the rest to the part already in the local file.
					setAppend(startByte > 0L);
				}
				send(1, url, null, headers);
			} finally {
				super.setOutputStream((OutputStream) null);
				super.setOutputPath("");
				setAppend(false);
			}
			return;
		}
		// The cipher text cannot be decrypted from the middle, as the drive client also refuses.
		if (startByte > 0L) {
			throw new ApiException(643, "Resuming the download of an encrypted file is not supported.");
		}
		send(1, url, null, headers);
		KeySizeSetting crypto = createCrypto();
		crypto.setInputData(getTransferredData());
		if (downloadStream == null && localPath.length() > 0) {
			crypto.setOverwrite(true);
			crypto.setOutputFile(localPath.getValue());
		}
		crypto.decrypt();
		if (downloadStream != null) {
			try {
				downloadStream.write(crypto.getOutputData());
			} catch (IOException e) {
				throw new ApiException(e);
			}
		}
	}

	/**
	 * Uploads the upload stream, else the local path, as the named file of the target folder (of
	 * the folder when no target is set), replacing a file of that name. With encryption settings
	 * the content is encrypted first.
	 */
	public void uploadFile(String name) {
		String path = targetFolder.length() > 0 ? targetFolder.getValue() : folder.getValue();
		byte[] data = isEncrypted() ? encryptUpload() : readUpload();
		send(2, "/_api/web/GetFolderByServerRelativeUrl('" + quote(serverPath(path, "")) + "')/Files/add(url='" + quote(name) + "',overwrite=true)", data, digestHeader());
	}

	public void createFolder(String name) {
		send(2, "/_api/web/GetFolderByServerRelativeUrl('" + quote(serverPath(folder.getValue(), "")) + "')/Folders/add(url='" + quote(name) + "')", new byte[0], digestHeader());
	}

	/** Deletes the named folder of the folder or, when there is no such folder, the named file. */
	public void deleteItem(String name) {
		String kind = countNamed("Folders", folder.getValue(), name) > 0 ? "Folder" : "File";
		send(2, "/_api/web/Get" + kind + "ByServerRelativeUrl('" + quote(serverPath(folder.getValue(), name)) + "')", new byte[0], digestHeader() + "X-HTTP-Method: DELETE\r\nIF-MATCH: *\r\n");
	}

	/** Renames the named folder or file of the folder; the item stays in the folder. */
	public void renameItem(String name, String newName) {
		String kind = countNamed("Folders", folder.getValue(), name) > 0 ? "Folder" : "File";
		// moveto flags=1 replaces a file of the new name, as the other providers' renames do.
		send(2, "/_api/web/Get" + kind + "ByServerRelativeUrl('" + quote(serverPath(folder.getValue(), name)) + "')/moveto(newurl='" + quote(serverPath(folder.getValue(), newName)) + "'" + (kind.equals("File") ? ",flags=1" : "") + ")", new byte[0], digestHeader());
	}

	///////////////////////////////////////////////////
	// Requests...
	///////////////////////////////////////////////////

	/**
	 * Sends one request to the site: action 1 GET, 2 POST (data is the body). A JSON answer is
	 * parsed into json; an error answer throws 605 with the service's message.
	 */
	protected void send(int action, String apiPath, byte[] data, String headers) {
		TextBuffer url = new TextBuffer();
		url.setValue(siteUrl.getValue());
		if (url.endsWith("/")) {
			url.setValue(url.getValue().substring(0, url.length() - 1));
		}
		url.append(apiPath);
		String h = "Accept: application/json;odata=verbose\r\n" + headers;
		if (authToken.length() > 0) {
			h = "Authorization: Bearer " + authToken.getValue() + "\r\n" + h;
		}
		setUrl(url.getValue());
		setOtherHeaders(h);
		if (action == 2) {
			setContentType("application/json;odata=verbose");
			setPostData(data == null ? new byte[0] : data);
		}
		try {
			performAction(action);
		} catch (ApiException e) {
			String message = errorMessage();
			if (message.length() > 0 && e.getCode() != 301) {
				throw new ApiException(605, message);
			}
			throw e;
		} finally {
			setPostData(new byte[0]);
			setContentType("");
			setOtherHeaders("");
		}
		json.reset();
		json.setBuildDom(true);
		json.setFormat(3);
		// Only JSON answers are parsed; a downloaded file's content is left as it came.
		if (getReturnedContentType().indexOf("json") >= 0) {
			json.setInput(responseText());
			json.parse();
		}
	}

	/** The message of a SharePoint error answer, or "" when the answer is not one. */
	private String errorMessage() {
		String text = responseText();
		if (!text.startsWith("{")) {
			return "";
		}
		try {
			json.reset();
			json.setBuildDom(true);
			json.setFormat(3);
			json.setInput(text);
			json.parse();
			if (json.tryXPath("/json/error/message/value")) {
				return json.getXText();
			}
		} catch (ApiException e) {
		}
		return "";
	}

	private String responseText() {
		byte[] body = getTransferredData();
		if (body == null) {
			return "";
		}
		try {
			return new String(body, "UTF-8").trim();
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(body).trim();
		}
	}

	/** Number of entries of the last answer's result list. */
	protected int resultCount() {
		if (!json.tryXPath("/json/d/results")) {
			return 0;
		}
		return json.getXChildren().size();
	}

	/** A property of the i-th (1-based) entry of the last answer's result list. */
	protected String resultValue(int i, String property) {
		if (json.tryXPath("/json/d/results/[" + i + "]/" + property)) {
			return json.getXText();
		}
		return "";
	}

	/** Number of folders or files (collection "Folders" or "Files") of the path with this name. */
	private int countNamed(String collection, String path, String name) {
		send(1, "/_api/web/GetFolderByServerRelativeUrl('" + quote(serverPath(path, "")) + "')/" + collection + "?$filter=Name%20eq%20'" + quote(name) + "'", null, "");
		return resultCount();
	}

	/**
	 * The X-RequestDigest header a changing request needs when it is not sent with a token, read
	 * from the site's context information.
	 */
	protected String digestHeader() {
		if (authToken.length() > 0) {
			return "";
		}
		send(2, "/_api/contextinfo", new byte[0], "");
		if (json.tryXPath("/json/d/GetContextWebInformation/FormDigestValue")) {
			return "X-RequestDigest: " + json.getXText() + "\r\n";
		}
		return "";
	}

	/** The server-relative URL of a path below the site, with the name appended when given. */
	protected String serverPath(String path, String name) {
		TextBuffer result = new TextBuffer();
		String site = "";
		try {
			site = new java.net.URL(siteUrl.getValue()).getPath();
		} catch (java.net.MalformedURLException e) {
			throw new ApiException(605, "Invalid site URL: " + siteUrl.getValue());
		}
		result.setValue(site);
		if (result.endsWith("/")) {
			result.setValue(site.substring(0, site.length() - 1));
		}
		if (path != null && path.length() > 0) {
			result.append("/");
			result.append(path.startsWith("/") ? path.substring(1) : path);
		}
		if (name != null && name.length() > 0) {
			result.append("/");
			result.append(name);
		}
		return result.getValue();
	}

	/** Quotes a value for an OData string literal in the URL. */
	protected static String quote(String value) {
		try {
			return URLEncoder.encode(value.replace("'", "''"), "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new ApiException(e);
		}
	}

	private void fireItem(String name, String serverUrl, String created, boolean isFolder) {
		if (listener != null) {
			listener.onConnect(name, serverUrl, "", created, "", "", "", isFolder);
		}
	}

	///////////////////////////////////////////////////
	// Content...
	///////////////////////////////////////////////////

	private boolean isEncrypted() {
		return encryptionPassword.length() > 0 || encryptionKey.length() > 0 || encryptionIv.length() > 0;
	}

	private byte[] readUpload() {
		InputStream in = uploadStream;
		try {
			if (in == null) {
				if (localPath.length() == 0) {
					return new byte[0];
				}
				in = new FileInputStream(localPath.getValue());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			if (in != uploadStream) {
				in.close();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new ApiException(638, "Cannot open file \"" + localPath.getValue() + "\" for reading.");
		}
	}

	private byte[] encryptUpload() {
		KeySizeSetting crypto = createCrypto();
		if (uploadStream != null) {
			crypto.setInputStream(uploadStream);
		} else {
			crypto.setInputData(readUpload());
		}
		crypto.encrypt();
		return crypto.getOutputData();
	}

	/** A password takes precedence; otherwise the hex IV and key settings are used directly. */
	private KeySizeSetting createCrypto() {
		KeySizeSetting crypto = new KeySizeSetting(null, this.lock);
		if (encryptionPassword.length() > 0) {
			crypto.setKeyPassword(encryptionPassword.getValue());
		} else {
			crypto.setIv(decodeHex(encryptionIv.getValue()));
			crypto.setKey(decodeHex(encryptionKey.getValue()));
		}
		return crypto;
	}

	private byte[] decodeHex(String value) {
		CipherDecoder decoder = new CipherDecoder(null, new Object());
		decoder.setEncode(false);
		decoder.setInput(value.getBytes());
		decoder.setFormat(8);
		decoder.run();
		return decoder.getOutput();
	}
}
