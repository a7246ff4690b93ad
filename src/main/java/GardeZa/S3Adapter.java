/*
 * Forwards listing and transfer callbacks to a CloudTransferSession and does nothing when that
 * target is null; several callbacks are ignored outright. File and entry callbacks read the path
 * of a session that setSession must supply first, skip the listing's own path, strip a trailing
 * folder slash, cut the session path prefix, then queue a transfer.
 */
package GardeZa;

class S3Adapter
    implements ScalarMarker {

  private CloudTransferSession target;
  private S3ClientBase session;

  public S3Adapter(CloudTransferSession transfer) {
    target = transfer;
  }

  public void setSession(S3ClientBase session) {
    this.session = session;
  }

  public void onInfo(int code, String message) {}

  public void onNotice(int code, String message) {}

  public void onAttribute(String key, String value) {}

  public void onData(int column, long row, int size, byte[] data) {
    if (target != null) {
      target.sendData(column, row, size, data);
    }
  }

  public void onStreamEnd(int column) {
    if (target != null) {
      target.sendProgress(column);
    }
  }

  public void onStreamClose(int column) {
    if (target != null) {
      target.sendStatus(column);
    }
  }

  public void onRecord(String table, int row, String name) {}

  public void onFile(String dir, String name, long size, String attr, String created, String updated,
                     String accessed, String ntfsSecurityId) {
    if (target != null) {
      TextBuffer textBuffer = new TextBuffer();
      textBuffer.setText(session.getPath());
      // When the buffer holding the session path matches dir, nothing is queued.
      if (textBuffer.matches(dir)) {
        return;
      }

      // a trailing slash marks a folder
      boolean isFolder = dir.endsWith("/");
      if (isFolder) {
        dir = dir.substring(0, dir.length() - 1);
      }
      // Worked example: session path "docs/" and dir "docs/a/" give isFolder true, then "docs/a",
      // then "a" once the prefix is cut.
      if (textBuffer.length() > 0) {
        if (dir.startsWith(textBuffer.getText())) {
          dir = dir.substring(textBuffer.length());
        }
      }
      // Files pass their size and name; the last argument is always empty.
      target.queueTransfer(dir, isFolder, size, name, "");
    }
  }

  public void onDirectory(String dir, String name, String attr, String created,
                          String accessed) {
    if (target != null) {
      // Directories are queued as folders of size 0 with no path trimming.
      target.queueTransfer(dir, true, 0L, name, "");
    }
  }

  public void onEntry(String dir, String name) {
    if (target != null) {
      TextBuffer textBuffer = new TextBuffer();
      textBuffer.setText(session.getPath());
      if (textBuffer.matches(dir)) {
        return;
      }

      boolean isFolder = dir.endsWith("/");
      if (isFolder) {
        dir = dir.substring(0, dir.length() - 1);
      }
      if (textBuffer.length() > 0) {
        if (dir.startsWith(textBuffer.getText())) {
          dir = dir.substring(textBuffer.length());
        }
      }
      target.queueTransfer(dir, isFolder, 0L, "", "");
    }
  }

  public void onHeader(int kind, String table, String name, int status, String type, String alias,
                       String format) {}

  public void onMessage(String message) {
    if (target != null) {
      target.sendText(message);
    }
  }

  public void onBlock(byte[] data, String transformType, String signature, String algorithmType,
      boolean[] resultFlags) {
    if (target != null) {
      target.sendFile(data, transformType, signature, algorithmType, resultFlags);
    }
  }
}
