/*
 * Base for sources bound to a RedisSession: subclasses give a name and create reader and writer
 * ResourceBindings, and may record a count.
 */
package LanneTro;

abstract class AbstractSourceBase
{
    protected AbstractSourceBase(RedisSession source)
    {
        this.source = source;
    }

    protected void setCount(int count)
    {
        this.count = count;
    }

    public abstract ResourceBinding createReader();

    public abstract ResourceBinding createWriter();

    public abstract String getName();

    protected RedisSession source;
    protected int count;

}
