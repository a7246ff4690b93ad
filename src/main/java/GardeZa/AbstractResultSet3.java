/*
 * Base for query result cursors. The constructor reads the connection's formatters, config and
 * "ignoretypeerrors" property, then turns each field of the statement's field list into a Column
 * whose position equals its list index. Reads go getValue to getObject to getTypedObject, or
 * getValueAt to getObjectWithScale, and both end in readValue with a SQL type and a scale.
 * Subclasses supply cursor movement, row count, listener and duplicate, and fill a duplicate
 * through copyTo.
 */
package GardeZa;

import java.sql.Types;

/**
 * <code>AbstractResultSet3</code> is the abstract base of result sets
 * created for a statement. It builds the column list from the
 * statement's fields and reads column values by index.
 *
 * @see Column
 * @see Command
 * @see Statement2
 */

public abstract class AbstractResultSet3
    implements ResultCursor
{
    /**
     * Connection settings; when null, the default converter is used and no type errors are
     * ignored.
     */
    protected AbstractCsvConnection options;

    protected AbstractDataStatement resultInfo;

    protected AbstractFieldNode statement;

    protected Column[] columns;
    protected ConfigSource2 sqlWarnings;

    /**
     * Taken from the connection's primary and secondary formatters, or the shared default
     * converter without options; copyTo gives a duplicate its own clone of each.
     */
    protected DataTypeConverter
        scrollMode, lockMode;

    /**
     * Null means no type errors are ignored, an empty array means all are, otherwise it holds the
     * SQL type codes listed in the property.
     */
    protected int[] ignoredTypes;

    protected AbstractResultSet3(AbstractFieldNode statement,
            AbstractCsvConnection options, AbstractDataStatement resultInfo)
        throws Exception
    {
        this.statement  = statement;

        this.options    = options;
        this.resultInfo = resultInfo;
        this.ignoredTypes = null;

        if (this.options != null)
        {
            scrollMode = this.options.getPrimaryFormatter();
            lockMode = this.options.getSecondaryFormatter();

            String propertyText =
                this.options.getProperty("ignoretypeerrors");

            // An empty or missing property leaves ignoredTypes null. For "DATE,INTEGER" the array
            // gets two codes from NameNormalizer.toSqlType; for "DATE,*" the loop stops at the
            // star and the array becomes empty.
            if (!StringUtil.isEmpty(propertyText))
            {
                String[] typeList =
                    StringUtil.split(propertyText, ',');

                this.ignoredTypes = new int[typeList.length];
                for (int k = 0; k < typeList.length; k++)
                {
                    String t = typeList[k];
                    if (t.equals("*"))
                    {
                        // "*" ignores type errors for every type
                        this.ignoredTypes = new int[0];
                        break;
                    }
                    else
                    {
                        this.ignoredTypes[k] = NameNormalizer.toSqlType(t);
                    }
                }
            }

            sqlWarnings = this.options.getConfig();
        }
        else
        {
            scrollMode = DataTypeConverter.defaultInstance;
            lockMode = DataTypeConverter.defaultInstance;
        }

        // Without a statement the result has zero columns.
        CloneableList entityList = (this.statement == null)?
            new CloneableList(): statement.getFieldList();

        columns = new Column[entityList.size()];
        for (int k = 0; k < entityList.size(); k++)
        {
            NamedEntity oe = (NamedEntity)entityList.get(k);
            Column ci = oe.getBinding().getColumn();
            TableRef tr = oe.getParent();

            String name = ci.getName();
            String owner = (tr == null)? null: tr.getAlias();

            columns[k] = new Column(k,
                NameNormalizer.qualify(name, owner,
                    ci.getSchema(), ci.getCatalog()), name,
                    owner, ci);
        }
    }

    /**
     * Leaves every field null so it can be filled later, for example through copyTo.
     */
    protected AbstractResultSet3()
    {
    }

    @Override
    public Column[] getRows()
        throws Exception
    {
        return columns;
    }

    @Override
    public abstract boolean hasNext()
        throws Exception;

    @Override
    public abstract boolean isOpen()
        throws Exception;

    @Override
    public abstract boolean moveTo(int pos)
            throws Exception;

    @Override
    public void close()
        throws Exception
    {
        // Only the statement reference is dropped; columns and options stay, and getStatement
        // returns null afterwards.
        this.statement = null;
    }

    public abstract int getRowCount2()
        throws Exception;

    /**
     * Any failure from getObject, including one from readValue, is rethrown as an ApiException2
     * tagged "QueryResultSet" with the cause's message.
     */
    public Object getValue(int index)
        throws Exception
    {
        try
        {
            return getObject(index);
        }
        catch (Exception e)
        {
            throw new ApiException2("QueryResultSet",
                ErrorUtil.getMessage(e));
        }
    }

    @Override
    public Object getValueAt(int index, int type)
            throws Exception
    {
        return getObjectWithScale(index, type);
    }

    @Override
    public Object getObject(int index) throws Exception
    {
        return getTypedObject(index);
    }

    /**
     * The caller chooses the type; the column's scale is looked up only for NUMERIC, DECIMAL,
     * FLOAT and DOUBLE, so index must be below the column count for those. A negative index or
     * missing columns keeps scale 0.
     */
    public Object getObjectWithScale(int index, int sqlType)
            throws Exception
    {
        int scale = 0;
        if (index > -1 && columns != null)
        {
            switch (sqlType)
            {
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                {
                    Column column = columns[index];
                    scale = column.getScale();
                    break;
                }
            }
        }

        return readValue(index, sqlType, scale);
    }

    /**
     * Uses the column's own SQL type, falling back to VARCHAR with scale 0 when the index is
     * negative or no columns exist; a DECIMAL column of scale 2 reaches readValue as (index,
     * DECIMAL, 2).
     */
    public Object getTypedObject(int index) throws Exception
    {
        int type = Types.VARCHAR;
        int scale = 0;

        if (index > -1 && columns != null)
        {
            Column column = columns[index];
            type = column.getSqlType();

            switch (type)
            {
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.FLOAT:
                case Types.DOUBLE:
                {
                    scale = column.getScale();
                    break;
                }
            }
        }

        return readValue(index, type, scale);
    }

    @Override
    public int getColumnCount()
    {
        return -1;
    }

    @Override
    public int getRowCount()
    {
        return columns.length;
    }

    public AbstractFieldNode getStatement()
    {
        return statement;
    }

    @Override
    public abstract void setListener(Action2 action);

    /**
     * With a list holding only INTEGER, INTEGER gives true and VARCHAR false.
     */
    protected boolean isIgnoredType(int sqlType)
    {
        if (this.ignoredTypes == null)
            return false;
        if (this.ignoredTypes.length == 0)
            return true;

            for (int t: ignoredTypes)
            {
                if (t == sqlType)
                    return true;
            }

            return false;
    }

    /**
     * Base version yields null for every column, type and scale.
     */
    protected Object readValue(int index, int sqlType, int scale)
            throws Exception
    {
        return null;
    }

    public int getMaxRows()
    {
        return 0;
    }

    public abstract AbstractResultSet3 duplicate()
            throws Exception;

    /**
     * The duplicate shares options, statement, the columns array and the ignoredTypes array by
     * reference; only the two converters are cloned, and a null converter leaves the duplicate's
     * field as it was.
     */
    protected void copyTo(AbstractResultSet3 duplicate)
    {
        duplicate.options = this.options;
        duplicate.resultInfo = this.resultInfo;
        duplicate.statement = this.statement;

        duplicate.columns = this.columns;
        duplicate.sqlWarnings = this.sqlWarnings;
        duplicate.ignoredTypes = this.ignoredTypes;
        if (this.scrollMode != null)
        {
            duplicate.scrollMode =
                this.scrollMode.clone();
        }
        if (this.lockMode != null)
        {
            duplicate.lockMode =
                this.lockMode.clone();
        }
    }
}
