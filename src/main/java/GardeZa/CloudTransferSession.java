/*
 * Runs file operations against one of eight remote storage back ends, chosen by the integer
 * provider (0 to 7), from one session that holds the remote path, working directory, local file,
 * credentials and options. Each public queue method refuses with 683 if busy, records the action
 * in pendingAction and calls runAction, where prepareProvider builds the matching client on first
 * use and copies the current settings into it. The action method then resolves paths against
 * currentDir and calls that client. Listing entries arrive through queueTransfer, events are
 * forwarded to the listener, and unhandled config keys go to the active client.
 */
package GardeZa;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The inherited lock is handed to every provider client this class builds, and each client's
 * adapter object is constructed with this session.
 */
public class CloudTransferSession extends ComponentBase implements ClientApi {
	/**
	 * Remote item for download, upload and rename, and where makeDirectory stores the created
	 * path; backslashes become slashes on set. While a listing runs, queueTransfer uses the same
	 * value as a name mask, so an empty value keeps every listed item.
	 */
	private TextBuffer remotePath = new TextBuffer();
	/**
	 * Either "" for the root or a run of "/"-prefixed segments such as "/a/b", rebuilt by
	 * setCurrentDir from pathSegments; relative paths in every action are resolved against it.
	 */
	private TextBuffer currentDir = new TextBuffer();
	/**
	 * Local file path, emptied when an upload or download stream is set; prepareProvider hands
	 * some clients its text and others the buffer object itself.
	 */
	private TextBuffer2 localFile = new TextBuffer2();
	private TextFields options = new TextFields();
	private TextBuffer fileFilter = new TextBuffer();
	private TextBuffer remoteFileName = new TextBuffer();
	private TextBuffer accountName = new TextBuffer();
	private TextBuffer encryptionKey = new TextBuffer();
	private TextBuffer encryptionIV = new TextBuffer();
	private TextBuffer dateFormat = new TextBuffer();
	/**
	 * The segments of currentDir without slashes, kept in step with it so that ".." can drop the
	 * last one.
	 */
	private StringRecordList pathSegments = new StringRecordList();

	/**
	 * Offset handed to clients for downloads; the upload branches that set a start byte set it to
	 * 0, and blob downloads turn it into a range string.
	 */
	private long startByte;
	/**
	 * RemoteFileEntry objects from the latest listing, added only by queueTransfer and cleared at
	 * the start of each listing and by reset.
	 */
	private Vector transferEvents = new Vector();

	private boolean overwrite;
	private boolean ignoreFileMaskCasing;
	/**
	 * When true, downloadFile accepts a request with neither a local file nor a download stream.
	 */
	private boolean allowTransferEventOnly;
	private int transferMode;
	// 0 = AmazonS3, 2 = Dropbox, 3 = Google Drive, 6 = Blob
	private int provider;
	/**
	 * One of the ACTION constants; it differs from ACTION_NONE only while runAction is executing,
	 * which is what ensureIdle and queueTransfer test.
	 */
	private int pendingAction;
	// value of the SharePointAuthScheme setting
	private int listDepth;

	/**
	 * One client field per provider, built on first use by prepareProvider or getOrSetProperty and
	 * set back to null by reset so the next use builds a fresh one; each action touches only the
	 * field matching provider.
	 */
	private DriveFileSystem sharePointService;
	private DropboxApiClient dropboxService;
	private S3ClientBase amazonS3Service;
	private GoogleDriveClient googleDriveService;
	private GoogleDriveHelper googleDriveHelper;
	private BlobStorageClient blobService;
	private S3Client sftpService;
	private OneDriveClient oneDriveService;
	private ArchiveFileSystem ftpService;

	private CertificateWrapper eventHandler;
	private CertificateWrapper progressHandler;
	/**
	 * Refreshed from the active client in every branch of prepareProvider, so it reflects the
	 * client used by the most recent action.
	 */
	private CertificateWrapper currentHandle;
	private ProxySettings2 connectionInfo;
	private FirewallSettings transferSettings;
	/**
	 * Source for uploads when set; setting a non-null stream clears localFile, and uploadFile
	 * accepts either one.
	 */
	private InputStream uploadStream = null;

	/**
	 * Set by the facade while it applies its defaults.
	 */
	public boolean initializing = false;

	/**
	 * Candidate patterns passed to DateParser.parseAny when formatDate reads a timestamp reported
	 * during a listing.
	 */
	public static final String DATE_FORMATS[] = {
	    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss.fff'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss.SS'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss.ff'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss.S'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss.f'Z'",
	    "yyyy-MM-dd'T'HH:mm:ss'Z'",
	    "yyyy-MM-dd'T'HH:mm:sszzzz",
	    "yyyy-MM-dd HH:mm:ss",
	    "yyyyMMdd HH:mm:ss",
	    "E, dd MMM yyyy HH:mm:ss z",
	    "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'" };

	/**
	 * Sink for downloads, handed to the client before each download; a non-null stream clears
	 * localFile, and downloadFile accepts it in place of a local file.
	 */
	private OutputStream downloadStream = null;
	/**
	 * Set only when the constructor's eventListener implements ClientApi; otherwise every notify
	 * method drops its event.
	 */
	private ClientApi listener;

	/**
	 * The logger goes to ComponentBase; the two settings objects are created here because reset
	 * leaves them untouched.
	 */
	public CloudTransferSession(Object eventListener, Object logger) {
		super(logger);
		if (eventListener instanceof ClientApi) {
			listener = (ClientApi) eventListener;
		}

		transferSettings = new FirewallSettings();
		connectionInfo = new ProxySettings2();
		reset();
	}

	/**
	 * Returns text settings, flags, provider and directory to their defaults and drops each
	 * provider client except the Google Drive helper; handlers, connection and transfer settings,
	 * streams and the listener keep their values.
	 */
	public void reset() {
		remotePath.clear();
		currentDir.clear();
		localFile.clear();
		fileFilter.clear();
		remoteFileName.clear();
		accountName.clear();
		encryptionIV.clear();
		encryptionKey.clear();
		transferEvents.clear();
		options.clearAll();
		// Default output pattern for listing timestamps, changeable through the DateFormat config
		// key.
		dateFormat.setValue("yyyy-MM-dd'T'HH:mm:ss");
		pathSegments.clear();

		overwrite = false;
		// Masks match without regard to case unless IgnoreFileMaskCasing is set to false.
		ignoreFileMaskCasing = true;
		allowTransferEventOnly = false;
		startByte = 0;
		provider = 0;

		transferMode = 0;
		pendingAction = ACTION_NONE;
		listDepth = 4;

		dropboxService = null;
		oneDriveService = null;
		googleDriveService = null;
		amazonS3Service = null;

		ftpService = null;
		sharePointService = null;
		blobService = null;
		sftpService = null;
	}

	public int getProvider() {
		return provider;
	}

	/**
	 * No range check here; a value outside 0 to 7 fails with 680 only when the next action reaches
	 * prepareProvider.
	 */
	public void setProvider(int providerId) {
		provider = providerId;
	}

	public String getRemoteFileName() {
		return remoteFileName.getValue();
	}

	public void setRemoteFileName(String fileName) {
		remoteFileName.setValue(fileName);
	}

	public String getLocalPath() {
		return localFile.getText();
	}

	public void setLocalPath(String filePath) {
		localFile.setText(filePath);
	}

	/**
	 * Fills the existing buffer through assign instead of replacing the field, so the object some
	 * clients were given by prepareProvider stays the same one.
	 */
	public void setLocalFile(TextBuffer2 value) {
		localFile.assign(value);
	}

	public int getTransferMode() {
		return transferMode;
	}

	public void setTransferMode(int mode) {
		transferMode = mode;
	}

	public String getAccountName() {
		return accountName.getValue();
	}

	public void setAccountName(String user) {
		accountName.setValue(user);
	}

	public String getEncryptionKey() {
		return encryptionKey.getValue();
	}

	public void setEncryptionKey(String value) {
		encryptionKey.setValue(value);
	}

	public String getEncryptionIV() {
		return encryptionIV.getValue();
	}

	public void setEncryptionIV(String value) {
		encryptionIV.setValue(value);
	}

	public String getFileFilter() {
		return fileFilter.getValue();
	}

	public void setFileFilter(String value) {
		fileFilter.setValue(value);
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean value) {
		overwrite = value;
	}

	public String getRemotePath() {
		return remotePath.getValue();
	}

	/**
	 * Backslashes become forward slashes, so "dir\a.txt" is stored as "dir/a.txt".
	 */
	public void setRemotePath(String value) {
		remotePath.setValue(value);
		remotePath.replace("\\", "/");
	}

	public String getCurrentDir() {
		return currentDir.getValue();
	}

