/*
 * Holds one row of state in six scalar fields and fifteen text fields, each text field kept in its
 * own TextBuffer. reset, run by the constructor, returns every field to false, zero or a cleared
 * buffer. clone and copyFrom copy a row field by field through the public accessors, so a clone
 * owns separate buffers. The Drive accessors at the end are aliases that read and write the same
 * storage under JSON field names, so a value set through either name is visible through the other.
 */
package GardeZa;

public class CacheState implements Cloneable {
  private boolean enabled;
  /**
   * Setters write into these buffers with set rather than replacing the objects. Two instances
   * therefore share text only if they share buffer objects, which is why clone replaces them.
   */
  private TextBuffer schemaName = new TextBuffer();
  private TextBuffer tableName = new TextBuffer();
  private TextBuffer columnName = new TextBuffer();
  private TextBuffer sourceName = new TextBuffer();
  private TextBuffer targetName = new TextBuffer();
  private TextBuffer keyName = new TextBuffer();
  private TextBuffer indexName = new TextBuffer();
  private TextBuffer pathName = new TextBuffer();
  private TextBuffer urlName = new TextBuffer();
  private TextBuffer commentText = new TextBuffer();
  private TextBuffer filterText = new TextBuffer();
  private TextBuffer prefixText = new TextBuffer();
  private TextBuffer suffixText = new TextBuffer();
  /**
   * Besides a time value, this long backs the Drive size alias, so a size of 0 looks the same as
   * the reset state.
   */
  private long timestamp;
  private boolean closed;
  private TextBuffer charsetText = new TextBuffer();
  private boolean dirty;
  private int count;
  private boolean locked;
  private TextBuffer labelText = new TextBuffer();

  /**
   * Defaults live only in reset, so a new instance and a reset one hold the same values.
   */
  public CacheState() {
    this.reset();
  }

