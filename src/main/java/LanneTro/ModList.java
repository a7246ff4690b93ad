/*
 * Keeps StatementBuilder entries in insertion order: addMod appends a fresh builder and returns
 * it, and getMod reads one by index. The public current field is never set by this class.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries with a current one.
 */
class ModList
{
    private List<StatementBuilder> mods = new ArrayList<StatementBuilder>();

    public StatementBuilder current = null;

    public int size()
    {
        return mods.size();
    }

    public StatementBuilder getMod( int i )
    {
        return mods.get( i );
    }

    public StatementBuilder addMod()
    {
        StatementBuilder newMod = new StatementBuilder();
        mods.add( newMod );
        return newMod;
    }

}