	/**
	 * An absolute value replaces every segment, while a relative one is applied segment by segment
	 * to the existing ones. Example: with currentDir "/a/b", the value "../c" removes "b" and adds
	 * "c", giving "/a/c"; "./x" from "/a" gives "/a/x". Empty pieces are dropped by splitPath, so
	 * "a//b" acts like "a/b".
	 */
	public void setCurrentDir(String value) {
		TextBuffer pathBuffer = new TextBuffer();
		StringRecordList relativeSegments;
		TextBuffer segmentBuffer;
		boolean isAbsolute;

		// Changing directory while an action runs would alter the base that action resolves
		// against, so it is refused with 683.
		ensureIdle();
		pathBuffer.setValue(value);
		pathBuffer.replace("\\", "/");
		// An empty value or a lone "/" returns to the root, stored as "" with no segments.
		if (pathBuffer.length() <= 0 || pathBuffer.equalsText("/")) {
			currentDir.setValue("");
			pathSegments.clear();
			return;
		}

		relativeSegments = new StringRecordList();
		segmentBuffer = new TextBuffer();
		// Checked before splitting, because splitPath drops the empty piece ahead of a leading
		// slash.
		isAbsolute = pathBuffer.startsWith("/");
		splitPath(pathBuffer.getValue(), "/", relativeSegments);

		if (isAbsolute) {
			pathSegments.clear();
			for (int i = 0; i < relativeSegments.size(); i++) {
				pathSegments.addString(relativeSegments.getItem(i));
			}
		} else {
			for (int i = 0; i < relativeSegments.size(); i++) {
				segmentBuffer.setValue(relativeSegments.getItem(i));

				if (segmentBuffer.equalsText(".")) {
					continue;
				}

				if (segmentBuffer.equalsText("..")) {
					// ".." at the root has nothing to remove, so it throws 684.
					if (pathSegments.size() <= 0) {
						throw new ApiException(684, "Cannot change to parent directory. The current directory is the root.");
					}

					pathSegments.removeItem(pathSegments.size() - 1);
				} else {
					pathSegments.addString(segmentBuffer.getValue());
				}
			}
		}

		// Each segment is prefixed by "/", so the root gives "" and the segments a and c give
		// "/a/c".
		currentDir.clear();

		for (int i = 0; i < pathSegments.size(); i++) {
			currentDir.append("/");
			currentDir.append(pathSegments.getItem(i));
		}
	}

	public long getStartByte() {
		return startByte;
	}

	public void setStartByte(long value) {
		startByte = value;
	}

	/**
	 * True between actions; runAction restores ACTION_NONE even when an action throws.
	 */
	public boolean isIdle() {
		return pendingAction == ACTION_NONE;
	}

	public CertificateWrapper getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(CertificateWrapper value) {
		eventHandler = value;
	}

	public CertificateWrapper getProgressHandler() {
		return progressHandler;
	}

	public void setProgressHandler(CertificateWrapper value) {
		progressHandler = value;
	}

	public CertificateWrapper getCurrentHandle() {
		return currentHandle;
	}

	public ProxySettings2 getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(ProxySettings2 value) {
		connectionInfo = value;
	}

	public FirewallSettings getTransferSettings() {
		return transferSettings;
	}

	public void setTransferSettings(FirewallSettings value) {
		transferSettings = value;
	}

	public Vector getTransferEvents() {
		return transferEvents;
	}

	/**
	 * A non-null stream clears the local path so the stream is used; passing null leaves localFile
	 * as it was.
	 */
	public void setUploadStream(InputStream value) throws ApiException {
		uploadStream = value;

		if (value != null) {
			setLocalPath("");
		}
	}

	public void setDownloadStream(OutputStream value) throws ApiException {
		downloadStream = value;
		if (value != null) {
			setLocalPath("");
		}
	}

	public TextFields getOptions() {
		return options;
	}

	/**
	 * Replaces the object outright; prepareProvider reads from whichever object is current, and
	 * reset clears that one.
	 */
	public void setOptions(TextFields value) {
		options = value;
	}

	/**
	 * Forwards an interrupt to the current provider's client once it has been created; with no
	 * client yet, or a provider outside 0 to 7, nothing happens. pendingAction is neither checked
	 * nor changed.
	 */
	public void interrupt() {
		switch (provider) {
		case 0:
			if (amazonS3Service != null) {
				amazonS3Service.interrupt();
			}

			break;
		case 1:
			if (ftpService != null) {
				ftpService.interrupt();
			}
			break;
		case 2:
			if (dropboxService != null) {
				dropboxService.interrupt();
			}
			break;
		case 3:
			if (sharePointService != null) {
				sharePointService.interrupt();
			}
			break;
		case 4:
			if (oneDriveService != null) {
				oneDriveService.interrupt();
			}
			break;
		case 5:
			if (googleDriveService != null) {
				googleDriveService.interrupt();
			}

			break;
		case 6:
			if (blobService != null) {
				blobService.interrupt();
			}
			break;
		case 7:
			if (sftpService != null) {
				sftpService.interrupt();
			}
			break;
		}
	}

	/**
	 * Each queue method follows the same order: refuse with 683 if busy, record the action, then
	 * run it synchronously. The argument is a path relative to currentDir or absolute; an empty
	 * string is passed where the action takes its target from session fields.
	 */
	public void queueRemove(String arg) {
		ensureIdle();
		pendingAction = ACTION_REMOVE;
		runAction(arg);
	}

	public void queueDownload() {
		ensureIdle();
		pendingAction = ACTION_DOWNLOAD;
		runAction("");
	}

	public void queueListDirectory() {
		ensureIdle();
		pendingAction = ACTION_LIST_DIRECTORY;
		runAction("");
	}

	public void queueMakeDirectory(String filePath) {
		ensureIdle();
		pendingAction = ACTION_MAKE_DIRECTORY;
		runAction(filePath);
	}

	public void queueRemoveDirectory(String filePath) {
		ensureIdle();
		pendingAction = ACTION_REMOVE_DIRECTORY;
		runAction(filePath);
	}

	public void queueRename(String newFileName) {
		ensureIdle();
		pendingAction = ACTION_RENAME_FILE;
		runAction(newFileName);
	}

	public void queueUpload() {
		ensureIdle();
		pendingAction = ACTION_UPLOAD;
		runAction("");
	}

	/**
	 * The provider is prepared before the switch, so an unsupported provider throws before any
	 * work is done. The finally block returns the session to idle even when that or the action
	 * throws, so the next queue call does not fail with 683.
	 */
	private void runAction(String arg) {
		try {
			prepareProvider();

			switch (pendingAction) {
			case ACTION_NONE:
				break;
			case ACTION_MAKE_DIRECTORY:
				makeDirectory(arg);
				break;
			case ACTION_REMOVE_DIRECTORY:
				removeDirectory(arg);
				break;
			case ACTION_UPLOAD:
				uploadFile();
				break;
			case ACTION_DOWNLOAD:
				downloadFile();
				break;
			case ACTION_RENAME_FILE:
				renameFile(arg);
				break;
			case ACTION_REMOVE:
				removeFile(arg);
				break;
			case ACTION_LIST_DIRECTORY:
				listDirectory();
				break;
			}
		} finally {
			pendingAction = ACTION_NONE;
		}
	}

