package GardeZa;

import java.util.ArrayList;

/**
 * Gives the columns of a stream new labels: made unique within the maximum column name size,
 * without vowels unless they are included, and filtered through the identifier pattern when one
 * is set. Only the label changes; every other attribute is copied from the source column.
 */
class ColumnNameFilter implements ValueStreamListener {
  private int maxLength;
  private boolean includeVowels;
  private String identifierPattern;

  public ColumnNameFilter() {
    this.maxLength = 0;
    this.includeVowels = true;
    this.identifierPattern = null;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setIncludeVowels(boolean includeVowels) {
    this.includeVowels = includeVowels;
  }

  public void setIdentifierPattern(String identifierPattern) {
    this.identifierPattern = identifierPattern;
  }

  @Override
  public void onBegin(StreamMetadata metadata) throws Exception {
    boolean renameColumns = this.maxLength > 0 || !this.includeVowels;
    boolean filterNames = !StringUtil.isEmpty(this.identifierPattern);
    // When neither renaming nor filtering applies, the same array is shared, not copied.
    if (!renameColumns && !filterNames) {
      metadata.outputColumns = metadata.columns;
      return;
    }

    int count = metadata.columns.length;
    Column[] mapped = new Column[count];
    ArrayList<String> usedNames = new ArrayList<String>();
    CharClassFilter pattern = null;

    for (int i = 0; i < count; i++) {
      Column column = metadata.columns[i];
      // The label falls back to the column name when it is null.
      String label = column.getLabel() == null ? column.getColumnName() : column.getLabel();
      if (renameColumns) {
        // A size of zero or less sets no length limit.
        label = CacheColumnNameMapper.uniqueName(usedNames, label, this.maxLength > 0 ? this.maxLength : -1, this.includeVowels);
        usedNames.add(label);
      }
      if (filterNames) {
        if (pattern == null)
          pattern = new CharClassFilter(this.identifierPattern);
        // Filtering runs after the names are made unique, so two filtered labels can still end up equal.
        label = pattern.filter(label);
      }
      mapped[i] = new Column(column.getOrdinal(), column.getTableName(), column.getTableAlias(), column.getColumnName(), label, column);
    }
    metadata.outputColumns = mapped;
  }

  @Override
  public void onEnd(StreamMetadata metadata) throws Exception {
    // Nothing is held between the columns and the end of the stream.
  }
}
