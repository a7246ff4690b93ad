/*
 * Relays callbacks to a CloudTransferSession, doing nothing when no target was given. Status,
 * count and binary callbacks are dropped while the DriveFileSystem is updating. Record callbacks
 * are dropped while it is resolving; otherwise they become queued transfers whose path the file
 * system builds. Many of the other callbacks are empty. setHandler must be called before any
 * callback that reads the file system, because those callbacks use it without a null check.
 */
package GardeZa;

class EventForwarder implements CallbackHandler2 {

  private CloudTransferSession target = null;
  private DriveFileSystem session;

  public EventForwarder(final CloudTransferSession target) {
    this.target = target;
  }

  /**
   * The file system set here is read by onStatus, onCount, onBinary and onRecord.
   */
  public void setHandler(final DriveFileSystem session) {
    this.session = session;
  }

  public void setAlias(final String value) {
    if (target != null) {
      target.sendText(value);
    }
  }

  public void readBlock(final byte[] block, final String dataType, final String fileName, final String localFile, final boolean[] returnVal) {
    if (target != null) {
      target.sendFile(block, dataType, fileName, localFile, returnVal);
    }
  }

  public void onBooleanArray(final int argument, final int flags, final boolean[] returnVal) {
  }

  public void onEntryText(final int argument, final String name) {
  }

  public void onEntryName(final int argument, final String name) {
  }

  public void onStatus(final int count) {
    if (target != null && !this.session.updating) {
      target.sendStatus(count);
    }
  }

  public void onEntryValue(final int argument, final String name) {
    if (target != null) {
      target.sendMessage(argument, name);
    }
  }

  public void onPair(final String key, final String str) {
  }

  public void onSextet(final String key, final String expireTime, final String shareUserName, final String objectType, final String objectValue, final boolean returnVal) {
  }

  public void onCount(final int count) {
    if (target != null && !this.session.updating) {
      target.notifyProgress(count);
    }
  }

  public void onTriple(final String key, final int topRowOnly, final String str) {
  }

  public void onBinary(final int errorCode, final long contentID, final int fileTypeFlags, final byte[] fileInfo) {
    if (target != null && !this.session.updating) {
      target.sendData(errorCode, contentID, fileTypeFlags, fileInfo);
    }
  }

  public void onRecord(final String childName, final String changeTime, final String docTypeCode, final int byteSize, final String completionDate, final String lockKey, final long revision) {
    if (target != null && !session.resolving) {
      // A byteSize of exactly 1 marks the record as a folder; any other size is treated as a file.
      final boolean isFolder = byteSize == 1;
      final AbstractSequence path = new AbstractSequence();
      // The file system fills the path object, and its text is handed to queueTransfer.
      session.fillPath(path);
      target.queueTransfer(changeTime, isFolder, revision, lockKey, path.toText());
    }
  }

  public void onNamed(final String objectType) {
  }

  public void onStrings(final String key, final String expireTime, final String shareUserName) {
  }

  public void onFlagged(final String key, final boolean deadline, final String shareUserName) {
  }

  public void onComplex(final String key, final int deadline, final int protocolVersion, final String shareUserName, final String objectValue, final boolean enabled) {
  }

}