	/**
	 * Builds the client for the current provider once, then copies the current settings into it
	 * before each action, so setter changes made between actions reach the client. Where an
	 * adapter needs the client, the adapter is created first, passed to the client's constructor,
	 * and then given the client. The accountName buffer goes over as the encryption password, or
	 * for provider 4 as the salt.
	 */
	private void prepareProvider() {
		switch (provider) {
		// Access and secret keys come from option fields A and B; bucket and key are set later by
		// the action method.
		case 0: {
			if (amazonS3Service == null) {
				S3Adapter adapter = new S3Adapter(this);
				amazonS3Service = new S3ClientBase(adapter, lock);
				adapter.setSession(amazonS3Service);
			}

			amazonS3Service.setAccessKey(options.getFieldA());
			amazonS3Service.setSecretKey(options.getFieldB());
			amazonS3Service.setTransferMode(transferMode);
			amazonS3Service.setEncryptionPassword(accountName.getValue());
			amazonS3Service.setEncryptionIv(encryptionIV.getValue());
			amazonS3Service.setEncryptionKey(encryptionKey.getValue());
			amazonS3Service.setOverwrite(overwrite);
			amazonS3Service.setFileFilter(fileFilter.getValue());
			amazonS3Service.setLocalFile(localFile);
			amazonS3Service.setStartByte(startByte);
			amazonS3Service.setFirewallSettings(transferSettings);
			amazonS3Service.setProxySettings(connectionInfo);
			amazonS3Service.setProgressHandler(progressHandler);
			amazonS3Service.setEventHandler(eventHandler);
			currentHandle = amazonS3Service.getCurrentHandle();
			break;
		}
		case 1: {
			if (ftpService == null) {
				CallbackForwarder forwarder = new CallbackForwarder(this);
				ftpService = new ArchiveFileSystem(forwarder, lock);
				forwarder.setOptions(ftpService);
			}

			ftpService.setRemoteFileName(remoteFileName.getValue());
			ftpService.setTransferMode(transferMode);
			ftpService.setEncryptionPassword(accountName.getValue());
			ftpService.setEncryptionIv(encryptionIV.getValue());
			ftpService.setEncryptionKey(encryptionKey.getValue());
			ftpService.setOverwrite(overwrite);
			ftpService.setFileFilter(fileFilter.getValue());
			ftpService.setLocalFile(localFile.getText());
			ftpService.setItemFlags(-1);
			ftpService.setStartByte(startByte);
			ftpService.setFirewallSettings(transferSettings);
			ftpService.setProxySettings(connectionInfo);
			ftpService.setProgressHandler(progressHandler);
			ftpService.setEventHandler(eventHandler);
			currentHandle = ftpService.getCurrentHandle();
			break;
		}
		case 2: {
			if (dropboxService == null) {
				dropboxService = new DropboxApiClient(new ForwardingListener(this), lock);
			}

			dropboxService.setRemoteFileName(remoteFileName.getValue());
			dropboxService.setTransferMode(transferMode);
			dropboxService.setEncryptionPassword(accountName.getValue());
			dropboxService.setEncryptionIv(encryptionIV.getValue());
			dropboxService.setEncryptionKey(encryptionKey.getValue());
			dropboxService.setLocalFile(localFile.getText());
			dropboxService.setOverwrite(overwrite);
			dropboxService.setFileFilter(fileFilter.getValue());
			dropboxService.setItemFlags(-1);
			dropboxService.setStartByte(startByte);
			dropboxService.setFirewallSettings(transferSettings);
			dropboxService.setProxySettings(connectionInfo);
			dropboxService.setProgressHandler(progressHandler);
			dropboxService.setEventHandler(eventHandler);
			currentHandle = dropboxService.getCurrentHandle();
			break;
		}
		case 3: {
			if (sharePointService == null) {
				EventForwarder forwarder = new EventForwarder(this);
				sharePointService = new DriveFileSystem(forwarder, lock, this);
				forwarder.setHandler(sharePointService);
			}

			sharePointService.setRemoteFileName(remoteFileName.getValue());
			sharePointService.setTransferMode(transferMode);
			sharePointService.setEncryptionPassword(accountName.getValue());
			sharePointService.setEncryptionIv(encryptionIV.getValue());
			sharePointService.setEncryptionKey(encryptionKey.getValue());
			sharePointService.setOverwrite(overwrite);
			sharePointService.setFileFilter(fileFilter.getValue());
			sharePointService.setLocalFile(localFile.getText());
			sharePointService.setItemFlags(-1);
			sharePointService.setStartByte(startByte);
			sharePointService.setFirewallSettings(transferSettings);
			sharePointService.setProxySettings(connectionInfo);
			sharePointService.setProgressHandler(progressHandler);
			sharePointService.setEventHandler(eventHandler);
			currentHandle = sharePointService.getCurrentHandle();
			break;
		}
		case 4: {
			if (oneDriveService == null) {
				oneDriveService = new OneDriveClient(new DelegatingCallback(this), lock);
			}

			oneDriveService.setRemoteFileName(remoteFileName.getValue());
			oneDriveService.setTransferMode(transferMode);
			oneDriveService.setEncryptionSalt(accountName.getValue());
			oneDriveService.setEncryptionIv(encryptionIV.getValue());
			oneDriveService.setEncryptionKey(encryptionKey.getValue());
			oneDriveService.setLocalFile(localFile);
			oneDriveService.setOverwrite(overwrite);
			oneDriveService.setFileFilter(fileFilter.getValue());
			oneDriveService.setItemFlags(-1);
			oneDriveService.setStartByte(startByte);
			oneDriveService.setFirewallSettings(transferSettings);
			oneDriveService.setProxySettings(connectionInfo);
			oneDriveService.setProgressHandler(progressHandler);
			oneDriveService.setEventHandler(eventHandler);
			currentHandle = oneDriveService.getCurrentHandle();
			break;
		}
		// autoAuthScheme is switched on only when the client is first built.
		case 5: {
			if (googleDriveService == null) {
				googleDriveService = new GoogleDriveClient(new ForwardingListener2(this), lock);
				googleDriveService.autoAuthScheme = true;
			}

			googleDriveService.setAuthToken("");
			// While autoAuthScheme holds, listDepth takes the client's current scheme, so a value
			// stored through the SharePointAuthScheme key is replaced by it.
			if (googleDriveService.autoAuthScheme) {
				listDepth = googleDriveService.getAuthScheme();
			}

			googleDriveService.setAuthScheme(listDepth);
			googleDriveService.setUser(options.getFieldG());
			googleDriveService.setPassword(options.getFieldD());
			googleDriveService.setTransferMode(transferMode);
			googleDriveService.setEncryptionPassword(accountName.getValue());
			googleDriveService.setEncryptionIv(encryptionIV.getValue());
			googleDriveService.setEncryptionKey(encryptionKey.getValue());
			googleDriveService.setFileFilter(fileFilter.getValue());
			googleDriveService.setSiteUrl(options.getFieldF());
			googleDriveService.setStartByte(startByte);
			googleDriveService.setFirewallSettings(transferSettings);
			googleDriveService.setProxySettings(connectionInfo);
			googleDriveService.setProgressHandler(progressHandler);
			googleDriveService.setEventHandler(eventHandler);
			googleDriveService.setLocalPath(localFile.getText());
			currentHandle = googleDriveService.getCurrentHandle();
			// The helper is built once like the clients, then given the same credentials, site and
			// scheme, because provider 5 sends folder operations at the drive root through it.
			if (googleDriveHelper == null) {
				GoogleDriveHelperAdapter helperAdapter = new GoogleDriveHelperAdapter(this);
				googleDriveHelper = new GoogleDriveHelper(helperAdapter, lock);
				helperAdapter.setService(googleDriveHelper);
			}

			googleDriveHelper.setAuthToken("");
			googleDriveHelper.setAuthScheme(listDepth);
			googleDriveHelper.setAutoAuthScheme(googleDriveService.autoAuthScheme);
			googleDriveHelper.setUser(options.getFieldG());
			googleDriveHelper.setPassword(options.getFieldD());
			googleDriveHelper.setFileFilter(fileFilter.getValue());
			googleDriveHelper.setSiteUrl(options.getFieldF());
			googleDriveHelper.setFirewallSettings(transferSettings);
			googleDriveHelper.setProxySettings(connectionInfo);
			googleDriveHelper.setProgressHandler(progressHandler);
			googleDriveHelper.setEventHandler(eventHandler);
			break;
		}
		// Account and access key come from option fields E and C.
		case 6: {
			if (blobService == null) {
				ProtocolListener protocolListener = new ProtocolListener(this);
				blobService = new BlobStorageClient(protocolListener, lock);
				protocolListener.setSession(blobService);
			}

			blobService.setAccount(options.getFieldE());
			blobService.setAccessKey(options.getFieldC());
			blobService.setEncryptionPassword(accountName.getValue());
			blobService.setEncryptionIv(encryptionIV.getValue());
			blobService.setEncryptionKey(encryptionKey.getValue());
			blobService.setOverwrite(overwrite);
			blobService.setFileFilter(fileFilter.getValue());
			blobService.setLocalFile(localFile.getText());
			// Resets any prefix that a listing or directory removal left on the blob client before
			// the next action runs.
			blobService.setPrefix("");
			blobService.setFirewallSettings(transferSettings);
			blobService.setProxySettings(connectionInfo);
			blobService.setProgressHandler(progressHandler);
			blobService.setEventHandler(eventHandler);
			currentHandle = blobService.getCurrentHandle();
			break;
		}
		case 7: {
			if (sftpService == null) {
				S3Adapter sftpAdapter = new S3Adapter(this);
				sftpService = new S3Client(sftpAdapter, lock);
				sftpAdapter.setSession(sftpService);
			}

			sftpService.setAccessKey(options.getFieldH());
			sftpService.setSecretKey(options.getFieldI());
			sftpService.setTransferMode(transferMode);
			sftpService.setEncryptionPassword(accountName.getValue());
			sftpService.setEncryptionIv(encryptionIV.getValue());
			sftpService.setEncryptionKey(encryptionKey.getValue());
			sftpService.setOverwrite(overwrite);
			sftpService.setFileFilter(fileFilter.getValue());
			sftpService.setLocalFile(localFile.getText());
			sftpService.setStartByte(startByte);
			sftpService.setFirewallSettings(transferSettings);
			sftpService.setProxySettings(connectionInfo);
			sftpService.setProgressHandler(progressHandler);
			sftpService.setEventHandler(eventHandler);
			currentHandle = sftpService.getCurrentHandle();
			break;
		}
		// Thrown before runAction's switch, so no request has gone to any client.
		default:
			throw new ApiException(680, "The specified ServiceProvider is not supported.");
		}
	}

