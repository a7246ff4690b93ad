package GardeZa;

public class MultiTextRecord implements Cloneable
{

    /**
     * Each text field is held in its own AbstractSequence instead of a plain String.
     */
    private AbstractSequence name = new AbstractSequence();
    private AbstractSequence alias = new AbstractSequence();
    private AbstractSequence group = new AbstractSequence();
    private AbstractSequence tag = new AbstractSequence();


    /**
     *  The name of the column.
     * @return The name of the column.
     */
    public String getName()
    {
        return name.getText();
    }

    /**
     *  An alias for the column name.
     * @return An alias for the column name.
     */
    public String getAlias()
    {
        return alias.getText();
    }

    /**
     *  A grouping for the column.
     *
     * @return A grouping for the column.
     */
    public String getGroup()
    {
        return group.getText();
    }

    /**
     *  A tag for the column.
     * @return A tag for the column.
     */
    public String getTag()
    {
        return tag.getText();
    }

    /**
     *  Set the name of the column.
     * @param s The name.
     */
    public void setName(String s)
    {
        name.setText(s);
    }


    /**
     *  Set the group.
     * @param s The group.
     */
    public void setGroup(String s)
    {
        group.setText(s);
    }

    /**
     * Set the tag.
     * @param s The tag.
     */
    public void setTag(String s)
    {
        tag.setText(s);
    }

    /**
     * Set the alias.
     * @param s The alias.
     */
    public void setAlias(String s)
    {
        alias.setText( s);
    }



    // A container entry of blob storage keeps its url, etag and last-modified text in these fields.
    public String getUrl() { return getAlias(); }
    public void setUrl(String s) { setAlias(s); }
    public String getEtag() { return getGroup(); }
    public void setEtag(String s) { setGroup(s); }
    public String getLastModified() { return getTag(); }
    public void setLastModified(String s) { setTag(s); }

    /**
     * Object.clone copies field references, so a clone shares its four sequences with the source;
     * setters on one change the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }



}
