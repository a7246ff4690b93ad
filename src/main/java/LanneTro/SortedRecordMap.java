/*
 * TreeMap keyed by RuleSequence and ordered by KeyComparator, with helpers that insert only absent
 * keys and fetch keys that must be present.
 */
package LanneTro;

import java.util.Comparator;
import java.util.TreeMap;

public class SortedRecordMap
    extends TreeMap<RuleSequence, Context2>
{
    public SortedRecordMap()
        throws Exception
    {
        super(new KeyComparator());
    }


    /**
     * Key equality comes from the comparator, so the first node stored for an equal key wins and
     * later ones are ignored.
     */
    public void addIfAbsent(final RuleSequence weight, final Context2 node)
        throws Exception
    {
        if (!containsKey(weight))
        {
            put(weight, node);
        }

    }


    /**
     * Fails through Assertions when the key is absent, rather than returning null.
     */
    public Context2 getRecord(final RuleSequence weight)
        throws Exception
    {
        Assertions.assertTrue(containsKey(weight));
        return get(weight);
    }


    public static class KeyComparator
        implements Comparator<RuleSequence>
    {
        /**
         * A null key sorts before any non-null key and two nulls compare equal. A null second
         * argument is passed to compareToGroup.
         */
        @Override
        public int compare(final RuleSequence obj, final RuleSequence other)
        {
            return ((obj == null) ? ((other == null) ? 0 : -2147483647) : obj.compareToGroup(other));
        }
    }
}