	/**
	 * Lists only the current directory; queueTransfer collects the results
	 * into transferEvents, which is cleared first so a listing never mixes with the previous one.
	 */
	private void listDirectory() {
		transferEvents.clear();

		TextBuffer listPath = new TextBuffer();
		TextBuffer bucketName;

		// A copy of currentDir, so the steps below may cut it without touching the session's
		// directory.
		listPath.append(currentDir.getValue());

		switch (provider) {
		case 0:
			bucketName = new TextBuffer();
			TextBuffer amazonS3Key = new TextBuffer();
			// The first segment is the bucket: "/photos/trips/jan" gives bucket "photos" and key
			// "trips/jan", which becomes the prefix "trips/jan/"; an empty currentDir has no
			// bucket, and the buckets themselves are listed.
			splitParentPath(listPath.getValue(), bucketName, amazonS3Key, true);

			if (bucketName.length() > 0) {
				amazonS3Service.setBucket(bucketName.getValue());
				amazonS3Service.setDelimiter("/");

				if (amazonS3Key.length() > 0) {
					if (!amazonS3Key.endsWith("/")) {
						amazonS3Key.append("/");
					}

					amazonS3Service.setPrefix(amazonS3Key.getValue());
					amazonS3Service.setUsePrefix(true);
				}

				try {
					// page through results until no continuation marker is left
					do {
						amazonS3Service.listObjects();
					} while (lengthOf(amazonS3Service.getNextMarker()) > 0);
				} finally {
					amazonS3Service.setPrefix("");
					amazonS3Service.setUsePrefix(false);
					amazonS3Service.setDelimiter("");
				}
			} else {
				amazonS3Service.listBuckets();
			}

			break;
		case 1:
			// Provider 1 lists by passing the full path to parseSharedLink.
			ftpService.parseSharedLink(listPath.getValue());
			break;
		case 2:
			dropboxService.setPath(listPath.getValue());
			// Same paging pattern: listFolder repeats while the client still reports a non-empty
			// cursor.
			do {
				dropboxService.listFolder();
			} while (lengthOf(dropboxService.getCursor()) > 0);
			break;
		case 3:
			sharePointService.purgeFile(listPath.getValue());
			break;
		case 4:
			// toDrivePath adds the root prefix, so "/docs" is listed as "/drive/root:/docs".
			toDrivePath(listPath);

			oneDriveService.setParentPath(listPath.getValue());
			do {
				// listChildren repeats while getItemJson is non-empty.
				oneDriveService.listChildren();
			} while (lengthOf(oneDriveService.getItemJson()) > 0);
			break;
		case 5:
			TextBuffer googleDrivePath;
			TextBuffer googleDriveFileName;
			stripLeadingSlash(listPath);

			// With the leading slash gone, an empty path is the drive root, which the helper
			// lists.
			if (listPath.length() == 0) {
				googleDriveHelper.listRoot();
			} else {
				// For nested paths the full path goes to the client as the Subfolder setting, and
				// listPath is cut to its first segment: "A/B/C" becomes folder "A", with "B/C"
				// left in the unused name buffer. listPath is read into a String before
				// splitParentPath writes back into the same buffer.
				if (listPath.contains("/")) {
					googleDrivePath = new TextBuffer();
					googleDriveFileName = new TextBuffer();
					googleDrivePath.append("Subfolder=");
					googleDrivePath.append(listPath.getText());

					googleDriveService.applySetting(googleDrivePath.getValue());
					splitParentPath(listPath.getValue(), listPath, googleDriveFileName, true);
				}

				googleDriveService.setFolder(listPath.getValue());
				googleDriveService.listItems();
				// The Subfolder setting is emptied after listItems returns, including for
				// single-segment paths where it was never set.
				googleDriveService.applySetting("Subfolder=");
			}
			break;
		case 6:
			// At the root the containers are listed; otherwise the first segment is the container
			// and the rest plus "/" is the prefix, so "/box/a/b" lists container "box" under
			// "a/b/".
			if (listPath.length() == 0 || listPath.equalsText("/")) {
				blobService.listContainers();
			} else {
				TextBuffer blobContainer = new TextBuffer();
				TextBuffer blobPrefix = new TextBuffer();
				splitParentPath(listPath.getValue(), blobContainer, blobPrefix, true);

				blobService.setContainer(blobContainer.getValue());
				if (blobPrefix.length() > 0) {
					blobPrefix.append("/");
					blobService.setPrefix(blobPrefix.getValue());
				}

				// Two passes: first with exclusive on and "/" as delimiter, then with no delimiter
				// and exclusive off; resetLimit runs before the first and after the second.
				blobService.exclusive = true;
				blobService.setDelimiter("/");
				blobService.resetLimit();
				blobService.listBlobs();
				blobService.setDelimiter("");
				blobService.exclusive = false;
				blobService.listBlobs();
				blobService.resetLimit();
			}

			break;
		// Same steps as provider 0, on the provider 7 client.
		case 7:
			bucketName = new TextBuffer();
			TextBuffer sshKey = new TextBuffer();
			splitParentPath(listPath.getValue(), bucketName, sshKey, true);

			if (bucketName.length() > 0) {
				sftpService.setBucket(bucketName.getValue());
				sftpService.setDelimiter("/");

				if (sshKey.length() > 0) {
					if (!sshKey.endsWith("/")) {
						sshKey.append("/");
					}

					sftpService.setPrefix(sshKey.getValue());
					sftpService.setUsePrefix(true);
				}

				try {
					do {
						sftpService.listObjects();
					} while (lengthOf(sftpService.getNextMarker()) > 0);
				} finally {
					sftpService.setPrefix("");
					sftpService.setUsePrefix(false);
					sftpService.setDelimiter("");
				}
			} else {
				sftpService.listBuckets();
			}
			break;
		}
	}

	/**
	 * Checks run in order: remote path (685), then a place to write (686), then overwrite (687),
	 * then the resume source (686); only after all pass is the remote path resolved and handed to
	 * the client in that provider's own form.
	 */
	private void downloadFile() {
		TextBuffer downloadPath = new TextBuffer();

		if (remotePath.length() == 0) {
			throw new ApiException(685, "Please specify a remote file for download.");
		}

		// With neither local file nor stream there is nowhere to write, so 686 is thrown unless
		// allowTransferEventOnly is set.
		if (!allowTransferEventOnly && localFile.length() == 0 && downloadStream == null) {
			throw new ApiException(686, "Please specify a local file for download");
		}

		// Only a download starting at byte 0 refuses to replace an existing local file; a resumed
		// download skips this check.
		if (startByte == 0 && localFile.length() > 0 && localFileExists(localFile) && !overwrite) {
			throw new ApiException(687, "LocalFile already exists and Overwrite is False.");
		}

		// A resumed download with no accountName, key or IV set needs the local file it continues;
		// with any of them set, this check is skipped.
		if (startByte > 0 && accountName.length() == 0 && encryptionKey.length() == 0 && encryptionIV.length() == 0 && !localFileExists(localFile)) {
			throw new ApiException(686, "Local file does not exist and StartByte > 0.");
		}

		// Example: remotePath "b.txt" with currentDir "/bkt" resolves to "/bkt/b.txt".
		resolveRemotePath(remotePath.getValue(), currentDir.getValue(), downloadPath);

		switch (provider) {
		case 0:
			TextBuffer amazonRemoteDirectory = new TextBuffer();
			TextBuffer amazonRemoteFileName = new TextBuffer();

			amazonS3Service.setDownloadStream(downloadStream);
			// Bucket-style split: "/bkt/dir/b.txt" gives bucket "bkt" and key "dir/b.txt";
			// checkRemotePath throws 682 when nothing is left for the bucket, as with "/".
			splitParentPath(downloadPath.getValue(), amazonRemoteDirectory, amazonRemoteFileName, true);
			checkRemotePath(amazonRemoteDirectory);
			amazonS3Service.setBucket(amazonRemoteDirectory.getValue());
			amazonS3Service.getObject(amazonRemoteFileName.getValue());
			break;
		case 1:
			ftpService.setDownloadStream(downloadStream);
			ftpService.download(downloadPath.getValue());
			break;
		case 2:
			dropboxService.setDownloadStream(downloadStream);
			dropboxService.setPath(downloadPath.getValue());
			dropboxService.downloadFile();
			break;
		case 3:
			sharePointService.setDownloadStream(downloadStream);
			sharePointService.downloadFile(downloadPath.getValue());
			break;
		case 4:
			toDrivePath(downloadPath);

			oneDriveService.setDownloadStream(downloadStream);
			oneDriveService.setItemPath(downloadPath.getValue());
			oneDriveService.downloadFile();
			break;
		case 5:
			TextBuffer driveDirectory = new TextBuffer();
			TextBuffer drivePathFileName = new TextBuffer();
			googleDriveService.setDownloadStream(downloadStream);
			// Google Drive splits at the last slash: "/A/B/f.txt" gives folder "A/B" once the
			// leading slash is stripped, and name "f.txt".
			resolveRemoteParts(downloadPath.getValue(), driveDirectory, drivePathFileName);
			stripLeadingSlash(driveDirectory);

			googleDriveService.setFolder(driveDirectory.getValue());
			googleDriveService.downloadFile(drivePathFileName.getValue());
			break;
		case 6:
			TextBuffer blobRemoteDirectory = new TextBuffer();
			TextBuffer blobRemoteFileName = new TextBuffer();
			// A resumed blob download asks for an open-ended range: startByte 1024 gives "1024-";
			// otherwise the range is cleared so an earlier one isn't sent again.
			if (startByte > 0) {
				TextBuffer blobRange = new TextBuffer();
				blobRange.setNumber(startByte);
				blobRange.append("-");

				blobService.setRange(blobRange.getValue());
			} else {
				blobService.setRange("");
			}

			blobService.setDownloadStream(downloadStream);
			splitParentPath(downloadPath.getValue(), blobRemoteDirectory, blobRemoteFileName, true);
			blobService.setContainer(blobRemoteDirectory.getValue());
			blobService.getBlob(blobRemoteFileName.getValue());
			break;
		case 7:
			TextBuffer sshRemoteDirectory = new TextBuffer();
			TextBuffer sshRemoteFileName = new TextBuffer();

			sftpService.setDownloadStream(downloadStream);
			splitParentPath(downloadPath.getValue(), sshRemoteDirectory, sshRemoteFileName, true);
			checkRemotePath(sshRemoteDirectory);
			sftpService.setBucket(sshRemoteDirectory.getValue());
			sftpService.getObject(sshRemoteFileName.getValue());
			break;
		}
	}