  /**
   * Each buffer is cleared in place rather than reallocated. A field added later needs a line
   * here, in clone and in copyFrom, or it survives a reset and is not copied.
   */
  public void reset() {
    this.enabled = false;
    this.timestamp = 0L;
    this.closed = false;
    this.dirty = false;
    this.count = 0;
    this.locked = false;

    this.schemaName.clear();
    this.tableName.clear();
    this.columnName.clear();
    this.sourceName.clear();
    this.targetName.clear();
    this.keyName.clear();
    this.indexName.clear();
    this.pathName.clear();
    this.urlName.clear();
    this.commentText.clear();
    this.filterText.clear();
    this.prefixText.clear();
    this.suffixText.clear();
    this.charsetText.clear();
    this.labelText.clear();
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Text getters return whatever TextBuffer.get yields for the stored text; the Drive aliases
   * below call these same methods.
   */
  public String getSchemaName() {
    return schemaName.get();
  }

  public void setSchemaName(String schemaName) {
    this.schemaName.set(schemaName);
  }

  public String getTableName() {
    return tableName.get();
  }

  public void setTableName(String tableName) {
    this.tableName.set(tableName);
  }

  public String getColumnName() {
    return columnName.get();
  }

  public void setColumnName(String columnName) {
    this.columnName.set(columnName);
  }

  public String getSourceName() {
    return sourceName.get();
  }

  public void setSourceName(String sourceName) {
    this.sourceName.set(sourceName);
  }

  public String getTargetName() {
    return targetName.get();
  }

  public void setTargetName(String targetName) {
    this.targetName.set(targetName);
  }

  public String getKeyName() {
    return keyName.get();
  }

  public void setKeyName(String keyName) {
    this.keyName.set(keyName);
  }

  public String getIndexName() {
    return indexName.get();
  }

  public void setIndexName(String indexName) {
    this.indexName.set(indexName);
  }

  public String getPathName() {
    return pathName.get();
  }

  public void setPathName(String pathName) {
    this.pathName.set(pathName);
  }

  public String getUrlName() {
    return urlName.get();
  }

  public void setUrlName(String urlName) {
    this.urlName.set(urlName);
  }

  public String getCommentText() {
    return commentText.get();
  }

  public void setCommentText(String commentText) {
    this.commentText.set(commentText);
  }

  public String getFilterText() {
    return filterText.get();
  }

  public void setFilterText(String filterText) {
    this.filterText.set(filterText);
  }

  public String getPrefixText() {
    return prefixText.get();
  }

  public void setPrefixText(String prefixText) {
    this.prefixText.set(prefixText);
  }

  public String getSuffixText() {
    return suffixText.get();
  }

  public void setSuffixText(String suffixText) {
    this.suffixText.set(suffixText);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public boolean isClosed() {
    return closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  public String getCharsetText() {
    return charsetText.get();
  }

  public void setCharsetText(String charsetText) {
    this.charsetText.set(charsetText);
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public String getLabelText() {
    return labelText.get();
  }

  public void setLabelText(String labelText) {
    this.labelText.set(labelText);
  }

  /**
   * Object.clone copies field references. Without the fresh buffers below, the copy and this row
   * would write into the same TextBuffer objects, and a setter on one would change the other.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    CacheState copy = (CacheState) super.clone();
    copy.schemaName = new TextBuffer();
    copy.tableName = new TextBuffer();
    copy.columnName = new TextBuffer();
    copy.sourceName = new TextBuffer();
    copy.targetName = new TextBuffer();
    copy.keyName = new TextBuffer();
    copy.indexName = new TextBuffer();
    copy.pathName = new TextBuffer();
    copy.urlName = new TextBuffer();
    copy.commentText = new TextBuffer();
    copy.filterText = new TextBuffer();
    copy.prefixText = new TextBuffer();
    copy.suffixText = new TextBuffer();
    copy.charsetText = new TextBuffer();
    copy.labelText = new TextBuffer();
    // With new empty buffers in place, copyFrom fills them from this row's getters, giving the
    // copy the same text in separate storage.
    copy.copyFrom(this);
    return copy;
  }

  /**
   * Copies every scalar and text field from row through its getters and this row's setters,
   * keeping this row's own buffer objects. The order has no effect because no setter reads another
   * field.
   */
  public void copyFrom(CacheState row) {
    this.setEnabled(row.getEnabled());

    this.setSchemaName(row.getSchemaName());
    this.setTableName(row.getTableName());
    this.setColumnName(row.getColumnName());
    this.setTargetName(row.getTargetName());
    this.setSourceName(row.getSourceName());
    this.setKeyName(row.getKeyName());
    this.setIndexName(row.getIndexName());
    this.setPathName(row.getPathName());
    this.setUrlName(row.getUrlName());

    this.setCommentText(row.getCommentText());
    this.setFilterText(row.getFilterText());
    this.setPrefixText(row.getPrefixText());
    this.setSuffixText(row.getSuffixText());

    this.setTimestamp(row.getTimestamp());
    this.setClosed(row.isClosed());

    this.setCharsetText(row.getCharsetText());
    this.setDirty(row.isDirty());
    this.setCount(row.getCount());
    this.setLocked(row.isLocked());

    this.setLabelText(row.getLabelText());
  }

  // ------------------------------------------------------------------ a Drive resource's fields

  // The drive client keeps one listed file or folder per row, under the names of its JSON fields.

  public boolean isViewersCanCopyContent() { return getEnabled(); }
  /**
   * The JSON-named accessors below are pure delegations, each reading or writing one generic
   * field. For example, setId stores the id in targetName, where getTargetName and getId both
   * return it.
   */
  public void setViewersCanCopyContent(boolean value) { setEnabled(value); }

  public String getCreatedTime() { return getSchemaName(); }
  public void setCreatedTime(String value) { setSchemaName(value); }

  public String getDescription() { return getTableName(); }
  public void setDescription(String value) { setTableName(value); }

  public String getFileExtension() { return getColumnName(); }
  public void setFileExtension(String value) { setColumnName(value); }

  public String getIconLink() { return getSourceName(); }
  public void setIconLink(String value) { setSourceName(value); }

  public String getId() { return getTargetName(); }
  public void setId(String value) { setTargetName(value); }

  /**
   * No md5Checksum getter is defined; the value is read back with getKeyName.
   */
  public void setMd5Checksum(String value) { setKeyName(value); }

  public String getMimeType() { return getIndexName(); }
  public void setMimeType(String value) { setIndexName(value); }

  public String getModifiedTime() { return getPathName(); }
  public void setModifiedTime(String value) { setPathName(value); }

  public String getName() { return getUrlName(); }
  public void setName(String value) { setUrlName(value); }

  /**
   * Likewise, originalFilename, ownerName and ownerEmail are write-only aliases, read back with
   * getCommentText, getFilterText and getPrefixText.
   */
  public void setOriginalFilename(String value) { setCommentText(value); }

  public void setOwnerName(String value) { setFilterText(value); }

  public void setOwnerEmail(String value) { setPrefixText(value); }

  /**
   * Parents is held as a single string in suffixText.
   */
  public String getParents() { return getSuffixText(); }
  public void setParents(String value) { setSuffixText(value); }

  public long getSize() { return getTimestamp(); }
  public void setSize(long value) { setTimestamp(value); }

  public boolean isStarred() { return isClosed(); }
  public void setStarred(boolean value) { setClosed(value); }

  public String getTeamDriveId() { return getCharsetText(); }
  public void setTeamDriveId(String value) { setCharsetText(value); }

  public boolean isTrashed() { return isDirty(); }
  public void setTrashed(boolean value) { setDirty(value); }

  /**
   * The resource type is an int code stored in count; reset sets it to 0.
   */
  public int getResourceType() { return getCount(); }
  public void setResourceType(int value) { setCount(value); }

  /**
   * viewedByMe and webViewLink are written here and read with isLocked and getLabelText.
   */
  public void setViewedByMe(boolean value) { setLocked(value); }

  public void setWebViewLink(String value) { setLabelText(value); }
}
