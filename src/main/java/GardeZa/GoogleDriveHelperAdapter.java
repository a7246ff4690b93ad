/*
 * Forwards result callbacks to a CloudTransferSession and does nothing when that session is null.
 * setAlias and readBlock forward to notifyText and notifyFile, and setService calls setHelper.
 */
package GardeZa;

class GoogleDriveHelperAdapter implements ResultHandler2 {
    private CloudTransferSession client;
    private GoogleDriveHelper helper;
    
    public GoogleDriveHelperAdapter(CloudTransferSession client) {
        this.client = client;
    }
    
    public void setHelper(GoogleDriveHelper parent) {
        helper = parent;
    }

    public void setService(GoogleDriveHelper parent) { setHelper(parent); }
    
	public void notifyText(String message) {
        if (client != null) {
            client.sendText(message);
        }
	}

	public void notifyFile(byte[] data, String fileName, String contentType, String contentId, boolean[] newFiles) {
        if (client != null) {
            client.sendFile(data, fileName, contentType, contentId, newFiles);
        }
	}

	public void setAlias(String message) { notifyText(message); }

	public void readBlock(byte[] data, String fileName, String contentType, String contentId, boolean[] newFiles) { notifyFile(data, fileName, contentType, contentId, newFiles); }

	/**
	 * Only libName is passed on, and the transfer targets the helper's LibraryName setting. With a
	 * non-null client, setHelper must have been called first or this throws NullPointerException.
	 */
	public void reportSession(String accountId, String fileId, String clientId, String libName, int serverFileId) {
        if (client != null) {
            String datapath = helper.getSetting("LibraryName");
            client.queueTransfer(datapath, true, 0L, libName, "");
        }
	}

	public void reportError(int code, String message) {
        if (client != null) {
            client.sendMessage(code, message);
        }
	}
}