	/**
	 * After checking for a remote path (685) and a local file or stream (686), resolves the target
	 * against currentDir and, unless overwrite is set, refuses with 687 when the provider reports
	 * an item already there. Providers 1 and 3 delete an existing item first when overwriting;
	 * provider 4 makes no existence check here.
	 */
	private void uploadFile() {
		TextBuffer destinationPath = new TextBuffer();

		if (remotePath.length() == 0) {
			throw new ApiException(685, "Please specify a remote file for upload.");
		}

		if (localFile.length() == 0 && uploadStream == null) {
			throw new ApiException(686, "Please specify a local file for upload.");
		}

		resolveRemotePath(remotePath.getValue(), currentDir.getValue(), destinationPath);
		boolean itemExists;
		switch (provider) {
		case 0:
			TextBuffer uploadPath = new TextBuffer();
			TextBuffer amazonUploadItemName = new TextBuffer();
			splitParentPath(destinationPath.getValue(), uploadPath, amazonUploadItemName, true);
			checkRemotePath(uploadPath);

			// Uploads start at 0 regardless of the session's startByte, which prepareProvider
			// copied into this client.
			amazonS3Service.setStartByte(0L);
			amazonS3Service.setBucket(uploadPath.getValue());

			// Existence is probed with getObjectInfo: success means the key exists, and any
			// ApiException is taken as absent, so a failed probe lets the upload go ahead.
			if (!overwrite) {
				itemExists = false;
				try {
					amazonS3Service.getObjectInfo(amazonUploadItemName.getValue());
					itemExists = true;
				} catch (ApiException exception) {
				}

				if (itemExists) {
					throw new ApiException(687, "Item with the same name already exists");
				}
			}

			amazonS3Service.setUploadStream(uploadStream);
			amazonS3Service.putObject(amazonUploadItemName.getValue());
			break;
		case 1:
			TextBuffer ftpUploadDirectory = new TextBuffer();
			TextBuffer ftpUploadFileName = new TextBuffer();

			// Existence is always checked here; with overwrite set the old item is removed before
			// putContent writes the new one.
			if (ftpService.loadTags(destinationPath.getValue())) {
				if (!overwrite) {
					throw new ApiException(687, "Item with the same name already exists");
				}

				ftpService.removeFile(destinationPath.getValue());
			}

			ftpService.setUploadStream(uploadStream);
			ftpService.setStartByte(0L);
			resolveRemoteParts(destinationPath.getValue(), ftpUploadDirectory, ftpUploadFileName);
			ftpService.putContent(ftpUploadDirectory.getValue(), ftpUploadFileName.getValue());
			break;
		case 2:
			// Dropbox probes with getMetadata on the target path; an ApiException counts as not
			// found.
			if (!overwrite) {
				dropboxService.setPath(destinationPath.getValue());
				itemExists = false;
				try {
					dropboxService.getMetadata();
					itemExists = true;
				} catch (ApiException exception) {
				}

				if (itemExists) {
					throw new ApiException(687, "Item with the same name already exists");
				}
			}

			dropboxService.setUploadStream(uploadStream);
			dropboxService.setStartByte(0L);
			dropboxService.uploadFile(destinationPath.getValue());
			break;
		case 3:
			TextBuffer driveUploadDirectory = new TextBuffer();
			TextBuffer driveUploadFileName = new TextBuffer();
			// As with provider 1, an existing item is deleted first when overwrite is set.
			if (sharePointService.exists(destinationPath.getValue())) {
				if (!overwrite) {
					throw new ApiException(687, "Item with the same name already exists");
				}

				sharePointService.deleteFile(destinationPath.getValue());
			}

			sharePointService.setUploadStream(uploadStream);
			sharePointService.setStartByte(0L);
			resolveRemoteParts(destinationPath.getValue(), driveUploadDirectory, driveUploadFileName);
			sharePointService.moveFile(driveUploadDirectory.getValue(), driveUploadFileName.getValue());
			break;
		case 4:
			TextBuffer oneDriveUploadDirectory = new TextBuffer();
			TextBuffer oneDriveUploadFileName = new TextBuffer();

			oneDriveService.setUploadStream(uploadStream);

			toDrivePath(destinationPath);
			resolveRemoteParts(destinationPath.getValue(), oneDriveUploadDirectory, oneDriveUploadFileName);
			oneDriveService.setStartByte(0L);
			oneDriveService.setParentPath(oneDriveUploadDirectory.getValue());
			// Resuming is enabled exactly when the client's useGraph flag is set.
			oneDriveService.setResuming(oneDriveService.useGraph);
			oneDriveService.uploadFile(oneDriveUploadFileName.getValue());
			break;
		case 5:
			TextBuffer googleUploadDirectory = new TextBuffer();
			TextBuffer googleUploadFileName = new TextBuffer();
			TextBuffer googleTargetFolder = new TextBuffer();
			// The path is split twice, at the first slash for the folder used in the existence
			// check and at the last slash for the upload target; the second call overwrites the
			// name. "/A/B/f.txt" gives "A" and "A/B" with name "f.txt", so target folder "A/B" is
			// set; "/A/f.txt" gives "A" both times and the target folder is cleared.
			splitParentPath(destinationPath.getValue(), googleUploadDirectory, googleUploadFileName, true);
			splitParentPath(destinationPath.getValue(), googleTargetFolder, googleUploadFileName, false);
			stripLeadingSlash(googleUploadDirectory);
			stripLeadingSlash(googleTargetFolder);

			if (!googleTargetFolder.equalsText(googleUploadDirectory.getValue())) {
				googleDriveService.setTargetFolder(googleTargetFolder.getValue());
			} else {
				googleDriveService.setTargetFolder("");
			}

			googleDriveService.setStartByte(0L);
			googleDriveService.setFolder(googleUploadDirectory.getValue());
			// The existence check runs with the folder from the first-slash split; the folder is
			// then switched to the last-slash one before uploading.
			if (!overwrite && googleDriveService.exists(googleUploadFileName.getValue())) {
				throw new ApiException(687, "Item with the same name already exists");
			}

			googleDriveService.setUploadStream(uploadStream);
			googleDriveService.setFolder(googleTargetFolder.getValue());
			googleDriveService.uploadFile(googleUploadFileName.getValue());
			break;
		case 6:
			TextBuffer blobContainer = new TextBuffer();
			TextBuffer blobUploadName = new TextBuffer();
			// Container is the first segment and the blob name the rest, so "/box/a/f.txt" becomes
			// container "box" and blob "a/f.txt".
			splitParentPath(destinationPath.getValue(), blobContainer, blobUploadName, true);

			blobService.setContainer(blobContainer.getValue());
			if (!overwrite) {
				itemExists = false;
				try {
					blobService.getBlobProperties(blobUploadName.getValue());
					itemExists = true;
				} catch (ApiException exception) {
				}

				if (itemExists) {
					throw new ApiException(687, "Item with the same name already exists");
				}
			}

			blobService.setUploadStream(uploadStream);
			blobService.putBlob(blobUploadName.getValue());
			break;
		// Same steps as provider 0, on the provider 7 client.
		case 7:
			TextBuffer sshUploadDirectory = new TextBuffer();
			TextBuffer sshUploadName = new TextBuffer();
			splitParentPath(destinationPath.getValue(), sshUploadDirectory, sshUploadName, true);
			checkRemotePath(sshUploadDirectory);

			sftpService.setStartByte(0L);
			sftpService.setBucket(sshUploadDirectory.getValue());
			if (!overwrite) {
				itemExists = false;
				try {
					sftpService.getObjectInfo(sshUploadName.getValue());
					itemExists = true;
				} catch (ApiException exception) {
				}

				if (itemExists) {
					throw new ApiException(687, "Item with the same name already exists");
				}
			}

			sftpService.setUploadStream(uploadStream);
			sftpService.putObject(sshUploadName.getValue());
			break;
		}
	}

	/**
	 * Resolves the path against currentDir, creates the folder in the provider's own way, then
	 * stores the created path in remotePath: the client's reported path for providers 2 and 4, the
	 * resolved path otherwise.
	 */
	private void makeDirectory(String filePath) {
		TextBuffer resolvedPath = new TextBuffer();

		resolveRemotePath(filePath, currentDir.getValue(), resolvedPath);
		switch (provider) {
		case 0:
			TextBuffer amazonDirectoryPath = new TextBuffer();
			TextBuffer amazonDirectoryName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), amazonDirectoryPath, amazonDirectoryName, true);

			amazonS3Service.setBucket(amazonDirectoryPath.getValue());
			// A name after the bucket becomes a key ending in "/", so "/bkt/new" stores "new/";
			// with only a bucket segment, the bucket itself is created.
			if (amazonDirectoryName.length() > 0) {
				if (!amazonDirectoryName.endsWith("/")) {
					amazonDirectoryName.append("/");
				}

				amazonS3Service.putObject(amazonDirectoryName.getValue());
			} else {
				amazonS3Service.createBucket();
			}

			remotePath.setValue(resolvedPath.getValue());
			break;
		case 1:
			TextBuffer ftpDirectoryPath = new TextBuffer();
			TextBuffer ftpDirectoryName = new TextBuffer();
			resolveRemoteParts(resolvedPath.getValue(), ftpDirectoryPath, ftpDirectoryName);

			// Provider 1 creates the folder through createFile with parent and last name, so
			// "/a/b" gives "/a" and "b".
			ftpService.createFile(ftpDirectoryPath.getValue(), ftpDirectoryName.getValue());
			remotePath.setValue(resolvedPath.getValue());
			break;
		case 2:
			dropboxService.createFolder(resolvedPath.getValue());
			remotePath.setValue(dropboxService.getResultPath());
			break;
		case 3:
			TextBuffer sharePointDirectoryPath = new TextBuffer();
			TextBuffer sharePointDirectoryName = new TextBuffer();
			resolveRemoteParts(resolvedPath.getValue(), sharePointDirectoryPath, sharePointDirectoryName);

