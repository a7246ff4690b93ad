package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries with a current one.
 */
class ModList
{
    private List<ModEntry> mods = new ArrayList<ModEntry>();

    /**
     * Public and never set here; callers own which entry is current.
     */
    public ModEntry current = null;

    public int size()
    {
        return mods.size();
    }

    public ModEntry getMod( int i )
    {
        return mods.get( i );
    }

    /**
     * The new entry is appended, so its index is size() - 1 after the call.
     */
    public ModEntry addMod()
    {
        ModEntry newMod = new ModEntry();
        mods.add( newMod );
        return newMod;
    }

}
