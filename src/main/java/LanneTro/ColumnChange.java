package LanneTro;

/**
 * A result column paired with the cached column of the same name, and the flags of their
 * differences: 1 size, 2 type, 4 name (the result column was aliased).
 */
class ColumnChange
{
    public ColumnInfo2 column;
    public ColumnInfo2 cached;
    public int flags;

    public ColumnChange(ColumnInfo2 column, ColumnInfo2 cached, int flags)
    {
        this.column = column;
        this.cached = cached;
        this.flags = flags;
    }

    public boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }
}