			// Provider 3 creates the folder through renameFile with parent and last name.
			sharePointService.renameFile(sharePointDirectoryPath.getValue(), sharePointDirectoryName.getValue());
			remotePath.setValue(resolvedPath.getValue());
			break;
		case 4:
			TextBuffer oneDriveDirectoryPath = new TextBuffer();
			TextBuffer oneDriveDirectoryName = new TextBuffer();
			TextBuffer oneDriveCurrentDirectory = new TextBuffer();
			toDrivePath(resolvedPath);
			resolveRemoteParts(resolvedPath.getValue(), oneDriveDirectoryPath, oneDriveDirectoryName);

			oneDriveService.setParentPath(oneDriveDirectoryPath.getValue());
			oneDriveService.createFolder(oneDriveDirectoryName.getValue());
			remotePath.setValue(oneDriveService.getResultPath());

			oneDriveCurrentDirectory.setValue(oneDriveService.getResultPath());
			// The client's path is stored first, then again without a leading "/drive/root:", so
			// "/drive/root:/new" ends as "/new"; this prefix test is case-sensitive.
			if (oneDriveCurrentDirectory.startsWith("/drive/root:")) {
				oneDriveCurrentDirectory.removeLeading(lengthOf("/drive/root:"));
			}

			remotePath.setValue(oneDriveCurrentDirectory.getText());
			break;
		case 5:
			TextBuffer googleDriveDirectoryPath = new TextBuffer();
			TextBuffer googleDriveDirectoryName = new TextBuffer();
			resolveRemoteParts(resolvedPath.getValue(), googleDriveDirectoryPath, googleDriveDirectoryName);
			stripLeadingSlash(googleDriveDirectoryPath);

			// A folder directly under the root is created through the helper; deeper folders go
			// through the client with their parent as folder.
			if (googleDriveDirectoryPath.length() == 0) {
				googleDriveHelper.createList(googleDriveDirectoryName.getValue(), 101);
			} else {
				googleDriveService.setFolder(googleDriveDirectoryPath.getValue());
				googleDriveService.createFolder(googleDriveDirectoryName.getValue());
			}

