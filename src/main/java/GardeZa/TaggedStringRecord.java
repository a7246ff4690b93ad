package GardeZa;

public class TaggedStringRecord implements Cloneable
{

    /**
     * The four text fields each have their own AbstractSequence.
     */
    private AbstractSequence name = new AbstractSequence();
    private AbstractSequence alias = new AbstractSequence();
    private AbstractSequence group = new AbstractSequence();
    private AbstractSequence tag = new AbstractSequence();

    private int level;


    /**
     * Create a metadata record with given properties.
     *
     * @param name The column name
     * @param alias A shorter column name
     * @param group A grouping for the columns
     * @param tag A tag
     * @param level The level
     */
    public TaggedStringRecord(String name, String alias, String group, String tag, int level)
    {
        // Each value goes into this object's own sequence, keeping the fields separate from the
        // caller's.
        this.name.setText(name);
        this.alias.setText(alias);
        this.group.setText(group);
        this.tag.setText(tag);
        this.level = level;
    }

    /**
     * Create an empty metadata object.
     */
    public TaggedStringRecord()
    {

        // The empty constructor relies on reset to clear the sequences and set level to 0.
        reset();
    }

    /**
     * Reset this object.
     */
    public void reset()
    {

        // reset clears the existing sequences and does not replace them.
        name.clear();
        alias.clear();
        group.clear();
        tag.clear();
        level = 0;
    }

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
     *  The level of the metadata.
     *
     * @return The level.
     */
    public int getLevel()
    {

        return level;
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
     * Set the alias.
     * @param s The alias.
     */
    public void setAlias(String s)
    {
        alias.setText( s);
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
     * Set the level.
     *
     * @param i The level.
     */
    public void setLevel(int i)
    {

        // Any int is accepted as a level.
        level = i;
    }

    /**
     * Return a clone of this object.
     * @exception java.lang.CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {

        // Clone builds a new record from the current texts, so the copy does not share sequences
        // with this one.
        return new TaggedStringRecord(name.getText(), alias.getText(), group.getText(), tag.getText(), level);
    }

}
