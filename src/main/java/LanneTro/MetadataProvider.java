/*
 * Supplies a parameter context, columns looked up by name and a session; getTracker simply returns
 * getSession().
 */
package LanneTro;

import java.util.List;

public interface MetadataProvider
{
   ParameterList getContext();
   List<ConnectionHandle2> getColumns(String name) throws Exception;
   QueryClauseTracker getSession();
   default QueryClauseTracker getTracker() { return getSession(); }
}