			remotePath.setValue(resolvedPath.getValue());
			break;
		case 6:
			TextBuffer blobDirectoryPath = new TextBuffer();
			TextBuffer blobDirectoryName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), blobDirectoryPath, blobDirectoryName, true);

			blobService.setContainer(blobDirectoryPath.getValue());
			// A name after the container is written as a blob of that name; a lone container
			// segment creates the container.
			if (blobDirectoryName.length() > 0) {
				blobService.putBlob(blobDirectoryName.getValue());
			} else {
				blobService.createContainer();
			}

			remotePath.setValue(resolvedPath.getValue());
			break;
		// Same steps as provider 0, on the provider 7 client.
		case 7:
			TextBuffer sshDirectoryPath = new TextBuffer();
			TextBuffer sshDirectoryName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), sshDirectoryPath, sshDirectoryName, true);

			sftpService.setBucket(sshDirectoryPath.getValue());
			if (sshDirectoryName.length() > 0) {
				if (!sshDirectoryName.endsWith("/")) {
					sshDirectoryName.append("/");
				}

				sftpService.putObject(sshDirectoryName.getValue());
			} else {
				sftpService.createBucket();
			}

			remotePath.setValue(resolvedPath.getValue());
			break;
		}
	}

	/**
	 * Deletes the folder at the given path. For bucket and container
	 * providers it deletes the contents and then the bucket or container when only one segment is
	 * given.
	 */
	private void removeDirectory(String filePath) {
		TextBuffer resolvedPath = new TextBuffer();

		resolveRemotePath(filePath, currentDir.getValue(), resolvedPath);
		switch (provider) {
		case 0:
			TextBuffer amazonParentPath = new TextBuffer();
			TextBuffer amazonDirectoryName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), amazonParentPath, amazonDirectoryName, true);

			amazonS3Service.setBucket(amazonParentPath.getValue());
			// A named folder is removed by deleting the key "name/"; the bucket is removed when
			// the path holds only the bucket segment.
			if (amazonDirectoryName.length() > 0) {
				if (!amazonDirectoryName.endsWith("/")) {
					amazonDirectoryName.append("/");
				}

				amazonS3Service.deleteObject(amazonDirectoryName.getValue());
				break;
			}

			// For a bucket, each object returned by one listObjects call is deleted before
			// deleteBucket runs.
			amazonS3Service.listObjects();

			Vector amazonDirectoryItems = amazonS3Service.getObjects();

			for (int i = 0; i < amazonDirectoryItems.size(); i++) {
				RemoteEntry remoteItem = (RemoteEntry) amazonDirectoryItems.get(i);
				amazonS3Service.deleteObject(remoteItem.getKey());
			}

			amazonS3Service.deleteBucket();
			break;
		case 1:
			ftpService.removeTree(resolvedPath.getValue());
			break;
		case 2:
			dropboxService.setPath(resolvedPath.getValue());
			dropboxService.delete();
			break;
		case 3:
			sharePointService.deleteFolder(resolvedPath.getValue());
			break;
		case 4:
			toDrivePath(resolvedPath);

			oneDriveService.setItemPath(resolvedPath.getValue());
			oneDriveService.deleteItem();
			break;
		case 5:
			TextBuffer googleDriveParentPath = new TextBuffer();
			TextBuffer googleDriveDirectoryName = new TextBuffer();
			resolveRemoteParts(resolvedPath.getValue(), googleDriveParentPath, googleDriveDirectoryName);
			stripLeadingSlash(googleDriveParentPath);

			if (googleDriveParentPath.length() == 0) {
				googleDriveHelper.deleteList(googleDriveDirectoryName.getValue());
			} else {
				googleDriveService.setFolder(googleDriveParentPath.getValue());
				googleDriveService.deleteItem(googleDriveDirectoryName.getValue());
			}
			break;
		case 6:
			TextBuffer blobContainer = new TextBuffer();
			TextBuffer blobDirectoryName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), blobContainer, blobDirectoryName, true);

			blobService.setContainer(blobContainer.getValue());
			// A folder is removed by deleting the blob with its own name, listing everything under
			// "name/" with no delimiter, then deleting each listed blob; the prefix is cleared
			// right after listing.
			if (blobDirectoryName.length() > 0) {
				blobService.exclusive = true;
				blobService.deleteBlob(blobDirectoryName.getValue(), 0);

				blobDirectoryName.append("/");
				blobService.setPrefix(blobDirectoryName.getValue());
				blobService.setDelimiter("");
				blobService.listBlobs();
				blobService.setPrefix("");
				blobService.exclusive = false;

				for (int i = 0; i < blobService.getBlobs().size(); i++) {
					FieldBundle childItem = (FieldBundle) blobService.getBlobs().get(i);
					blobService.deleteBlob(childItem.getName(), 0);
				}

				break;
			}

			// With no name after the container, the container itself is deleted.
			blobService.deleteContainer();
			break;
		case 7:
			TextBuffer sshParentPath = new TextBuffer();
			TextBuffer sshDirectoryName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), sshParentPath, sshDirectoryName, true);

			sftpService.setBucket(sshParentPath.getValue());
			if (sshDirectoryName.length() > 0) {
				if (!sshDirectoryName.endsWith("/")) {
					sshDirectoryName.append("/");
				}

				sftpService.deleteObject(sshDirectoryName.getValue());
				break;
			}

			// Same bucket removal as provider 0, with the listed items read as TextTableOptions.
			sftpService.listObjects();
			Vector sftpDirectoryItems = sftpService.getObjects();

			for (int i = 0; i < sftpDirectoryItems.size(); i++) {
				TextTableOptions remoteItem = (TextTableOptions) sftpDirectoryItems.get(i);
				sftpService.deleteObject(remoteItem.getKey());
			}

			sftpService.deleteBucket();
			break;
		}
	}

	/**
	 * Renames the item named by remotePath, resolved against currentDir, to newFileName within the
	 * same folder; providers 0, 2 and 6 throw 680.
	 */
	private void renameFile(String newFileName) {
		TextBuffer resolvedPath = new TextBuffer();

		if (remotePath.length() == 0) {
			throw new ApiException(685, "Please specify a remote file for rename.");
		}

		// A new name containing a slash would move the item, so it is refused with 680 before
		// anything is resolved.
		resolvedPath.setValue(newFileName);
		if (resolvedPath.contains("/")) {
			throw new ApiException(680, "Renaming a file to a different path is not supported.");
		}

		resolvedPath.clear();
		// The buffer is reused for the source: remotePath "a.txt" in "/docs" resolves to
		// "/docs/a.txt".
		resolveRemotePath(remotePath.getValue(), currentDir.getValue(), resolvedPath);

		switch (provider) {
		case 0:
			throw new ApiException(680, "RenameFile is not supported for AmazonS3.");
		case 1:
			ftpService.moveFile(resolvedPath.getValue(), newFileName);
			break;
		case 2:
			throw new ApiException(680, "RenameFile is not supported for Dropbox.");
		case 3:
			// Provider 3 clears the client's property list and then calls duplicateFile with the
			// source path and the new name.
			sharePointService.getProperties().clear();
			sharePointService.duplicateFile(resolvedPath.getValue(), newFileName);
			break;
		case 4:
			toDrivePath(resolvedPath);

			oneDriveService.setItemPath(resolvedPath.getValue());
			oneDriveService.setItemName(newFileName);
			oneDriveService.updateItemMetadata();
			break;
		case 5:
			TextBuffer parentDirectory = new TextBuffer();
			TextBuffer fileName = new TextBuffer();
			resolveRemoteParts(resolvedPath.getValue(), parentDirectory, fileName);
			stripLeadingSlash(parentDirectory);

			googleDriveService.setFolder(parentDirectory.getValue());
			googleDriveService.renameItem(fileName.getValue(), newFileName);
			break;
		case 6:
			throw new ApiException(680, "RenameFile is not supported for Blob.");
		case 7:
			TextBuffer sshParentDirectory = new TextBuffer();
			TextBuffer sshFileName = new TextBuffer();
			// Provider 7 needs a bucket segment, or 682 is thrown, and renames the key inside that
			// bucket.
			splitParentPath(resolvedPath.getValue(), sshParentDirectory, sshFileName, true);
			checkRemotePath(sshParentDirectory);

			sftpService.setBucket(sshParentDirectory.getValue());
			sftpService.renameObject(sshFileName.getValue(), newFileName);
			break;
		}
	}

	/**
	 * Deletes the file at the given path, resolved against currentDir; bucket- and container-style
	 * providers split off the first segment as bucket or container and use the rest as key or blob
	 * name.
	 */
	private void removeFile(String filePath) {
		TextBuffer resolvedPath = new TextBuffer();
		resolveRemotePath(filePath, currentDir.getValue(), resolvedPath);

		switch (provider) {
		case 0:
			TextBuffer amazonParentPath = new TextBuffer();
			TextBuffer amazonFileName = new TextBuffer();

			splitParentPath(resolvedPath.getValue(), amazonParentPath, amazonFileName, true);
			// Deleting needs a bucket part, or 682 is thrown.
			checkRemotePath(amazonParentPath);

			amazonS3Service.setBucket(amazonParentPath.getValue());
			amazonS3Service.deleteObject(amazonFileName.getValue());
			break;
		case 1:
			ftpService.removeFile(resolvedPath.getValue());
			break;
		case 2:
			dropboxService.setPath(resolvedPath.getValue());
			dropboxService.delete();
			break;
		case 3:
			sharePointService.deleteFile(resolvedPath.getValue());
			break;
		case 4:
			toDrivePath(resolvedPath);

			oneDriveService.setItemPath(resolvedPath.getValue());
			oneDriveService.deleteItem();
			break;
		case 5:
			TextBuffer googleDriveParentPath = new TextBuffer();
			TextBuffer googleDriveFileName = new TextBuffer();

			resolveRemoteParts(resolvedPath.getValue(), googleDriveParentPath, googleDriveFileName);
			stripLeadingSlash(googleDriveParentPath);

			googleDriveService.setFolder(googleDriveParentPath.getValue());
			googleDriveService.deleteItem(googleDriveFileName.getValue());
			break;
		case 6:
			TextBuffer blobParentPath = new TextBuffer();
			TextBuffer blobFileName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), blobParentPath, blobFileName, true);

			blobService.setContainer(blobParentPath.getValue());
			blobService.deleteBlob(blobFileName.getValue(), 0);
			break;
		case 7:
			TextBuffer sshParentPath = new TextBuffer();
			TextBuffer sshFileName = new TextBuffer();
			splitParentPath(resolvedPath.getValue(), sshParentPath, sshFileName, true);
			checkRemotePath(sshParentPath);

			sftpService.setBucket(sshParentPath.getValue());
			sftpService.deleteObject(sshFileName.getValue());
			break;
		}
	}

	/**
	 * Writes the absolute form of newPath into resolvedPath: an absolute newPath is kept, a
	 * relative one is joined to basePath, which gains a leading slash if missing. ("f.txt",
	 * "/docs") and ("f.txt", "docs") both give "/docs/f.txt", and ("f.txt", "") gives "/f.txt". An
	 * empty newPath gives an empty result.
	 */
	private void resolveRemotePath(String newPath, String basePath, TextBuffer resolvedPath) {
		resolvedPath.setValue(newPath);

		if (resolvedPath.length() > 0) {
			if (resolvedPath.startsWith("/")) {
				return;
			}

			resolvedPath.setValue(basePath);
			if (resolvedPath.length() > 0) {
				if (!resolvedPath.startsWith("/")) {
					resolvedPath.setValue("/");
					resolvedPath.append(basePath);
				}

				resolvedPath.append("/");
				resolvedPath.append(newPath);
			} else {
				resolvedPath.append("/");
				resolvedPath.append(newPath);
			}
		}
	}

	/**
	 * Splits at the last slash and keeps any leading slash on the folder: "/a/b/f.txt" gives
	 * "/a/b" and "f.txt", while "/f.txt" gives an empty folder.
	 */
	private void resolveRemoteParts(String resolvedPath, TextBuffer parentDirectory, TextBuffer fileName) {
		splitParentPath(resolvedPath, parentDirectory, fileName, false);
	}

	/**
	 * An empty bucket or container name throws 682 before any request is made.
	 */
	private void checkRemotePath(TextBuffer remoteDirectory) {
		if (remoteDirectory.length() == 0) {
			throw new ApiException(682, "RemotePath is invalid.");
		}
	}

	/**
	 * Removes one leading slash only, so "//a" keeps one.
	 */
	private void stripLeadingSlash(TextBuffer path) {
		if (path.startsWith("/")) {
			path.removeLeading(1);
		}
	}

	/**
	 * Adds "/drive/root:" unless the path already starts with it; the test runs on a lowercased
	 * copy, so "/Drive/Root:/x" is left alone, and the path keeps its own case either way.
	 * Example: "/docs/a.txt" becomes "/drive/root:/docs/a.txt".
	 */
	private void toDrivePath(TextBuffer target) {
		TextBuffer normalizedTarget = new TextBuffer();
		normalizedTarget.setValue(target.getText());
		normalizedTarget.toLowerCase();
		if (!normalizedTarget.startsWith("/drive/root:")) {
			normalizedTarget.setValue("/drive/root:");
			normalizedTarget.append(target.getText());
			target.setValue(normalizedTarget.getText());
		}
	}

	/**
	 * Guards every queue method and setCurrentDir, so a call made while runAction is still
	 * working, such as from inside a callback, fails with 683 instead of replacing pendingAction.
	 */
	private void ensureIdle() {
		if (pendingAction != ACTION_NONE) {
			throw new ApiException(683, "Busy performing current action");
		}
	}

	/**
	 * Clears segments and adds only non-empty tokens, so the empty pieces from leading, trailing
	 * or doubled delimiters are skipped.
	 */
	private void splitPath(String value, String delimiter, StringRecordList segments) {
		segments.clear();

		String[] tokens = ByteUtils.split(value, delimiter);

		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() > 0) {
				segments.addString(tokens[i]);
			}
		}
	}

	/**
	 * Checks the path with File.exists, which is true for directories as well as files.
	 */
	private boolean localFileExists(TextBuffer2 localFilePath) {
		File localPath = new File(localFilePath.getText());

		if (localPath.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Rewrites a listed timestamp in place into dateFormat; an empty value or an empty dateFormat
	 * leaves it unchanged.
	 */
	private void formatDate(TextBuffer rawDateTimeBuffer) {
		TextBuffer outputDateFormat = new TextBuffer();

		outputDateFormat.setValue(dateFormat.getValue());
		if (rawDateTimeBuffer.length() > 0 && outputDateFormat.length() > 0) {
			// For provider 1 the colon in a numeric zone offset is removed first, so "+02:00"
			// becomes "+0200".
			if (provider == 1) {
				rawDateTimeBuffer.setValue(rawDateTimeBuffer.getValue().replaceAll("([\\+\\-]\\d\\d):(\\d\\d)", "$1$2"));
			}

			DateParser parser = new DateParser(DateParser.parseAny(rawDateTimeBuffer.getValue(), DATE_FORMATS, true));

			// Providers other than 1 and 5 have the parsed time shifted by the parser's offset in
			// hours before formatting.
			if (provider != 1 && provider != 5) {
				parser.addHours(parser.getOffset());
			}

			rawDateTimeBuffer.setValue(parser.format3(dateFormat.getValue()));
		}
	}

	/**
	 * Delegates to WildcardMatcher; its caller passes ignoreFileMaskCasing as the ignoreCase flag.
	 */
	private boolean matchesMask(TextBuffer name, TextBuffer filterMask, boolean ignoreCase) {
		if (WildcardMatcher.matchesIgnoreCase(name.getValue(), filterMask.getValue(), ignoreCase)) {
			return true;
		}

		return false;
	}

	/**
	 * With clearDirectoryWhenEmpty true, drops one leading slash and splits at the first slash;
	 * with false, splits at the last slash. True on "/bkt/a/f.txt" gives "bkt" and "a/f.txt";
	 * false gives "/bkt/a" and "f.txt". itemName is written only when text follows the separator
	 * or, for false, when there is no separator, so otherwise it keeps whatever the caller's
	 * buffer held.
	 */
	public static void splitParentPath(String value, TextBuffer directoryPath, TextBuffer itemName, boolean clearDirectoryWhenEmpty) {
		int separatorIndex;

		directoryPath.setValue(value);
		if (clearDirectoryWhenEmpty) {
			if (directoryPath.startsWith("/")) {
				directoryPath.removeLeading(1);
			}
		}

		if (clearDirectoryWhenEmpty) {
			separatorIndex = directoryPath.indexOf("/");
		} else {
			separatorIndex = directoryPath.lastIndexOf("/");
		}

		if (separatorIndex > -1) {
			// A trailing separator leaves the name untouched: true on "bkt/" gives "bkt" and no
			// name.
			if (separatorIndex < directoryPath.length() - 1) {
				itemName.setValue(directoryPath.substringFrom(separatorIndex + 1));
			}

			directoryPath.keepRange(0, separatorIndex);
		} else if (!clearDirectoryWhenEmpty) {
			itemName.setValue(directoryPath.getText());
			directoryPath.setValue("");
		}
	}

	/**
	 * Callback from a provider for each listed item. Entries are kept only while
	 * ACTION_LIST_DIRECTORY is running; anything arriving at another time is dropped.
	 */
	public void queueTransfer(String fileName, boolean isDirectory, long lastModified, String creationTime, String fileUrl) {
		RemoteFileEntry transferEntry;
		TextBuffer fileNameBuffer = new TextBuffer();

		// A null fileName leaves the name buffer empty for mask matching, while the stored entry
		// still receives the null.
		if (fileName != null) {
			fileNameBuffer.setValue(fileName);
		}

		// Callbacks that arrive outside a listing, such as during an upload, are ignored.
		if (pendingAction != ACTION_LIST_DIRECTORY) {
			return;
		}

		// An empty remotePath keeps every item; otherwise only names that matchesMask accepts
		// against remotePath are kept.
		if (remotePath.length() == 0 || matchesMask(fileNameBuffer, remotePath, ignoreFileMaskCasing)) {
			TextBuffer timestampBuffer = new TextBuffer();
			timestampBuffer.setValue(creationTime);
			// The creation time is reformatted before the entry is stored and the listener is
			// told, so both see the same dateFormat text.
			formatDate(timestampBuffer);
			creationTime = timestampBuffer.getValue();

			transferEntry = new RemoteFileEntry(fileName, creationTime, isDirectory, lastModified, fileUrl);
			transferEvents.addElement(transferEntry);

			notifyFileEvent(fileName, isDirectory, lastModified, creationTime);
		}
	}

	/**
	 * Each send method forwards straight to its notify counterpart, which passes the event on to
	 * listener.
	 */
	public void sendProgress(int percentDone) {
		notifyProgress(percentDone);
	}

	public void sendStatus(int statusCode) {
		notifyStatus(statusCode);
	}

	public void sendData(int direction, long bytesTransferred, int percentDone, byte[] buffer) {
		notifyData(direction, bytesTransferred, percentDone, buffer);
	}

	public void sendMessage(int severity, String message) {
		notifyMessage(severity, message);
	}

	public void sendText(String text) {
		notifyText(text);
	}

	public void sendFile(byte[] data, String dataFileName, String destinationFolder, String contentType, boolean[] cancel) {
		notifyFile(data, dataFileName, destinationFolder, contentType, cancel);
	}

	/**
	 * Every notify method does nothing when the constructor was given no ClientApi listener.
	 */
	public void notifyProgress(int percentDone) {
		if (listener != null) {
			listener.notifyProgress(percentDone);
		}
	}

	public void notifyStatus(int statusCode) {
		if (listener != null) {
			listener.notifyStatus(statusCode);
		}
	}

	public void notifyData(int direction, long bytesTransferred, int percentDone, byte[] buffer) {
		if (listener != null) {
			listener.notifyData(direction, bytesTransferred, percentDone, buffer);
		}
	}

	public void notifyFileEvent(String itemPath, boolean isFolder, long fileSize, String lastModified) {
		if (listener != null) {
			listener.notifyFileEvent(itemPath, isFolder, fileSize, lastModified);
		}
	}

	public void notifyText(String text) {
		if (listener != null) {
			listener.notifyText(text);
		}
	}

	public void notifyFile(byte[] data, String dataFileName, String destinationFolder, String contentType, boolean[] cancel) {
		if (listener != null) {
			listener.notifyFile(data, dataFileName, destinationFolder, contentType, cancel);
		}
	}

	@Override
	public void notifyMessage(int value, String text) {
		if (listener != null) {
			listener.notifyMessage(value, text);
		}
	}

	/**
	 * Session-level keys come first: a bare entry reads the value, any other sets it and returns
	 * "". Other keys go to the current provider's client, created here if needed so configuration
	 * can be applied before the first action; if no provider branch matches, ComponentBase handles
	 * the key.
	 */
	@Override
	protected String getOrSetProperty(ConfigEntry entry) throws ApiException {
		if (entry.matchesKey("SharePointAuthScheme")) {
			if (entry.isBare()) {
				return listDepth + "";
			}

			// The stored value reaches provider 5 through prepareProvider, which may replace it
			// while autoAuthScheme is on.
			listDepth = entry.getInt();
			return "";
		}

		if (entry.matchesKey("EncryptionKey")) {
			if (entry.isBare()) {
				return getEncryptionKey();
			}

			setEncryptionKey(entry.getValue());
			return "";
		}

		if (entry.matchesKey("EncryptionIV")) {
			if (entry.isBare()) {
				return getEncryptionIV();
			}

			setEncryptionIV(entry.getValue());
			return "";
		}

		if (entry.matchesKey("DateFormat")) {
			if (entry.isBare()) {
				return dateFormat.getValue();
			}

			dateFormat.setValue(entry.getValue());
			return "";
		}

		if (entry.matchesKey("IgnoreFileMaskCasing")) {
			if (entry.isBare()) {
				return ignoreFileMaskCasing + "";
			}

			ignoreFileMaskCasing = entry.getBoolean();
			return "";
		}

		if (entry.matchesKey("AllowTransferEventOnly")) {
			if (entry.isBare()) {
				return allowTransferEventOnly + "";
			}

			allowTransferEventOnly = entry.getBoolean();
			// For provider 5 the new value is also passed on to the client below after being
			// stored here; for other providers handling stops here.
			if (provider != 5) {
				return "";
			}
		} else if (entry.matchesKey("NormalizedFileName") && entry.isBare()) {
			if (provider != 3) {
				throw new ApiException(680, "The NormalizedFileName config is only available for the Google Drive provider.");
			}

			int index = entry.getIndex();
			if (index >= 0 && index < transferEvents.size()) {
				return ((RemoteFileEntry) transferEvents.get(index)).getNormalizedFileName();
			}

			return super.getOrSetProperty(entry);
		}

		switch (provider) {
		case 0: {
			// For providers 0 and 7 a new adapter is made on each call and bound to the client,
			// even when the client already exists.
			S3Adapter adapter = new S3Adapter(this);
			if (amazonS3Service == null) {
				amazonS3Service = new S3ClientBase(adapter, lock);
			}

			adapter.setSession(amazonS3Service);
			return amazonS3Service.getOrSetProperty(entry);
		}
		case 1: {
			if (ftpService == null) {
				CallbackForwarder forwarder = new CallbackForwarder(this);
				ftpService = new ArchiveFileSystem(forwarder, lock);
				forwarder.setOptions(ftpService);
			}

			return ftpService.getOrSetProperty(entry);
		}
		case 2: {
			if (dropboxService == null) {
				dropboxService = new DropboxApiClient(new ForwardingListener(this), lock);
			}

			return dropboxService.getOrSetProperty(entry);
		}
		case 3: {
			if (sharePointService == null) {
				EventForwarder forwarder = new EventForwarder(this);
				sharePointService = new DriveFileSystem(forwarder, lock, this);
				forwarder.setHandler(sharePointService);
			}

			return sharePointService.getOrSetProperty(entry);
		}
		case 4: {
			if (oneDriveService == null) {
				oneDriveService = new OneDriveClient(new DelegatingCallback(this), lock);
			}

			return oneDriveService.getOrSetProperty(entry);
		}
		case 5: {
			if (googleDriveService == null) {
				googleDriveService = new GoogleDriveClient(new ForwardingListener2(this), lock);
				googleDriveService.autoAuthScheme = true;
			}

			return googleDriveService.getOrSetProperty(entry);
		}
		case 6: {
			if (blobService == null) {
				ProtocolListener protocol = new ProtocolListener(this);
				blobService = new BlobStorageClient(protocol, lock);
				protocol.setSession(blobService);
			}

			return blobService.getOrSetProperty(entry);
		}
		case 7: {
			S3Adapter adapter = new S3Adapter(this);
			if (sftpService == null) {
				sftpService = new S3Client(adapter, lock);
			}
			adapter.setSession(sftpService);
			return sftpService.getOrSetProperty(entry);
		}
		}

		// Reached for provider values outside 0 to 7.
		return super.getOrSetProperty(entry);
	}

	/**
	 * Values for pendingAction: ACTION_NONE means idle, and each other value selects the method
	 * runAction dispatches to.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_MAKE_DIRECTORY = 1;
	private static final int ACTION_REMOVE_DIRECTORY = 2;
	private static final int ACTION_UPLOAD = 3;
	private static final int ACTION_DOWNLOAD = 4;
	private static final int ACTION_RENAME_FILE = 5;
	private static final int ACTION_REMOVE = 6;
	private static final int ACTION_LIST_DIRECTORY = 7;
}
