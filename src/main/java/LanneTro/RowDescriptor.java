/*
 * A contract for a named node in a tree of row sources, linked through getParent and getChildren.
 * A node exposes its tables, its columns by index, capability flags, an alias and a qualifier. It
 * also has an offset and limit that callers can read and change. Implementations can be opened
 * against a DataSourceSession and evaluate a value and a key value within a Context2 scope.
 */
package LanneTro;

import java.util.List;

public abstract interface RowDescriptor extends CacheSink {

  public abstract String getName();

  public abstract RowDescriptor getParent();

  public abstract void bindTables(StatusSource first, StatusSource second) throws Exception;

  public abstract List<StatusSource> getTables();

  public abstract boolean isReadOnly();

  public abstract boolean isUpdatable();

  public abstract boolean isInsertable();

  public abstract boolean isDeletable();

  public abstract boolean isDistinct();

  public abstract boolean isGrouped();

  public abstract boolean isOrdered();

  public abstract String getAlias();

  public abstract String getQualifier();

  public abstract int getOffset();

  public abstract void setOffset(int value);

  public abstract int getLimit();

  public abstract void setLimit(int value);

  public abstract Column getColumn(int index);

  public abstract void open(DataSourceSession session) throws Exception;

  public abstract Value evaluate(Context2 scope) throws Exception;

  public abstract Value evaluateKey(Context2 scope) throws Exception;

  public abstract RowDescriptor[] getChildren();

  public abstract boolean contains(RowDescriptor other) throws Exception;
}
