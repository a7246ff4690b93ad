/*
 * Carries per-query state: source tables, joins, select flags and two variable sets. getByScope
 * returns the global set only for a case-insensitive "GLOBAL" and the local set for anything else,
 * null included.
 */
package LanneTro;

import java.util.List;

class ScopeInfo
{
    public List<TableItem> tables;
    public List<NamedValue3> joins;
    public boolean isStar;
    public boolean isDistinct;
    public boolean isOrdered;
    public boolean isGrouped;
    public SessionVariables globalScope;
    public SessionVariables localScope;

    public SessionVariables getByScope(String s)
    {
        if(s != null && s.equalsIgnoreCase("GLOBAL"))
            return globalScope;
        else
            return localScope;
    }
}
