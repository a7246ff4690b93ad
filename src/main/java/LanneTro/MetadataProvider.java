package LanneTro;

import java.util.List;

/**
 * Supplies context, session and columns by name.
 */
public interface MetadataProvider
{
   BabCollection getContext();
   List<ConnectionHandle2> getColumns(String name) throws Exception;
   QueryClauseTracker getSession();
}
